package com.pelvino.tritonsdk;

/**
 * isSelf compares this device against the logged-in account's sessionId (udid). when records the local
 * creation time.
 */
public class MOCA_DEVICE_INFO {
    public String id = "";
    public String deviceKey = "";
    public boolean isSelf = false;
    public String name = "";
    public long when = -1;

    public MOCA_DEVICE_INFO(String id, String deviceKey, String deviceName) {
        this.id = id;
        this.deviceKey = deviceKey;
        this.name = deviceName;
        // Requires MocaImpl.account and its sessionId to be non-null.
        this.isSelf = MocaImpl.account.sessionId.equals(deviceKey);
        this.when = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "";
    }
}
