/*
 * Supplies ListView rows for a list of VideoItem entries, showing each entry's path, MIME type,
 * size and date. updateData swaps in a new list and asks the view to redraw. getView inflates a
 * row only when no recycled one is offered, and caches the row's four TextViews in a ViewHolder
 * stored as the view's tag.
 */
package app.ui.docshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvino.nirvana.R;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {

    /**
     * The list passed to updateData is kept by reference, so later changes the caller makes to it
     * show up here.
     */
    public ArrayList<VideoItem> items = new ArrayList<VideoItem>();
    public Context context;

    public class ViewHolder {
        public TextView pathView;
        public TextView sizeView;
        public TextView mimeTypeView;
        public TextView dateView;
    }

    public VideoListAdapter(Context context) {
        super();
        this.context = context;
    }

    public void updateData(ArrayList<VideoItem> data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so an id follows the position rather than the item
        // across updateData calls.
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.video_popup_lv_child_item, viewGroup, false);

            holder = new ViewHolder();
            holder.pathView = convertView.findViewById(R.id.vplciLlTvPath);
            holder.sizeView = convertView.findViewById(R.id.vplciRlTvSize);
            holder.mimeTypeView = convertView.findViewById(R.id.vplciRlTvMimeType);
            holder.dateView = convertView.findViewById(R.id.vplciRlTvDate);

            convertView.setTag(holder);
        } else {
            // A recycled row carries the ViewHolder set when it was inflated, so findViewById runs
            // once per row view.
            holder = (ViewHolder) convertView.getTag();
        }

        VideoItem item = items.get(pos);
        holder.pathView.setText(item.path);
        holder.mimeTypeView.setText(item.mimeType);
        holder.sizeView.setText(item.size);
        holder.dateView.setText(item.date);
        return convertView;
    }
}
