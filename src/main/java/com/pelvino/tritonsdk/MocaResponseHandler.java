/*
 * Turns completed network requests into session updates. onStatusChanged posts each result to
 * MocaImpl.handler, and processResponse then branches on the request kind, parses the XML body
 * with MocaXmlParser, and hands the outcome to session.listener, to the callback (directly or
 * through CallbackDispatchThread), or to ContactDatabase. Contact sync is a chain over the static
 * MocaImpl.account: each contacts response pops the next key/value pair from account.keyValuePairs
 * and enqueues a request for it, and once the list is used up an initcompleted UI notification
 * closes the chain. Most branches act only on a 2xx status with a non-empty body.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class MocaResponseHandler implements CallStatusListener {

    private final MocaImpl session;
    private static final String logTag = "am";

    private final MocaImplCB callback;

    private final long chunkSize = 1048576;

    public MocaResponseHandler(MocaImpl sessionInstance, MocaImplCB sessionCB) {
        super();
        session = sessionInstance;
        callback = sessionCB;
    }

    /**
     * Builds the extras map attached to queued callbacks. status is always success whatever the
     * HTTP outcome, and action is left out when null or empty; e.g. ("initcompleted", null) gives
     * {status=success, httptype=initcompleted}.
     */
    private HashMap<String, String> createResultParams(final String httpType, final String action) {

        HashMap<String, String> resultParams = new HashMap<String, String>();
        resultParams.put("status", "success");
        resultParams.put("httptype", httpType);

        if (!TextUtils.isEmpty(action)) {
            resultParams.put("action", action);
        }

        return resultParams;
    }


    /**
     * Runs on the MocaImpl.handler thread. Only statusCode and response steer the branches, and
     * the outcome leaves through listener calls, queued callbacks or database writes rather than a
     * return value.
     */
    private void processResponse(final ConferenceInfo requestParams, final boolean httpStatus, final int statusCode, final String responseMessage,
                                 String response) {

        List<MocaSettings.MOCA_LOCATION> locations;
        List<MocaSettings.SpecialDialPlan> specialDialPlans;
        List<MOCA_SCHEDULE_MEETING> meetingList;

        boolean canSyncOtherContacts = false;
        // 2xx only: 200 and 299 count as success, 199 and 300 do not.
        boolean isHttpSuccess = (statusCode >= 200) && (statusCode < 300);

        switch (requestParams.kind) {

            case GET_ALL_CONTACTS: /**< To get all contacts */
            case SYNC_ALL_CONTACTS: {

                // fullsync or deltasync, used both to pick the kind of the next chained request
                // and as the action in the result extras.
                String action = (requestParams.kind == RequestType.GET_ALL_CONTACTS) ? "fullsync" : "deltasync";

                // The next request in the chain is queued before this response is examined and
                // whether or not this one succeeded, so a failed response does not stall the sync.
                if (MocaImpl.account.keyValuePairs.size() != 0) {
                    Pair<String, String> domain = MocaImpl.account.keyValuePairs.remove(0);

                    // Entries with an empty value are skipped without sending a request. If no
                    // entry with a value remains, canSyncOtherContacts is set.
                    while (TextUtils.isEmpty(domain.second) && MocaImpl.account.keyValuePairs.size() != 0)
                        domain = MocaImpl.account.keyValuePairs.remove(0);

                    // Still empty here only when the list ran out, which ends the chain and lets
                    // the final notification block below fire.
                    if (!TextUtils.isEmpty(domain.second)) {
                        ConferenceInfo contacts;

                        if (action.equals("fullsync")) {
                            contacts = RequestBuilder.buildRequest(RequestType.GET_ALL_CONTACTS, domain.second, domain.first);
                        } else {
                            contacts = RequestBuilder.buildRequest(RequestType.SYNC_ALL_CONTACTS, domain.second, domain.first);
                        }

                        // The subtype travels with the request so that its response, handled by
                        // this same method, can choose its inner branch by reading subtype from
                        // extras.
                        contacts.extras.put("subtype", domain.first);
                        RequestQueue.getInstance().enqueue(contacts);
                    } else
                        canSyncOtherContacts = true;
                } else
                    canSyncOtherContacts = true;


                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    String subtype = requestParams.extras.get("subtype");
                    // If get returns null, switching on it throws NullPointerException, which the
                    // runnable in onStatusChanged reports to the listener as an error.
                    MocaSettings.MocaInitUrlType httpType = MocaSettings.MocaInitUrlType.get(subtype);

                    switch (httpType) {
                        case AllContacts:
                        case SyncContacts: {

                            // A successful full or delta contacts response marks the account
                            // enabled and reports REST status before the list is queued.
                            MocaImpl.account.enabled = true;
                            session.onRestStatusChanged(true, "success");

                            // Code -11001 with GET_CONTACTS is shared by AllContacts, SyncContacts
                            // and ReloadContacts, which differ only in httptype and action.
                            MocaCommon.QueuedRequest contactList = new MocaCommon.QueuedRequest(-11001, MocaCommon.ServerCommand.GET_CONTACTS, isHttpSuccess, response, createResultParams(subtype, action));
                            CallbackDispatchThread.enqueue(callback, contactList);
                            break;
                        }

                        case ReloadContacts: {
                            MocaCommon.QueuedRequest contactList = new MocaCommon.QueuedRequest(-11001, MocaCommon.ServerCommand.GET_CONTACTS, isHttpSuccess, response, createResultParams(subtype, action));
                            CallbackDispatchThread.enqueue(callback, contactList);
                            // Returning here skips the final block of this method, so a reload
                            // never sends the initcompleted notification even when the chain has
                            // run out.
                            return;
                        }

                        case P2pIms: {
                            // Splitting IMs based on group and p2p
                            MocaCommon.QueuedRequest imList = new MocaCommon.QueuedRequest(-11004, MocaCommon.ServerCommand.GET_IMS, isHttpSuccess, response, createResultParams(subtype, action));
                            CallbackDispatchThread.enqueue(callback, imList);
                            break;
                        }

                        case GroupIms: {
                            // Group IMs use -11005 with MULTIPLE_GROUP_IMS, against -11004 with
                            // GET_IMS for peer-to-peer ones.
                            MocaCommon.QueuedRequest imList = new MocaCommon.QueuedRequest(-11005, MocaCommon.ServerCommand.MULTIPLE_GROUP_IMS, isHttpSuccess, response, createResultParams(subtype, action));
                            CallbackDispatchThread.enqueue(callback, imList);
                            break;
                        }

                        case AllGroupsAndGroupContact: { // Has all contacts details and group details
                            // One body holds both sections, parsed separately by tag name; the
                            // groups list only supplies names for matching contacts.
                            List<MOCA_GROUP_CONTACT> groups = MocaXmlParser.parseGroupSection("groups", response);
                            List<MOCA_GROUP_CONTACT> groupContacts = MocaXmlParser.parseGroupSection("groupcontacts", response);

                            // Every group contact whose groupId matches a group gets that
                            // group's name and a role.
                            for (int i = 0; i < groupContacts.size(); i++) {
                                MOCA_GROUP_CONTACT groupContact = groupContacts.get(i);

                                // Iterates backwards and uses the first matching group found.
                                for (int j = groups.size() - 1; j >= 0; j--) {
                                    MOCA_GROUP_CONTACT groupDetails = groups.get(j);
                                    if (groupDetails.groupId.equals(groupContact.groupId)) {
                                        groupContact.groupName = groupDetails.groupName;

                                        // Own number is GroupOwner and tagB contains the moderators.

                                        if (MocaImpl.isSelf(groupContact.mobileNo))
                                            groupContact.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
                                        else if (groupContact.tagB.contains(MocaImpl.account.getUserId()))
                                            groupContact.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
                                        else
                                            groupContact.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

                                        break;
                                    }
                                }
                            }

                            // Delivered straight to the callback on this thread rather than
                            // through CallbackDispatchThread; contacts with no matching group are
                            // passed on without a group name or role set here.
                            callback.handleGroupContacts("addgroupaddparty", groupContacts, -1L);
                        }
                    }
                }
                // Subtypes not listed in the inner switch are ignored; for both contacts kinds
                // control then reaches the final notification check.
                break;
            }

            case GET_CONTACTS_PRESENCE_REST: {
                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    List<MOCA_CONTACT> contactList = MocaXmlParser.parseContactsPresence(MocaCommon.ServerCommand.GET_PRESENCE_CONTACTS, response);
                    System.currentTimeMillis();

                    ArrayList<String> autoResponse = new ArrayList<String>();

                    for (int index = 0; index < contactList.size(); index++) {
                        MOCA_CONTACT contact = contactList.get(index);
                        // Contacts with no cached record are skipped, so presence is applied only
                        // to numbers already stored.
                        MocaMessageUtils.ContactRecord cachedInfo = ContactDatabase.getInstance().getContact(contact.mobileNo);

                        if (cachedInfo != null) {
                            ContentValues values = new ContentValues();
                            // values holds whatever applyPresence puts into it; an empty result
                            // means nothing to write for this contact.
                            values = cachedInfo.applyPresence(values, contact);

                            if (values.size() != 0) {
                                // Contacts whose only change is going online are updated together below
                                if (values.size() == 1 && "Online".equals(values.getAsString(ContactDatabase.ContactColumn.Presence.name())))
                                    autoResponse.add(contact.mobileNo);
                                else
                                    ContactDatabase.getInstance().updateContact(values, contact.mobileNo);

                            }
                        }
                    }

                    if (autoResponse.size() != 0) {
                        // One batched presence update covers every contact collected above instead
                        // of a write per contact.
                        ContactDatabase.getInstance().updatePresence(autoResponse, "T25saW5l");
                    }

                    // Runs after any 2xx non-empty presence response, even when no row changed.
                    session.sendContactList(false, true);
                }
                break;
            }

            case GET_CONTACTS_LOCATION_REST: {
                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    // Wrapping gives the parser a single root element, so a body of several
                    // sibling elements still parses; CALL_LOGS and LIST_OF_SPECIAL_DIAL_PLANS wrap
                    // the same way, recordings do not.
                    response = "<root>" + response + "</root>";
                    locations = MocaXmlParser.parseLocations(MocaCommon.ServerCommand.GET_CONTACTS_LOCATION, response);

                    session.listener.onLocations(locations);
                }
                break;
            }

            case GET_ALL_RECORDINGS: {
                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    List<MocaSettings.MOCA_RECORDING> history = MocaXmlParser.parseRecordings(MocaCommon.ServerCommand.GET_ALL_RECORDINGS, response);
                    session.listener.onRecordings(history);
                }
                break;
            }

            case CALL_LOGS: {
                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    response = "<root>" + response + "</root>";
                    List<MocaSettings.MOCA_CALL_LOG> history = MocaXmlParser.parseCallLogs(MocaCommon.ServerCommand.HTTP_RESPONSE_PARSER, response);
                    session.listener.onCallLogs(history);
                }
                break;
            }

            case LIST_OF_SPECIAL_DIAL_PLANS: {
                if (isHttpSuccess && !TextUtils.isEmpty(response)) {

                    String errorRsp = "<status>failure</status>";
                    // The failure check runs on the raw text before wrapping; returning here also
                    // skips the final notification block.
                    if (response.contains(errorRsp))
                        return;

                    response = "<root>" + response + "</root>";
                    specialDialPlans = MocaXmlParser.parseSpecialDialPlans(MocaCommon.ServerCommand.HTTP_RESPONSE_PARSER, response);

                    // An empty plan list is not reported to the listener at all.
                    if (specialDialPlans.size() != 0)
                        session.listener.onSpecialDialPlans(true, specialDialPlans);
                }
                break;
            }

            case FORGET_PASSWORD: {
                // True whenever the substring success appears anywhere in the body; a non-2xx or
                // empty response reaches no listener.
                if (isHttpSuccess && !TextUtils.isEmpty(response))
                    session.listener.onForgetPassword(response.contains("success"));

                break;
            }

            case GET_CUSTOM_PICTURE:
            case GET_GROUP_PICTURE: {

                if (isHttpSuccess && !TextUtils.isEmpty(response)) {

                    // lastReadAt is stamped before parsing, so it moves even when no picture
                    // record is found.
                    MocaImpl.account.lastReadAt = System.currentTimeMillis();
                    LinkedHashMap<String, Object> map = MocaXmlParser.parseTree(response);
                    boolean isGroup = requestParams.kind == RequestType.GET_GROUP_PICTURE;
                    Set<String> keys = map.keySet();

                    String groupId;
                    HashMap<String, String> pictures = new HashMap<String, String>();
                    HashMap<String, String> picPaths = new HashMap<String, String>();

                    for (String key : keys) {
                        Object rawData = map.get(key);

                        // Only nested map entries are picture records; scalar values at the top
                        // level are skipped.
                        if (rawData instanceof LinkedHashMap) {
                            LinkedHashMap details = (LinkedHashMap) rawData;

                            // String concatenation turns a missing field into the text null, e.g.
                            // a record without gid yields the key gnull.
                            String picData = "" + details.get("picdata");

                            if (isGroup) {
                                // The g and c prefixes keep group ids and contact ids apart in the
                                // one pictures map.
                                groupId = "g" + details.get("gid");
                            } else {
                                groupId = "c" + details.get("ctusername");
                                // Download paths are gathered only for contacts, so group requests
                                // pass an empty picPaths to filterDownloadPaths.
                                picPaths.put("" + details.get("ctusername"), picData);
                            }
                            pictures.put(groupId, picData);
                        }
                    }

                    // The callback fires only if at least one record was parsed.
                    if (pictures.size() != 0) {
                        picPaths = ContactDatabase.getInstance().filterDownloadPaths(picPaths, true);
                        String action = "" + requestParams.kind;
                        callback.handlePictures(action, pictures, picPaths);
                    }
                }
                break;
            }

            case NIRVANA_MEETING_INFO: {
                // Read before the status check so that the failure callbacks also carry the
                // meeting id.
                String meetingId = requestParams.extras.get("nmeetingid");

                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    // Rewrites the single meetinginfo element into the meetings/meeting shape
                    // parseMeetings reads; only the first parsed meeting is reported.
                    response = response.replace("<meetinginfo>", "<meetings><meeting>");
                    response = response.replace("</meetinginfo>", "</meeting></meetings>");

                    meetingList = MocaXmlParser.parseMeetings(MocaCommon.ServerCommand.GENERIC, response);

                    if (meetingList.size() != 0)
                        session.listener.onMeetingInfo(meetingId, meetingList.get(0), "info");
                    else
                        session.listener.onMeetingInfo(meetingId, null, "fail");
                } else
                    session.listener.onMeetingInfo(meetingId, null, "fail");
                break;
            }

            case NIRVANA_MEETING_LIST: {
                if (isHttpSuccess && !TextUtils.isEmpty(response)) {
                    meetingList = MocaXmlParser.parseMeetings(MocaCommon.ServerCommand.GENERIC, response);
                    session.listener.onMeetings(meetingList);
                }
                break;
            }

            case NIRVANA_INVITE_PARTIES: {
                // Only failure is reported; a successful invite produces no callback.
                if (!isHttpSuccess)
                    session.listener.onErrorOccurred("invite", -1, "InvitePartyFailed");
                break;
            }
        }

        // Runs when the contact chain has run out or when a guest session still wants its own
        // picture; canSyncOtherContacts is set only by the contacts cases, and the early returns
        // above skip this block.
        if ((canSyncOtherContacts == true) || (MocaImpl.account.guestSettings.isOn && MocaImpl.account.guestSettings.requestSelfPic)) {

            // Cleared first so the guest condition does not fire again on later responses until
            // requestSelfPic is set again.
            MocaImpl.account.guestSettings.requestSelfPic = false;
            long iMTimestamp = MocaImpl.account.lastActivityAt;
            // The tag joins logTag and the request kind with ->, and the timestamp passed is the
            // current lastActivityAt.
            MocaImpl.account.updateLastSeen(logTag + "->" + requestParams.kind, iMTimestamp);

            // An empty uinotify body with httptype initcompleted; the success flag is this
            // response's, so a failed last request still closes the chain but reports false.
            MocaCommon.QueuedRequest chainSync = new MocaCommon.QueuedRequest(-11050,
                    MocaCommon.ServerCommand.UI_NOTIFY, isHttpSuccess, "<uinotify></uinotify>", createResultParams("initcompleted", null));

            CallbackDispatchThread.enqueue(callback, chainSync);
        }
    }


    /**
     * The work is posted to MocaImpl.handler so processResponse runs on that handler's thread
     * instead of the caller's. isSuccess and message are passed along, but processResponse does
     * not branch on them.
     */
    @Override
    public void onStatusChanged(final ConferenceInfo requestParams, final boolean isSuccess, final int statusCode, final String message, final String response) {

        // Any exception thrown while processing is caught inside the runnable and reported to the
        // listener as an error of this request, so it ends handling of this response without
        // reaching the handler.
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    processResponse(requestParams, isSuccess, statusCode, message, response);
                }
                catch (Exception e) {
                    session.listener.onErrorOccurred(String.valueOf(requestParams.kind), -1, String.valueOf(e));
                }
            }
        });
    }
}
