/*
 * Converts XML text from a server into SDK objects, string maps and ordered trees. Most methods
 * follow one path: parseDocument builds a normalized DOM or returns null, the root element's
 * direct children are walked, and child element names are matched in switch statements that copy
 * each field's first text child through getNodeText. List endpoints go one or two levels deeper,
 * into a container element whose children are records. Failures are caught inside nearly every
 * method, which then returns what it had collected; several also write the exception text into the
 * one static lastError. Two parsers also write to shared state in MocaImpl.account.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class MocaXmlParser {
    /**
     * Holds the exception text from the last failing parser, prefixed with a short label.
     * parseIms, parseMap, parseGroups, parseItems, parseGroupDetails, parseCert, parseContacts,
     * parseContactsPresence and parseClientInfo reset it to "" on entry, and parseRootTagMap does
     * so through parseMap. The other methods neither reset nor set it, so after calling them it
     * can still show an earlier call's error. Because the field is static, callers must read it
     * straight after the call they care about.
     */
    public static String lastError = "";

    public static final String TAG = "ay";

    /**
     * Reads only the node's first child, so <a>42</a> yields "42". Every missing piece gives ""
     * instead of null: a null node, a node with no children, or a first child whose value is null.
     * This lets callers compare, split or parse the result without null checks.
     */
    public static String getNodeText(final Node node) {
        if (node == null) {
            return "";
        }

        final Node firstChild = node.getFirstChild();
        if (firstChild == null) {
            return "";
        }

        // A first child that is an element has a null node value under DOM, so <a><b/></a> yields
        // "". If indentation whitespace comes before <b>, that whitespace is returned instead.
        // Only the first child counts, so text that follows a CDATA section or a child element is
        // not included.
        final String nodeValue = firstChild.getNodeValue();
        if (nodeValue == null) {
            return "";
        }

        return nodeValue;
    }

    /**
     * Returns the named attribute's value, or "" when the node is null, has no attribute map,
     * lacks the attribute, or the value is null. parseImMessage depends on this to test attributes
     * with TextUtils.isEmpty alone.
     */
    public static String getAttribute(final Node node, final String name) {
        if (node == null) {
            return "";
        }

        // DOM returns a null attribute map for any node that is not an element, so text and
        // comment nodes also fall through to "".
        final NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return "";
        }

        final Node namedItem = attributes.getNamedItem(name);
        if (namedItem == null) {
            return "";
        }

        final String nodeValue = namedItem.getNodeValue();
        if (nodeValue == null) {
            return "";
        }

        return nodeValue;
    }

    /**
     * Builds MOCA_IM objects from every <im> or <groupim> child of the root and groups them into
     * lists keyed by im.sessionId(). Each record's fields are read first; sender, recipient, file
     * name and status are then resolved together, because the outcome depends on whether the
     * message was received. A non-empty gid argument puts every message into group mode. Records
     * without an imid, and repeats of an imid already accepted, are dropped. On an exception the
     * map keeps every IM stored before the failure.
     */
    public static HashMap<String, List<MOCA_IM>> parseIms(final MocaCommon.ServerCommand loginResult, final String xml, final String gid) {
        MocaXmlParser.lastError = "";
        final HashMap<String, List<MOCA_IM>> map = new HashMap<String, List<MOCA_IM>>();
        try {
            // parseDocument returns null for empty or malformed input. That case ends here with an
            // empty map and with lastError still "", so an empty result alone does not show
            // whether parsing failed.
            final Document document = parseDocument(xml);
            if (document == null) {
                return map;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return map;
            }
            // Collects the imids accepted from this document so that a repeated imid keeps only
            // its first occurrence. The lookup is a linear scan of an ArrayList.
            final ArrayList<String> imIds = new ArrayList<String>();
            final NodeList childNodes = documentElement.getChildNodes();
            // The same non-empty test on gid is made again after the fields are read, where it
            // overrides gid, mobileno and isGroup.
            final boolean isGroupChat = !TextUtils.isEmpty(gid);
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                final String nodeName = item.getNodeName();
                // Other root children, such as status elements or whitespace text nodes named
                // "#text", are skipped.
                if (nodeName.equals("im") || nodeName.equals("groupim")) {
                    final MOCA_IM im = new MOCA_IM(isGroupChat);
                    final NodeList imNodes = item.getChildNodes();
                    // These three values are held back until every field has been read. mobileno
                    // needs isReceived, which is computed from the sender after the loop, and the
                    // display name is used only if the type turns out to be File or DocShare.
                    String fromUser = null;
                    String toUser = null;
                    String fileDisplayName = null;
                    for (int j = 0; j < imNodes.getLength(); ++j) {
                        final Node field = imNodes.item(j);
                        // Several pairs of tag names lead to the same field, so both spellings are
                        // accepted. If a tag appears twice, the later value overwrites the earlier
                        // one. Unknown tags and whitespace text nodes match no case.
                        switch (field.getNodeName()) {
                            case "imid": {
                                im.imId = getNodeText(field);
                                break;
                            }
                            case "touser":
                            case "tousername": {
                                toUser = getNodeText(field);
                                break;
                            }
                            case "fromuser":
                            case "fromusername": {
                                fromUser = getNodeText(field);
                                break;
                            }
                            case "imstate":
                            case "state": {
                                // 0 maps to Sending, 2 to Delivered and 3 to Read. Any other
                                // number, including 1 and the -1 passed as the second argument,
                                // maps to Sent. The received-side translation further down may
                                // still change this.
                                switch (TritonUtil.parseInt(getNodeText(field), -1)) {
                                    case 0: {
                                        im.status = MOCA_DIRECTION_STATUS.Sending;
                                        break;
                                    }
                                    case 2: {
                                        im.status = MOCA_DIRECTION_STATUS.Delivered;
                                        break;
                                    }
                                    case 3: {
                                        im.status = MOCA_DIRECTION_STATUS.Read;
                                        break;
                                    }
                                    default: {
                                        im.status = MOCA_DIRECTION_STATUS.Sent;
                                        break;
                                    }
                                }
                                break;
                            }
                            case "starred": {
                                im.isStarred = TritonUtil.parseBool(getNodeText(field), false);
                                break;
                            }
                            case "imtimestamp":
                            case "timestamp": {
                                im.time = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                                break;
                            }
                            // The comparison is exact on the whole text, so "1" gives File, "2"
                            // gives DocShare, and anything else, such as " 1" or "01", gives Text.
                            case "imtype":
                            case "type": {
                                final String typeValue = getNodeText(field);
                                MOCA_IM_TYPE type;
                                if (typeValue.equals("1")) {
                                    type = MOCA_IM_TYPE.File;
                                } else if (typeValue.equals("2")) {
                                    type = MOCA_IM_TYPE.DocShare;
                                } else {
                                    type = MOCA_IM_TYPE.Text;
                                }
                                im.type = type;
                                break;
                            }
                            case "filedisplayname": {
                                fileDisplayName = getNodeText(field);
                                break;
                            }
                            case "text": {
                                im.message = getNodeText(field);
                                // isCompressed is set whenever a text element is present, even an
                                // empty one. An IM without a text element keeps the constructor's
                                // value.
                                im.isCompressed = true;
                                break;
                            }
                            case "groupid":
                            case "gid": {
                                // A gid found in the XML marks the IM as a group message only when
                                // it is non-empty. A non-empty gid argument replaces this value
                                // after the loop.
                                final String groupId = im.gid = getNodeText(field);
                                if (!TextUtils.isEmpty(groupId)) {
                                    im.isGroup = true;
                                }
                                break;
                            }
                            case "mt_markfordelete": {
                                im.mark4DelOnMt = TritonUtil.parseBool(getNodeText(field), false);
                                break;
                            }
                            case "mo_markfordelete": {
                                im.mark4DelOnMo = TritonUtil.parseBool(getNodeText(field), false);
                                break;
                            }
                            case "review": {
                                im.setReviewStatus(TritonUtil.parseInt(getNodeText(field), 0));
                                break;
                            }
                            case "reviewby": {
                                im.reviewBy = getNodeText(field);
                                break;
                            }
                            case "recall": {
                                im.recall = getNodeText(field);
                                break;
                            }
                            case "edited": {
                                im.isEdited = TritonUtil.parseBool(getNodeText(field), false);
                                break;
                            }
                        }
                    }
                    // Gate for acceptance: the imid must be non-empty and not seen earlier in this
                    // document. Only accepted IMs get isReceived, mobileno, recall and file
                    // handling, and go into the result.
                    if (!TextUtils.isEmpty(im.imId) && !imIds.contains(im.imId)) {
                        // An IM counts as received when MocaImpl.isSelf returns false for
                        // its sender. This flag then decides both which party becomes mobileno and
                        // how status is mapped below.
                        im.isReceived = !MocaImpl.isSelf(fromUser);
                        // Group mode from the argument always makes the sender the mobileno, even
                        // for the user's own messages, and replaces any gid read from the XML.
                        // Outside group mode a received IM keys on its sender and a sent IM on its
                        // recipient. For example, fromuser 1001 with touser 1002, where isSelf
                        // rejects 1001, gives mobileno 1001.
                        if (!TextUtils.isEmpty(gid)) {
                            im.gid = gid;
                            im.mobileno = fromUser;
                            im.isGroup = true;
                        }
                        else if (im.isReceived) {
                            im.mobileno = fromUser;
                        }
                        else {
                            im.mobileno = toUser;
                        }
                        // A recalled IM has its text cleared and is marked for deletion. The file
                        // branch is skipped, so such an IM gets no fileInfo even if its type is
                        // File.
                        if (TritonUtil.parseBool(im.recall, false)) {
                            im.message = "";
                            im.mark4Delete = true;
                        }
                        else {
                            // For file and shared-document IMs, the message holds a link on the
                            // main server. When a file server is configured and the link does not
                            // already point at it, the prefixes serverUrl + "rest/" and serverUrl
                            // + "rest2/" are both replaced with fileServerUrl. For example,
                            // serverUrl + "rest/f/9" becomes fileServerUrl + "f/9".
                            if (im.type == MOCA_IM_TYPE.File || im.type == MOCA_IM_TYPE.DocShare) {
                                if (MocaImpl.account.useFileServer && !im.message.contains(MocaImpl.account.fileServerUrl)) {
                                    im.message = im.message.replace(MocaImpl.account.serverUrl + "rest/", MocaImpl.account.fileServerUrl);
                                    im.message = im.message.replace(MocaImpl.account.serverUrl + "rest2/", MocaImpl.account.fileServerUrl);
                                }
                                // The rewritten link is base64-encoded through
                                // TritonUtil.base64EncodeText. A MOCA_FILE_INFO keyed by the imid
                                // is attached, and its name is the base64-decoded filedisplayname.
                                im.message = TritonUtil.base64EncodeText(im.message, true);
                                im.fileInfo = new MOCA_FILE_INFO(false, im.imId);
                                im.fileInfo.name = TritonUtil.base64DecodeString(fileDisplayName);
                            }
                        }
                        // Server states are written from the sender's side, so they are translated
                        // for received IMs. Delivered becomes Received in both status and
                        // localStatus. Read keeps its status and sets localStatus to Read. Sending
                        // and Sent are left alone. This must run after isReceived has been set.
                        if (im.isReceived) {
                            switch (im.status) {
                                case Delivered: {
                                    im.status = MOCA_DIRECTION_STATUS.Received;
                                    im.localStatus = MOCA_DIRECTION_STATUS.Received;
                                    break;
                                }
                                case Read: {
                                    im.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // The imid is recorded only after every check has passed, so a record that
                        // was rejected cannot block a later record with the same imid.
                        imIds.add(im.imId);
                        // A list is created the first time a session id appears and stored again
                        // after every add. Within a session, IMs keep their document order.
                        final String sessionId = im.sessionId();
                        List<MOCA_IM> sessionIms = map.get(sessionId);
                        if (sessionIms == null) {
                            sessionIms = new ArrayList<MOCA_IM>();
                        }
                        sessionIms.add(im);
                        map.put(sessionId, sessionIms);
                    }
                }
            }
        }
        catch (Exception ex) {
            // The exception stops the whole loop. IMs already grouped stay in the returned map,
            // and the cause is recorded in lastError.
            MocaXmlParser.lastError = "getIms Exp:" + ex;
        }
        return map;
    }

    /**
     * Flattens one level of elements into a map from tag name to getNodeText value. Repeated names
     * keep the last value. With useFirstChild, the first non-text child of the root is read
     * instead of the root. For example, <r><data><a>1</a><b>2</b></data></r> gives {a=1, b=2} when
     * true, and {data=""} when false, because data's first child is an element.
     */
    public static HashMap<String, String> parseMap(final MocaCommon.ServerCommand loginResult, final boolean useFirstChild, final String xml) {
        MocaXmlParser.lastError = "";
        final HashMap<String, String> map = new HashMap<String, String>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return map;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return map;
            }
            NodeList childNodes = documentElement.getChildNodes();
            // The descent happens only if the root has children. It picks the first child that is
            // not a "#text" node, which is usually the first element, and reads only that child's
            // children.
            if (useFirstChild && childNodes.getLength() != 0) {
                for (int i = 0; i < childNodes.getLength(); ++i) {
                    final Node item = childNodes.item(i);
                    // Only the name "#text" is filtered, so a comment or CDATA node that comes
                    // first would be chosen as the container.
                    if (!item.getNodeName().equals("#text")) {
                        childNodes = item.getChildNodes();
                        break;
                    }
                }
            }
            for (int j = 0; j < childNodes.getLength(); ++j) {
                final Node item = childNodes.item(j);
                final String nodeName = item.getNodeName();
                // Whitespace between elements arrives as "#text" nodes, which are left out of the
                // map.
                if (!nodeName.equals("#text")) {
                    map.put(nodeName, getNodeText(item));
                }
            }
        }
        catch (Exception ex) {
            // On failure the map keeps the entries added so far, and the exception text goes to
            // lastError.
            MocaXmlParser.lastError = "parse Exp:" + ex;
        }
        return map;
    }

    /**
     * Chooses one gateway entry from a parseTree map. The top-level "selectedgw" text names a
     * domain, and each top-level subtree is compared on its "gwdomain" value. In mode 1, a gateway
     * whose gwname, after passing through TritonUtil.nonEmptyOrEmpty and lowercasing, contains
     * "staging" takes precedence over the selected one. Returns null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> selectGateway(final String xml, final int mode) {
        final LinkedHashMap<String, Object> tree = parseTree(xml);
        final Object selected = tree.get("selectedgw");
        // A missing or non-text selectedgw becomes "", so it matches only a gateway with an empty
        // gwdomain.
        final String selectedDomain = selected instanceof String ? (String) selected : "";
        LinkedHashMap stagingGateway = null;
        LinkedHashMap selectedGateway = null;
        // The tree is a LinkedHashMap, so gateways are visited in document order. When several
        // gateways match the selected domain, or several staging names match, the last one visited
        // wins.
        for (final String key : tree.keySet()) {
            final Object value = tree.get(key);
            // Leaf strings such as selectedgw itself, and the "#text" entries that buildTree keeps
            // for whitespace, are skipped. Only nested maps are treated as gateways.
            if (!(value instanceof LinkedHashMap)) {
                continue;
            }
            final LinkedHashMap gateway = (LinkedHashMap) value;
            if (selectedDomain.equals((String) gateway.get("gwdomain"))) {
                selectedGateway = gateway;
            }
            if (mode == 1 && TritonUtil.nonEmptyOrEmpty((String) gateway.get("gwname")).toLowerCase().contains("staging")) {
                stagingGateway = gateway;
            }
        }
        // The staging gateway is preferred even when another gateway matches selectedgw.
        if (stagingGateway != null) {
            return stagingGateway;
        }
        return selectedGateway;
    }

    /**
     * Recursively turns a node list into an ordered map of names to either text or nested maps. A
     * node with more than one child becomes a nested map. A node with no children becomes "". A
     * node with a single child becomes that child's text when it is non-empty; otherwise the node
     * is expanded, and an empty expansion is dropped. Whitespace text nodes have no children, so
     * they are stored as "" under "#text" keys. The name parameter is not read.
     */
    private static LinkedHashMap<String, Object> buildTree(final String name, final NodeList list) {
        final int length = list.getLength();
        final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < length; ++i) {
            final Node item = list.item(i);
            String nodeName = item.getNodeName();
            final int childCount = item.getChildNodes().getLength();
            final LinkedHashMap<String, Object> subtree;
            // More than one child means mixed or element content, such as indentation around
            // elements, so the node is always expanded into a map.
            if (childCount > 1) {
                subtree = buildTree(nodeName, item.getChildNodes());
                // A repeated name gets its position in the parent list appended. For example, <gw>
                // elements at positions 1 and 3, with whitespace at 0, 2 and 4, become keys "gw"
                // and "gw3". The suffixed key is not checked again for collisions.
                if (map.containsKey(nodeName)) {
                    nodeName = nodeName + "" + i;
                }
            }
            else {
                final String text = getNodeText(item);
                // The single-child case takes the leaf route when the node has no children or when
                // its only child yields text. A lone element child yields "" and so falls through
                // to the recursive branch.
                if (childCount == 0 || !TextUtils.isEmpty(text)) {
                    // Repeated tags get their index appended to stay unique
                    if (map.containsKey(nodeName)) {
                        map.put(nodeName + i, text);
                    }
                    else {
                        map.put(nodeName, text);
                    }
                    continue;
                }
                // Reached when the only child gives no text, typically a single nested element
                // such as <a><b>1</b></a>, which becomes {a={b=1}}.
                subtree = buildTree(nodeName, item.getChildNodes());
                // A subtree that ends up empty is not stored, so the parent map does not get empty
                // nested entries.
                if (subtree.size() == 0) {
                    continue;
                }
                if (map.containsKey(nodeName)) {
                    nodeName = nodeName + "" + i;
                }
            }
            // This line is reached only by the two expansion paths. The leaf path has already
            // stored its value and moved on with continue.
            map.put(nodeName, subtree);
        }
        return map;
    }

    /**
     * Reads root children in order. Each <groups> element is one group whose fields are read into
     * a MOCA_GROUP_CONTACT. udid and mobile children are passed over, and a status child that does
     * not parse as true ends the scan. Groups without a groupid are dropped. Repeated ids are not
     * filtered here, unlike in parseGroupSection and parseGroupDetails.
     */
    public static List<MOCA_GROUP_CONTACT> parseGroups(final MocaCommon.ServerCommand loginResult, final String xml) {
        MocaXmlParser.lastError = "";
        final ArrayList<MOCA_GROUP_CONTACT> list = new ArrayList<MOCA_GROUP_CONTACT>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                final String nodeName = item.getNodeName();
                // udid and mobile children describe the requesting device, not a group, so they
                // are passed over explicitly before the group test.
                if (!nodeName.equals("udid")) {
                    if (!nodeName.equals("mobile")) {
                        if (nodeName.equals("groups")) {
                            final MOCA_GROUP_CONTACT groupContact = new MOCA_GROUP_CONTACT();
                            final NodeList groupNodes = item.getChildNodes();
                            for (int j = 0; j < groupNodes.getLength(); ++j) {
                                final Node field = groupNodes.item(j);
                                switch (field.getNodeName()) {
                                    case "enable": {
                                        // enable passes true as its second argument, where the
                                        // other flags in this file pass false.
                                        groupContact.isEnabled = TritonUtil.parseBool(getNodeText(field), true);
                                        break;
                                    }
                                    case "gname": {
                                        // The raw gname text is stored first and then replaced
                                        // with its base64-decoded form.
                                        final String groupName = groupContact.groupName = getNodeText(field);
                                        groupContact.groupName = TritonUtil.base64DecodeString(groupName);
                                        break;
                                    }
                                    case "groupid": {
                                        groupContact.groupId = getNodeText(field);
                                        break;
                                    }
                                    case "role": {
                                        groupContact.setRole(TritonUtil.parseInt(getNodeText(field), 0));
                                        break;
                                    }
                                    case "createtimestamp": {
                                        groupContact.createdAt = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                                        break;
                                    }
                                    // Both tag names fill mobileNo. If both are present, the one
                                    // that comes later in the record wins.
                                    case "gownerusername":
                                    case "username": {
                                        groupContact.mobileNo = getNodeText(field);
                                        break;
                                    }
                                }
                            }
                            // A group is kept only when it has a groupid; without one the record
                            // is discarded.
                            if (!TextUtils.isEmpty(groupContact.groupId)) {
                                list.add(groupContact);
                            }
                        }
                        else if (nodeName.equals("status") && !TritonUtil.parseBool(getNodeText(item), false)) {
                            return list;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "getGroups1 Exp:" + ex;
        }
        return list;
    }

    /**
     * Like parseGroups, but one root child named by section is a container whose children are
     * individual groups. "groups" reads name, role and owner fields. "groupcontacts" reads the
     * member, moderator and history lists plus the owner. Each group id is kept once across the
     * document, the first occurrence winning. A status that is not true stops the scan. Exceptions
     * yield the partial list and do not touch lastError.
     */
    public static List<MOCA_GROUP_CONTACT> parseGroupSection(final String section, final String xml) {
        final ArrayList<MOCA_GROUP_CONTACT> list = new ArrayList<MOCA_GROUP_CONTACT>();
        final List<String> groupIds = new ArrayList<String>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                final String nodeName = item.getNodeName();
                if (!nodeName.equals("udid")) {
                    if (!nodeName.equals("mobile")) {
                        // The section argument must match the container's tag exactly; any other
                        // value matches neither branch, so only a false status can change the
                        // result.
                        if (section.equals("groups") && nodeName.equals("groups")) {
                            final NodeList groupNodes = item.getChildNodes();
                            for (int j = 0; j < groupNodes.getLength(); ++j) {
                                // Whitespace text nodes between group elements have no children,
                                // so they produce a contact without a groupid, and the check below
                                // drops them.
                                final NodeList fieldNodes = groupNodes.item(j).getChildNodes();
                                final MOCA_GROUP_CONTACT groupContact = new MOCA_GROUP_CONTACT();
                                for (int k = 0; k < fieldNodes.getLength(); ++k) {
                                    final Node field = fieldNodes.item(k);
                                    switch (field.getNodeName()) {
                                        case "enable": {
                                            groupContact.isEnabled = TritonUtil.parseBool(getNodeText(field), true);
                                            break;
                                        }
                                        case "gname": {
                                            final String groupName = groupContact.groupName = getNodeText(field);
                                            groupContact.groupName = TritonUtil.base64DecodeString(groupName);
                                            break;
                                        }
                                        case "groupid": {
                                            groupContact.groupId = getNodeText(field);
                                            break;
                                        }
                                        case "role": {
                                            groupContact.setRole(TritonUtil.parseInt(getNodeText(field), 0));
                                            break;
                                        }
                                        case "createtimestamp": {
                                            groupContact.createdAt = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                                            break;
                                        }
                                        case "gownerusername":
                                        case "username": {
                                            groupContact.mobileNo = getNodeText(field);
                                            break;
                                        }
                                    }
                                }
                                // Records without a groupid are skipped first. The repeat test
                                // below then sees only real ids.
                                if (TextUtils.isEmpty(groupContact.groupId)) {
                                    continue;
                                }
                                // The first group with a given id wins; later copies are dropped
                                // whole rather than merged.
                                if (groupIds.contains(groupContact.groupId)) {
                                    continue;
                                }
                                groupIds.add(groupContact.groupId);
                                list.add(groupContact);
                            }
                        }
                        else if (section.equals("groupcontacts") && nodeName.equals("groupcontacts")) {
                            // In this section each child describes a group's membership instead of
                            // its name and role.
                            final NodeList groupNodes = item.getChildNodes();
                            for (int l = 0; l < groupNodes.getLength(); ++l) {
                                final NodeList fieldNodes = groupNodes.item(l).getChildNodes();
                                final MOCA_GROUP_CONTACT groupContact = new MOCA_GROUP_CONTACT();
                                for (int n = 0; n < fieldNodes.getLength(); ++n) {
                                    final Node field = fieldNodes.item(n);
                                    switch (field.getNodeName()) {
                                        case "enable": {
                                            groupContact.isEnabled = TritonUtil.parseBool(getNodeText(field), true);
                                            break;
                                        }
                                        case "groupid": {
                                            groupContact.groupId = getNodeText(field);
                                            break;
                                        }
                                        // The contacts, moderators and history values are stored
                                        // as raw comma-separated text in tagA, tagB and tagC. The
                                        // owner goes to mobileNo.
                                        case "contacts": {
                                            groupContact.tagA = getNodeText(field);
                                            break;
                                        }
                                        case "moderators": {
                                            groupContact.tagB = getNodeText(field);
                                            break;
                                        }
                                        case "historyonusername": {
                                            groupContact.tagC = getNodeText(field);
                                            break;
                                        }
                                        case "owner": {
                                            groupContact.mobileNo = getNodeText(field);
                                            break;
                                        }
                                        case "createtimestamp": {
                                            groupContact.createdAt = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                                            break;
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(groupContact.groupId)) {
                                    continue;
                                }
                                if (groupIds.contains(groupContact.groupId)) {
                                    continue;
                                }
                                groupIds.add(groupContact.groupId);
                                // The owner is always listed among the contacts
                                if (!TextUtils.isEmpty(groupContact.mobileNo)
                                        && !groupContact.tagA.contains(groupContact.mobileNo)) {
                                    // For example, a contacts value of "1001,1002" with owner 1003
                                    // becomes "1001,1002,1003".
                                    groupContact.tagA = groupContact.tagA + "," + groupContact.mobileNo;
                                }
                                list.add(groupContact);
                            }
                        }
                        else if (nodeName.equals("status") && !TritonUtil.parseBool(getNodeText(item), false)) {
                            // break instead of return has the same effect here, since only the
                            // already-built list is returned after the loop.
                            break;
                        }
                    }
                }
            }
            // groupIds is local, so clearing it affects nothing outside this call.
            groupIds.clear();
            return list;
        }
        catch (Exception ex) {}
        // An exception leaves the groups collected so far. This method never writes lastError.
        return list;
    }

    /**
     * Produces one map per root child, keeping only grandchild elements whose lowercased name
     * appears in tags. The names are lowercased before the lookup, so tags must be given in
     * lowercase to match. For example, tags ("id", "name") on
     * <r><item><ID>7</ID><Name>x</Name><x>y</x></item></r> gives [{id=7, name=x}]. Repeated names
     * keep the last value.
     */
    public static List<Map<String, String>> parseItems(final String xml, final String... tags) {
        MocaXmlParser.lastError = "";
        final ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            // A missing or empty tags array returns an empty list, after the document has already
            // been parsed.
            if (documentElement == null || tags == null || tags.length == 0) {
                return list;
            }
            // Arrays.asList wraps the varargs array directly, so each contains call is a linear
            // scan over the tags.
            final List<String> tagList = Arrays.asList(tags);
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final NodeList itemNodes = childNodes.item(i).getChildNodes();
                final Map<String, String> map = new ArrayMap<String, String>();
                for (int j = 0; j < itemNodes.getLength(); ++j) {
                    final Node item = itemNodes.item(j);
                    // Matched values are stored under their lowercased names, so callers look them
                    // up by the tags they passed, whatever case the XML used.
                    final String lowerCase = item.getNodeName().toLowerCase();
                    if (tagList.contains(lowerCase)) {
                        map.put(lowerCase, getNodeText(item));
                    }
                }
                // A map is added for every root child, even when none of its elements matched.
                list.add(map);
            }
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "getItems Exp:" + ex;
        }
        return list;
    }

    /**
     * Delegates with true as the second argument. getTagValues and parseImMessage call the
     * two-argument form with false instead.
     */
    public static Document parseDocument(final String xml) {
        return parseDocument(xml, true);
    }

    /**
     * Returns a parsed Document, or null for empty or null input and for any exception during
     * setup or parsing. The builder keeps the JAXP defaults, so it is not namespace-aware and
     * prefixed names such as a:b are matched literally. CDATA sections also stay separate nodes.
     * The flag parameter is not read.
     */
    public static Document parseDocument(final String xml, final boolean flag) {
        Document document = null;
        try {
            // Empty input returns before a builder is created, so callers treat "" and null like
            // malformed XML.
            if (TextUtils.isEmpty(xml)) {
                return null;
            }
            // A new factory is created on every call, so no parser state is shared between calls.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Keep the parser from resolving external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored) {
                // Not every parser supports these features
            }
            // The string goes in through a StringReader, so no byte decoding or encoding detection
            // is involved. A declared encoding in the XML header does not change how the
            // characters are read.
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // normalize merges adjacent text nodes, so getNodeText, which reads only the first
            // child, sees an element's whole text rather than a fragment.
            document.getDocumentElement().normalize();
        }
        catch (Exception ex) {}
        return document;
    }

    /** Wraps text in a CDATA section so it is sent as is inside an XML element. */
    public static String wrapCdata(final String text) {
        // The text must not itself contain "]]>", since that sequence would end the section early.
        return "<![CDATA[" + text + "]]>";
    }

    /**
     * Finds an element's inner text by plain string search, without parsing. Only the exact form
     * "<tag>" with no attributes or spaces is recognised. Returns null when either argument is
     * empty, when the opening tag is missing, or when no closing tag follows it.
     */
    public static String getTagContent(final String xml, final String tag) {
        String content = null;
        if (!TextUtils.isEmpty(xml) && !TextUtils.isEmpty(tag)) {
            final String openTag = "<" + tag + ">";
            final int openIndex = xml.indexOf(openTag);
            if (openIndex != -1) {
                final String closeTag = "</" + tag + ">";
                // For example, xml "<a><b>x</b></a>" with tag "b" gives openIndex 3 and start 6.
                // The close tag is found at 7, so the result is "x".
                final int start = openTag.length() + openIndex;
                // The search for the close tag starts after the opening tag. With nested tags of
                // the same name, it stops at the first close tag, which belongs to the inner
                // element.
                final int end = xml.indexOf(closeTag, start);
                if (end != -1) {
                    content = xml.substring(start, end);
                }
            }
        }
        return content;
    }

    /**
     * Reads each direct <group> child of the root into a MOCA_GROUP_CONTACT carrying membership
     * lists, the owner and the creation time. Groups without an id are dropped. A repeated id
     * keeps its first occurrence. Unlike the groupcontacts section of parseGroupSection, the owner
     * is not added to the contacts list here.
     */
    public static List<MOCA_GROUP_CONTACT> parseGroupDetails(final MocaCommon.ServerCommand loginResult, final String xml) {
        MocaXmlParser.lastError = "";
        final ArrayList<MOCA_GROUP_CONTACT> list = new ArrayList<MOCA_GROUP_CONTACT>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final ArrayList<String> groupIds = new ArrayList<String>();
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                // Only <group> children are read; status and any other root children are ignored,
                // so no status value can stop this scan.
                if (item.getNodeName().equals("group")) {
                    final MOCA_GROUP_CONTACT groupContact = new MOCA_GROUP_CONTACT();
                    final NodeList fieldNodes = item.getChildNodes();
                    for (int j = 0; j < fieldNodes.getLength(); ++j) {
                        final Node field = fieldNodes.item(j);
                        switch (field.getNodeName()) {
                            case "enable": {
                                groupContact.isEnabled = TritonUtil.parseBool(getNodeText(field), true);
                                break;
                            }
                            case "groupid": {
                                groupContact.groupId = getNodeText(field);
                                break;
                            }
                            case "contacts": {
                                groupContact.tagA = getNodeText(field);
                                break;
                            }
                            case "moderators": {
                                groupContact.tagB = getNodeText(field);
                                break;
                            }
                            case "historyonusername": {
                                groupContact.tagC = getNodeText(field);
                                break;
                            }
                            case "owner": {
                                groupContact.mobileNo = getNodeText(field);
                                break;
                            }
                            case "createtimestamp": {
                                groupContact.createdAt = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                                break;
                            }
                        }
                    }
                    // Skipping records without an id also drops records whose fields were all
                    // missing.
                    if (TextUtils.isEmpty(groupContact.groupId)) {
                        continue;
                    }
                    // Only the first record for each id is kept; later ones are discarded without
                    // merging.
                    if (groupIds.contains(groupContact.groupId)) {
                        continue;
                    }
                    groupIds.add(groupContact.groupId);
                    list.add(groupContact);
                }
            }
            groupIds.clear();
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "getGroup2 Exp:" + ex;
        }
        return list;
    }

    /**
     * Loads certificate data into MocaImpl.account.contactFilter as a side effect. Each commonName
     * child calls setExpectedName, and each cert child has its text base64-decoded and passed to
     * addCertificate, in document order. Returns false for empty or malformed input and on any
     * exception. Otherwise it returns true, even when the document held neither element.
     */
    public static boolean parseCert(final String xml) {
        MocaXmlParser.lastError = "";
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return false;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return false;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                final String nodeName = item.getNodeName();
                if (nodeName.equals("commonName")) {
                    MocaImpl.account.contactFilter.setExpectedName(getNodeText(item));
                }
                else if (nodeName.equals("cert")) {
                    final String cert = TritonUtil.base64DecodeString(getNodeText(item));
                    MocaImpl.account.contactFilter.addCertificate(cert);
                }
            }
            // True means only that the document was walked without an exception. Filter calls made
            // before a failure are not undone.
            return true;
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "parseCert Exp:" + ex;
            return false;
        }
    }

    /**
     * Wraps buildTree over the root's children, so the root's own tag name does not appear in the
     * result. Parse failures and exceptions give an empty map. selectGateway builds its gateway
     * lookup from this result.
     */
    public static LinkedHashMap<String, Object> parseTree(final String xml) {
        LinkedHashMap<String, Object> tree = new LinkedHashMap<String, Object>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return tree;
            }
            // The result replaces the empty map only after buildTree has finished, so an exception
            // while building leaves the empty map.
            tree = buildTree("#TOP_ROOT#", document.getDocumentElement().getChildNodes());
        }
        catch (Exception ex) {}
        return tree;
    }

    /**
     * Reads each <contact> child of the root into a MOCA_CONTACT, decoding the base64 fields and
     * turning "1" flags into booleans. Contacts are kept once per username, the first occurrence
     * winning. Each accepted contact has normalize() called before it is added. On an exception,
     * contacts already added are returned and the cause goes to lastError.
     */
    public static List<MOCA_CONTACT> parseContacts(final MocaCommon.ServerCommand loginResult, final String xml) {
        MocaXmlParser.lastError = "";
        final ArrayList<String> mobileNumbers = new ArrayList<String>();
        final ArrayList<MOCA_CONTACT> list = new ArrayList<MOCA_CONTACT>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                final String nodeName = item.getNodeName();
                // The three continue tests leave only <contact> elements. udid, mobile and any
                // other children, including whitespace, are ignored.
                if (nodeName.equals("udid")) {
                    continue;
                }
                if (nodeName.equals("mobile")) {
                    continue;
                }
                if (!nodeName.equals("contact")) {
                    continue;
                }
                final MOCA_CONTACT contact = new MOCA_CONTACT();
                final NodeList fieldNodes = item.getChildNodes();
                for (int j = 0; j < fieldNodes.getLength(); ++j) {
                    final Node field = fieldNodes.item(j);
                    switch (field.getNodeName()) {
                        case "username": {
                            contact.mobileNo = getNodeText(field);
                            break;
                        }
                        case "presence": {
                            contact.presence = getNodeText(field);
                            // presence, statusmsg and the display name are stored raw and then
                            // replaced with their base64-decoded form.
                            contact.presence = TritonUtil.base64DecodeString(contact.presence);
                            break;
                        }
                        case "statusmsg": {
                            contact.statusMsg = getNodeText(field);
                            contact.statusMsg = TritonUtil.base64DecodeString(contact.statusMsg);
                            break;
                        }
                        case "displayname":
                        case "dispname": {
                            contact.displayName = getNodeText(field);
                            contact.displayName = TritonUtil.base64DecodeString(contact.displayName);
                            break;
                        }
                        case "lastseen": {
                            contact.lastSeenAt = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                            break;
                        }
                        // Both spellings set isBlocked. The three flags treat only the exact text
                        // "1" as true; "true" or " 1" give false.
                        case "state":
                        case "ctstate": {
                            contact.isBlocked = getNodeText(field).equals("1");
                            break;
                        }
                        case "disabled": {
                            contact.isDisabled = getNodeText(field).equals("1");
                            break;
                        }
                        case "iab": {
                            contact.iAmBlocked = getNodeText(field).equals("1");
                            break;
                        }
                        case "emailid": {
                            contact.email = getNodeText(field);
                            break;
                        }
                        case "did": {
                            contact.did = getNodeText(field);
                            break;
                        }
                        case "extn": {
                            contact.extn = getNodeText(field);
                            break;
                        }
                    }
                }
                // Duplicates are detected on the raw username before normalize() runs. A contact
                // with no username has a null mobileNo, and ArrayList.contains matches null, so
                // only the first such contact is kept.
                if (mobileNumbers.contains(contact.mobileNo)) {
                    continue;
                }
                mobileNumbers.add(contact.mobileNo);
                // normalize() runs only on accepted contacts, just before they are added.
                contact.normalize();
                list.add(contact);
            }
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "getContacts Exp:" + ex;
        }
        return list;
    }

    /**
     * Collects the non-empty text of every element with the given name, at any depth below the
     * root, in document order. Unlike the other parsers, which read only fixed levels, this uses
     * getElementsByTagName to reach any depth. It has no catch of its own, since parseDocument
     * already turns parse failures into null.
     */
    public static List<String> getTagValues(final String xml, final String tagName) {
        final ArrayList<String> list = new ArrayList<String>();
        final Document document = parseDocument(xml, false);
        if (document == null) {
            return list;
        }
        final Element documentElement = document.getDocumentElement();
        if (documentElement == null) {
            return list;
        }
        // The root element itself is not included in the search, since getElementsByTagName covers
        // only its descendants.
        final NodeList elementsByTagName = documentElement.getElementsByTagName(tagName);
        for (int i = 0; i < elementsByTagName.getLength(); ++i) {
            final String value = getNodeText(elementsByTagName.item(i));
            // Elements whose first child gives no text, such as empty or container elements, are
            // left out rather than added as "".
            if (!TextUtils.isEmpty(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Fills a VideoLayoutInfo from the root's layout, rectangles and screensize children and
     * returns it, partly filled if some parts are absent. There is no catch here, so an exception
     * from a rectangle, such as a missing user attribute or a non-numeric part, reaches the
     * caller. Failures inside parseDocument still come back as an empty result.
     */
    public static MocaSettings.VideoLayoutInfo parseVideoLayout(final String xml) {
        final MocaSettings.VideoLayoutInfo videoLayoutInfo = new MocaSettings.VideoLayoutInfo();
        final Document document = parseDocument(xml);
        if (document == null) {
            return videoLayoutInfo;
        }
        final Element documentElement = document.getDocumentElement();
        if (documentElement == null) {
            return videoLayoutInfo;
        }
        final NodeList childNodes = documentElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); ++i) {
            final Node item = childNodes.item(i);
            final String nodeName = item.getNodeName();
            // The section names are compared case-sensitively. Inside the rectangles and
            // screensize sections the child names are compared with equalsIgnoreCase.
            switch (nodeName) {
                default: {
                    continue;
                }
                case "layout": {
                    videoLayoutInfo.layout = getNodeText(item);
                    continue;
                }
                case "rectangles": {
                    final NodeList rectangleNodes = item.getChildNodes();
                    for (int j = 0; j < rectangleNodes.getLength(); ++j) {
                        final Node rectangleNode = rectangleNodes.item(j);
                        if (rectangleNode.getNodeName().equalsIgnoreCase("rectangle")) {
                            final MocaSettings.VideoRect videoRect = new MocaSettings.VideoRect();
                            // The user attribute is read straight from the attribute map, without
                            // getAttribute's "" fallback for a missing attribute.
                            videoRect.user = rectangleNode.getAttributes().getNamedItem("user").getNodeValue();
                            // Rectangle text is "x,y,width,height"
                            final String[] split = getNodeText(rectangleNode).split(",");
                            // For example, "10,20,320,240" gives x 10, y 20, width 320 and height
                            // 240. Integer.parseInt does not trim, so the parts must not have
                            // spaces around the commas, and fewer than four parts fails at the
                            // missing index.
                            videoRect.x = Integer.parseInt(split[0]);
                            videoRect.y = Integer.parseInt(split[1]);
                            videoRect.width = Integer.parseInt(split[2]);
                            videoRect.height = Integer.parseInt(split[3]);
                            videoLayoutInfo.rectangles.add(videoRect);
                        }
                    }
                    continue;
                }
                // Width and height are kept as the raw text strings, not converted to numbers as
                // the rectangle values are.
                case "screensize": {
                    final NodeList sizeNodes = item.getChildNodes();
                    for (int k = 0; k < sizeNodes.getLength(); ++k) {
                        final Node sizeNode = sizeNodes.item(k);
                        if (sizeNode.getNodeName().equalsIgnoreCase("width")) {
                            videoLayoutInfo.screenWidth = getNodeText(sizeNode);
                        }
                        else if (sizeNode.getNodeName().equalsIgnoreCase("height")) {
                            videoLayoutInfo.screenHeight = getNodeText(sizeNode);
                        }
                    }
                    continue;
                }
            }
        }
        return videoLayoutInfo;
    }

    /**
     * Builds one registered server contact from each root child, using its ctusername, presence,
     * statusmsg and lastseen fields. Children without a username are skipped. When a username
     * repeats, the entry with the later lastSeenAt is kept. Kept contacts are normalized and
     * marked Registered and isServerContact. On an exception the partial list is returned and the
     * cause goes to lastError.
     */
    public static List<MOCA_CONTACT> parseContactsPresence(final MocaCommon.ServerCommand loginResult, final String xml) {
        MocaXmlParser.lastError = "";
        final ArrayList<MOCA_CONTACT> list = new ArrayList<MOCA_CONTACT>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final ArrayList<String> mobileNumbers = new ArrayList<String>();
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                // Every root child gets a fresh contact, including whitespace text nodes. Those
                // have no fields, so the empty-username check drops them.
                final MOCA_CONTACT contact = new MOCA_CONTACT();
                final NodeList fieldNodes = item.getChildNodes();
                for (int j = 0; j < fieldNodes.getLength(); ++j) {
                    final Node field = fieldNodes.item(j);
                    final String nodeName = field.getNodeName();
                    // The first switch only maps a tag name to an index, and the second applies
                    // it. Adding a field therefore needs a case in both switches.
                    int fieldIndex = -1;
                    switch (nodeName) {
                        case "ctusername": {
                            fieldIndex = 0;
                            break;
                        }
                        case "presence": {
                            fieldIndex = 1;
                            break;
                        }
                        case "statusmsg": {
                            fieldIndex = 2;
                            break;
                        }
                        case "lastseen": {
                            fieldIndex = 3;
                            break;
                        }
                    }
                    // Tags the first switch did not map leave the index at -1, which matches no
                    // case here, so they are ignored.
                    switch (fieldIndex) {
                        case 0: {
                            contact.mobileNo = getNodeText(field);
                            break;
                        }
                        case 1: {
                            contact.presence = getNodeText(field);
                            contact.presence = TritonUtil.base64DecodeString(contact.presence);
                            break;
                        }
                        case 2: {
                            contact.statusMsg = getNodeText(field);
                            contact.statusMsg = TritonUtil.base64DecodeString(contact.statusMsg);
                            break;
                        }
                        case 3: {
                            contact.lastSeenAt = TritonUtil.parseUtcTimestamp(getNodeText(field), -1L);
                            break;
                        }
                    }
                }
                // A contact needs a username both to be stored and to be compared for duplicates.
                if (TextUtils.isEmpty(contact.mobileNo)) {
                    continue;
                }
                // A duplicate replaces the earlier entry only if it was seen more recently
                boolean add = true;
                // For example, 1001 seen at 100 followed by 1001 seen at 200 removes the first
                // entry and appends the second at the end, changing its position. A tie keeps the
                // earlier entry.
                if (mobileNumbers.contains(contact.mobileNo)) {
                    final Iterator<MOCA_CONTACT> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final MOCA_CONTACT existing = iterator.next();
                        if (!existing.mobileNo.equals(contact.mobileNo)) {
                            continue;
                        }
                        // The comparison happens before normalize() runs on the new contact, so it
                        // uses the raw lastSeenAt parsed from the XML.
                        if (existing.lastSeenAt >= contact.lastSeenAt) {
                            add = false;
                            break;
                        }
                        // The loop breaks right after removing, so the iterator is never advanced
                        // after the list has changed.
                        list.remove(existing);
                        break;
                    }
                }
                if (!add) {
                    continue;
                }
                // Only contacts that survive the duplicate check are normalized, marked and added.
                // Their username is added to mobileNumbers again even when it is already there.
                contact.normalize();
                contact.state = MocaCommon.RegistrationState.Registered;
                contact.isServerContact = true;
                list.add(contact);
                mobileNumbers.add(contact.mobileNo);
            }
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "getContactsPresenceRest Exp:" + ex;
        }
        return list;
    }

    /**
     * Splits a response into <groupims> blocks by plain string search, without parsing. The result
     * is a flat list that alternates each block's groupid text with the whole block: [id1, block1,
     * id2, block2, …]. A block without a groupid contributes null as its id. Any exception,
     * including one from a null xml, returns the pairs found so far.
     */
    public static List<String> splitGroupIms(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<String> list = new ArrayList<String>();
        try {
            int end = 0;
            while (true) {
                // Each search starts where the previous closing tag was found. The blocks are
                // therefore taken in order and never overlap.
                final int index = xml.indexOf("<groupims>", end);
                if (index == -1) {
                    break;
                }
                // A missing closing tag returns -1, and end <= index ends the loop, so an
                // unterminated last block is dropped.
                end = xml.indexOf("</groupims>", index);
                if (end <= index) {
                    break;
                }
                // Include the closing tag in the block
                final String block = xml.substring(index, end + 11);
                // The block above runs through end + 11, 11 being the length of "</groupims>". For
                // example, "<groupims><groupid>7</groupid></groupims>" adds "7" and then the whole
                // string.
                list.add(getTagContent(block, "groupid"));
                list.add(block);
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Builds one ClientInfo per <ctinfo> child of the root, recording device, OS, client version
     * and network details. The root's username and displayname apply to every entry. They are
     * copied in a second pass after the loop, so their position relative to the ctinfo elements
     * does not matter. On an exception the second pass is skipped, so the partial entries returned
     * lack user and display.
     */
    public static List<MocaSettings.ClientInfo> parseClientInfo(final String xml) {
        String user = "";
        MocaXmlParser.lastError = "";
        final ArrayList<MocaSettings.ClientInfo> list = new ArrayList<MocaSettings.ClientInfo>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            // display is declared here and user before the try. Both start as "", so a missing
            // username or displayname element leaves "" on every entry.
            String display = "";
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                final String nodeName = item.getNodeName();
                switch (nodeName) {
                    default: {
                        continue;
                    }
                    // If username or displayname repeats, the last value is the one copied to
                    // every entry.
                    case "username": {
                        user = getNodeText(item);
                        continue;
                    }
                    case "displayname": {
                        display = TritonUtil.base64DecodeString(getNodeText(item));
                        continue;
                    }
                    case "ctinfo": {
                        final MocaSettings.ClientInfo clientInfo = new MocaSettings.ClientInfo();
                        final NodeList infoNodes = item.getChildNodes();
                        for (int j = 0; j < infoNodes.getLength(); ++j) {
                            final Node field = infoNodes.item(j);
                            final String fieldName = field.getNodeName();
                            final String value = getNodeText(field);
                            switch (fieldName) {
                                case "udid": {
                                    // The udid is not stored as read; id holds its hex MD5 from
                                    // TritonUtil.md5Hex.
                                    clientInfo.id = TritonUtil.md5Hex(value);
                                    break;
                                }
                                case "os": {
                                    clientInfo.os = value;
                                    break;
                                }
                                case "osversionname": {
                                    clientInfo.osVersionName = value;
                                    break;
                                }
                                case "osversioncode": {
                                    clientInfo.osVersionCode = value;
                                    break;
                                }
                                case "clientversionname": {
                                    clientInfo.versionName = value;
                                    break;
                                }
                                case "clientversioncode": {
                                    clientInfo.versionCode = value;
                                    break;
                                }
                                case "devicemaker": {
                                    clientInfo.maker = value;
                                    break;
                                }
                                case "devicemodel": {
                                    // Only devicemodel is base64-decoded; the other device and
                                    // network fields are stored as read.
                                    clientInfo.model = TritonUtil.base64DecodeString(value);
                                    break;
                                }
                                case "ram": {
                                    clientInfo.ram = value;
                                    break;
                                }
                                case "clockspeed": {
                                    clientInfo.clockSpeed = value;
                                    break;
                                }
                                case "nwip": {
                                    clientInfo.nwIp = value;
                                    break;
                                }
                                case "nwtype": {
                                    clientInfo.nwType = value;
                                    break;
                                }
                                case "nwoperator": {
                                    clientInfo.nwOperator = value;
                                    break;
                                }
                                case "when": {
                                    clientInfo.when = TritonUtil.parseUtcTimestamp(value, -1L);
                                    break;
                                }
                            }
                        }
                        list.add(clientInfo);
                        continue;
                    }
                }
            }
            // This copy runs only after every ctinfo has been read.
            for (final MocaSettings.ClientInfo clientInfo : list) {
                clientInfo.display = display;
                clientInfo.user = user;
            }
        }
        catch (Exception ex) {
            MocaXmlParser.lastError = "getContactClientInfo Exp:" + ex;
        }
        return list;
    }

    /**
     * Reads a push message summary from an <im> document. The type element fills count, the
     * subtype element fills body and type, and the msg element fills title. The msg element's type
     * and subtype attributes can override those values, and its base64 flag decodes the title.
     * Returns null for input that does not start with "<im>" or does not parse. On a later
     * exception it returns the summary built so far.
     */
    public static MocaCommon.MessageSummary parseImMessage(final String xml) {
        MocaCommon.MessageSummary summary = null;
        // The check is on the trimmed text and requires exactly "<im>", so an XML declaration or
        // an <im> tag with attributes is rejected before any parsing.
        if (xml == null || !xml.trim().startsWith("<im>")) {
            return null;
        }
        try {
            // The untrimmed string is parsed; the trim applied only to the prefix check.
            final Document document = parseDocument(xml, false);
            if (document == null) {
                return null;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement != null) {
                summary = new MocaCommon.MessageSummary();
                final NodeList childNodes = documentElement.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); ++j) {
                    final Node item = childNodes.item(j);
                    final String nodeName = item.getNodeName();
                    int fieldIndex = -1;
                    switch (nodeName) {
                        case "type": {
                            fieldIndex = 0;
                            break;
                        }
                        case "subtype": {
                            fieldIndex = 1;
                            break;
                        }
                        case "msg": {
                            fieldIndex = 2;
                            break;
                        }
                    }
                    // Fields are applied in document order. Attributes on msg override type and
                    // subtype elements that came before it, while type or subtype elements after
                    // msg override the attributes.
                    switch (fieldIndex) {
                        case 0: {
                            // Integer.parseInt throws on empty or non-numeric text. The catch then
                            // returns the summary with only the fields set before this element.
                            summary.count = Integer.parseInt(getNodeText(item));
                            continue;
                        }
                        case 1: {
                            summary.body = getNodeText(item);
                            summary.type = MocaCommon.MessageType.fromValue(summary.body);
                            continue;
                        }
                        case 2: {
                            summary.title = getNodeText(item);
                            // The attribute counterpart uses TritonUtil.parseInt with -1 as its
                            // second argument. An attribute that is present but not numeric is
                            // therefore passed to that call rather than to Integer.parseInt.
                            final String typeAttr = getAttribute(item, "type");
                            if (!TextUtils.isEmpty(typeAttr)) {
                                summary.count = TritonUtil.parseInt(typeAttr, -1);
                            }
                            final String subtypeAttr = getAttribute(item, "subtype");
                            if (!TextUtils.isEmpty(subtypeAttr)) {
                                summary.body = subtypeAttr;
                                summary.type = MocaCommon.MessageType.fromValue(subtypeAttr);
                            }
                            // The title is base64-decoded only when the base64 attribute parses as
                            // true; without the attribute the raw text is kept.
                            if (TritonUtil.parseBool(getAttribute(item, "base64"), false)) {
                                summary.title = TritonUtil.base64DecodeString(summary.title);
                            }
                            continue;
                        }
                    }
                }
            }
            return summary;
        }
        catch (Exception ex) {
            // The summary was created before the loop, so a failure partway returns a partly
            // filled object rather than null.
            return summary;
        }
    }

    /**
     * Reads the children of each <meetings> container under the root into MOCA_SCHEDULE_MEETING
     * objects. A record is added even when none of its tags matched. Titles and notes are
     * base64-decoded, times are parsed as UTC timestamps and participant lists are split on
     * commas. Exceptions return the meetings collected so far.
     */
    public static List<MOCA_SCHEDULE_MEETING> parseMeetings(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MOCA_SCHEDULE_MEETING> list = new ArrayList<MOCA_SCHEDULE_MEETING>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                // More than one meetings container is accepted. Their records are appended in
                // document order.
                if (item.getNodeName().equals("meetings")) {
                    final NodeList meetingNodes = item.getChildNodes();
                    for (int j = 0; j < meetingNodes.getLength(); ++j) {
                        final NodeList fieldNodes = meetingNodes.item(j).getChildNodes();
                        final MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
                        for (int k = 0; k < fieldNodes.getLength(); ++k) {
                            final Node field = fieldNodes.item(k);
                            final String nodeName = field.getNodeName();
                            final String value = getNodeText(field);
                            switch (nodeName) {
                                case "id": {
                                    meeting.id = value;
                                    break;
                                }
                                case "owner": {
                                    meeting.host = value;
                                    break;
                                }
                                case "meetingname": {
                                    // meetingname and notes are stored base64-decoded; the other
                                    // text fields keep the raw value.
                                    meeting.title = TritonUtil.base64DecodeString(value);
                                    break;
                                }
                                case "notes": {
                                    meeting.description = TritonUtil.base64DecodeString(value);
                                    break;
                                }
                                case "lecturemode":
                                case "isbroadcast": {
                                    // Flags use two encodings. isbroadcast, lecturemode,
                                    // ispersonal, isrecording and isdialin are true only for
                                    // "yes". waittillownerjoin, islive and isdeleted are true only
                                    // for "1". Other spellings give false.
                                    meeting.isBroadcast = value.equals("yes");
                                    break;
                                }
                                case "waittillownerjoin": {
                                    meeting.waitForLobby = value.equals("1");
                                    break;
                                }
                                case "starttime": {
                                    meeting.startTime = TritonUtil.parseUtcTimestamp(value, -1L);
                                    break;
                                }
                                case "endtime": {
                                    meeting.endTime = TritonUtil.parseUtcTimestamp(value, -1L);
                                    break;
                                }
                                case "createdtime": {
                                    meeting.createdTime = TritonUtil.parseUtcTimestamp(value, -1L);
                                    break;
                                }
                                // RecurrenceTime, HostPin and ParticipantPin are matched with this
                                // exact mixed case, unlike the lowercase tags around them.
                                case "RecurrenceTime": {
                                    meeting.recurrenceType = value;
                                    break;
                                }
                                case "duration": {
                                    meeting.durationType = value;
                                    break;
                                }
                                case "islive": {
                                    meeting.isLive = value.equals("1");
                                    break;
                                }
                                case "isdeleted": {
                                    meeting.isDeleted = value.equals("1");
                                    break;
                                }
                                case "tenantid": {
                                    meeting.tenantId = value;
                                    break;
                                }
                                case "participants": {
                                    // participants and guestlist are split into lists through
                                    // TritonUtil.splitCommaList.
                                    meeting.participants = TritonUtil.splitCommaList(value);
                                    break;
                                }
                                case "guestlist": {
                                    meeting.guestParticipants = TritonUtil.splitCommaList(value);
                                    break;
                                }
                                case "HostPin": {
                                    meeting.hostPin = value;
                                    break;
                                }
                                case "ParticipantPin": {
                                    meeting.participantPin = value;
                                    break;
                                }
                                case "meetingpassword": {
                                    meeting.meetingPIN = value;
                                    break;
                                }
                                case "ispersonal": {
                                    meeting.isPersonal = value.equals("yes");
                                    break;
                                }
                                case "isrecording": {
                                    meeting.isRecordEnabled = value.equals("yes");
                                    break;
                                }
                                case "isdialin": {
                                    meeting.isDialIn = value.equals("yes");
                                    break;
                                }
                            }
                        }
                        list.add(meeting);
                    }
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Parses the XML again and returns the root element's tag name, or "" if the input cannot be
     * parsed.
     */
    private static String getRootTag(final String xml) {
        final Document document = parseDocument(xml);
        if (document == null) {
            return "";
        }
        final Element documentElement = document.getDocumentElement();
        if (documentElement == null) {
            return "";
        }
        return documentElement.getTagName();
    }

    /**
     * Reads the children of each <visualvoicemails> container into VisualVoicemail objects, one
     * per record, each added whatever fields were found. The caller id is base64-decoded, the
     * duration is parsed as an int with 0 as the second argument, and the time is parsed as a UTC
     * timestamp. Exceptions return the partial list.
     */
    public static List<MocaSettings.VisualVoicemail> parseVisualVoicemails(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MocaSettings.VisualVoicemail> list = new ArrayList<MocaSettings.VisualVoicemail>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                // Only containers with exactly this name are read; other root children are
                // ignored.
                if (item.getNodeName().equals("visualvoicemails")) {
                    final NodeList voicemailNodes = item.getChildNodes();
                    for (int j = 0; j < voicemailNodes.getLength(); ++j) {
                        final NodeList fieldNodes = voicemailNodes.item(j).getChildNodes();
                        final MocaSettings.VisualVoicemail visualVoicemail = new MocaSettings.VisualVoicemail();
                        for (int k = 0; k < fieldNodes.getLength(); ++k) {
                            final Node field = fieldNodes.item(k);
                            final String nodeName = field.getNodeName();
                            final String value = getNodeText(field);
                            int fieldIndex = -1;
                            switch (nodeName) {
                                case "msg_id": {
                                    fieldIndex = 0;
                                    break;
                                }
                                case "callerid": {
                                    fieldIndex = 1;
                                    break;
                                }
                                case "duration": {
                                    fieldIndex = 2;
                                    break;
                                }
                                case "isread": {
                                    fieldIndex = 3;
                                    break;
                                }
                                case "voicemailtime": {
                                    fieldIndex = 4;
                                    break;
                                }
                            }
                            // Tags the first switch did not map leave the index at -1 and are
                            // ignored. Adding a field needs a case in both switches.
                            switch (fieldIndex) {
                                case 0: {
                                    visualVoicemail.messageId = value;
                                    break;
                                }
                                case 1: {
                                    // callerid is base64-decoded before being stored in fromUser.
                                    visualVoicemail.fromUser = TritonUtil.base64DecodeString(value);
                                    break;
                                }
                                case 2: {
                                    visualVoicemail.duration = TritonUtil.parseInt(value, 0);
                                    break;
                                }
                                case 3: {
                                    // isRead is true only for the exact lowercase text "true"; "1"
                                    // or "TRUE" give false.
                                    visualVoicemail.isRead = value.equals("true");
                                    break;
                                }
                                case 4: {
                                    visualVoicemail.time = TritonUtil.parseUtcTimestamp(value, -1L);
                                    break;
                                }
                            }
                        }
                        list.add(visualVoicemail);
                    }
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Reads the children of each <specialdialplans> container into SpecialDialPlan objects.
     * usemobile is parsed with TritonUtil.parseBool and false as its second argument. A plan is
     * kept when it has a primary id or a dial number. Exceptions return the partial list.
     */
    public static List<MocaSettings.SpecialDialPlan> parseSpecialDialPlans(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MocaSettings.SpecialDialPlan> list = new ArrayList<MocaSettings.SpecialDialPlan>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                if (item.getNodeName().equals("specialdialplans")) {
                    final NodeList planNodes = item.getChildNodes();
                    for (int j = 0; j < planNodes.getLength(); ++j) {
                        final NodeList fieldNodes = planNodes.item(j).getChildNodes();
                        final MocaSettings.SpecialDialPlan specialDialPlan = new MocaSettings.SpecialDialPlan();
                        for (int k = 0; k < fieldNodes.getLength(); ++k) {
                            final Node field = fieldNodes.item(k);
                            final String nodeName = field.getNodeName();
                            final String value = getNodeText(field);
                            int fieldIndex = -1;
                            switch (nodeName) {
                                case "primaryid": {
                                    fieldIndex = 0;
                                    break;
                                }
                                case "dialnumber": {
                                    fieldIndex = 1;
                                    break;
                                }
                                case "description": {
                                    fieldIndex = 2;
                                    break;
                                }
                                case "usemobile": {
                                    fieldIndex = 3;
                                    break;
                                }
                            }
                            switch (fieldIndex) {
                                case 0: {
                                    specialDialPlan.primaryId = value;
                                    break;
                                }
                                case 1: {
                                    specialDialPlan.dialNumber = value;
                                    break;
                                }
                                case 2: {
                                    specialDialPlan.description = value;
                                    break;
                                }
                                case 3: {
                                    specialDialPlan.useMobile = TritonUtil.parseBool(value, false);
                                    break;
                                }
                            }
                        }
                        // A plan is dropped only when both primaryId and dialNumber are empty.
                        // Either one alone is enough to keep it.
                        if (TextUtils.isEmpty(specialDialPlan.primaryId)) {
                            if (TextUtils.isEmpty(specialDialPlan.dialNumber)) {
                                continue;
                            }
                        }
                        list.add(specialDialPlan);
                    }
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Reads the children of each <personalcontacts> container into PersonalContact objects. Each
     * phone field may hold several numbers, separated by commas, and each becomes a PhoneInfo
     * labelled Home, Work, Mobile or Other. Numbers are added in the order their tags appear. The
     * display name is stored as read. Exceptions return the partial list.
     */
    public static List<MocaSettings.PersonalContact> parsePersonalContacts(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MocaSettings.PersonalContact> list = new ArrayList<MocaSettings.PersonalContact>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                if (item.getNodeName().equals("personalcontacts")) {
                    final NodeList contactNodes = item.getChildNodes();
                    for (int j = 0; j < contactNodes.getLength(); ++j) {
                        final NodeList fieldNodes = contactNodes.item(j).getChildNodes();
                        final MocaSettings.PersonalContact personalContact = new MocaSettings.PersonalContact();
                        for (int k = 0; k < fieldNodes.getLength(); ++k) {
                            final Node field = fieldNodes.item(k);
                            final String nodeName = field.getNodeName();
                            final String value = getNodeText(field);
                            int fieldIndex = -1;
                            switch (nodeName) {
                                case "displayname": {
                                    fieldIndex = 0;
                                    break;
                                }
                                case "homephone": {
                                    fieldIndex = 1;
                                    break;
                                }
                                case "workphone": {
                                    fieldIndex = 2;
                                    break;
                                }
                                case "mobilephone": {
                                    fieldIndex = 3;
                                    break;
                                }
                                case "otherphone": {
                                    fieldIndex = 4;
                                    break;
                                }
                            }
                            switch (fieldIndex) {
                                case 0: {
                                    personalContact.displayName = value;
                                    break;
                                }
                                case 1: {
                                    // For example, homephone "111, 222" adds Home 111 and Home
                                    // 222. Each part is trimmed before it is stored.
                                    final String[] split = value.split(",");
                                    for (int length = split.length, l = 0; l < length; ++l) {
                                        personalContact.numbers.add(new MocaSettings.PhoneInfo("Home", split[l].trim()));
                                    }
                                    break;
                                }
                                case 2: {
                                    final String[] split2 = value.split(",");
                                    for (int length2 = split2.length, n2 = 0; n2 < length2; ++n2) {
                                        personalContact.numbers.add(new MocaSettings.PhoneInfo("Work", split2[n2].trim()));
                                    }
                                    break;
                                }
                                case 3: {
                                    final String[] split3 = value.split(",");
                                    for (int length3 = split3.length, n3 = 0; n3 < length3; ++n3) {
                                        personalContact.numbers.add(new MocaSettings.PhoneInfo("Mobile", split3[n3].trim()));
                                    }
                                    break;
                                }
                                case 4: {
                                    final String[] split4 = value.split(",");
                                    for (int length4 = split4.length, n4 = 0; n4 < length4; ++n4) {
                                        personalContact.numbers.add(new MocaSettings.PhoneInfo("Other", split4[n4].trim()));
                                    }
                                    break;
                                }
                            }
                        }
                        list.add(personalContact);
                    }
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Reads the children of each <calllogs> container into MOCA_CALL_LOG objects. Start and end
     * times and the call types are kept as the raw strings, and ismeeting is true only for "1".
     * Exceptions return the partial list.
     */
    public static List<MocaSettings.MOCA_CALL_LOG> parseCallLogs(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MocaSettings.MOCA_CALL_LOG> list = new ArrayList<MocaSettings.MOCA_CALL_LOG>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                if (item.getNodeName().equals("calllogs")) {
                    final NodeList logNodes = item.getChildNodes();
                    for (int j = 0; j < logNodes.getLength(); ++j) {
                        final NodeList fieldNodes = logNodes.item(j).getChildNodes();
                        final MocaSettings.MOCA_CALL_LOG callLog = new MocaSettings.MOCA_CALL_LOG();
                        for (int k = 0; k < fieldNodes.getLength(); ++k) {
                            final Node field = fieldNodes.item(k);
                            final String nodeName = field.getNodeName();
                            final String value = getNodeText(field);
                            switch (nodeName) {
                                case "callid": {
                                    callLog.callId = value;
                                    break;
                                }
                                case "fromusername": {
                                    callLog.fromUser = value;
                                    break;
                                }
                                case "tousername": {
                                    callLog.toUser = value;
                                    break;
                                }
                                case "sessiontype": {
                                    callLog.sessionType = value;
                                    break;
                                }
                                case "starttime": {
                                    // Unlike the meeting parser, the times here are not converted;
                                    // callers receive the server's strings as they are.
                                    callLog.startTime = value;
                                    break;
                                }
                                case "endtime": {
                                    callLog.endTime = value;
                                    break;
                                }
                                case "mocalltype": {
                                    callLog.moCallType = value;
                                    break;
                                }
                                case "mtcalltype": {
                                    callLog.mtCallType = value;
                                    break;
                                }
                                case "ismeeting": {
                                    callLog.isMeeting = value.equals("1");
                                    break;
                                }
                            }
                        }
                        list.add(callLog);
                    }
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Reads the children of each <contactslocation> container into MOCA_LOCATION objects, keeping
     * only entries that pass isValid(). The device id of each kept entry is then replaced with a
     * key combining the user and a hash of the device id. Latitude and longitude stay as strings.
     * Exceptions return the partial list.
     */
    public static List<MocaSettings.MOCA_LOCATION> parseLocations(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MocaSettings.MOCA_LOCATION> list = new ArrayList<MocaSettings.MOCA_LOCATION>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                if (item.getNodeName().equals("contactslocation")) {
                    final NodeList locationNodes = item.getChildNodes();
                    for (int j = 0; j < locationNodes.getLength(); ++j) {
                        final NodeList fieldNodes = locationNodes.item(j).getChildNodes();
                        final MocaSettings.MOCA_LOCATION location = new MocaSettings.MOCA_LOCATION();
                        for (int k = 0; k < fieldNodes.getLength(); ++k) {
                            final Node field = fieldNodes.item(k);
                            final String nodeName = field.getNodeName();
                            final String value = getNodeText(field);
                            int fieldIndex = -1;
                            switch (nodeName) {
                                case "ctusername": {
                                    fieldIndex = 0;
                                    break;
                                }
                                case "udid": {
                                    fieldIndex = 1;
                                    break;
                                }
                                case "latitude": {
                                    fieldIndex = 2;
                                    break;
                                }
                                case "longitude": {
                                    fieldIndex = 3;
                                    break;
                                }
                            }
                            switch (fieldIndex) {
                                case 0: {
                                    location.user = value;
                                    break;
                                }
                                case 1: {
                                    location.userId = value;
                                    break;
                                }
                                case 2: {
                                    location.latitude = value;
                                    break;
                                }
                                case 3: {
                                    location.longitude = value;
                                    break;
                                }
                            }
                        }
                        // isValid() runs before userId is rewritten, so it sees the raw udid.
                        if (!location.isValid()) {
                            continue;
                        }
                        // For example, user 1001 with udid U becomes "1001_" followed by the hex
                        // MD5 of U, so the same device gives the same key each time.
                        location.userId = location.user + "_" + TritonUtil.md5Hex(location.userId);
                        list.add(location);
                    }
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Reads direct <recording> children of the root, without a container element, into
     * MOCA_RECORDING objects. Each is added whatever fields were found. Times stay raw strings,
     * the duration is parsed as a long with -1 as its second argument, and isdeleted goes through
     * TritonUtil.parseBool. Exceptions return the partial list.
     */
    public static List<MocaSettings.MOCA_RECORDING> parseRecordings(final MocaCommon.ServerCommand loginResult, final String xml) {
        final ArrayList<MocaSettings.MOCA_RECORDING> list = new ArrayList<MocaSettings.MOCA_RECORDING>();
        try {
            final Document document = parseDocument(xml);
            if (document == null) {
                return list;
            }
            final Element documentElement = document.getDocumentElement();
            if (documentElement == null) {
                return list;
            }
            final NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                final Node item = childNodes.item(i);
                // Other root children, such as status elements or whitespace, are skipped by this
                // name test.
                if (item.getNodeName().equals("recording")) {
                    final MocaSettings.MOCA_RECORDING recording = new MocaSettings.MOCA_RECORDING();
                    final NodeList fieldNodes = item.getChildNodes();
                    for (int j = 0; j < fieldNodes.getLength(); ++j) {
                        final Node field = fieldNodes.item(j);
                        final String nodeName = field.getNodeName();
                        final String value = getNodeText(field);
                        switch (nodeName) {
                            case "primaryid": {
                                recording.primaryId = value;
                                break;
                            }
                            case "recaid": {
                                recording.id = value;
                                break;
                            }
                            case "recordedbyloginid": {
                                recording.recordedBy = value;
                                break;
                            }
                            case "recordedbydisplayname": {
                                recording.recordedByDisplayName = value;
                                break;
                            }
                            case "type": {
                                recording.type = value;
                                break;
                            }
                            case "callid": {
                                recording.callId = value;
                                break;
                            }
                            case "url": {
                                recording.url = value;
                                break;
                            }
                            case "starttime": {
                                recording.startTime = value;
                                break;
                            }
                            case "endtime": {
                                recording.endTime = value;
                                break;
                            }
                            case "duration": {
                                // Only duration is converted to a number. Every other field keeps
                                // the server's text.
                                recording.duration = TritonUtil.parseLong(value, -1L);
                                break;
                            }
                            case "guid": {
                                recording.guid = value;
                                break;
                            }
                            case "av": {
                                recording.av = value;
                                break;
                            }
                            case "tag": {
                                recording.tag = value;
                                break;
                            }
                            case "lastmodified": {
                                recording.lastModified = value;
                                break;
                            }
                            case "isdeleted": {
                                recording.isDeleted = TritonUtil.parseBool(value, false);
                                break;
                            }
                            case "status": {
                                recording.status = value;
                                break;
                            }
                            case "tenantid": {
                                recording.tenantId = value;
                                break;
                            }
                        }
                    }
                    list.add(recording);
                }
            }
        }
        catch (Exception ex) {}
        return list;
    }

    /**
     * Returns parseMap's flat map of the root's children with the root tag name added under
     * "roottag". For example, <login><status>1</status></login> gives {status=1, roottag=login}.
     * The XML is parsed twice, once in parseMap and once in getRootTag. lastError is reset through
     * parseMap.
     */
    public static HashMap<String, String> parseRootTagMap(final MocaCommon.ServerCommand loginResult, final String xml) {
        if (TextUtils.isEmpty(xml)) {
            return new HashMap<String, String>();
        }
        final HashMap<String, String> map = parseMap(loginResult, false, xml);
        // An empty map means the parse failed or the root had no element children. It is returned
        // without "roottag", so callers cannot read a tag name from an empty response.
        if (map.size() == 0) {
            return map;
        }
        // A child element named roottag would be overwritten by the root's tag name here.
        final String rootTag = getRootTag(xml);
        if (!TextUtils.isEmpty(rootTag)) {
            map.put("roottag", rootTag);
        }
        return map;
    }
}
