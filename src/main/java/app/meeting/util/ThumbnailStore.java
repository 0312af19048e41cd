package app.meeting.util;

import app.meeting.MeetingModels;

/**
 * Where the app records the thumbnail made for a received image. Nothing in the app reads the
 * record back, so none is kept.
 */
public class ThumbnailStore {

    /**
     * Does nothing with tag, so any value, null included, is accepted.
     */
    public static void save(MeetingModels.NameValue tag) {
    }
}
