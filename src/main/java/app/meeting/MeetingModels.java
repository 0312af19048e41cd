package app.meeting;

import android.text.TextUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_IM_TYPE;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.TritonUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's model types and enums, held in one place.
 */
public class MeetingModels {

    /** Set by the delete dialog: whether deleting messages also deletes their files. */
    public static boolean isDownloading;
    public static String closedCaptionHint = "Closed captions";

    /** Up to two initials of a name: "Ann Lee" gives "AL", "bob" gives "B"; empty gives "". */
    public static String initials(String name) {
        // null and "" return early. A name of only spaces gets past this check and is handled in
        // the loop.
        if (TextUtils.isEmpty(name))
            return "";
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            // After trim, an all-blank name splits into one empty token, and this check skips it,
            // so "   " gives "". The length check stops at two: "Ann Marie Lee" gives "AM".
            if (word.length() > 0 && sb.length() < 2)
                sb.append(Character.toUpperCase(word.charAt(0)));
        }
        return sb.toString();
    }

    public enum Screen {
        None, Login, SignIn, Landing, Meeting, SettingsItem, Recording, CallView, Participant, Settings,
        ImagePreview, Crop, ParticipantList, BreakoutSession, BreakoutSessions, ContactsPicker, Content,
        ContentView, Share, ScreenShare, DocShare, Whiteboard, AppOutOfDate, Chat
    }

    public enum CallStatus { None, Incoming, Connecting, Connected, End, Rejected }

    public enum MediaType { Audio, Video, WB }

    public enum VideoAction { None }

    public enum FileType {
        None, Msg, Info, FtImage, FtAudio, FtVideo, FtFile, DocShare, Sticker, GiF, ClubbedFt;

        static FileType of(MOCA_IM_TYPE type) {
            // A switch on a null type throws NullPointerException. Sticker, GiF and ClubbedFt are
            // never produced here, and every unlisted SDK type becomes Msg.
            switch (type) {
                case Picture: return FtImage;
                case Audio: return FtAudio;
                case Video: return FtVideo;
                case File: return FtFile;
                case DocShare: return DocShare;
                case UiInfo: case UiError: return Info;
                default: return Msg;
            }
        }
    }

    public enum MessageStatus { None, Sending, Delivered, Read, SendFailed, ReceiveFailed, Received, SendPending }

    public enum MessageTarget { Msg, ToMainConf, ToBreakout, ToOwner, FT, DocShare }

    public enum SignalType {
        Request, Accept, End;

        /** "request" and "accept" keep their meaning; end, reject and anything else end it. */
        public static SignalType fromString(String status) {
            // equalsIgnoreCase returns false for a null argument, so a null status is End.
            if ("request".equalsIgnoreCase(status)) return Request;
            if ("accept".equalsIgnoreCase(status)) return Accept;
            return End;
        }
    }

    public enum ItemType { Text, Button, Info, Switch, EditText, Separator, Upcoming, Update, About, Error, List }

    public enum ContentType { None, Image, Gallery, Audio, Video, DocShare }

    /** A shared document's kind, for its icon; None for any other file. */
    public enum DocType { None, PPT, PDF, XLS }

    /** Breakout durations offered by the breakout form (the first six), in minutes. */
    public enum ExpiryOption {
        Min15("15 minutes", 15), Min30("30 minutes", 30), Min45("45 minutes", 45), Hour1("1 hour", 60),
        Hour2("2 hours", 120), Hour3("3 hours", 180), None("None", 0);

        /**
         * value is in minutes, so Hour2 gives 120. None carries 0.
         */
        public final String label;
        public final int value;

        ExpiryOption(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    public enum WhiteboardAction {
        DRAW_MODE, SHAPES, END_SESSION, CHANGE_SESSION, START_SESSION, RECEIVED_MSG, GROUP_DELETED, END_RECEIVED,
        GROUP_DISABLED, SCROLLABLE, FILL_COLOR, LINE_WIDTH, LINE_COLOR, FONT_COLOR, FONT_NAME, FONT_SIZE, FONT_STYLE,
        DELETE_SHAPES, ZOOM_IN_OUT, CHANGE_FILL_COLOR
    }

    /** The signed-in user (MainActivity.loginUser): the SDK's login fields plus the app's own. */
    public static class AppUser {
        public String mobileNo = "";
        public String displayName = "";
        public String email = "";
        public String deviceName = "";
        public String statusMsg = "";
        public String baseUrl = "";
        public String mapUrl = "";
        public String wbUrl = "";
        public String photoUrl = "";
        public String profilePicture = "";
        public String currentCallId = "";
        public String updateType = "";
        public String updateMessage = "";
        public String updateStatus = "";
        public String updateLevel = "";
        public long time = -1;
        public boolean IsActive;
        public boolean loggingIn;
        public boolean blocked;
        public boolean meetingRecordingOn;
        public boolean locationSet;
        public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
        public final MocaSettings.GuestClient guest = new MocaSettings.GuestClient();
        public final MocaSettings.ProfileDetail profileDetail = new MocaSettings.ProfileDetail();
    }

    /** A chat contact or group, also used as a section header row in the share list. */
    public static class ContactUser {
        public String id;
        public String name;
        public String displayName;
        public String userId;
        public String contactId;
        public String groupId;
        public String photoUri;
        public String lockedReason;
        public String timeText;
        /**
         * The default -1 makes formatTimestamp give "".
         */
        public long timestamp = -1;
        public boolean isGroup;
        public boolean isHeader;
        public boolean isPublic;
        public boolean hasBeenShown;

        public ContactUser() {
        }

        /** A group keyed by id, or (isGroup false) a header row titled id. */
        public ContactUser(String id, boolean isGroup) {
            // All three name fields start as id. A group gets groupId equal to id, while a header
            // row gets no groupId and isHeader true.
            this.id = this.name = this.displayName = id;
            this.isGroup = isGroup;
            if (isGroup)
                this.groupId = id;
            else
                this.isHeader = true;
        }

        /** The signed-in user as a contact; withName false leaves the name as the id. */
        public static ContactUser currentUser(boolean withName) {
            final AppUser user = MainActivity.loginUser;
            final ContactUser contact = new ContactUser();
            // With no signed-in user, the contact comes back with every id and name null.
            if (user != null) {
                contact.id = contact.userId = contact.contactId = user.mobileNo;
                // The display name is used only when withName is true and the name is non-empty.
                // Otherwise the mobile number fills both name fields.
                contact.name = contact.displayName = withName && !TextUtils.isEmpty(user.displayName) ? user.displayName : user.mobileNo;
                contact.photoUri = user.profilePicture;
            }
            return contact;
        }

        public void formatTimestamp() {
            // A timestamp of 0 or the default -1 gives "". Locale.US keeps month names and AM/PM
            // in English, and hh is the 12-hour clock that pairs with a.
            timeText = timestamp > 0 ? new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(new Date(timestamp)) : "";
        }
    }

    /** A conversation: the messages of one contact or group, keyed by its conversation id. */
    public static class ChatGroup {
        public final String id;
        public final ArrayList<ChatMessage> messages = new ArrayList<>();

        public ChatGroup(String id) {
            this.id = id;
        }
    }

    /** The file part of a chat message. */
    public static class SharedFile {
        public String fileId;
        public String fileName;
        /** The file, and localPath its thumbnail. */
        public String path;
        public String localPath;
        public String url;
        public String title;
        public String status;
        public String sizeLabel;
        public String progressText;
        public String durationText;
        public DocType docType = DocType.None;
        public long fileSize = -1;
        public long progress;
        public int slideCount = -1;
        public boolean downloading;
        /** The file is on this device. */
        public boolean isAvailable;

        public SharedFile(boolean isAvailable, String fileName) {
            this.isAvailable = isAvailable;
            this.fileName = fileName;
        }
    }

    /** A reply's quoted message. */
    public static class Quote {
        public String replyId;
        public String senderName;
        public String quoteText;
        public String quoteTime;
        public String quoteBody;
        public String senderId;
        public String groupName;
        public String groupId;
        public long time = -1;
    }

    /** The presenter state of a document share message. */
    public static class Presentation {
        public String meetingId;
        public String owner = "";
        public String presenterId;
        public boolean presenterIsHost;
        public boolean hostLeft;
        public boolean allLeft;
        public int slide;
        public byte[] thumbnail;
        public final ArrayList<String> participantIds = new ArrayList<>();
        public final ArrayList<String> viewers = new ArrayList<>();

        public void setOwner(String owner) {
            this.owner = owner;
            this.presenterId = owner;
        }
    }

    /**
     * One chat message, text or file, in or out. A new one is the user's own (the notification's
     * reply builds it so) and has a name to show, however empty.
     */
    public static class ChatMessage {
        public String id;
        public String conversationId;
        public String contactKey;
        public String groupId;
        public String recipient;
        public String senderId;
        public String senderName = "";
        public String peerId;
        public String sessionId;
        public String conferenceId;
        public String meetingId;
        public String displayText = "";
        public String shareText;
        public String timeText;
        public String sharedFrom;
        public String errorText;
        public String linkPreview;
        public FileType fileType = FileType.Msg;
        public MessageStatus status = MessageStatus.None;
        public long timestamp = -1;
        public int highlightState;
        public boolean outgoing = true;
        public boolean read = true;
        public boolean isGroup;
        public boolean isPrivate;
        public boolean isBreakout;
        public boolean fromGroup;
        public boolean deleted;
        public boolean edited;
        public boolean recall;
        public boolean showBody = true;
        public boolean isLocal;
        public boolean failed;
        public boolean hidden;
        public boolean isStarred;
        public boolean isDownloading;
        public boolean isPersonal;
        public boolean reviewed;
        public SharedFile sharedFile;
        public Presentation upload;
        public Quote quote;
        public ArrayList<ChatMessage> clubbedMessages = new ArrayList<>();

        public ChatMessage() {
        }

        /** Copies what the app reads from an SDK message: ids, direction, text, time, state and file. */
        public ChatMessage(MOCA_IM im) {
            this.id = im.imId;
            this.isGroup = im.isGroup;
            this.groupId = im.gid;
            this.contactKey = im.mobileno;
            this.senderId = im.mobileno;
            this.peerId = im.mobileno;
            this.conversationId = im.isGroup ? im.gid : im.mobileno;
            // outgoing is the inverse of isReceived. read keeps its default true here, so a
            // received message counts as unread in refreshCounts and isPendingSend only after
            // markRead(false).
            this.outgoing = !im.isReceived;
            this.displayText = im.message;
            this.timestamp = im.time;
            this.fileType = FileType.of(im.type);
            this.edited = im.isEdited;
            this.isStarred = im.isStarred;
            this.recall = im.recalled();
            this.reviewed = im.reviewStatus != MocaSettings.ReviewStatus.None;
            this.status = statusOf(im);
            // A file part is built only when the SDK gives file info and reports a file type.
            // localPath is left unset, and isAvailable reflects the disk at construction time.
            if (im.fileInfo != null && im.isFileType()) {
                this.sharedFile = new SharedFile(false, im.fileInfo.name);
                this.sharedFile.fileId = im.fileInfo.id;
                this.sharedFile.path = im.fileInfo.path;
                this.sharedFile.url = im.fileInfo.thumbnailUrl;
                this.sharedFile.fileSize = im.fileInfo.size;
                this.sharedFile.status = im.fileInfo.status;
                this.sharedFile.isAvailable = !TextUtils.isEmpty(im.fileInfo.path) && new File(im.fileInfo.path).exists();
            }
            // Every DocShare message carries a Presentation whose meetingId is the message id.
            if (this.fileType == FileType.DocShare) {
                this.upload = new Presentation();
                this.upload.meetingId = im.imId;
            }
        }

        static MessageStatus statusOf(MOCA_IM im) {
            switch (im.status) {
                case Queued: return MessageStatus.SendPending;
                case Sending: return MessageStatus.Sending;
                case Read: return MessageStatus.Read;
                // A failure keeps its direction. Received is never returned here, and every status
                // not listed becomes Delivered.
                case UiFailed: return im.isReceived ? MessageStatus.ReceiveFailed : MessageStatus.SendFailed;
                default: return MessageStatus.Delivered;
            }
        }

        public void markRead(boolean read) {
            this.read = read;
        }

        public void applySender(ContactUser sender) {
            if (sender == null)
                return;
            this.senderId = sender.id;
            // senderName falls back to name when displayName is empty.
            this.senderName = TextUtils.isEmpty(sender.displayName) ? sender.name : sender.displayName;
            // conversationId and contactKey are filled only when missing, and a group message
            // never takes the sender's id as its conversation.
            if (!isGroup && TextUtils.isEmpty(conversationId))
                this.conversationId = sender.id;
            if (TextUtils.isEmpty(contactKey))
                this.contactKey = sender.id;
        }

        public boolean hasFileContent() {
            switch (fileType) {
                // ClubbedFt, Info, Msg and None are not file content.
                case FtImage: case FtAudio: case FtVideo: case FtFile: case DocShare: case GiF: case Sticker:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isDocShare() {
            return fileType == FileType.DocShare;
        }

        /** A breakout notice or a date row: shown as an info row, never selected. */
        public boolean isBreakoutMessage() {
            return isBreakout || fileType == FileType.Info;
        }

        /** An outgoing message not yet sent; a received one not yet read (the private chats' unread counts ask this). */
        public boolean isPendingSend() {
            // The meaning depends on direction. An outgoing message asks about Sending or
            // SendPending, and a received one asks only about read.
            return outgoing ? status == MessageStatus.Sending || status == MessageStatus.SendPending : !read;
        }

        public boolean isReviewSubmitted() {
            return reviewed;
        }

        public boolean isAvailable() {
            return sharedFile != null && sharedFile.isAvailable;
        }

        public boolean canOpenFile(boolean outgoing) {
            // The parameter outgoing, not the field of the same name, decides whether a stale
            // isAvailable can be overridden by finding sharedFile.path on disk.
            return sharedFile != null && (sharedFile.isAvailable || outgoing && !TextUtils.isEmpty(sharedFile.path) && new File(sharedFile.path).exists());
        }

        /** Deletes the message's files from disk; withThumbnail also deletes its thumbnail. */
        public void deleteFiles(boolean withThumbnail) {
            // A message without a file has nothing to delete.
            if (sharedFile == null)
                return;
            delete(sharedFile.path);
            if (withThumbnail)
                delete(sharedFile.localPath);
            // isAvailable is cleared whatever File.delete returns.
            sharedFile.isAvailable = false;
        }

        static void delete(String path) {
            // null and empty paths are skipped without touching the disk.
            if (!TextUtils.isEmpty(path))
                new File(path).delete();
        }

        /** Readies a file message for a list: its time text and whether its file is on disk. */
        public void prepare() {
            refreshTimeText();
            if (sharedFile != null)
                sharedFile.isAvailable = !TextUtils.isEmpty(sharedFile.path) && new File(sharedFile.path).exists();
        }

        public void refreshTimeText() {
            // Time of day only, on a 12-hour clock with AM/PM; 0 or -1 gives "".
            timeText = timestamp > 0 ? new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(timestamp)) : "";
        }
    }

    /** A whiteboard session and its drawing settings. */
    public static class ChatStyle {
        public String id;
        public String sessionId;
        public String sessionName;
        public String userId;
        public String displayName;
        public String mobileNo;
        public String groupId;
        /** "true" while shapes are drawn filled; a new session starts unfilled. */
        public String fillFlag = "false";
        public boolean isGroup;
        public boolean isActive;
        public boolean isLoading;
        public boolean invitePending;
        public boolean notifyPending;
        public boolean participantLeft;
        public boolean groupDeleted;
        public boolean groupDisabled;
        public boolean shapesDeleted;
        public boolean zoomed;
        public boolean scrollable;
        public int drawMode;
        public int shapeIndex;
        public int lineWidthIndex;
        public int fillColor;
        public int lineColor;
        public int fontColor;
        public int fontIndex;
        public int fontSizeIndex;
        public int fontStyleIndex;
        public int scrollX;
        public int scrollY;
        public List<Attachment> shapes = new ArrayList<>();
        public ArrayList<String> loadedFiles = new ArrayList<>();
    }

    /** One whiteboard shape message; lists of them are saved with ObjectOutputStream. */
    public static class Attachment implements Serializable {
        /**
         * No serialVersionUID is declared, so Java derives one from the class shape. Adding,
         * removing or retyping a field stops lists saved earlier from reading back.
         */
        public String imId;
        public String message;
    }

    /** A meeting on the user's list, built from the SDK's meeting. */
    public static class ScheduledMeeting {
        public String meetingId;
        public String title;
        public String displayName;
        public String displayText;
        public String host;
        public String description;
        public String password;
        public String info;
        public String owner;
        public String eventId;
        public String topic;
        public String durationType;
        public String recurrenceType;
        public long startTime = -1;
        public long endTime = -1;
        public boolean joinable;
        public boolean fromInfo;
        public boolean active;
        public boolean isHost;
        public boolean isOwnerMeeting;
        public boolean locked;
        public boolean readOnly;
        public boolean phoneEnabled;
        public boolean recordEnabled;
        public boolean isPersonal;
        public final ArrayList<String> participants = new ArrayList<>();
        public final ArrayList<String> guestParticipants = new ArrayList<>();

        public ScheduledMeeting() {
        }

        /** Copies the SDK meeting; joinable starts as given (the caller clears it for own meetings). */
        public ScheduledMeeting(MOCA_SCHEDULE_MEETING info, boolean joinable) {
            this.meetingId = info.id;
            // topic starts as the meeting id, and owner below is the same value as host.
            this.topic = info.id;
            this.title = info.title;
            this.displayName = this.displayText = info.title;
            this.host = info.host;
            this.owner = info.host;
            this.description = info.description;
            this.password = info.meetingPIN;
            this.startTime = info.startTime;
            this.endTime = info.endTime;
            this.durationType = info.durationType;
            this.recurrenceType = info.recurrenceType;
            this.recordEnabled = info.isRecordEnabled;
            this.phoneEnabled = info.isDialIn;
            this.isPersonal = info.isPersonal;
            // locked follows a non-empty PIN. Nothing in this class clears it, so a PIN meeting
            // counts as unlocked only after a caller sets locked to false.
            this.locked = !TextUtils.isEmpty(info.meetingPIN);
            // A null list from the SDK leaves the matching list empty.
            if (info.participants != null)
                this.participants.addAll(info.participants);
            if (info.guestParticipants != null)
                this.guestParticipants.addAll(info.guestParticipants);
            this.joinable = joinable;
            // isHost is decided once from info.host and is not recomputed when host changes later.
            this.isHost = MainActivity.isSelf(info.host);
        }

        /** An organizer who is neither the user nor a listed participant. */
        public boolean isExternalOrganizer() {
            // A meeting with no host is never external. The host counts as a participant only when
            // listed as an equal string, because List.contains uses equals.
            return !isHost && !TextUtils.isEmpty(host) && !participants.contains(host);
        }

        /** A meeting without a password, or whose lock was lifted by a right password. */
        public boolean isUnlocked() {
            return !locked;
        }
    }

    /** A meeting the user joined, kept in the list saved to ".jmeeting.dat". */
    public static class JoinedMeeting implements Serializable {
        /**
         * No serialVersionUID is declared, so changing the fields of this class stops a list saved
         * earlier from deserializing.
         */
        public String meetingId;
        public String meetingName;
        public String displayName;
        public long joinedTime;

        /**
         * Java deserialization does not run this constructor, so a saved entry keeps its stored
         * joinedTime instead of a new one.
         */
        public JoinedMeeting(String displayName, ScheduledMeeting meeting) {
            this.displayName = displayName;
            this.meetingId = meeting.meetingId;
            // An untitled meeting is listed under its id.
            this.meetingName = TextUtils.isEmpty(meeting.title) ? meeting.meetingId : meeting.title;
            this.joinedTime = System.currentTimeMillis();
        }
    }

    /** A recording on the server. */
    public static class RecordingInfo {
        public String id;
        public String recordingId;
        public String conferenceId;
        public String fileName;
        public String name;
        public String path;
        public long time;

        public RecordingInfo(MocaSettings.MOCA_RECORDING record) {
            this.id = record.id;
            // The server knows a recording by its recaid (id), also in a delete and its answer.
            this.recordingId = record.id;
            this.conferenceId = record.callId;
            this.fileName = record.guid;
            this.path = record.url;
            // An untagged recording is named by its call id.
            this.name = TextUtils.isEmpty(record.tag) ? record.callId : record.tag;
            this.time = TritonUtil.parseUtcTimestamp(record.startTime, -1);
        }
    }

    /** A participant of a call or a breakout room. */
    public static class Participant {
        public String id;
        public String name;
        public String displayName;
        public String label;
        public String status;
        public String breakoutId;
        public String pendingInvite;
        public int index;
        public int unreadCount;
        public boolean selected;
        public boolean muted;
        public boolean remoteMuted;
        public boolean unmuted;
        public boolean locked;
        public final ArrayList<String> mediaTypes = new ArrayList<>();
        public final ArrayList<String> devices = new ArrayList<>();

        public Participant() {
        }

        public Participant(String id) {
            // Until a real name is known, every name field shows the id.
            this.id = this.name = this.displayName = this.label = id;
        }

        /** Adds (on) or removes (off) a media type such as "video". */
        public void updateMediaTag(boolean on, String mediaType) {
            // A media type is added once, and removing one that is not present does nothing.
            if (on && !mediaTypes.contains(mediaType))
                mediaTypes.add(mediaType);
            else if (!on)
                mediaTypes.remove(mediaType);
        }
    }

    /** What a breakout room is: its main conference, id, title, owner and duration in minutes. */
    public static class ParticipantInfo {
        public String mainConfId;
        public String breakoutId;
        public String title;
        public String ownerId;
        public String stateText;
        public String durationText;
        public String participantsText;
        public int duration;
        public boolean owner;
        public boolean isActive;

        public ParticipantInfo() {
        }

        /** A room of call mainConfId made by ownerId; the user owns the rooms the user makes. */
        public ParticipantInfo(String mainConfId, String breakoutId, String title, String ownerId, int duration) {
            this.mainConfId = mainConfId;
            this.breakoutId = breakoutId;
            this.title = title;
            this.ownerId = ownerId;
            this.duration = duration;
            // owner is true when MainActivity.isSelf recognises ownerId as the signed-in user.
            this.owner = MainActivity.isSelf(ownerId);
        }
    }

    /** The state of one call, conference or whiteboard call, and of its breakout rooms. */
    public static class MeetingState {
        public String topic;
        public String meetingId;
        public String conferenceId;
        public String displayName;
        public String peerId;
        public String sessionId;
        public String groupId;
        public String ownerId;
        public String ownerName;
        public String role = "";
        public String activeBreakoutId = "";
        public String lastStatus;
        public String videoMode = "";
        public String videoDirection = "";
        public String mediaDirection;
        public String activityMode = "";
        public String audioEvent;
        public String videoEvent;
        public String spotlightUser;
        public String presenterName;
        public String privateAudioRequester;
        public String privateUserId;
        public String recordingStatus = "";
        public String screenShareUrl;
        public String presentationUrl;
        public String shareUserId;
        public String shareStatus;
        public String docShareId;
        public String wbId;
        public CallStatus callStatus = CallStatus.None;
        public CallStatus shareState = CallStatus.None;
        public MediaType mediaType = MediaType.Audio;
        public VideoAction videoAction = VideoAction.None;
        public Channel channel;
        public long connectedAt = -1;
        public long startTime = -1;
        public int selfMuteResult = -1;
        public int chatCount;
        public int whiteboardCount;
        public int fileCount;
        public int docShareCount;
        public int screenShareCount;
        public boolean isGroup;
        public boolean isConference;
        public boolean isScheduled;
        public boolean isOwner;
        public boolean ownerMeeting;
        public boolean hostedHere;
        public boolean hasHost;
        public boolean finished;
        public boolean minimized;
        public boolean connecting;
        public boolean reconnecting;
        public boolean reconnectFailed;
        public boolean retryPending;
        public boolean waitingForLobby;
        public boolean hold;
        public boolean localHold;
        public boolean remoteHold;
        public boolean selfMuted;
        public boolean mutedByHost;
        public boolean speakerOn;
        public boolean recording;
        public boolean recvOnly;
        public boolean videoEnabled;
        public boolean videoPaused;
        public ArrayList<Participant> participants = new ArrayList<>();
        public final ArrayList<MeetingSession> sessions = new ArrayList<>();
        public final ArrayList<String> privateChatUsers = new ArrayList<>();
        public final ArrayList<String> enabledFeatures = new ArrayList<>();
        public final ArrayList<ContentItem> contentItems = new ArrayList<>();
        public final MocaSettings.VideoLayoutInfo layoutInfo = new MocaSettings.VideoLayoutInfo();

        public boolean isVideoCall() {
            return mediaType == MediaType.Video;
        }

        public boolean isWhiteboard() {
            return mediaType == MediaType.WB;
        }

        public boolean isMediaCall() {
            return mediaType != MediaType.WB;
        }

        public boolean isConnected() {
            return callStatus == CallStatus.Connected;
        }

        /** Ringing, connecting or connected. */
        public boolean isCallActive() {
            return callStatus == CallStatus.Incoming || callStatus == CallStatus.Connecting || callStatus == CallStatus.Connected;
        }

        public boolean isCallConnected() {
            return isConnected() && !connecting && !reconnecting;
        }

        public boolean isOwnerCall() {
            return isOwner;
        }

        public boolean isRecordingOn() {
            return recording;
        }

        /** Remembers a host and title from the meeting list: who owns the call (a meeting with an owner) and what it is called. */
        public void applyMeetingInfo(String host, String title) {
            this.ownerId = host;
            this.ownerMeeting = !TextUtils.isEmpty(host);
            if (!TextUtils.isEmpty(title))
                this.displayName = title;
            this.isOwner = MainActivity.isSelf(host);
        }

        public Participant findParticipant(String id) {
            for (Participant p : participants)
                if (p.id != null && p.id.equals(id))
                    return p;
            return null;
        }

        /** A participant's join, leave or reject: a join adds the participant once (leavers are removed by the caller). */
        public void addParticipantEvent(String id, String event) {
            // Only "joined" changes the list. Any other event, and a repeated join, leave it as it
            // is.
            if ("joined".equals(event) && findParticipant(id) == null)
                participants.add(new Participant(id));
        }

        /** Sets a participant's mute; false when the participant is unknown or already in that state. */
        public boolean setMuted(String id, boolean muted) {
            final Participant p = findParticipant(id);
            if (p == null || p.muted == muted)
                return false;
            // remoteMuted and unmuted change together with muted, so after a change unmuted is
            // always the inverse of muted.
            p.muted = muted;
            p.remoteMuted = muted;
            p.unmuted = !muted;
            return true;
        }

        public void setSpeaking(String id) {
        }

        /** Starts or stops a participant's media, e.g. "video" when its session started; a participant whose media starts is in the call. */
        public void updateSessionState(String id, String mediaType, boolean started) {
            if (started && !TextUtils.isEmpty(id))
                addParticipantEvent(id, "joined");
            final Participant p = findParticipant(id);
            if (p != null && !TextUtils.isEmpty(mediaType))
                p.updateMediaTag(started, mediaType);
        }

        /** Remembers the private audio request of one participant, or clears it when it ends; accepted, it is the private call. */
        public void setPrivateAudioState(String id, SignalType signal) {
            // Worked states: Request from "u1" sets the requester to "u1" and keeps privateUserId.
            // Accept from "u1" sets both to "u1". End clears both.
            privateAudioRequester = signal == SignalType.End ? null : id;
            if (signal != SignalType.Request)
                privateUserId = signal == SignalType.Accept ? id : null;
        }

        public MeetingSession findSession(String breakoutId) {
            for (MeetingSession s : sessions)
                if (s.info.breakoutId != null && s.info.breakoutId.equals(breakoutId))
                    return s;
            return null;
        }

        /**
         * Moves a participant in or out of a breakout room: "moveTo" (or "waiting", placed in a room
         * being created) puts the participant in the room (marked with the status in the main call),
         * "moveFrom", "leave" and "end" take it out again.
         */
        public void setParticipantStatus(String breakoutId, String participantId, String status) {
            // A status in neither set leaves both the main participant and the room's list
            // unchanged.
            final boolean in = "moveTo".equals(status) || "waiting".equals(status);
            final boolean out = "moveFrom".equals(status) || "leave".equals(status) || "end".equals(status);
            final Participant main = findParticipant(participantId);
            if (main != null && (in || out)) {
                // Taking a participant out clears both status and breakoutId on the main call's
                // entry.
                main.status = in ? status : null;
                main.breakoutId = in ? breakoutId : null;
            }
            // The main call's entry is updated even when no room has this breakoutId.
            final MeetingSession session = findSession(breakoutId);
            if (session == null)
                return;
            final Participant p = session.findParticipant(participantId);
            // Moving in adds a participant only once, and moving out removes the participant only
            // when listed.
            if (in && p == null)
                session.participants.add(new Participant(participantId));
            else if (out && p != null)
                session.participants.remove(p);
        }

        /** Removes the presentation (document share) with this id from the call's open content. */
        public void removePresentation(String id) {
            for (int i = 0; i < contentItems.size(); i++) {
                if (contentItems.get(i).id != null && contentItems.get(i).id.equals(id)) {
                    // Returning right after the removal means the shifted indexes are never
                    // walked. Only the first item with this id goes, and a null id matches
                    // nothing.
                    contentItems.remove(i);
                    return;
                }
            }
        }

        public boolean hasActiveSession() {
            // The whole list is built only to test its size.
            return getActiveSessions().size() != 0;
        }

        /** Rooms that are running. */
        public ArrayList<MeetingSession> getActiveSessions() {
            ArrayList<MeetingSession> list = new ArrayList<>();
            for (MeetingSession s : sessions)
                if (s.isActive())
                    list.add(s);
            return list;
        }

        /** Running rooms the user owns. */
        public ArrayList<MeetingSession> getHostSessions() {
            ArrayList<MeetingSession> list = new ArrayList<>();
            for (MeetingSession s : sessions)
                if (s.isActive() && s.info.owner)
                    list.add(s);
            return list;
        }

        /** The title of the room the user is in, or "" in the main call. */
        public String getHostSessionName() {
            // An empty activeBreakoutId finds a room only when some room has an empty id, so the
            // main call normally gives "".
            final MeetingSession s = findSession(activeBreakoutId);
            return s == null ? "" : s.info.title;
        }

        /** The id the SDK knows this call by: "main_room" while in a breakout room when asked for. */
        public String getSessionId(boolean withBreakout) {
            // With meetingId "m1" and activeBreakoutId "b2", true gives "m1_b2", the same shape
            // MeetingSession.create uses for topic. An empty activeBreakoutId always gives "m1".
            return withBreakout && !TextUtils.isEmpty(activeBreakoutId) ? meetingId + "_" + activeBreakoutId : meetingId;
        }

        /** Counts the unread chat, file and document messages of this meeting's conversation. */
        public void refreshCounts() {
            chatCount = fileCount = docShareCount = 0;
            // The counts are zeroed first, so a missing conversation reports 0 for all three.
            // whiteboardCount and screenShareCount are not touched here.
            final ChatGroup group = ChatManager.getInstance().findConversation(ChatManager.toGroupId(meetingId));
            if (group == null)
                return;
            for (ChatMessage m : group.messages) {
                // Read messages are skipped, so these are unread counts only.
                if (m.read)
                    continue;
                // DocShare is tested before hasFileContent because hasFileContent also answers
                // true for DocShare. With the two tests swapped, every document would be counted
                // as a file.
                if (m.isDocShare())
                    docShareCount++;
                else if (m.hasFileContent())
                    fileCount++;
                else
                    chatCount++;
            }
        }

        /**
         * The user opened a view of the meeting ("im" chat, "ft" files, "ds" documents, "wb"
         * whiteboard, "ss" screen share); opening one reads what it shows, so its count drops to 0.
         */
        public void setOpened(boolean open, String view) {
            // Closing a view changes nothing; only opening one marks messages read.
            if (!open)
                return;
            final ChatGroup group = ChatManager.getInstance().findConversation(ChatManager.toGroupId(meetingId));
            if (group != null) {
                for (ChatMessage m : group.messages) {
                    final boolean doc = m.isDocShare();
                    // As in refreshCounts, documents are taken out of the file set first, so each
                    // message belongs to exactly one of the three views.
                    final boolean file = !doc && m.hasFileContent();
                    // && binds tighter than ||, so this reads as three alternatives: plain
                    // messages for "im", files for "ft" and documents for "ds". Info rows count as
                    // plain messages.
                    if ("im".equals(view) && !doc && !file || "ft".equals(view) && file || "ds".equals(view) && doc)
                        m.read = true;
                }
            }
            if ("wb".equals(view))
                whiteboardCount = 0;
            if ("ss".equals(view))
                screenShareCount = 0;
            // Recounted after marking, so the three counts match the flags just set.
            refreshCounts();
        }

        /** Clears the per-join state before a join: connect time, mute and share. */
        public void refreshState() {
            // Participants, call status, media type and the message counts are kept; only the
            // per-join fields are reset.
            connectedAt = -1;
            selfMuteResult = -1;
            selfMuted = false;
            hold = localHold = remoteHold = false;
            shareState = CallStatus.None;
            finished = false;
        }

        /** Turns a share (for "ss", screen share) on or off. */
        public void updateSharing(boolean on, String type) {
            // Only "ss" is tracked, and other types change nothing. Turning it off sets End, not
            // None.
            if ("ss".equals(type))
                shareState = on ? CallStatus.Connected : CallStatus.End;
        }

        /** The handle a share join of this call goes to: the call, or its breakout room when asked for. */
        public String toJoinParams(boolean withBreakout) {
            return getSessionId(withBreakout);
        }

        /** A private chat with this user is open: the drawer lists it. */
        public void markChatOpened(String userId) {
            // Empty ids and duplicates are ignored, so each user appears once, in the order the
            // chats were first opened.
            if (!TextUtils.isEmpty(userId) && !privateChatUsers.contains(userId))
                privateChatUsers.add(userId);
        }

        /** The user is muted, so no private audio can start (the user has to unmute first). */
        public boolean isSelfMuted() {
            return selfMuted || mutedByHost;
        }
    }

    /** A breakout room of a call: what it is (info) and who is in it. */
    public static class MeetingSession extends MeetingState {
        public ParticipantInfo info = new ParticipantInfo();

        /** A room of call mainConfId; members start in it. */
        public static MeetingSession create(String mainConfId, String breakoutId, String title, String owner, int duration,
                                            boolean isOwner, List<String> members) {
            MeetingSession s = new MeetingSession();
            s.info.mainConfId = mainConfId;
            s.info.breakoutId = breakoutId;
            s.info.title = title;
            s.info.ownerId = owner;
            // isOwner is stored in info.owner only, and the inherited isOwner field stays false.
            s.info.owner = isOwner;
            s.info.duration = duration;
            // The room's conferenceId and meetingId are those of the main conference. Only topic,
            // mainConfId + "_" + breakoutId, tells rooms apart.
            s.conferenceId = mainConfId;
            s.meetingId = mainConfId;
            s.topic = mainConfId + "_" + breakoutId;
            s.displayName = title;
            // Members start listed, but callStatus stays None, so the room is not active until its
            // status becomes Connected.
            if (members != null)
                for (String m : members)
                    s.participants.add(new Participant(m));
            return s;
        }

        public boolean isActive() {
            return callStatus == CallStatus.Connected;
        }

        public boolean hasOtherParticipants() {
            for (Participant p : participants)
                if (!MainActivity.isSelf(p.id))
                    return true;
            return false;
        }

        /** A member who joins the room is listed in it. */
        public void setJoined(String id, boolean joined) {
            // joined false changes nothing.
            if (joined)
                addParticipantEvent(id, "joined");
        }

        public void markParticipantLeft(String id, boolean left) {
        }

        public void setMoveTarget(String id, boolean moveTo) {
        }
    }

    /** A named caller of a ringing call. */
    public static class Channel {
        public String callerName;
    }

    /** The options of the user's next meeting join and the profile the settings show. */
    public static class MeetingOptions implements Serializable {
        /**
         * Serializable with a derived serialVersionUID, so any field change stops previously saved
         * options from reading back.
         */
        public String meetingId;
        public String nickname;
        public String personalMeetingId;
        public String photoUrl;
        public boolean videoOn;
        public boolean userAudio;
        public boolean userVideo;
        public boolean callAudio;
        public boolean callVideo;
        public boolean usePmi;
        public boolean selfAllowJoin;
        public boolean selfRecord;
    }

    /** One row of a settings list. */
    public static class SettingItem {
        public String key;
        public String title;
        public String value;
        public String moreText;
        public ItemType type;
        public boolean checked;
        public boolean showLeftIcon;
        public boolean showRightIcon;
        public boolean hasMoreText;

        public SettingItem(String key, String title, ItemType type) {
            this.key = key;
            this.title = title;
            this.type = type;
        }

        public SettingItem(String key, String title, ItemType type, boolean showRightIcon) {
            // Each wider constructor chains to a narrower one, and any field it does not take
            // stays null or false.
            this(key, title, type);
            this.showRightIcon = showRightIcon;
        }

        public SettingItem(String key, String title, ItemType type, boolean showRightIcon, String moreText, boolean hasMoreText) {
            this(key, title, type, showRightIcon);
            this.moreText = moreText;
            this.hasMoreText = hasMoreText;
        }

        public SettingItem(String key, String title, String value, ItemType type, boolean showRightIcon, boolean showLeftIcon) {
            this(key, title, type, showRightIcon);
            this.value = value;
            this.showLeftIcon = showLeftIcon;
        }
    }

    public static class UserAccount {
        public String userId;
        public String alias;
        public boolean useAlias;
    }

    /** A picked file before it is sent: where it is, its kind and its caption. */
    public static class MessageGroup {
        public String key;
        public String path;
        public String caption;
        public FileType type = FileType.None;
        public boolean scribbling;
    }

    /** A file being copied into the app's folders. */
    public static class ContactInfo {
        public String path;
        public String key;
        public String sourcePath;
        public String targetPath;
        public FileType fileType = FileType.None;
        /**
         * fileType and type are separate fields, and both start as None.
         */
        public FileType type = FileType.None;
        public boolean image;
        public boolean last;
        public boolean needsProcessing;
        public boolean copied;
    }

    /** An item the media viewer or a document share shows. */
    public static class ContentItem {
        public String id;
        public String text;
        public String senderId;
        public String senderName;
        public String conferenceId;
        public String filePath;
        public ContentType contentType = ContentType.None;
        public long time;
        public int currentSlide;
        public int selectedIndex;
        public ArrayList<Recipient> items = new ArrayList<>();
    }

    /** One file of a content item, e.g. a slide. */
    public static class Recipient {
        public String id;
        public String name;
        public String path;
        public String conferenceId;
        public String meetingId;
        public String sessionId;
        public long timestamp;
        public boolean isFavorite;
        public boolean hasScribble;
    }

    public static class MeetingDetails {
        public String ownerId;
        public String hostName;
    }

    public static class NameValue {
        public String source;
        public String thumbnail;
    }

    public static class ConferenceEntry {
        public String id;
    }

    /** A text label placed on a picture: its id, link, text and whether it shows. */
    public static class SharedLink {
        public String id;
        public String url;
        public String text;
        public boolean visible;

        public SharedLink(String id, String url, String text, boolean visible) {
            this.id = id;
            this.url = url;
            this.text = text;
            this.visible = visible;
        }
    }
}
