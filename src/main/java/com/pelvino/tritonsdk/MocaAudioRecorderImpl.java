/*
 * Captures 16-bit mono microphone audio in 640-byte frames and passes each one, with a frame the
 * player has played, to native code through MocaAudioRecordCallback.recordCallback. Open builds
 * the AudioRecord, enables echo cancelling and noise suppression when the device offers them, and
 * publishes the session id that MocaAudioPlayerImpl reads. StartRecordStream starts two threads:
 * RecordReader reads the recorder and queues frames in pendingFrames, and RecordProcessor takes
 * one frame every 20 ms and pairs it with player.getPlayBuffer. Both threads exit when stopped is
 * set or recordGeneration changes.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class MocaAudioRecorderImpl extends MocaAudioRecorder {

	public MocaAudioRecorderImpl(Context TempContext, MocaAudioPlayerImpl Tempplayer) {
		context = TempContext;
		player = Tempplayer;
	}

	private final Context context;
	private final MocaAudioPlayerImpl player;
	public AudioRecord mRecorder = null;

	private static final String TAG = "MocaAudioRecorderImpl";
	private byte[] readBuffer;
	private ReentrantLock pendingLock;
	private List<byte[]> pendingFrames;
	private boolean stopped;
	private volatile int recordGeneration = 0;

	/**
	 * new Handler() binds to the Looper of the constructing thread, so setCommunicationMode's work
	 * runs there and that thread needs a Looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means no audio mode has been saved.
	 */
	private int savedAudioMode = -1;

	public MocaCommon.Bounds mAudioInfo;

	/**
	 * Static so MocaAudioPlayerImpl can read it; -1 until Open builds a recorder.
	 */
	private static int sessionId = -1;
	private int recordMode;
	private long startTime = System.currentTimeMillis();
	private int retryCount = 0;
	/**
	 * Static, so starts are counted across all instances; StopRecorder resets it to 0.
	 */
	private static int activeStarts = 0;

	private final Runnable micBusyTask = new Runnable() {
		@Override
		public void run() {
			retryCount = 0;
			MocaImpl.logSdkEvent("Mic in use");
		}
	};

	public static int getSessionId() {
		return sessionId;
	}

	// Splits the recorded data into 640 byte frames for the processor
	public class RecordReader implements Runnable {
		/**
		 * Captured at construction, after StartRecordStream bumps recordGeneration, so readers
		 * from older starts exit.
		 */
		private final int generation = recordGeneration;

		private RecordReader() {
		}

		@Override
		public void run() {
			int bufCount = 0;
			try {
				while (!stopped && generation == recordGeneration) {
					bufCount = mRecorder.read(readBuffer, 0, readBuffer.length);
					if (bufCount > 0) {
						int iter = 0;
						// readBuffer length is a multiple of 640, so a 1920-byte read yields three
						// frames.
						for (int i = 0; i < bufCount; i += 640) {
							byte[] temp = new byte[640];
							System.arraycopy(readBuffer, i, temp, 0, 640);
							pendingLock.lock();
							pendingFrames.add(temp);
							pendingLock.unlock();
							++iter;
						}
						// Sleeps 18 ms per queued frame, e.g. 54 ms for three, a little under the
						// processor's 20 ms per frame.
						if (iter > 0)
                            Thread.sleep(18 * iter);
					}
				}
			} catch (Exception e) {
				stopped = true;
			}
		}
	}

	public class RecordProcessor implements Runnable {
		private final int generation = recordGeneration;

		private RecordProcessor() {
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			int loop = 0;
			long startTime = System.currentTimeMillis();
			byte[] record = null;
			int playBytes = -1;
			byte[] play = new byte[640];

			try {
				while (!stopped && generation == recordGeneration) {
					loop++;
					// Checked without the lock, then again under it; if the list emptied
					// meanwhile, the decrement cancels the next increment so the pacing count
					// stays put.
					if (!pendingFrames.isEmpty()) {
						pendingLock.lock();
						if (stopped) {
							pendingLock.unlock();
							return;
						}
						if (pendingFrames.isEmpty()) {
							pendingLock.unlock();
							--loop;
							continue;
						}

						record = pendingFrames.remove(0);
						pendingLock.unlock();

						if (record != null) {
							playBytes = player.getPlayBuffer(play);
							int iter = 0;
							// Keeps taking ready frames, up to three more with 3 ms pauses, so
							// play ends up holding the newest one taken; if none was ready, play
							// keeps its previous contents, zeros at first.
							while (playBytes > 0 && iter < 3) {
								Thread.sleep(3);
								playBytes = player.getPlayBuffer(play);
								++iter;
							}
							MocaAudioRecordCallback.recordCallback(record, play, 640, recordMode);
						}
					}
					long timeTaken = System.currentTimeMillis() - startTime;
					// Same pacing as the player's feeder: iteration n is due n*20 ms after start.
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

	@Override
	public void Open(int bres, int btime, int rate, int bfource, int type, int format) {
		try {
			// Kept so reopen can call Open again with the same arguments.
			mAudioInfo = new MocaCommon.Bounds(bres, btime, rate, bfource, type, format);
			int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// make sure buffer is multiple of the 640 byte frame size
			int rem = (minSize % 640);
			// A minimum of 1800 leaves 520, so minSize becomes 1920, three frames.
			if (rem != 0) minSize += (640 - rem);

			// the recorder gets 4x the read buffer size
			mRecorder = new AudioRecord(AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 4);

			// Published through getSessionId so the player's track joins this session.
			sessionId = mRecorder.getAudioSessionId();

			// create echo canceler
			if (AcousticEchoCanceler.isAvailable()) {
				AcousticEchoCanceler audioEchoCanceler = AcousticEchoCanceler.create(mRecorder.getAudioSessionId());
				if (audioEchoCanceler != null) {
					audioEchoCanceler.setEnabled(true);
				}
			}

			// create noise suppressor
			if (NoiseSuppressor.isAvailable()) {
				NoiseSuppressor audioNoiseSuppressor = NoiseSuppressor.create(mRecorder.getAudioSessionId());
				if (audioNoiseSuppressor != null) {
					audioNoiseSuppressor.setEnabled(true);
				}
			}

			setCommunicationMode(true);

			readBuffer = new byte[minSize];
			pendingFrames = new ArrayList<byte[]>();
			pendingLock = new ReentrantLock(true);
			stopped = false;
			recordMode = 0;
		} catch (Exception ex) {
		}
	}

	@Override
	public void StartRecordStream() {
		try {
			retryCount = 0;
			// Only the first call after StopRecorder goes on; later calls just bump the counter.
			activeStarts++;

			// allow only one running proc
			if (activeStarts > 1)
				return;

			setCommunicationMode(true);
			stopped = false;
			recordGeneration++;

			if (mRecorder != null) {
				// startRecording is skipped for a recorder that failed to initialize, though the
				// threads still start.
				if (mRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
					mRecorder.startRecording();
				}
			}

			// Drops frames left from an earlier run before the new threads start.
			pendingLock.lock();
			pendingFrames.clear();
			pendingLock.unlock();

			new Thread(new RecordReader()).start();
			new Thread(new RecordProcessor()).start();
		} catch (Exception e) {

		}
	}

	@Override
	public void StopRecorder() {
		try {
			retryCount = 0;
			activeStarts = 0;
			stopped = true;

			pendingLock.lock();
			pendingFrames.clear();
			pendingLock.unlock();

			if (mRecorder != null) {
				mRecorder.getState();
				mRecorder.stop();
			}

			// Cleared again to drop frames the reader queued while the recorder was stopping.
			pendingLock.lock();
			pendingFrames.clear();
			pendingLock.unlock();
		} catch (Exception e) {

		}
	}

	public void reopen() {
		// Retry getting hold of mic at new state
		if (mRecorder != null) {
			// Builds a new recorder from the saved arguments only when the current one failed to
			// initialize; Open also replaces sessionId.
			if (mRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
				Open(mAudioInfo.left, mAudioInfo.top, mAudioInfo.right, mAudioInfo.bottom, mAudioInfo.width, mAudioInfo.height);
			}
		}
	}

	// Switches the AudioManager to communication mode, or restores the saved mode
	public void setCommunicationMode(final boolean isRecording) {
			// On the handler's thread: for true, saves the current mode and switches to
			// MODE_IN_COMMUNICATION unless already in it; for false, restores the saved mode if
			// there is one.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AudioManager manager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
					if (isRecording) {
						int currentMode = manager.getMode();
						if (currentMode != android.media.AudioManager.MODE_IN_COMMUNICATION) {
							savedAudioMode = currentMode;
							manager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
						}
					} else {
						if (savedAudioMode != -1)
							manager.setMode(savedAudioMode);
					}
				}
			});
	}

}
