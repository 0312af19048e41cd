/*
 * Has an empty synchronized reset method and a static block that builds a time formatter.
 */
package app.chat.media;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlertUtil {

  public static synchronized void reset() {

  }

  static {
    new SimpleDateFormat("hh:mm:ss.SSS ", Locale.getDefault());
  }


}
