/*
 * Read-only media quality event for a call. The constructor stores the kind, call id, event and
 * integer data, and derives the audio and video flags from the kind, case-insensitively. what must
 * be non-null, and a kind other than audio or video leaves both flags false.
 */
package com.pelvino.tritonsdk;

public class MOCA_MEDIA_QUALITY_INFO {
    private String what = "";
    private String callId = "";
    private String event = "";
    private int data = -1;
    private boolean audio = false;
    private boolean video = false;

    public MOCA_MEDIA_QUALITY_INFO(String what, String callId, String event, int data) {
        this.what = what;
        this.callId = callId;
        this.event = event;
        this.data = data;
        this.audio = what.equalsIgnoreCase("audio");
        this.video = what.equalsIgnoreCase("video");
    }

    public String getCallId() {
        return callId;
    }

    public int getData() {
        return data;
    }

    public String getEvent() {
        return event;
    }

    public String getWhat() {
        return what;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isVideo() {
        return video;
    }

    @Override
    public String toString() {
        return "";
    }
}
