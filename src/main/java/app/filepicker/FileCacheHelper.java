/*
 * Keeps an activity and points tempDir at a tempCache folder under that activity's app-specific
 * external files directory, without creating the folder.
 */
package app.filepicker;

import android.app.Activity;

import java.io.File;
import java.text.SimpleDateFormat;

public class FileCacheHelper
{

  public File tempDir;
  public Activity activity;

  static
  {
    new SimpleDateFormat("dd MM yyyy");
  }

  public FileCacheHelper(Activity act)
  {
    activity = act;
    if (tempDir == null)
      tempDir = new File(activity.getExternalFilesDir(null), "tempCache");

  }
}
