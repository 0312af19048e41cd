/*
 * Drives the left navigation drawer shown during a call. It binds the drawer's views and fills the
 * header, breakout list and private-chat list from the active call held by ChatManager. It also
 * turns taps on drawer entries into navigation on MainActivity. refresh() loads the active call
 * into session and runs once at construction, while updateMenuItems() reapplies labels, counts and
 * visibility from that session each time the drawer opens. Most handlers return early while
 * session is null, so nothing is filled or opened without an active call.
 */
package app.meeting;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.MeetingUtils;
import app.chat.media.RecyclerItemClickListener;
import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.MeetingOptions;
import app.meeting.MeetingModels.MessageTarget;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;
import app.ui.dialog.WhiteboardFragment;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerController implements View.OnClickListener {
    public final TextView noBreakoutsText;
    public final TextView appVersionText;

    public final DrawerLayout drawer;

    /**
     * Created once in the constructor and reused. updateMenuItems refills its name list, and the
     * private-chat row tap reads that list by position.
     */
    public PrivateChatAdapter privateChatAdapter = null;
    public BreakoutListAdapter breakoutAdapter;

    /**
     * Active call state from ChatManager, replaced on each refresh(). While it is null,
     * updateMenuItems and onClick do nothing, and toggleConfInfo writes no text.
     */
    public MeetingState session;

    public final TextView mainConfTitle;
    public final TextView mainConfInfo;
    public final TextView breakoutTitle;
    public final RecyclerView breakoutRecycler;
    public final LinearLayout sessionsLayout;
    public final TextView chatsText;
    public final RecyclerView privateChatsRecycler;
    public final TextView callText;
    public final TextView privateCallText;
    public final TextView participantText;
    public final TextView fileTransferText;
    public final TextView docShareText;
    public final TextView whiteboardText;
    public final TextView screenShareText;

    /**
     * Single list instance handed to breakoutAdapter. setUpBreakoutSessions clears and refills it
     * rather than replacing it, and its size feeds the breakout title.
     */
    public final ArrayList<MeetingSession> breakoutList = new ArrayList<>();

    /**
     * The view must be the DrawerLayout itself, since it is cast directly. MainActivity.instance
     * must already exist, because the layout managers and item-click helpers are built from it.
     */
    public NavDrawerController(View view) {
        drawer = (DrawerLayout) view;

        noBreakoutsText = view.findViewById(R.id.appNavTvNoBreakouts);
        appVersionText = view.findViewById(R.id.appNavTvAppVersion);
        mainConfTitle = view.findViewById(R.id.appNavTvMainConfTitle);
        mainConfInfo = view.findViewById(R.id.appNavTvMainConfInfo);
        breakoutTitle = view.findViewById(R.id.appNavTvBreakoutTitle);
        breakoutRecycler = view.findViewById(R.id.appNavRvBreakout);
        sessionsLayout = view.findViewById(R.id.appNavLlSessions);
        chatsText = view.findViewById(R.id.appNavTvChats);
        privateChatsRecycler = view.findViewById(R.id.appNavRvPrivateChats);
        callText = view.findViewById(R.id.appNavTvCall);
        privateCallText = view.findViewById(R.id.appNavTvPrivateCall);
        participantText = view.findViewById(R.id.appNavTvParticipant);
        fileTransferText = view.findViewById(R.id.appNavTvFT);
        docShareText = view.findViewById(R.id.appNavTvDocShare);
        screenShareText = view.findViewById(R.id.appNavTvSS);
        whiteboardText = view.findViewById(R.id.appNavTvWb);

        LinearLayoutManager breakoutLayoutManager = new LinearLayoutManager(MainActivity.instance);
        breakoutRecycler.setLayoutManager(breakoutLayoutManager);
        breakoutRecycler.setItemAnimator(new DefaultItemAnimator());
        breakoutRecycler.addItemDecoration(new DividerItemDecoration(breakoutRecycler.getContext(), DividerItemDecoration.VERTICAL));

        mainConfTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        LinearLayoutManager privateChatLayoutManager = new LinearLayoutManager(MainActivity.instance, RecyclerView.VERTICAL, false);
        privateChatsRecycler.setLayoutManager(privateChatLayoutManager);
        // This replaces the close-drawer listener set just above, so a title tap reaches onClick
        // and toggles the session info.
        mainConfTitle.setOnClickListener(this);
        callText.setOnClickListener(this);
        chatsText.setOnClickListener(this);
        fileTransferText.setOnClickListener(this);
        docShareText.setOnClickListener(this);
        whiteboardText.setOnClickListener(this);
        participantText.setOnClickListener(this);
        screenShareText.setOnClickListener(this);
        if (privateChatAdapter == null) {
            privateChatAdapter = new PrivateChatAdapter();
        }
        // A tap reads the user id at that position and opens a private chat for the current
        // meeting id. session must therefore be non-null when a row is tapped.
        privateChatsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(MainActivity.instance, privateChatsRecycler, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String contactName = privateChatAdapter.privateChatNames.get(position);
                drawer.closeDrawers();
                MainActivity.instance.moveToChat(MessageTarget.Msg, session.meetingId, contactName, false);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Recomputes labels and counts on every open so they reflect changes since the
                // last refresh.
                updateMenuItems();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Initial fill, so the drawer has content before it is first opened.
        refresh();
    }

    /**
     * Reads the active call and, when there is one, fills the header and breakout list and updates
     * the menu. The breakout title and the placeholder-or-list visibility are set either way.
     */
    public void refresh() {
        ChatManager manager = ChatManager.getInstance();
        MeetingState currentSession = manager.getActiveCall();
        this.session = currentSession;
        if (currentSession != null) {
            ScheduledMeeting room = ChatManager.getInstance().findMeeting(currentSession.meetingId);
            String title;
            String info;
            // A scheduled meeting with this id supplies the title and topic; for example, id 123
            // with topic Standup gives the info text "123 - Standup". Without one, the title is
            // the PMI label when the id equals the profile's personalMeetingId, and the call's
            // display name otherwise.
            if (room != null) {
                title = room.displayName;
                info = session.meetingId + " - " + room.topic;
            } else {
                MeetingOptions settings = Preferences.instance.profile;
                title = settings != null && session.meetingId.equals(settings.personalMeetingId)
                        ? "Personal Meeting Id(PMI)" : session.displayName;
                info = session.meetingId + " - " + session.displayName;
            }

            mainConfTitle.setText(title);
            mainConfInfo.setText(info);
            setUpBreakoutSessions(currentSession);
            // With false, toggleConfInfo leaves the sessions layout as it is but rewrites
            // mainConfInfo with a [+] or [-] prefix, replacing the info set just above.
            toggleConfInfo(false);
            updateMenuItems();
        }
        // For example, three sessions give "Breakout sessions(3)".
        breakoutTitle.setText(StringUtils.newStringBuilder("Breakout sessions(").append(breakoutList.size()).append(")").toString());
        // With no active call the list is not cleared here, so the placeholder is shown whatever
        // the list still holds.
        if (session == null || breakoutList.size() == 0) {
            noBreakoutsText.setVisibility(View.VISIBLE);
            breakoutRecycler.setVisibility(View.GONE);
        } else {
            noBreakoutsText.setVisibility(View.GONE);
            breakoutRecycler.setVisibility(View.VISIBLE);
        }
        appVersionText.setText(String.format("Version: %s", "3.1.18221103"));
    }

    /**
     * The adapter and its touch listener are created only once, so repeated refreshes do not stack
     * click handlers on the recycler.
     */
    private void setUpBreakoutSessions(MeetingState room) {
        if (breakoutAdapter == null) {
            breakoutAdapter = new BreakoutListAdapter();
            breakoutRecycler.addOnItemTouchListener(new RecyclerItemClickListener(MainActivity.instance, breakoutRecycler, new NavBreakoutClickListener(this)));
        }
        breakoutList.clear();
        breakoutList.addAll(room.sessions);
        breakoutAdapter.setBreakouts(breakoutList, true);
        // The adapter is set again and notified on each call so the recycler shows the refilled
        // list.
        breakoutRecycler.setAdapter(breakoutAdapter);
        breakoutAdapter.notifyDataSetChanged();
    }

    /**
     * Brings every drawer entry in line with the current session: text colour, which entries are
     * visible, and the counts in their labels. Called from refresh and whenever the drawer opens.
     */
    public void updateMenuItems() {
        if (this.session == null) {
            return;
        }
        appVersionText.setTextColor(Color.BLACK);
        mainConfInfo.setTextColor(Color.BLACK);
        breakoutTitle.setTextColor(Color.BLACK);
        noBreakoutsText.setTextColor(Color.BLACK);
        mainConfTitle.setTextColor(Color.BLACK);
        chatsText.setTextColor(Color.BLACK);
        participantText.setTextColor(Color.BLACK);
        mainConfTitle.setTextColor(Color.BLACK);
        privateCallText.setTextColor(Color.BLACK);
        callText.setTextColor(Color.BLACK);
        docShareText.setTextColor(Color.BLACK);
        fileTransferText.setTextColor(Color.BLACK);
        whiteboardText.setTextColor(Color.BLACK);
        screenShareText.setTextColor(Color.BLACK);
        // The rows are replaced wholesale from session.privateChatUsers. With no users, the
        // recycler is only hidden and keeps its old names.
        if (session.privateChatUsers.size() == 0) {
            privateChatsRecycler.setVisibility(View.GONE);
        } else {
            privateChatsRecycler.setVisibility(View.VISIBLE);
            privateChatAdapter.privateChatNames.clear();
            privateChatAdapter.privateChatNames.addAll(session.privateChatUsers);
            privateChatAdapter.notifyDataSetChanged();
            privateChatsRecycler.setAdapter(privateChatAdapter);
        }

        // The screen-share entry shows only when recordingStatus is "on" in any letter case; a
        // null status hides it.
        screenShareText.setVisibility(session.recordingStatus != null && session.recordingStatus.equalsIgnoreCase("on") ? View.VISIBLE : View.GONE);

        // Guest rooms hide the chat and file-transfer entries when AppController reports support.
        if (AppController.isSupported() && AppController.isGuestRoom(session.conferenceId, session.ownerName)) {
            chatsText.setVisibility(View.GONE);
            fileTransferText.setVisibility(View.GONE);
        } else {
            chatsText.setVisibility(View.VISIBLE);
            fileTransferText.setVisibility(View.VISIBLE);
        }

        String privateUserId = session.privateUserId;

        if (!TextUtils.isEmpty(privateUserId)) {
            privateCallText.setVisibility(View.VISIBLE);
            // The private-call label uses the contact's name when findGroup knows the id, and the
            // raw id otherwise.
            ContactUser user = ChatManager.getInstance().findGroup(privateUserId);
            String userName = user != null ? user.name : privateUserId;
            privateCallText.setText("Private - " + userName);
        } else {
            privateCallText.setVisibility(View.GONE);
        }

        // the own user is not counted
        int participants = session.participants.size() - 1;
        // For example, four entries in the participant list give "Participants (3)", while one
        // entry or none give plain "Participants".
        if (participants > 0) {
            participantText.setText("Participants (" + participants + ")");
        } else {
            participantText.setText("Participants");
        }
        // Counts are refreshed here, before the labels below read chatCount, whiteboardCount,
        // fileCount and docShareCount.
        session.refreshCounts();

        // The whiteboard and call entries are hidden while that view is already active; the call
        // check uses this meeting's id.
        whiteboardText.setVisibility(WhiteboardFragment.isWbActive() ? View.GONE : View.VISIBLE);
        callText.setVisibility(CallFragment.isCallActive(session.meetingId) ? View.GONE : View.VISIBLE);
        docShareText.setVisibility(!TextUtils.isEmpty(null) ? View.VISIBLE : View.GONE);

        // Each label shows its count in parentheses only when the count is above zero; for
        // example, chatCount 5 gives "Chat(5)" and 0 gives "Chat".
        chatsText.setText((session.chatCount > 0) ?
                String.format("Chat(%s)", StringUtils.newStringBuilder("").append(session.chatCount).toString()) : "Chat");
        whiteboardText.setText(session.whiteboardCount > 0 ?
                String.format("Whiteboard(%s)", StringUtils.newStringBuilder("").append(session.whiteboardCount).toString()) : "Whiteboard");
        fileTransferText.setText(session.fileCount > 0 ?
                String.format("File transfer(%s)", StringUtils.newStringBuilder("").append(session.fileCount).toString()) : "File transfer");
        docShareText.setText(session.docShareCount > 0 ?
                String.format("Doc share(%s)", StringUtils.newStringBuilder("").append(session.docShareCount).toString()) : "Doc share");
    }

    /**
     * With toggle true, flips the sessions layout between visible and gone; with false, it only
     * reads the layout. The sign shows the resulting state: "-" when the layout is shown and "+"
     * when it is hidden. The layout flips even with no session, but the info text is written only
     * when there is one. For example, toggling a visible layout gives "[+]123 - Standup", or "[+]"
     * plus the conference id when no scheduled meeting matches.
     */
    public final void toggleConfInfo(boolean toggle) {
        boolean isOpen = this.sessionsLayout.getVisibility() == View.VISIBLE;
        String sign;
        if (isOpen) {
            if (toggle) {
                this.sessionsLayout.setVisibility(View.GONE);
                sign = "+";
            } else {
                sign = "-";
            }
        } else {
            if (toggle) {
                this.sessionsLayout.setVisibility(View.VISIBLE);
                sign = "-";
            } else {
                sign = "+";
            }
        }
        if (this.session == null) {
            return;
        }
        ScheduledMeeting room = ChatManager.getInstance().findMeeting(session.meetingId);
        String meetingName = session.conferenceId;
        if (room != null) {
            meetingName = session.meetingId + " - " + room.topic;
        }
        mainConfInfo.setText("[" + sign + "]" + meetingName);
    }

    /**
     * Ignored without an active call. Every entry except the main title locks the drawer with
     * LOCK_MODE_LOCKED_CLOSED, so gestures cannot open it; the title keeps the drawer usable so it
     * can toggle the info.
     */
    @Override
    public void onClick(View v) {
        if (session == null) {
            return;
        }
        if (v.getId() != R.id.appNavTvMainConfTitle) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        switch (v.getId()) {
            case R.id.appNavTvMainConfTitle: {
                toggleConfInfo(true);
                break;
            }
            case R.id.appNavTvCall: {
                // Call, chat, file transfer and doc share are keyed by session.topic, while the
                // private-chat row tap uses session.meetingId.
                MainActivity.instance.navigateTo(Screen.CallView, session.topic);
                break;
            }
            case R.id.appNavTvChats: {
                MainActivity.instance.moveToChat(MessageTarget.Msg, session.topic, "Everyone", false);
                break;
            }
            case R.id.appNavTvParticipant: {
                MainActivity.instance.navigateTo(Screen.Participant, session);
                break;
            }
            // File transfer and doc share open the same Everyone group chat as the Chat entry.
            case R.id.appNavTvFT:
            case R.id.appNavTvDocShare: {
                MainActivity.instance.moveToChat(MessageTarget.Msg, session.topic, "Everyone", false);
                break;
            }
            case R.id.appNavTvSS: {
                MeetingUtils.shareScreen(session);
                break;
            }
            case R.id.appNavTvWb: {
                // The whiteboard needs the logged-in user's whiteboard URL; without one, a toast
                // is shown and nothing opens.
                if (TextUtils.isEmpty(MainActivity.loginUser.wbUrl)) {
                    ToastUtils.showToast("Not Supported");
                    return;
                }
                // The session is marked as having the whiteboard opened before the whiteboard view
                // is shown.
                session.setOpened(true, "wb");
                MainActivity.instance.openWhiteboard(session);
                break;
            }
        }
    }

    /**
     * Lists private-chat partners by user id. Because it is an inner class, it reads the
     * controller's session when binding rows.
     */
    public class PrivateChatAdapter extends RecyclerView.Adapter {

        public final List<String> privateChatNames = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = StringUtils.inflateView(parent, R.layout.private_chat_item_row, parent, false);
            return new PrivateChatViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they change whenever the list is refilled.
            return position;
        }

        @Override
        public int getItemCount() {
            return privateChatNames.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PrivateChatViewHolder viewHolder = (PrivateChatViewHolder) holder;
            String userId = privateChatNames.get(position);
            ContactUser user = ChatManager.getInstance().findGroup(userId);
            String contactName = user != null ? user.name : userId;
            // Pending messages are counted in the meeting's group conversation. Only private
            // messages sent by this row's user that are still pending send are counted; for
            // example, two such messages give "Private chat - <name> (2)".
            ChatGroup privateGroup = ChatManager.getInstance().findConversation(ChatManager.toGroupId(session.meetingId));
            int pendingMsgCount = 0;
            if (privateGroup != null) {
                for (int i = 0; i < privateGroup.messages.size(); i++) {
                    ChatMessage msg = privateGroup.messages.get(i);
                    if (msg.isPrivate && msg.senderId.equals(userId)) {
                        if (msg.isPendingSend()) pendingMsgCount++;
                    }
                }
            }
            if (pendingMsgCount == 0) {
                viewHolder.displayNameText.setText("Private chat - " + contactName);
            } else {
                viewHolder.displayNameText.setText("Private chat - " + contactName + " (" + pendingMsgCount + ")");
            }

        }

        public class PrivateChatViewHolder extends RecyclerView.ViewHolder {

            public final TextView displayNameText;

            public PrivateChatViewHolder(@NonNull View itemView) {
                super(itemView);
                displayNameText = itemView.findViewById(R.id.pcirTvDisplayName);
                // Rows are always drawn in black, matching the other drawer entries set in
                // updateMenuItems.
                displayNameText.setTextColor(Color.BLACK);
            }
        }
    }
}
