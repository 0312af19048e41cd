/*
 * Serialises a FileSettings into one XML string and stores it under the "session" key of a private
 * SharedPreferences file; FileSettings.getSettings reads the same element names back. One editor
 * is created in the constructor and reused for every save.
 */
package app.filepicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Objects;

public class FileSettingsStore {
    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public FileSettingsStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(
                "FilePicker_SharedPreference", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void saveSettings(FileSettings fileSettings) {
        // viewMode and sortKey must also be non-null, since toString is called on them below.
        Objects.requireNonNull(fileSettings);
        // Settings are stored as a small XML document
        StringBuffer buffer = new StringBuffer();
        buffer.append("<FileSettingsInfo>");
        buffer.append("<hidden>");
        buffer.append(fileSettings.showHidden);
        buffer.append("</hidden>");
        buffer.append("<render>");
        buffer.append(fileSettings.renderEnabled);
        buffer.append("</render>");
        buffer.append("<color>");
        buffer.append(fileSettings.colorTheme);
        buffer.append("</color>");
        buffer.append("<viewtype>");
        buffer.append(fileSettings.viewMode.toString());
        buffer.append("</viewtype>");
        buffer.append("<sorttype>");
        buffer.append(fileSettings.sortKey.toString());
        buffer.append("</sorttype>");
        buffer.append("<sortAscen>");
        buffer.append(fileSettings.sortAscending);
        buffer.append("</sortAscen>");
        buffer.append("<lastPath>");
        // A null or empty lastPath writes an empty element; otherwise htmlEncode escapes
        // characters such as & and <, so a path a&b is stored as a&amp;b and the document still
        // parses.
        buffer.append(TextUtils.isEmpty(fileSettings.lastPath) ? "" : TextUtils.htmlEncode(fileSettings.lastPath));
        buffer.append("</lastPath>");
        buffer.append("<filePaths>");
        for (String path : fileSettings.filePaths) {
            buffer.append("<filepath>");
            // Each path gets its own filepath element, which getSettings collects by tag name, in
            // order.
            buffer.append(TextUtils.htmlEncode(path));
            buffer.append("</filepath>");
        }
        buffer.append("</filePaths>");
        buffer.append("</FileSettingsInfo>");

        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.putString("session", buffer.toString()).commit();
    }

}
