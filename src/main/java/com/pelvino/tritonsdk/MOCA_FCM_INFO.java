/*
 * Plain mutable holder for one event between two contact numbers, with its grouping ids, type,
 * status, read flag, time and raw string payload.
 */
package com.pelvino.tritonsdk;

public class MOCA_FCM_INFO {
    public String fromContactNo;
    public String toContactNo;
    public String gid;
    public String sessionId;
    public String type;
    public String userActionStatus;
    public boolean markedAsRead;
    public long when;
    public String payload;

    @Override
    public String toString() {
        return "";
    }
}
