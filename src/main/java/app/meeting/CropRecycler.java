package app.meeting;

import android.graphics.Bitmap;

import com.pelvino.nirvana.crop.CropImageView;

/**
 * Frees each bitmap the crop view stops showing.
 */
public class CropRecycler implements CropImageView.Recycler {
    public CropRecycler(CropFragment fragment) {
    }

    @Override
    public void recycle(Bitmap bitmap) {
        // The crop view no longer shows this bitmap, so its pixels are freed now.
        bitmap.recycle();
    }
}
