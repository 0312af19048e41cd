/*
 * Loads one page of a contact, group or recent list on a worker thread, converts the records to
 * MOCA_IM objects and posts them to PageResultPoster through MocaImpl.handler. The list type and
 * time bounds choose between the MessageDao and ConferenceHost queries. Conversion skips hidden
 * and duplicate messages, marks stale sends as failed, and stops early when the contact directory
 * asks it to, so a partial page can still be delivered.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MessagePageLoadThread extends Thread {
    /**
     * One of "contact", "group" or "recent"; anything else loads nothing.
     */
    public final String listType;
    public final long startTime;
    public final long endTime;
    public final String filter;
    public final String keyword;
    public final int startIndex;
    public final String username;
    public final MocaImpl impl;
    public final int pageSize;

    public MessagePageLoadThread(MocaImpl impl, String username, String contactName, long startTime, long endTime, String filter, String keyword, int startPos, int pageSize) {
        this.impl = impl;
        this.username = username;
        listType = contactName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.filter = filter;
        this.keyword = keyword;
        startIndex = startPos;
        this.pageSize = pageSize;
    }

    public void run() {
        ArrayList<MOCA_IM> l = new ArrayList<MOCA_IM>();
        List<MocaMessageUtils.ImMessage> messages = null;
        // listType must be non-null, because switching on a null String throws
        // NullPointerException.
        switch (listType) {
            case "contact":
            case "group":
                // With both bounds at -1, the page is taken by startIndex and pageSize, and the
                // keyword is used only when it is non-empty. Any other pair of bounds selects the
                // time-range query.
                if (startTime == -1 && endTime == -1) {
                    if (!TextUtils.isEmpty(keyword)) {
                        messages = MessageDao.getInstance().loadAroundContact(username, startIndex, pageSize, listType, filter, keyword);
                    } else {
                        messages = MessageDao.getInstance().loadPageForGroup(username, startIndex, pageSize, listType, filter, null);
                    }
                } else {
                    messages = MessageDao.getInstance().loadByTimeRange(username, startTime, endTime, listType, filter, null);
                }
                break;
            case "recent":
                // The "syncrecentims" preference, parsed with false as its default, decides
                // whether ConferenceHost records are tried first.
                boolean syncRecent = TritonUtil.parseBool(SdkPreferences.getString("syncrecentims", "false"), false);
                if (syncRecent) {
                    messages = ConferenceHost.getInstance().loadRecentRecords(username, pageSize, null);
                }
                // The local store is used when the flag is off or when ConferenceHost returned an
                // empty list.
                if (!syncRecent || messages.size() == 0) {
                    messages = MessageDao.getInstance().loadLatestPerContact(username, pageSize, null);
                }
                break;
        }
        //加载记录,重置分页搜索状态
        MessageDao.getInstance().setCancelled(username, false);
        ConferenceHost.getInstance().setStopped(username, false);
        int size;
        if (messages != null && (size = messages.size()) != 0) {
            ArrayList<String> processed = new ArrayList<String>();
            ArrayList<String> toDelete = new ArrayList<String>();
            for (MocaMessageUtils.ImMessage im : messages) {
                if (im.isHidden) {
                    continue;
                }
                // This is checked for each non-hidden message. Breaking keeps the items built so
                // far, and they are still posted.
                if (MocaImpl.getContactDirectory(impl).stopRequested) {
                    break;
                }
                // Only the first occurrence of a repeated imId is kept; later copies go into
                // toDelete and are skipped.
                if (processed.contains(im.imId)) {
                    toDelete.add(im.imId);
                    continue;
                }
                processed.add(im.imId);
                MOCA_IM ii = new MOCA_IM(im, true);
                boolean resetToFail = false;
                // A Sending message that is older than 15000 against currentTimeMillis, or that
                // arrives while login is pending, becomes UiFailed, and status 8 is written to its
                // row.
                if (ii.status == MOCA_DIRECTION_STATUS.Sending && (MocaImpl.isLoginPending(impl) || System.currentTimeMillis() - ii.time > 15000)) {
                    ii.status = MOCA_DIRECTION_STATUS.UiFailed;
                    ContentValues values = new ContentValues();
                    values.put(MessageDao.MessageColumn.Status.name(), 8);
                    MessageDao.getInstance().update(values, ii.imId);
                    resetToFail = true;
                }
                ii.fileInfo = MOCA_FILE_INFO.get(ii.imId, ii.type, resetToFail);

                l.add(ii);
            }
            //加载数据完成,如果是最近联系人，执行一次会话id同步
            if (listType.equals("recent") && !TritonUtil.parseBool(SdkPreferences.getString("syncrecentims", "false"), false)) {
                ConferenceHost.getInstance().syncMessages("sync", null, l);
                SdkPreferences.putString("syncrecentims", "true");
            }
            // onPageLoaded and setInMeeting(false) run only when a non-empty page was loaded, even
            // if the stop request cut the loop short.
            MocaImpl.getContactDirectory(impl).onPageLoaded();
            MocaImpl.setInMeeting(impl, false);
        }

        MocaImpl.handler.post(new PageResultPoster(this, l));
    }
}
