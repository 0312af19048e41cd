/*
 * Fills rows with an icon and a text label from two parallel arrays, both indexed by position. A
 * null images array hides every icon. Text shows only when showText is set and texts is non-null.
 * The row count comes from texts when showText is set and from images otherwise.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.nirvana.R;

public class WhiteboardListAdapter extends BaseAdapter {

  /**
   * Holds a row's views in its tag, so findViewById runs only when a row is first inflated.
   */
  public class ListItemHolder {
    public ImageView icon;
    public TextView text;
  }

  public int[] images;
  public String[] texts;
  public boolean showText;
  public LayoutInflater inflater;

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ListItemHolder holder = null;

    if (convertView == null) {

      convertView = inflater.inflate(R.layout.whiteboard_listview, parent, false);

      holder = new ListItemHolder();

      holder.icon = (ImageView) convertView.findViewById(R.id.wblIvImages);
      holder.text = (TextView) convertView.findViewById(R.id.wblTvText);

      convertView.setTag(holder);
    }
    else {

      holder = (ListItemHolder) convertView.getTag();
    }

    // Each position indexes images, so when the count comes from texts, images needs at least as
    // many entries.
    if (images != null) {
      holder.icon.setVisibility(View.VISIBLE);
      holder.icon.setImageResource(images[position]);
    }
    else {
      holder.icon.setVisibility(View.GONE);
    }

    // When text is hidden, the label is set to GONE, so a row shows only its icon.
    if (showText && texts != null) {
      holder.text.setVisibility(View.VISIBLE);
      holder.text.setText(texts[position]);
    }
    else {
      holder.text.setVisibility(View.GONE);
    }

    return convertView;
  }

  public WhiteboardListAdapter(Context context, int[] images, String[] texts, boolean showTxt) {

    this.images = images;
    this.texts = texts;
    this.showText = showTxt;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {

    // With showText and three texts there are three rows; without showText the count is
    // images.length, so images must be non-null.
    return showText ? texts.length : images.length;
  }

  @Override
  public Object getItem(int position) {

    // Rows are built from the arrays in getView, so no item object is returned.
    return null;
  }

  @Override
  public long getItemId(int position) {

    return 0;
  }
}
