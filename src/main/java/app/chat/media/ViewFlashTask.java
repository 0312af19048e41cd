/*
 * Sets the view's background to the given color, enables it again and then, if a callback was
 * given, passes the view to its handleClick.
 */
package app.chat.media;

import android.view.View;

public final class ViewFlashTask implements Runnable {

  public final View view;
  public final int color;
  public final UiHandler.ViewClickListener callback;

  public ViewFlashTask(View view, int color, UiHandler.ViewClickListener callback) {
    this.view = view;
    this.color = color;
    this.callback = callback;
  }

  @Override
  public void run() {
    view.setBackgroundColor(color);
    view.setEnabled(true);
    if (callback != null) {
      callback.handleClick(view);
    }
  }
}
