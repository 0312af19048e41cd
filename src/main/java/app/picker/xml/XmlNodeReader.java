/*
 * Reads DOM node text. getNodeText returns the first child's value, or an empty string when the
 * node, its first child or that value is null, and getNodeBoolean maps that text to a boolean.
 */
package app.picker.xml;

import org.w3c.dom.Node;

public class XmlNodeReader {
    public String getNodeText(Node node) {
        String val = "";
        if (node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null)
            val = node.getFirstChild().getNodeValue();
        return val;
    }

    public boolean getNodeBoolean(Node node) {
        String val = getNodeText(node);
        boolean result = false;
        // Blank text gives false, "false" (in any case) and "0" give false, and any other text,
        // including "yes" or " false " with spaces, gives true.
        if (val != null && val.trim().length() > 0) {
            if (val.equalsIgnoreCase("false"))
                result =  false;
            else if (val.equalsIgnoreCase("true"))
                result =  true;
            else if (val.equalsIgnoreCase("0"))
                result =  false;
            else
                result =  true;
        }
        return result;
    }
}
