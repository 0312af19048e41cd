package com.pelvino.tritonsdk;

/**
 * Receives the outcome of each HTTP request the RequestQueue runs.
 */
public interface CallStatusListener {
    /**
     * request is the request that was run, so the listener can match the outcome to it.
     */
    void onStatusChanged(ConferenceInfo request, boolean isSuccess, int statusCode, String message, String response);
}
