package app.chat.media;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.meeting.Preferences;

import com.pelvino.nirvana.MainActivity;

/**
 * Loads one picture off the UI thread, the user's own profile photo when no source is given, and
 * hands the bitmap (null when there is none) to the callback on the UI thread. The last photo
 * loaded is kept and given again for the same file unless refresh is set.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Static, so one path and bitmap are shared by every task in the process, and each decode
     * replaces them.
     */
    public static String lastPath;
    public static Bitmap lastBitmap;
    public String source;
    public ImageView imageView;
    public TextView textView;
    public LoadCallback callback;
    public boolean refresh;

    public interface LoadCallback {
        void onLoadDone(Bitmap bitmap);
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        String path = source;
        if (path == null) {
            // MainActivity.loginUser must be set when no source is given. The stored profile's
            // photoUrl is used only when the login picture is empty.
            path = MainActivity.loginUser.profilePicture;
            if (TextUtils.isEmpty(path) && Preferences.instance != null && Preferences.instance.profile != null) {
                path = Preferences.instance.profile.photoUrl;
            }
        }
        // An unreadable or missing path gives null and leaves the cached pair as it was.
        if (!MediaFiles.isReadableFile(path)) {
            return null;
        }
        // A hit needs the very same path string and a non-null bitmap. A null result may be stored
        // but is never served, so it is decoded again next time.
        if (!refresh && path.equals(lastPath) && lastBitmap != null) {
            return lastBitmap;
        }
        // Sampled down to about 256 by 256 pixels to keep the cached bitmap small.
        Bitmap bitmap = BitmapUtils.decodeSampledFile(path, 256, 256);
        lastPath = path;
        lastBitmap = bitmap;
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.onLoadDone(bitmap);
        }
    }
}
