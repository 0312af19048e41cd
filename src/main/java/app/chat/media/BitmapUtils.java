/*
 * Decodes, scales, rotates, crops and saves bitmaps, and builds simple tinted or rounded drawables
 * for the chat media screens. Decoding first reads only the image bounds, picks a power-of-two
 * sample size with calculateSampleSize (or a fixed tier when no target size is given), then
 * decodes the pixels. rotateAndSave chains EXIF reading, sampled decoding, rotateBitmap and
 * compression to a new file. The static appContext is shared state that must be set before any
 * method that reads resources through it.
 */
package app.chat.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Dereferenced without a null check by getTintedDrawable, decodeSampledResource and the
     * content-URI branch of ImageLoader.LoadTask, so it has to be assigned before any of those
     * run.
     */
    public static Context appContext;

    public static Drawable getTintedDrawable(int drawableId, int colorId, int defaultColor) {
        // mutate() gives this drawable its own state, so the color filter below does not tint
        // other drawables loaded from the same resource.
        Drawable drawable = BitmapUtils.appContext.getDrawable(drawableId).mutate();

        int color = defaultColor;
        // -1 means "no color resource", in which case defaultColor is used as a raw ARGB value.
        if (colorId != -1) {
            color = BitmapUtils.appContext.getResources().getColor(colorId);
        }

        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        return drawable;
    }

    /**
     * Writes the bitmap as PNG, or as JPEG when the extension compares equal to ".jpg" ignoring
     * case, and returns the absolute path actually written, or null if anything throws.
     */
    public static String saveBitmap(Bitmap bitmap, String path) {
        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if (TextUtils.isEmpty(path)) {
                // With no path, the bitmap goes to a fixed name in the temp directory, so each
                // such call overwrites the previous temp image.
                path = MediaFiles.getTempPath() + "/tempimage2";
            } else {
                String extension = MediaFiles.getExtension(path);

                if (TextUtils.isEmpty(extension) == false) {
                    if (extension.equalsIgnoreCase(".jpg")) {
                        format = Bitmap.CompressFormat.JPEG;
                    }
                }

                if (TextUtils.isEmpty(path) == false) {
                    // Drops the last dot and what follows it so the right suffix can be appended
                    // below; a dot at index 0 is kept. Example: "/a/b.gif" becomes "/a/b" and is
                    // written as "/a/b.png".
                    int rangeIndex = path.lastIndexOf(".");
                    if (rangeIndex > 0) {
                        path = path.substring(0, rangeIndex);
                    }
                }

            }

            String filePath;

            if (format == Bitmap.CompressFormat.JPEG) {
                filePath = path + ".jpg";
            } else {
                filePath = path + ".png";
            }

            File file = new File(filePath);
            // An existing file is deleted first so the new stream starts from an empty file.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream  outputStream = new FileOutputStream(file.getAbsolutePath());
            // Quality 100 applies to JPEG; PNG is lossless and ignores the quality value.
            bitmap.compress(format, 100, outputStream);
            outputStream.close();

            return file.getAbsolutePath();

        } catch (Exception e) {


        }
        // Reached only when an exception was caught; callers get null and the file may be partly
        // written.
        return null;
    }

    /**
     * Returns the largest power of two that keeps half the image at or above the requested size.
     * Example: a 3000x4000 image with a 1000x1000 target gives halves 1500x2000; at 1 the height
     * half is over 1000, at 2 both are at or under it, so 2 is returned.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Uses the halved dimensions so the decoded result never drops below the requested
            // size; the loop ends once both fit.
            while ((halfHeight / sampleSize) > reqHeight|| (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static Bitmap decodeSampledFile(String fileName, int reqWidth, int reqHeight) {
        if (MediaFiles.isReadableFile(fileName) == false) {
            return null;
        }

        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);

            // Sampling by target size needs both dimensions; if only one is -1 the image is
            // decoded at full size.
            if (reqWidth != -1 && reqHeight != -1) {
                options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
            } else {
                options.inSampleSize = 1;
            }
            // With no target at all, a size tier is used instead. Example: 2500x1800 is above 2000
            // but within 3000, so 2; 3200x100 exceeds 3000, so 3; 1800x1800 stays at 1.
            if (reqWidth == -1 && reqHeight == -1) {
                if (options.outWidth <= 3000 && options.outHeight <= 3000) {
                    if (options.outWidth <= 2000 && options.outHeight <= 2000) {
                    } else {
                        options.inSampleSize = 2;
                    }
                } else {
                    options.inSampleSize = 3;
                }
            }
            // Must be reset, or the second decode would again return only bounds and a null
            // bitmap.
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(fileName, options);

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Same two-pass sampling as decodeSampledFile but for a drawable resource; when both targets
     * are -1 it decodes once at full size and skips the bounds pass.
     */
    public static Bitmap decodeSampledResource(int bitmapId, int reqWidth, int reqHeight) {

        if (reqWidth == -1 && reqHeight == -1) {
            return BitmapFactory.decodeResource(appContext.getResources(), bitmapId);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(appContext.getResources(), bitmapId, options);

        if (reqWidth != -1 && reqHeight != -1) {
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        } else {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(appContext.getResources(), bitmapId, options);
    }

    /**
     * size and the fixed 2 dp white border are converted from dp to pixels; the oval is filled
     * with a single solid color.
     */
    public static GradientDrawable createCircleDrawable(int color, int size) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        g.setColor(color);
        int sizePx = DensityUtils.dpToPx(size);
        int strokeWidth = DensityUtils.dpToPx(2);
        g.setSize(sizePx, sizePx);
        g.setStroke(strokeWidth, Color.WHITE);
        return g;
    }

    public static GradientDrawable createRoundedRect(int color, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        g.setSize(-2, -2);
        // The radius argument is in dp here and converted to pixels.
        g.setCornerRadius(DensityUtils.dpToPx(radius));

        return g;
    }

    public static GradientDrawable createCornerDrawable(int color, int radius, int cornerIndex) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        g.setSize(-2, -2);
        // Android reads the eight values as x/y radius pairs for top-left, top-right, bottom-right
        // and bottom-left; radius is used as pixels here, not passed through dpToPx.
        float[] radii;
        // cornerIndex 0 gives 20-pixel left corners and radius-sized right corners; any other
        // value mirrors that.
        if (cornerIndex == 0) {
            radii = new float[] { 20.0f, 20.0f, radius, radius, radius, radius, 20.0f, 20.0f };
        } else {
            radii = new float[] { radius, radius, 20.0f, 20.0f, 20.0f, 20.0f, radius, radius };
        }

        g.setCornerRadii(radii);
        return g;
    }

    /**
     * Returns a new width-by-width bitmap showing only the circle inscribed in the source square;
     * pixels outside the circle are transparent.
     */
    public static Bitmap circleCrop(Bitmap src, int width) {

        int size = width;
        if (src.getWidth() != size || src.getHeight() != size) {
            // The source is stretched to a square without filtering, so a non-square image loses
            // its aspect ratio.
            src = Bitmap.createScaledBitmap(src, size, size, false);
        }

        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawARGB(0, 0, 0, 0);

        // Only the opaque alpha of this paint matters; the circle it draws is a mask, not visible
        // color.
        final int color = 0xffff0000;
        final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(color);

        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);

        // SRC_IN keeps source pixels only where the circle was drawn, which produces the round
        // crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);

        return output;

    }

    /**
     * False for null, blank, missing, zero-length or unreadable paths.
     */
    public static boolean isReadableFile(String path) {
        if ((path == null) || (path.trim().length() == 0)) {
            return false;
        }
        File file = new File(path);

        if ((file.exists()) && (file.length() != 0L) && (file.canRead())) {
            return true;
        }
        return false;
    }

    public static boolean isValidImage(String fileName) {

        if (isReadableFile(fileName) == false) {
            return false;
        }

        // Only the header is decoded; a file that is not a decodable image leaves the reported
        // size below 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(fileName, options);

        if (options.outHeight < 1 || options.outWidth < 1) {
            return false;
        }

        return true;

    }

    public static int lightenColor(int color, double fraction) {

        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Decodes filePath at the given maximum size, rotates it to match its EXIF orientation and
     * writes it to outPath; on any failure nothing is reported and outPath may be left absent or
     * partial.
     */
    public static void rotateAndSave(String filePath, String outPath, int maxWidth, int maxHeight) {

        try {
            if (isReadableFile(filePath) == false) {

                return;
            }

            ExifInterface exif = new ExifInterface(filePath);

            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

            Bitmap bitmap = decodeSampledFile(filePath, maxWidth, maxHeight);

            // Only the three pure rotations are applied; mirrored and other orientation values
            // leave the bitmap as decoded.
            switch (rotation) {
                case ExifInterface.ORIENTATION_NORMAL:

                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = BitmapUtils.rotateBitmap(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = BitmapUtils.rotateBitmap(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = BitmapUtils.rotateBitmap(bitmap, 270);
                    break;

            }

            if (bitmap != null) {
                FileOutputStream outputStream = new FileOutputStream(outPath);
                Bitmap.CompressFormat compressFormat;

                // The output format follows the input name, not outPath: a name ending in ".jpg"
                // gives JPEG, any other gives PNG.
                if (filePath.toLowerCase().endsWith(".jpg")) {
                    compressFormat = Bitmap.CompressFormat.JPEG;

                } else {
                    compressFormat = Bitmap.CompressFormat.PNG;
                }

                bitmap.compress(compressFormat, 100, outputStream);
                outputStream.close();
            }
        } catch (Exception e) {

        }
    }

    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        // Stretches to exactly width by height without filtering; the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(source, width, height, false);
    }

    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on for a smoother result; for 90 and 270 degrees the returned bitmap has
        // width and height swapped.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

}
