/*
 * Plays one alert sound, named by channel and type, from a file path when one is given or else
 * from a resource id. start creates the MediaPlayer and hooks up completion and error handling. If
 * stopDelay is set, start also schedules stopTask. stop clears looping, releases the player and
 * turns the speakerphone off when no other audio is in use.
 */
package app.chat.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.Moca;

import java.io.File;

public class SoundPlayer {

  public String channel;
  public String soundType;
  public boolean looping = true;
  public boolean ended = false;
  public boolean vibrateOnRing = true;
  public int stopDelay;
  public String filePath;
  public boolean finished = false;

  public SoundPlayer(String channel, String soundType, int resId, String filePath) {

    this.channel = channel;
    this.soundType = soundType;
    this.ended = false;
    this.resId = resId;
    this.filePath = filePath;
  }

  public boolean start() {

    try {

      // A non-empty file path wins over resId; a missing or zero-length file, or resId -1 with no
      // path, returns false without playing.
      if (!TextUtils.isEmpty(filePath)) {

        File file = new File(filePath);

        if (!file.exists() ||
            file.length() == 0) {

          return false;
        }

        player = MediaPlayer.create(MainActivity.instance, Uri.parse(filePath));
      }
      else {
        if (resId == -1)
          return false;

        player = MediaPlayer.create(MainActivity.instance, resId);
      }

      // For "callend" the speakerphone is turned on only when MeetingUtils.audioMode is 0.
      if (!TextUtils.isEmpty(soundType) && soundType.equals("callend")) {
        Moca.instance().setSpeakerphoneOn(MeetingUtils.audioMode == 0);
      }

      player.start();
      player.setLooping(looping);

      finished = false;

      player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

          handler.removeCallbacks(stopTask);

          return false;
        }
      });

      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          if (mp != null) {
            // The finished player is released before start() may build a fresh one for the next
            // loop.
            mp.release();
          }

          if (looping) {
            start();
          }
          else {

            // finished tells stop that this player is already released, so it is not released
            // twice.
            finished = true;
            handler.removeCallbacks(stopTask);

            if (soundType.equalsIgnoreCase("chat")) {
              MainActivity.instance.setSpeakerMode(false);
            }
          }
        }
      });

      // The delay is in milliseconds; zero or less means the sound plays until stop is called.
      if (stopDelay > 0) {
        handler.postDelayed(stopTask, stopDelay);
      }

      return true;
    }
    catch (Exception e) {
    }

    return false;
  }

  public void stop() {

    try {
      // Clearing looping first means a completion that arrives during or after stop will not
      // restart the sound.
      looping = false;

      if (finished) {
        return;
      }

      if (player != null) {
        if (player.isPlaying()) {
          player.stop();
        }

        player.release();
      }

      handler.removeCallbacks(stopTask);

      // The speakerphone goes off only if AudioRouteUtil.isAudioInUse(false) reports no audio
      // still in use.
      if (!AudioRouteUtil.isAudioInUse(false)) {

        Moca.instance().setSpeakerphoneOn(false);
      }
    }
    catch (Exception e) {
    }
  }

  public Runnable stopTask = new Runnable() {
    @Override
    public void run() {

      stop();
    }
  };

  public MediaPlayer player;
  public int resId;
  public Handler handler = new Handler();
}
