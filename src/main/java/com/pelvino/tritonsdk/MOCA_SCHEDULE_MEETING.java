/*
 * Models one scheduled meeting and turns it into the request sent to a server, and back again.
 * buildRequestXml writes an XML request for create, update, cancel or delete and Base64-encodes
 * it. Several tags depend on the shared MocaImpl.account.guestSettings. loadFromMap fills the
 * object from a parsed response map, and isValid, hasStarted and isCancellable check the result.
 * The copy constructor gives an independent copy, so callers can edit it before sending.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MOCA_SCHEDULE_MEETING
{
    public String id;
    public String title;
    public String host;
    public List<String> participants;
    public List<String> guestParticipants;
    public boolean waitForLobby;
    public boolean isBroadcast;
    public long createdTime;
    public long startTime;
    public long endTime;
    public String durationType;
    public String recurrenceType;
    public String description;
    public String tenantId;
    public String hostPin;
    public String participantPin;
    public boolean isRecordEnabled;
    public boolean isDialIn;
    public boolean isLive;
    public boolean isDeleted;
    public boolean isPersonal;
    public String meetingPIN;
    public String masterDialIn;
    private static String logTag = "MOCA_SCHEDULE_MEETING";

    public MOCA_SCHEDULE_MEETING()
    {
        this.id = this.title = this.host = "";
        this.participants = new ArrayList<>();
        this.guestParticipants = new ArrayList<>();
        this.startTime = this.endTime = -1;
        this.durationType = this.recurrenceType = this.description = "";
        this.tenantId = this.hostPin = this.participantPin = this.meetingPIN = this.masterDialIn = "";
    }

    /**
     * Both participant lists are new ArrayLists, so adding to or removing from the copy leaves the
     * source's lists alone. isLive and isDeleted are not copied and stay false in the new object.
     */
    public MOCA_SCHEDULE_MEETING(MOCA_SCHEDULE_MEETING that)
    {
        this.id = that.id;
        this.title = that.title;
        this.host = that.host;
        this.participants = new ArrayList<>();
        this.participants.addAll(that.participants);
        this.guestParticipants = new ArrayList<>();
        this.guestParticipants.addAll(that.guestParticipants);
        this.createdTime = that.createdTime;
        this.startTime = that.startTime;
        this.endTime = that.endTime;
        this.durationType = that.durationType;
        this.recurrenceType = that.recurrenceType;
        this.waitForLobby = that.waitForLobby;
        this.isBroadcast = that.isBroadcast;
        this.description = that.description;
        this.tenantId = that.tenantId;
        this.hostPin = that.hostPin;
        this.participantPin = that.participantPin;
        this.isRecordEnabled = that.isRecordEnabled;
        this.isDialIn = that.isDialIn;
        this.isPersonal = that.isPersonal;
        this.meetingPIN = that.meetingPIN;
        this.masterDialIn = that.masterDialIn;
    }

    /**
     * Accepts exactly "create", "update", "cancel" or "delete", matched case-sensitively. Any
     * other value returns null, and a null requestType throws on the first equals call. The root
     * element is named after the type, and meetingid and username are always written first.
     */
    public String buildRequestXml(String requestType)
    {
        if (requestType.equals("create")
                || requestType.equals("update")
                || requestType.equals("delete")
                || requestType.equals("cancel"))
        {
            StringBuilder sb = new StringBuilder();
            if (requestType.equals("create"))
            { sb.append("<createmeeting>"); }
            else if (requestType.equals("update"))
            { sb.append("<updatemeeting>"); }
            else if (requestType.equals("cancel"))
            { sb.append("<cancelmeeting>"); }
            else
            { sb.append("<deletemeeting>"); }

            sb.append("<meetingid>").append(id).append("</meetingid>");
            sb.append("<username>").append(host).append("</username>");

            // Cancel and delete requests carry only the id, the host and perhaps the tenant name.
            // Only create and update get the full meeting details below.
            if (!requestType.equals("delete") && !requestType.equals("cancel"))
            {
                sb.append("<title>").append(TritonUtil.base64EncodeText(title,true)).append("</title>");
                // The stored start time goes through normalizeTimeGmt before it is formatted with
                // the shared DATE_FORMAT, so the sent string is built from the normalized value,
                // not the raw field.
                long startTime = TritonUtil.normalizeTimeGmt(this.startTime);
                String startTimeStr = TritonUtil.DATE_FORMAT.format(new Date(startTime));
                sb.append("<starttime>").append(startTimeStr).append("</starttime>");
                sb.append("<duration>").append(durationType).append("</duration>");
                sb.append("<recurrence>").append(recurrenceType).append("</recurrence>");
                sb.append("<participants>").append(TextUtils.join(",", participants)).append("</participants>");
                sb.append("<guest>").append(TextUtils.join(",", guestParticipants)).append("</guest>");
                sb.append("<meetingpassword>").append(meetingPIN).append("</meetingpassword>");
                sb.append("<waitforlobby>").append(waitForLobby ? 1 : 0).append("</waitforlobby>");
                // The broadcast flag goes out as "lecturemode" when guest settings are on and as
                // "isbroadcast" otherwise. Both use "yes" or "no", unlike waitforlobby, which uses
                // 1 or 0.
                if (MocaImpl.account.guestSettings.isOn)
                {
                    sb.append("<lecturemode>").append(isBroadcast ? "yes" : "no").append("</lecturemode>");
                } else
                {
                    sb.append("<isbroadcast>").append(isBroadcast ? "yes" : "no").append("</isbroadcast>");
                }
                sb.append("<recordmeeting>").append(isRecordEnabled ? "yes" : "no").append("</recordmeeting>");
                sb.append("<description>").append(TritonUtil.base64EncodeString(description)).append("</description>");
                if (requestType.equals("create") || requestType.equals("update"))
                {
                    sb.append("<dialin>").append(!isDialIn ? "no" : "yes").append("</dialin>");
                    if (MocaImpl.account.guestSettings.isOn)
                    {
                        sb.append("<ownerpin>").append(TritonUtil.nullToEmpty(hostPin)).append("</ownerpin>");
                        sb.append("<participantpin>").append(TritonUtil.nullToEmpty(participantPin)).append("</participantpin>");
                        // TextUtils.isEmpty treats null and "" alike. A meeting with no tenantId
                        // of its own therefore falls back to the account's tenantName, while a set
                        // tenantId wins.
                        if (TextUtils.isEmpty(tenantId))
                        {
                            sb.append("<tenantname>").append(MocaImpl.account.guestSettings.tenantName).append("</tenantname>");
                        }
                        else
                        {
                            sb.append("<tenantname>").append(tenantId).append("</tenantname>");
                        }
                    }
                }
            }
            else
            {
                // For cancel and delete, the tenant name is added under the same guest-settings
                // and fallback rule as for create and update.
                if (MocaImpl.account.guestSettings.isOn)
                {
                    if (TextUtils.isEmpty(tenantId))
                    {
                        sb.append("<tenantname>").append(MocaImpl.account.guestSettings.tenantName).append("</tenantname>");
                    }
                    else
                    {
                        sb.append("<tenantname>").append(tenantId).append("</tenantname>");
                    }
                }
            }

            if (requestType.equals("create"))
            { sb.append("</createmeeting>"); }
            else if (requestType.equals("update"))
            { sb.append("</updatemeeting>"); }
            else if (requestType.equals("cancel"))
            { sb.append("</cancelmeeting>"); }
            else
            { sb.append("</deletemeeting>"); }

            // The whole XML string is encoded once more, on top of the title and description
            // encoding inside it.
            return TritonUtil.base64EncodeText(sb.toString(), true);
        }

        return null;
    }

    /**
     * Sets every field it reads from the map. Keys missing from the map give null strings, and
     * missing times fall back to -1. Keys are case-sensitive and mixed in style ("RecurrenceTime",
     * "HostPin"), so they must match the response exactly. isLive and isDeleted are not touched.
     */
    public void loadFromMap(HashMap<String, String> map)
    {
        id = map.get("id");
        title = TritonUtil.base64DecodeString(map.get("meetingname"));
        host = map.get("owner");
        recurrenceType = map.get("RecurrenceTime");
        description = TritonUtil.base64DecodeString(map.get("notes"));
        startTime = TritonUtil.parseUtcTimestamp(map.get("starttime"), -1);
        endTime = TritonUtil.parseUtcTimestamp(map.get("endtime"), -1);
        createdTime =  TritonUtil.parseUtcTimestamp(map.get("createdtime"), -1);
        participants = TritonUtil.splitCommaList(map.get("participants"));
        guestParticipants = TritonUtil.splitCommaList(map.get("guestlist"));
        waitForLobby = TritonUtil.parseBool(map.get("waittillownerjoin"), false);
        // The broadcast flag comes from the first key present in the order isbroadcast,
        // islecturemode, lecturemode. For example, a map holding only "lecturemode" uses that
        // value, and a map with none of the three gives false.
        String key = "isbroadcast";
        if (!map.containsKey(key))
        {
            key = "islecturemode";
            if (!map.containsKey(key))
            {
                key = "lecturemode";
                if (!map.containsKey(key))
                {
                    isBroadcast = false;
                }
                else
                {
                    isBroadcast = TritonUtil.parseBool(map.get(key), false);
                }
            }
            else
            {
                isBroadcast = TritonUtil.parseBool(map.get(key), false);
            }
        }
        else
        {
            isBroadcast = TritonUtil.parseBool(map.get(key), false);
        }
        isRecordEnabled = TritonUtil.parseBool(map.get("recordmeeting"), false);
        tenantId = map.get("tenantid");
        hostPin = map.get("HostPin");
        participantPin = map.get("ParticipantPin");
        meetingPIN = map.get("meetingpassword");
        isDialIn = TritonUtil.parseBool(map.get("dialin"), false);
        masterDialIn = map.get("masterdialin");
    }

    /**
     * Needs a non-empty id, title and host and at least one regular participant; guest
     * participants alone do not make a meeting valid.
     */
    public boolean isValid()
    {
        if (TextUtils.isEmpty(id)) { return false; }
        if (TextUtils.isEmpty(title)) { return false; }
        if (TextUtils.isEmpty(host)) { return false; }
        if (participants.size() == 0) { return false; }
        return true;
    }
    /**
     * Only checks that a start time is set, meaning positive; the -1 default gives false. The
     * current clock is not compared.
     */
    public boolean hasStarted() { return startTime > 0; }
    /**
     * True only when the start is more than ten minutes, or 600,000 ms, away. A start 15 minutes
     * ahead gives 900,000 and true. Exactly 10 minutes ahead, a past start or the -1 default gives
     * false.
     */
    public boolean isCancellable() { return ((startTime - System.currentTimeMillis()) > (10*60*1000)); }
    @Override
    public String toString() { return ""; }
}
