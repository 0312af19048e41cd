/*
 * Holds one whiteboard item's identity and text. The item can be found by its construction-time
 * primary key or by a later-assigned shape id, and it shows one of two text variants, chosen by a
 * flag.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;
import java.util.List;

public final class BoardItem {
    private String logTag = BoardItem.class.getSimpleName();
    private boolean modified = false;
    public boolean visible = false;
    private List<Object> attachments = new ArrayList<Object>();
    public WhiteboardController2 owner = null;

    private String shapeId;

    public String getShapeId() {
        return shapeId;
    }

    public void setShapeId(String id) {
        shapeId = id;
    }

    /**
     * Returns true when either given id equals the primary key or the shape id. Null arguments are
     * replaced first so the equals calls never receive null; for example, matchesId(null, "s1")
     * matches an item whose shapeId is "s1".
     */
    public boolean matchesId(String id1, String id2) {
        id1 = id1 == null ? "" : id1;
        id2 = id2 == null ? "" : id2;

        if (primaryKey != null && (primaryKey.equals(id1) || primaryKey.equals(id2)))
            return true;

        if (shapeId != null && (shapeId.equals(id1) || shapeId.equals(id2)))
            return true;

        return false;
    }

    private String primaryKey;

    public String defaultText;
    public String alternateText;
    public boolean useAlternate;


    /**
     * The public useAlternate flag picks the variant at each call, so flipping it changes the
     * result immediately without any other update.
     */
    public String getDisplayText() {
        return useAlternate ? alternateText : defaultText;
    }

    public BoardItem(String primaryKey, String defaultText, String alternateText, boolean useAlternate) {
        this.primaryKey = primaryKey;
        this.defaultText = defaultText;
        this.alternateText = alternateText;
        this.useAlternate = useAlternate;
    }

    private boolean committed = false;

    public void commit() {
        committed = true;
    }

    private boolean deleted = false;

    @Override
    public String toString() {
        return "";
    }

    public CallState state = CallState.Init;
}
