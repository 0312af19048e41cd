/*
 * Recognises and parses quoted chat messages, which start with a fixed marker followed by a quote
 * block. It also builds display HTML for quotes and styled text. parseQuote accepts three layouts
 * of the quote block and returns null for anything that is not a quote or fails to parse.
 */
package app.chat.media;

import com.pelvino.tritonsdk.MocaXmlParser;
import com.pelvino.tritonsdk.TritonUtil;
import android.text.TextUtils;

import app.meeting.MeetingModels.Quote;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;

public class QuoteFormatter {
    /**
     * Marker that isQuote and parseQuote look for at the start of a message; it is built once when
     * the class loads.
     */
    public static final String quotePrefix = StringUtils.appendTwoAndReturn(new StringBuilder().append("["), MainActivity.appStrings[1], "_app_copy_quote]");

    public static String formatQuote(Quote lineBox) {
        // Quote text, sender name and formatted time on three lines separated by HTML breaks.
        return lineBox.quoteText + "<br/>" + lineBox.senderName + "<br/>" + MeetingUtils.formatUnixTime(lineBox.time);
    }

    public static Quote parseQuote(String message) {
        try {
            if (message.startsWith(quotePrefix)) {
                // replace removes every occurrence of the marker, not only the leading one.
                message = message.replace(quotePrefix, "");
                Quote quoteData = new Quote();
                String quote = MocaXmlParser.getTagContent(message, "quote");
                if (!TextUtils.isEmpty(quote)) {
                    // Layout with lower-case tags: qmsg, user falling back to uname, gname, gid,
                    // uid, time and rmsg.
                    if (!TextUtils.isEmpty(MocaXmlParser.getTagContent(quote, "qmsg"))) {
                        quoteData.quoteText = MocaXmlParser.getTagContent(quote, "qmsg");
                        quoteData.senderName = !TextUtils.isEmpty(MocaXmlParser.getTagContent(quote, "user")) ? (MocaXmlParser.getTagContent(quote, "user")) : (MocaXmlParser.getTagContent(quote, "uname"));
                        quoteData.groupName = MocaXmlParser.getTagContent(quote, "gname");
                        quoteData.groupId = MocaXmlParser.getTagContent(quote, "gid");
                        quoteData.senderId = MocaXmlParser.getTagContent(quote, "uid");
                        quoteData.time = TritonUtil.parseLong(MocaXmlParser.getTagContent(quote, "time"), -1);
                        quoteData.quoteBody = MocaXmlParser.getTagContent(quote, "rmsg");
                    } else if (TextUtils.isEmpty(MocaXmlParser.getTagContent(quote, "qMsg"))) {
                        quoteData.time = TritonUtil.parseLong(quote.substring(quote.length() - 10), -1);
                        quote = quote.substring(0, quote.length() - 10);
                        String[] parts = quote.split("\n");
                        quoteData.quoteText = parts[0];
                        quoteData.senderName = parts[1];
                        quoteData.quoteBody = message.substring(message.indexOf("</quote>") + "</quote>".length());
                    } else {
                        // Layout with camel-case tags qMsg, user, time and rMsg, which carries no
                        // group or sender id.
                        quoteData.quoteText = MocaXmlParser.getTagContent(quote, "qMsg");
                        quoteData.senderName = MocaXmlParser.getTagContent(quote, "user");
                        quoteData.time = TritonUtil.parseLong(MocaXmlParser.getTagContent(quote, "time"), -1);
                        quoteData.quoteBody = MocaXmlParser.getTagContent(quote, "rMsg");
                    }
                    formatQuote(quoteData);
                    return quoteData;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isQuote(String message) {
        return message.startsWith(quotePrefix);
    }

    public static String styleText(String html, boolean b, boolean u, boolean i) {
        // Tags open in bold, underline, italic order and close in reverse, so they nest. CRLF and
        // LF line breaks then become <br/>, so "a\nb" with only b set gives "<b>a<br/>b</b>".
        StringBuffer sb = new StringBuffer();
        if (b) sb.append("<b>");
        if (u) sb.append("<u>");
        if (i) sb.append("<i>");
        sb.append(html);
        if (i) sb.append("</i>");
        if (u) sb.append("</u>");
        if (b) sb.append("</b>");
        return sb.toString().replaceAll("(\r\n|\n)", "<br/>");
    }
}
