/*
 * Plain holder that pairs a conference id with a party and an action string.
 */
package com.pelvino.tritonsdk;

public class MOCA_CONF_PARTY_INFO {
    public String confId;
    public String action;
    public String party;

    @Override
    public String toString() {
        return "";
    }
}
