/*
 * Presence values, with a lookup that turns a server string into one of the four constants.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.Locale;

public enum MOCA_USER_PRESENCE
{
    Online, Offline, Away, Busy;

    /**
     * Empty or null input returns defaultPresence. Otherwise the string is lowercased in the
     * default locale and matched exactly: "Away" gives Away. Unknown text such as "dnd", or any
     * exception, also returns defaultPresence.
     */
    public static MOCA_USER_PRESENCE getPresence(String presenceStr, MOCA_USER_PRESENCE defaultPresence)
    {
        if (TextUtils.isEmpty(presenceStr)) { return defaultPresence; }
        try
        {
            presenceStr = presenceStr.toLowerCase(Locale.getDefault());
            switch (presenceStr)
            {
                case "online":
                    return Online;
                case "offline":
                    return Offline;
                case "away":
                    return Away;
                case "busy":
                    return Busy;
                default:
                    break;
            }
        } catch (Exception ignored) { }
        return defaultPresence;
    }
}
