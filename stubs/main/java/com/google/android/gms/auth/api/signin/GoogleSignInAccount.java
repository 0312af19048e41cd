package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account (see GoogleSignIn, which never returns
 * one here): only its e-mail is read.
 */
public class GoogleSignInAccount {
    public String getEmail() {
        return null;
    }
}
