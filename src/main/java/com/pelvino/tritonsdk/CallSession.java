/*
 * Holds the state of one call: identifiers, a CallState with request and establish timestamps,
 * media types, participants, media streams, transfer info and retry budgets. State changes go
 * through setState, or through setStateByName, which maps a lowercase name to a CallState and then
 * calls setState so the timestamps and requested flag update. Query methods such as isSettled,
 * isConnecting and getSipStatusCode read only the current state. Participants and streams are
 * lists keyed by string and edited in place. consumeReconnect and consumeRetry spend small budgets
 * that depend on direction and networkType.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CallSession
{
    private String stateName;
    public String userAgent = "";
    public MocaCommon.AccountInfo transferInfo;
    private String sessionId;
    public String remoteUser;
    public String localUser;
    public String callerName;
    public boolean secure;
    private String transferTo;
    private String holdState;
    private String peerId;
    private String peerTag;
    private String fallbackId;
    private String callTag;
    private String displayName;
    public WhiteboardController2 media = null;
    /**
     * Reconnect attempts left for consumeReconnect; each grant takes one, and nothing in this
     * class refills it.
     */
    private int reconnectBudget = 2;
    /**
     * Retry attempts left for consumeRetry, spent the same way as reconnectBudget.
     */
    private int retryBudget = 3;
    /**
     * Media kinds of the call, seeded with the constructor's callType; hasVideo, isScreenShare and
     * isWhiteboard test membership here, and setMediaType edits it.
     */
    private final List<String> mediaTypes = new ArrayList<>();
    public String contactUri;
    public boolean ringing;
    public boolean iceReady;
    public int index = -1;

    private boolean incoming;
    public String localId;
    private boolean requested;
    private CallState state = CallState.None;
    /**
     * Both timestamps stay -1 until setState records them; getActiveSince returns establishedAt
     * unchanged, so -1 means the call was never active.
     */
    private long requestedAt = -1;
    private long establishedAt = -1;

    public String networkType;
    public String statusMessage ="";
    public String reasonPhrase ="";
    public boolean muted;
    public float volume = 0;
    public boolean renegotiating;
    /**
     * Entries keyed by participant id; setParticipant adds or removes them, and getVideoSource and
     * getAppShareSharer scan their item lists.
     */
    private final List<MocaCommon.StringToggleList> participants = new ArrayList();
    public boolean enabled = true;
    public boolean recording = false;
    public long lastUpdated = -1;
    public boolean isPstn;
    public int muteState;
    public String privateIp;
    public String udid;
    public String handoffUser;
    public boolean conference;
    public boolean joinTrying;
    public boolean joinWaiting;
    public MocaSettings.VideoLayoutInfo videoLayout = new MocaSettings.VideoLayoutInfo();
    public List<MocaCommon.ChatItem> streams = new ArrayList<MocaCommon.ChatItem>();


    @Override
    public String toString(){
        return "";
    }

    public CallSession(String sessionId, String peer, String callType, String localId)
    {
        this.sessionId = sessionId;
        this.peerId = peer;
        this.mediaTypes.add(callType);
        this.localId = localId;
    }

    public String getSessionId() {

        return sessionId;
    }

    /**
     * Stores the state, then records times: Active sets establishedAt, and Request sets requested
     * and falls through into Init, so both Request and Init refresh requestedAt. Every other state
     * changes only the field.
     */
    public void setState(CallState state)
    {
        this.state = state;

        switch (state) {
            case Active:
                establishedAt = System.currentTimeMillis();
                break;

            case Request:
                requested = true;

            case Init:
                requestedAt = System.currentTimeMillis();

            default:
                break;
        }
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * Appends one entry per id without looking for existing keys, so a repeated id gets a second
     * entry, unlike setParticipant.
     */
    public void addParticipants(List<String> joiners){
        for(String s : joiners){
            participants.add(new MocaCommon.StringToggleList(s));
        }
    }

    public void addStream(String id, String stream, String media, int sequence){
        // Returns early when findStream already matches stream, so repeat calls add no second
        // entry.
        if(findStream(stream) != null) return;
        MocaCommon.ChatItem chat = new MocaCommon.ChatItem(stream, media, id);
        chat.sequence = sequence;
        streams.add(chat);
    }

    public void updateStreamCodecs(String stream, boolean joined, String recipient, List<String> codecs){
        // Nothing to apply when there is neither a recipient nor a non-empty codec list.
        if(TextUtils.isEmpty(recipient) && (codecs == null || codecs.size() == 0)) return;
        MocaCommon.ChatItem chat = findStream(stream);
        if(chat == null) return;
        // A null list becomes a one-element list holding recipient, so a single recipient goes
        // through the same loop; e.g. recipient "b", codecs null, joined true adds "b" once.
        if(codecs == null){
            codecs = new ArrayList();
            codecs.add(recipient);
        }
        for(int i = 0; i < codecs.size(); i++) {
            // Joining adds each entry not yet in recipients; leaving removes one occurrence of
            // each.
            if (joined) {
                recipient = codecs.get(i);
                if(!chat.recipients.contains(recipient))
                chat.recipients.add(recipient);
            } else {
                chat.recipients.remove(codecs.get(i));
            }
        }
    }

    public void setIncoming(boolean incoming){
        this.incoming = incoming;
    }

    public void setPeer(String userUri, String tag) {
        this.peerId = userUri;
        this.peerTag = tag;

    }

    public void setTransferTo(String n){
        transferTo = n;
    }

    public String getPeerId() {

        return peerId;
    }

    /**
     * Returns true only for Active, End, Rejected, CallAcceptedOnOtherDevice and None. Every other
     * state, including Init and Connecting, gives false.
     */
    public boolean isSettled()
    {
        switch (state) {
            case Active:
            case End:
            case Rejected:
            case CallAcceptedOnOtherDevice:
            case None:
                return true;
            default:
                return false;
        }
    }

    public boolean isActive()
    {
        return state == CallState.Active;
    }

    public boolean isConnecting() {
        switch (state) {
            case PreActive:
            case SessionProgress183EarlyMedia:
            case Connecting:
                return true;
            default:
                return false;
        }
    }

    public boolean isOnHold() {
        // Only the exact string "hold" counts; null or empty means not held.
        if(TextUtils.isEmpty(holdState)) return false;
        return holdState.equals("hold");
    }

    public void setHoldState(String holdState){
       this.holdState = holdState;
    }

    public long getActiveSince() {
        return establishedAt;
    }

    public boolean isIncoming()
    {
        return incoming;
    }

    public void setCallTag(String tag) {
        callTag = tag;
    }

    public void setFallbackId(String fbid) {
        this.fallbackId = fbid;
    }

    public boolean isRequested()
    {
        return requested;
    }

    public boolean hasVideo() {

        return mediaTypes.contains("video");
    }

    public String getVideoSource() {
        for(MocaCommon.StringToggleList list : participants){
            if(list.items.contains("video")){
                return list.key;
            }
        }
        if(mediaTypes.contains("video")){
            return "Self(you)";
        }
        return null;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTransferType()
    {
        // Precedence is switchDevice, then a transferState of "forward", then plain "transfer";
        // without transferInfo the call is "normal".
        if(transferInfo != null) {
            if (transferInfo.switchDevice) {
                return "switchdevice";
            }
            if (transferInfo.transferState != null && transferInfo.transferState.equals("forward")) {
                return "forward";
            }
            return "transfer";
        }
        return "normal";
    }

    public boolean matchesTransferType(String t)
    {
        if(t != null && transferInfo != null && transferInfo.transferState != null){
            return transferInfo.transferState.equals(t);
        }
        return false;
    }

    public boolean hasNoIdentity()
    {
       // True when MocaImpl.isSelf accepts either the peer id or the fallback id.
       return (MocaImpl.isSelf(peerId)
               || MocaImpl.isSelf(fallbackId));
    }

    public boolean isSelfTransfer()
    {
        if(transferInfo != null) {
            if (transferInfo.switchDevice) {
                return true;
            }

            // Without switchDevice, a transfer counts as self only when referrer and referTo are
            // both set and equal.
            if (transferInfo.referrer != null && transferInfo.referTo != null) {
                return transferInfo.referrer.equals(transferInfo.referTo);
            }
        }
        return false;
    }

    public void setMediaType(boolean add, String type) {
        if(add) {
            // Adds each type at most once, so mediaTypes holds no duplicates from this path.
            if (!mediaTypes.contains(type))
                mediaTypes.add(type);
            // an audio type drops video and a video type drops audio
            if(type.contains("audio")){
                // The tests use contains, so any type with "audio" in it counts as audio, and
                // audio is checked first; e.g. [audio] plus "video" gives [audio, video], then
                // [video].
                mediaTypes.remove("video");
            }else if(type.contains("video")){
                mediaTypes.remove("audio");
            }
        } else {
            mediaTypes.remove(type);
        }
    }

    public String getAppShareSharer() {
        for(MocaCommon.StringToggleList list : participants){
            if(list.items.contains("appshare:sharer")){
                return list.key;
            }
        }
        return null;
    }

    public void setStatusText(String text) {

        statusText = text;

    }
    private String statusText = "";

    public boolean isScreenShare() {

        return mediaTypes.contains("ss");
    }

    /** A whiteboard session of its own (one-to-one or group), not a meeting's. */
    public boolean isWhiteboard() {
        return mediaTypes.contains("whiteboard");
    }

    public boolean isCellular() {
        // Only "2g" and "3g" count; null or any other value gives false, which also makes both
        // consume methods return false.
        return networkType != null && (networkType.equals("2g") || networkType.equals("3g"));
    }

    public int getSipStatusCode(){
        // 200 and 183 are the SIP OK and session-progress codes; PreActive reports 199, and every
        // other state gives -1.
        switch (state){
            case Active:return 200;
            case PreActive:return 199;
            case SessionProgress183EarlyMedia:return 183;
            default: return -1;
        }
    }

    public void setStateByName(String name) {
        boolean set = false;
        // Null becomes the empty string, which matches no case; matching ignores case through the
        // default locale.
        stateName = (name == null ? "" : name).toLowerCase(Locale.getDefault());
        switch (stateName) {
            case "request":
            case "refer":
                state = CallState.Request;
                requested = true;
                set = true;
                break;

            // An accepted call counts as Connecting, not yet Active.
            case "accept":
                state = CallState.Connecting;
                set = true;
                break;

            case "sessionprogress":
                state = CallState.SessionProgress183EarlyMedia;
                set = true;
                break;

            case "failed":
                state =  CallState.Failed;
                set = true;
                break;

            case "busy":
            case "reject":
                state =  CallState.Rejected;
                set = true;
                break;

            case "init":
            set = true; state =  CallState.Init;
            break;

            case "preactive":
            set = true; state =  CallState.PreActive;
            break;

            case "preinit":
            set = true; state =  CallState.PreInit;
            break;

            case "noanswer":
            case "timeout":
                set = true; state =  CallState.Timeout;
            break;

            case "terminated":
                set = true; state =  CallState.Terminated;
            break;

            case "end":
                set = true; state =  CallState.End;
            break;

            case "active":
                set = true; state =  CallState.Active;
            break;

            case "callacceptedonotherdevice":
                set = true; state =  CallState.CallAcceptedOnOtherDevice;
                break;
        }
        // Unknown names leave state untouched; for known ones setState runs on the new state so
        // the timestamps update, e.g. "REFER" gives Request, requested true and a fresh
        // requestedAt.
        if(set){
            setState(state);
        }
    }

    public void updateParticipant(String who, String action) {
        // Marks only the first participant keyed who as absent with the given action; an unknown
        // who is ignored.
        for(MocaCommon.StringToggleList p : participants){
            if(p.key.equals(who)){
                p.setPresent(false, action);
                break;
            }
        }
    }

    public void setParticipant(boolean what, String key, String state){
        // With what true, the matching entry is set present or a new one is appended; with what
        // false, the match is removed and nothing is added.
        if(key == null) return;
            for(MocaCommon.StringToggleList p : participants){
                if(p.key.equals(key)){
                    if(!what) {
                        // The removal inside the for-each is followed at once by break, so the
                        // loop never advances the changed list's iterator.
                        participants.remove(p);
                    } else {
                        p.setPresent(true, state);
                    }
                    // Cleared so the append below runs only when no entry matched.
                    what = false;
                    break;
                }
            }
            if(what) {
                MocaCommon.StringToggleList list = new MocaCommon.StringToggleList(key);
                list.setPresent(true, state);
                participants.add(list);
            }
    }

    /**
     * Linear search by primaryId that returns the first match, or null.
     */
    public MocaCommon.ChatItem findStream(String s){
        for(int i = 0; i < streams.size(); i++){
            MocaCommon.ChatItem c= streams.get(i);
            if(c.primaryId.equals(s)){
                return c;
            }
        }
        return null;
    }

    public void removeStream(String s){
        // Removing through the iterator lets every entry with that primaryId go in one pass.
        Iterator<MocaCommon.ChatItem> it = streams.iterator();
        while(it.hasNext()){
            if(it.next().primaryId.equals(s)){
                it.remove();
            }
        }
    }

    public CallState getState(){
        return state;
    }

    /**
     * Grants a reconnect only for outgoing calls on 2g or 3g while the budget lasts: starting at
     * 2, calls return true, true, then false; incoming or non-cellular calls get false and spend
     * nothing.
     */
    public boolean consumeReconnect() {
        if(!incoming && isCellular()){
            if(reconnectBudget != 0){
                reconnectBudget--;
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as consumeReconnect, with a starting budget of 3.
     */
    public boolean consumeRetry() {
        if(!incoming && isCellular()){
            if(retryBudget != 0){
                retryBudget--;
                return true;
            }
        }
        return false;
    }
}
