package app.meeting;

import java.util.Comparator;

/**
 * Orders messages newest first: a later timestamp comes earlier; equal times compare as 0.
 */
public class MessageComparator implements Comparator<MeetingModels.ChatMessage> {
    @Override
    public int compare(MeetingModels.ChatMessage left, MeetingModels.ChatMessage right) {
        // Swapping the arguments gives the descending order, and Long.compare avoids the overflow
        // that subtracting two timestamps could hit.
        return Long.compare(right.timestamp, left.timestamp);
    }
}
