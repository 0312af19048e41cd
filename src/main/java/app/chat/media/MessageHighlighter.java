package app.chat.media;

import android.text.Html;
import android.widget.TextView;

import app.meeting.MeetingModels.ChatMessage;

/** Shows a chat message's text in the highlight colour (the message a reply points to). */
public class MessageHighlighter {

    public static void highlightMessage(TextView view, ChatMessage message, int color) {
        // displayText is parsed as HTML, so its tags change the look rather than showing as text.
        // message must be non-null.
        view.setText(Html.fromHtml(message.displayText));
        view.setTextColor(color);
    }
}
