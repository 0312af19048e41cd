/*
 * Runs the given script in the whiteboard fragment's WebView and ignores the result.
 */
package app.ui.dialog;

public final class JsEvaluator implements Runnable {

  public final String script;

  public JsEvaluator(String script) {
    this.script = script;
  }

  @Override
  public void run() {

    WhiteboardFragment.instance.webView.evaluateJavascript(script, null);
  }
}
