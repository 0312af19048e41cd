/*
 * Feeds a list view with one row per FileItem, reusing inflated rows through a ViewHolder kept in
 * the row's tag, and draws the name, labels, icon, an optional checkbox and an optional thumbnail.
 * Each checkbox carries its row position as its tag. Ticking a checkbox updates that item and also
 * the host picker's selected-path list, its item count and its multi-select button. setItems
 * refills the backing list and resets the thumbnail loader's temporary cache. The host must be a
 * FilePickerDialog, because the checkbox handler casts it.
 */
package app.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.nirvana.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public Context context;
    public PickerHost host;
    public ThumbnailLoader thumbnailLoader;
    public boolean showCheckBox;
    public boolean hideModified;
    public boolean showThumbnails;
    public CacheDbHelper cacheDb;
    public List<FileItem> items;
    /**
     * When true, setItems empties the list and copies nothing in.
     */
    public boolean emptyOnUpdate = false;

    public FileListAdapter(Context context, PickerHost host, boolean showCheckBox, boolean hideModified, boolean showThumbnails) {
        this.context = context;
        this.host = host;
        this.showCheckBox = showCheckBox;
        this.hideModified = hideModified;
        this.showThumbnails = showThumbnails;

        // These fields have no initializers, so each check creates its object once per adapter.
        if (this.items == null) {
            this.items = new ArrayList<FileItem>();
        }
        if (thumbnailLoader == null) {
            thumbnailLoader = new ThumbnailLoader(this.context);
        }
        if (cacheDb == null) {
            // Creating the helper opens the database at once.
            cacheDb = new CacheDbHelper(context);
        }
    }

    public static class ViewHolder {
        public ImageView iconImage;
        public TextView nameText;
        public TextView modifiedText;
        public TextView countText;
        public CheckBox checkBox;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // No recycled row, so inflate it, look its children up once and keep them in the tag,
        // letting recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.xml_file_picker_list_item, parent, false);

            LinearLayout parentLL = (LinearLayout) convertView.findViewById(R.id.xfpitLlParent);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.xfpitLlIvFileImage);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.xfpitRlTvFileName);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.xfpitRlCbSelect);
            viewHolder.modifiedText = (TextView) convertView.findViewById(R.id.xfpitRlTvLastModifield);
            viewHolder.countText = (TextView) convertView.findViewById(R.id.xfpitLlTvFileCount);

            // Listeners are attached only when a row is inflated; recycled rows keep them and rely
            // on the position tag set below.
            viewHolder.checkBox.setOnClickListener(this);
            viewHolder.checkBox.setOnCheckedChangeListener(this);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileListAdapter.ViewHolder) convertView.getTag();
        }

        FileItem fileItem = this.items.get(position);
        viewHolder.nameText.setSingleLine(true);
        viewHolder.nameText.setText(fileItem.file.getName());
        viewHolder.countText.setText(fileItem.name);
        viewHolder.modifiedText.setText(fileItem.label);
        viewHolder.iconImage.setImageResource(fileItem.iconRes);
        viewHolder.iconImage.setTag(position);

        // The tag must be updated before setChecked: on a recycled row whose check state changes,
        // setChecked fires onCheckedChanged, which reads the tag to pick the item, so a stale tag
        // would change the wrong item.
        viewHolder.checkBox.setTag(position);
        viewHolder.checkBox.setChecked(items.get(position).selected);

        // INVISIBLE keeps the checkbox's space on directory rows so they line up with file rows;
        // GONE removes the space when selection is off.
        if (this.showCheckBox) {
            if (fileItem.file.isDirectory()) {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // Only non-empty regular files marked thumbnailable get a thumbnail; every other row keeps
        // the icon resource set above, which also replaces any image left on a recycled row.
        if (this.showThumbnails && fileItem.file.isFile() && fileItem.thumbnailable && fileItem.file.length() != 0) {
            thumbnailLoader.displayThumbnail(fileItem.file.getAbsolutePath(), new File(fileItem.file.toString()).lastModified(), viewHolder.iconImage, position, fileItem.type);
        }

        if (this.hideModified) {
            viewHolder.modifiedText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The adapter keeps its own list object and copies into it. Example: with emptyOnUpdate false
     * and 5 items held, the list is cleared and filled with the new items; with emptyOnUpdate true
     * it ends empty whatever is passed. Nothing here notifies the list view.
     */
    public void setItems(List<FileItem> items) {
        thumbnailLoader.clearTempCache();
        if (this.emptyOnUpdate || !this.items.isEmpty()) {
            this.items.clear();
        }
        if (!this.emptyOnUpdate) {
            this.items.addAll(items);
        }
    }

    public interface PickerHost {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * The position comes from the tag set in getView. The check state goes into this adapter's
     * item, but selectedPaths is updated from the host's listItems at the same index, so both
     * lists must line up by position. The contains check keeps selectedPaths free of duplicate
     * paths.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int) buttonView.getTag();
        items.get(position).selected = buttonView.isChecked();

        // Keep the host's list of selected paths in step with the checkbox
        if (((FilePickerDialog) host).listItems.get(position).selected) {
            if (!((FilePickerDialog) host).selectedPaths.contains(((FilePickerDialog) host).listItems.get(position).file.toString())) {
                ((FilePickerDialog) host).selectedPaths.add(((FilePickerDialog) host).listItems.get(position).file.toString());
            }
        } else if (!((FilePickerDialog) host).listItems.get(position).selected) {
            ((FilePickerDialog) host).selectedPaths.remove(((FilePickerDialog) host).listItems.get(position).file.toString());
        }

        // The count and the multi-select button show only while at least one path is selected; two
        // selected paths read "2 item(s)".
        if (((FilePickerDialog) host).selectedPaths.isEmpty()) {
            ((FilePickerDialog) host).itemCountView.setVisibility(View.GONE);
            ((FilePickerDialog) host).multiSelectButton.setVisibility(View.GONE);
        } else {
            ((FilePickerDialog) host).itemCountView.setVisibility(View.VISIBLE);
            ((FilePickerDialog) host).itemCountView.setText(((FilePickerDialog) host).selectedPaths.size() + " item(s)");
            ((FilePickerDialog) host).multiSelectButton.setVisibility(View.VISIBLE);
        }

    }
}
