package app.meeting;

import android.view.View;

public class NameSaveClickListener implements View.OnClickListener {

    public final PreviewViewHolder holder1;
    public final PreviewAdapter parent;

    public NameSaveClickListener(PreviewAdapter previewAdapter, PreviewViewHolder holder) {
        this.parent = previewAdapter;
        this.holder1 = holder;
    }

    @Override
    public void onClick(View v) {
        // The edited name is written into the selected user object directly, before the pager and
        // adapter are told to update.
        this.parent.fragment.getSelectedUser().name = this.parent.fragment.nameInput.getText().toString();
        this.parent.fragment.pager.v(this.holder1.e(), false);
        this.parent.a.b();
    }
}
