package app.meeting;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import app.meeting.crop.ViewportMatrix;

//Viewport updater
public class ViewportUpdateRunnable implements Runnable
{
    public final CropFragment.CropHolder task;
    public final boolean fill;

    public ViewportUpdateRunnable(CropFragment.CropHolder task, boolean fill)
    {
        this.task = task;
        this.fill = fill;
    }

    @Override
    public void run()
    {
        //update viewport size
        if (fill)
        {
            if (task.fragment.rotatedBitmap != null)
            {
                //calculate fill region on screen
                task.fragment.pendingRegion = new ViewportMatrix(task.fragment.cropView);

                int imgWidth = task.fragment.rotatedBitmap.getWidth();
                int imgHeight = task.fragment.rotatedBitmap.getHeight();

                int imgX = 0;
                int imgY = 0;

                //define image box
                Rect imageBox = new Rect(imgX, imgY, imgX + imgWidth, imgY + imgHeight);

                //fill region covers the whole image
                int screenRegionWidth = imgWidth;
                int screenRegionHeight = imgHeight;

                // The fill region equals the image, so its offsets are always 0.
                int screenRegionX = (imgWidth - screenRegionWidth) / 2;
                int screenRegionY = (imgHeight - screenRegionHeight) / 2;
                RectF screenFillRegion = new RectF(screenRegionX, screenRegionY, screenRegionX + screenRegionWidth,
                        screenRegionY + screenRegionHeight);

                //assign to pending fill region
                Matrix unrotatedMatrix = task.fragment.cropView.getUnrotatedMatrix();
                task.fragment.pendingRegion.setup(unrotatedMatrix, imageBox, screenFillRegion, false);

                task.fragment.cropView.regions.clear();
                task.fragment.cropView.addRegion(task.fragment.pendingRegion);
                task.fragment.pendingSave = true;
            }
        }
        else
        {
            if (task.fragment.rotatedBitmap != null)
            {
                //calculate crop region on screen
                task.fragment.pendingRegion = new ViewportMatrix(task.fragment.cropView);

                int imgWidth = task.fragment.rotatedBitmap.getWidth();
                int imgHeight = task.fragment.rotatedBitmap.getHeight();

                int imgX = 0;
                int imgY = 0;

                //define image box
                Rect imageBox = new Rect(imgX, imgY, imgX + imgWidth, imgY + imgHeight);

                int maxSquare = Math.min(imgWidth, imgHeight);
                // The square side is 80% of the shorter edge, e.g. 1000x600 gives 480.
                int freeZoneMaxSquare = maxSquare * 4 / 5;

                //center square on the image
                int screenRegionWidth = freeZoneMaxSquare;
                int screenRegionHeight = freeZoneMaxSquare;

                // Centres the square, e.g. 1000x600 gives offsets 260 and 60.
                int screenRegionX = (imgWidth - screenRegionWidth) / 2;
                int screenRegionY = (imgHeight - screenRegionHeight) / 2;
                RectF screenCropRegion = new RectF(screenRegionX, screenRegionY, screenRegionX + screenRegionWidth,
                        screenRegionY + screenRegionHeight);

                //assign to pending region
                Matrix unrotatedMatrix = task.fragment.cropView.getUnrotatedMatrix();
                task.fragment.pendingRegion.setup(unrotatedMatrix, imageBox, screenCropRegion, false);

                // Clearing first leaves exactly one region.
                task.fragment.cropView.regions.clear();
                task.fragment.cropView.addRegion(task.fragment.pendingRegion);
                task.fragment.pendingSave = false;
            }
        }

        this.task.fragment.cropView.invalidate();
        // Focuses the single region; with no crop state, whatever regions were there before stay
        // unchanged.
        if (task.fragment.cropView.regions.size() == 1)
        {
            task.fragment.cropRegion = task.fragment.cropView.regions.get(0);
            task.fragment.cropRegion.focused = true;
        }
    }
}
