package app.chat.media;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.meeting.MeetingModels;

import com.pelvino.nirvana.MainActivity;

/**
 * Checks and requests runtime permissions on the main activity. What waited for a grant is kept in
 * pendingAction ("method::id") or pendingCall, for the activity to replay once it is granted.
 */
public class PermissionHelper {
    /** The request code of a request that hasPermission makes itself. */
    public static final int REQUEST_CODE = 2000;

    /**
     * Callers set these before a request. This class never reads or clears them.
     */
    public static String pendingAction;
    public static MeetingModels.ScheduledMeeting pendingCall;

    /** Whether the permission is granted; when it is not and request is set, it is asked for. */
    public static boolean hasPermission(Permission permission, boolean request) {
        final MainActivity activity = MainActivity.instance;
        // With no activity nothing is checked or asked, and the answer is no.
        if (activity == null)
            return false;
        if (ContextCompat.checkSelfPermission(activity, permission.manifestName) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The grant arrives later in the activity's result callback under REQUEST_CODE. This call
        // returns false even when the request is made.
        if (request)
            requestPermissions(REQUEST_CODE, permission);
        return false;
    }

    public static void requestPermissions(int requestCode, Permission... permissions) {
        final MainActivity activity = MainActivity.instance;
        if (activity == null)
            return;
        // Names keep the argument order, which is the order the results come back in.
        final String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            names[i] = permissions[i].manifestName;
        ActivityCompat.requestPermissions(activity, names, requestCode);
    }
}
