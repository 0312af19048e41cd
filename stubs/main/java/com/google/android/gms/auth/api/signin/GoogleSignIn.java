package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for Google Play services' sign-in (not served from Maven Central): no Google account
 * is ever signed in on this host, so CalendarSync falls back to the device calendars.
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
