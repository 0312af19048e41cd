/*
 * Produces thumbnails for picker cells, keying each request by the MD5 of the path plus
 * modification time. A repeated key is served from a PNG in the tempCache folder when that file
 * exists. Otherwise a ThumbnailTask builds the bitmap on an AsyncTask thread, choosing its source
 * by FileType ordinal, and stores it in a static LRU memory cache keyed by path. On the UI thread
 * the task saves the bitmap as a PNG under its key and shows it only if the ImageView's position
 * tag still matches. Each new loader replaces the static context and memory cache. clearTempCache
 * deletes the saved PNGs.
 */
package app.filepicker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import app.chat.media.BitmapUtils;
import app.filepicker.FileHashUtil.FileType;

import com.pelvino.nirvana.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThumbnailLoader
{

  public static BitmapMemoryCache memoryCache;
  public ArrayList<String> pendingKeys;
  public static Context context;
  public FileOutputStream outputStream = null;

  public File tempDir;

  public void clearTempCache()
  {
    File tmpCache = new File(context.getExternalFilesDir(null), "tempCache");
    File[] cachedFiles = tmpCache.listFiles();
    if (cachedFiles != null)
    {
      for (File f : cachedFiles)
      {
        f.delete();
      }
    }
  }

  public ThumbnailLoader(Context ctx)
  {
    this.context = ctx;
    // getMemoryClass is in megabytes; times 1024 gives kilobytes and dividing by 8 takes an
    // eighth, e.g. 64 MB becomes 8192 KB, the same unit sizeOf uses.
    int cacheSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 / 8;
    memoryCache = new BitmapMemoryCache(cacheSize);
    if (pendingKeys == null)
      pendingKeys = new ArrayList<String>();
  }

  public void displayThumbnail(String fileName, long lastModified, ImageView iv,
      int position, FileType type)
  {
    try
    {
      String testKey = FileHashUtil.md5(fileName + lastModified);

      // A key seen for the first time is recorded and built; only a repeated key looks for a saved
      // PNG, and it is rebuilt if that file does not exist yet.
      if (pendingKeys.isEmpty() || !pendingKeys.contains(testKey))
      {
        pendingKeys.add(testKey);
      }
      else
      {
        // This path matches the one saveBitmap writes: tempCache under the external files
        // directory, with the key plus ".png".
        File testFile = new File(context.getExternalFilesDir(null) + "/tempCache/" + testKey + ".png");
        if (testFile.exists())
        {
          iv.setImageURI(Uri.fromFile(testFile));
          return;
        }
      }

      loadThumbnail(fileName, iv, position, type, testKey);
    }
    catch (Exception ignore)
    {
    }
  }

  public final void loadThumbnail(String fileName, ImageView iv, int position,
      FileType type, String key)
  {
    if (iv != null && iv.getDrawable() instanceof PlaceholderDrawable)
    {
      // no thumbnail is loaded over a placeholder; displayThumbnail swallows this
      throw new NullPointerException();
    }
    // Every call starts a new task and earlier tasks for the same view are not cancelled; the
    // position check in onPostExecute discards stale results.
    ThumbnailTask task = new ThumbnailTask(iv, position, type, key);
    task.execute(fileName);
  }

  public void saveBitmap(Bitmap bitmap, String name)
  {
    // The folder is resolved once per loader and created if absent.
    if (tempDir == null)
    {
      tempDir = new File(context.getExternalFilesDir(null), "tempCache");
      if (!tempDir.exists())
        tempDir.mkdirs();
    }

    try
    {
      String filePath = tempDir + "/" + name + ".png";
      File f = new File(filePath);
      if (!f.exists())
        f.createNewFile();

      outputStream = new FileOutputStream(f);
      // PNG is lossless, so Bitmap.compress ignores the quality value 50.
      bitmap.compress(Bitmap.CompressFormat.PNG, 50, outputStream);
    }
    catch (Exception ignore)
    {
    }
    finally
    {
      try
      {
        // Closing in finally releases the file even when compress throws.
        if (outputStream != null)
          outputStream.close();

      }
      catch (Exception ignore)
      {
      }
    }
  }

  public static class BitmapMemoryCache extends LruCache<String, Bitmap>
  {

    public BitmapMemoryCache(int maxSize)
    {
      super(maxSize);
    }

    //measure cache size in kb instead of number of items
    @Override
    public int sizeOf(String key, Bitmap value)
    {
      // Byte count divided by 1024 gives kilobytes, e.g. a 100x100 ARGB_8888 bitmap is 40000
      // bytes, counted as 39.
      return value.getByteCount() / 1024;
    }
  }

  public class ThumbnailTask extends AsyncTask<String, Void, Bitmap>
  {

    /**
     * A weak reference lets a cell that has gone away be collected while the background work runs.
     */
    public final WeakReference<ImageView> viewRef;
    public int position;
    public FileType type;
    public String path = "";
    public String cacheKey;

    public ThumbnailTask(ImageView iv, int position, FileType type, String key)
    {
      this.viewRef = new WeakReference<ImageView>(iv);
      this.position = position;
      this.type = type;
      this.cacheKey = key;
    }

    // Build the thumbnail in background.
    @Override
    public Bitmap doInBackground(String... params)
    {
      path = params[0];
      Bitmap bmp = null;
      // Ordinal 0 is read as a package archive, 1 as an image sampled toward 100x100, and 2 as a
      // video micro thumbnail; any other ordinal yields null, so the cell keeps its icon.
      switch (type.ordinal())
      {
        case 0:
          // application package: use its icon
          PackageManager pm = context.getPackageManager();
          PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
          if (info != null)
          {
            ApplicationInfo ai = info.applicationInfo;
            // Pointing both source directories at the archive lets loadIcon read the icon from a
            // package file that is not installed.
            ai.sourceDir = path;
            ai.publicSourceDir = path;
            Drawable icon = ai.loadIcon(context.getPackageManager());
            // A non-bitmap icon is drawn onto a new bitmap at its intrinsic size.
            if (icon instanceof BitmapDrawable)
            {
              bmp = ((BitmapDrawable) icon).getBitmap();
            }
            else if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0)
            {
              bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bmp);
              icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
              icon.draw(canvas);
            }
          }
          break;
        case 1:
          bmp = BitmapUtils.decodeSampledFile(path, 100, 100);
          break;
        case 2:
          bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
          break;
        default:
          break;
      }
      if (bmp != null)
      {
        // The memory cache is keyed by the raw path, not the MD5 key, and an existing entry for
        // that path is kept.
        String keyString = String.valueOf(params[0]);
        if (memoryCache.get(keyString) == null)
        {
          memoryCache.put(keyString, bmp);
        }
      }
      return bmp;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    public void onPostExecute(Bitmap bitmap)
    {
      if (viewRef != null && bitmap != null)
      {
        try
        {
          // The PNG is written before the view check, so a later request for this key finds it
          // even if this cell was reused.
          saveBitmap(bitmap, cacheKey);
          final ImageView iv = viewRef.get();
          // The bitmap is drawn only when the cell still carries this task's position; a cell
          // reused for another row is left alone.
          if (iv == null || ((Integer) iv.getTag()) == position)
          {
            if (iv != null)
            {
              if (((Integer) iv.getTag()) == position)
              {
                iv.setImageBitmap(bitmap);
              }
              else
              {
                iv.setImageResource(R.drawable.filepicker_file_icon);
              }
            }
          }
        }
        catch (Exception ignore)
        {
        }
      }
    }
  }

  public static class PlaceholderDrawable extends BitmapDrawable
  {

    public PlaceholderDrawable()
    {
    }
  }

}
