/*
 * Logged-in user's profile and session settings, filled either from a stored UserRecord or from a
 * UserProfile, with presence parsed from a string and the last-login time loaded lazily from
 * preferences. Fields a constructor does not set keep their defaults: Offline presence, empty
 * strings, -1 times, and fresh stats and guest settings.
 */
package com.pelvino.tritonsdk;

public class MOCA_LOGIN_USER {
    public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
    public String mobileNo = "";
    public String password = "";
    public String domain = "";
    public String displayName = "";
    public String email = "";
    public String deviceName = "";
    public String statusMsg = "";

    public boolean IsActive = false;
    public long time = -1;
    public long lastLoginAt = -1;

    public String baseUrl = "";
    public String mapUrl = "";
    public String wbUrl = "";
    public String staticMapUrl = "";

    public boolean meetingRecordingOn = false;
    public boolean p2pRecordingOn = false;
    public boolean locationServicesOn = false;

    /**
     * Stays null unless the object is built from a UserRecord.
     */
    public MocaMessageUtils.RegistrationState state;

    public MocaSettings.UserStats private_userStats = new MocaSettings.UserStats();
    public MocaSettings.GuestClient guest = new MocaSettings.GuestClient();

    public MOCA_LOGIN_USER() {

    }

    public MOCA_LOGIN_USER(MocaMessageUtils.UserRecord userRecord) {
        this.mobileNo = userRecord.username;
        this.password = userRecord.password;
        this.displayName = userRecord.displayName;
        this.email = userRecord.email;
        this.deviceName = userRecord.deviceName;
        this.time = userRecord.lastSeenAt;
        this.state = userRecord.state;

        this.statusMsg = userRecord.avatarName;
        this.presence = userRecord.presence;
        this.mapUrl = userRecord.statusText;
        this.lastLoginAt = userRecord.lastContactsSyncTime;
    }

    public MOCA_LOGIN_USER(MocaCommon.UserProfile p) {
        this.mobileNo = p.userId;
        this.password = p.password;
        this.displayName = p.email;
        this.email = p.nickname;
        this.deviceName = p.name;
        this.presence = p.presence;
        this.statusMsg = p.statusMessage;
        this.IsActive = p.active;

        this.baseUrl = p.baseUrl;
        this.mapUrl = p.mapUrl;
        this.wbUrl = p.wbUrl;
        this.staticMapUrl = p.staticMapUrl;

        this.meetingRecordingOn = p.muted;
        this.p2pRecordingOn = p.busy;
        this.locationServicesOn = p.hidden;
        // p.guestSettings must be non-null, and it is copied only when isOn is set, otherwise the
        // default GuestClient stays.
        MocaSettings.GuestClient g = p.guestSettings;
        if (g.isOn) guest.set(g);
        // Stats are always copied, whatever the guest setting.
        private_userStats.set(p.stats);
    }

    public void setPresence(String presence) {
        // Offline is passed as the fallback presence for the parsed string.
        this.presence = MOCA_USER_PRESENCE.getPresence(presence, MOCA_USER_PRESENCE.Offline);
    }
    public void updateLastLoginAt(String userId){
        // The preference is read only while lastLoginAt is still -1. For userId "u1" the key is
        // "lstlgnat" followed by "u1", and if no value is stored the field stays -1, so a later
        // call reads again.
        if(lastLoginAt==-1)
            lastLoginAt = SdkPreferences.getLong("lstlgnat"+userId, -1);
    }
    @Override
    public String toString() {
        return "";
    }
}
