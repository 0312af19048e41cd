/*
 * Builds request payloads as XML-like strings and hands them to the native signaling interface
 * through sendMessage. Most public methods follow one shape: open with "<r>", add the session and
 * user fields from getUdid, append positional <c> fields, and sometimes add a base64-encoded inner
 * document such as <mcugeneric> ending in a blank line. sendMessage sends MOCA_CUSTOM_RELAY and
 * MOCA_CUSTOM_INCUCC payloads as raw XML, and every other type by its numeric MocaMessageType code
 * through the template call. Every builder reads account data from MocaImpl.account, and
 * changeView keeps its own lastViewState between calls to drop repeated view changes.
 */
package com.pelvino.tritonsdk;

import android.os.Build;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import static app.text.StringUtils.appendFourToBuffer;
import static app.text.StringUtils.appendFourToBuilder;
import static app.text.StringUtils.appendThreeToBuffer;
import static app.text.StringUtils.appendTwoAndReturn;
import static app.text.StringUtils.newStringBuffer;
import static app.text.StringUtils.newStringBuilder;

/**
 * Holds only static members, so every sender reads shared account state at call time and no
 * instance is ever needed.
 */
public final class MocaMessages
{
    private static final String TAG = "ar";

    /**
     * Holds the base conference id joined to the last view name that changeView sent, for example
     * "100grid". An empty value means nothing is remembered, so the next view change is always
     * sent. changeView's "reset" path clears it.
     */
    private static String lastViewState = "";

