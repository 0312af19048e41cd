package app.meeting;

//viewport reset task
public class ViewportResetRunnable implements Runnable
{

    public final CropFragment view;

    public ViewportResetRunnable(CropFragment view) {
        this.view = view;
    }

    @Override
    public void run()
    {
        //attempt to force display the current image
        view.cropView.setImage(view.rotatedBitmap, true);
        // Recentres only at scale 1.0, so a zoomed view keeps its position.
        if (view.cropView.getScale() == 1.0f) {
            view.cropView.center();
        }
        CropFragment.CropHolder updateTask = view.new CropHolder();
        // Queues a crop update, not a fill, so pendingSave ends up false.
        view.handler.post(new ViewportUpdateRunnable(updateTask, false));
    }
}
