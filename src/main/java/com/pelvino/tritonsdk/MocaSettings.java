/*
 * Holds the data holders and enums for privacy, profile, notification, subscription, video layout,
 * location and usage-count settings, nested as static members of a class that cannot be
 * instantiated. Several holders fill themselves from a HashMap<String, String> with lower-case
 * keys through parse or set, and copy from a peer instance through set, so one instance can be
 * updated in place. Title-bearing enums are looked up by comparing their titles. The notification
 * holder and the two my-status enums turn stored integers into constants by ordinal position, so
 * the declaration order of those enums is part of the data format.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MocaSettings {

    private static final String TAG = "MocaSettings";

    /**
     * Private, so the class serves only as a namespace for the nested types.
     */
    private MocaSettings() {}

    /**
     * Privacy choices per feature, with defaults of MY_CONTACTS except for messagingAndCalls.
     * parse and set overwrite the five enum fields, and isValid checks them against the
     * combinations each feature accepts.
     */
    public static class MOCA_PRIVACY {
        public MOCA_PRIVACY_TYPE lastseen = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE profilePicture = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE statusMessage = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE myStatus = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE messagingAndCalls = MOCA_PRIVACY_TYPE.EVERYONE;
        public List<String> myStatusOnlyContacts = new ArrayList<String>();
        public List<String> myStatusExcludeContacts = new ArrayList<String>();

        /**
         * Walks MOCA_PRIVACY_TYPE.values() and compares each title without regard to case, so
         * "NoBody" yields NOBODY. A null or empty type, or an unknown one such as "friends",
         * returns retVal unchanged. Any exception inside is swallowed and also yields retVal.
         */
        public MOCA_PRIVACY_TYPE get(final String type, final MOCA_PRIVACY_TYPE retVal) {
            try {
                if (TextUtils.isEmpty(type) == false) {
                    for (MOCA_PRIVACY_TYPE temp : MOCA_PRIVACY_TYPE.values()) {
                        if (temp.getTitle().equalsIgnoreCase(type)) {
                            return temp;
                        }
                    }
                }

            } catch (final Exception ex) {}
            return retVal;
        }

        /**
         * Each field accepts only its own subset of values. For example, lastseen may be
         * MY_CONTACTS or NOBODY, so EVERYONE makes this return false, and myStatus rejects NOBODY.
         * The first disallowed field ends the check.
         */
        public boolean isValid() {
            switch (lastseen) {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (profilePicture) {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (statusMessage) {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (myStatus) {
                case MY_CONTACTS:
                case ONLY_SELECTED_CONTACTS:
                case EXCLUDE_SELECTED_CONTACTS:
                    break;
                default:
                    return false;
            }
            switch (messagingAndCalls) {
                case MY_CONTACTS:
                case NOTIFY:
                case EVERYONE:
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Keys are read in lower case. A missing key gives null, which get treats as empty, so
         * that field keeps its current value. info itself must not be null.
         */
        public void parse(HashMap<String, String> info) {
            lastseen = get(info.get("lastseen"), lastseen);
            profilePicture = get(info.get("profilepicture"), profilePicture);
            statusMessage = get(info.get("statusmessage"), statusMessage);
            myStatus = get(info.get("mystatus"), myStatus);
            messagingAndCalls = get(info.get("messagingandcalls"), messagingAndCalls);
        }

        /**
         * Copies only the five enum fields. myStatusOnlyContacts and myStatusExcludeContacts keep
         * this instance's lists and contents.
         */
        public void set(MOCA_PRIVACY info) {
            lastseen = info.lastseen;
            profilePicture = info.profilePicture;
            statusMessage = info.statusMessage;
            myStatus = info.myStatus;
            messagingAndCalls = info.messagingAndCalls;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Timestamped debug record whose when is captured once, at construction.
     */
    public static class DebugInfo {
        public String id = "";
        public String type = "";
        public String value = "";
        public String extra = "";
        public int indicator = 0;
        public long when = System.currentTimeMillis();

        public DebugInfo(){}
        /**
         * An empty or null id falls back to when as a decimal string, e.g. when 1500 gives id
         * "1500". type, value and extra are stored as given, nulls included.
         */
        public DebugInfo(String id, String type, String value, String extra) {
            this.id = TextUtils.isEmpty(id) ? when + "" : id;
            this.type = type;
            this.value = value;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Each constant carries a lower-case title used as its wire value.
     */
    public enum MocaInitUrlType {
        None("none"),
        AllContacts("allcontacts"),
        SyncContacts("synccontacts"),
        ReloadContacts("reloadcontacts"),
        P2pIms("p2pims"),
        AllGroupsAndGroupContact("allgroupsandgroupcontact"),
        GroupIms("groupims"),
        RecentIms("recentims");

        private final String title;

        MocaInitUrlType(String title) {
            this.title = title;
        }

        /**
         * Compares with case-sensitive equals, so "allcontacts" gives AllContacts but
         * "AllContacts" gives None. Empty, null or unmatched input also gives None.
         */
        public static MocaInitUrlType get(String value) {
            if( TextUtils.isEmpty(value)==false){
                for (MocaInitUrlType temp : MocaInitUrlType.values()) {
                    if (value.equals(temp.getDisplay())) {
                        return temp;
                    }
                }
            }
            return None;
        }

        public String getDisplay() {
            return title;
        }
    }

    public static class PhoneInfo {
        public String type;
        public String number;

        public PhoneInfo(String type, String number){
            this.type = type;
            this.number = number;
        }

        /**
         * Both type and number must be exactly equal. This instance's type and number must be
         * non-null, or equals throws NullPointerException.
         */
        public boolean isMatch(PhoneInfo info){
            return type.equals(info.type) && number.equals(info.number);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class VisualVoicemail {
        public String primaryId = "";
        public String messageId = "";
        public String fromUser = "";
        public String fromDisplayName = "";
        public String toDisplayName = "";
        public String toUser = "";
        public long time = -1;
        public int duration = 0;
        public boolean isRead = false;

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SpecialDialPlan {
        public String primaryId;
        public String dialNumber;
        public String description;
        public boolean useMobile;

        /**
         * primaryId and dialNumber both come from the "number" key. useMobile is true only when
         * lowerCaseOrEmpty of "usemobile" equals "true", so a missing key leaves it false.
         */
        public static SpecialDialPlan parse(HashMap<String, String> info) {
            SpecialDialPlan retVal = new SpecialDialPlan();
            retVal.primaryId = info.get("number");
            retVal.dialNumber = info.get("number");
            retVal.description = info.get("description");
            retVal.useMobile = TritonUtil.lowerCaseOrEmpty(info.get("usemobile")).equals("true");
            return retVal;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * numbers keeps phones in insertion order without type-and-number duplicates, as long as
     * entries are added through add.
     */
    public static class PersonalContact {
        public String id = "";
        public String displayName = "";

        public List<PhoneInfo> numbers = new ArrayList<PhoneInfo>();

        /**
         * Linear scan with isMatch. A phone equal in both type and number to an existing entry is
         * dropped, and the first one added is kept.
         */
        public void add(PhoneInfo phone){
            for(int i=0; i<numbers.size(); i++){
                if(numbers.get(i).isMatch(phone)){
                    return;
                }
            }
            numbers.add(phone);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class ProfileDetail {
        /**
         * Identity strings default to empty, never null, and the map-based set keeps them non-null
         * through nullToEmpty.
         */
        public String extnId = "";
        public String displayName = "";
        public String mobile = "";
        public String email = "";
        public String did = "";

        /**
         * File-transfer and group-chat limits. These defaults stay in place until a map supplies a
         * parsable value.
         */
        public int maxFtSizeInMb = 15;
        public int maxFtPerSelect = 25;
        public int maxFtValidDays = 7;
        public int maxGroupChatParties = 1024;

        public boolean isPstnEnabled = false;
        public boolean isVoicemailEnabled = false;
        public boolean isDepositVoicemailEnabled = false;
        
        public boolean isCallerIdBlocked = false;

        public ProfileDetail(){}
        /**
         * Copies through set(ProfileDetail), so maxGroupChatParties keeps its default of 1024
         * instead of src's value.
         */
        public ProfileDetail(ProfileDetail src){
            set(src);
        }

        /**
         * Clears the identity strings and three of the flags, and restores maxFtSizeInMb and
         * maxFtPerSelect to their defaults. isDepositVoicemailEnabled, maxFtValidDays and
         * maxGroupChatParties keep their current values.
         */
        public void reset() {
            isPstnEnabled = false;
            isVoicemailEnabled = false;
            isCallerIdBlocked = false;
            extnId = "";
            displayName = "";
            mobile = "";
            email = "";
            did = "";
            maxFtSizeInMb = 15;
            maxFtPerSelect = 25;
        }

        /**
         * Copies every field except maxGroupChatParties.
         */
        public void set(ProfileDetail src) {
            isPstnEnabled = src.isPstnEnabled;
            isVoicemailEnabled = src.isVoicemailEnabled;
            isDepositVoicemailEnabled = src.isDepositVoicemailEnabled;
            isCallerIdBlocked = src.isCallerIdBlocked;
            extnId = src.extnId;
            displayName = src.displayName;
            mobile = src.mobile;
            email = src.email;
            did = src.did;
            maxFtSizeInMb = src.maxFtSizeInMb;
            maxFtPerSelect = src.maxFtPerSelect;
            maxFtValidDays = src.maxFtValidDays;
        }

        /**
         * Overwrites every field. Each flag passes false to parseBool, and each string goes
         * through nullToEmpty so a missing key becomes "". The numeric limits pass their current
         * value to parseInt.
         */
        public void set(HashMap<String, String> info) {
            isPstnEnabled = TritonUtil.parseBool(info.get("ispstn"), false);
            isVoicemailEnabled = TritonUtil.parseBool(info.get("voicemail"), false);
            isDepositVoicemailEnabled = TritonUtil.parseBool(info.get("depositvoicemail"), false);
            isCallerIdBlocked = TritonUtil.parseBool(info.get("callerid_block"), false);
            extnId = TritonUtil.nullToEmpty(info.get("extn"));
            displayName = TritonUtil.nullToEmpty(info.get("dispname"));
            mobile = TritonUtil.nullToEmpty(info.get("mobile"));
            email = TritonUtil.nullToEmpty(info.get("email"));
            did = TritonUtil.nullToEmpty(info.get("did"));
            // The size is lower-cased and "mb" is stripped before parsing, so "20MB" becomes
            // "20mb", then "20", then 20.
            maxFtSizeInMb = TritonUtil.parseInt(TritonUtil.lowerCaseOrEmpty(info.get("ftsize")).replace("mb", ""), maxFtSizeInMb);
            maxFtPerSelect = TritonUtil.parseInt(info.get("ftcount"), maxFtPerSelect);
            maxFtValidDays = TritonUtil.parseInt(info.get("ftdays"), maxFtValidDays);
            this.maxGroupChatParties = TritonUtil.parseInt(info.get("chatparties"), this.maxGroupChatParties);
        }

        /**
         * Updates only the three file-transfer limits and leaves identity, flags and
         * maxGroupChatParties untouched. Each limit passes its current value to parseInt.
         */
        public void parse(HashMap<String, String> info) {
            maxFtSizeInMb = TritonUtil.parseInt(TritonUtil.lowerCaseOrEmpty(info.get("ftsize")).replace("mb", ""), maxFtSizeInMb);
            maxFtPerSelect = TritonUtil.parseInt(info.get("ftcount"), maxFtPerSelect);
            maxFtValidDays = TritonUtil.parseInt(info.get("ftdays"), maxFtValidDays);
        }


        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Plain call-log record. The times are kept as strings exactly as received.
     */
    public static class MOCA_CALL_LOG {
        public boolean isLive;
        public boolean isMeeting;

        public String callId;
        public String mtCallType;
        public String moCallType;
        public String sessionType;
        public String fromUser;
        public String toUser;
        public String startTime;
        public String endTime;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A user's position, with coordinates kept as strings.
     */
    public static class MOCA_LOCATION {
        public String user;
        public String latitude;
        public String longitude;
        public String userId;

        /**
         * Compares plain strings, not numbers. "0.0"/"0.0" and "0.000000"/"0.000000" are rejected,
         * but "0"/"0" or a mixed pair such as "0.0"/"0.000000" passes. Empty or null coordinates
         * are rejected.
         */
        public static boolean isValid(String latitude, String longitude) {
            if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
                return false;
            }

            if ((latitude.equals("0.0") && longitude.equals("0.0")) ||
                (latitude.equals("0.000000") && longitude.equals("0.000000"))) {
                return false;
            }

            return true;
        }

        /**
         * Also requires a non-empty user before checking coordinates.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(user)) {
                return false;
            }
            return MOCA_LOCATION.isValid(latitude, longitude);
        }

        /**
         * Fills userId only when it is empty, as user + "_" + md5Hex(tenant). The reassignment of
         * tenant is local to this call. An existing userId is never overwritten.
         */
        public void normalize(String tenant) {
            if (TextUtils.isEmpty(userId)) {
                tenant = TritonUtil.md5Hex(tenant);
                userId = user + "_" + tenant;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Recording metadata. duration is the only numeric field, and timestamps are strings.
     */
    public static class MOCA_RECORDING {
        public String primaryId;
        public String id;
        public String tenantId;
        public String guid;
        public String callId;
        public String type;
        public String av;

        public String tag;

        public String url;
        public long duration;

        public String startTime;
        public String endTime;
        public String lastModified;

        public String recordedBy;
        public String recordedByDisplayName;

        public String status;
        public boolean isDeleted;

        @Override
        public String toString() {
            return "";
        }
    }
    
    /**
     * Whiteboard session key data. isGroup tells whether id refers to a group.
     */
    public static class MocaWbSession {
        public String id;
        public boolean isGroup;
        public String user;

        public MocaWbSession(String id, boolean isGroup, String user){
            this.id = id; this.isGroup = isGroup; this.user = user;
        }

        /**
         * With an empty or null gid the key is "sid_c" + user, so user "u1" gives "sid_cu1".
         * Otherwise it is "sid_g" + gid, so gid "g7" gives "sid_gg7" and user is ignored.
         */
        public static String GUID(String gid, String user){
            return TextUtils.isEmpty(gid) ? "sid_c" + user : "sid_g" + gid;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Device, app and network details. All fields start null and when starts at 0.
     */
    public static class ClientInfo {
        public String id;
        public String user;

        public String os;
        public String versionName;
        public String versionCode;
        public String osVersionName;
        public String osVersionCode;
        public String ram;
        public String clockSpeed;
        public String maker;
        public String model;
        public String display;

        public String nwType;
        public String nwOperator;
        public String nwIp;
        public long when;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Current video layout. The screen size is held as strings, and rectangles is owned by this
     * instance and refilled in place by set.
     */
    public static class VideoLayoutInfo {
        public String layout = "";
        public String screenWidth = "";
        public String screenHeight = "";
        public boolean hasNextScreen = false;
        public boolean hasPreviousScreen = false;
        public List<VideoRect> rectangles = new ArrayList<VideoRect>();

        public VideoLayoutInfo(){}

        /**
         * Tries MocaXmlParser.parseVideoLayout first. Only when that yields an empty layout does
         * it fall back to the response map for layout and to width and height tags in info. The
         * screen flags are true whenever their key is present, whatever its value. Rectangles come
         * only from parseVideoLayout.
         */
        public static VideoLayoutInfo parser(HashMap<String, String> response, final String info) {
            VideoLayoutInfo retVal = MocaXmlParser.parseVideoLayout(info);
            if (TextUtils.isEmpty(retVal.layout)) {
                retVal.layout = response.get("layout");
                retVal.screenWidth = MocaXmlParser.getTagContent(info, "width");
                retVal.screenHeight = MocaXmlParser.getTagContent(info, "height");
                retVal.hasNextScreen = response.containsKey("nextscreenpresent");
                retVal.hasPreviousScreen = response.containsKey("previousscreenpresent");
            }
            return retVal;
        }

        /**
         * Clears rectangles in place, so the same list object is kept.
         */
        public void reset(){
            layout = "";
            screenHeight = "";
            screenWidth = "";
            hasPreviousScreen = false;
            hasNextScreen = false;
            rectangles.clear();
        }

        /**
         * A null argument resets this instance. Otherwise the rectangle list is cleared and
         * refilled, so this instance keeps its own list while sharing the VideoRect elements with
         * info.
         */
        public void set(VideoLayoutInfo info){
            if(info != null) {
                this.layout = info.layout;
                this.screenWidth = info.screenWidth;
                this.screenHeight = info.screenHeight;
                this.hasNextScreen = info.hasNextScreen;
                this.hasPreviousScreen = info.hasPreviousScreen;
                this.rectangles.clear();
                this.rectangles.addAll(info.rectangles);
            }
            else{
                reset();
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * One participant's tile. Coordinates and size stay -1 until assigned.
     */
    public static class VideoRect {
        public String user = "";
        public int ssrc;
        public int x = -1;
        public int y = -1;
        public int width = -1;
        public int height = -1;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Ordinal order is significant because parse maps an integer to values()[n].
     */
    public enum MOCA_MYSTATUS_MORE_INFO_TYPE {
        None,
        All,
        View,
        Like,
        Dislike,
        LikeOrDislike;

        /**
         * val is turned into text first, so null becomes "null", fails to parse and yields None.
         * "2" gives View, and "6" is past the last index 5, so it also gives None.
         */
        public static MOCA_MYSTATUS_MORE_INFO_TYPE parse(final Object val) {
            int retval = TritonUtil.parseInt(val + "", -1);
            if (retval != -1) {
                MOCA_MYSTATUS_MORE_INFO_TYPE[] temps = MOCA_MYSTATUS_MORE_INFO_TYPE.values();
                if (retval < temps.length) {
                    return temps[retval];
                }
            }
            return MOCA_MYSTATUS_MORE_INFO_TYPE.None;
        }
    }

    /**
     * Same ordinal mapping as the more-info enum: 0 None, 1 Text, 2 Image, 3 Video.
     */
    public enum MOCA_MYSTATUS_TYPE {
        None,
        Text,
        Image,
        Video;

        /**
         * "3" gives Video, while "4" or unparsable text gives None.
         */
        public static MOCA_MYSTATUS_TYPE parse(final Object val){
            int retval = TritonUtil.parseInt(val + "", -1);
            if(retval !=-1){
                MOCA_MYSTATUS_TYPE[] temps = MOCA_MYSTATUS_TYPE.values();
                if(retval<temps.length){
                    return temps[retval];
                }
            }
            return MOCA_MYSTATUS_TYPE.None;
        }
    }

    /**
     * Subscription record. -1 marks an unknown date or validity, and status and syncStatus are not
     * read from the map by parse.
     */
    public static class MOCA_SUBSCRIBE {
        public String transactionId = "";
        public String featureType = "";
        public long activationDate = -1;
        public long expiryDate = -1;
        public int validity = -1;
        public MOCA_PURCHASE_RESULT status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
        public MOCA_SYNC_STATE syncStatus = MOCA_SYNC_STATE.None;
        public String remarks = "";

        /**
         * Text fields pass through nonEmptyOrEmpty. Dates are read with parseUtcTimestamp and fall
         * back to -1, and validity falls back to -1.
         */
        public static MOCA_SUBSCRIBE parse(final HashMap<String, String> info) {
            MOCA_SUBSCRIBE retval = new MOCA_SUBSCRIBE();
            retval.transactionId = TritonUtil.nonEmptyOrEmpty(info.get("transactionid"));
            retval.featureType = TritonUtil.nonEmptyOrEmpty(info.get("featuretype"));

            retval.activationDate = TritonUtil.parseUtcTimestamp(info.get("activationdate"), -1L);
            retval.expiryDate =TritonUtil.parseUtcTimestamp(info.get("expirydate"), -1L);
            retval.validity = TritonUtil.parseInt(info.get("validity"), -1);
            retval.remarks = TritonUtil.nonEmptyOrEmpty(info.get("remarks"));

            // When the expiry is missing but activation and a positive validity are known, the
            // expiry is derived by adding validity calendar days in the default time zone. For
            // example, validity 30 gives activation plus 30 days.
            if(retval.expiryDate == -1 && retval.activationDate != -1 && retval.validity > 0){
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(retval.activationDate);
                c.add(Calendar.DATE, retval.validity);
                retval.expiryDate = c.getTimeInMillis();
            }
            return retval;
        }

        /**
         * Checks activation, validity, feature type and transaction id only. expiryDate and status
         * are not considered.
         */
        public boolean isValid() {
            if (activationDate == -1) return false;
            if (validity == -1) return false;
            if (TextUtils.isEmpty(featureType)) return false;
            if (TextUtils.isEmpty(transactionId)) return false;
            return true;
        }

        /**
         * Restores the field initializer values, including status ITEM_NOT_OWNED and syncStatus
         * None.
         */
        public void reset() {
            this.transactionId = "";
            this.featureType = "";
            this.activationDate = -1;
            this.expiryDate = -1;
            this.validity = -1;
            this.status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
            this.syncStatus = MOCA_SYNC_STATE.None;
            this.remarks = "";
        }

        public void set(MOCA_SUBSCRIBE src) {
            this.transactionId = src.transactionId;
            this.featureType = src.featureType;
            this.activationDate = src.activationDate;
            this.expiryDate = src.expiryDate;
            this.validity = src.validity;
            this.status = src.status;
            this.syncStatus = src.syncStatus;
            this.remarks = src.remarks;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Notification preferences for one target. rMobile is filled for a Contact target and gid for
     * a Group target.
     */
    public static class MOCA_NOTIFICATIONS {
        public String rMobile = "";
        public String gid = "";
        public MocaMessageUtils.NotificationTarget type = MocaMessageUtils.NotificationTarget.Default;

        public MOCA_NOTIFICATION_COLOR imNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;
        public MOCA_NOTIFICATION_COLOR groupNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;
        public MOCA_VIBRATE_MODE callVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;

        public String imFilePath = "";
        public String callFilePath = "";
        public String groupFilePath = "";
        public MOCA_VIBRATE_MODE imVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        public MOCA_NOTIFICATION_POPUP imPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
        public MOCA_VIBRATE_MODE groupVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        public MOCA_NOTIFICATION_POPUP groupPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;

        public boolean playSoundsIm = false;

        public boolean customizationOn = false;

        //Mute
        public boolean muteOn = false;
        public MOCA_NOTIFICATION_MUTE_TYPE muteType = MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
        /**
         * Absolute expiry in epoch milliseconds, or -1 when no mute is active.
         */
        public long muteExpireAt = -1;

        public boolean notifyOn = false;

        /**
         * Recomputes the expiry from the current time and muteType. FOR_8_HR gives now plus 8
         * hours, FOR_1_WEEK now plus 7 days and FOR_1_YEAR now plus one year. When muteOn is false
         * the expiry becomes -1.
         */
        private void setMuteExpireAt() {

            long muteIsOn = -1;
            if (muteOn) {
                Calendar cal = Calendar.getInstance();
                switch (muteType) {
                    case FOR_1_YEAR:
                        cal.add(Calendar.YEAR, 1);
                        break;
                    case FOR_1_WEEK:
                        cal.add(Calendar.DAY_OF_MONTH, 7);
                        break;
                    case FOR_8_HR:
                        cal.add(Calendar.HOUR_OF_DAY, 8);
                        break;
                }
                muteIsOn = cal.getTimeInMillis();
            }
            muteExpireAt = muteIsOn;
        }

        public MOCA_NOTIFICATIONS(){}

        /**
         * Stored integers are turned into enums by indexing values(), so each must be a valid
         * ordinal or ArrayIndexOutOfBoundsException is thrown. muteExpireAt is taken as stored and
         * not recomputed.
         */
        public MOCA_NOTIFICATIONS(MocaMessageUtils.NotificationSettings row) {
            this.type = row.targetType;
            // Targets other than Group and Contact leave both gid and rMobile empty.
            switch (type) {
                case Group:
                    this.gid = row.sourceId;
                    break;
                case Contact:
                    this.rMobile = row.sourceId;
                    break;
            }
            this.imFilePath = row.imFilePath;
            this.callFilePath = row.callFilePath;
            this.groupFilePath = row.groupFilePath;
            this.imVibrateLevel = MOCA_VIBRATE_MODE.values()[row.imVibrateLevel];
            this.imPopup = MOCA_NOTIFICATION_POPUP.values()[row.imPopup];
            this.imNotificationColor = MOCA_NOTIFICATION_COLOR.values()[row.imNotificationColor];
            this.groupVibrateLevel = MOCA_VIBRATE_MODE.values()[row.groupVibrateLevel];
            this.groupPopup = MOCA_NOTIFICATION_POPUP.values()[row.groupPopup];
            this.groupNotificationColor = MOCA_NOTIFICATION_COLOR.values()[row.groupNotificationColor];
            this.callVibrateLevel = MOCA_VIBRATE_MODE.values()[row.callVibrateLevel];
            this.playSoundsIm = row.playSoundsIm;
            this.customizationOn = row.customizationOn;
            this.muteOn = row.muteOn;
            this.notifyOn = row.notifyOn;
            this.muteType = MOCA_NOTIFICATION_MUTE_TYPE.values()[row.muteType];
            this.muteExpireAt = row.muteExpireAt;
        }

        public String getCallFilePath() {
            return callFilePath;
        }

        public MOCA_VIBRATE_MODE getCallVibrateLevel() {
            return callVibrateLevel;
        }

        public MOCA_NOTIFICATION_COLOR getGroupColor() {
            return groupNotificationColor;
        }

        public String getGroupFilePath() {
            return groupFilePath;
        }

        public MOCA_NOTIFICATION_POPUP getGroupPopup() {
            return groupPopup;
        }

        public MOCA_VIBRATE_MODE getGroupVibrateLevel() {
            return groupVibrateLevel;
        }

        public MOCA_NOTIFICATION_COLOR getImColor() {
            return imNotificationColor;
        }

        public String getImFilePath() {
            return imFilePath;
        }

        public MOCA_NOTIFICATION_POPUP getImPopup() {
            return imPopup;
        }

        public MOCA_VIBRATE_MODE getImVibrateLevel() {
            return imVibrateLevel;
        }

        public long getMuteExpireAt() {
            return muteExpireAt;
        }

        public MOCA_NOTIFICATION_MUTE_TYPE getMuteType() {
            return muteType;
        }

        public boolean isCustomizationOn() {
            return customizationOn;
        }

        public boolean isImPlaySoundOn() {
            return playSoundsIm;
        }

        /**
         * Requires both the flag and an expiry still in the future. A stale expiry counts as
         * inactive even while muteOn is true, and so does -1.
         */
        public boolean isMuteActive() {
            return muteOn && muteExpireAt > System.currentTimeMillis();
        }

        public boolean isMuteOn() {
            return muteOn;
        }

        public boolean isNotificationOn() {
            return notifyOn;
        }

        public void setCallFilePath(String callFilePath) {
            this.callFilePath = callFilePath;
        }

        public void setCallVibrateLevel(MOCA_VIBRATE_MODE callVibrateLevel) {
            this.callVibrateLevel = callVibrateLevel;
        }

        public void setCustomizationOn(boolean customizationOn) {
            this.customizationOn = customizationOn;
        }

        /**
         * Restores every preference to its initial value but keeps type, gid and rMobile, so the
         * target stays the same.
         */
        public void setDefault() {
                this.imFilePath = "";
                this.callFilePath = "";
                this.groupFilePath = "";

                this.imVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
                this.imPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
                this.imNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;
                this.groupVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
                this.groupPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
                this.groupNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;
                this.callVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
                this.playSoundsIm = false;
                this.customizationOn = false;
                this.muteOn = false;

                this.notifyOn = false;
                this.muteType = MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
                this.muteExpireAt = -1;
        }

        public void setGroupColor(MOCA_NOTIFICATION_COLOR notificationColor) {
            groupNotificationColor = notificationColor;
        }

        public void setGroupFilePath(String groupTone) {
            this.groupFilePath = groupTone;
        }

        public void setGroupPopup(MOCA_NOTIFICATION_POPUP popup) {
            groupPopup = popup;
        }

        public void setGroupVibrateLevel(MOCA_VIBRATE_MODE vibrateLevel) {
            groupVibrateLevel = vibrateLevel;
        }

        public void setImColor(MOCA_NOTIFICATION_COLOR notificationColor) {
            imNotificationColor = notificationColor;
        }

        public void setImFilePath(String messageTone) {
            this.imFilePath = messageTone;
        }

        public void setImPlaySoundOn(boolean playSound) {
            this.playSoundsIm = playSound;
        }

        public void setImPopup(MOCA_NOTIFICATION_POPUP popup) {
            imPopup = popup;
        }

        public void setImVibrateLevel(MOCA_VIBRATE_MODE vibrateLevel) {
            imVibrateLevel = vibrateLevel;
        }

        /**
         * Recomputes the expiry from now on every call, so turning the mute on again restarts its
         * period, and turning it off sets -1.
         */
        public void setMute(boolean isOn) {
                this.muteOn = isOn;
                    setMuteExpireAt();
        }

        /**
         * Sets the expiry directly without touching muteOn or muteType.
         */
        public void setMuteExpireAt(long muteDate) {
            this.muteExpireAt = muteDate;
        }

        /**
         * Changing the type recomputes the expiry from now, for the new type when muteOn is true,
         * or as -1 when it is off.
         */
        public void setMuteType(MOCA_NOTIFICATION_MUTE_TYPE muteType) {
            this.muteType = muteType;
                setMuteExpireAt();
        }

        public void setNotificationOn(boolean notifyOn) {
                this.notifyOn = notifyOn;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Counts are split into a previous baseline and a running delta, so totals are prev + crnt.
     * The five IM statistics stay -1 until set supplies them.
     */
    public static class UserStats {
        private int prevContacts = 0;
        private int crntContacts = 0;
        private int prevGroups = 0;
        private int crntGroups = 0;
        private int prevIms = 0;
        private int crntIms = 0;
        private int p2pIms = -1;
        private int groupIms = -1;
        private int recentIms = -1;
        private int recentP2pIms = -1;
        private int recentGroupIms = -1;

        /**
         * An argument of -1 skips its counter, and any other value lowers that counter by one. The
         * delta may go negative.
         */
        public void decrementCurrentCount(int contact, int group, int ims) {
            if(-1 != contact) {
                crntContacts--;
            }
            if(-1 != group) {
                crntGroups--;
            }
            if(-1 != ims) {
                crntIms--;
            }
        }

        /**
         * Formats each prev+crnt pair, e.g. "10+2, 3+0, 50+4".
         */
        public String get() {
            return prevContacts + "+" +
                    crntContacts + ", " + prevGroups + "+" +
                    crntGroups + ", " + prevIms + "+" +
                    crntIms;
        }

        public int getContacts() {
            return prevContacts + crntContacts;
        }

        public int getGroups() {
            return prevGroups + crntGroups;
        }

        public int getIms() {
            return prevIms + crntIms;
        }

        /**
         * Builds an XML fragment holding the database size from CallRegistry, the three totals and
         * the five IM statistics. An unset statistic is written as -1.
         */
        public String getSessionForPostXml() {
            return "<s>" +
                    "<dbs>" + CallRegistry.getDatabaseSize() + "</dbs>" +
                    "<cnt>" + getContacts() + "</cnt>" +
                    "<grp>" + getGroups() + "</grp>" +
                    "<im>" + getIms() + "</im>" +
                    "<pim>" + p2pIms + "</pim>" +
                    "<gim>" + groupIms + "</gim>" +

                    "<rim>" + recentIms + "</rim>" +
                    "<rpim>" + recentP2pIms + "</rpim>" +
                    "<rgim>" + recentGroupIms + "</rgim>" + "</s>";
        }

        /**
         * Same rule as the decrement: -1 skips its counter and any other value adds one. For
         * example, (5, -1, 0) bumps contacts and IMs but not groups.
         */
        public void incrementCurrentCount(int contact, int group, int ims) {
            if(-1 != contact) {
                ++crntContacts;
            }
            if(-1 != group) {
                ++crntGroups;
            }
            if(-1 != ims) {
                ++crntIms;
            }
        }

        /**
         * Zeros the six counters but keeps the five IM statistics.
         */
        public void reset() {
            crntContacts = 0;
            prevContacts = 0;
            crntGroups = 0;
            prevGroups = 0;
            crntIms = 0;
            prevIms = 0;
        }

        public void set(int p2pIms, int groupIms, final int recentIms, final int recentP2pIms, final int recentGroupIms) {
            this.p2pIms = p2pIms;
            this.groupIms = groupIms;

            this.recentIms = recentIms;
            this.recentP2pIms = recentP2pIms;
            this.recentGroupIms = recentGroupIms;
        }

        /**
         * Copies the six counters only. The IM statistics of stats are not copied.
         */
        public void set(UserStats stats) {
            prevContacts = stats.prevContacts;
            prevGroups = stats.prevGroups;
            prevIms = stats.prevIms;
            crntContacts = stats.crntContacts;
            crntGroups = stats.crntGroups;
            crntIms = stats.crntIms;
        }

        /**
         * Replaces the baseline without touching the running deltas.
         */
        public void setPreviousCount(int contact, int group, int ims) {
            this.prevContacts = contact;
            this.prevGroups = group;
            this.prevIms = ims;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Guest-mode state. accountState and aid use -1 as unset, and requestSelfPic starts true.
     */
    public static class GuestClient {
        public boolean isOn = false;
        public boolean isByUser = false;
        public boolean isByMeeting = false;
        public String tenantName = "";
        public String companyName = "";
        public String personalMeetingId = "";
        public int accountState = -1;

        public int aid = -1;
        public boolean isNewSignallingMsg = false;
        public boolean requestSelfPic = true;

        public boolean unregisterOn = false;

        /**
         * Restores every field to its initializer value, aid included.
         */
        public void reset() {
            this.isByMeeting = false;
            this.isByUser = false;
            this.isOn = false;
            isNewSignallingMsg = false;
            this.personalMeetingId = "";
            this.companyName = "";
            this.tenantName = "";
            accountState = -1;
            aid = -1;
            unregisterOn = false;
            requestSelfPic = true;
        }

        /**
         * Copies every field except aid, which keeps this instance's value.
         */
        public void set(final GuestClient info2) {
            this.isOn = info2.isOn;
            this.isByUser = info2.isByUser;
            this.isByMeeting = info2.isByMeeting;
            this.tenantName = info2.tenantName;
            this.companyName = info2.companyName;
            this.personalMeetingId = info2.personalMeetingId;
            this.accountState = info2.accountState;
            unregisterOn = info2.unregisterOn;
            requestSelfPic = info2.requestSelfPic;
            isNewSignallingMsg = info2.isNewSignallingMsg;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Result codes for a purchase. ITEM_NOT_OWNED is the default status of MOCA_SUBSCRIBE.
     */
    public enum MOCA_PURCHASE_RESULT{
        OK,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED;
    }

    /**
     * The titles are the strings MOCA_PRIVACY.get matches, ignoring case.
     */
    public enum MOCA_PRIVACY_TYPE {
        MY_CONTACTS("mycontacts"),
        NOBODY("nobody"),
        NOTIFY("notify"),

        EVERYONE("everyone"),
        ONLY_SELECTED_CONTACTS("onlyselectedcontacts"),
        EXCLUDE_SELECTED_CONTACTS("excludeselectedcontacts");

        private final String title;
        MOCA_PRIVACY_TYPE(final String pr) {
            title = pr;
        }
        public String getTitle() {
            return title;
        }
    }

    public enum ReviewStatus { None, Submitted, Ignored, Approved, UiFailed};

    /**
     * Sync progress of a subscription, starting at None.
     */
    public enum MOCA_SYNC_STATE{
        None,
        Pending,
        Synced
    }

    /**
     * Ordinal order matters because MOCA_NOTIFICATIONS reads muteType from a stored integer.
     */
    public enum MOCA_NOTIFICATION_MUTE_TYPE{
        FOR_8_HR("for 8 hours"),
        FOR_1_WEEK("for 1 week"),
        FOR_1_YEAR("for 1 year");

        private final String title;

        MOCA_NOTIFICATION_MUTE_TYPE(final String display) {
            title = display;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * Stored by ordinal in notification rows, so reordering the constants changes the meaning of
     * saved values.
     */
    public enum MOCA_NOTIFICATION_POPUP {
        NO_POPUP("No popup"),
        ONLY_WHEN_SCREEN_ON("Only when screen on"),
        ONLY_WHEN_SCREEN_OFF("Only when screen off"),
        ALWAYS_SHOW_POPUP("Always show popup");

        private final String title;

        MOCA_NOTIFICATION_POPUP(final String display) {
            title = display;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * Also restored by ordinal index from stored rows. COLOR_NONE must stay first for 0 to mean no
     * color.
     */
    public enum MOCA_NOTIFICATION_COLOR {
        COLOR_NONE("None"),
        COLOR_WHITE("White"),
        COLOR_RED("Red"),
        COLOR_YELLOW("Yellow"),
        COLOR_GREEN("Green"),
        COLOR_CYAN("Cyan"),
        COLOR_BLUE("Blue"),
        COLOR_PURPLE("Purple");

        private final String title;

        MOCA_NOTIFICATION_COLOR(final String display) {
            title = display;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * Ordinal-indexed like the other notification enums. VIBRATE_MODE_OFF at index 0 is the
     * default.
     */
    public enum MOCA_VIBRATE_MODE {
        VIBRATE_MODE_OFF("Off"),
        VIBRATE_MODE_DEFAULT("Default"),
        VIBRATE_MODE_SHORT("Short"),
        VIBRATE_MODE_LONG("Long");

        private final String title;

        MOCA_VIBRATE_MODE(final String display) {
            title = display;
        }

        public String getDisplay() {
            return title;
        }
    }

    public enum MOCA_FEATURE {
        None,
        IM,
        FT,
        Audio,
        Video,
        DocShare,
        Whiteboard,
        LocationServer,
        CallTransfer,
        MultiLogin,
        SwitchDevice,
        Conference,
        All
    }

    /**
     * id is the name matched by parse, and action is a separate operation string. For example,
     * CreateMeeting has id "mgcreatemeeting" and action "create".
     */
    public enum McuGenericType{
        None("none", "none"),
        ProfileDetails("profiledetails", "profiledetails"),
        ChangePassword("changepassword", "changepassword"),

        DeleteRecording("deleterecording", "deleterecording"),
        Voicemail ("voicemail", "voicemail"),
        SetVisualVoicemailStatus("setvisualvoicemailstatus", "setvisualvoicemailstatus"),
        UpdateVoicemailGreeting("updatevoicemailgreeting", "updatevoicemailgreeting"),
        DeleteVisualVoicemail("deletevisualvoicemail", "deletevisualvoicemail"),

        PlayVisualVoicemail("playvisualvoicemail", "playvisualvoicemail"),
        UpdateDepositVoicemail("updatedepositvoicemail", "updatedepositvoicemail"),
        ListOfVisualVoicemail("listofvisualvoicemail", "listofvisualvoicemail"),
        ListOfSpecialDialplan("listofspecialdialplan", "listofspecialdialplan"),

        AddPersonalContact("addpersonalcontact", "addpersonalcontact"),
        GetPersonalContacts("getpersonalcontacts", "getpersonalcontacts"),

        MeetingInfo("mgmeetinginfo", "meeting"),
        GetMeetings("mggetmeetings", "meetings"),

        CreateMeeting("mgcreatemeeting", "create"),
        UpdateMeeting("mgupdatemeeting", "update"),
        DeleteMeeting("mgdeletemeeting", "delete"),
        CancelMeeting("mgcancelmeeting", "cancel"),

        NewMeeting("newmeeting", "newmeeting"),
        Breakout("breakout", "breakout"),

        PrivateAudio("mgprivateaudio", "privateaudio"),
        Unknown("unknown", "unknown");

        public final String id;
        public final String action;

        McuGenericType(String id, String action){
            this.id = id;
            this.action = action;
        }

        /**
         * Matches id with case-sensitive equals. Empty, null or unmatched input returns Unknown,
         * not None.
         */
        public static McuGenericType parse(String name){
            if( TextUtils.isEmpty(name) == false) {
                for (McuGenericType temp : values()) {
                    if (temp.id.equals(name)) {
                        return temp;
                    }
                }
            }

            return Unknown;
        }
    }
}
