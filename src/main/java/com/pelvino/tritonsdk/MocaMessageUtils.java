/*
 * Turns messaging-layer objects into local record objects and works out which stored columns must
 * change to match them. Each record class holds the current state of one stored row. Its diff
 * method compares that state with an incoming object and returns a ContentValues with only the
 * changed columns, keyed by the names of column enums from the storage classes. Enum fields are
 * written as ordinals and read back through integer setters, so reordering any of these enums
 * changes what stored numbers mean. prepareMessage runs separately and decompresses message text
 * in place before use.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Final holder for one static helper and the nested record and enum types; it keeps no state of
 * its own.
 */
public final class MocaMessageUtils {

    /**
     * Takes an ImMessage or a MOCA_IM and edits it in place; any other type, or null, falls
     * through both instanceof checks and nothing happens. Empty text returns at once. Text is only
     * decompressed when forceDecompress is set or the message is flagged compressed, and only when
     * it is shorter than 64 characters; longer text keeps both its content and its compressed
     * flag.
     */
    public static void prepareMessage(String logTag, boolean forceDecompress, Object message) {
        if (message instanceof ImMessage) {
            ImMessage imMessage = (ImMessage) message;
            if (TextUtils.isEmpty(imMessage.message)) {
                return;
            }
            if (forceDecompress || imMessage.isCompressed) {
                // Example: a compressed 40-character text is decompressed and unflagged, while a
                // compressed 100-character text is returned exactly as it came in.
                if (imMessage.message.length() < 64) {
                    // Media messages keep their text as it is but still lose the compressed flag,
                    // so a later call without forceDecompress leaves them alone.
                    if (!imMessage.isMediaType()) {
                        imMessage.message = TritonUtil.decompressText(imMessage.message);
                    }
                    imMessage.isCompressed = false;
                }
            }
        } else if (message instanceof MOCA_IM) {
            MOCA_IM moca_im = (MOCA_IM) message;
            if (TextUtils.isEmpty(moca_im.message)) {
                return;
            }
            // Same rule as the ImMessage branch, with isFileType choosing which messages keep
            // their text untouched.
            if (forceDecompress || moca_im.isCompressed) {
                if (moca_im.message.length() < 64) {
                    if (!moca_im.isFileType()) {
                        moca_im.message = TritonUtil.decompressText(moca_im.message);
                    }
                    moca_im.isCompressed = false;
                }
            }
        }
    }

    /**
     * Read back by ordinal in UserRecord.setState and ContactRecord.setState and written by
     * ordinal in the diff methods, so constant order is part of the stored format.
     */
    public static enum RegistrationState {
        NotRegistered,
        Registered,
        LoggedIn,
        UnRegistered
    }

    /**
     * setTargetType indexes these constants by position, so their order must match the stored
     * numbers.
     */
    public static enum NotificationTarget {
        Default,
        Contact,
        Group
    }

    /**
     * Holds one notification setting row identified by key, targetType and sourceId; enum-valued
     * options are kept as int ordinals so they can be compared with, and written as, plain
     * numbers.
     */
    public static class NotificationSettings {
        public String key = "";
        public NotificationTarget targetType = NotificationTarget.Default;
        public String sourceId = "";

        public String imFilePath = "";
        public String callFilePath = "";
        public String groupFilePath = "";
        public int imVibrateLevel = 0;
        public int imPopup = 0;
        public int imNotificationColor = 0;
        public int groupVibrateLevel = 0;
        public int groupPopup = 0;
        public int groupNotificationColor = 0;
        public int callVibrateLevel = 0;
        public boolean playSoundsIm = false;
        public boolean customizationOn = false;
        public boolean muteOn = false;
        public boolean notifyOn = false;
        public int muteType = 0;
        /**
         * Starts at -1 like the other timestamps in this file; only copyFrom or direct assignment
         * changes it.
         */
        public long muteExpireAt = -1;

        /**
         * Any negative index gives Default, and an index at or past the number of constants throws
         * ArrayIndexOutOfBoundsException. Example: -1 gives Default, 2 gives Group.
         */
        public void setTargetType(int i) {
            this.targetType = i < 0 ? NotificationTarget.Default : NotificationTarget.values()[i];
        }

        /**
         * Copies every option field but leaves key, targetType and sourceId as they are, turning
         * each enum option into its ordinal.
         */
        public void copyFrom(MocaSettings.MOCA_NOTIFICATIONS moca_notifications) {
            this.imFilePath = moca_notifications.imFilePath;
            this.callFilePath = moca_notifications.callFilePath;
            this.groupFilePath = moca_notifications.groupFilePath;
            this.imVibrateLevel = moca_notifications.imVibrateLevel.ordinal();
            this.imPopup = moca_notifications.imPopup.ordinal();
            this.imNotificationColor = moca_notifications.imNotificationColor.ordinal();
            this.groupVibrateLevel = moca_notifications.groupVibrateLevel.ordinal();
            this.groupPopup = moca_notifications.groupPopup.ordinal();
            this.groupNotificationColor = moca_notifications.groupNotificationColor.ordinal();
            this.callVibrateLevel = moca_notifications.callVibrateLevel.ordinal();
            this.playSoundsIm = moca_notifications.playSoundsIm;
            this.customizationOn = moca_notifications.customizationOn;
            this.muteOn = moca_notifications.muteOn;
            this.notifyOn = moca_notifications.notifyOn;
            this.muteType = moca_notifications.muteType.ordinal();
            this.muteExpireAt = moca_notifications.muteExpireAt;
        }

