/*
 * Plain mutable record of one call's identity and media state, with hold, mute and video states
 * kept as strings rather than typed values.
 */
package com.pelvino.tritonsdk;

public class MOCA_CALL_INFO {
    public String contactNo;
    public String id;
    public boolean isVideo;
    public String holdState;
    public String muteState;
    public String videoPauseState;
    public String state;
    public boolean isConference;
    public String addRemoveVideo;

    @Override
    public String toString() {
        return "";
    }
}
