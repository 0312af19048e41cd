/*
 * Holds the state of one conference request. The identity, kind and HTTP method are fixed at
 * construction. The body, retry counts, status, error, timing and header and value maps are filled
 * in as the request goes on. The copy constructor makes a new request for the same target with
 * fresh per-attempt state.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable record of one conference request. Only id, kind and httpMethod are fixed.
 */
public final class ConferenceInfo {
    public final String id;
    public final RequestType kind;
    public final RequestTypes.HttpMethod httpMethod;

    public String body;
    public String displayName;
    /**
     * Both retry counts start at -1, as do the start and end times below, so an unset value can be
     * told apart from zero.
     */
    public int failRetries = -1;
    public int successRetries = -1;
    public String statusText = "";

    public boolean readResponseHeaders = false;
    public boolean audioEnabled = false;
    public String address;

    public String error = null;

    public long startedAt = -1;
    public long endedAt = -1;

    public Map<String, List<String>> responseHeaders;

    public HashMap<String, String> attributes = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();

    public ContentValues values = new ContentValues();
    public ContentValues headers = new ContentValues();


    /**
     * Copies only the identity, response-header, audio and address fields; state, times, maps and content
     * values start fresh.
     */
    public ConferenceInfo(ConferenceInfo other) {
        this.kind = other.kind;
        this.id = other.id;
        this.httpMethod = other.httpMethod;
        this.readResponseHeaders = other.readResponseHeaders;
        this.audioEnabled = other.audioEnabled;
        this.address = other.address;
    }

    public ConferenceInfo(String id, RequestType kind, RequestTypes.HttpMethod httpMethod, String address) {
        this.kind = kind;
        this.id = id;

        this.httpMethod = httpMethod;
        this.address = address;
    }

    /**
     * True when address is null or has zero length, since TextUtils.isEmpty checks both.
     */
    public boolean hasNoAddress() {
        return TextUtils.isEmpty(address);
    }

    @Override
    public String toString() {
        return "";
    }
}
