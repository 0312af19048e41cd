/*
 * Instant message model, built empty, from ids and text, or from a stored ImMessage with optional
 * decoding of its body. Decoding picks the body by message kind: deleted messages show
 * "[Deleted]", non-media non-UI messages are copied as-is or decompressed first through
 * prepareMessage, and everything else is base64-decoded. Helpers classify file types, detect
 * recall and derive a session key.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

public class MOCA_IM {
    public String imId = "";
    public String gid = "";
    public boolean isGroup = false;
    public String mobileno = "";
    public boolean isCompressed = false;
    public String message = "";
    public String private_sdkLogInfo = "";
    public String ttl = "";
    public boolean isReceived = false;
    public MOCA_IM_TYPE type = MOCA_IM_TYPE.Text;
    public long time = -1;
    public long readTime = -1;
    public long lastEditTime = -1;

    public MOCA_DIRECTION_STATUS localStatus = MOCA_DIRECTION_STATUS.Read;
    public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.Sent;
    public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
    public String reviewBy = "";
    public String trackId = "";
    public boolean isStarred = false;
    public boolean isEdited = false;

    public MOCA_FILE_INFO fileInfo;
    public boolean mark4Delete = false;
    public boolean isFcm = false;
    public String recall = "";

    public boolean mark4DelOnMo = false;
    public boolean mark4DelOnMt = false;
    public boolean isLiveConf = false;

    public MOCA_IM(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public MOCA_IM(String imId, String gid, String no, String message) {
        this.imId = imId;
        this.gid = gid;
        // A null or empty gid makes the message one-to-one.
        this.isGroup = !TextUtils.isEmpty(gid);
        this.mobileno = no;
        this.message = message;
    }

    public MOCA_IM(MocaMessageUtils.ImMessage im, boolean decode) {
        this.imId = im.imId;

        this.gid = im.gid;
        isGroup = !TextUtils.isEmpty(gid);
        this.isReceived = im.isReceived;
        this.mobileno = im.mobileno;
        this.type = im.type;
        this.isCompressed = im.isCompressed;
        this.time = im.time;
        this.readTime = im.readTime;
        this.lastEditTime = im.lastEditTime;
        // ttl stays an empty string unless the stored value is non-empty and is not the literal
        // "null".
        if (!TextUtils.isEmpty(im.ttl) && !im.ttl.equalsIgnoreCase("null")) {
            this.ttl = im.ttl;
        }
        this.localStatus = im.localStatus;
        this.status = im.status;
        this.reviewStatus = im.reviewStatus;
        this.reviewBy = im.reviewBy;
        this.trackId = im.trackId;
        this.isStarred = im.isStarred;
        this.isEdited = im.isEdited;
        this.mark4Delete = im.isMarkedDeleted;
        this.recall = im.recall;

        // A deleted message with no recall value is treated as recalled, so recalled() returns
        // true for it.
        if (mark4Delete && TextUtils.isEmpty(recall))
            this.recall = "true";
        // Without decoding, message stays an empty string and isCompressed keeps the stored flag.
        if (decode) {
            if (mark4Delete) {
                this.message = "[Deleted]";
            } else {
                if (!im.isMediaType() && im.isNotUiMessage()) {
                    if (im.isCompressed) {
                        // The body and compressed flag are read back from im after prepareMessage
                        // runs, so any change it makes to im is what gets copied.
                        MocaMessageUtils.prepareMessage("MOCA_IM()", false, im);
                        this.message = im.message;
                        this.isCompressed = im.isCompressed;
                    } else {
                        this.message = im.message;
                        this.isCompressed = false;
                    }
                } else {
                    this.message = TritonUtil.base64DecodeString(im.message);
                }
            }
        }
    }

    public boolean isFileType() {
        switch (type) {
            case Picture:
            case Audio:
            case Video: case File: case DocShare:
                return true;
        }
        return false;
    }

    public boolean recalled() {
        // Only "1" or "true" in any case count, so "0", "false" or an empty value give false.
        return !TextUtils.isEmpty(recall) && (recall.equals("1") || recall.equalsIgnoreCase("true"));
    }

    public String sessionId() {
        // Group messages key on gid and others on the number, for example gid "42" gives "g42" and
        // mobileno "abc" gives "cabc".
        return isGroup ? "g" + gid : "c" + mobileno;
    }

    public void setReviewStatus(int status) {
        // Any index outside the enum range is caught and falls back to None.
        try {
            this.reviewStatus = MocaSettings.ReviewStatus.values()[status];
        } catch (Exception e) {
            this.reviewStatus = MocaSettings.ReviewStatus.None;
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
