/*
 * Shows the shared labels list as elements of a WebView page and reports page messages back to
 * native code. When a page finishes loading, LabelWebViewClient sends three colors and then one
 * element per label, keyed by its list index. The page answers through LabelJsBridge with a
 * message that ends in that index. The bridge looks up the label and hands its text to the
 * listener on the UI thread.
 */
package app.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.meeting.MeetingModels.SharedLink;

import com.pelvino.nirvana.MainActivity;

import java.util.ArrayList;
import java.util.Random;

public class LabelOverlay {

    public RelativeLayout layout;
    public WebView webView = null;
    public WebSettings webSettings = null;

    public ImageView imageView = null;

    /**
     * Static, so every overlay shares one list. A label's index here is the id sent to the page
     * and read back, so the order must not change between load and reply.
     */
    public static ArrayList<SharedLink> labels;
    public LabelOverlay.LabelEditorListener listener;

    public interface LabelEditorListener {
        void show(String text);
    }
    
    /**
     * Builds a label but does not add it to labels, which must already be non-null. The id is "D",
     * a random number from 1 to 1000, the current label count and the time in milliseconds, e.g.
     * D42_3_ followed by the millis for a draw of 42 with three labels.
     */
    public static SharedLink createLabel(String text) {
        Random generator = new Random();
        int newId = generator.nextInt(1000) + 1;
        String timestamp = System.currentTimeMillis() + "";
        String labelId = "D" + newId + "_" + labels.size() + "_" + timestamp;
        SharedLink label = new SharedLink(labelId, "", text, true);
        return label;
    }


    public void setVisible(boolean b) {
        layout.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public class LabelJsBridge {
        @JavascriptInterface
        public void receiveValueFromJs(final String value) {
            // The text after the last '#' is parsed as the label index, e.g. "showLabelValue#2"
            // selects labels.get(2).
            if (value.contains("showLabelValue")) {
                final String index = value.substring(value.lastIndexOf('#') + 1);

                // Methods marked @JavascriptInterface run on a WebView background thread, so the
                // listener is called on the UI thread.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            SharedLink link = labels.get(Integer.parseInt(index));
                            listener.show(link.text);
                        }
                    }
                });
            }
        }

        public LabelJsBridge(Context context) {
        }
    }

    public class LabelWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            int appColor = MainActivity.getAppBgColor();
            webView.setBackgroundColor(appColor);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Drops the alpha channel and writes each RGB channel as two lowercase hex digits, e.g.
         * Color.BLACK gives #000000.
         */
        private String toHexColor(int colorInt) {
            int intRed = Color.red(colorInt);
            int intGreen = Color.green(colorInt);
            int intBlue = Color.blue(colorInt);

            String hexColor = "#" + String.format("%02x", intRed)
                    + String.format("%02x", intGreen)
                    + String.format("%02x", intBlue);
            return hexColor;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs 10 ms after load; setColor and createNewLabelElement must be defined by the
            // page's script.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String c1 = toHexColor(Color.LTGRAY);
                    String c2 = toHexColor(Color.BLACK);
                    String c3 = toHexColor(MainActivity.getSplashTintColor());
                    webView.evaluateJavascript("setColor('" + c1 + "', '" + c3 + "', '" + c2 + "')", null);
                    for (int i = 0; i < labels.size(); i++) {
                        SharedLink label = labels.get(i);
                        String sanitized = sanitize(label.text);
                        webView.evaluateJavascript("createNewLabelElement('" + i + "', '" + sanitized + "')", null);
                    }
                }
            }, 10);
        }

        /**
         * Angle brackets are escaped before newlines become <br/>, so those tags survive. Quotes
         * and backslashes become character references, so the text cannot close the single-quoted
         * argument it is placed in. E.g. a'b, a newline, then c becomes a&#39;b<br/>c.
         */
        private String sanitize(String value) {
            value = value.replace("\\", "&#92;");
            value = value.replace("<", "&#60;");
            value = value.replace(">", "&#62;");
            final StringBuffer result = new StringBuffer();
            result.append(value);
            value = result.toString().replaceAll("(\r\n|\n|\r)", "<br/>");
            value = value.replace("'", "&#39;");
            value = value.replace("\"", "&#34;");
            return value;
        }
    }

    public class LabelChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning false leaves console messages to the WebView's default handling.
            return false;
        }
    }
}
