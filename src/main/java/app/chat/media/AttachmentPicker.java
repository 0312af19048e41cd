/*
 * Shows a dialog holding a grid of attachment choices and hands each tap to
 * AttachmentClickListener. That listener reads the picker's public listener, items and dialog
 * fields. show() rebuilds the dialog and fills items with six entries. It then copies those
 * entries into a new AttachmentAdapter and wires the click listener, so a tapped position means
 * the same entry in both lists. Calling show() again replaces the previous dialog and adapter.
 */
package app.chat.media;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.nirvana.R;

import java.util.ArrayList;

public class AttachmentPicker {
    public Context context;
    public LayoutInflater inflater;
    /**
     * A marker interface with no methods; the click listener casts this value to
     * AppController.AttachmentCallback to reach the controller.
     */
    public AttachmentListener listener;

    public AttachmentPicker(Context context, AttachmentListener al) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        listener = al;
    }

    /**
     * Null until show() runs, which is why the click listener checks it before dismissing.
     */
    public Dialog dialog;

    public GridView grid;
    public TextView title;

    /**
     * Builds and shows the dialog: a titled grid of the attachments the click listener handles.
     * The same items go to the picker's list and to the adapter's, in grid order.
     */
    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.attachment_picker_dialog);
        title = (TextView) dialog.findViewById(R.id.apdTvTitle);
        grid = (GridView) dialog.findViewById(R.id.apdGvAttachments);
        title.setText("Attach");

        // Clearing first keeps a repeated show() from adding a second set of six entries.
        items.clear();
        items.add(new AttachmentItem(R.drawable.camera, AttachmentType.CameraPicture, "Camera"));
        items.add(new AttachmentItem(R.drawable.filepicker_image_icon, AttachmentType.Gallery, "Gallery"));
        items.add(new AttachmentItem(R.drawable.filepicker_audio_icon, AttachmentType.Audio, "Audio"));
        items.add(new AttachmentItem(R.drawable.filepicker_video_icon, AttachmentType.Video, "Video"));
        items.add(new AttachmentItem(R.drawable.filepicker_file_icon, AttachmentType.Docs, "Documents"));
        // Only six of the enum's ten types are offered, and Docs sits before DocShare in the grid.
        items.add(new AttachmentItem(R.drawable.ic_default_doc, AttachmentType.DocShare, "Document Sharing"));
        adapter = new AttachmentAdapter();
        // The adapter keeps its own list, whose positions match items because both were filled in
        // one pass after the clear.
        adapter.items.addAll(items);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AttachmentClickListener(this));
        dialog.show();
    }

    public class AttachmentItem {
        public int iconResId;
        public AttachmentType type;
        public String label;

        public AttachmentItem(int resId, AttachmentType type, String text) {
            iconResId = resId;
            this.type = type;
            label = text;
        }
    }

    public ArrayList<AttachmentItem> items = new ArrayList<>();

    public enum AttachmentType {
        CameraPicture,
        CameraVideo,
        Camera,
        Gallery,
        Audio,
        Video,
        Docs,
        DocShare,
        ShareLocation,
        ShareContact,
    }

    public interface AttachmentListener {
    }

    public AttachmentAdapter adapter;

    /**
     * An inner class, so it can reach the outer context for its inflater; it renders only its own
     * items list.
     */
    public class AttachmentAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<AttachmentItem> items;

        public AttachmentAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A view is inflated and its child views cached in a ViewHolder tag only when the grid
            // has none to recycle; a recycled view reuses its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.attachment_child_item, null);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.aciTvAttachmentName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.aciIvAttachmentIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Label and icon are set on every call, because a recycled view may still show another
            // item.
            AttachmentItem item = items.get(position);
            holder.nameView.setText(item.label);
            holder.iconView.setImageResource(item.iconResId);

            return convertView;
        }

        public class ViewHolder {
            public TextView nameView;
            public ImageView iconView;
        }
    }
}
