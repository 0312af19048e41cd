/*
 * Holds one status post with its text fields, media type, direction, view flag and lists of like,
 * dislike and view entries, each pairing a string with a long. A new instance starts as an empty
 * text post. It can also be filled from a MocaMessageUtils.MyStatusEntry. isFt lets callers tell
 * media posts from plain ones.
 */
package com.pelvino.tritonsdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MOCA_MYSTATUS_INFO
{
    public String id;
    public String mobile;
    public String caption;
    public String payload;
    public long time;
    public MocaSettings.MOCA_MYSTATUS_TYPE type;
    public MOCA_DIRECTION_STATUS status;
    public MOCA_FILE_INFO fileInfo;
    public boolean isViewed, isMuted;
    public int likesCount, dislikesCount, viewsCount;
    public List<Pair<String, Long>> likes, dislikes, views;

    public MOCA_MYSTATUS_INFO()
    {
        this.type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
        this.status = MOCA_DIRECTION_STATUS.None;
        this.fileInfo = null;
        this.isViewed = this.isMuted = false;
        this.likesCount = this.dislikesCount = this.viewsCount = 0;
        likes = new ArrayList<>();
        dislikes = new ArrayList<>();
        views = new ArrayList<>();
        // reset() clears the three lists, so it must run after they are created above, or clear()
        // would throw a NullPointerException.
        reset();
    }

    /**
     * Copies the record's fields one by one into this object's fields. The counts, isMuted and
     * fileInfo keep their Java defaults (0, false, null), because reset() is not called here.
     */
    public MOCA_MYSTATUS_INFO(MocaMessageUtils.MyStatusEntry record)
    {
        likes = new ArrayList<>();
        dislikes = new ArrayList<>();
        views = new ArrayList<>();
        this.id = record.ownerId;
        this.mobile = record.statusMessage;
        this.caption = record.mediaUrl;
        this.type = record.type;
        this.payload = record.mediaPath;
        this.time = record.createdAt;
        this.status = record.direction;
        this.isViewed = record.isRead;
    }

    private void reset()
    {
        this.id = this.mobile = this.caption = this.payload = "";
        this.type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
        this.time = -1;
        this.isMuted = this.isViewed = false;
        this.likesCount = this.dislikesCount = this.viewsCount = 0;
        this.likes.clear(); this.dislikes.clear(); this.views.clear();
    }

    /**
     * Only Image and Video count; Text and any other type return false.
     */
    public boolean isFt()
    {
        switch (type)
        {
            case Image:
            case Video:
                return true;
            default:
                return false;
        }
    }
    @Override
    public String toString() { return ""; }
}
