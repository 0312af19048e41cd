/*
 * Handles opening a chat from a notification: it cancels and clears the notification at position,
 * then finds the conversation and marks its messages as read. Group chats are looked up by the id
 * ChatManager.toGroupId makes from groupId, others by key. If the conversation is missing or has
 * no messages it stops after clearing the notification.
 */
package app.meeting;

import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import com.pelvino.nirvana.MainActivity;

import java.util.ArrayList;

public class ContentOpenTask implements Runnable {

    public final MainActivity activity;
    public final String key;
    public final int position;
    public final boolean isGroup;
    public final String groupId;

    public ContentOpenTask(MainActivity activity, int position, String key, boolean isGroup, String groupId) {
        this.activity = activity;
        this.position = position;
        this.key = key;
        this.isGroup = isGroup;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        activity.cancelNotification(this.position);
        activity.clearNotifyMessages(this.position);

        String senderId = this.key;
        if (this.isGroup) {
            senderId = ChatManager.toGroupId(this.groupId);
        }
        ChatGroup group = ChatManager.getInstance().findConversation(senderId);
        if (group == null || group.messages.size() == 0) {
            return;
        }

        // Passes a copy, so later changes to group.messages do not alter the list being marked.
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(group.messages);
        MainActivity.markChatsAsRead(activity, messages, this.isGroup, this.groupId, this.key, group);
    }
}
