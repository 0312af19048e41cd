package com.pelvino.tritonsdk;

/**
 * Builds the small XML texts the SDK hands to the engine.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** {@code <tag>body</tag>} */
    public static String wrapTag(String tag, String body) {
        // Nothing is escaped, so the body may itself be XML: wrapTag("a", "<b>1</b>") gives
        // <a><b>1</b></a>.
        return "<" + tag + ">" + body + "</" + tag + ">";
    }

    /** One element per name/value pair, in order: ("a", "1", "b", "2") gives {@code <a>1</a><b>2</b>}. */
    public static String buildXml(String... namesAndValues) {
        StringBuilder sb = new StringBuilder();
        // A trailing name with no value is dropped: ("a", "1", "b") gives <a>1</a>. No arguments
        // give "".
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            sb.append(wrapTag(namesAndValues[i], namesAndValues[i + 1]));
        }
        return sb.toString();
    }
}
