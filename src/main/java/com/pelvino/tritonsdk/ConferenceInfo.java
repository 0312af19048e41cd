package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable record of one conference request. Only id, kind and listener are fixed.
 */
public final class ConferenceInfo {
    public final String id;
    public final RequestType kind;
    public final RequestTypes.HttpMethod listener;

    public String confId;
    public String displayName;
    public int state = -1;
    public int mode = -1;
    public String statusText = "";

    public boolean muted = false;
    public boolean audioEnabled = false;
    public String address;

    public String error = null;

    public long startedAt = -1;
    public long endedAt = -1;

    public Map<String, List<String>> userLists;

    public HashMap<String, String> attributes = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();

    public ContentValues values = new ContentValues();
    public ContentValues dirtyValues = new ContentValues();


    /**
     * Copies only the identity, mute, audio and address fields; state, times, maps and content
     * values start fresh.
     */
    public ConferenceInfo(ConferenceInfo other) {
        this.kind = other.kind;
        this.id = other.id;
        this.listener = other.listener;
        this.muted = other.muted;
        this.audioEnabled = other.audioEnabled;
        this.address = other.address;
    }

    public ConferenceInfo(String id, RequestType kind, RequestTypes.HttpMethod listener, String address) {
        this.kind = kind;
        this.id = id;

        this.listener = listener;
        this.address = address;
    }

    /**
     * True for a null or empty address.
     */
    public boolean hasNoAddress() {
        return TextUtils.isEmpty(address);
    }

    @Override
    public String toString() {
        return "";
    }
}
