package app.meeting.util;

import app.meeting.MeetingModels;

import java.util.HashMap;

/**
 * The thumbnails made for received images, by the path of the image.
 */
public class ThumbnailStore {
    public static final HashMap<String, String> thumbnails = new HashMap<>();

    public static void save(MeetingModels.NameValue tag) {
        thumbnails.put(tag.source, tag.thumbnail);
    }
}
