/*
 * Loads a filtered page of messages on a worker thread, turns the stored records into MOCA_IM
 * objects and posts the list to FilteredPagePoster through MocaImpl.handler. The type string
 * chooses the query by substring: "contact" or "group" is checked before "all", and "starmsg"
 * switches either branch to the starred query. Hidden messages are dropped, as are messages whose
 * group is not in GroupStore. Stale Sending messages are marked failed both in memory and in
 * MessageDao.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FilteredPageThread extends Thread {
    public final int limit;
    public final String keyword;
    public final String filter;
    public final String type;
    public final int offset;
    public final String username;
    public final MocaImpl impl;

    public FilteredPageThread(MocaImpl impl, String type, String username, int limit, String keyword, String filter, int offset) {
        this.impl = impl;
        this.type = type;
        this.username = username;
        this.limit = limit;
        this.keyword = keyword;
        this.filter = filter;
        this.offset = offset;

    }

    public void run() {
        ArrayList<MOCA_IM> l = new ArrayList<MOCA_IM>();
        List<MocaMessageUtils.ImMessage> filterResult = null;
        // These are substring tests, not equality: "group_starmsg" matches here and goes to
        // loadStarred. A type that contains none of "contact", "group" or "all" leaves
        // filterResult null, and an empty list is posted.
        if (type.contains("contact") || type.contains("group")) {
            if (!type.contains("starmsg")) {
                filterResult = MessageDao.getInstance().loadPageForGroup(username, offset, limit, type, keyword, filter);
            } else {
                filterResult = MessageDao.getInstance().loadStarred(username, limit, type, keyword, filter);
            }
        } else if (type.contains("all")) {
            if (!type.contains("starmsg")) {
                filterResult = MessageDao.getInstance().loadLatestPerContact(username, limit, filter);
            } else {
                filterResult = MessageDao.getInstance().loadStarred(username, limit, type, keyword, filter);
            }
        }

        int size;
        if (filterResult != null && (size = filterResult.size()) != 0) {
            List<MocaMessageUtils.GroupContactRecord> allGroups = GroupStore.getInstance().getAll();
            //判断是否还是群组成员
            ArrayList<String> tmpArray = new ArrayList<String>();
            // Collects the ids of the groups the user still belongs to. If GroupStore returns null
            // or nothing, every message with a non-empty gid is dropped below.
            if (allGroups != null && allGroups.size() != 0) {
                for (MocaMessageUtils.GroupContactRecord gr : allGroups) {
                    tmpArray.add(gr.groupId);
                }
            }
            for (MocaMessageUtils.ImMessage im : filterResult) {
                if (im.isHidden) {
                    continue;
                }
                MOCA_IM ii = new MOCA_IM(im, true);
                boolean resetToFail = false;
                // A Sending message counts as failed when login is pending or its time is more
                // than 15000 behind currentTimeMillis. For example, a message stamped 20000 ms ago
                // becomes UiFailed, and status 8 is written to its stored row.
                if (ii.status == MOCA_DIRECTION_STATUS.Sending && (MocaImpl.isLoginPending(impl) || System.currentTimeMillis() - ii.time > 15000)) {
                    ii.status = MOCA_DIRECTION_STATUS.UiFailed;
                    ContentValues values = new ContentValues();
                    values.put(MessageDao.MessageColumn.Status.name(), 8);
                    MessageDao.getInstance().update(values, ii.imId);
                    resetToFail = true;
                }
                // The status write and the file-info lookup happen before the group check. A
                // message that the next step drops may therefore still have its stored status
                // changed.
                ii.fileInfo = MOCA_FILE_INFO.get(ii.imId, ii.type, resetToFail);
                if (!TextUtils.isEmpty(ii.gid) && !tmpArray.contains(ii.gid)) {
                    continue;
                }
                l.add(ii);
            }
        }

        MocaImpl.handler.post(new FilteredPagePoster(this, l));
    }
}
