/*
 * Sends the text typed into a notification's inline reply through the Moca SDK, as a direct
 * message, a group message or a private message inside a meeting. On success it stores the message
 * locally as Sending and marks the conversation read. It then either cancels the notification at
 * index or adds the reply to it and shows the alert again after half a second. With no network it
 * shows a toast and cancels the notification; when the login user is inactive nothing is sent.
 */
package app.meeting;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.FileType;
import app.meeting.MeetingModels.MessageStatus;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;

public class SendMessageTask implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final Intent replyIntent;
    public final String recipient;
    public final boolean isGroup;
    public final String groupId;

    public SendMessageTask(MainActivity mainActivity, int index, Intent replyIntent, String recipient, boolean isGroup, String groupId) {
        this.activity = mainActivity;
        this.index = index;
        this.replyIntent = replyIntent;
        this.recipient = recipient;
        this.isGroup = isGroup;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        StringBuilder result = StringUtils.newStringBuilder("");
        Bundle replyResults = RemoteInput.getResultsFromIntent(replyIntent);
        // The reply is read under the "CHATMSGREPLY" key; an intent with no reply results gives an
        // empty message text.
        String messageText = result.append(replyResults != null ? (Object) replyResults.getCharSequence("CHATMSGREPLY") : "").toString();

        // Offline, the notification is dropped rather than left waiting for another reply.
        if (!MainActivity.networkOk) {
            ToastUtils.showToast("Unable to send. Try again later.");
            activity.cancelNotification(index);
            return;
        }

        // An inactive login user skips sending with no toast and no change to the notification.
        if (MainActivity.loginUser.IsActive) {
            // The SDK call writes the message id here; on success it becomes the local message's
            // id.
            StringBuffer sb = new StringBuffer();
            // A reply to a meeting's private message names its participant, not "Everyone".
            final boolean isPrivate = isGroup && !"Everyone".equals(recipient);
            // Private sending needs a group; with isGroup false the message always goes through
            // sendIM to recipient.
            MOCA_STATUS_CODE resultCode = isPrivate ? Moca.instance().sendConferencePrivateIm(groupId, recipient, messageText, "", sb)
                    : isGroup? Moca.instance().sendGroupIM(messageText, groupId, "", sb):
                    Moca.instance().sendIM(messageText, recipient, "", sb);

            if (resultCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ChatMessage message = new ChatMessage();
                // The assignment inside the condition stores isGroup on the message and branches
                // on it: group messages keep group id, recipient and private flag, while direct
                // messages take sender details from the contact found for recipient.
                if (message.isGroup = isGroup) {
                    message.groupId = groupId;
                    message.recipient = recipient;
                    message.isPrivate = isPrivate;
                } else {
                    ContactUser user = ChatManager.getInstance().findGroup(recipient);
                    message.applySender(user);
                }
                message.id = sb.toString();
                message.displayText = messageText;
                message.timestamp = System.currentTimeMillis();
                message.fileType = FileType.Msg;
                message.status = MessageStatus.Sending;
                ChatManager.getInstance().addMessage(message, false);

                // Group conversations are looked up by the id ChatManager.toGroupId derives,
                // direct ones by the recipient.
                String conversationId = isGroup ? ChatManager.toGroupId(groupId) : recipient;
                ChatGroup group = ChatManager.getInstance().findConversation(conversationId);
                // markChatsAsRead is handed a new list holding the conversation's messages, not
                // the conversation's own list.
                ArrayList<ChatMessage> messages = new ArrayList<>(group.messages);
                MainActivity.markChatsAsRead(activity, messages, isGroup, groupId, recipient, group);
                // With no stored messages for this notification index, the notification is
                // cancelled instead of updated.
                if (activity.notifyMessages.get(index) == null) {
                    activity.cancelNotification(index);
                }
                else {
                    activity.addNotifyMessage(index, message);
                    // Shows the alert again after 500 ms on the activity's handler, with "gim" for
                    // group messages and "im" for direct ones.
                    activity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.showMessageAlert(message.id, isGroup? "gim" : "im", message.recipient, message.groupId, false);
                        }
                    }, 500);
                }
            }
            else {
                // On an SDK failure nothing is stored locally and the notification stays as it
                // was.
                ToastUtils.showToast("Unable to send. Try again later.");
            }
        }
    }
}
