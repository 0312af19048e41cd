package app.meeting;

import android.view.View;

public class NoOpLongClickListener implements View.OnLongClickListener {
    public NoOpLongClickListener(PreviewAdapter previewAdapter) {
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
