/*
 * Abstract recorder contract: open with audio settings, start streaming, then stop.
 */
package com.pelvino.tritonsdk;

public abstract class MocaAudioRecorder {

	public abstract void Open(int bres, int btime, int rate, int bfource, int type, int format);

	public abstract void StartRecordStream();

	public abstract void StopRecorder();

}
