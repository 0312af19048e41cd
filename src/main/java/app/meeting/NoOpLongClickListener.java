/*
 * Long-click listener that returns false, so the press is not consumed; the adapter argument is
 * not kept.
 */
package app.meeting;

import android.view.View;

public class NoOpLongClickListener implements View.OnLongClickListener {
    public NoOpLongClickListener(ImagePreviewFragment2.PreviewAdapter previewAdapter) {
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
