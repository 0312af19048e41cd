package app.filepicker;

import java.util.ArrayList;

public class FileSettings {
    public ArrayList<String> filePaths;
    public FilePickerDialog.ViewType viewMode;
    public FileComparator.SortOrder sortKey;
    public boolean sortAscending;
    public boolean colorTheme;
    public boolean renderEnabled;
    public boolean showHidden;
    public String lastPath;

    /**
     * filePaths starts empty and is never null, so code that iterates over it, such as
     * saveSettings, needs no null check. The other fields keep their defaults.
     */
    public FileSettings() {
        this.filePaths = new ArrayList<String>();
    }

}
