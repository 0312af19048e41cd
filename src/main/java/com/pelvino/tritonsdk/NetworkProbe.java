/*
 * Gathers the active network's type name, the first IPv4 address that isn't a loopback, and the
 * telephony operator name into the public info object. Nothing is filled until detectNetwork runs.
 * Before that, info holds empty strings and isConnected is false. A later call that finds no
 * active network returns false and leaves info holding the previous values. The static
 * getActiveNetworkExtraInfo uses the same active-network lookup without needing an instance.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads the device's active network (address, type and operator) for the device details sent with
 * register and login.
 */
public final class NetworkProbe {

    /**
     * Every field starts as an empty string, so a reader never sees null, even when detection
     * fails or a value can't be read.
     */
    public static class NetworkDetails {
        public String address = "";
        public String type = "";
        public String networkOperatorName = "";
    }

    public final NetworkDetails info = new NetworkDetails();
    private final Context context;
    /**
     * Written only by detectNetwork. It is false until that runs and false again when no active
     * network is found.
     */
    private boolean connected;

    public NetworkProbe(Context context) {
        this.context = context;
    }

    /** Fills info from the active network; false when there is none. */
    public boolean detectNetwork() {
        NetworkInfo active = activeNetwork(context);
        // There is no active network here (null context, no connectivity service, or none active),
        // but info isn't cleared, so it keeps any earlier values.
        if (active == null) {
            connected = false;
            return false;
        }
        // The method returns true even when the active network isn't connected; the flag is what
        // records whether it is.
        connected = active.isConnected();
        info.type = active.getTypeName() == null ? "" : active.getTypeName();
        info.address = localAddress();
        // Any exception while reading the operator is swallowed, so the operator name keeps its
        // earlier value and detection still returns true.
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null && telephony.getNetworkOperatorName() != null) {
                info.networkOperatorName = telephony.getNetworkOperatorName();
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Extra text of the active network (such as the access point name), or null. */
    public static String getActiveNetworkExtraInfo(Context context) {
        NetworkInfo active = activeNetwork(context);
        return active == null ? null : active.getExtraInfo();
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** The first IPv4 address that isn't a loopback, or "". */
    private static String localAddress() {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first match
            // wins. If getNetworkInterfaces returns null, Collections.list throws
            // NullPointerException, which is caught and gives "".
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
