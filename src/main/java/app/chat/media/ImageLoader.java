/*
 * Loads thumbnails for chat media into ImageViews off the main thread and keeps finished requests
 * in a memory-bounded LRU cache. display checks the cache by cacheKey, shows a cached bitmap
 * directly, or starts a LoadTask and installs a PlaceholderDrawable that weakly points back to
 * that task. getLoadTask reads that drawable to find the view's in-flight task, so a new request
 * for another path cancels it and a late result is applied only if the view still belongs to the
 * task that produced it. LoadTask decodes embedded art, video frames, content URIs or files, falls
 * back to a placeholder resource, then stores the request with its bitmap in the cache.
 */
package app.chat.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.FileType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageLoader {

    /**
     * Keyed by cacheKey; values are whole requests so placeholder and empty flags come back with
     * the bitmap.
     */
    public LruCache<String, ImageRequest> cache;

    /**
     * Describes one image to show and, after loading, carries the result bitmap and whether it is
     * a placeholder.
     */
    public static class ImageRequest {

        public String key = null;
        public int kind = -1;
        public Bitmap bitmap = null;
        public boolean empty = false;
        public String label = null;
        public boolean isUri = false;
        public String path = null;
        public int width = -1;
        public int height = -1;
        public int placeholderRes = -1;
        public boolean isPlaceholder = false;
        public FileType type = FileType.FtImage;
        public String caption = null;
        public int orientation = 0;

        public ArrayList<ChatMessage> items = new ArrayList<>();

        /**
         * Field-by-field copy; the bitmap reference is shared and items is left as a new empty
         * list.
         */
        public ImageRequest(ImageRequest sender) {
            this.key = sender.key;
            this.kind = sender.kind;
            this.bitmap = sender.bitmap;
            this.empty = sender.empty;
            this.label = sender.label;
            this.isUri = sender.isUri;
            this.path = sender.path;
            this.width = sender.width;
            this.height = sender.height;
            this.placeholderRes = sender.placeholderRes;
            this.isPlaceholder = sender.isPlaceholder;
            this.type = sender.type;
            this.caption = sender.caption;
            this.orientation = sender.orientation;
        }

        public ImageRequest(String key, int kind, int placeholderRes) {
            this.key = key;
            this.kind = kind;
            this.placeholderRes = placeholderRes;
        }

        public boolean hasPath() {
            return !TextUtils.isEmpty(this.path);
        }

        /**
         * Both branches end with isUri false: a non-empty path is a plain file path, and an empty
         * one leaves path null, empty true and isPlaceholder true. Example: setPath("", x) sets
         * isUri true, then clears it because the path is empty. tempPath is not read.
         */
        public void setPath(String newPath, String tempPath) {
            if (!TextUtils.isEmpty(newPath)) {
                isUri = false;
            } else {
                isUri = true;
                newPath = null;
            }
            this.path = newPath;
            this.empty = TextUtils.isEmpty(this.path);
            if (this.empty) {
                isPlaceholder = true;
                this.isUri = false;
            }
        }

        public void setSize(float width, float height) {
            // The float sizes are truncated toward zero, so 99.9 becomes 99.
            this.width = (int) width;
            this.height = (int) height;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Draws nothing itself; it is installed in the ImageView so getLoadTask can find the load task
     * for that view.
     */
    public class PlaceholderDrawable extends BitmapDrawable {

        /**
         * Weak, so the view's drawable does not keep a finished or cancelled task alive.
         */
        public final WeakReference<LoadTask> taskRef;

        public PlaceholderDrawable(Resources res, Bitmap bitmap, LoadTask loadTask) {
            super(res, (Bitmap) null);

            this.taskRef = new WeakReference<>(loadTask);
        }
    }

    /**
     * request must be set before execute(); display assigns a copy of the caller's request. The
     * args passed to execute are not read.
     */
    public class LoadTask extends AsyncTask<String, Void, Bitmap> {

        public ImageRequest request;
        /**
         * Weak references let a view be collected while its load is still running; onPostExecute
         * checks for that.
         */
        public final WeakReference<ImageView> imageRef;
        public final WeakReference<TextView> textRef;

        public LoadTask(ImageView image, TextView text) {
            imageRef = new WeakReference<ImageView>(image);
            textRef = new WeakReference<TextView>(text);
        }

        @Override
        public Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;

            try {
                if (TextUtils.isEmpty(this.request.path)) {
                    // nothing to load, the placeholder below is used
                    bitmap = null;

                } else if (this.request.type == FileType.FtAudio || this.request.type == FileType.FtVideo) {

                    // Audio and video files are tried for embedded artwork first; only video falls
                    // back to a decoded frame.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(this.request.path);
                        byte[] data = retriever.getEmbeddedPicture();
                        if (data != null) {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    } finally {
                        // Release errors are swallowed so they cannot hide an already decoded
                        // bitmap.
                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }
                    }

                    if (bitmap == null) {
                        if (this.request.type == FileType.FtVideo) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(this.request.path, MediaStore.Images.Thumbnails.MICRO_KIND);
                        }
                    }

                    if (bitmap != null && this.request.width != -1 && this.request.height != -1) {
                        try {
                            bitmap = BitmapUtils.scaleBitmap(bitmap, this.request.width, this.request.height);
                        } catch (Exception e) {
                            // keep the unscaled bitmap
                        }
                    }

                } else {

                    if (this.request.isUri) {

                        // A non-file path is treated as a content URI and read through the app
                        // context's content resolver.
                        Uri uri = Uri.parse(this.request.path);
                        if (uri != null) {
                            Context context = BitmapUtils.appContext;
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                            if (bitmap != null && this.request.width != -1 && this.request.height != -1) {
                                try {
                                    bitmap = BitmapUtils.scaleBitmap(bitmap, this.request.width, this.request.height);
                                } catch (Exception e) {
                                    // keep the unscaled bitmap
                                }
                            }
                        }

                    } else {

                        String mimeType = "";
                        String path = this.request.path;

                        if (BitmapUtils.isReadableFile(path)) {
                            // MimeTypeMap works on URL-style strings and can return nothing for
                            // some names, so MediaFiles.getExtension is the fallback; an unknown
                            // extension leaves mimeType empty and the file is decoded as an image.
                            String url = path.toLowerCase();
                            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                            if (TextUtils.isEmpty(extension)) {
                                extension = MediaFiles.getExtension(url);
                            }
                            String type = !TextUtils.isEmpty(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "";
                            if (type != null) {
                                mimeType = type;
                            }
                        }
                        if (mimeType.contains("video")) {
                            path = this.request.path;
                            if (BitmapUtils.isReadableFile(path)) {
                                File file = new File(path);
                                bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                            }

                        } else {
                            String thumbPathOut = null;
                            String fileName = null;

                            if (MediaFiles.isReadableFile(path)) {
                                fileName = MediaFiles.getFileNameFromPath(path);
                                // Only files whose name contains "custompic" get a cached
                                // thumbnail copy in the temp directory.
                                if (fileName != null && fileName.toLowerCase().contains("custompic")) {
                                    thumbPathOut = MediaFiles.getTempPath() + "thumb_" + fileName;
                                }
                            }

                            // isValidImage returns false for a null path, so this is skipped when
                            // no thumbnail path was chosen.
                            if (BitmapUtils.isValidImage(thumbPathOut)) {
                                bitmap = BitmapUtils.decodeSampledFile(thumbPathOut, this.request.width, this.request.height);
                                // Cleared so a thumbnail that was just read is not written back
                                // below.
                                thumbPathOut = null;
                            }

                            if (bitmap == null) {
                                bitmap = BitmapUtils.decodeSampledFile(this.request.path, this.request.width, this.request.height);
                                if (bitmap != null) {
                                    if (thumbPathOut != null) {
                                        // First load of a custompic file: the sampled decode is
                                        // saved so later loads can read the smaller copy.
                                        BitmapUtils.saveBitmap(bitmap, thumbPathOut);
                                    }
                                }
                            }

                        }

                    }

                }

            } catch (Exception e) {
                bitmap = null;
            }

            // Any failure or missing image turns into the request's placeholder resource, if one
            // was given, and the request is marked so display tints it gray.
            if (bitmap == null) {
                if (this.request.placeholderRes != -1) {
                    // getResources(null) uses MainActivity.instance, so decoding the placeholder
                    // depends on that activity being set.
                    bitmap = BitmapFactory.decodeResource(ImageLoader.this.getResources(null), this.request.placeholderRes);
                    this.request.isPlaceholder = true;
                }

            }

            this.request.bitmap = bitmap;

            // Requests are cached even when bitmap stays null; sizeOf counts those as 0 KB, so
            // they do not consume the cache budget.
            String key = ImageLoader.this.cacheKey(this.request);
            if (key != null) {
                ImageLoader.this.cache.put(key, this.request);
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            try {
                if (isCancelled()) {
                    // A cancelled task drops its request and leaves the view alone.
                    this.request = null;

                } else if (this.imageRef != null) {
                    ImageView image = this.imageRef.get();
                    // The view may have been reused for another item; only the task its current
                    // PlaceholderDrawable points to may update it.
                    if (this == ImageLoader.this.getLoadTask(image)) {
                        if (image != null) {
                            if (bitmap != null) {
                                image.setImageBitmap(bitmap);
                                // Placeholder results are grayed and return early so the filter
                                // below does not clear the tint.
                                if (this.request.empty || this.request.isPlaceholder) {
                                    image.setColorFilter(Color.GRAY);
                                    return;
                                }

                            } else {
                                TextView text = null;

                                // The constructor always creates textRef, so a null bitmap goes to
                                // showPlaceholder, with a null text view when the caller passed
                                // none.
                                if (this.textRef != null) {
                                    text = this.textRef.get();
                                    ImageLoader.this.showPlaceholder(image, text, this.request);

                                } else {
                                    image.setImageResource(R.drawable.app_icon);
                                }
                            }
                            image.setColorFilter(null);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * For an existing file the key is the path's hash code followed by its last-modified time, so
     * an edited file misses the cache. Example: hash 123 and time 42 give "12342". A missing file
     * uses the path itself, and an empty path uses the request key, giving "null" when that is
     * unset.
     */
    public final String cacheKey(ImageRequest request) {
        String key = "" + request.path;
        if (!TextUtils.isEmpty(request.path)) {
            File file = new File(request.path);
            if (file.exists()) {
                key = "" + request.path.hashCode() + file.lastModified();
            }

        } else {
            key = "" + request.key;
        }
        return key;
    }

    /**
     * Returns null when the view shows anything other than a PlaceholderDrawable or the task has
     * been collected.
     */
    public final LoadTask getLoadTask(ImageView image) {
        if (image != null) {
            Drawable drawable = image.getDrawable();
            if (drawable instanceof PlaceholderDrawable) {
                PlaceholderDrawable placeholderDrawable = (PlaceholderDrawable) drawable;
                return placeholderDrawable.taskRef.get();
            }
        }
        return null;
    }

    public ImageLoader() {
        // maxMemory is in bytes, so size is KB and the cache gets an eighth of the heap limit.
        // Example: a 256 MB limit gives 262144 KB and a 32768 KB cache.
        int size = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = size / 8;

        this.cache = new LruCache<String, ImageRequest>(cacheSize) {
            @Override
            public int sizeOf(String key, ImageRequest request) {
                if (request == null || request.bitmap == null) {
                    return 0;
                }

                // Reports in KB to match the cache's maxSize unit.
                return request.bitmap.getByteCount() / 1024;
            }
        };
    }


    /**
     * Falls back to MainActivity.instance when no context is given, and returns null if neither is
     * available.
     */
    public final Resources getResources(Context context) {
        Resources resources = null;

        if (context != null) {
            resources = context.getResources();
        } else {
            context = MainActivity.instance;
            if (context != null) {
                resources = context.getResources();
            }
        }
        return resources;
    }

    /**
     * Must run on the main thread, since it changes views and starts an AsyncTask.
     */
    public void display(ImageView image, TextView text, ImageRequest request) {
        if (request == null) {
            return;
        }
        boolean cancelPotentialWork;
        String path = request.path;

        LoadTask loadTask = getLoadTask(image);
        if (loadTask != null) {
            // Both sides are prefixed with "" so null paths compare as "null"; a matching path
            // means the same load is already running and nothing more is done.
            String imagePath = "" + loadTask.request.path;
            path = "" + path;
            if (path != null && imagePath != null && path.equals(imagePath)) {
                cancelPotentialWork = false;
            } else {
                // A different path replaces the running load, and the cancelled task's
                // onPostExecute then skips the view.
                loadTask.cancel(true);
                cancelPotentialWork = true;
            }
        } else {
            cancelPotentialWork = true;
        }

        if (!cancelPotentialWork) {
            return;
        }

        if (request.empty) {
            showPlaceholder(image, text, request);

        } else {
            image.setVisibility(View.VISIBLE);

            if (text != null) {
                text.setVisibility(View.GONE);
            }

            ImageRequest existingValue = this.cache.get(ImageLoader.this.cacheKey(request));
            // Cached entries whose path contains "mystatus" but not "_thumbnail" are evicted on
            // every display and reloaded.
            if (existingValue != null && existingValue.path.contains("mystatus") && !existingValue.path.contains("_thumbnail")) {
                String oldKey = ImageLoader.this.cacheKey(existingValue);
                if (oldKey != null) {
                    this.cache.remove(oldKey);
                }
                existingValue = null;
            }

            if (existingValue != null) {
                // An entry with neither key nor path cannot be told apart from others, so it is
                // evicted and reloaded.
                if (TextUtils.isEmpty(existingValue.key) && TextUtils.isEmpty(existingValue.path)) {
                    String oldKey = ImageLoader.this.cacheKey(existingValue);
                    if (oldKey != null) {
                        this.cache.remove(oldKey);
                    }
                    existingValue = null;
                }
            }

            if (existingValue != null && existingValue.bitmap != null) {
                image.setImageBitmap(existingValue.bitmap);
                // Cached placeholders keep their gray tint and skip the background change below.
                if (existingValue.empty || existingValue.isPlaceholder) {
                    image.setColorFilter(Color.GRAY);
                    return;
                }
                image.setColorFilter(null);
                if (text != null) {
                    // The circular background is only set when a text view is present.
                    image.setBackground(getResources(MainActivity.instance).getDrawable(R.drawable.circle_transparent, null));
                }
                return;
            }

            // A cached entry without a bitmap is evicted so the new task's result replaces it.
            if (existingValue != null) {
                String oldKey = ImageLoader.this.cacheKey(existingValue);
                if (oldKey != null) {
                    this.cache.remove(oldKey);
                }
            }

            LoadTask task = new LoadTask(image, text);

            Bitmap bitmap = null;
            // With no placeholder resource, contact_icon is decoded instead.
            if (request.placeholderRes == -1) {
                bitmap = BitmapFactory.decodeResource(getResources(null), R.drawable.contact_icon);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(null), request.placeholderRes);
            }

            image.setImageBitmap(bitmap);

            // This replaces the bitmap set just above as the view's drawable; it is what later
            // getLoadTask and onPostExecute calls look for.
            final PlaceholderDrawable placeholderDrawable = new PlaceholderDrawable(getResources(null), null, task);
            image.setImageDrawable(placeholderDrawable);

            // The task works on a copy, so later changes to the caller's request do not affect the
            // running load.
            task.request = new ImageRequest(request);
            task.execute();
        }
    }

    public void displayFile(ImageView image, String path, int placeholderRes) {
        // Width and height of -1 make a file load use decodeSampledFile's automatic size tiers
        // instead of a target size.
        ImageRequest request = new ImageRequest("path:" + path, -1, placeholderRes);
        request.setPath(path, null);
        request.width = -1;
        request.height = -1;
        display(image, null, request);
    }

    /**
     * With a caption, the text view replaces the image and is shown in gray; without one, the
     * image shows the placeholder resource (or contact_icon) tinted gray and the text view is
     * hidden.
     */
    public final void showPlaceholder(ImageView image, TextView text, ImageRequest request) {
        if (!TextUtils.isEmpty(request.caption)) {
            image.setVisibility(View.GONE);
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                text.setText(request.caption);
                text.setTextColor(Color.GRAY);
                Drawable background = text.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable g = (GradientDrawable) background;
                    g.setColor(Color.GRAY);
                }
            }

        } else {
            image.setVisibility(View.VISIBLE);

            // The group placeholder also uses itself as the background and gets a 3 dp gray ring
            // when that background is a GradientDrawable.
            if (request.placeholderRes == R.drawable.group_circle_contacts) {
                image.setBackgroundResource(R.drawable.group_circle_contacts);
                Drawable background = image.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable g = (GradientDrawable) background;
                    int strokeWidth = DensityUtils.dpToPx(3);
                    g.setStroke(strokeWidth, Color.GRAY);
                }

            } else {
                Drawable background = image.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable g = (GradientDrawable) background;
                }

            }

            image.setColorFilter(Color.GRAY);

            if (request.placeholderRes == -1) {
                image.setImageBitmap(BitmapFactory.decodeResource(getResources(null), R.drawable.contact_icon));

            } else {
                image.setImageBitmap(BitmapFactory.decodeResource(getResources(null), request.placeholderRes));
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

}
