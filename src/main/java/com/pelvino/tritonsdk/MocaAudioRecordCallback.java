/*
 * Native entry that receives each recorded frame with a played frame.
 */
package com.pelvino.tritonsdk;

public final class MocaAudioRecordCallback
{
	public static native void recordCallback(byte[] buffer, byte[] playBuffer, int byteCount, int recordMode);
}
