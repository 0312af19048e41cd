package app.meeting;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraDialog;
import app.chat.media.AttachmentPicker;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.PopupMenu2;
import app.chat.media.Prefs;
import app.chat.media.QuoteFormatter;
import app.chat.media.RecyclerItemClickListener;
import app.chat.media.ToastUtils;
import app.chat.media.VoiceRecorderDialog;
import app.draw.LabelOverlay;
import app.filepicker.FilePickerDialog;
import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.FileType;
import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.MessageStatus;
import app.meeting.MeetingModels.MessageTarget;
import app.meeting.MeetingModels.Quote;
import app.meeting.MeetingModels.Screen;
import app.meeting.MeetingModels.SharedFile;
import app.meeting.MeetingModels.UserAccount;
import app.video.recorder.VideoRecorderDialog;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.TritonUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The chat screen: one conversation (a meeting's chat with everyone, a private chat with one of
 * its participants, a breakout room's chat, or a contact's or group's chat), its message list, the
 * input bar, selection with reply, forward, copy, delete and recall, and the attachment, recorder
 * and scribble hooks. MainActivity makes the screen, names its conversation (openChat) and shows
 * it. ChatManager keeps the messages; the screen reads them and, while open, is told of changes
 * through update.
 */
public class AppController extends BaseFragment implements CameraDialog.Callback {

    /** The chat screen that exists (shown or behind another screen), or null. */
    public static AppController instance;
    /** The signed-in account, whose auto-delete settings the screen keeps. */
    public static UserAccount currentUser;
    /**
     * Built with the class, not with a screen, so its hooks can be reached whether or not a chat
     * exists; they act through instance.
     */
    public static final MediaSaver mediaSaver = new MediaSaver();

    /**
     * The options menu and the selection menu share this one range from Menu.FIRST, so every id
     * must stay unique.
     */
    static final int ACTION_REPLY = Menu.FIRST, ACTION_FORWARD = Menu.FIRST + 1, ACTION_COPY = Menu.FIRST + 2,
            ACTION_DELETE = Menu.FIRST + 3, ACTION_RECALL = Menu.FIRST + 4, ACTION_CLEAR = Menu.FIRST + 5,
            ACTION_AUTODELETE_FT = Menu.FIRST + 6, ACTION_AUTODELETE_IM = Menu.FIRST + 7;

    /**
     * Msg by default. FT or DocShare makes the first start open a picker (see showPending).
     */
    public MessageTarget target = MessageTarget.Msg;
    /** The conversation as the caller named it: a call's topic or meeting id, a group id or a contact. */
    public String meetingId;
    /** "Everyone" for the group chat, else the participant or contact chatted with. */
    public String peerId;
    /**
     * Set only for a breakout room's chat. It sends through the breakout call and gives the title.
     */
    public MeetingSession room;
    public boolean isGroup;
    public String groupId;
    /** ChatManager's key of the conversation shown. */
    public String conversationId;
    public ContactUser recipient;

    public RecyclerView messageList;
    public ChatViewAdapter messageAdapter;
    public NavLinearLayoutManager layoutManager;
    public ScrollDateListener scrollListener;
    public TextView dateHeader;
    /** The date header's background colour (ScrollDateListener passes it to createRoundedRect). */
    public int cornerRadius;
    public TextView scrollTopButton;
    public TextView unreadBadge;
    public TextView emptyHint;
    public EditText inputField;
    public View replyBar;
    public TextView replyText;
    public View scribblePad;
    public ChatMessage replyTo;
    /** Set while messages arrived below the visible part of the list; the next scroll clears it. */
    public boolean unreadPending;
    public int unreadCount;
    /**
     * Keeps showPending to the first start, not every return to the screen.
     */
    public boolean pendingShown;

    public boolean inSelectionMode;
    public ArrayList<ChatMessage> selectedItems = new ArrayList<>();
    public ActionMode actionMode;
    public final ActionMode.Callback actionCallback = new SelectionCallback();
    public AlertDialog dialog;

    public LabelOverlay labelOverlay;
    public boolean scribbleOpen;
    /**
     * Stops a second ResetStateTask from being posted. Nothing in this class clears it.
     */
    public boolean refreshPending;
    /**
     * Days as text, or empty when off. storedDays keeps only a positive number.
     */
    public String autoDeleteFt = "";
    public String autoDeleteIm = "";
    public PopupMenu2 popup;
    public final ArrayList<PopupMenu2.PopupItem> popupItems = new ArrayList<>();

    /**
     * update, updateProgress and MediaSaver post through this main-looper handler. List changes
     * therefore happen on the UI thread, whichever thread the SDK calls from.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AppController() {
        screenType = Screen.Chat;
    }

    /**
     * Which conversation to show, before the screen is added: conversation names the call (its
     * topic or meeting id), the group or the contact; to is "Everyone" (or empty) for the group
     * chat, else the participant or contact to chat with privately. A name that is no call is a
     * group when to is a sender. A breakout room's chat passes its room.
     */
    public void openChat(MessageTarget target, String conversation, String to, boolean fromCall, MeetingSession breakout) {
        // A null target falls back to plain messages.
        this.target = target != null ? target : MessageTarget.Msg;
        this.meetingId = conversation;
        this.room = breakout;
        ChatManager manager = ChatManager.getInstance();
        MeetingState call = TextUtils.isEmpty(conversation) ? null : manager.findCall(conversation, conversation);
        // The chat is a group chat for a breakout room, for no recipient or "Everyone", or for a
        // name that is no call and differs from to. Example: conversation "g1" with to "bob" and
        // no call is group g1. Conversation "bob" with to "bob" is a private chat with bob.
        isGroup = breakout != null || TextUtils.isEmpty(to) || "Everyone".equalsIgnoreCase(to)
                || call == null && !TextUtils.isEmpty(conversation) && !conversation.equals(to);
        if (isGroup) {
            peerId = "Everyone";
            // A call's chat is keyed by its meeting id, even when the caller named it by topic.
            groupId = call != null ? call.meetingId : conversation;
            conversationId = ChatManager.toGroupId(groupId);
            // A fresh group entry. A known group's name, else the call's name, replaces the id as
            // the title.
            recipient = new ContactUser(groupId, true);
            ContactUser known = manager.findGroup(groupId);
            String name = known != null ? known.displayName : call != null ? call.displayName : null;
            if (!TextUtils.isEmpty(name))
                recipient.name = recipient.displayName = name;
        } else {
            peerId = to;
            // Outside a call, a private chat is keyed by the peer id itself.
            conversationId = to;
            recipient = manager.getOrCreateGroup(to, null, null);
            if (call != null) {
                // A meeting's private messages are kept in its conversation (see shows).
                groupId = call.meetingId;
                conversationId = ChatManager.toGroupId(groupId);
            }
        }
    }

    // region Static hooks

    public static boolean isChatOpen() {
        // A chat that exists behind another screen does not count as open.
        return instance != null && instance.isSelected();
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /** Whether the list is there to take clicks. */
    public static boolean isSessionReady() {
        // The adapter is made in onCreateView, so this is false between onCreate and the view
        // being built.
        return instance != null && instance.messageAdapter != null;
    }

    /** Whether the chat on screen belongs to a call. */
    public static boolean isInCall() {
        // The call is looked up on each check, so a call that is gone stops counting at once.
        return isChatOpen() && !TextUtils.isEmpty(instance.meetingId)
                && ChatManager.getInstance().findCall(instance.meetingId, instance.meetingId) != null;
    }

    /** Whether the chat on screen shows the conversation of either id (a contact, a group or a call). */
    public static boolean isSharingOpen(String id, String otherId) {
        return isChatOpen() && instance.shows(id, otherId);
    }

    /** Whether a file of the open chat is still being sent. */
    public static boolean isSending() {
        // Only files count. A text message still sending does not.
        if (!isSessionReady())
            return false;
        for (ChatMessage message : instance.messageAdapter.messages)
            if (message.outgoing && message.sharedFile != null && message.isPendingSend())
                return true;
        return false;
    }

    /** Whether the signed-in user is a guest. */
    public static boolean isSupported() {
        // False while no one is signed in.
        return MainActivity.loginUser != null && MainActivity.loginUser.guest.isOn;
    }

    /** Whether a guest who joined by a meeting is in a room other than the guest's own meeting. */
    public static boolean isGuestRoom(String conferenceId, String ownerName) {
        MeetingModels.AppUser user = MainActivity.loginUser;
        // True only for a guest who joined by meeting whose personalMeetingId differs from
        // conferenceId; two nulls count as equal.
        return user != null && user.guest.isByMeeting && !TextUtils.equals(user.guest.personalMeetingId, conferenceId);
    }

    /**
     * Reloads the chat if it shows the conversation of either id; scroll moves to the end and
     * endSelection leaves selection mode first.
     */
    public static void update(final boolean scroll, String id, String otherId, final boolean endSelection) {
        // instance is read once, so the posted task acts on this chat even if another chat
        // replaces it meanwhile.
        final AppController chat = instance;
        // Checked before posting, so a chat showing another conversation is left alone.
        if (chat == null || !chat.shows(id, otherId))
            return;
        // Posted rather than run here, because callers may be off the main thread. Selection ends
        // before the list is rebuilt.
        chat.handler.post(new Runnable() {
            @Override
            public void run() {
                if (endSelection)
                    chat.exitSelectionMode();
                chat.reload(scroll);
            }
        });
    }

    /** Shows the transfer progress of a file message of the open chat. */
    public static void updateProgress(final String messageId, final long transferred, final long total) {
        final AppController chat = instance;
        if (chat == null || chat.messageAdapter == null)
            return;
        chat.handler.post(new Runnable() {
            @Override
            public void run() {
                // Every message with the id is updated, not only the first.
                for (int i = 0; i < chat.messageAdapter.messages.size(); i++) {
                    ChatMessage message = chat.messageAdapter.messages.get(i);
                    if (message.sharedFile != null && messageId.equals(message.id)) {
                        message.sharedFile.progress = transferred;
                        // Integer percent, e.g. 3,500 of 10,000 bytes gives "35%". A total of 0 or
                        // less gives an empty label and avoids dividing by zero.
                        message.sharedFile.progressText = total > 0 ? transferred * 100 / total + "%" : "";
                        chat.messageAdapter.notifyItemChanged(i);
                    }
                }
            }
        });
    }

    /**
     * An outgoing message to recipient, as the screens file it before the SDK reports it sent: with
     * a path it carries that file (the details copied from file), and a Quote extra makes it a reply.
     */
    public static ChatMessage createMessage(ContactUser recipient, String id, String path, FileType type, SharedFile file, Object extra) {
        // recipient must be non-null. The message shows as Sending until the SDK reports
        // otherwise.
        ChatMessage message = new ChatMessage();
        message.id = id;
        message.outgoing = true;
        message.status = MessageStatus.Sending;
        message.timestamp = System.currentTimeMillis();
        message.fileType = type != null ? type : FileType.Msg;
        message.isGroup = recipient.isGroup;
        message.groupId = recipient.groupId;
        message.recipient = recipient.id;
        message.contactKey = recipient.id;
        message.peerId = recipient.id;
        // A group message is filed under the group id, a private one under the contact id.
        message.conversationId = recipient.isGroup ? recipient.groupId : recipient.id;
        ContactUser self = ContactUser.currentUser(true);
        message.senderId = self.id;
        message.senderName = self.name;
        // Any extra that is not a Quote is ignored.
        if (extra instanceof Quote)
            message.quote = (Quote) extra;
        if (!TextUtils.isEmpty(path)) {
            // A given file name wins over the last segment of the path.
            message.sharedFile = new SharedFile(true, file != null && file.fileName != null ? file.fileName : new File(path).getName());
            message.sharedFile.path = path;
            message.sharedFile.isAvailable = MediaFiles.isReadableFile(path);
            message.sharedFile.fileSize = MediaFiles.getFileSize(path);
            message.sharedFile.sizeLabel = MediaFiles.formatFileSize(message.sharedFile.fileSize);
            if (file != null) {
                message.sharedFile.docType = file.docType;
                message.sharedFile.slideCount = file.slideCount;
            }
            // A file message's text is its file name.
            message.displayText = message.sharedFile.fileName;
        }
        return message;
    }

    /** Selects or deselects the message at position; an empty selection ends selection mode. */
    public static void toggleSelection(AppController chat, boolean selected, int position) {
        // A position outside the list gives null, and nothing changes.
        ChatMessage message = chat.messageAdapter.getMessage(position);
        if (message == null)
            return;
        // A message already selected is not added twice. Deselecting one that is not selected
        // removes nothing.
        if (selected && !chat.selectedItems.contains(message))
            chat.selectedItems.add(message);
        else if (!selected)
            chat.selectedItems.remove(message);
        chat.messageAdapter.updateSelection(message.id, selected, true, false);
        // An emptied selection closes the action bar. Otherwise the title shows the count and the
        // menu is prepared again, so Reply, Forward and the rest follow the new selection.
        if (chat.selectedItems.isEmpty()) {
            chat.exitSelectionMode();
        } else if (chat.actionMode != null) {
            chat.actionMode.setTitle(String.valueOf(chat.selectedItems.size()));
            chat.actionMode.invalidate();
        }
    }

    // endregion

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in onStart, so the static hooks see the chat before it starts.
        instance = this;
        // A fresh account for each screen. Its id is the login's mobile number, or empty when no
        // one is signed in.
        currentUser = new UserAccount();
        currentUser.userId = MainActivity.loginUser != null ? MainActivity.loginUser.mobileNo : "";
        if (Prefs.currentInstance != null) {
            // Stored per user: the key is the prefix followed by the user id.
            autoDeleteFt = storedDays(Prefs.currentInstance.getString("SAUTODELFT" + currentUser.userId, ""));
            autoDeleteIm = storedDays(Prefs.currentInstance.getString("SAUTODELIM" + currentUser.userId, ""));
        }
    }

    static String storedDays(String value) {
        // Keeps the text only when it parses to a positive number: "7" stays, while "0", "Off" or
        // "" become empty, meaning off.
        return TritonUtil.parseInt(value, -1) > 0 ? value : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        Context context = view.getContext();
        messageList = view.findViewById(R.id.fchRvMessages);
        dateHeader = view.findViewById(R.id.fchTvDate);
        scrollTopButton = view.findViewById(R.id.fchIvScrollDown);
        unreadBadge = view.findViewById(R.id.fchTvUnread);
        emptyHint = view.findViewById(R.id.fchTvEmpty);
        inputField = view.findViewById(R.id.fchEtMessage);
        replyBar = view.findViewById(R.id.fchLlReply);
        replyText = view.findViewById(R.id.fchTvReply);
        scribblePad = view.findViewById(R.id.fchRlScribble);
        cornerRadius = context.getResources().getColor(R.color.colorLightGrey);

        messageAdapter = new ChatViewAdapter(context);
        messageAdapter.isGroupChat = isGroup;
        // Text bubbles are capped at 70% of the screen width; a 1080 px screen gives 756 px.
        messageAdapter.maxTextWidth = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        layoutManager = new NavLinearLayoutManager(this, context);
        // Stacked from the bottom, so a short conversation sits next to the input.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);
        scrollListener = new ScrollDateListener(this);
        messageList.addOnScrollListener(scrollListener);
        messageList.addOnItemTouchListener(new RecyclerItemClickListener(context, messageList, new ChatItemClickHandler(this)));

        inputField.setOnFocusChangeListener(new ChatFocusListener(this));
        inputField.addTextChangedListener(new EmptyTextWatcher(this));
        view.findViewById(R.id.fchIvSend).setOnClickListener(new ActionClickListener2(this));
        scrollTopButton.setOnClickListener(new ViewClickRelay(this));
        unreadBadge.setOnClickListener(new CounterResetListener(this));
        view.findViewById(R.id.fchIvReplyClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReply(null);
            }
        });
        view.findViewById(R.id.fchIvAttach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AttachmentPicker(MainActivity.instance, new AttachmentCallback(AppController.this)).show();
            }
        });
        view.findViewById(R.id.fchIvRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new VoiceRecorderDialog(MainActivity.instance, new RecorderCallback(AppController.this)).show();
            }
        });
        // The list is filled and scrolled to the newest message before the view is returned.
        reload(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The started chat is the open one, also when Back returns to it past another chat.
        instance = this;
        // Tells ChatManager which conversation is on screen. onStop clears it only while it still
        // names this one.
        ChatManager.getInstance().openConversationId = conversationId;
        refreshTitle();
        // Read receipts go out each time the chat comes back into view.
        markRead();
        // Only for a call's chat. The task is posted so it runs after start finishes, and
        // refreshPending keeps it to one.
        if (!refreshPending && !TextUtils.isEmpty(meetingId) && ChatManager.getInstance().findCall(meetingId, meetingId) != null) {
            refreshPending = true;
            handler.post(new ResetStateTask(this));
        }
        if (!pendingShown) {
            pendingShown = true;
            showPending();
        }
    }

    @Override
    public void onStop() {
        // A chat started over this one has claimed the key by now, so it keeps it.
        if (instance == this && conversationId != null && conversationId.equals(ChatManager.getInstance().openConversationId))
            ChatManager.getInstance().openConversationId = null;
        // Selection does not survive leaving the screen.
        exitSelectionMode();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A newer chat that has taken instance is left in place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, ACTION_CLEAR, Menu.NONE, "Clear chat");
        menu.add(Menu.NONE, ACTION_AUTODELETE_FT, Menu.NONE, "Delete files after");
        menu.add(Menu.NONE, ACTION_AUTODELETE_IM, Menu.NONE, "Delete messages after");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ACTION_CLEAR:
                confirmClear();
                return true;
            case ACTION_AUTODELETE_FT:
            case ACTION_AUTODELETE_IM:
                // Both items open the same popup, told apart by the flag.
                showAutoDelete(item.getItemId() == ACTION_AUTODELETE_FT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region The list

    /** Whether the screen shows the conversation of either id. */
    public boolean shows(String id, String otherId) {
        // Either id may be null or empty. Each is tried as the conversation key and as a group
        // key. For a group chat it is also tried as the group or meeting id.
        for (String key : new String[]{id, otherId}) {
            if (TextUtils.isEmpty(key))
                continue;
            if (key.equals(conversationId) || ChatManager.toGroupId(key).equals(conversationId)
                    || isGroup && (key.equals(groupId) || key.equals(meetingId)))
                return true;
        }
        return false;
    }

    /**
     * The group chat leaves out the private messages of a meeting; they belong to private chats. A
     * private chat in a meeting shows those sent to or by its participant.
     */
    public boolean shows(ChatMessage message) {
        // The group chat shows only messages that are not private.
        if (isGroup)
            return !message.isPrivate;
        // With no groupId (outside a meeting) every message shows. Inside a meeting, only private
        // messages to or from peerId show.
        return groupId == null || message.isPrivate && (peerId.equals(message.senderId) || peerId.equals(message.recipient));
    }

    /** Rebuilds the list from the conversation; new messages below the visible part are counted. */
    public void reload(boolean scrollToEnd) {
        if (messageAdapter == null)
            return;
        // The list counts as at the end when asked, when it was empty, or when its last row is
        // visible. Only then does it follow new messages.
        boolean atEnd = scrollToEnd || messageAdapter.getItemCount() == 0
                || layoutManager.findLastVisibleItemPosition() >= messageAdapter.getItemCount() - 1;
        // The old count, used to count what the rebuild adds.
        int before = messageAdapter.getItemCount();
        messageAdapter.messages.clear();
        messageAdapter.imageRequests.clear();
        // Cleared before binding, so the last date of the previous pass does not carry into this
        // one.
        ChatViewAdapter.lastDateCalendar.setTimeInMillis(0);
        ChatGroup group = ChatManager.getInstance().findConversation(conversationId);
        if (group != null) {
            // A copy is walked, so messages added to the group meanwhile do not disturb the loop.
            for (ChatMessage message : new ArrayList<>(group.messages)) {
                if (!shows(message))
                    continue;
                prepare(message);
                messageAdapter.bindMessageTime(message);
                messageAdapter.messages.add(message);
                // The index of the message just added, so image requests match list positions.
                messageAdapter.addImageRequest(messageAdapter.messages.size() - 1, message);
            }
        }
        messageAdapter.notifyDataSetChanged();
        emptyHint.setVisibility(messageAdapter.messages.isEmpty() ? View.VISIBLE : View.GONE);
        int count = messageAdapter.getItemCount();
        if (atEnd) {
            if (count > 0)
                messageList.scrollToPosition(count - 1);
        } else if (count > before) {
            unreadPending = true;
            unreadCount += count - before;
            unreadBadge.setText(String.valueOf(unreadCount));
            unreadBadge.setVisibility(View.VISIBLE);
        }
        // Only the open chat that is the current instance sends read receipts.
        if (isChatOpen() && instance == this)
            markRead();
    }

    /** Readies a message for the list: the size label of its file and the quote of a reply. */
    public static void prepare(ChatMessage message) {
        // A negative size is labelled as 0.
        if (message.sharedFile != null && message.sharedFile.sizeLabel == null)
            message.sharedFile.sizeLabel = MediaFiles.formatFileSize(Math.max(message.sharedFile.fileSize, 0));
        // A reply that arrived as quote markup in its text gets its quote parsed once.
        if (message.quote == null && message.displayText != null && QuoteFormatter.isQuote(message.displayText))
            message.quote = QuoteFormatter.parseQuote(message.displayText);
        if (message.quote != null && message.quote.quoteTime == null)
            message.quote.quoteTime = message.quote.time > 0 ? MeetingUtils.formatUnixTime(message.quote.time) : "";
    }

    /** Marks the conversation's messages read, sending the read receipts of the unread ones. */
    public void markRead() {
        ChatGroup group = ChatManager.getInstance().findConversation(conversationId);
        if (group == null)
            return;
        boolean unread = false;
        ArrayList<ChatMessage> shown = new ArrayList<>();
        for (ChatMessage message : group.messages) {
            if (!shows(message))
                continue;
            shown.add(message);
            // The user's own messages never count as unread.
            if (!message.read && !message.outgoing) {
                unread = true;
                // Each id is added once, and only while the adapter exists.
                if (messageAdapter != null && !messageAdapter.unreadMessageIds.contains(message.id))
                    messageAdapter.unreadMessageIds.add(message.id);
            }
        }
        if (unread)
            MainActivity.markChatsAsRead(MainActivity.instance, shown, groupId != null, groupId, peerId, group);
    }

    public void resetCounter() {
        unreadCount = 0;
        unreadPending = false;
    }

    /** The scroll button: back to the newest message, the counter cleared. */
    public void handleClick() {
        resetCounter();
        unreadBadge.setVisibility(View.GONE);
        // An empty list has nothing to scroll to.
        if (messageAdapter.getItemCount() > 0)
            messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /** A tap on a message: in selection mode it toggles it; a file is opened, or fetched first. */
    public void selectMessage(int position) {
        ChatMessage message = messageAdapter.getMessage(position);
        // Breakout messages take no taps.
        if (message == null || message.isBreakoutMessage())
            return;
        if (inSelectionMode) {
            toggleSelection(this, !messageAdapter.selectedMessageIds.contains(message.id), position);
        } else if (message.sharedFile != null) {
            // A readable file opens. An incoming file not on the device starts a download, unless
            // one is already running.
            if (MediaFiles.isReadableFile(message.sharedFile.path))
                MainActivity.instance.navigateTo(Screen.ContentView, message);
            else if (!message.outgoing && !message.sharedFile.downloading)
                Moca.instance().downloadFile(message.id);
        } else if (message.outgoing && message.status == MessageStatus.SendFailed) {
            // Shown as sending before the resend. A refused resend goes back to failed at once.
            message.status = MessageStatus.Sending;
            if (Moca.instance().resendIm(message.id, new StringBuffer()) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                message.status = MessageStatus.SendFailed;
            messageAdapter.notifyItemChanged(position);
        }
    }

    /** Scrolls to the message with this id and highlights it. */
    public void scrollToMessage(String messageId) {
        int position = -1;
        for (int i = 0; i < messageAdapter.messages.size(); i++) {
            ChatMessage message = messageAdapter.messages.get(i);
            // Every other message loses its highlight, so only one is highlighted at a time.
            message.highlightState = messageId.equals(message.id) ? 1 : 0;
            if (message.highlightState == 1)
                position = i;
        }
        messageAdapter.notifyDataSetChanged();
        // An id not in the list still clears all highlights, and the list does not move.
        if (position >= 0)
            messageList.smoothScrollToPosition(position);
    }

    public void refreshTitle() {
        // Falls back to the peer id. A breakout room's title wins over both.
        String title = recipient != null && !TextUtils.isEmpty(recipient.displayName) ? recipient.displayName : peerId;
        if (room != null)
            title = room.info.title;
        String subtitle = null;
        MeetingState call = TextUtils.isEmpty(meetingId) ? null : ChatManager.getInstance().findCall(meetingId, meetingId);
        if (call != null)
            subtitle = isGroup ? call.participants.size() + " participants" : "Private chat";
        if (MainActivity.instance != null)
            MainActivity.instance.setActionBarTexts(null, title, subtitle, null);
    }

    /**
     * Clears the meeting's counts of unseen chat messages, files and documents; a true flag keeps
     * that count.
     */
    public void refreshNotifications(boolean chats, boolean files, boolean docs) {
        MeetingState call = TextUtils.isEmpty(meetingId) ? null : ChatManager.getInstance().findCall(meetingId, meetingId);
        // Outside a call nothing is cleared.
        if (call == null)
            return;
        if (!chats)
            call.chatCount = 0;
        if (!files)
            call.fileCount = 0;
        if (!docs)
            call.docShareCount = 0;
    }

    /** What the meeting's notice asked for: the file picker for files, the document picker for documents. */
    public void showPending() {
        if (target == MessageTarget.FT)
            new AttachmentPicker(MainActivity.instance, new AttachmentCallback(this)).show();
        else if (target == MessageTarget.DocShare)
            showDocShare();
    }

    /** Closes the menus that cover the input: the auto-delete popup and the scribble pad. */
    public void collapseMenus() {
        if (popup != null && popup.isShowing())
            popup.dismiss();
        if (scribbleOpen)
            hideScribble(false);
    }

    public void hideScribble(boolean animate) {
        scribbleOpen = false;
        if (scribblePad != null)
            scribblePad.setVisibility(View.GONE);
    }

    // endregion

    // region Sending

    /** The send button: the typed text goes out (a reply quotes its message); empty text is not sent. */
    public void performAction() {
        String text = inputField.getText().toString();
        // Text that is only whitespace is not sent. Sent text keeps its spaces.
        if (TextUtils.isEmpty(text.trim()))
            return;
        Quote quote = null;
        if (replyTo != null) {
            quote = new Quote();
            quote.replyId = replyTo.id;
            quote.senderId = replyTo.senderId;
            quote.senderName = replyTo.senderName;
            // Replying to a reply quotes that reply's own body, not its whole markup.
            quote.quoteText = replyTo.quote != null ? replyTo.quote.quoteBody : replyTo.displayText;
            // Milliseconds to seconds, e.g. 90,500 ms gives 90.
            quote.time = replyTo.timestamp / 1000;
            quote.quoteBody = text;
            // The reply travels as quote markup inside the text. prepare parses it back into a
            // Quote.
            text = QuoteFormatter.quotePrefix + "<quote><qmsg>" + quote.quoteText + "</qmsg><user>" + quote.senderName
                    + "</user><uid>" + quote.senderId + "</uid><time>" + quote.time + "</time><rmsg>" + quote.quoteBody + "</rmsg></quote>";
        }
        StringBuffer messageId = new StringBuffer();
        MOCA_STATUS_CODE result;
        // Looked up by groupId, which openChat also sets for a private chat in a meeting. That
        // chat therefore finds the call too.
        MeetingState call = TextUtils.isEmpty(groupId) ? null : ChatManager.getInstance().findCall(groupId, groupId);
        // Order matters: breakout room first, then the meeting, then a group, then a contact.
        if (room != null)
            result = Moca.instance().breakoutImToAll(room.info.mainConfId, room.info.breakoutId, text, messageId);
        else if (call != null)
            // A meeting's chat, with everyone or with one participant, goes through its conference unit.
            result = Moca.instance().sendConferencePrivateIm(call.meetingId, isGroup ? "" : peerId, text, "", messageId);
        else if (isGroup)
            result = Moca.instance().sendGroupIM(text, groupId, "", messageId);
        else
            result = Moca.instance().sendIM(text, peerId, "", messageId);
        // On failure nothing is stored, and the typed text and the reply stay.
        if (result != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastUtils.showToast("Unable to send. Try again later.");
            return;
        }
        // The SDK filled messageId, and the stored message takes that id.
        ChatMessage message = createMessage(recipient, messageId.toString(), null, FileType.Msg, null, quote);
        message.displayText = text;
        message.isBreakout = room != null;
        if (call != null) {
            // The conference unit hands the message to the meeting as it takes it and reports nothing back.
            message.status = MessageStatus.Delivered;
            // Filed in the meeting's conversation and marked private, so shows puts it only in the
            // private chat.
            if (!isGroup) {
                message.isGroup = message.isPrivate = true;
                message.groupId = message.conversationId = call.meetingId;
            }
        }
        ChatManager.getInstance().addMessage(message, false);
        // Cleared only after a successful send.
        inputField.setText("");
        setReply(null);
        reload(true);
    }

    /** Sends a file (picked, recorded, photographed or scribbled) to the conversation. */
    public void sendFile(FileType type, String path) {
        if (TextUtils.isEmpty(path) || !MediaFiles.isReadableFile(path)) {
            ToastUtils.showToast("File not found");
            return;
        }
        StringBuffer messageId = new StringBuffer();
        MOCA_STATUS_CODE result;
        // Files go to the group or contact even in a meeting; text goes through the conference
        // unit.
        if (type == FileType.DocShare)
            result = isGroup ? Moca.instance().sendDocumentToGroup(groupId, path, "", "", messageId)
                    : Moca.instance().sendDocumentToContact(peerId, path, "", "", messageId);
        else
            result = isGroup ? Moca.instance().sendFileToGroup(groupId, path, "", "", messageId)
                    : Moca.instance().sendFileToContact(peerId, path, "", "", messageId);
        if (result != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastUtils.showToast("Unable to send. Try again later.");
            return;
        }
        ChatMessage message = createMessage(recipient, messageId.toString(), path, type, null, null);
        // A private file in a meeting is filed in the meeting's conversation, like private text.
        if (!isGroup && groupId != null) {
            message.isGroup = message.isPrivate = true;
            message.groupId = message.conversationId = groupId;
        }
        ChatManager.getInstance().addMessage(message, false);
        reload(true);
    }

    public void setReply(ChatMessage message) {
        replyTo = message;
        // null hides the bar and drops the reply.
        replyBar.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            // Parses the quote first, so a reply to a reply shows its own body.
            prepare(message);
            replyText.setText((message.senderName != null ? message.senderName + ": " : "")
                    + (message.quote != null ? message.quote.quoteBody : message.displayText));
            inputField.requestFocus();
        }
    }

    public void startCamera(boolean picture) {
        if (picture) {
            android.util.DisplayMetrics screen = MainActivity.instance.getResources().getDisplayMetrics();
            // The camera is given the full screen size in pixels.
            new CameraDialog().show(MainActivity.instance, this, screen.widthPixels, screen.heightPixels);
        } else
            openVideoRecorder();
    }

    /** Opens the system picker for a file of this type; MainActivity gets the result under requestCode. */
    public void pickFile(String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        MainActivity.instance.startActivityForResult(intent, requestCode);
    }

    public void showDocs() {
        pickDocument(FilePickerDialog.FilterType.Docs, FileType.FtFile);
    }

    public void showDocShare() {
        pickDocument(FilePickerDialog.FilterType.DocShare, FileType.DocShare);
    }

    void pickDocument(FilePickerDialog.FilterType filter, final FileType type) {
        FilePickerDialog picker = new FilePickerDialog(MainActivity.instance);
        picker.setSelectionFilter(FilePickerDialog.SelectionMode.File_Select, filter, new FilePickerDialog.OnSelectionListener() {
            @Override
            public void onSelectionResult(boolean isCopy, String selectedPath, ArrayList<String> multiPath) {
                // Only a copied, non-empty selection is sent.
                if (isCopy && !TextUtils.isEmpty(selectedPath))
                    sendFile(type, selectedPath);
            }
        }, null, null);
        picker.show();
    }

    public void openVideoRecorder() {
        VideoRecorderDialog recorder = new VideoRecorderDialog();
        recorder.listener = new VideoRecorderCallback(this);
        recorder.show(MainActivity.instance.getSupportFragmentManager(), "videorecorder");
    }

    // endregion

    // region Selection

    public void exitSelectionMode() {
        inSelectionMode = false;
        selectedItems.clear();
        if (messageAdapter != null)
            for (String id : new ArrayList<>(messageAdapter.selectedMessageIds))
                messageAdapter.updateSelection(id, false, true, false);
        if (actionMode != null) {
            // actionMode is cleared before finish. onDestroyActionMode, which finish calls, then
            // sees a different mode and does not call back in here.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
    }

    /** Asks before deleting (or recalling, for every side) the selected messages. */
    public void confirmDelete(boolean recall) {
        // A copy, so the dialog acts on the selection as it was when it opened.
        ArrayList<ChatMessage> messages = new ArrayList<>(selectedItems);
        for (ChatMessage message : messages)
            message.recall = recall;
        View view = LayoutInflater.from(MainActivity.instance).inflate(R.layout.alert_dialog, null);
        view.findViewById(R.id.adTvTitle).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.adTvTitle)).setText(recall ? "Recall " + messages.size() + " message(s) for everyone?"
                : "Delete " + messages.size() + " message(s)?");
        view.findViewById(R.id.adTvSubTitle).setVisibility(View.GONE);
        CheckBox checkBox = view.findViewById(R.id.adCbSubTitle);
        checkBox.setText("Delete media files too");
        dialog = new AlertDialog.Builder(MainActivity.instance).setView(view)
                .setPositiveButton(recall ? "Recall" : "Delete", new DeleteMessagesListener(this, checkBox, messages))
                .setNegativeButton("Cancel", new DialogDismissListener2(this)).create();
        // Runs after either button and after Back.
        dialog.setOnDismissListener(new DialogDismissListener(this));
        dialog.show();
    }

    /** Asks before emptying the conversation. */
    public void confirmClear() {
        ChatGroup group = ChatManager.getInstance().findConversation(conversationId);
        if (group == null)
            return;
        // The group's own message list is handed over, not a copy.
        dialog = new AlertDialog.Builder(MainActivity.instance).setMessage("Clear this chat?")
                .setPositiveButton("Clear", new ClearListClickListener(this, group.messages))
                .setNegativeButton("Cancel", null).create();
        dialog.show();
        // The list is rebuilt on any dismissal, whether or not the chat was cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                reload(true);
            }
        });
    }

    /** The auto-delete choices for files (or messages), in days; the one in force is bold. */
    public void showAutoDelete(boolean files) {
        String current = files ? autoDeleteFt : autoDeleteIm;
        popupItems.clear();
        for (String days : new String[]{"Off", "1", "7", "30"})
            popupItems.add(new PopupMenu2.PopupItem(days, -1, days, days.equals(current) || "Off".equals(days) && TextUtils.isEmpty(current)));
        popup = new PopupMenu2(MainActivity.instance, files ? ACTION_AUTODELETE_FT : ACTION_AUTODELETE_IM, null,
                files ? "Delete files after (days)" : "Delete messages after (days)");
        popup.setItems(popupItems, new SettingsSaveListener(this, files));
        popup.show();
    }

    /**
     * The selection's action bar, acting on this chat's selectedItems.
     */
    public class SelectionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, ACTION_REPLY, Menu.NONE, "Reply");
            menu.add(Menu.NONE, ACTION_FORWARD, Menu.NONE, "Forward");
            menu.add(Menu.NONE, ACTION_COPY, Menu.NONE, "Copy");
            menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE, "Delete");
            menu.add(Menu.NONE, ACTION_RECALL, Menu.NONE, "Recall");
            return true;
        }

        /** Reply, forward and copy take one message (forward one with a file); recall only the user's own. */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean single = selectedItems.size() == 1;
            // Starts true only for a non-empty selection. Any incoming or deleted message hides
            // Recall.
            boolean own = !selectedItems.isEmpty();
            for (ChatMessage message : selectedItems)
                own &= message.outgoing && !message.deleted;
            menu.findItem(ACTION_REPLY).setVisible(single);
            // Forward takes only a file and copy only text.
            menu.findItem(ACTION_FORWARD).setVisible(single && selectedItems.get(0).sharedFile != null);
            menu.findItem(ACTION_COPY).setVisible(single && selectedItems.get(0).sharedFile == null);
            menu.findItem(ACTION_RECALL).setVisible(own);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection may be empty when a click arrives after it ended.
            if (selectedItems.isEmpty())
                return false;
            ChatMessage first = selectedItems.get(0);
            switch (item.getItemId()) {
                case ACTION_REPLY:
                    // Reply and forward end selection first. Copy reads the message, then ends it.
                    // Delete keeps the selection until the dialog answers.
                    exitSelectionMode();
                    setReply(first);
                    return true;
                case ACTION_FORWARD:
                    exitSelectionMode();
                    MainActivity.instance.navigateTo(Screen.Share, first);
                    return true;
                case ACTION_COPY:
                    prepare(first);
                    ClipboardManager clipboard = (ClipboardManager) MainActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("message", first.quote != null ? first.quote.quoteBody : first.displayText));
                    exitSelectionMode();
                    return true;
                case ACTION_DELETE:
                case ACTION_RECALL:
                    confirmDelete(item.getItemId() == ACTION_RECALL);
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only for the current mode. exitSelectionMode clears actionMode before finishing it,
            // so this runs once.
            if (actionMode == mode) {
                actionMode = null;
                exitSelectionMode();
            }
        }
    }

    // endregion

    // region The hooks of the pickers, recorders and the scribble pad

    /** The attachment picker's listener: its choices come back to the chat. */
    public static class AttachmentCallback implements AttachmentPicker.AttachmentListener {
        public final AppController appController;

        public AttachmentCallback(AppController appController) {
            this.appController = appController;
        }
    }

    /** The voice recorder's listener: a recording is sent to the chat. */
    public static class RecorderCallback implements VoiceRecorderDialog.RecorderListener {
        public final AppController appController;

        public RecorderCallback(AppController appController) {
            this.appController = appController;
        }
    }

    /** The video recorder's listener: a video or picture taken is sent; its audio button opens the voice recorder. */
    public static class VideoRecorderCallback implements VideoRecorderDialog.VideoRecorderListener {
        public final AppController appController;

        public VideoRecorderCallback(AppController appController) {
            this.appController = appController;
        }

        public void onFinishEditDialog(boolean cancelled, boolean isVideo, String path) {
            // A cancelled recording sends nothing.
            if (!cancelled)
                appController.sendFile(isVideo ? FileType.FtVideo : FileType.FtImage, path);
        }

        public void openVoiceRecorder() {
            new VoiceRecorderDialog(MainActivity.instance, new RecorderCallback(appController)).show();
        }
    }

    /** A scribble pad's listener that takes the saved drawing (the preview screen's pad calls it too). */
    public interface ScribbleCallback extends ScribbleController.ScribbleCallback {
        void onScribbleSaved(boolean saved, String path);
    }

    /** The scribble pad's listener: a saved drawing is sent, the pad's gallery buttons pick pictures. */
    public static class ScribbleHandler implements ScribbleCallback {
        public final AppController appController;

        public ScribbleHandler(AppController appController) {
            this.appController = appController;
        }

        public void onScribbleAction(String action) {
            // Both gallery actions use the same picker request code.
            if ("gallery".equals(action) || "bggallery".equals(action))
                appController.pickFile("image/*", 1101);
        }

        @Override
        public void onScribbleSaved(boolean saved, String path) {
            if (saved && !TextUtils.isEmpty(path)) {
                appController.hideScribble(true);
                appController.sendFile(FileType.FtImage, path);
            }
        }
    }

    /** Hands files copied into the app's folders, and changes of the meeting, to the chat. */
    public static class MediaSaver {
        /** A picked file, now copied, is sent by the chat that exists. */
        public static void onFileCopied(FileType type, String path) {
            // A copied file is dropped when no chat exists.
            if (instance != null)
                instance.sendFile(type, path);
        }

        /** The meeting's participants changed: the title (the participant count) is shown again. */
        public void toggle(boolean refresh, Object unused) {
            final AppController chat = instance;
            // Only when refresh is set and a chat exists. The title is redrawn on the main thread.
            if (refresh && chat != null)
                chat.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chat.refreshTitle();
                    }
                });
        }
    }

    // endregion
}
