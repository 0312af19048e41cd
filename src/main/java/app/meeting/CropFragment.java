/*
 * Crops a picture from srcUri and writes the result to destUri. setData supplies the URIs and
 * request fields before the view is built. onCreateView reads the EXIF orientation, decodes a
 * downsampled preview and schedules a viewport reset; the rotate buttons then step the rotation by
 * 90 degrees. Done either saves the whole rotated preview, copies the source unchanged, or crops
 * the highlighted region out of the source with a region decoder, saving JPEG to destUri. If the
 * output is readable, the favorites group whose path matches the source is repointed to the output
 * and the ImagePreview screen opens with the request fields.
 */
package app.meeting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.graphics.Color;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.crop.CropImageView;

import app.meeting.crop.CropHighlight;
import app.meeting.crop.ImageFiles;
import app.meeting.crop.RotatedBitmap;
import app.chat.media.DensityUtils;
import app.chat.media.MediaFiles;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class CropFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in onAttach, so it holds the most recently attached crop screen.
     */
    public static CropFragment instance = null;
    public CropImageView cropView;
    public ImageView rotateLeftButton;
    public ImageView rotateRightButton;
    public Uri destUri;
    public Uri srcUri;
    public RotatedBitmap rotatedBitmap;
    public Activity activity;
    public CropListener listener;
    /**
     * Power-of-two decode factor for the preview. cropImage passes it to getScaledCropRect to map
     * the highlight back to source pixels.
     */
    public int sampleSize;
    /**
     * Degrees. It is set from EXIF on load (0, 90, 180 or 270), and the rotate buttons keep it
     * between -270 and 270.
     */
    public int rotation;
    public CropHighlight cropHighlight;
    /**
     * Blocks cropImage from running again once it has started. Only onPause clears it.
     */
    public boolean saving;
    public String requestCode;
    public String requester;
    public boolean statusSelected;
    public boolean isPicker;
    public Handler handler;
    public CropHighlight savedHighlight;
    /**
     * Cleared by the rotate buttons, and cleared again when Done or deliverBitmap acts on it.
     */
    public boolean useOriginal;
    public boolean rotated;

    /**
     * Reads only the image bounds, then doubles the factor from 1 until both sides fit the limit.
     * The limit is the GL max texture size capped at 4096, or 2048 when GL reports 0. Example: a
     * 6000x4000 image with a 4096 limit gives 2 (3000x2000). An exception before the loop returns
     * 0, which BitmapFactory treats as 1.
     */
    public final int computeSampleSize(Uri uri) {
        int sampleSize = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri), null, options);
            int[] maxSize = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            int maxTextureSize = maxSize[0];
            int maxSide;
            if (maxTextureSize == 0) {
                maxSide = 2048;
            } else {
                maxSide = Math.min(maxTextureSize, 4096);
            }
            // Integer division, so a side exactly equal to maxSide already fits.
            for (sampleSize = 1; options.outHeight / sampleSize > maxSide || options.outWidth / sampleSize > maxSide; sampleSize <<= 1) {}
            return sampleSize;
        } catch (Exception e) {}
        return sampleSize;
    }

    /**
     * Clears the crop view and recycles the preview before opening a region decoder on the source,
     * freeing memory first. The rectangle is in rotated space and is mapped back to the unrotated
     * source. The decoded region is scaled only when it is larger than outWidth x outHeight. Any
     * exception yields null.
     */
    public final Bitmap decodeRegion(Rect rect, int outWidth, int outHeight) {
        Bitmap bitmap = null;
        try {
            this.cropView.clearImage();
            RotatedBitmap rotatedBitmap = this.rotatedBitmap;
            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
            }
            System.gc();
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(activity.getContentResolver().openInputStream(this.srcUri),
                    false);
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                // Rotating by -rotation about the origin maps (x, y) to (y, -x) for 90 degrees. So
                // a rect of 10..110 by 20..70 becomes x 20..70, y -110..-10.
                matrix.setRotate(-rotation);
                RectF mapped = new RectF();
                matrix.mapRect(mapped, new RectF(rect));
                // A negative side is moved back into the image by the source height or width. In
                // the 90-degree example, top becomes height-110 and bottom height-10.
                mapped.offset(mapped.left < 0.0F ? width : 0.0F, mapped.top < 0.0F ? height : 0.0F);
                rect = new Rect((int) mapped.left, (int) mapped.top, (int) mapped.right, (int) mapped.bottom);
            }
            // A bitmap the decoder returns at or under the requested size is returned unscaled.
            bitmap = decoder.decodeRegion(rect, new BitmapFactory.Options());
            if (bitmap != null && (rect.width() > outWidth || rect.height() > outHeight)) {
                Matrix matrix = new Matrix();
                matrix.postScale((float) outWidth / rect.width(), (float) outHeight / rect.height());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Exception e) {}
        return bitmap;
    }

    /**
     * A null bitmap does nothing. In original mode the source file is copied unchanged to the
     * destination. Otherwise the bitmap is saved.
     */
    public final void deliverBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            if (useOriginal) {
                useOriginal = false;
                MediaFiles.copyFile(srcUri.getPath(), destUri.getPath());
                return;
            }
            // Saved now, so that Done finds the output file and shows the preview.
            saveBitmap(bitmap);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Assigned before super.onAttach, which in the framework also runs BaseFragment's
        // onAttach(Activity) and its screen report.
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        int i = 0;
        switch (id) {
            case R.id.mcfBtCancel:
                MainActivity.instance.onBackPressed();
                break;
            case R.id.mcfBtDone:
                try {
                    // There are three outcomes. Rotated with useOriginal saves the whole preview
                    // through its rotate matrix. useOriginal alone copies the source file.
                    // Otherwise the highlighted region is cropped at the preview's rotation.
                    if (rotated && useOriginal) {
                        useOriginal = false;
                        Matrix matrix = this.rotatedBitmap.getRotateMatrix();
                        Bitmap source = this.rotatedBitmap.bitmap;
                        saveBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false));
                    } else {
                        RotatedBitmap rotatedBitmap = this.rotatedBitmap;
                        if (rotatedBitmap != null) {
                            if (useOriginal) {
                                deliverBitmap(rotatedBitmap.bitmap);
                            } else {
                                cropImage(rotatedBitmap.rotation);
                            }
                        }
                    }
                    // Only a readable output leads on. The first favorites group whose path equals
                    // the source path is repointed to the destination, then ImagePreview opens
                    // with the request fields as strings. No match means no navigation.
                    if (MediaFiles.isReadableFile(destUri.getPath())) {
                        List<MeetingModels.MessageGroup> items = ChatManager.getInstance().getFavorites();
                        while (i < items.size()) {
                            MeetingModels.MessageGroup item = items.get(i);
                            if (item.path.equals(this.srcUri.getPath())) {
                                item.path = destUri.getPath();
                                HashMap<String, String> params = new HashMap<>();
                                params.put("requestcode", requestCode);
                                params.put("whom", requester);
                                params.put("ispicker", String.valueOf(isPicker));
                                params.put("ismystatusselected", String.valueOf(statusSelected));
                                MainActivity.instance.showScreen(MeetingModels.Screen.ImagePreview, params);
                                break;
                            }
                            i++;
                        }
                    }
                } catch (Exception e) {}
                break;
            case R.id.mcfIvRotateLeft:
            case R.id.mcfIvRotateRight:
                {
                    if (this.rotatedBitmap == null) {
                        return;
                    }
                    if (!rotated) {
                        rotated = true;
                    }
                    useOriginal = false;
                    int newRotation;
                    // a full turn in either direction resets the rotation to 0
                    if (view.getId() == R.id.mcfIvRotateLeft) {
                        newRotation = rotation - 90;
                        rotation = newRotation;
                        // i starts at 0, so an out-of-range step leaves 0. From -270 a left press
                        // gives -360 and resets to 0. From 180 a right press gives 270 and is
                        // kept.
                        if (newRotation >= -270) {
                            i = newRotation;
                        }
                    } else {
                        newRotation = rotation + 90;
                        rotation = newRotation;
                        if (newRotation <= 270) {
                            i = newRotation;
                        }
                    }
                    rotation = i;
                    // The preview bitmap gets the same value, keeping the displayed rotation in
                    // step with the field.
                    this.rotatedBitmap.rotation = i;
                    // The viewport is rebuilt 100 ms later on the handler, not during the click.
                    this.handler.postDelayed(new ViewportResetRunnable(this), 100L);
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        int exifRotation = 0;
        View view = inflater.inflate(R.layout.fragment_crop, group, false);
        this.activity = getActivity();
        (this.cropView = (CropImageView) view.findViewById(R.id.mcfIvCrop)).highlightViews.clear();
        Button cancelButton = (Button) view.findViewById(R.id.mcfBtCancel);
        Button doneButton = (Button) view.findViewById(R.id.mcfBtDone);
        rotateLeftButton = (ImageView) view.findViewById(R.id.mcfIvRotateLeft);
        rotateRightButton = (ImageView) view.findViewById(R.id.mcfIvRotateRight);
        // Both rotate icons are tinted white.
        rotateLeftButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        rotateRightButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        MainActivity.instance.setToolbarVisible(false);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        listener = new ConfigListenerStub(this);
        Uri srcUri = this.srcUri;
        Uri destUri = this.destUri;
        this.cropView.setRecycler(new CropRecycler(this));
        this.srcUri = srcUri;
        this.destUri = destUri;
        if (srcUri != null) {
            try {
                Activity activity = this.activity;
                // The file is resolved only to read its EXIF data. The bitmap itself is decoded
                // from a content resolver stream.
                File file = ImageFiles.getFile(activity, activity.getContentResolver(), srcUri);
                // The EXIF orientation is read for non-PNG files; any other value leaves 0.
                if (file != null && !file.getAbsolutePath().endsWith(".png")) {
                    try {
                        int attributeInt = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (attributeInt != ExifInterface.ORIENTATION_ROTATE_180) {
                            if (attributeInt != ExifInterface.ORIENTATION_ROTATE_90) {
                                if (attributeInt == ExifInterface.ORIENTATION_ROTATE_270) {
                                    exifRotation = 270;
                                }
                            } else {
                                exifRotation = 90;
                            }
                        } else {
                            exifRotation = 180;
                        }
                    } catch (Exception e) {}
                }
                // For example, a ROTATE_90 photo starts at rotation 90, and that value is also
                // given to the RotatedBitmap.
                rotation = exifRotation;
                sampleSize = computeSampleSize(srcUri);
                InputStream stream = this.activity.getContentResolver().openInputStream(srcUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                rotatedBitmap = new RotatedBitmap(BitmapFactory.decodeStream(stream, null, options), rotation);
            } catch (Exception e) {}
        }
        // The reset is scheduled only when a RotatedBitmap was made. Any exception above leaves it
        // null and the crop view empty.
        if (rotatedBitmap != null) {
            handler.postDelayed(new ViewportResetRunnable(this), 100L);
        }
        return view;
    }

    public CropFragment() {
        boolean isTablet = DensityUtils.isTablet;
        // The no-argument Handler binds to the constructing thread's Looper, so the fragment must
        // be created on a thread that has one.
        handler = new Handler();
        savedHighlight = null;
        useOriginal = false;
        rotated = false;
        screenType = MeetingModels.Screen.Crop;
    }

    /**
     * Acts only when a highlight exists and no save is in progress. The scaled highlight rectangle
     * is decoded at its own size and shown centered with highlights cleared. For a nonzero
     * rotation it is turned by that many degrees before delivery. A null result is still passed
     * on, and deliverBitmap then does nothing.
     */
    public final void cropImage(int bitmapRotation) {
        CropHighlight highlight = this.cropHighlight;
        if (highlight != null && !saving) {
            saving = true;
            Bitmap bitmap = null;
            Rect rect = highlight.getScaledCropRect(sampleSize);
            int width = rect.width();
            int height = rect.height();
            try {
                bitmap = decodeRegion(rect, width, height);
            } catch (Exception e) {}
            if (bitmap != null) {
                this.cropView.setImageRotateBitmap(new RotatedBitmap(bitmap, bitmapRotation), true);
                this.cropView.center();
                this.cropView.highlightViews.clear();
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                }
            }
            deliverBitmap(bitmap);
        }
    }

    /**
     * Without a destUri nothing happens: writing, recycling and hiding the buttons are all
     * skipped. Any exception is swallowed, so a failed write leaves no output file, and Done then
     * does not navigate.
     */
    public final void saveBitmap(Bitmap bitmap) {
        try {
            if (destUri != null) {
                OutputStream stream = activity.getContentResolver().openOutputStream(destUri);
                if (stream != null) {
                    // Written as JPEG at quality 90. The bitmap is then recycled and must not be
                    // used again, unless the crop view still shows it.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    // A stream a content Uri gives is only complete once closed.
                    stream.close();
                }
                if (cropView.displayed == null || cropView.displayed.bitmap != bitmap) {
                    bitmap.recycle();
                }
                // The rotate buttons are hidden once a result has been saved.
                rotateLeftButton.setVisibility(View.INVISIBLE);
                rotateRightButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * Reads only a HashMap whose string values sit under requestcode, srcuri, desturi, whom,
     * ismystatusselected and ispicker. A missing flag parses as false.
     */
    public void setData(Object data) {
        if (data instanceof HashMap) {
            HashMap map = (HashMap) data;
            requestCode = (String) map.get("requestcode");
            srcUri = Uri.parse((String) map.get("srcuri"));
            destUri = Uri.parse((String) map.get("desturi"));
            requester = (String) map.get("whom");
            statusSelected = Boolean.parseBoolean((String) map.get("ismystatusselected"));
            isPicker = Boolean.parseBoolean((String) map.get("ispicker"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets a crop run again after the screen comes back.
        saving = false;
    }

    public interface CropListener {
    }

    public class CropHolder {
        public final CropFragment fragment = CropFragment.this;

        public CropHolder() {
        }

        public CropHolder(final CropListener listener) {
        }
    }
}
