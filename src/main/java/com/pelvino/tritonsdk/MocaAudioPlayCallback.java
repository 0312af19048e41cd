/*
 * Exposes one static native method that hands local and remote audio buffers to native code.
 */
package com.pelvino.tritonsdk;

public final class MocaAudioPlayCallback {
    public static native void playCallback(byte[] localAudioBuffer, int nSamples, byte[] remoteAudioBuffer, int nSamples2 );
}
