/*
 * Plain holder of the strings describing one file; VideoListAdapter shows its path, MIME type,
 * size and date in each row.
 */
package app.ui.docshare;

public class VideoItem {
    public String name;
    public String path;
    public String mimeType;
    public String size;
    public String date;

    public VideoItem(String _name, String _path, String _mimetype, String _size, long _timestamp, String _date) {
        name = _name;
        path = _path;
        mimeType = _mimetype;
        size = _size;
        date = _date;
    }
}
