package com.pelvino.tritonsdk;

/**
 * Connection and feature state of the engine session, read through MocaImpl.networkState.
 */
public class FeatureSettings {
    public boolean connected;
    public boolean loggedIn;
    public boolean restLoggedIn;
    /**
     * Kept as the opposite of connected by MocaImpl.updateConnection.
     */
    public boolean disconnected;
    public boolean forceUpdate;
    public boolean disabled;
    public boolean suspended;
    public boolean certFailed;
    public boolean licenseExpired;
    public boolean registered;
    public boolean reconnecting;
    public int retryCount;
}
