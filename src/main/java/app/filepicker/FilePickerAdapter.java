/*
 * Backs the picker's grid. It holds the FileItem rows and inflates grid cells, reusing recycled
 * cells through a ViewHolder. Each cell shows the file's icon resource, and for thumbnailable,
 * non-empty files it asks ThumbnailLoader to load a thumbnail into the cell. The constructor
 * creates that loader and a CacheDbHelper. insertPathRecord queries the helper's readable database
 * and then inserts through its writable database. It adds a cache_path_list row only when no row
 * has the same name, parent id and modification time.
 */
package app.filepicker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.nirvana.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerAdapter extends BaseAdapter implements View.OnClickListener
{

  public Context context;
  public List<FileItem> items;
  public boolean multiSelect = false;
  public boolean showThumbnails;
  public ThumbnailLoader thumbnailLoader;
  public CacheDbHelper database;
  /**
   * Set when the picker closes: setItems then only empties the grid.
   */
  public boolean pauseOnUpdate = false;

  public FilePickerAdapter(Context ctx, boolean showThumbnails)
  {

    context = ctx;
    this.showThumbnails = showThumbnails;
    if (items == null)
    {
      items = new ArrayList<FileItem>();
    }
    if (thumbnailLoader == null)
      thumbnailLoader = new ThumbnailLoader(context);

    if (database == null)
      database = new CacheDbHelper(context);
  }

  /**
   * Replaces the grid's items; the caller notifies the grid.
   */
  public void setItems(List<FileItem> newItems)
  {
    // Clearing happens even while paused, so a paused adapter reports a count of zero.
    items.clear();
    if (!pauseOnUpdate)
    {
      items.addAll(newItems);
    }
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }

  public static class ViewHolder
  {
    public TextView label;
    public ImageView icon;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {

    ViewHolder holder = null;

    if (convertView == null)
    {
      holder = new ViewHolder();
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.xml_file_picker_grid_item, parent, false);
      holder.icon = (ImageView) convertView.findViewById(R.id.xfpgiGvFileIcon);
      holder.label = (TextView) convertView.findViewById(R.id.xfpgiTvFileName);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    FileItem fileItem = items.get(position);

    holder.label.setText(fileItem.file.getName());
    // The name is set on the label but the label is hidden, so a cell shows only its icon.
    holder.label.setVisibility(View.GONE);
    // Resetting the icon first makes a recycled cell show this row's icon, not the previous row's
    // thumbnail, until the new load finishes.
    holder.icon.setImageResource(fileItem.iconRes);
    // ThumbnailTask.onPostExecute compares this tag with its own position, so a cell reused for
    // another row does not get the old row's bitmap.
    holder.icon.setTag(position);

    // Zero-length files and directories keep the plain icon.
    if (showThumbnails && fileItem.file.isFile() && fileItem.thumbnailable && fileItem.file.length() != 0)
    {
      // The modification time goes into the cache key, so an edited file at the same path gets a
      // new thumbnail.
      thumbnailLoader.displayThumbnail(fileItem.file.getAbsolutePath(), new File(fileItem.file.toString()).lastModified(),
                                       holder.icon, position, fileItem.type);

    }

    return convertView;
  }

  public final void insertPathRecord(PathEntry entry, long id)
  {
    Cursor cursor = database.readableDb.query("cache_path_list", new String[]
      {
          "path_name", "parent_id", "path_last_modified"
    }, "path_name = ? and parent_id = ? and path_last_modified = ?", new String[]
      {
          entry.name, String.valueOf(id), String.valueOf(entry.lastModified)
    }, null, null, null, null);
    // The existence check makes repeated calls with the same entry and parent add one row, not one
    // per call.
    boolean retVal = cursor.moveToFirst();
    cursor.close();
    if (!retVal)
    {
      ContentValues values = new ContentValues();
      values.put("path_name", entry.name);
      values.put("parent_id", id);
      values.put("path_last_modified", entry.lastModified);
      database.writableDb.insert("cache_path_list", null, values);
    }
  }

  @Override
  public void onClick(View v)
  {
    // Icon clicks are matched but nothing is done with them.
    switch (v.getId())
    {
      case R.id.xfpgiGvFileIcon:
        break;
    }
  }
}
