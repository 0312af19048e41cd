/*
 * Static in-memory map from a session id to its strokes, each stroke a list of points; getSession
 * returns null for an unknown id.
 */
package app.draw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScribbleStore {

    public static Map<String, List<List<ScribblePoint>>> sessions = new HashMap<>();
    public static String STORAGE_FILE_NAME = "scribble.spm";

    public static List<List<ScribblePoint>> getSession(String sessionID) {
        return sessions.get(sessionID);
    }
}
