/*
 * Group roles, where get parses a code: "0" gives owner, "1" gives moderator, and anything else,
 * including null or "2", gives participant.
 */
package com.pelvino.tritonsdk;

public enum MOCA_GROUP_ROLE {
    MOCA_GROUP_ROLE_OWNER,
    MOCA_GROUP_ROLE_MODERATOR,
    MOCA_GROUP_ROLE_PARTICIPANT;

    public static MOCA_GROUP_ROLE get(String s) {
        switch (s == null ? "" : s) {
            case "0":
                return MOCA_GROUP_ROLE_OWNER;
            case "1":
                return MOCA_GROUP_ROLE_MODERATOR;
        }
        return MOCA_GROUP_ROLE_PARTICIPANT;
    }
}