    /**
     * Sends one presentation or file-share event for a MediaItem or a ShareRecord as an MCU
     * generic message. It returns OPERATION_FAILED before building anything when shareItem is null
     * or of another type, and returns it from the switch for an event type with no case.
     * eventValue means different things per event: a flag plus user id, a bare user id, a slide
     * number or an end action.
     */
    public static MOCA_STATUS_CODE sendFileShareControl(MocaCommon.ShareEventType eventType, Object shareItem, String eventValue)
    {
        String fileName, fileId, imId, fileSave2Cloud, recordId = "", fileUrl;
        long fileSize;
        int slideCount;
        if (shareItem == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        else if (shareItem instanceof MediaItem)
        {
            // Maps the MediaItem getters onto the share fields. The thumbnail URL becomes the
            // record id, which may carry a "base_sub" conference id. The retry count becomes the
            // slide count, and the unique id is the caption source.
            MediaItem media = (MediaItem)shareItem;
            recordId = media.getThumbnailUrl();
            fileId = media.getSessionId();
            fileName = media.getFileName();
            fileSize = media.getFileSize();
            fileSave2Cloud = media.getRemoteId();
            slideCount = media.getRetryCount();
            imId = media.getUniqueId();
        }
        else if (shareItem instanceof MocaMessageUtils.ShareRecord)
        {
            // A ShareRecord has no caption source, so imId is null and the FileShareSend case
            // below leaves out the <caption> element.
            MocaMessageUtils.ShareRecord record = (MocaMessageUtils.ShareRecord)shareItem;
            recordId = record.groupId;
            fileId = record.fileId;
            fileName = record.fileName;
            fileSize = record.size;
            fileSave2Cloud = record.url;
            slideCount = record.slideCount;
            imId = null;
        }
        else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        String osConfId;
        // Splits a combined id into base and sub-conference. For example, "123_45" gives recordId
        // "123" and osConfId "45", and "a_b_c" keeps only "a" and "b". An id without an underscore
        // leaves osConfId empty, and later branches test that emptiness to decide whether to write
        // a "_sub" suffix.
        if(recordId.contains("_"))
        {
            osConfId = recordId.split("_")[1];
            recordId = recordId.split("_")[0];
        }
        else
            osConfId = "";
        // The same request id goes into the second <c> field and is passed as sendMessage's
        // requestId. Its suffix is the string form of eventType.
        String reqId = "mgliveaction-" + eventType;
        StringBuffer b = newStringBuffer("<r>");
        // Writes the session and user fields, then the base record id without its sub-conference
        // part, as the conference field of the outer envelope.
        appendFourToBuffer(b, getUdid(), "<c>", recordId, "</c>");
        b.append("<c>");
        b.append(reqId).append("</c>").append("<c>");
        StringBuilder mcugeneric = new StringBuilder("<mcugeneric>");
        switch (eventType)
        {
            case FileShareSend:
                // In guest mode the download URL is built from restBaseUrl and "DownloadFile.php".
                // Otherwise the saved URL is rewritten by replacing "<fileId>.php" with
                // "downloadfile.php?filename=". For fileId "abc", ".../abc.php" becomes
                // ".../downloadfile.php?filename=". A saved URL without that substring is left
                // unchanged.
                fileUrl = MocaImpl.account.guestSettings.isOn ? appendTwoAndReturn(new StringBuilder(), MocaImpl.account.restBaseUrl, "DownloadFile.php") :
                        fileSave2Cloud.replace(fileId + ".php", "downloadfile.php?filename=");
                mcugeneric.append("<fileshare>");
                // Unlike the presentation-control cases, a file share always writes <confid>, with
                // the "_sub" part added only when a sub-conference id was split off above.
                boolean b2 = TextUtils.isEmpty(osConfId);
                mcugeneric.append("<confid>");
                mcugeneric.append(recordId);
                if(!b2)
                    mcugeneric.append("_").append(osConfId);
                mcugeneric.append("</confid>");
                mcugeneric.append("<userid>");
                mcugeneric.append(MocaImpl.account.getUserId());
                mcugeneric.append("</userid>");
                mcugeneric.append("<sharer/>");
                // The file name is wrapped in CDATA while the size goes in as a raw number. The
                // caption is added only when imId is non-empty, and it is base64-encoded.
                mcugeneric.append("<filename>").append(MocaXmlParser.wrapCdata(fileName)).append("</filename>");
                mcugeneric.append("<filesize>").append(fileSize).append("</filesize>");
                if(!TextUtils.isEmpty(imId))
                    mcugeneric.append("<caption>").append(TritonUtil.base64EncodeString(imId)).append("</caption>");
                // A presentation value of false marks a plain file share. DocShareSend sends the
                // same structure with true.
                mcugeneric.append("<fileid>").append(fileId).append("</fileid>").append("<presentation>false</presentation>");
                // Here the URL goes in unwrapped, whereas DocShareSend wraps its URL in CDATA.
                mcugeneric.append("<url>").append(fileUrl).append("</url>");
                mcugeneric.append("</fileshare>");
                break;
            // Sends a document presentation. It resolves the URL the same way as FileShareSend but
            // leaves out the file size and caption. It adds a CDATA URL, the slide count and a
            // current slide fixed at 1, so a new presentation always starts on its first slide.
            case DocShareSend:
                String url = MocaImpl.account.guestSettings.isOn ? appendTwoAndReturn(new StringBuilder(), MocaImpl.account.restBaseUrl, "DownloadFile.php") :
                        fileSave2Cloud.replace(fileId + ".php", "downloadfile.php?filename=");
                mcugeneric.append("<fileshare>");
                boolean b3 = TextUtils.isEmpty(osConfId);
                mcugeneric.append("<confid>");
                mcugeneric.append(recordId);
                if(!b3)
                    mcugeneric.append("_").append(osConfId);
                mcugeneric.append("</confid>");
                mcugeneric.append("<userid>");
                mcugeneric.append(MocaImpl.account.getUserId());
                mcugeneric.append("</userid>");
                mcugeneric.append("<sharer/>");
                mcugeneric.append("<filename>").append(MocaXmlParser.wrapCdata(fileName)).append("</filename>");
                mcugeneric.append("<fileid>").append(fileId).append("</fileid>");
                mcugeneric.append("<presentation>true</presentation>");
                mcugeneric.append("<url>").append(MocaXmlParser.wrapCdata(url)).append("</url>");
                mcugeneric.append("<slidecount>").append(slideCount).append("</slidecount>");
                mcugeneric.append("<curslide>1</curslide>");
                mcugeneric.append("</fileshare>");
                break;
            // Asks for presenter control using the account's own user id. <confid> is written only
            // when a sub-conference id exists, so a plain record id leaves the element out
            // entirely.
            case Request:
                mcugeneric.append("<presentationcontrol>");
                boolean b1 = !TextUtils.isEmpty(osConfId);
                if(b1)
                {
                    mcugeneric.append("<confid>");
                    mcugeneric.append(recordId).append("_").append(osConfId);
                    mcugeneric.append("</confid>");
                }
                mcugeneric.append("<filename>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileName));
                mcugeneric.append("</filename>");
                mcugeneric.append("<fileid>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileId)).append("</fileid>");
                mcugeneric.append("<userid>");
                mcugeneric.append(MocaImpl.account.getUserId());
                mcugeneric.append("</userid>");
                mcugeneric.append("<grantcontrol/>");
                mcugeneric.append("</presentationcontrol>");
                break;
            // eventValue packs a flag character and a user id. For example, "1alice" sends userid
            // "alice" with acceptcontrol true, and "0bob" sends "bob" with false. eventValue must
            // be a non-null string of at least one character, because substring(1) and charAt(0)
            // read it directly.
            case RequestAccept:
            case RequestReject:
                boolean b9 = false;
                String userId = eventValue.substring(1);
                mcugeneric.append("<presentationcontrol>");
                boolean b10 = !TextUtils.isEmpty(osConfId);
                if(b10)
                {
                    mcugeneric.append("<confid>");
                    mcugeneric.append(recordId).append("_").append(osConfId);
                    mcugeneric.append("</confid>");
                }
                mcugeneric.append("<filename>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileName));
                mcugeneric.append("</filename>").append("<fileid>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileId)).append("</fileid>");
                mcugeneric.append("<userid>").append(userId).append("</userid>");
                mcugeneric.append("<acceptcontrol>");
                // Only the character '1' means accept; any other first character, such as '0' or
                // 'x', produces false.
                if(eventValue.charAt(0) == '1')
                    b9 = true;
                // Appending a boolean writes the literal text "true" or "false" into the element.
                mcugeneric.append(b9);
                mcugeneric.append("</acceptcontrol>");
                mcugeneric.append("</presentationcontrol>");
                break;
            // Unlike the accept and reject cases, eventValue here is the whole target user id and
            // has no leading flag character.
            case RequestRevoke:
                mcugeneric.append("<presentationcontrol>");
                boolean b11 = !TextUtils.isEmpty(osConfId);
                if(b11)
                {
                    mcugeneric.append("<confid>");
                    mcugeneric.append(recordId).append("_").append(osConfId);
                    mcugeneric.append("</confid>");
                }
                mcugeneric.append("<filename>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileName));
                mcugeneric.append("</filename>").append("<fileid>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileId)).append("</fileid>");
                mcugeneric.append("<userid>").append(eventValue).append("</userid>");
                mcugeneric.append("<revokecontrol/>");
                mcugeneric.append("</presentationcontrol>");
                break;
            // Uses the same flag-plus-user-id encoding as RequestAccept and RequestReject, so
            // "1carol" accepts the revoke for "carol". The answer is written to
            // <acceptrevokecontrol>.
            case AcceptRevoke:
            case RejectRevoke:
                boolean b6 = false;
                String userId3 = eventValue.substring(1);
                mcugeneric.append("<presentationcontrol>");
                boolean b7 = !TextUtils.isEmpty(osConfId);
                if(b7)
                {
                    mcugeneric.append("<confid>");
                    mcugeneric.append(recordId).append("_").append(osConfId);
                    mcugeneric.append("</confid>");
                }
                mcugeneric.append("<filename>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileName));
                mcugeneric.append("</filename>").append("<fileid>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileId)).append("</fileid>");
                mcugeneric.append("<userid>").append(userId3).append("</userid>");
                mcugeneric.append("<acceptrevokecontrol>");
                if(eventValue.charAt(0) == '1')
                    b6 = true;
                mcugeneric.append(b6);
                mcugeneric.append("</acceptrevokecontrol>");
                mcugeneric.append("</presentationcontrol>");
                break;
            // eventValue is the destination slide, written verbatim into <movetoslide>. No range
            // check is done here against the slide count.
            case MoveSlide:
                mcugeneric.append("<presentationcontrol>");
                boolean b4 = !TextUtils.isEmpty(osConfId);
                if(b4)
                {
                    mcugeneric.append("<confid>");
                    mcugeneric.append(recordId).append("_").append(osConfId);
                    mcugeneric.append("</confid>");
                }
                mcugeneric.append("<filename>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileName));
                mcugeneric.append("</filename>").append("<fileid>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileId)).append("</fileid>");
                mcugeneric.append("<userid>");
                mcugeneric.append(MocaImpl.account.getUserId());
                mcugeneric.append("</userid>");
                mcugeneric.append("<movetoslide>").append(eventValue).append("</movetoslide>");
                mcugeneric.append("</presentationcontrol>");
                break;
            // Stops the share. eventValue is copied verbatim into <action>, and <confid> is always
            // present, with the "_sub" suffix only when one was split off.
            case End:
                mcugeneric.append("<filesharestop>");
                mcugeneric.append("<filename>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileName));
                mcugeneric.append("</filename>");
                mcugeneric.append("<fileid>");
                mcugeneric.append(MocaXmlParser.wrapCdata(fileId)).append("</fileid>");
                mcugeneric.append("<userid>");
                mcugeneric.append(MocaImpl.account.getUserId());
                mcugeneric.append("</userid>");
                boolean b5 = TextUtils.isEmpty(osConfId);
                mcugeneric.append("<confid>");
                mcugeneric.append(recordId);
                if(!b5)
                    mcugeneric.append("_").append(osConfId);
                mcugeneric.append("</confid>");
                mcugeneric.append("<action>").append(eventValue).append("</action>");
                mcugeneric.append("</filesharestop>");
                break;
            // Any other event returns before anything is sent.
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Closes the inner document and ends it with a blank line, then base64-encodes the whole
        // text. Its tags therefore travel as one opaque value inside the third <c> field of the
        // outer envelope.
        b.append(TritonUtil.base64EncodeString(mcugeneric.append("</mcugeneric>").append("\r\n\r\n").toString()));
        b.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, b);
    }

    /**
     * Sends the four privacy choices as positional fields in a fixed order: last seen, profile
     * picture, status message, then messaging and calls. Each field holds the choice's getTitle
     * text, and reordering these lines changes what each position means.
     */
    public static MOCA_STATUS_CODE setPrivacy(MocaSettings.MOCA_PRIVACY privacy)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        b.append("<c>").append(privacy.lastseen.getTitle());
        b.append("</c>").append("<c>");
        b.append(privacy.profilePicture.getTitle());
        b.append("</c>").append("<c>");
        b.append(privacy.statusMessage.getTitle());
        b.append("</c>").append("<c>");
        b.append(privacy.messagingAndCalls.getTitle());
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_SET_PRIVACY, b);
    }

    /**
     * Uses type.id as both the first field and sendMessage's request id. GetMeetings takes its
     * body from getMeetingList, which is already encoded, and never touches meeting, so meeting
     * may be null for that type. Every other type needs meeting, and an empty result from
     * buildRequestXml fails before anything is sent.
     */
    public static MOCA_STATUS_CODE sendGenericRequest(MocaSettings.McuGenericType type, String requestType, MOCA_SCHEDULE_MEETING meeting)
    {
        StringBuffer b = newStringBuffer("<r>");
        String requestId = type.id;
        appendFourToBuffer(b, getUdid(), "<c>", requestId, "</c>");
        String message;
        if (type == MocaSettings.McuGenericType.GetMeetings)
        {
            b.append("<c>");
            message = getMeetingList();
        } else
        {
            message = meeting.buildRequestXml(requestType);
            if(TextUtils.isEmpty(message))
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            b.append("<c>");
        }
        b.append(message);
        b.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_GENERIC_MSG, requestId, b);
    }

    /**
     * Adds a personal contact. Each call creates a new "pc"-prefixed id, so repeating a call makes
     * a second contact rather than updating the first. The display name is base64-encoded, and the
     * phone numbers are grouped into four comma-separated lists by their type text.
     */
    public static MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact contact)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        b.append("<c>").append(MocaSettings.McuGenericType.AddPersonalContact.id).append("</c>");
        b.append("<c>");
        StringBuilder b2 = new StringBuilder("<addpersonalcontact>");
        b2.append("<username>");
        b2.append(MocaImpl.account.getUserId());
        b2.append("</username>");
        b2.append("<personalctid>");
        b2.append(TritonUtil.generateUuidWithPrefix("pc"));
        b2.append("</personalctid>");
        b2.append("<displayname>");
        b2.append(TritonUtil.base64EncodeString(contact.displayName));
        b2.append("</displayname>");
        String home = "";
        String work = "";
        String mobile = "";
        String other = "";
        // numbers must hold PhoneInfo objects with non-null type, because each element is cast and
        // its type is lowercased.
        Iterator phoneIterator = contact.numbers.iterator();
        while (phoneIterator.hasNext())
        {
            MocaSettings.PhoneInfo phone = (MocaSettings.PhoneInfo) phoneIterator.next();
            // Matching ignores case and tests containment in a fixed order: home, then work, then
            // mobile, then other. For example, a type of "Work Mobile" lands in work, because
            // "work" is tested before "mobile".
            String type = phone.type.toLowerCase();
            if (type.contains("home"))
            {
                // A comma goes in only between entries. Numbers "1" then "2" of the same kind give
                // "1,2", never a leading or trailing comma.
                if (home.length() != 0) {
                    home = home.concat(",");
                }
                home = newStringBuilder(home).append(phone.number).toString();
            }
            else if (type.contains("work"))
            {
                if (work.length() != 0) {
                    work = work.concat(",");
                }
                work = newStringBuilder(work).append(phone.number).toString();
            }
            else if (type.contains("mobile"))
            {
                if (mobile.length() != 0) {
                    mobile = mobile.concat(",");
                }
                mobile = newStringBuilder(mobile).append(phone.number).toString();
            }
            else
            {
                if (other.length() != 0) {
                    other = other.concat(",");
                }
                other = newStringBuilder(other).append(phone.number).toString();
            }
        }
        // All four phone elements are always written, even when empty, so a contact without home
        // numbers still sends an empty <homephone></homephone>.
        b2.append("<homephone>");
        b2.append(home);
        b2.append("</homephone>");

        b2.append("<workphone>");
        b2.append(work);
        b2.append("</workphone>");

        b2.append("<mobilephone>");
        b2.append(mobile);
        b2.append("</mobilephone>");

        b2.append("<otherphone>");
        b2.append(other);
        b2.append("</otherphone>");

        b2.append("</addpersonalcontact>");
        // base64EncodeText is called with true, and no blank line is appended first, unlike the
        // mcugeneric builders.
        String message = TritonUtil.base64EncodeText(b2.toString(), true);
        b.append(message);
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, b);
    }

    /**
     * Sends a finished payload by one of two native routes and maps the boolean result to a
     * status. It returns MOCA_STATUS_OK only when the native call reports success, and
     * MOCA_STATUS_OPERATION_FAILED otherwise.
     */
    private static MOCA_STATUS_CODE sendMessage(MocaMessageType messageType, String requestId, StringBuffer message)
    {
        // Custom relay and call-forward settings go out as raw XML; everything else through the native template.
        boolean isSubmit = true;
        switch (messageType)
        {
            case MOCA_CUSTOM_RELAY:
            case MOCA_CUSTOM_INCUCC:
                isSubmit = false;
                break;
            default:
                break;
        }
        if (isSubmit)
        {
            // The template route passes the type's numeric code from getId together with the
            // payload text, and the buffer itself is not changed.
            if (MocaImpl.sdkInterface.SendViaTemplate(MocaMessageType.getId(messageType), message.toString(), false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }
        else
        {
            // The raw route appends the blank-line terminator to the caller's own buffer before
            // sending. A buffer passed in here therefore ends with that extra text afterwards.
            message.append("\r\n\r\n");
            if (MocaImpl.sdkInterface.DirectlySendXmlMessagae(message.toString(), false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Sends without a request id; most builders in this class use this path.
     */
    private static MOCA_STATUS_CODE sendMessageDefault(MocaMessageType messageType, StringBuffer message)
    {
        return sendMessage(messageType, null, message);
    }

    /**
     * Sends a presentation-control relay built from a key-to-value map. Because the map is a
     * HashMap, the order of child elements is not fixed. userId means different things by event: a
     * slide for Move, a packed triple for Notify, a presenter for NotifyAll and an end flag for
     * End. It is the target user in the per-user branch.
     */
    public static MOCA_STATUS_CODE sendRelay(MocaMessageUtils.ShareRecord record, MocaCommon.FloorControlEvent event, String userId)
    {
        StringBuffer b2;
        HashMap fields = new HashMap();
        // The share's file id is sent as the relay's call id for every event.
        fields.put("callid", record.fileId);
        String confId = record.groupId;
        switch (event)
        {
            case Join:
                fields.put("join", MocaImpl.account.getUserId());
                break;
            case Move:
                fields.put("movetoslide", userId);
                break;
            case Notify:
                // Notify expects userId to hold three segments separated by "||", because the
                // array is sized by that split. The values are then read by a tokenizer on "|",
                // which skips empty tokens. For example, "bob||alice||3" gives target "bob",
                // presenter "alice" and slide "3".
                StringTokenizer tokenizer = new StringTokenizer(userId, "|");
                String[] parts = userId.split("\\|\\|");
                parts[0] = tokenizer.nextToken();
                parts[1] = tokenizer.nextToken();
                parts[2] = tokenizer.nextToken();
                userId = parts[0];
                fields.put("presenter", parts[1]);
                fields.put("movetoslide", parts[2]);
                break;
            case NotifyAll:
                fields.put("presenter", userId);
                break;
            case RequestGrant:
                fields.put("grantcontrol", "Request");
                fields.put("status", "");
                break;
            case AcceptGrant:
                fields.put("grantcontrol", "Accept");
                fields.put("status", "success");
                break;
            case RejectGrant:
                fields.put("grantcontrol", "Reject");
                fields.put("status", "failure");
                break;
            case RequestRevoke:
                fields.put("revokecontrol", "Request");
                fields.put("status", "");
                break;
            case AcceptRevoke:
                fields.put("revokecontrol", "Accept");
                fields.put("status", "success");
                break;
            case RejectRevoke:
                fields.put("revokecontrol", "Reject");
                fields.put("status", "failure");
                break;
            case End:
                // Only the exact text "true" ends the share for everyone ("endall"); any other
                // value sends "left".
                fields.put("end", userId.equals("true") ? "endall" : "left");
                break;
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Every event, including End, carries the same sessionstate, so the receiver tells events
        // apart by the other keys.
        fields.put("sessionstate", "presentationcontrol");
        // The sender header is built here as <udid> and <username> elements, the same content that
        // getUdidAndUser(true) produces.
        StringBuilder spi = new StringBuilder();
        spi.append("<udid>");
        spi.append(MocaImpl.account.sessionId);
        spi.append("</udid>");
        spi.append("<username>");
        spi.append(MocaImpl.account.getUserId());
        spi.append("</username>");
        // Starts as failed, so a conference with no members makes the loop below send nothing and
        // return OPERATION_FAILED.
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        // Without a conference id, the relay goes to the record's remote user, and the userId
        // argument is not used as a recipient.
        if (TextUtils.isEmpty(confId))
        {
            fields.put("touser", record.remoteUser);
            b2 = new StringBuffer();
            b2.append("<relay>");
            b2.append(spi.toString());
            // Each map entry becomes "<key>value</key>". Keys set to "" still appear, for example
            // <status></status> for RequestGrant.
            Iterator keyIterator = fields.keySet().iterator();
            while (keyIterator.hasNext())
            {
                String key = (String)keyIterator.next();
                appendFourToBuffer(b2, "<", key, ">", (String) fields.get(key));
                appendThreeToBuffer(b2, "</", key, ">");
            }
        }
        else
        {
            // Join, Move, NotifyAll and End fan out to every conference member. Any other event
            // goes to the single user named by userId.
            switch (event)
            {
                case Join:
                case Move:
                case NotifyAll:
                case End:
                    // Sent to every member of the conference separately.
                    Iterator memberIterator = GroupMemberTable.getInstance().getMembers(confId).iterator();
                    while (memberIterator.hasNext())
                    {
                        MocaMessageUtils.GroupRecord groupRecord = (MocaMessageUtils.GroupRecord)memberIterator.next();
                        // A fresh buffer is needed for every member, because the raw send route
                        // appends a terminator to the buffer it is given.
                        b2 = newStringBuffer("<relay>");
                        b2.append(spi.toString());
                        fields.put("touser", groupRecord.groupName);
                        Iterator keyIterator = fields.keySet().iterator();
                        while (keyIterator.hasNext())
                        {
                            String key = (String)keyIterator.next();
                            appendFourToBuffer(b2, "<", key, ">", (String) fields.get(key));
                            appendThreeToBuffer(b2, "</", key, ">");
                        }
                        b2.append("</relay>");
                        status = sendMessageDefault(MocaMessageType.MOCA_CUSTOM_RELAY, b2);
                    }
                    // Returns only the last member's send result; an earlier member's failure is
                    // overwritten.
                    return status;
                default:
                    fields.put("touser", userId);
                    b2 = new StringBuffer();
                    b2.append("<relay>");
                    b2.append(spi.toString());
                    Iterator keyIterator = fields.keySet().iterator();
                    while (keyIterator.hasNext())
                    {
                        String key = (String)keyIterator.next();
                        appendFourToBuffer(b2, "<", key, ">", (String) fields.get(key));
                        appendThreeToBuffer(b2, "</", key, ">");
                    }
                    break;
            }

        }


        // Shared tail for both single-recipient branches: each branch has already filled b2 with
        // the header and fields but not the closing tag.
        b2.append("</relay>");
        status = sendMessageDefault(MocaMessageType.MOCA_CUSTOM_RELAY, b2);
        return status;
    }

    /**
     * A non-empty token registers it with the set-token type. A null or empty token switches to
     * the delete-token type and leaves the token field out. Both forms end with the platform field
     * "Android".
     */
    public static MOCA_STATUS_CODE setDeviceToken(String deviceToken)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        MocaMessageType messageType;
        if (!TextUtils.isEmpty(deviceToken))
        {
            messageType = MocaMessageType.MOCA_SETDEVICE_TOKEN;
            appendThreeToBuffer(b, "<c>", deviceToken, "</c>");
        }
        else
            messageType = MocaMessageType.MOCA_DELETE_DEVICE_TOKEN;
        b.append("<c>Android</c>");
        b.append("</r>");
        return sendMessageDefault(messageType, b);
    }

    /**
     * The first field is a numeric media kind: Image sends 1, Video keeps the initial 2, and any
     * other type sends 0. Both the status text and the media URL are base64-encoded, while the
     * status id goes in raw.
     */
    public static MOCA_STATUS_CODE setMyStatus(String statusId, MocaSettings.MOCA_MYSTATUS_TYPE statusType, String status, String mediaUrl)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        MocaMessageType messageType = MocaMessageType.MOCA_MYSTATUS;
        int i = 2;
        switch (statusType)
        {
            case Image:
                i = 1;
                break;
            case Video:
                break;
            default:
                i = 0;
                break;
        }
        b.append("<c>").append(i);
        b.append("</c>").append("<c>");
        b.append(TritonUtil.base64EncodeString(status));
        b.append("</c>").append("<c>");
        b.append(statusId);
        b.append("</c>").append("<c>");
        b.append(TritonUtil.base64EncodeString(mediaUrl));
        b.append("</c>").append("</r>");
        return sendMessageDefault(messageType, b);
    }

    /**
     * Builds the meeting login from the account's session, user, name and password, with an
     * encoded inner <meetinglogin> document and device details. loginType must be non-null and is
     * compared with "joinmeeting" exactly, case included. Any other value is treated as a host
     * login that sends the password.
     */
    public static MOCA_STATUS_CODE sendMeetingLogin(String meetingId, String loginType)
    {
        StringBuffer b = new StringBuffer();
        b.append("<r>");
        b.append("<c>");
        b.append(MocaImpl.account.sessionId);
        b.append("</c>");
        b.append("<c>");
        b.append(MocaImpl.account.getUserId());
        b.append("</c>");
        // When joining, the password position holds an empty <e></e> marker instead of a <c>
        // field, which keeps the later fields in their positions.
        if (loginType.equals("joinmeeting")) {
            b.append("<e></e>");
        } else {
            b.append("<c>").append(MocaImpl.account.password);
            b.append("</c>");
        }
        b.append("<c>Android</c>");
        b.append("<c>");
        b.append(TritonUtil.base64EncodeString(MocaImpl.account.name));
        b.append("</c>");
        b.append("<c>newmeeting</c>");
        b.append("<e></e>");
        StringBuilder b2 = new StringBuilder();
        b2.append("<meetinglogin>");
        boolean b3 = loginType.equals("joinmeeting");
        b2.append("<username>");
        // A join sends the account email and the meeting id with an empty password. A host login
        // sends the user id and password with an empty meeting id.
        if (b3)
        {
            b2.append(MocaImpl.account.email);
            b2.append("</username>");
            b2.append("<password></password>");
            b2.append("<meetingid>");
            b2.append(meetingId);
            b2.append("</meetingid>");
        }
        else
        {
            b2.append(MocaImpl.account.getUserId());
            b2.append("</username>");
            b2.append("<password>");
            b2.append(MocaImpl.account.password);
            b2.append("</password>");
            b2.append("<meetingid></meetingid>");
        }
        b2.append("<apikey>YOUR_API_KEY</apikey>");
        b2.append("<tenantname>pelvino</tenantname>");
        b2.append("<type>");
        b2.append(loginType);
        b2.append("</type>");
        b2.append("</meetinglogin>");
        b.append("<c>");
        b.append(TritonUtil.base64EncodeString(b2.toString()));
        b.append("</c>");
        // The device fields come after the encoded login document, so their positions follow it in
        // the envelope.
        appendDeviceInfo(b);
        b.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_NIRVANA_REGISTER, b);
    }

    /**
     * The third field is always "false". coEfficient is written with float-to-text conversion, so
     * 0.5f becomes "0.5".
     */
    public static MOCA_STATUS_CODE sendFeccToUser(String userId, String action, float coEfficient)
    {
        StringBuffer b = newStringBuffer("<r>");
        appendFourToBuffer(b, getUdid(), "<c>", userId, "</c>");
        b.append("<c>").append(action);
        b.append("</c>").append("<c>");
        b.append("false");
        b.append("</c>").append("<c>");
        b.append(coEfficient);
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_SEND_FECC_TO_USER, b);
    }

    /**
     * The role is sent as its enum ordinal, so reordering MOCA_GROUP_ROLE constants changes the
     * number sent for every role.
     */
    public static MOCA_STATUS_CODE changeRoleOfGroup(String groupName, String loginName, MOCA_GROUP_ROLE mocaGroupRole)
    {

        StringBuffer begin = newStringBuffer("<r>");
        appendFourToBuffer(begin, getUdid(), "<c>", groupName, "</c>");
        begin.append("<c>").append(loginName);
        begin.append("</c>").append("<c>");
        begin.append(mocaGroupRole.ordinal());
        begin.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_CHANGE_ROLE_OF_GROUP, begin);
    }

    /**
     * Unlike most senders, this one uses the element form of the session and user header (<udid>,
     * <username>) inside the <r> envelope. Only extra is base64-encoded; fieldName and
     * fieldDetails go in raw. sendUserStats feeds its statistics through this method.
     */
    public static MOCA_STATUS_CODE sendUpdate(String fieldName, String fieldDetails, String extra)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdidAndUser(true), "<c>", fieldName, "</c>");
        sb.append("<c>").append(fieldDetails);
        String encode = TritonUtil.base64EncodeString(extra);
        sb.append("</c>").append("<c>");
        sb.append(encode);
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_UPDATE, sb);
    }

    /**
     * The field order is start, end, the literal "upload", an empty marker, the base64 name, the
     * size and a trailing empty marker. Positions must match what the receiver reads.
     */
    public static MOCA_STATUS_CODE uploadPicInGroup(String start, String end, String dpName, long dpSize)
    {
        String encodedDpUrl = TritonUtil.base64EncodeString(dpName);
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", start, "</c>");
        appendFourToBuffer(sb, "<c>", end, "</c>", "<c>upload</c>");
        appendFourToBuffer(sb, "<e></e>", "<c>", encodedDpUrl, "</c>");
        sb.append("<c>").append(dpSize);
        sb.append("</c>").append("<e></e>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_UPLOAD_PIC_INGROUP, sb);
    }

    /**
     * operation is used as the element name of the inner request, and reqId fills both the outer
     * request field and <recordid>. For example, operation "lock" gives "<lock>...</lock>" inside
     * <mcugeneric>.
     */
    public static MOCA_STATUS_CODE sendMcuChangeRequest(String conId, String reqId, String operation, String op)
    {
        StringBuffer begin = newStringBuffer("<r>");
        appendFourToBuffer(begin, getUdid(), "<c>", conId, "</c>");
        begin.append("<c>").append(reqId).append("</c>");
        begin.append("<c>");
        StringBuilder sb = new StringBuilder("<mcugeneric>");
        sb.append("<");
        sb.append(operation);
        sb.append(">");
        sb.append("<recordid>");
        sb.append(reqId);
        sb.append("</recordid>");
        sb.append("<confid>");
        sb.append(conId);
        sb.append("</confid>");
        sb.append("<tag>");
        sb.append(op);
        sb.append("</tag>");
        sb.append("</");
        sb.append(operation);
        sb.append(">");
        sb.append("</mcugeneric>");
        sb.append("\r\n\r\n");
        begin.append(TritonUtil.base64EncodeString(sb.toString()));
        begin.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, begin);
    }

    /**
     * An empty <c></c> sits between the sender id and the recipient. The message goes in
     * unencoded, and a non-positive time becomes an empty field through formatTime.
     */
    public static MOCA_STATUS_CODE sendImToUser(String myId, String toUserId, String message, String imId, long time)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        appendFourToBuffer(sb, "<c></c>", "<c>", toUserId, "</c>");
        appendFourToBuffer(sb, "<c>", message, "</c>", "<c>");
        appendThreeToBuffer(sb, imId, "</c>", "<c>");
        appendThreeToBuffer(sb, formatTime(time), "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_SEND_IM_TO_USER, sb);
    }

    /**
     * The fields are written in the order login, first name, last name, email, display name, which
     * differs from the parameter order: email comes before displayName.
     */
    public static MOCA_STATUS_CODE updateContact(String loginName, String firstName, String lastName, String displayName, String email)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", loginName, "</c>");
        appendFourToBuffer(sb, "<c>", firstName, "</c>", "<c>");
        appendFourToBuffer(sb, lastName, "</c>", "<c>", email);
        appendFourToBuffer(sb, "</c>", "<c>", displayName, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_UPDATE_CONTACT, sb);
    }

    /**
     * The conference id is always joined with the breakout id after any "confId_" prefix is
     * removed. For confId "100", both breakoutId "100_7" and "7" give <confid>100_7</confid>.
     * <touserid> is added only for a non-empty user, and the message goes in unencoded.
     */
    public static MOCA_STATUS_CODE sendBreakout(String breakOutAction, String confId, String breakoutId, String breakOutUserId, String breakOutRoomName, String breakOutMessage)
    {
        String reqId = MocaSettings.McuGenericType.Breakout.id + "-" + breakOutAction;
        StringBuilder sb = new StringBuilder();
        sb.append("<mcugeneric><conference>");
        sb.append("<requestid>");
        sb.append(reqId);
        sb.append("</requestid>");
        sb.append("<confid>").append(confId).append("_").append(breakoutId.replace(confId + "_", ""));
        sb.append("</confid>");
        sb.append("<breakout>").append(breakoutId).append("</breakout>");
        sb.append("<action>");
        sb.append(breakOutAction);
        sb.append("</action>");

        if (!TextUtils.isEmpty(breakOutUserId)) {
            sb.append("<touserid>").append(breakOutUserId).append("</touserid>");
        }
        sb.append("<message>").append(breakOutMessage).append("</message>");
        sb.append("</conference></mcugeneric>");
        sb.append("\r\n\r\n");
        StringBuffer sb2 = new StringBuffer();
        sb2.append("<r>");
        sb2.append(getUdid());
        sb2.append("<c>").append(confId);
        sb2.append("</c>").append("<c>");
        sb2.append(reqId);
        sb2.append("</c>").append("<c>");
        sb2.append(TritonUtil.base64EncodeString(sb.toString()));
        sb2.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb2);
    }

    /**
     * A non-empty groupId sends the group layout: group id, group name, message, the enabled flag,
     * then extra or an empty marker when extra is empty. Without a group, two empty markers stand
     * in for the group fields and are followed only by the message. The chosen layout also sets
     * the message type.
     */
    public static MOCA_STATUS_CODE addContact(String userId, String contactId, String contactName, String message, String groupId, String groupName, boolean enabled, String extra)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        appendFourToBuffer(sb, "<c>", contactId, "</c>", "<c>");
        sb.append(contactName);
        sb.append("</c>");
        MocaMessageType messageType;
        if (!TextUtils.isEmpty(groupId))
        {
            messageType = MocaMessageType.MOCA_ADD_CONTACT_GROUP;
            appendFourToBuffer(sb, "<c>", groupId, "</c>", "<c>");
            appendFourToBuffer(sb, groupName, "</c>", "<c>", message);
            sb.append("</c>");
            sb.append("<c>");
            sb.append(enabled);
        }
        else
        {
            messageType = MocaMessageType.MOCA_ADD_MOCA_CONTACT;
            appendFourToBuffer(sb, "<e></e>", "<e></e>", "<c>", message);
        }
        // Closes whichever field was left open: the enabled flag in the group layout, or the
        // message in the plain layout.
        sb.append("</c>");
        if (!TextUtils.isEmpty(groupId))
        {
            if (!TextUtils.isEmpty(extra)) {
                appendThreeToBuffer(sb, "<c>", extra, "</c>");
            } else {
                sb.append("<e></e>");
            }
        }
        return sendMessageDefault(messageType, sb.append("</r>"));
    }

    /**
     * The action goes into <action> with "breakout" appended, so "new" becomes "newbreakout". The
     * switch falls through on purpose. "new" adds an encoded title and a timeout, then the owner,
     * then the user list. "moveto" adds the owner and the list, and "movefrom" adds only the list.
     * "leave" names the account's own user, "end" adds nothing, and any other action fails before
     * sending.
     */
    public static MOCA_STATUS_CODE sendBreakoutAction(String breakOutAction, String confId, String breakoutId, String breakOutGroupName, List<String> users, int timeout)
    {
        String reqId = MocaSettings.McuGenericType.Breakout.id + "-" + breakOutAction;
        StringBuilder sb = new StringBuilder();
        sb.append("<mcugeneric><conference>");
        sb.append("<requestid>");
        sb.append(reqId);
        sb.append("</requestid>");
        sb.append("<confid>").append(confId).append("_").append(breakoutId.replace(confId + "_", ""));
        sb.append("</confid>");
        sb.append("<action>").append(breakOutAction).append("breakout").append("</action>");

        sb.append("<breakout>").append(breakoutId).append("</breakout>");
        switch (breakOutAction) {
            case "new":
                sb.append("<title>");
                sb.append(TritonUtil.base64EncodeString(breakOutGroupName));
                sb.append("</title>");
                sb.append("<timeout>");
                sb.append(timeout);
                sb.append("</timeout>");
            case "moveto": {
                sb.append("<owner>");
                sb.append(MocaImpl.account.getUserId());
                sb.append("</owner>");
            }
            case "movefrom": {
                String temp = "";
                // users must be non-null for new, moveto and movefrom. A list of ["a","b"] gives
                // <userlist><user>a</user><user>b</user></userlist>, and an empty list gives an
                // empty <userlist>.
                for (String user : users) {
                    temp += "<user>" + user + "</user>";
                }
                sb.append("<userlist>")
                        .append(temp)
                        .append("</userlist>");
                break;
            }
            case "leave": {
                sb.append("<user>")
                        .append(MocaImpl.account.getUserId())
                        .append("</user>");
                break;
            }
            case "end": {
                break;
            }
            default: {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        }
        sb.append("</conference></mcugeneric>");
        sb.append("\r\n\r\n");
        StringBuffer sb2 = new StringBuffer();
        sb2.append("<r>");
        sb2.append(getUdid());
        sb2.append("<c>").append(confId);
        sb2.append("</c>").append("<c>");
        sb2.append(reqId);
        sb2.append("</c>").append("<c>");
        sb2.append(TritonUtil.base64EncodeString(sb.toString()));
        sb2.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb2);
    }

    /**
     * Exactly one target is sent. A non-empty mId blanks the group id, and otherwise mId becomes
     * "" and the group id is kept. isSent picks "sent" or "received" as the final field.
     */
    public static MOCA_STATUS_CODE deleteIm(String userId, String groupId, String mId, boolean isSent)
    {
        String type = "received";
        if (!TextUtils.isEmpty(mId)) {
            groupId = "";
        } else {
            mId = "";
        }
        if (isSent) {
            type = "sent";
        }
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        appendFourToBuffer(sb, "<c>", groupId, "</c>", "<c>");
        appendThreeToBuffer(sb, mId, "</c>", "<c>");
        appendThreeToBuffer(sb, type, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_IM, sb);
    }

    /**
     * Takes a forwarding mode that is null-safe and case-insensitive. "cfna", "cfb" and "cfu" need
     * either a target user or a non-empty exclusion list, "off" is always accepted, and other
     * modes fail. The payload is a <cfsettings> document sent on the raw-XML route.
     */
    public static MOCA_STATUS_CODE setCallForward(String callFwdType, String userId, Map<String, String> exclusionList)
    {
        String type = ((callFwdType == null) ? "" : callFwdType).toLowerCase();
        switch (type)
        {
            case "cfna":
            case "cfb":
            case "cfu":
                if (TextUtils.isEmpty(userId) && ((exclusionList == null) || (exclusionList.size() == 0))) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                break;
            case "off":
                break;
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The exclusion list is written only when it has entries. <forwardto> is always written
        // afterwards, even when userId is empty.
        boolean segmented = ((exclusionList != null) && (exclusionList.size() != 0));
        StringBuffer sb = newStringBuffer("<cfsettings>");
        appendFourToBuffer(sb, getUdidAndUser(true), "<setting>", type, "</setting>");
        if (segmented) {
            appendExclusionList(sb, exclusionList);
        }
        appendFourToBuffer(sb, "<forwardto>", userId, "</forwardto>", "</cfsettings>");
        return sendMessageDefault(MocaMessageType.MOCA_CUSTOM_INCUCC, sb);
    }

    /**
     * An action of exactly "delete" picks the delete operation and leaves out <isread>. Any other
     * non-null action sends a status update that carries isRead. action must be non-null because
     * it is compared with equals.
     */
    public static MOCA_STATUS_CODE setVisualVoicemailStatus(String action, String messageId, boolean isRead)
    {
        StringBuffer begin = newStringBuffer("<r>");
        begin.append(getUdid());
        MocaSettings.McuGenericType operation = (action.equals("delete") ? MocaSettings.McuGenericType.DeleteVisualVoicemail : MocaSettings.McuGenericType.SetVisualVoicemailStatus);
        begin.append("<c>").append(operation.id).append("</c>");
        begin.append("<c>");
        StringBuilder xml = new StringBuilder();
        xml.append(action.equals("delete") ? "<deletevisualvoicemail>" : "<setvisualvoicemailstatus>");
        xml.append("<username>");
        xml.append(MocaImpl.account.getUserId());
        xml.append("</username>");
        xml.append("<messageid>");
        xml.append(messageId);
        xml.append("</messageid>");
        if(!action.equals("delete"))
        {
            xml.append("<isread>");
            xml.append(isRead);
            xml.append("</isread>");
        }
        xml.append(action.equals("delete") ? "</deletevisualvoicemail>" : "</setvisualvoicemailstatus>");
        xml.append("\r\n\r\n");
        begin.append(TritonUtil.base64EncodeString(xml.toString()));
        begin.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, begin);
    }

    /**
     * Rejects the group when the encoded name reaches 128 characters, so the limit applies to the
     * encoded form, not the raw name. With standard padded base64 of UTF-8 bytes, a 93-byte name
     * encodes to 124 characters and passes, while 94 bytes give 128 and fail.
     */
    public static MOCA_STATUS_CODE addGroup(String grpName, List<String> members)
    {
        String encodedName = TritonUtil.base64EncodeString(grpName);
        if (encodedName.length() >= 128) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", encodedName, "</c>");
        // Members are joined with commas, for example "u1,u2". A null or empty list leaves out the
        // members field entirely rather than sending it empty.
        if ((members != null) && (members.size() != 0))
        {
            String list = TextUtils.join(",", members);
            sb.append("<c>").append(list);
            sb.append("</c>");
        }
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_ADD_GROUP, sb);
    }

    /**
     * The like flag comes before the status id; both are written as raw text.
     */
    public static MOCA_STATUS_CODE sendMarkLikes(String myStatusId, boolean isLiked)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        b.append("<c>").append(isLiked);
        b.append("</c>").append("<c>");
        b.append(myStatusId);
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_MYSTATUS_MARK_LIKES, b);
    }

    /**
     * Registers this device with the session, user, password, platform, encoded display name,
     * "regular", a device kind and an empty marker, followed by the device details. A non-mobile
     * registration sends an empty device kind rather than leaving out the field.
     */
    public static MOCA_STATUS_CODE register(boolean mobile)
    {
        StringBuffer b = new StringBuffer();
        b.append("<r>");
        b.append("<c>");
        b.append(MocaImpl.account.sessionId);
        b.append("</c>");
        b.append("<c>");
        b.append(MocaImpl.account.getUserId());
        b.append("</c>");
        b.append("<c>").append(MocaImpl.account.password);
        b.append("</c>").append("<c>");
        b.append("Android").append("</c>");
        b.append("<c>").append(TritonUtil.base64EncodeString(MocaImpl.account.name));
        b.append("</c>").append("<c>");
        b.append("regular");
        String deviceType = "mobile";
        if (!mobile) {
            deviceType = "";
        }
        appendThreeToBuffer(b, deviceType, "</c>", "<e></e>");
        appendDeviceInfo(b);
        b.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_REGISTER, b);
    }

    /**
     * Sends a transfer inside a <call> envelope whose session and user header uses the <c> form. A
     * device switch uses the switch-device type and base64-encodes the referrer display name and
     * target. It also adds the target's device id. A normal transfer sends the raw user id and
     * target, and places the session type after the transfer fields.
     */
    public static MOCA_STATUS_CODE sendCallTransfer(boolean switchDevice, CallSession session, String referTo, String targetUdid)
    {
        StringBuffer sb = newStringBuffer("<call>");
        sb.append(getUdid());
        sb.append("<callid>");
        sb.append(session.getSessionId());
        sb.append("</callid>");
        sb.append("<touser>").append(session.getPeerId());
        sb.append("</touser>");
        MocaMessageType messageType;
        if(switchDevice)
        {
            messageType = MocaMessageType.MOCA_SEND_SWITCHDEVICE;
            sb.append("<sessiontype>");
            String type = session.hasVideo() ? "Video" : "Audio";
            sb.append(type);
            sb.append("</sessiontype>");
            sb.append("<sessionstatus>Refer</sessionstatus>");
            sb.append("<calltype>transfer</calltype>");
            sb.append("<referrer>");
            sb.append(TritonUtil.base64EncodeText(MocaImpl.account.name, true));
            sb.append("</referrer>");
            sb.append("<referto>");
            sb.append(TritonUtil.base64EncodeString(referTo));
            sb.append("</referto>");
            sb.append("<refertoudid>");
            sb.append(targetUdid);
            sb.append("</refertoudid>");
        }
        else
        {
            sb.append("<calltype>transfer</calltype>");
            sb.append("<referrer>");
            sb.append(MocaImpl.account.getUserId());
            sb.append("</referrer>");
            sb.append("<referto>");
            sb.append(referTo);
            sb.append("</referto>");
            messageType = MocaMessageType.MOCA_SEND_CALLTX_TO_USER;
            sb.append("<sessiontype>");
            String type = session.hasVideo() ? "Video" : "Audio";
            sb.append(type);
            sb.append("</sessiontype>");
            sb.append("<sessionstatus>Refer</sessionstatus>");
        }
        sb.append("</call>");
        return sendMessageDefault(messageType, sb);
    }

    /**
     * While the account is not visible, read receipts are skipped and OK is returned without
     * sending anything. This test comes first, so an account that is both invisible and inactive
     * also gets OK. A visible but inactive account gets OPERATION_FAILED.
     */
    public static MOCA_STATUS_CODE sendMediaRead(boolean isMedia, String myId, String mId)
    {
        if (!MocaImpl.account.visible) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        if (!MocaImpl.account.active) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        appendFourToBuffer(sb, "<c>", mId, "</c>", "</r>");
        return sendMessageDefault(isMedia ? MocaMessageType.MOCA_MEDIA_READ : MocaMessageType.MOCA_IM_READ, sb);
    }

    /**
     * Uses the same positional layout as uploadFile, with the file uid, the numeric i and the file
     * type inserted after the size. dpUrl is the value that gets base64-encoded. isGroup picks
     * between the group and direct upload types.
     */
    public static MOCA_STATUS_CODE uploadDocs(boolean isGroup, String groupName, String name, String dpUrl, long dpSize, String fileUid, int i, String fileType, long mTime, String mId)
    {
        String encodedFileName = TritonUtil.base64EncodeString(dpUrl);
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupName, "</c>");
        appendFourToBuffer(sb, "<c>", name, "</c>", "<c>upload</c>");
        appendFourToBuffer(sb, "<e></e>", "<c>", encodedFileName, "</c>");
        sb.append("<c>").append(dpSize);
        sb.append("</c>").append("<c>");
        sb.append(fileUid);
        sb.append("</c>").append("<c>");
        sb.append(i);
        sb.append("</c>").append("<c>");
        sb.append(fileType);
        sb.append("</c>").append("<c>");
        appendFourToBuffer(sb, formatTime(mTime), "</c>", "<c>", mId);
        sb.append("</c>").append("</r>");
        return sendMessageDefault(isGroup ? MocaMessageType.MOCA_UPLOAD_DOCS_INGROUP : MocaMessageType.MOCA_UPLOAD_DOCS, sb);
    }

    /**
     * The file name is base64-encoded, but the URL, caption and body go in raw. A non-positive
     * time sends an empty time field.
     */
    public static MOCA_STATUS_CODE uploadFile(boolean isGroup, String sessionId, String url, String fileName, long fileSize, String caption, long time, String body)
    {
        String encodedFileName = TritonUtil.base64EncodeString(fileName);
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", sessionId, "</c>");
        appendFourToBuffer(sb, "<c>", url, "</c>", "<c>upload</c>");
        appendFourToBuffer(sb, "<e></e>", "<c>", encodedFileName, "</c>");
        sb.append("<c>").append(fileSize);
        sb.append("</c>").append("<c>");
        sb.append(caption);
        sb.append("</c>").append("<c>");
        appendFourToBuffer(sb, formatTime(time), "</c>", "<c>", body);
        sb.append("</c>").append("</r>");
        return sendMessageDefault(isGroup ? MocaMessageType.MOCA_UPLOAD_FILE_INGROUP : MocaMessageType.MOCA_UPLOAD_FILE, sb);
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" with Locale.US, so digits are always ASCII whatever the
     * device language is.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * A time of zero or less returns "", so senders write an empty field instead of a formatted
     * date. Otherwise the value is first passed through normalizeTimeGmt and then formatted.
     */
    private static String formatTime(long time)
    {
        if (time <= 0L) {
            return "";
        }
        time = TritonUtil.normalizeTimeGmt(time);
        return DATE_FORMAT.format(new Date(time));
    }

    /**
     * Sends the request and discards the send status, so callers cannot tell whether it left.
     */
    public static void getDisplayName()
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid()).append("</r>");
        sendMessageDefault(MocaMessageType.MOCA_GET_MY_DISPLAY_NAME, sb);
    }

    /**
     * While the session matches the transferring type, its own session and peer ids are sent.
     * Otherwise the refer call id and referrer from transferInfo are sent. The remaining fields
     * are the media kind, the literal "End" and an empty marker; the send status is discarded.
     */
    public static void sendCallTransferExtra(CallSession session)
    {
        StringBuffer begin = newStringBuffer("<r>");
        begin.append(getUdid());
        boolean isTransferring = session.matchesTransferType("MTRXTRANSFERRING");
        begin.append("<c>");
        if (isTransferring) {
            begin.append(session.getSessionId());
            begin.append("</c>").append("<c>");
            begin.append(session.getPeerId());
        }
        else
        {
            appendThreeToBuffer(begin, session.transferInfo.referCallId, "</c>", "<c>");
            begin.append(session.transferInfo.referrer);
        }
        begin.append("</c>").append("<c>");
        String sessionType = session.hasVideo() ? "Video" : "Audio";
        appendFourToBuffer(begin, sessionType, "</c>", "<c>End</c>", "<e></e>");
        begin.append("</r>");
        sendMessageDefault(MocaMessageType.MOCA_CALL_TRANSFER_EXTRA, begin);
    }

    /**
     * Appends eleven positional device fields: OS release, SDK level, client version and code,
     * manufacturer, encoded model, RAM, CPU clock, network address, network type and network extra
     * info. The three network fields stay empty unless detection reports a connection.
     */
    private static void appendDeviceInfo(StringBuffer stringBuffer)
    {
        System.currentTimeMillis();
        String paramString5 = "";
        String paramString3 = "";
        String paramString4 = "";
        String paramString6 = "";
        NetworkProbe probe = new NetworkProbe(MocaImpl.appContext);
        boolean networkConnected = probe.detectNetwork();
        if (networkConnected && probe.isConnected())
        {
            NetworkProbe.NetworkDetails details = probe.info;
            paramString3 = details.address;
            // The network type is lowercased. When the active network has no extra info, the
            // operator name is used in its place.
            paramString4 = details.type.toLowerCase();
            paramString6 = NetworkProbe.getActiveNetworkExtraInfo(MocaImpl.appContext);
            if (TextUtils.isEmpty(paramString6)) {
                paramString6 = probe.info.networkOperatorName;
            }
        }
        // This rotation reorders the values for the appends below. paramString4 ends up holding
        // the address, paramString6 the lowercased type, and paramString3 the extra info or
        // operator name, and they are written in that order.
        paramString5 = paramString6;
        paramString6 = paramString4;
        paramString4 = paramString3;
        paramString3 = paramString5;
        System.currentTimeMillis();

        stringBuffer.append("<c>");
        stringBuffer.append(Build.VERSION.RELEASE);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(Build.VERSION.SDK_INT);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(MocaImpl.clientVersion);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(MocaImpl.clientVersionCode);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(Build.MANUFACTURER);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(TritonUtil.base64EncodeText(Build.MODEL, true));
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(DeviceInfo.getRamSize());
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(DeviceInfo.getCpuClockSpeed());
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(paramString4);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(paramString6);
        stringBuffer.append("</c>");
        stringBuffer.append("<c>");
        stringBuffer.append(paramString3);
        stringBuffer.append("</c>");
    }

    /**
     * Only the map's keys are sent, joined by commas and ordered by the map's own key iteration;
     * values are ignored. A linked map {a=x, b=y} gives "a,b". A null or empty map writes nothing,
     * not even the tags.
     */
    private static void appendExclusionList(StringBuffer sb, Map<String, String> exclusionList)
    {
        if ((exclusionList == null) || (exclusionList.size() == 0)) {
            return;
        }
        sb.append("<exclusionlist>");
        Set<String> keySet = exclusionList.keySet();
        boolean first = true;
        for (String key : keySet)
        {
            if (!first) {
                sb.append(",");
            }
            sb.append(key);
            first = false;
        }
        sb.append("</exclusionlist>");
    }

    /**
     * The message id is inserted raw into the inner document, which ends with a blank line and is
     * then base64-encoded.
     */
    public static MOCA_STATUS_CODE playVisualVoicemail(String messageId)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        b.append("<c>").append(MocaSettings.McuGenericType.PlayVisualVoicemail.id).append("</c>");
        b.append("<c>");
        String xml = "<playvisualvoicemail><username>" + MocaImpl.account.getUserId() + "</username><messageid>" + messageId + "</messageid></playvisualvoicemail>" + "\r\n\r\n";
        b.append(TritonUtil.base64EncodeString(xml));
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, b);
    }

    /**
     * The base64 user id goes in a <tid> element placed before the session fields, and the display
     * name is sent raw.
     */
    public static MOCA_STATUS_CODE checkUser(String userId, String displayName)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>");
        sb.append("<tid>");
        sb.append(TritonUtil.base64EncodeString(userId));
        sb.append("</tid>");
        appendFourToBuffer(sb, getUdid(), "<c>", displayName, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_CHECK_USER, sb);
    }

    /**
     * Sends on the raw relay route. The session type is fixed to Video, and the hold and pause
     * markers are written as empty elements.
     */
    public static MOCA_STATUS_CODE sendHoldRelay(String callId, String userId, String sessionState)
    {
        StringBuffer sb = newStringBuffer("<relay>");
        appendFourToBuffer(sb, getUdidAndUser(true), "<callid>", callId, "</callid>");
        appendFourToBuffer(sb, "<touser>", userId, "</touser>", "<sessiontype>Video</sessiontype>");
        appendFourToBuffer(sb, "<sessionstate>", sessionState, "</sessionstate>", "<hold></hold>");
        sb.append("<pause></pause>").append("</relay>");
        return sendMessageDefault(MocaMessageType.MOCA_CUSTOM_RELAY, sb);
    }

    /**
     * A null groupId is turned into "" first, so the emptiness tests below never see null. With a
     * group, the group type is used and the group id is the destination; otherwise userId is. The
     * timestamp is the normalized millisecond number, not a formatted date.
     */
    public static MOCA_STATUS_CODE sendWbIm(String confId, String groupId, String userId, String htmlText)
    {
        if (groupId == null) {
            groupId = "";
        }
        StringBuffer sb = new StringBuffer();
        MocaMessageType messageType = TextUtils.isEmpty(groupId) ? MocaMessageType.MOCA_SEND_WBIM_TO_USER : MocaMessageType.MOCA_SEND_GROUPWBIM;
        sb.append("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", confId, "</c>");
        boolean b = TextUtils.isEmpty(groupId);
        sb.append("<c>");
        if (!b) {
            sb.append(groupId);
        } else {
            sb.append(userId);
        }
        appendFourToBuffer(sb, "</c>", "<c>", htmlText, "</c>");
        sb.append("<e></e>");
        long curTimeNormailzed = TritonUtil.normalizeTimeGmt(System.currentTimeMillis());
        sb.append("<c>").append(curTimeNormailzed).append("</c>").append("</r>");
        return sendMessageDefault(messageType, sb);
    }

    /**
     * Field order: sender, group, message, message id, then the formatted time, which is empty
     * when mTime is zero or less.
     */
    public static MOCA_STATUS_CODE sendImToGroup(String myId, String groupId, String message, String mId, long mTime)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        appendFourToBuffer(sb, "<c>", groupId, "</c>", "<c>");
        appendFourToBuffer(sb, message, "</c>", "<c>", mId);
        sb.append("</c>").append("<c>");
        appendThreeToBuffer(sb, formatTime(mTime), "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_SEND_IM_TO_GROUP, sb);
    }

    /**
     * The parameters are reused as follows: htmlText selects the kind ("dropwb", "joinwb", "im",
     * "wb", "p2pim"), type is the item id, userId is the message body and op is the peer for
     * "p2pim". Any other kind still sends an empty <mcugeneric>. The request id is a fresh id
     * built with the kind as its prefix.
     */
    public static MOCA_STATUS_CODE sendMcuChatOrWb(String htmlText, String conId, String op, String type, String userId)
    {
        String osConId = "";
        if(conId.contains("_"))
        {
            osConId = conId.split("_")[1];
            conId = conId.split("_")[0];
        }
        String str = TritonUtil.generateUuidWithPrefix(htmlText);
        // When a "wb" message equals the fixed literal compared here, "end" is placed before the
        // generated request id.
        if (htmlText.equals("wb") && userId.equals("RW5k")) {
            str = "end" + str;
        }
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", conId, "</c>");
        sb.append("<c>").append(str).append("</c>").append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        switch (htmlText) {
            case "dropwb":
            case "joinwb":
                boolean bool = "joinwb".equals(htmlText);
                sb2.append(bool ? "<joinwb>" : "<dropwb>");
                if (!TextUtils.isEmpty(osConId))
                {
                    sb2.append("<confid>").append(conId).append("_").append(osConId);
                    sb2.append("</confid>");
                }
                // <id> holds the base conference id; the sub-conference appears only in <confid>.
                sb2.append("<id>").append(conId).append("</id>");
                sb2.append(bool ? "</joinwb>" : "</dropwb>");
                break;
            case "im":
                sb2.append("<im>");
                if (!TextUtils.isEmpty(osConId))
                {
                    sb2.append("<confid>").append(conId).append("_").append(osConId);
                    sb2.append("</confid>");
                }
                sb2.append("<id>").append(type).append("</id>");
                sb2.append("<msg>").append(userId).append("</msg>");
                sb2.append("</im>");
                break;
            case "wb":
                sb2.append("<wbim>");
                if (!TextUtils.isEmpty(osConId))
                {
                    sb2.append("<confid>").append(conId).append("_").append(osConId);
                    sb2.append("</confid>");
                }
                sb2.append("<id>").append(type).append("</id>");
                sb2.append("<msg>").append(userId).append("</msg>");
                sb2.append("</wbim>");
                break;
            case "p2pim":
                sb2.append("<p2pim>");
                if (!TextUtils.isEmpty(osConId))
                {
                    sb2.append("<confid>").append(conId).append("_").append(osConId);
                    sb2.append("</confid>");
                }
                sb2.append("<id>").append(type).append("</id>");
                sb2.append("<user>").append(op).append("</user>");
                sb2.append("<msg>").append(userId).append("</msg>");
                sb2.append("</p2pim>");
                break;
            default:
                break;
        }
        sb2.append("</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_MCU_GENERIC_MSG, sb);
    }

    /**
     * A resend builds a <fecc> revoke on the raw relay route, with userId as the call id and
     * toUser as the mobile target. Otherwise a positional reset request is sent with the same two
     * values.
     */
    public static MOCA_STATUS_CODE sendFeccReset(String userId, String toUser, boolean isResendOnly)
    {
        StringBuffer sb = new StringBuffer();
        MocaMessageType messageType;
        if(isResendOnly)
        {
            sb.append("<fecc>");
            appendFourToBuffer(sb, getUdidAndUser(true), "<callid>", userId, "</callid>");
            appendFourToBuffer(sb, "<tomobile>", toUser, "</tomobile>", "<revoke/>");
            sb.append("</fecc>");
            messageType = MocaMessageType.MOCA_CUSTOM_RELAY;
        }
        else
        {
            sb.append("<r>");
            appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
            appendFourToBuffer(sb, "<c>", toUser, "</c>", "</r>");
            messageType = MocaMessageType.MOCA_SEND_FECC_RESET_TO_USER;
        }
        return sendMessageDefault(messageType, sb);
    }

    /**
     * Builds no message here. A non-custom picture is handed to the upload callback with false as
     * its first argument. A custom picture is fetched by queueing a GET_CUSTOM_PICTURE request.
     * The status only reflects whether that callback or enqueue returned true.
     */
    public static MOCA_STATUS_CODE setUserPicture(String userId, boolean customize)
    {
        if (!customize)
        {
            boolean b = MocaImpl.implCallback.uploadPicture(false, userId);
            if (b)
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            else
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        ConferenceInfo conferenceInfo = RequestBuilder.buildRequest(RequestType.GET_CUSTOM_PICTURE, userId);
        boolean b = RequestQueue.getInstance().enqueue(conferenceInfo);
        if (b)
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * The option is sent as 1 or 0 inside an inner document encoded with base64EncodeText, with no
     * trailing blank line.
     */
    public static MOCA_STATUS_CODE updateDepositVoicemail(boolean option)
    {
        StringBuffer b = newStringBuffer("<r>");
        b.append(getUdid());
        b.append("<c>").append(MocaSettings.McuGenericType.UpdateDepositVoicemail.id).append("</c>");
        b.append("<c>");
        int i = 0;
        if (option) {
            i = 1;
        }
        String xml = "<updatedepositvoicemail><username>" + MocaImpl.account.getUserId() + "</username><status>" + i + "</status></updatedepositvoicemail>";
        b.append(TritonUtil.base64EncodeText(xml, true));
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, b);
    }

    /**
     * Follows the same visibility and activity rules as sendMediaRead, but sends the group read
     * types.
     */
    public static MOCA_STATUS_CODE sendGroupMediaRead(boolean isMedia, String myId, String mId)
    {
        if (!MocaImpl.account.visible) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        if (!MocaImpl.account.active) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        appendFourToBuffer(sb, "<c>", mId, "</c>", "</r>");
        return sendMessageDefault(isMedia ? MocaMessageType.MOCA_GROUP_MEDIA_READ : MocaMessageType.MOCA_GROUP_IM_READ, sb);
    }

    /**
     * Reports usage counters as a userstats update. A missing first-login time (-1) is replaced by
     * the current time. Any value above 1000 is divided by 1000, so 5000 becomes 5, while values
     * from 0 to 1000 stay unchanged. Three counters come from preferences with a default of 0, and
     * <ol> is always 0.
     */
    public static void sendUserStats()
    {
        long flgValue = MocaImpl.account.getFirstLoginTime(null);
        if (flgValue == -1L) {
            flgValue = System.currentTimeMillis();
        }
        if (flgValue > 1000L) {
            flgValue /= 1000L;
        }
        int openedCount = SdkPreferences.getInt("KCLC", 0);
        int sliceShareCount = SdkPreferences.getInt("KCSLIC", 0);
        int fccSwitchCount = SdkPreferences.getInt("KCFCC", 0);
        String statsSessions = MocaImpl.account.stats.getSessionForPostXml();
        String id = TritonUtil.generateUuidWithPrefix("ust");
        String xml = "<us><l><flg>" + flgValue +
                "</flg><opn>" + openedCount +
                "</opn><s>" + sliceShareCount +
                "</s><f>" + fccSwitchCount +
                "</f><ol>" + 0 + "</ol></l>" + statsSessions + "</us>";

        // Sends through sendUpdate with a fresh "ust"-prefixed id, which base64-encodes the
        // document; the returned status is discarded.
        sendUpdate(id, "userstats", xml);
    }

    /**
     * The inner document names only the account's user, ends with a blank line and is
     * base64-encoded into the second field.
     */
    public static MOCA_STATUS_CODE getProfileDetails()
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid());
        sb.append("<c>");
        sb.append(MocaSettings.McuGenericType.ProfileDetails.id);
        sb.append("</c>");
        sb.append("<c>");
        StringBuilder xml = new StringBuilder("<profiledetails>");
        xml.append("<username>");
        xml.append(MocaImpl.account.getUserId());
        xml.append("</username>");
        xml.append("</profiledetails>");
        xml.append("\r\n\r\n");
        String message = TritonUtil.base64EncodeString(xml.toString());
        appendThreeToBuffer(sb, message, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, sb);
    }

    /**
     * The recording id and the account's login id form the inner document, which ends with a blank
     * line before encoding.
     */
    public static MOCA_STATUS_CODE deleteRecording(String recordingId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid()).append("<c>");
        sb.append(MocaSettings.McuGenericType.DeleteRecording.id).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<deleterecording>");
        appendFourToBuilder(sb2, "<recordingid>", recordingId, "</recordingid>", "<loginid>");
        sb2.append(MocaImpl.account.getUserId());
        sb2.append("</loginid>");
        sb2.append("</deleterecording>");
        sb2.append("\r\n\r\n");
        appendThreeToBuffer(sb, TritonUtil.base64EncodeString(sb2.toString()), "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, sb);
    }

    /**
     * Keeps at most the first 10 characters of each coordinate, so "12.3456789012" becomes
     * "12.3456789". Null values are passed through untouched.
     */
    public static MOCA_STATUS_CODE publishLocation(String lat, String lng)
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid());
        lat = ((lat == null) || (lat.length() <= 10)) ? lat : lat.substring(0, 10);
        lng = ((lng == null) || (lng.length() <= 10)) ? lng : lng.substring(0, 10);
        appendFourToBuffer(sb, "<c>", lat, "</c>", "<c>");
        appendThreeToBuffer(sb, lng, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_PUBLISH_LOCATION, sb);
    }

    /**
     * The old text and the new text are both sent unencoded, in that order, after the message id.
     */
    public static MOCA_STATUS_CODE editImToUser(String userId, String mId, String oldMsg, String newMsg)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        appendFourToBuffer(sb, "<c>", mId, "</c>", "<c>");
        appendFourToBuffer(sb, oldMsg, "</c>", "<c>", newMsg);
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_EDIT_IM_TO_USER, sb);
    }

    /**
     * unhide is written as the text "true" or "false".
     */
    public static MOCA_STATUS_CODE setGroupHistory(String myId, String conId, boolean unhide)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        appendFourToBuffer(sb, "<c>", conId, "</c>", "<c>");
        sb.append(unhide).append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GROUP_HISTORY, sb);
    }

    /**
     * Works like setUserPicture but passes true to the upload callback and queues a
     * GET_GROUP_PICTURE request instead.
     */
    public static MOCA_STATUS_CODE setGroupPicture(String userId, boolean customize)
    {
        if (!customize)
        {
            boolean b = MocaImpl.implCallback.uploadPicture(true, userId);
            if (b)
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            else
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        ConferenceInfo request = RequestBuilder.buildRequest(RequestType.GET_GROUP_PICTURE, userId);
        boolean b = RequestQueue.getInstance().enqueue(request);
        if (b)
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Sends "customize" or "default" in an inner document encoded with base64EncodeText, with no
     * trailing blank line.
     */
    public static MOCA_STATUS_CODE updateVoicemailGreeting(boolean customize)
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid());
        sb.append("<c>").append(MocaSettings.McuGenericType.UpdateVoicemailGreeting.id).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<updatevoicemailgreeting>");
        appendFourToBuilder(sb2, "<username>", MocaImpl.account.getUserId(), "</username>", "<type>");
        sb2.append(customize ? "customize" : "default");
        sb2.append("</type>");
        sb2.append("</updatevoicemailgreeting>");
        sb.append(TritonUtil.base64EncodeText(sb2.toString(), true));
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, sb);
    }

    /**
     * Sends on the raw relay route with sessionstate set to "lowbandwidth". myId fills <callid>
     * and toUser fills <touser>; the send status is discarded.
     */
    public static void sendLowBandwidth(String myId, String toUser, String network)
    {
        StringBuffer sb = newStringBuffer("<relay>");
        appendFourToBuffer(sb, getUdid(), "<sessionstate>lowbandwidth</sessionstate>", "<callid>", myId);
        appendFourToBuffer(sb, "</callid>", "<touser>", toUser, "</touser>");
        appendFourToBuffer(sb, "<network>", network, "</network>", "</relay>");
        sendMessageDefault(MocaMessageType.MOCA_CUSTOM_RELAY, sb);
    }

    public static MOCA_STATUS_CODE listVisualVoicemail()
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid());
        sb.append("<c>").append(MocaSettings.McuGenericType.ListOfVisualVoicemail.id).append("</c>");
        sb.append("<c>");
        String xml = "<listofvisualvoicemail><username>" + MocaImpl.account.getUserId() + "</username></listofvisualvoicemail>";
        xml += "\r\n\r\n";
        sb.append(TritonUtil.base64EncodeString(xml));
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, sb);
    }

    /**
     * Publishes the caller's presence, despite the method name. Both values are sent exactly as
     * passed, so the caller must already have encoded them.
     */
    public static MOCA_STATUS_CODE getContactPresence2(String encodedPresence, String encodedStatusMessage)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", encodedPresence, "</c>");
        appendFourToBuffer(sb, "<c>", encodedStatusMessage, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_PUBLISH_PRESENCE, sb);
    }

    /**
     * Field order is the literal "uifeature", then value, then key, then phoneId, so value comes
     * before key.
     */
    public static MOCA_STATUS_CODE relayGenericMessage(String key, String value, String phoneId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>uifeature</c>", "<c>", value);
        appendFourToBuffer(sb, "</c>", "<c>", key, "</c>");
        appendFourToBuffer(sb, "<c>", phoneId, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_RELAY_GENERIC_MSG, sb);
    }

    /**
     * Maps a case-insensitive style to a layout: "vad" to "Single Video", "grid" to "Grid" and
     * "slide" to "Slide Panel"; any other style fails before sending. Without a transition, every
     * layout except Grid gets an active-speaker main video, since "Grid" matches the "GRID" test
     * ignoring case. With a transition, only <transition> is added.
     */
    public static MOCA_STATUS_CODE changeLayout(String osConfId, String reqId, String style, String transition)
    {
        String mode;
        String s = style.toUpperCase();
        switch (s)
        {
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            case "VAD":
                mode = "Single Video";
                break;
            case "GRID":
                mode = "Grid";
                break;
            case "SLIDE":
                mode = "Slide Panel";
                break;
        }
        String requestId = "mgchangelayout-" + reqId;
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", osConfId, "</c>");
        sb.append("<c>").append(requestId).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        sb2.append("<changelayout>");
        sb2.append("<requestid>").append(requestId).append("</requestid>");
        sb2.append("<layout>").append(mode).append("</layout>");
        if (TextUtils.isEmpty(transition))
        {
            if (!mode.equalsIgnoreCase("GRID")) {
                sb2.append("<mainvideo>ACTIVE SPEAKER</mainvideo>");
            }
        }
        else
        {
            sb2.append("<transition>").append(transition).append("</transition>");
        }
        sb2.append("</changelayout>");
        sb2.append("</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, requestId, sb);
    }

    /**
     * A non-empty myId selects the group types and sends myId. Otherwise the contact types are
     * used and groupId is sent. isGroup picks mute when true and unmute when false.
     */
    public static MOCA_STATUS_CODE muteGroupOrContact(String myId, String groupId, boolean isGroup)
    {
        MocaMessageType messageType = null;
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(myId))
        {
            messageType = isGroup ? MocaMessageType.MOCA_MUTE_GROUP : MocaMessageType.MOCA_UNMUTE_GROUP;
            sb.append("<r>");
            appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
            sb.append("</r>");
        }
        else
        {
            messageType = isGroup ? MocaMessageType.MOCA_MUTE_CONTACT : MocaMessageType.MOCA_UNMUTE_CONTACT;
            sb.append("<r>");
            appendFourToBuffer(sb, getUdid(), "<c>", groupId, "</c>");
            sb.append("</r>");
        }
        return sendMessageDefault(messageType, sb);
    }

    public static MOCA_STATUS_CODE blockContact(String userId, boolean block)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        sb.append("</r>");
        return sendMessageDefault(block ? MocaMessageType.MOCA_BLOCK_CONTACT : MocaMessageType.MOCA_UNBLOCK_CONTACT, sb);
    }

    /**
     * The payload is only the text "true" or "false", with no envelope or session fields.
     */
    public static MOCA_STATUS_CODE sendDtlsRetransmit(boolean isOnPstn)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("" + isOnPstn);
        return sendMessageDefault(MocaMessageType.WRAPPER_PSTN_DTLS_RETRANSMIT, sb);
    }

    public static void getContactPresence(String contactNo)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", contactNo, "</c>");
        sb.append("</r>");
        sendMessageDefault(MocaMessageType.MOCA_GET_CONTACT_PRESENCE, sb);
    }

    /**
     * Sends an empty payload; the message type alone identifies the request.
     */
    public static MOCA_STATUS_CODE getAllRecordings()
    {
        StringBuffer sb = new StringBuffer();
        return sendMessageDefault(MocaMessageType.MOCA_GET_ALL_RECORDINGS, sb);
    }

    public static MOCA_STATUS_CODE getMyStatusUpdate(String paramString)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", paramString, "</c>");
        sb.append("</r>");

        return sendMessageDefault(MocaMessageType.MOCA_MYSTATUS_GET_UPDATE, sb);
    }

    public static MOCA_STATUS_CODE inviteFriend(String userId, String name, String contact)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        appendFourToBuffer(sb, "<c>", name, "</c>", "<c>");
        appendThreeToBuffer(sb, contact, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_INVITE_FRIEND, sb);
    }

    /**
     * The request id joins PrivateAudio.id and mode. When a sub-conference is given, <confid>
     * becomes "pConfId_sub" after any "pConfId_" prefix is removed, and a <breakout> element is
     * added. The account user is sent as the sender and userId as the target.
     */
    public static MOCA_STATUS_CODE privateAudio(String pConfId, String subConId, String userId, String mode)
    {
        String reqId = MocaSettings.McuGenericType.PrivateAudio.id + "-" + mode;
        StringBuilder mcugeneric = new StringBuilder();
        mcugeneric.append("<mcugeneric>").append("<conference>");
        mcugeneric.append("<requestid>").append(reqId).append("</requestid>");
        boolean b = TextUtils.isEmpty(subConId);
        mcugeneric.append("<confid>").append(pConfId);
        if(!b)
            mcugeneric.append("_").append(subConId.replace(pConfId + "_", ""));
        mcugeneric.append("</confid>");
        if(!b)
            mcugeneric.append("<breakout>").append(subConId).append("</breakout>");
        mcugeneric.append("<action>").append("privateaudio").append("</action>");
        mcugeneric.append("<fromuser>").append(MocaImpl.account.getUserId()).append("</fromuser>");
        mcugeneric.append("<touser>").append(userId).append("</touser>");
        mcugeneric.append("<privateaudioaction>").append(mode).append("</privateaudioaction>");
        mcugeneric.append("</conference>").append("</mcugeneric>");
        mcugeneric.append("\r\n\r\n");
        StringBuffer sb = new StringBuffer();
        sb.append("<r>");
        sb.append(getUdid());
        sb.append("<c>").append(pConfId);
        sb.append("</c>").append("<c>");
        sb.append(reqId);
        sb.append("</c>").append("<c>");
        sb.append(TritonUtil.base64EncodeString(mcugeneric.toString()));
        sb.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
    }

    public static MOCA_STATUS_CODE sendLikeIm(String conId, String userId, boolean like)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", conId, "</c>");
        sb.append("<c>");
        appendFourToBuffer(sb, like ? "true" : "false", "</c>", "<c>", userId);
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_LIKE_IM, sb);
    }

    public static MOCA_STATUS_CODE sendImTyping(String contactNo, boolean isTyping)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", contactNo, "</c>");
        sb.append("<c>");
        appendThreeToBuffer(sb, isTyping ? "true" : "false", "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_SEND_IM_TYPING, sb);
    }

    /**
     * Returns the current session id and user id either as <udid> and <username> elements or as
     * two <c> fields. For session "s1" and user "u1", the field form is "<c>s1</c><c>u1</c>".
     * Values are read on every call, so a change to the account is picked up at once.
     */
    private static String getUdidAndUser(boolean isXml)
    {
        StringBuilder sb = new StringBuilder();
        if (isXml)
        {
            sb.append("<udid>");
            sb.append(MocaImpl.account.sessionId);
            sb.append("</udid>");
            sb.append("<username>");
            sb.append(MocaImpl.account.getUserId());
            sb.append("</username>");
        } else
        {
            sb.append("<c>");
            sb.append(MocaImpl.account.sessionId);
            sb.append("</c>");
            sb.append("<c>");
            sb.append(MocaImpl.account.getUserId());
            sb.append("</c>");
        }
        return sb.toString();
    }

    private static String getUdid()
    {
        return getUdidAndUser(false);
    }

    /**
     * The image URL is base64-encoded; the send status is discarded.
     */
    public static void uploadGroupPicture(String userId, String imgUrl)
    {
        String encodedImgUrl = TritonUtil.base64EncodeText(imgUrl, true);
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        appendFourToBuffer(sb, "<c>", encodedImgUrl, "</c>", "</r>");
        sendMessageDefault(MocaMessageType.MOCA_SET_GROUP_PICTURE, sb);
    }

    public static MOCA_STATUS_CODE deleteCustomPicture()
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid()).append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_CUSTOM_PICTURE, sb);
    }

    public static MOCA_STATUS_CODE deleteMyStatus(String myStatusId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myStatusId, "</c>");
        sb.append("</r>");

        return sendMessageDefault(MocaMessageType.MOCA_MYSTATUS_DELETE, sb);
    }

    /**
     * Uses the same 128-character limit on the encoded name as addGroup, and rejects the rename
     * before sending anything.
     */
    public static MOCA_STATUS_CODE renameGroup(String loginName, String displayName)
    {
        String encodedName = TritonUtil.base64EncodeString(displayName);
        if (encodedName.length() >= 128) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", loginName, "</c>");
        appendFourToBuffer(sb, "<c>", encodedName, "</c>", "</r>");

        return sendMessageDefault(MocaMessageType.MOCA_RENAME_GROUP, sb);
    }

    /**
     * Splits a "base_sub" conference id, then maps known actions to MCU commands: mute and unmute
     * act on one participant, muteall and unmuteall on everyone, remove drops a participant, and
     * addas and dropas keep their names. Mapped actions send an encoded <mcugeneric> request. An
     * unmapped action falls back to a positional conference-action message carrying the action
     * text. action must be non-null, because a switch on a null string throws.
     */
    public static MOCA_STATUS_CODE sendConferenceAction(String conferenceId, String action, String userId)
    {
        String conId = "";
        String subConId = "";
        if (conferenceId.contains("_"))
        {
            String[] arrayOfString = conferenceId.split("_");
            subConId = arrayOfString[1];
            conId = arrayOfString[0];
        }
        else
        {
            conId = conferenceId;
        }
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(action))
        {
            action.equals("mute");
        }
        boolean send = MocaImpl.account.guestSettings.isNewSignallingMsg;
        String cmd = "";

        switch (action)
        {
            case "mute":
                cmd = "mutepart";
                break;
            case "unmute":
                cmd = "unmutepart";
                break;
            case "muteall":
                cmd = "muteall";
                break;
            case "unmuteall":
                cmd = "unmuteall";
                break;
            case "remove":
                cmd = "droppart";
                break;
            case "dropas":
                cmd = "dropas";
                break;
            case "addas":
                cmd = "addas";
                break;
        }
        if (!TextUtils.isEmpty(cmd))
        {
            // The request id ends in the current milliseconds, so two calls with the same command
            // in the same millisecond get the same id.
            String reqId = "mg" + cmd + "-" + System.currentTimeMillis();
            sb.append("<r>");
            appendFourToBuffer(sb, getUdid(), "<c>", conId, "</c>");
            sb.append("<c>").append(reqId).append("</c>").append("<c>");
            boolean addDropAsAction = (action.equals("dropas")) || (action.equals("addas"));
            StringBuilder sb2 = new StringBuilder("<mcugeneric>");
            sb2.append("<").append(cmd).append(">");
            // addas and dropas send a <confid>, an optional <userid> and a <viewer/> marker. The
            // other commands send a <requestid>, a <confid> and an optional <user> element.
            if (addDropAsAction)
            {
                sb2.append("<confid>").append(conId).append(TextUtils.isEmpty(subConId) ? "" : "_" + subConId);
                sb2.append("</confid>");
                if (!TextUtils.isEmpty(userId)) {
                    sb2.append("<userid>").append(userId).append("</userid>");
                }
                sb2.append("<viewer/>");
            } else {
                sb2.append("<requestid>")
                        .append(reqId)
                        .append("</requestid>")
                        .append("<confid>")
                        .append(conId).append(TextUtils.isEmpty(subConId) ? "" : "_" + subConId);

                sb2.append("</confid>");
                if (!TextUtils.isEmpty(userId)) {
                    sb2.append("<user>").append(userId).append("</user>");
                }
            }
            sb2.append("</").append(cmd).append(">");
            sb2.append("</mcugeneric>");
            sb2.append("\r\n\r\n");
            appendThreeToBuffer(sb, TritonUtil.base64EncodeString(sb2.toString()), "</c>", "</r>");
            // addas and dropas use their own message type; every other mapped command goes as an
            // MCU generic message.
            if ((action.equals("addas")) || (action.equals("dropas"))) {
                return sendMessage(MocaMessageType.MOCA_CONFENERENCE_ADD_DROP_AS, reqId, sb);
            }
            return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
        }
        // Fallback layout: the rejoined conference id, the raw action, the user id, then three
        // empty markers.
        sb.append("<r>");
        sb.append(getUdid());
        boolean isSubConfIdEmpty = TextUtils.isEmpty(subConId);
        sb.append("<c>").append(conId);
        if (!isSubConfIdEmpty) {
            sb.append("_").append(subConId);
        }
        appendFourToBuffer(sb, "</c>", "<c>", action, "</c>");
        appendFourToBuffer(sb, "<c>", userId, "</c>", "<e></e>");
        sb.append("<e></e>").append("<e></e>");
        sb.append("</r>");
        return sendMessageDefault((action.equals("addas")) || (action.equals("dropas")) ? MocaMessageType.MOCA_CONFENERENCE_ADD_DROP_AS : MocaMessageType.MOCA_CONFENERENCE_ACTION, sb);
    }

    /**
     * The request id ends in "true" or "false", so all promote requests share one id and all
     * demote requests share another.
     */
    public static MOCA_STATUS_CODE changeRole(String conId, String userId, boolean isModerator)
    {
        String reqId = "mgchangerole-" + isModerator;
        StringBuffer begin = newStringBuffer("<r>");
        appendFourToBuffer(begin, getUdid(), "<c>", conId, "</c>");
        begin.append("<c>").append(reqId).append("</c>");
        begin.append("<c>");
        StringBuilder sb = new StringBuilder("<mcugeneric>");
        sb.append("<changerole>");
        sb.append("<requestid>").append(reqId).append("</requestid>");
        sb.append("<moderator>").append(isModerator).append("</moderator>");
        sb.append("<userid>");
        appendFourToBuilder(sb, userId, "</userid>", "</changerole>", "</mcugeneric>");
        sb.append("\r\n\r\n");
        begin.append(TritonUtil.base64EncodeString(sb.toString()));
        begin.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, begin);
    }

    /**
     * The final field is "clear_" or "delete_" followed by the normalized current time in
     * milliseconds.
     */
    public static MOCA_STATUS_CODE deleteImContact(String contactNo, boolean clear)
    {
        long timeStamp = TritonUtil.normalizeTimeGmt(System.currentTimeMillis());
        StringBuffer b = newStringBuffer("<r>");
        appendFourToBuffer(b, getUdid(), "<c>", contactNo, "</c>");
        b.append("<c>");
        b.append(clear ? "clear" : "delete");
        b.append("_").append(timeStamp);
        b.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_IM_CONTACT, b);
    }

    public static MOCA_STATUS_CODE getPersonalContacts()
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid());
        sb.append("<c>").append(MocaSettings.McuGenericType.GetPersonalContacts.id).append("</c>");
        sb.append("<c>");
        String xml = "<getpersonalcontacts><username>" + MocaImpl.account.getUserId() + "</username></getpersonalcontacts>";
        sb.append(TritonUtil.base64EncodeText(xml, true));
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, sb);
    }

    public static MOCA_STATUS_CODE setCustomPicture(String imgUrl)
    {
        String dpUrl = TritonUtil.base64EncodeText(imgUrl, true);
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", dpUrl, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_SET_CUSTOM_PICTURE, sb);
    }

    public static MOCA_STATUS_CODE leaveOrEndConference(String confId, String id, boolean isLeave)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", confId, "</c>");
        appendFourToBuffer(sb, "<c>", id, "</c>", "</r>");
        return sendMessageDefault(isLeave ? MocaMessageType.MOCA_LEAVE_CONFERENCE : MocaMessageType.MOCA_END_CONFERENCE, sb);
    }

    public static MOCA_STATUS_CODE deleteImByGroup(String groupName, boolean isGroupChatEmpty)
    {
        long timeStamp = TritonUtil.normalizeTimeGmt(System.currentTimeMillis());
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupName, "</c>");
        sb.append("<c>");
        sb.append(isGroupChatEmpty ? "clear" : "delete");
        sb.append("_").append(timeStamp);
        sb.append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_IM_BYGROUP, sb);
    }

    /**
     * The field order is paramString2, then groupId, then the account's own user id; the send
     * status is discarded.
     */
    public static void removeGroupRelay(String groupId, String paramString2)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", paramString2, "</c>");
        appendFourToBuffer(sb, "<c>", groupId, "</c>", "<c>");
        sb.append(MocaImpl.account.getUserId()).append("</c>").append("</r>");
        sendMessageDefault(MocaMessageType.MOCA_RELAY_REMOVE_GROUP, sb);
    }

    public static MOCA_STATUS_CODE deleteGroupPicture(String groupName)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupName, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_GROUP_PICTURE, sb);
    }

    public static MOCA_STATUS_CODE deleteContactFromGroup(String userId, String groupId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        appendFourToBuffer(sb, "<c>", groupId, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_CONTACT_FROM_GROUP, sb);
    }

    /**
     * groupExist picks enable when true and disable when false; only the id is sent.
     */
    public static MOCA_STATUS_CODE enableGroup(String userId, boolean groupExist)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        sb.append("</r>");
        return sendMessageDefault(groupExist ? MocaMessageType.MOCA_ENABLE_GROUP : MocaMessageType.MOCA_DISABLE_GROUP, sb);
    }

    /**
     * Builds the meeting-list query for the current user and adds the tenant only when isByUser is
     * set. It returns the query already encoded with base64EncodeText, so sendGenericRequest
     * inserts it without further encoding.
     */
    public static String getMeetingList()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<listofmeetings>");
        sb.append("<username>");
        sb.append(MocaImpl.account.getUserId());
        sb.append("</username>");
        if (MocaImpl.account.guestSettings.isByUser)
        {
            sb.append("<tenantname>");
            sb.append(MocaImpl.account.guestSettings.tenantName);
            sb.append("</tenantname>");
        }
        sb.append("</listofmeetings>");
        return TritonUtil.base64EncodeText(sb.toString(), true);
    }

    public static MOCA_STATUS_CODE exitFromGroup(String groupName)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupName, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_EXIT_FROM_GROUP, sb);
    }

    /**
     * Sends the fixed marker "groupimdelete" first, then the message id, the group and the
     * account's own user id.
     */
    public static MOCA_STATUS_CODE deleteGroupIm(String groupName, String mid)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>groupimdelete</c>", "<c>", mid);
        appendFourToBuffer(sb, "</c>", "<c>", groupName, "</c>");
        sb.append("<c>").append(MocaImpl.account.getUserId()).append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_RELAY_GROUP_IM_DELETE, sb);
    }

    public static MOCA_STATUS_CODE sendGroupImTyping(String groupName, boolean isTyping)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupName, "</c>");
        sb.append("<c>");
        appendThreeToBuffer(sb, isTyping ? "true" : "false", "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GROUP_IM_TYPING, sb);
    }

    public static MOCA_STATUS_CODE deleteGroup(String groupName)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupName, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_GROUP, sb);
    }

    public static MOCA_STATUS_CODE reviewMessage(String myId, String mId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        appendFourToBuffer(sb, "<c>", mId, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_REVIEW_MESSAGE, sb);
    }

    /**
     * The inner <selfmute> sets mode "on" or "off" for the given conference; the send status is
     * discarded.
     */
    public static void setSelfMute(String confId, boolean mute)
    {
        String reqId = "mgselfmute-" + mute;
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", confId, "</c>");
        sb.append("<c>").append(reqId).append("</c>").append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        sb2.append("<selfmute>");
        sb2.append("<requestid>").append(reqId).append("</requestid>");
        appendFourToBuilder(sb2, "<confid>", confId, "</confid>", "<mode>");
        appendFourToBuilder(sb2, mute ? "on" : "off", "</mode>", "</selfmute>", "</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
    }

    public static MOCA_STATUS_CODE deleteContact(String userId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", userId, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_DELETE_CONTACT, sb);
    }

    public static MOCA_STATUS_CODE recallMessage(String mId, String userId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", mId, "</c>");
        appendFourToBuffer(sb, "<c>", userId, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_RECALL_MESSAGE, sb);
    }

    /**
     * Unlike the other MCU requests, the pause or resume marker sits directly inside <mcugeneric>
     * next to the request id, with no wrapping element or <confid>. The send status is discarded.
     */
    public static void setSelfVideoPause(String confId, boolean pause)
    {
        String reqId = "mgselfvidpause-" + pause;
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", confId, "</c>");
        sb.append("<c>").append(reqId).append("</c>").append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        sb2.append("<requestid>").append(reqId).append("</requestid>");
        sb2.append(pause ? "<pausevideo/>" : "<resumevideo/>").append("</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
    }

    public static MOCA_STATUS_CODE getImLike(String groupId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", groupId, "</c>");
        sb.append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GET_IMILIKE_TO_USER, sb);
    }

    /**
     * The inner <conflecture> sets lecture mode "on" or "off". The request id likewise ends in the
     * boolean.
     */
    public static MOCA_STATUS_CODE setLectureMode(String confId, boolean lecture)
    {
        String reqId = "mgchangelecture-" + lecture;
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", confId, "</c>");
        sb.append("<c>").append(reqId).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        sb2.append("<conflecture>");
        sb2.append("<requestid>").append(reqId).append("</requestid>");
        sb2.append("<confid>").append(confId).append("</confid>");
        sb2.append("<lecturemode>").append(lecture ? "on" : "off").append("</lecturemode>");
        sb2.append("</conflecture>");
        sb2.append("</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
    }

    /**
     * The group name goes in an <e> element rather than a <c> field, followed by an empty marker,
     * the message id and the literal "false"; the send status is discarded.
     */
    public static void getGroupIm(String groupName, String mid)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<e>", groupName, "</e>");
        appendFourToBuffer(sb, "<e></e>", "<c>", mid, "</c>");
        sb.append("<c>").append(false).append("</c>").append("</r>");
        sendMessageDefault(MocaMessageType.MOCA_GETGROUPIM, sb);
    }

    /**
     * The request id joins MeetingInfo.id and the meeting id, and is used both as the first field
     * and as sendMessage's request id.
     */
    public static MOCA_STATUS_CODE getMeetingInfo(String meetingId)
    {
        String reqId = MocaSettings.McuGenericType.MeetingInfo.id + "-" + meetingId;
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", reqId, "</c>");
        sb.append("<c>");
        String xml = "<meetinginfo><meetingid>" + meetingId + "</meetingid></meetinginfo>";
        sb.append(TritonUtil.base64EncodeText(xml, true)).append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_GENERIC_MSG, reqId, sb);
    }

    /**
     * myId is the conference id, possibly "base_sub", and confId is the view name. The remembered
     * state uses only the base id, so "100_2" with "grid" stores "100grid". "reset" clears the
     * state when myId is empty or the state contains the base id, and sends nothing. A repeat of
     * the remembered view also returns without sending.
     */
    public static void changeView(String myId, String confId)
    {
        String temp = "";
        if (myId.contains("_"))
        {
            temp = myId.split("_")[1];
            myId = myId.split("_")[0];
        }
        if (confId.equals("reset"))
        {
            if (TextUtils.isEmpty(myId) || lastViewState.contains(myId)) {
                lastViewState = "";
            }
            return;
        }
        if (lastViewState.equals(myId + confId))
        {
            return;
        }
        // The second test is the same as confId equalling "vad". Moving from appshare to vad is
        // skipped while the session is still screen sharing. Without a session, or with sharing
        // off, the change goes ahead.
        if(lastViewState.equals(myId + "appshare") && (myId + confId).equals(myId + "vad"))
        {
            CallSession session = SessionManager.findSession(myId);
            if(session != null)
            {
                boolean b = session.isScreenShare();
                if((b))
                    return;
            }
        }
        boolean vadAppshare = false;
        // "vadandappshare" sends the appshare view but does not update lastViewState, so a later
        // plain appshare request is still sent.
        if(confId.equals("vadandappshare"))
        {
            confId = "appshare";
            vadAppshare = true;
        }

        // A plain vad request for a session that has no video source returns without sending or
        // changing the remembered state.
        if ((!vadAppshare) && (confId.equals("vad")))
        {
            CallSession session = SessionManager.findSession(myId);
            if(session != null)
            {
                if(session.getVideoSource() == null)
                {
                    return;
                }
            }
        }
        if (!vadAppshare) {
            // The state is recorded before the send, so a failed send still blocks an identical
            // request on the next call.
            lastViewState = myId + confId;
        }
        String reqId = "mgchangeview-" + confId;
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", myId, "</c>");
        sb.append("<c>").append(reqId).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        sb2.append("<conference>");
        sb2.append("<requestid>").append(reqId).append("</requestid>");
        boolean b = TextUtils.isEmpty(temp);
        sb2.append("<confid>").append(myId);
        if (!b) {
            sb2.append("_").append(temp);
        }
        sb2.append("</confid>");
        sb2.append("<action>").append("changeview").append("</action>");
        sb2.append("<view>").append(confId).append("</view>");
        // grid maps to 1, vad to 0 and appshare to 2. Any other view stays at -1 and sends only
        // <view> with no layout elements.
        int view = -1;
        switch (confId)
        {
            case "grid":
                view = 1;
                break;
            case "vad":
                view = 0;
                break;
            case "appshare":
                view = 2;
                break;
        }
        String fullVideo = "<fullvideo></fullvideo>";
        switch (view)
        {
            case 1:
                fullVideo = "<fullvideo></fullvideo>";
                String videoCount = "<smallvideocount>1</smallvideocount>";
                sb2.append(fullVideo);
                sb2.append(videoCount);
                sb2.append("<viewposition>1</viewposition>");
               break;
            // Case 2 falls through into case 0 with fullVideo reassigned to the closing tag.
            // Appshare therefore sends <fullvideo> holding the account's user id, followed by
            // small-video count 0 and position 0. Plain vad sends an empty <fullvideo></fullvideo>
            // with the same two values.
            case 2:
                sb2.append("<fullvideo>");
                sb2.append(MocaImpl.account.getUserId());
                fullVideo = "</fullvideo>";
            case 0:
                videoCount = "<smallvideocount>0</smallvideocount>";
                sb2.append(fullVideo);
                sb2.append(videoCount);
                sb2.append("<viewposition>0</viewposition>");
                break;
        }
        sb2.append("</conference>");
        sb2.append("</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
    }

    /**
     * The payload is only the <callroutetype> element with the type inserted raw, and no session
     * fields.
     */
    public static MOCA_STATUS_CODE sendCallRoute(String type)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<callroutetype>");
        sb.append(type);
        sb.append("</callroutetype>");
        return sendMessageDefault(MocaMessageType.MOCA_MSG_TO_WRAPPER, sb);
    }

    /**
     * Every call uses the same request id. The endpoint is sent as a SIP URI with audio-video
     * media and empty domain and tenant.
     */
    public static MOCA_STATUS_CODE addExtParties(String confId, String extpartyenpoint)
    {
        String reqId = "mgaddextparties";
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", confId, "</c>");
        sb.append("<c>").append(reqId).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<mcugeneric>");
        sb2.append("<callparty>");
        sb2.append("<requestid>").append(reqId).append("</requestid>");
        appendFourToBuilder(sb2, "<confid>", confId, "</confid>", "<protocol>sip</protocol>");
        appendFourToBuilder(sb2, "<domain></domain>", "<uri>", extpartyenpoint, "</uri>");
        appendFourToBuilder(sb2, "<media>av</media>", "<tenant></tenant>", "</callparty>", "</mcugeneric>");
        sb2.append("\r\n\r\n");
        sb.append(TritonUtil.base64EncodeString(sb2.toString()));
        sb.append("</c>").append("</r>");
        return sendMessage(MocaMessageType.MOCA_MCU_GENERIC_MSG, reqId, sb);
    }

    public static MOCA_STATUS_CODE sendEarlyMedia(String earlyMediaStatus)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<value>").append(earlyMediaStatus).append("</value>");
        return sendMessageDefault(MocaMessageType.WRAPPER_EARLY_MEDIA_ACTION, sb);
    }

    /**
     * Both passwords go into the inner document as plain text; the whole document is then encoded
     * with base64EncodeText.
     */
    public static MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword)
    {
        StringBuffer sb = newStringBuffer("<r>");
        sb.append(getUdid());
        sb.append("<c>").append(MocaSettings.McuGenericType.ChangePassword.id).append("</c>");
        sb.append("<c>");
        StringBuilder sb2 = new StringBuilder("<changepassword>");
        sb2.append("<username>").append(MocaImpl.account.getUserId()).append("</username>");
        sb2.append("<oldpassword>").append(oldPassword).append("</oldpassword>");
        sb2.append("<newpassword>").append(newPassword).append("</newpassword>");
        sb2.append("</changepassword>");
        sb.append(TritonUtil.base64EncodeText(sb2.toString(), true)).append("</c>").append("</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GENERIC_MSG, sb);
    }

    public static MOCA_STATUS_CODE sendScheduledMeetingJoin(String userId, String callId)
    {
        StringBuffer sb = newStringBuffer("<r>");
        appendFourToBuffer(sb, getUdid(), "<c>", "scheduledmeeting", "</c>");
        appendFourToBuffer(sb, "<c>", userId, "</c>", "<c>");
        appendThreeToBuffer(sb, callId, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_RELAY_SMEETING_JOIN, sb);
    }

    /**
     * If either mode or tenant is empty, a bare <getturndetails/> is sent. Otherwise mode and
     * tenant go to the by-region type. Neither form includes session or user fields.
     */
    public static MOCA_STATUS_CODE getTurnDetails(String mode, String tenant)
    {
        if ((TextUtils.isEmpty(mode)) || (TextUtils.isEmpty(tenant)))
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<getturndetails/>");
            return sendMessageDefault(MocaMessageType.MOCA_GET_TURN_DETAILS, sb);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<r>");
        sb.append("<c>").append(mode);
        sb.append("</c>").append("<c>");
        appendThreeToBuffer(sb, tenant, "</c>", "</r>");
        return sendMessageDefault(MocaMessageType.MOCA_GET_TURN_DETAILS_BY_GEO, sb);
    }

    /**
     * Pairs each request type with the integer code that sendMessage passes to SendViaTemplate.
     * Changing a code changes what is sent for every sender of that type. Whether a type goes out
     * as raw XML depends on the constant, checked in sendMessage, not on whether its code is
     * negative.
     */
    public enum MocaMessageType
    {
        MOCA_FIND_GATEWAY(1001),
        MOCA_REGISTER(1002),
        MOCA_CHANGE_NUMBER(1003),
        MOCA_AUTHORIZE(1004),
        MOCA_AUTHORIZE_NEW_NUMBER(1005),
        MOCA_RESEND_VERIFICATION_CODE(1006),
        MOCA_UNREGISTER(1008),
        MOCA_ADD_MOCA_CONTACT(1010),
        MOCA_GETGROUPIM(1011),
        MOCA_ADD_CONTACT_GROUP(1012),
        MOCA_INVITE_FRIEND(1013),
        MOCA_DELETE_CONTACT(1014),
        MOCA_DELETE_CONTACT_FROM_GROUP(1015),
        MOCA_ADD_GROUP(1016),
        MOCA_GROUP_HISTORY(1017),
        MOCA_DELETE_GROUP(1018),
        MOCA_CHANGE_ROLE_OF_GROUP(1019),
        MOCA_EXIT_FROM_GROUP(1020),
        MOCA_BLOCK_CONTACT(1021),
        MOCA_UNBLOCK_CONTACT(1022),
        MOCA_SYNC_CONTACTS(1023),
        MOCA_GETALL_CONTACTS(1024),
        MOCA_RENAME_GROUP(1025),
        MOCA_SET_CUSTOM_PICTURE(1026),
        MOCA_SET_GROUP_PICTURE(1027),
        MOCA_DELETE_CUSTOM_PICTURE(1028),
        MOCA_DELETE_GROUP_PICTURE(1029),
        MOCA_GET_CUSTOM_PICTURE(1030),
        MOCA_GET_GROUP_PICTURE(1031),
        MOCA_PUBLISH_PRESENCE(1032),
        MOCA_PUBLISH_LOCATION(1033),
        MOCA_GETCONTACT_LOCATION(1034),
        MOCA_SEND_IM_TO_USER(1035),
        MOCA_EDIT_IM_TO_USER(1036),
        MOCA_SEND_IM_TYPING(1038),
        MOCA_GROUP_IM_TYPING(1039),
        MOCA_STARRED_MESSAGE(1040),
        MOCA_REVIEW_MESSAGE(1041),
        MOCA_RECALL_MESSAGE(1042),
        MOCA_REMOVE_STARRED_MESSAGE(1043),
        MOCA_SEND_CALL_TO_USER(1044),
        MOCA_SEND_CALL_FCM_ACCEPT(1045),
        MOCA_SEND_CALL_FOR_TX(1046),
        MOCA_SEND_CALLTX_TO_USER(1047),
        MOCA_SEND_SWITCHDEVICE(1048),
        MOCA_SEND_RELAY_MESSAGE(1049),
        MOCA_END_DOCSHARE(1050),
        MOCA_JOIN_DOCSHARE(1051),
        MOCA_MOVE_TO_SLIDE(1052),
        MOCA_GRANT_CONTROL(1053),
        MOCA_REVOKE_CONTROL(1054),
        MOCA_NOTIFY_PRESENTER(1055),
        MOCA_SEND_SHEDULED_MEETING(1056),
        MOCA_SEND_NOTIFY_TOHOST(1057),
        MOCA_DELTEGROUPIM_RELAY(1058),
        MOCA_MEETING_INFO(1059),
        MOCA_SEND_FECC_TO_USER(1060),
        MOCA_SEND_MUTE_TO_USER(1061),
        MOCA_SEND_UNMUTE_TO_USER(1062),
        MOCA_SEND_HOLD_TO_USER(1063),
        MOCA_SEND_UNHOLD_TO_USER(1064),
        MOCA_SEND_PAUSE_TO_USER(1065),
        MOCA_SEND_RESUME_TO_USER(1066),
        MOCA_SEND_CONFERENCE_TO_USER(1067),
        MOCA_SEND_CONFERENCE_INVITE(1068),
        MOCA_JOIN_TO_CONFERENCE(1069),
        MOCA_JOIN_SCHEDULED_CONFERENCE(1070),
        MOCA_JOIN_HOST_SCHEDULED_CONF(1071),
        MOCA_END_CONFERENCE(1072),
        MOCA_LEAVE_CONFERENCE(1073),
        MOCA_ROLE_GRANT_CONFERENCE(1074),
        MOCA_ROLE_REVOKE_CONFERENCE(1075),
        MOCA_REMOVE_PARTY_CONFERENCE(1076),
        MOCA_CONFENERENCE_ACTION(1077),
        MOCA_CONFENERENCE_ADD_DROP_AS(1078),
        MOCA_GET_CONTACT_PRESENCE(1079),
        MOCA_GET_CONTACTS_PRESENCE(1080),
        MOCA_CHECK_USER(1081),
        MOCA_CHECK_NEWUSER(1082),
        MOCA_DELETE_IM(1083),
        MOCA_DELETE_IM_CONTACT(1084),
        MOCA_DELETE_IM_BYGROUP(1085),
        MOCA_LIKE_IM(1086),
        MOCA_GET_IMILIKE_TO_USER(1087),
        MOCA_UPDATE_CONTACT(1088),
        MOCA_SEND_IM_TO_GROUP(1089),
        MOCA_IM_READ(1090),
        MOCA_GROUP_IM_READ(1091),
        MOCA_MEDIA_READ(1092),
        MOCA_GROUP_MEDIA_READ(1093),
        MOCA_IM_STATUS_REPORT(1094),
        MOCA_GET_KEY_FORMEDIA(1095),
        MOCA_GET_KEY_FORMEDIA_DOCS(1096),
        MOCA_UPLOAD_FILE(1097),
        MOCA_UPLOAD_DOCS(1098),
        MOCA_UPLOAD_FILE_INGROUP(1099),
        MOCA_UPLOAD_PIC_INGROUP(1100),
        MOCA_UPLOAD_DOCS_INGROUP(1101),
        MOCA_SEND_SDP_TO_USER(1102),
        MOCA_SEND_ICE_TO_USER(1103),
        MOCA_SETDEVICE_TOKEN(1104),
        MOCA_DELETE_DEVICE_TOKEN(1105),
        MOCA_SEND_KEEPALIVE(1106),
        MOCA_MUTE_GROUP(1107),
        MOCA_UNMUTE_GROUP(1108),
        MOCA_MUTE_CONTACT(1109),
        MOCA_UNMUTE_CONTACT(1110),
        MOCA_SEND_FINAL_CANDIDATES_TO_USER(1111),
        MOCA_SET_QRCODE(1112),
        MOCA_SET_WEBACCESS(1113),
        MOCA_SET_SUBSCRIBE(1114),
        MOCA_SELECTIVE_CALLFORWARD(1115),
        MOCA_SEND_WBIM_TO_USER(1116),
        MOCA_SEND_GROUPWBIM(1117),
        MOCA_ENABLE_GROUP(1118),
        MOCA_DISABLE_GROUP(1119),
        MOCA_RELAY_GROUP(1120),
        MOCA_MYSTATUS(1121),
        MOCA_MYSTATUS_MARK_LIKES(1122),
        MOCA_MYSTATUS_GET_LIKES(1123),
        MOCA_MYSTATUS_GET_UPDATE(1124),
        MOCA_SET_PRIVACY(1125),
        MOCA_CALLFORWARD_SETTING(1126),
        MOCA_GET_TURN_DETAILS(1127),
        MOCA_GET_TURN_DETAILS_BY_GEO(1128),
        MOCA_MYSTATUS_DELETE(1151),
        MOCA_MYSTATUS_VIEWED_DETAILS(1152),
        MOCA_MYSTATUS_PRIVACY(1153),
        MOCA_SEND_FECC_RESET_TO_USER(2101),
        MOCA_CALL_TRANSFER_EXTRA(2201),
        MOCA_RELAY_GROUP_IM_DELETE(2301),
        MOCA_RELAY_REMOVE_GROUP(2302),
        MOCA_RELAY_SMEETING_JOIN(2351),
        MOCA_GET_ALL_RECORDINGS(2353),
        MOCA_GET_ALL_CALL_LOGS(2354),
        MOCA_RELAY_GENERIC_MSG(2371),
        MOCA_GENERIC_MSG(2372),
        MOCA_MCU_GENERIC_MSG(2373),
        MOCA_GET_MY_DISPLAY_NAME(11011),
        MOCA_UPDATE(11012),
        MOCA_NIRVANA_REGISTER(20010),
        MOCA_GET_CONTACT_CLIENT_INFO(12013),
        MOCA_MSG_TO_WRAPPER(-1100),
        MOCA_CUSTOM_RELAY(-2001),
        MOCA_CUSTOM_INCUCC(-2002),
        WRAPPER_PSTN_DTLS_RETRANSMIT(-3002),
        WRAPPER_EARLY_MEDIA_ACTION(-3003);

        private final int id;

        MocaMessageType(int id)
        {
            this.id = id;
        }

        /**
         * Static accessor for a constant's code, used by sendMessage when choosing the template
         * route.
         */
        public static int getId(MocaMessageType messageType)
        {
            return messageType.id;
        }
    }
}
