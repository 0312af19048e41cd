/*
 * Holds the picker's saved preferences (view mode, sort key and direction, flags, last path and a
 * list of paths) and refills them from the XML text that FileSettingsStore writes. Both enum names
 * are resolved and the path list is built before any field is assigned, so an unknown view or sort
 * name fails before anything changes.
 */
package app.filepicker;

import com.pelvino.tritonsdk.MocaXmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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

    public FileSettings() {
        this.filePaths = new ArrayList<String>();
    }

    /**
     * Reads back the document FileSettingsStore.saveSettings writes. Returns false, changing
     * nothing, when the text is empty or is not such a document.
     */
    public boolean getSettings(String session) {
        Document doc = MocaXmlParser.parseDocument(session);
        if (doc == null) {
            return false;
        }
        try {
            Element root = doc.getDocumentElement();
            // valueOf throws for a name that is not a constant, which the catch below turns into
            // false.
            FilePickerDialog.ViewType view = FilePickerDialog.ViewType.valueOf(text(root, "viewtype"));
            FileComparator.SortOrder sort = FileComparator.SortOrder.valueOf(text(root, "sorttype"));
            ArrayList<String> paths = new ArrayList<String>();
            NodeList nodes = root.getElementsByTagName("filepath");
            for (int i = 0; i < nodes.getLength(); i++) {
                paths.add(MocaXmlParser.getNodeText(nodes.item(i)));
            }
            // parseBoolean returns true only for "true" in any letter case, so a garbled flag
            // reads as false.
            showHidden = Boolean.parseBoolean(text(root, "hidden"));
            renderEnabled = Boolean.parseBoolean(text(root, "render"));
            colorTheme = Boolean.parseBoolean(text(root, "color"));
            sortAscending = Boolean.parseBoolean(text(root, "sortAscen"));
            viewMode = view;
            sortKey = sort;
            lastPath = text(root, "lastPath");
            filePaths = paths;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the first element with this tag anywhere under root; when the tag is absent, item(0)
     * is null and is passed to getNodeText as it is.
     */
    private static String text(Element root, String tag) {
        return MocaXmlParser.getNodeText(root.getElementsByTagName(tag).item(0));
    }
}
