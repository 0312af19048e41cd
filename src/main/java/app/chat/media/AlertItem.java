/*
 * Holds an alert's title and detail as two public text fields.
 */
package app.chat.media;

public class AlertItem {

  public AlertItem(int resId, String title, String detail) {
  }

  @Override
  public String toString() { return "";}

  public String title;
  public String detail;
}
