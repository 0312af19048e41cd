package app.meeting;

import java.util.ArrayList;
import java.util.List;

/**
 * The presentation (document share) open on this device: which one, its slide files, whether this
 * device uploaded it, and the last event reported to it. The presentation screen sets instance
 * while it shows one.
 */
public class PresentationManager {
    public static PresentationManager instance;

    public final State state = new State();
    public String lastEvent;

    public static class State {
        public String id;
        /**
         * Starts empty rather than null, so readers can iterate it without a check.
         */
        public List<MeetingModels.Recipient> recipients = new ArrayList<>();
        public boolean uploaded;
    }

    /** Whether a presentation is open; with an id, whether it is that one. */
    public static boolean isPresenting(String id) {
        // A null id asks only whether any presentation is open at all.
        return instance != null && (id == null || id.equals(instance.state.id));
    }

    /** Reports a presentation event ("slide", "status", "grantcontrol" ...) to the open presentation. */
    public void logEvent(String event) {
        // Only the latest event is kept; each call overwrites the one before.
        lastEvent = event;
    }
}