        /**
         * Raises each ordinal field below zero to 0, so none of them holds a negative enum index
         * afterwards; muteExpireAt and the booleans are not touched, so muteExpireAt may still be
         * -1.
         */
        public void clampNegativeToZero() {
            if (this.imVibrateLevel < 0) {
                this.imVibrateLevel = 0;
            }
            if (this.imPopup < 0) {
                this.imPopup = 0;
            }
            if (this.imNotificationColor < 0) {
                this.imNotificationColor = 0;
            }
            if (this.groupVibrateLevel < 0) {
                this.groupVibrateLevel = 0;
            }
            if (this.groupPopup < 0) {
                this.groupPopup = 0;
            }
            if (this.groupNotificationColor < 0) {
                this.groupNotificationColor = 0;
            }
            if (this.callVibrateLevel < 0) {
                this.callVibrateLevel = 0;
            }
            if (this.muteType < 0) {
                this.muteType = 0;
            }
        }

        // Only columns whose value differs from the given settings are included.
        public ContentValues toContentValues(MocaSettings.MOCA_NOTIFICATIONS moca_notifications) {
            // This object plays the stored row and the argument the new settings: every value
            // written comes from the argument. Example: imPopup 0 here and an argument imPopup
            // with ordinal 1 gives ImPopup = 1. An empty result means nothing needs updating. The
            // path comparisons call equals on this object's strings, so they must not be null.
            ContentValues contentValues = new ContentValues();
            if (!this.imFilePath.equals(moca_notifications.imFilePath)) {
                contentValues.put(ContactSettingsDb.SettingColumn.ImFilePath.name(), moca_notifications.imFilePath);
            }
            if (!this.callFilePath.equals(moca_notifications.callFilePath)) {
                contentValues.put(ContactSettingsDb.SettingColumn.CallFilePath.name(), moca_notifications.callFilePath);
            }
            if (!this.groupFilePath.equals(moca_notifications.groupFilePath)) {
                contentValues.put(ContactSettingsDb.SettingColumn.GroupFilePath.name(), moca_notifications.groupFilePath);
            }
            // Enum options are compared and written by ordinal, matching the int fields above.
            if (this.imVibrateLevel != moca_notifications.imVibrateLevel.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.ImVibrateLevel.name(), Integer.valueOf(moca_notifications.imVibrateLevel.ordinal()));
            }
            if (this.imPopup != moca_notifications.imPopup.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.ImPopup.name(), Integer.valueOf(moca_notifications.imPopup.ordinal()));
            }
            if (this.imNotificationColor != moca_notifications.imNotificationColor.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.ImNotificationColor.name(), Integer.valueOf(moca_notifications.imNotificationColor.ordinal()));
            }
            if (this.groupVibrateLevel != moca_notifications.groupVibrateLevel.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.GroupVibrateLevel.name(), Integer.valueOf(moca_notifications.groupVibrateLevel.ordinal()));
            }
            if (this.groupPopup != moca_notifications.groupPopup.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.GroupPopup.name(), Integer.valueOf(moca_notifications.groupPopup.ordinal()));
            }
            if (this.groupNotificationColor != moca_notifications.groupNotificationColor.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.GroupNotificationColor.name(), Integer.valueOf(moca_notifications.groupNotificationColor.ordinal()));
            }
            if (this.callVibrateLevel != moca_notifications.callVibrateLevel.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.CallVibrateLevel.name(), Integer.valueOf(moca_notifications.callVibrateLevel.ordinal()));
            }
            // Booleans go in as Boolean objects.
            if (this.playSoundsIm != moca_notifications.playSoundsIm) {
                contentValues.put(ContactSettingsDb.SettingColumn.PlaySoundsIm.name(), Boolean.valueOf(moca_notifications.playSoundsIm));
            }
            if (this.customizationOn != moca_notifications.customizationOn) {
                contentValues.put(ContactSettingsDb.SettingColumn.CustomizationOn.name(), Boolean.valueOf(moca_notifications.customizationOn));
            }
            if (this.muteOn != moca_notifications.muteOn) {
                contentValues.put(ContactSettingsDb.SettingColumn.MuteOn.name(), Boolean.valueOf(moca_notifications.muteOn));
            }
            if (this.notifyOn != moca_notifications.notifyOn) {
                contentValues.put(ContactSettingsDb.SettingColumn.NotifyOn.name(), Boolean.valueOf(moca_notifications.notifyOn));
            }
            if (this.muteType != moca_notifications.muteType.ordinal()) {
                contentValues.put(ContactSettingsDb.SettingColumn.MuteType.name(), Integer.valueOf(moca_notifications.muteType.ordinal()));
            }
            // Compared exactly, so any change is written, including a change back to -1.
            if (this.muteExpireAt != moca_notifications.muteExpireAt) {
                contentValues.put(ContactSettingsDb.SettingColumn.MuteExpireAt.name(), Long.valueOf(moca_notifications.muteExpireAt));
            }
            return contentValues;
        }

        /**
         * Returns an empty string, so logging a record shows none of its fields; the other record
         * classes do the same.
         */
        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds the local user's account row. Unlike the other record classes, its diff writes this
     * object's values and treats the argument as the old stored row.
     */
    public static class UserRecord {
        public String username;
        public String password;
        public String udid;
        public String displayName;
        public String email;
        public String deviceName;
        /**
         * The constructor's reset replaces this with Online, so a newly built UserRecord starts
         * Online.
         */
        public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
        public String avatarName;
        public String picture;
        public String statusText;
        public RegistrationState state;
        public long lastContactsSyncTime;
        public long lastSeenAt;
        public boolean readReceipts = true;
        public boolean hasSynced;
        public String token;

        /**
         * Calling reset here gives every string field "" instead of null, which the equals calls
         * in diffContentValues rely on.
         */
        public UserRecord() {
            reset();
        }

        /**
         * Leaves timestamps at -1, state at NotRegistered and readReceipts on. username,
         * lastSeenAt, hasSynced and token are reset here but are not among the columns
         * diffContentValues compares.
         */
        public void reset() {
            this.username = "";
            this.password = "";
            this.udid = "";
            this.displayName = "";
            this.email = "";
            this.deviceName = "";
            this.presence = MOCA_USER_PRESENCE.Online;
            this.avatarName = "";
            this.picture = "";
            this.statusText = "";
            this.state = RegistrationState.NotRegistered;
            this.lastContactsSyncTime = -1;
            this.lastSeenAt = -1;
            this.readReceipts = true;
            this.hasSynced = false;
            this.token = "";
        }

        /**
         * No range check: an index outside RegistrationState throws
         * ArrayIndexOutOfBoundsException.
         */
        public void setState(int i) {
            this.state = RegistrationState.values()[i];
        }

        // Collects this record's values that differ from the given one; adds a timestamp when anything changed.
        public ContentValues diffContentValues(UserRecord userRecord) {
            // equals is called on the argument's fields, so the old record's strings must be
            // non-null, which a record built by the constructor guarantees.
            ContentValues contentValues = new ContentValues();
            if (!userRecord.udid.equals(this.udid)) {
                contentValues.put(ContactsTable.ContactColumn.UDID.name(), this.udid);
            }
            if (!userRecord.password.equals(this.password)) {
                contentValues.put(ContactsTable.ContactColumn.Password.name(), this.password);
            }
            if (!userRecord.displayName.equals(this.displayName)) {
                contentValues.put(ContactsTable.ContactColumn.DisplayName.name(), this.displayName);
            }
            if (!userRecord.email.equals(this.email)) {
                contentValues.put(ContactsTable.ContactColumn.Email.name(), this.email);
            }
            if (!userRecord.deviceName.equals(this.deviceName)) {
                contentValues.put(ContactsTable.ContactColumn.DeviceName.name(), this.deviceName);
            }
            // Presence is compared as an enum and stored as its string form built through the
            // StringBuilder.
            if (userRecord.presence != this.presence) {
                String name = ContactsTable.ContactColumn.Presence.name();
                StringBuilder builder = new StringBuilder("");
                builder.append(this.presence);
                contentValues.put(name, builder.toString());
            }
            // State is stored as its ordinal, matching setState when read back.
            if (userRecord.state != this.state) {
                contentValues.put(ContactsTable.ContactColumn.State.name(), Integer.valueOf(this.state.ordinal()));
            }
            // A sync time of 0 or -1 on this record is never written, so an unset time cannot
            // overwrite a stored one. Example: this 0 and old 500 writes nothing; this 900 and old
            // 500 writes 900.
            long syncTime = this.lastContactsSyncTime;
            if (syncTime > 0 && userRecord.lastContactsSyncTime != syncTime) {
                contentValues.put(ContactsTable.ContactColumn.LastContactsSyncTime.name(), Long.valueOf(this.lastContactsSyncTime));
            }
            if (userRecord.readReceipts != this.readReceipts) {
                contentValues.put(ContactsTable.ContactColumn.ReadReceipts.name(), Boolean.valueOf(this.readReceipts));
            }
            if (!userRecord.picture.equals(this.picture)) {
                contentValues.put(ContactsTable.ContactColumn.Picture.name(), this.picture);
            }
            // The Time column is added only when some other column changed, so an empty result
            // still means no update is needed. Its value is the current wall-clock time in
            // milliseconds.
            if (contentValues.size() != 0) {
                contentValues.put(ContactsTable.ContactColumn.Time.name(), Long.valueOf(System.currentTimeMillis()));
            }
            return contentValues;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds a stored group-contact row; photoUri and notes are only set by direct assignment.
     */
    public static class GroupContactRecord {
        public String mobileNo = "";
        public String groupId = "";
        public String groupName = "";
        public String photoUri = "";
        public String notes = "";
        public boolean isEnabled = true;
        public boolean isDeleted = false;
        public long createdAt = -1;

        public GroupContactRecord() {
        }

        /**
         * isDeleted, photoUri and notes are not copied and keep their defaults of false and "".
         */
        public GroupContactRecord(MOCA_GROUP_CONTACT moca_group_contact) {
            this.mobileNo = moca_group_contact.mobileNo;
            this.groupId = moca_group_contact.groupId;
            this.groupName = moca_group_contact.groupName;
            this.isEnabled = moca_group_contact.isEnabled;
            this.createdAt = moca_group_contact.createdAt;
        }

        /**
         * Writes the argument's values where they differ; mobileNo and groupId are not compared,
         * so they identify the row rather than update it.
         */
        public ContentValues diffContentValues(MOCA_GROUP_CONTACT moca_group_contact) {
            ContentValues contentValues = new ContentValues();
            if (TritonUtil.isNotEqual(this.groupName, moca_group_contact.groupName)) {
                contentValues.put(GroupStore.GroupColumn.Name.name(), moca_group_contact.groupName);
            }
            if (this.isEnabled != moca_group_contact.isEnabled) {
                contentValues.put(GroupStore.GroupColumn.IsEnabled.name(), Boolean.valueOf(moca_group_contact.isEnabled));
            }
            if (this.isDeleted != moca_group_contact.isDeleted) {
                contentValues.put(GroupStore.GroupColumn.IsDeleted.name(), Boolean.valueOf(moca_group_contact.isDeleted));
            }
            // An unset createdAt of -1 always produces a CreatedAt column, even when the incoming
            // value is also -1, so the diff is never empty for such a record. Example: stored -1
            // and incoming -1 writes -1; stored 100 and incoming 100 writes nothing.
            long createdAt = this.createdAt;
            if (createdAt == -1 || createdAt != moca_group_contact.createdAt) {
                contentValues.put(GroupStore.GroupColumn.CreatedAt.name(), Long.valueOf(moca_group_contact.createdAt));
            }
            return contentValues;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class GroupRecord {
        public String groupId;
        public String groupName;
        public boolean isDeleted;
        public String ownerId;
        public String name = "";
        public int role;
        public int state;

        /**
         * Only role gets a value here; groupId, groupName and ownerId stay null and state stays 0
         * until assigned.
         */
        public GroupRecord() {
            MOCA_GROUP_ROLE participantRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
            this.role = 2;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds a stored contact row; diffContentValues compares it with a MOCA_CONTACT and writes the
     * incoming values.
     */
    public static class ContactRecord {
        public boolean iAmBlocked;
        public boolean isBlocked;
        public boolean isDeleted;
        public boolean isDisabled;
        public boolean isMuted;
        public boolean isServerContact;
        public String mobileNo;
        public String presence;
        public String statusMsg;
        public String displayName;
        public String type;
        public String photoUri;
        public String downloadPath;
        public String extn;
        public String did;
        public String email;
        public RegistrationState registrationState;
        public long lastSeenAt;

        /**
         * reset makes every string "" rather than null and the state NotRegistered.
         */
        public ContactRecord() {
            reset();
        }

        /**
         * iAmBlocked is not copied and stays false; the state goes through setState using the
         * incoming state's ordinal.
         */
        public ContactRecord(MOCA_CONTACT moca_contact) {
            this.mobileNo = moca_contact.mobileNo;
            this.presence = moca_contact.presence;
            this.statusMsg = moca_contact.statusMsg;
            this.displayName = moca_contact.displayName;
            this.type = moca_contact.type;
            this.photoUri = moca_contact.photoUri;
            this.downloadPath = moca_contact.downloadPath;
            this.email = moca_contact.email;
            this.did = moca_contact.did;
            this.extn = moca_contact.extn;
            setState(moca_contact.state.ordinal());
            this.lastSeenAt = moca_contact.lastSeenAt;
            this.isMuted = moca_contact.isMuted;
            this.isDisabled = moca_contact.isDisabled;
            this.isBlocked = moca_contact.isBlocked;
            this.isDeleted = moca_contact.isDeleted;
            this.isServerContact = moca_contact.isServerContact;
        }

        public void reset() {
            this.mobileNo = "";
            this.presence = "";
            this.statusMsg = "";
            this.displayName = "";
            this.type = "";
            this.photoUri = "";
            this.downloadPath = "";
            this.extn = "";
            this.did = "";
            this.email = "";
            this.registrationState = RegistrationState.NotRegistered;
            this.lastSeenAt = -1;
            this.isDisabled = false;
            this.isBlocked = false;
            this.isDeleted = false;
            this.iAmBlocked = false;
            this.isMuted = false;
            this.isServerContact = false;
        }

        /**
         * No range check: an index outside RegistrationState throws
         * ArrayIndexOutOfBoundsException.
         */
        public void setState(int i) {
            this.registrationState = RegistrationState.values()[i];
        }

        // A blocked contact (either direction) is always stored as offline.
        public ContentValues applyPresence(ContentValues contentValues, MOCA_CONTACT moca_contact) {
            // Adds to the caller's ContentValues and returns that same object, so the result can
            // keep being filled.
            if (moca_contact.isBlocked || moca_contact.iAmBlocked) {
                // Offline is written only when the stored presence is empty or not already offline
                // in any letter case, so a blocked contact already stored as "offline" adds
                // nothing. While blocked, status message and last seen are left as stored.
                if (TextUtils.isEmpty(this.presence) || !this.presence.equalsIgnoreCase("Offline")) {
                    contentValues.put(ContactDatabase.ContactColumn.Presence.name(), "Offline");
                }
            } else {
                // An empty incoming presence never overwrites the stored one.
                if (!TextUtils.isEmpty(moca_contact.presence) && TritonUtil.isNotEqual(this.presence, moca_contact.presence)) {
                    contentValues.put(ContactDatabase.ContactColumn.Presence.name(), moca_contact.presence);
                }
                if (TritonUtil.isNotEqual(this.statusMsg, moca_contact.statusMsg)) {
                    contentValues.put(ContactDatabase.ContactColumn.StatusMsg.name(), moca_contact.statusMsg);
                }
                long lastSeenAt = this.lastSeenAt;
                // Last seen only moves forward, or is filled in when unset. Example: stored 1000
                // and incoming 900 writes nothing; stored -1 and incoming 900 writes 900; stored
                // 1000 and incoming 1200 writes 1200.
                if (lastSeenAt == -1 || lastSeenAt < moca_contact.lastSeenAt) {
                    contentValues.put(ContactDatabase.ContactColumn.Lastseen.name(), Long.valueOf(moca_contact.lastSeenAt));
                }
            }
            return contentValues;
        }

        public ContentValues diffContentValues(MOCA_CONTACT moca_contact) {
            // Presence-related columns come first, then the remaining changed columns are added to
            // the same object.
            ContentValues applyPresence = applyPresence(new ContentValues(), moca_contact);
            if (TritonUtil.isNotEqual(this.downloadPath, moca_contact.downloadPath)) {
                applyPresence.put(ContactDatabase.ContactColumn.DownloadPath.name(), moca_contact.downloadPath);
            }
            // A picture is only written when none is stored yet, so an existing photo is never
            // replaced here. Example: stored "" and incoming "a.jpg" writes it; stored "a.jpg" and
            // incoming "b.jpg" writes nothing.
            if (TextUtils.isEmpty(this.photoUri) && TritonUtil.isNotEqual(this.photoUri, moca_contact.photoUri)) {
                applyPresence.put(ContactDatabase.ContactColumn.Picture.name(), moca_contact.photoUri);
            }
            if (TritonUtil.isNotEqual(this.displayName, moca_contact.displayName)) {
                // The display name is stored in the RName column.
                applyPresence.put(ContactDatabase.ContactColumn.RName.name(), moca_contact.displayName);
            }
            if (TritonUtil.isNotEqual(this.type, moca_contact.type)) {
                applyPresence.put(ContactDatabase.ContactColumn.Type.name(), moca_contact.type);
            }
            if (TritonUtil.isNotEqual(this.email, moca_contact.email)) {
                applyPresence.put(ContactDatabase.ContactColumn.Email.name(), moca_contact.email);
            }
            if (TritonUtil.isNotEqual(this.did, moca_contact.did)) {
                applyPresence.put(ContactDatabase.ContactColumn.DID.name(), moca_contact.did);
            }
            if (TritonUtil.isNotEqual(this.extn, moca_contact.extn)) {
                applyPresence.put(ContactDatabase.ContactColumn.Extn.name(), moca_contact.extn);
            }
            // States are compared and written by ordinal.
            if (this.registrationState.ordinal() != moca_contact.state.ordinal()) {
                applyPresence.put(ContactDatabase.ContactColumn.State.name(), Integer.valueOf(moca_contact.state.ordinal()));
            }
            if (this.isServerContact != moca_contact.isServerContact) {
                applyPresence.put(ContactDatabase.ContactColumn.IsServerContact.name(), Boolean.valueOf(moca_contact.isServerContact));
            }
            if (this.isBlocked != moca_contact.isBlocked) {
                applyPresence.put(ContactDatabase.ContactColumn.Blocked.name(), Boolean.valueOf(moca_contact.isBlocked));
            }
            if (this.iAmBlocked != moca_contact.iAmBlocked) {
                applyPresence.put(ContactDatabase.ContactColumn.IAB.name(), Boolean.valueOf(moca_contact.iAmBlocked));
            }
            if (this.isMuted != moca_contact.isMuted) {
                applyPresence.put(ContactDatabase.ContactColumn.IsMuted.name(), Boolean.valueOf(moca_contact.isMuted));
            }
            if (this.isDisabled != moca_contact.isDisabled) {
                applyPresence.put(ContactDatabase.ContactColumn.Disabled.name(), Boolean.valueOf(moca_contact.isDisabled));
            }
            if (this.isDeleted != moca_contact.isDeleted) {
                applyPresence.put(ContactDatabase.ContactColumn.Deleted.name(), Boolean.valueOf(moca_contact.isDeleted));
            }
            return applyPresence;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds one extra info item attached to a status entry; its type is read back from a stored
     * ordinal.
     */
    public static class MyStatusMoreInfo {
        public String ownerId = "";
        public String name = "";
        public MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;
        public long timestamp = -1;
        public String text = "";
        public String url = "";

        /**
         * -1 gives None; any other index outside the enum throws ArrayIndexOutOfBoundsException.
         */
        public void setType(int i) {
            this.type = i == -1 ? MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None : MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.values()[i];
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class MyStatusEntry {
        public String ownerId = "";
        public String statusMessage = "";

        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        public static long getOneDayMillis() {
            return 86400000L;
        }

        public String mediaUrl = "";
        public String mediaPath = "";
        public String caption = "";
        public String thumbnailUrl = "";
        public long expiresAt = -1;
        public MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
        public String reference = "";
        public long createdAt = -1;
        public String sender = "";
        public long viewedAt = -1;
        public long updatedAt = -1;
        public long deletedAt = -1;
        public int viewCount = 0;
        public int likeCount = 0;
        public int commentCount = 0;
        public boolean isPrivate = false;
        public boolean isRead = false;
        public String locationName = "";
        public String locationId = "";
        /**
         * Starts as null, unlike the other enum fields, until setDirection is called; code reading
         * it must allow for null.
         */
        public MOCA_DIRECTION_STATUS direction = null;

        /**
         * -1 gives None; any other index outside the enum throws ArrayIndexOutOfBoundsException.
         */
        public void setType(int i) {
            this.type = i == -1 ? MocaSettings.MOCA_MYSTATUS_TYPE.None : MocaSettings.MOCA_MYSTATUS_TYPE.values()[i];
        }

        /**
         * True only for Image and Video; every other type, None included, gives false.
         */
        public boolean isImageOrVideo() {
            MocaSettings.MOCA_MYSTATUS_TYPE moca_mystatus_type = this.type;
            return moca_mystatus_type == MocaSettings.MOCA_MYSTATUS_TYPE.Image || moca_mystatus_type == MocaSettings.MOCA_MYSTATUS_TYPE.Video;
        }

        /**
         * -1 gives None; any other index outside the enum throws, so the field only becomes
         * non-null through a valid call.
         */
        public void setDirection(int i) {
            this.direction = i == -1 ? MOCA_DIRECTION_STATUS.None : MOCA_DIRECTION_STATUS.values()[i];
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds one file or media transfer row; the enum fields are rebuilt from stored ordinals by
     * the setters below.
     */
    public static class ShareRecord {
        public boolean isUpload = true;
        public String fileName = "";
        public long size = -1;
        public MocaCommon.MediaType shareType = MocaCommon.MediaType.None;
        public int slideCount = -1;
        public MocaCommon.TransferState transferState = MocaCommon.TransferState.None;
        public String url = "";
        public String ttl = "";
        public boolean isDeleted = false;
        public long expireAt = -1;
        public long time = -1;
        public String fileId = "";
        public String remoteUser = "";
        public String groupId = "";
        public String displayName = "";
        public String filePath = "";

        /**
         * Both -1 and any out-of-range index give None, because the exception from the array
         * lookup is caught. Example: 99 gives None.
         */
        public void setShareType(int i) {
            MocaCommon.MediaType mediaType;
            if (i != -1) {
                try {
                    mediaType = MocaCommon.MediaType.values()[i];
                } catch (Exception unused) {
                    mediaType = MocaCommon.MediaType.None;
                }
            } else {
                mediaType = MocaCommon.MediaType.None;
            }
            this.shareType = mediaType;
        }

        public boolean isDocShare() {
            return this.shareType == MocaCommon.MediaType.DocShare;
        }

        /**
         * Same mapping as setShareType: -1 or an invalid index gives None.
         */
        public void setTransferState(int i) {
            MocaCommon.TransferState transferStatus;
            if (i != -1) {
                try {
                    transferStatus = MocaCommon.TransferState.values()[i];
                } catch (Exception unused) {
                    transferStatus = MocaCommon.TransferState.None;
                }
            } else {
                transferStatus = MocaCommon.TransferState.None;
            }
            this.transferState = transferStatus;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds one stored chat message; the constructor copies from a MOCA_IM and diffContentValues
     * compares this stored state with a newer MOCA_IM.
     */
    public static class ImMessage {
        public String imId = "";
        public String gid = "";
        public boolean isGroup = false;
        public boolean isReceived = false;
        public String mobileno = "";
        public boolean isCompressed = false;
        public String message = "";
        public String ttl = "";
        public MOCA_IM_TYPE type = MOCA_IM_TYPE.Text;
        public long time = -1;
        public long readTime = -1;
        public long lastEditTime = -1;
        public long expireAt = -1;
        public MOCA_DIRECTION_STATUS localStatus = MOCA_DIRECTION_STATUS.Read;
        public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.Sent;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public String reviewBy = "";
        public String trackId = "";
        public boolean isStarred = false;
        public boolean isHidden = false;
        public boolean isMarkedDeleted = false;
        public String recall = "";
        public boolean isEdited = false;

        public ImMessage() {
        }

        /**
         * ttl and expireAt are not copied and keep their defaults; isGroup is true exactly when
         * gid is non-empty.
         */
        public ImMessage(MOCA_IM moca_im) {
            this.imId = moca_im.imId;
            this.mobileno = moca_im.mobileno;
            this.isCompressed = moca_im.isCompressed;
            this.message = moca_im.message;
            this.gid = moca_im.gid;
            this.isGroup = !TextUtils.isEmpty(moca_im.gid);
            this.isReceived = moca_im.isReceived;
            this.isStarred = moca_im.isStarred;
            this.time = moca_im.time;
            this.readTime = moca_im.readTime;
            this.lastEditTime = moca_im.lastEditTime;
            this.localStatus = moca_im.localStatus;
            this.status = moca_im.status;
            this.reviewStatus = moca_im.reviewStatus;
            this.reviewBy = moca_im.reviewBy;
            this.trackId = moca_im.trackId;
            this.isEdited = moca_im.isEdited;
            // Any one of the three delete flags marks the message deleted.
            boolean markedDeleted = moca_im.mark4Delete || moca_im.mark4DelOnMo || moca_im.mark4DelOnMt;
            this.isMarkedDeleted = markedDeleted;
            String recall = moca_im.recall;
            this.recall = recall;
            // A recalled message counts as deleted too.
            if (!markedDeleted && TritonUtil.parseBool(recall, false)) {
                this.isMarkedDeleted = true;
            }
            this.type = moca_im.type;
        }

        /**
         * This object is the stored message and the argument the incoming one; written values come
         * from the argument. The only field of this object it changes is lastEditTime.
         */
        public ContentValues diffContentValues(MOCA_IM moca_im) {
            ContentValues contentValues = new ContentValues();
            // A null stored imId always writes the incoming one.
            if (this.imId == null || !this.imId.equals(moca_im.imId)) {
                contentValues.put(MessageDao.MessageColumn.ImId.name(), moca_im.imId);
            }
            // A recall becomes Mark4Delete = true only when the recall text changed and now parses
            // as true; a change back to false writes nothing, and the recall text itself is not
            // stored.
            if (TritonUtil.isNotEqual(this.recall, moca_im.recall) && TritonUtil.parseBool(moca_im.recall, false)) {
                contentValues.put(MessageDao.MessageColumn.Mark4Delete.name(), Boolean.TRUE);
            }
            if (this.isCompressed != moca_im.isCompressed) {
                contentValues.put(MessageDao.MessageColumn.IsCompressed.name(), Boolean.valueOf(moca_im.isCompressed));
            }
            if (TritonUtil.isNotEqual(this.message, moca_im.message)) {
                contentValues.put(MessageDao.MessageColumn.Message.name(), moca_im.message);
            }
            // A null incoming number never clears the stored one.
            if (moca_im.mobileno != null && TritonUtil.isNotEqual(this.mobileno, moca_im.mobileno)) {
                contentValues.put(MessageDao.MessageColumn.RUsername.name(), moca_im.mobileno);
            }
            if (this.isStarred != moca_im.isStarred) {
                contentValues.put(MessageDao.MessageColumn.IsStarred.name(), Boolean.valueOf(moca_im.isStarred));
            }
            // Review status is written as its ordinal, matching setReviewStatus when read back.
            if (this.reviewStatus != moca_im.reviewStatus) {
                contentValues.put(MessageDao.MessageColumn.ReviewStatus.name(), Integer.valueOf(moca_im.reviewStatus.ordinal()));
            }
            if (TritonUtil.isNotEqual(this.reviewBy, moca_im.reviewBy)) {
                contentValues.put(MessageDao.MessageColumn.ReviewBy.name(), moca_im.reviewBy);
            }
            if (TritonUtil.isNotEqual(this.trackId, moca_im.trackId)) {
                contentValues.put(MessageDao.MessageColumn.TrackId.name(), moca_im.trackId);
            }
            MOCA_DIRECTION_STATUS currentStatus = this.status;
            // Once the stored status is Read it is never changed by this diff. Example: stored
            // Sent and incoming Delivered writes Delivered; stored Read and incoming Delivered
            // writes nothing.
            if (currentStatus != moca_im.status && currentStatus != MOCA_DIRECTION_STATUS.Read) {
                contentValues.put(MessageDao.MessageColumn.Status.name(), Integer.valueOf(moca_im.status.ordinal()));
            }
            MOCA_DIRECTION_STATUS currentLocalStatus = this.localStatus;
            // Same Read rule for the local status.
            if (currentLocalStatus != moca_im.localStatus && currentLocalStatus != MOCA_DIRECTION_STATUS.Read) {
                contentValues.put(MessageDao.MessageColumn.LocalStatus.name(), Integer.valueOf(moca_im.localStatus.ordinal()));
            }
            long currentTime = this.time;
            long incomingTime = moca_im.time;
            // An incoming time of -1 never overwrites the stored time.
            if (currentTime != incomingTime && incomingTime != -1) {
                contentValues.put(MessageDao.MessageColumn.Time.name(), Long.valueOf(moca_im.time));
            }
            if (this.isEdited != moca_im.isEdited) {
                contentValues.put(MessageDao.MessageColumn.IsEdited.name(), Boolean.valueOf(moca_im.isEdited));
                // An edit time is filled only when the message becomes edited and no positive edit
                // time is stored. Example: incoming edited with lastEditTime 0 and stored time
                // 5000 writes LastEditTime 5000.
                if (moca_im.isEdited && this.lastEditTime <= 0) {
                    long editTime = moca_im.lastEditTime;
                    this.lastEditTime = editTime;
                    // Fall back to the message time when no edit time is known.
                    if (editTime <= 0) {
                        this.lastEditTime = this.time;
                    }
                    contentValues.put(MessageDao.MessageColumn.LastEditTime.name(), Long.valueOf(this.lastEditTime));
                }
            }
            return contentValues;
        }

        // With a prefix, group ids start with "g" and contact numbers with "c".
        public String getDestinationId(boolean withTypePrefix) {
            // Without a prefix the raw group id or number is returned.
            if (!withTypePrefix) {
                return this.isGroup ? this.gid : this.mobileno;
            }
            // Example: a group with gid "42" gives "g42"; a contact with number "555" gives
            // "c555".
            StringBuilder builder = new StringBuilder(this.isGroup ? "g" : "c");
            builder.append(this.isGroup ? this.gid : this.mobileno);
            return builder.toString();
        }

        /**
         * An invalid index is swallowed and the current type is kept, unlike the other setters
         * that fall back to a default.
         */
        public void setType(int i) {
            try {
                this.type = MOCA_IM_TYPE.values()[i];
            } catch (Exception unused) {
            }
        }

        /**
         * Fills a received text message in one step, marking it Delivered and working out its
         * expiry from the ttl.
         */
        public void initTextMessage(String imId, String groupId, String mobileNo, String message, long time, String ttl) {
            this.imId = imId;
            this.gid = groupId;
            this.isGroup = !TextUtils.isEmpty(groupId);
            this.mobileno = mobileNo;
            this.message = message;
            this.ttl = ttl;
            this.time = time;
            long parseLong = TritonUtil.parseLong(ttl, -1L);
            // The ttl is added to time in the same units, and a ttl that does not parse to a
            // positive number leaves expireAt at -1. Example: time 1000 and ttl "500" gives 1500;
            // ttl "0" gives -1.
            this.expireAt = parseLong > 0 ? parseLong + time : -1L;
            this.type = MOCA_IM_TYPE.Text;
            this.status = MOCA_DIRECTION_STATUS.Delivered;
            this.isReceived = true;
        }

        /**
         * The boolean picks localStatus or status; an invalid ordinal sets the chosen field to
         * Sent.
         */
        public void setStatus(boolean local, int statusOrdinal) {
            try {
                if (local) {
                    this.localStatus = MOCA_DIRECTION_STATUS.values()[statusOrdinal];
                } else {
                    this.status = MOCA_DIRECTION_STATUS.values()[statusOrdinal];
                }
            } catch (Exception unused) {
                if (local) {
                    this.localStatus = MOCA_DIRECTION_STATUS.Sent;
                } else {
                    this.status = MOCA_DIRECTION_STATUS.Sent;
                }
            }
        }

        /**
         * These five types count as media; prepareMessage keeps their text when clearing the
         * compressed flag.
         */
        public boolean isMediaType() {
            switch (this.type) {
                case Picture:
                case File:
                case DocShare:
                case Audio:
                case Video:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns false only for UiInfo and UiError; every other type gives true.
         */
        public boolean isNotUiMessage() {
            switch (this.type) {
                case UiInfo:
                case UiError:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * An invalid ordinal gives None instead of throwing.
         */
        public void setReviewStatus(int i) {
            try {
                this.reviewStatus = MocaSettings.ReviewStatus.values()[i];
            } catch (Exception unused) {
                this.reviewStatus = MocaSettings.ReviewStatus.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
