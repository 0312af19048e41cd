package app.filepicker;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.File;
import java.util.Objects;

public class FileMenuHandler implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    public PopupMenu menu = null;
    public FileMenuHost host = null;
    public Context context;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The item's title is taken as a directory path, so menu entries must be titled with
        // absolute paths.
        String path = menuItem.toString();
        FilePickerDialog pickerDialog = (FilePickerDialog) host;
        // This fails fast if no host was set, before the directory is changed.
        Objects.requireNonNull(pickerDialog);
        pickerDialog.currentDir = new File(path);
        pickerDialog.reloadFiles();
        return true;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {

    }

    public interface FileMenuHost {
    }

}
