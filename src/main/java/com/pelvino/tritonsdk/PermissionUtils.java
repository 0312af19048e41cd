/*
 * Checks whether the app context holds every requested Android runtime permission. Each enum
 * constant carries its manifest permission string, and the check asks ContextCompat about each
 * constant in turn.
 */
package com.pelvino.tritonsdk;

import android.os.Build;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {
  public enum Permission {
    READ_CONTACTS("android.permission.READ_CONTACTS"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    CAMERA("android.permission.CAMERA");

    private final String type;

    Permission(String str) {
      this.type = str;
    }

    /**
     * This is a static accessor rather than an instance getter; hasPermissions uses it to get the
     * string it passes to checkSelfPermission.
     */
    public static String getType(final Permission permission) {
      return permission.type;
    }
  }

  private static final String TAG = "as";

  public static boolean hasPermissions(final Permission... permissions) {
    // A missing context or an empty request yields false, so calling with no arguments never
    // reports success.
    if (MocaImpl.appContext == null || permissions == null || permissions.length == 0) {
      return false;
    }
    for (final Permission permission : permissions) {
      // WRITE_EXTERNAL_STORAGE is treated as granted from API 29 on
      if (Build.VERSION.SDK_INT < 29 || permission != Permission.WRITE_EXTERNAL_STORAGE) {
        // Any permission not granted fails the whole call.
        if (ContextCompat.checkSelfPermission(MocaImpl.appContext, Permission.getType(permission)) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }
}
