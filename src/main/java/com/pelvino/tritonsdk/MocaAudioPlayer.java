/*
 * Abstract audio player: subclasses open a stream with format and buffer parameters, then start
 * and stop playback.
 */
package com.pelvino.tritonsdk;

public abstract class MocaAudioPlayer {
    abstract public void Open(int sampleRate, int channels, int bits, int bufferSize, int audioManagerFramesPerBurst, int callbackState);
    abstract public void StartPlayStream();
    abstract public void StopPlayer();
}
