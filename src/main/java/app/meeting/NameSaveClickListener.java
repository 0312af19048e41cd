package app.meeting;

import android.view.View;

public class NameSaveClickListener implements View.OnClickListener {

    public final ImagePreviewFragment2.PreviewAdapter.PreviewViewHolder holder;
    public final ImagePreviewFragment2.PreviewAdapter parent;

    public NameSaveClickListener(ImagePreviewFragment2.PreviewAdapter previewAdapter, ImagePreviewFragment2.PreviewAdapter.PreviewViewHolder holder) {
        this.parent = previewAdapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The edited caption is written into the current item directly, before the pager and
        // adapter are told to update.
        this.parent.fragment.currentItem().caption = this.parent.fragment.captionEdit.getText().toString();
        this.parent.fragment.pager.setCurrentItem(this.holder.getAdapterPosition(), false);
        this.parent.notifyDataSetChanged();
    }
}
