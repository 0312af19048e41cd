/*
 * Contact model built either from a stored ContactRecord or from a string map of server user
 * fields. buildUpdateValues merges incoming presence, status and last-seen values into the object
 * and collects only the changed columns into ContentValues, so an empty result means nothing needs
 * writing. String fields start as empty strings, but both construction paths can assign nulls from
 * their source.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.List;

public class MOCA_CONTACT {
    public String mobileNo = "";
    public String ccode = "";
    public String rawMobileNo = "";
    public String displayName = "";
    public String type = "";
    public String presence = "";
    public String statusMsg = "";
    public String downloadPath = "";
    public String photoUri = "";
    public String email = "";
    public String did = "";
    public String extn = "";
    public String altName = "";
    public MOCA_GROUP_ROLE groupRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
    public MocaCommon.RegistrationState state = MocaCommon.RegistrationState.Registered;
    public boolean isDisabled = false;
    public boolean isBlocked = false;
    public boolean isDeleted = false;
    public boolean isAbContact = false;
    public long lastSeenAt = -1;
    public boolean iAmBlocked = false;
    public boolean isMuted = false;
    public boolean isServerContact = true;
    public List<String> groupIds = null;
    public MOCA_CONTACT() {

    }
    public MOCA_CONTACT(MocaMessageUtils.ContactRecord contact) {
        this.mobileNo = contact.mobileNo;
        this.displayName = contact.displayName;
        this.type = contact.type;
        this.isBlocked = contact.isBlocked;
        this.iAmBlocked = contact.iAmBlocked;
        // A contact blocked in either direction is always kept as "Offline", whatever presence the
        // record carries.
        this.presence = this.isBlocked || this.iAmBlocked ? "Offline" : contact.presence;

        this.statusMsg = contact.statusMsg;
        this.lastSeenAt = contact.lastSeenAt;
        this.downloadPath = contact.downloadPath;
        this.photoUri = contact.photoUri;
        this.email = contact.email;
        this.did = contact.did;
        this.extn = contact.extn;
        // setState maps by position, so the source state's ordinal must be a valid index into
        // MocaCommon.RegistrationState, and a larger one throws ArrayIndexOutOfBoundsException.
        setState(contact.registrationState.ordinal());
        this.isDisabled = contact.isDisabled;
        this.isDeleted = contact.isDeleted;
        this.isMuted = contact.isMuted;
    }

    /**
     * Missing keys give null fields, and fields not read here keep their empty-string defaults.
     */
    public static MOCA_CONTACT fromMap(HashMap<String, String> user){
        MOCA_CONTACT ac = new MOCA_CONTACT();
        ac.mobileNo = user.get("username");
        ac.email = user.get("email");
        ac.displayName = TritonUtil.base64DecodeString(user.get("displayname"));
        ac.extn = user.get("extension");
        ac.did = user.get("did");
        return  ac;
    }
    public void setState(int state){
        this.state = MocaCommon.RegistrationState.values()[state];
    }

    /**
     * Presence and status are replaced only when both the old and the new value are non-null and
     * they differ.
     */
    public ContentValues buildUpdateValues(String presence, String statusMessage, String lastSeenAt){
        ContentValues values = new ContentValues();
        if(this.presence != null && presence != null && !this.presence.equals(presence)){
            this.presence = presence;
            values.put(ContactDatabase.ContactColumn.Presence.name(), presence);
        }

        if(this.statusMsg != null && statusMessage != null && !this.statusMsg.equals(statusMessage)){
            this.statusMsg = statusMessage;
            values.put(ContactDatabase.ContactColumn.StatusMsg.name(), statusMessage);
        }
        long dateVal = TritonUtil.parseUtcTimestamp(lastSeenAt, -1);
        // Last-seen only moves forward: with 1000 stored, a parsed 900 is ignored and 1200 is
        // written. An unparseable string yields -1 and is skipped.
        if(dateVal!=-1 && this.lastSeenAt < dateVal){
            this.lastSeenAt = dateVal;
            values.put(ContactDatabase.ContactColumn.Lastseen.name(), dateVal);
        }
        return values;
    }

    public void normalize() {
        // A literal "null" email, in any case, becomes an empty string.
        if(email != null && email.equalsIgnoreCase("null"))
            email = "";
    }
    @Override
    public String toString() {
        return "";
    }
}
