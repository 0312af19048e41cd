/*
 * Plays 16-bit mono PCM through an AudioTrack in 20 ms frames that native code fills, and keeps
 * each played frame for the recorder to collect. Open sizes the frame and the track buffer.
 * StartPlayStream starts two threads: PlaybackFeeder queues one frame from
 * MocaAudioPlayCallback.playCallback into pendingChunks every 20 ms, and PlaybackWriter writes a
 * full buffer of those frames to the track and moves them to readyChunks. getPlayBuffer hands
 * readyChunks out one frame at a time. Both threads exit when stopped is set or playGeneration
 * changes.
 */
package com.pelvino.tritonsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class MocaAudioPlayerImpl extends MocaAudioPlayer {

	public MocaAudioPlayerImpl() {

	}

	private AudioTrack audioTrack = null;

	private final static String TAG = "MocaAudioPlayerImpl";
	private byte[] buffer = null;
	private List<byte[]> pendingChunks;
	private ReentrantLock pendingLock;
	/**
	 * Frames already written to the track, oldest first, waiting for getPlayBuffer; guarded by
	 * readyLock, as pendingChunks is by pendingLock.
	 */
	private List<byte[]> readyChunks;
	private ReentrantLock readyLock;
	private boolean stopped = false;

	private int bufferSize = 0;
	private int frameSize = 640;
	private int frameCount = 0;
	private byte[] silence;
	private int playCount = 0;
	private volatile int playGeneration = 0;

	public class PlaybackFeeder implements Runnable {
		/**
		 * Captured at construction, which StartPlayStream does after bumping playGeneration, so
		 * threads from an older start see a mismatch and exit.
		 */
		private final int generation = playGeneration;

		private PlaybackFeeder() {
		}

		@Override
		public void run() {
			int loop = 0;
			long startTime = System.currentTimeMillis();
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				while (!stopped && generation == playGeneration) {
					loop++;
					byte[] chunk = new byte[frameSize];
					MocaAudioPlayCallback.playCallback(chunk, frameSize, new byte[20], 0);
					pendingLock.lock();
					pendingChunks.add(chunk);
					pendingLock.unlock();
					// Sync to rate of packets being played
					long timeTaken = System.currentTimeMillis() - startTime;
					// Frame n is due n*20 ms after start: if loop 5 ends at 85 ms it sleeps 15 ms,
					// and if it runs late it skips the sleep to catch up.
					long timeSource = (loop * 20);
					if (timeSource > timeTaken) {
						long sleep = timeSource - timeTaken;
						if (sleep > 0) {
							Thread.sleep(sleep);
						}
					}
				}
			} catch (Exception e) {
				stopped = true;
			}
		}
	}

	public class PlaybackWriter implements Runnable {
		private final int generation = playGeneration;

		private PlaybackWriter() {
		}

		@Override
		public void run() {
			try {
				while (!stopped && generation == playGeneration) {
					pendingLock.lock();
					readyLock.lock();
					// bufferSize / frameSize is the frames per buffer, e.g. 1920 / 640 = 3, so the
					// writer waits for three pending frames; until then it plays silence and
					// queues as many zero frames as ready, so getPlayBuffer still gets one frame
					// per frame played.
					if (pendingChunks.isEmpty() || (pendingChunks.size() < (bufferSize / frameSize))) {
						// not enough data yet, queue silent chunks as ready and play silence
						pendingLock.unlock();
						for (int i = 0; i < buffer.length; i += frameSize) {
							byte[] c = new byte[frameSize];
							readyChunks.add(c);
						}
						readyLock.unlock();
						audioTrack.write(silence, 0, buffer.length);
						frameCount++;
						continue;
					}
					// have enough, copy data to ready
					for (int i = 0; i < buffer.length; i += frameSize) {
						// move chunk from pending into the play buffer and the ready list
						byte[] ofChunk = pendingChunks.remove(0);
						// Each chunk is frameSize long and buffer length is a multiple of
						// frameSize, so every copy fits its slot.
						System.arraycopy(ofChunk, 0, buffer, i, ofChunk.length);
						readyChunks.add(ofChunk);
					}
					pendingLock.unlock();
					readyLock.unlock();
					audioTrack.write(buffer, 0, buffer.length);
				}
			} catch (Exception e) {
				stopped = true;
				audioTrack.stop();
				pendingLock.lock();
				pendingChunks.clear();
				pendingLock.unlock();
				readyLock.lock();
				readyChunks.clear();
				readyLock.unlock();
			}
		}
	}

	@Override
	public void Open(int channel, int btime, int rate, int bfource, int type, int format) {
		int minSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Bytes in 20 ms of 16-bit mono: at 16000 Hz, 320 samples * 2 = 640.
		int interSize = (rate * 20 / 1000) * 2;
		frameSize = interSize;
		int rem = (minSize % frameSize);
		if (rem == 0) {
			// minSize is multiple of frame size
			bufferSize = minSize;
		} else {
			// Rounds up to whole frames: a minSize of 1500 with 640-byte frames leaves 220, so
			// bufferSize = 1500 + 420 = 1920.
			bufferSize = minSize + (frameSize - rem);
		}
		frameCount = 0;

		try {
			// Puts the track in the recorder's audio session; a session id of 0 asks AudioTrack to
			// generate a new one.
			int sessionId = MocaAudioRecorderImpl.getSessionId();
			if (sessionId == -1) // no recorder session yet, let the system generate one
				sessionId = 0;

			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM, sessionId);
			pendingChunks = new ArrayList<byte[]>();
			readyChunks = new ArrayList<byte[]>();
			pendingLock = new ReentrantLock(true);
			readyLock = new ReentrantLock(true);
			stopped = false;
		} catch (Exception e) {
		}

		buffer = new byte[bufferSize];
		Arrays.fill(buffer, (byte) 0);
		silence = new byte[bufferSize];
	}

	@Override
	public void StartPlayStream() {
		try {
			// Only the first call after StopPlayer starts threads, since StopPlayer resets
			// playCount to 0.
			playCount++;
			// allow only one play proc
			if (playCount > 1)
				return;
			audioTrack.play();
			stopped = false;
			playGeneration++;
			pendingLock.lock();
			pendingChunks.clear();
			pendingLock.unlock();
			readyLock.lock();
			readyChunks.clear();
			readyLock.unlock();
			new Thread(new PlaybackFeeder()).start();
			new Thread(new PlaybackWriter()).start();
		} catch (Exception e) {

		}
	}

	@Override
	public void StopPlayer() {
		try {
			playCount = 0;
			frameCount = 0;
			// Both threads see stopped on their next loop check and exit; clearing the queues
			// drops frames not yet played or collected.
			stopped = true;
			audioTrack.stop();
			pendingLock.lock();
			pendingChunks.clear();
			pendingLock.unlock();
			readyLock.lock();
			readyChunks.clear();
			readyLock.unlock();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the oldest played frame into cbuffer, which needs at least frameSize bytes, and
	 * returns frameSize; with nothing ready it returns -1 and leaves cbuffer untouched.
	 */
	public int getPlayBuffer(byte[] cbuffer) {
		int ret = -1;
		readyLock.lock();
		if (!readyChunks.isEmpty()) {
			byte[] temp = readyChunks.remove(0);
			System.arraycopy(temp, 0, cbuffer, 0, frameSize);
			ret = frameSize;
		}
		readyLock.unlock();
		return ret;
	}

}
