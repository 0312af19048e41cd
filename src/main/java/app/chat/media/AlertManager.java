/*
 * Plays alert sounds and handles the matching vibration for the app's chat alerts, through one
 * shared instance from getInstance. playSound wraps each request in a SoundPlayer, adds it to the
 * players list and lets routeAudio decide from the ringer mode whether it plays or vibrates.
 * stopSound stops and removes players by channel key and type, then restarts vibration if a
 * remaining player still asks for it. Every change to players happens inside
 * synchronized(players), and all vibration goes through one Handler that queues vibrateTask.
 */
package app.chat.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import app.meeting.ChatManager;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;

public class AlertManager {

  /**
   * Reads the ringer mode from the system audio service reached through MainActivity.instance,
   * which must already be set.
   */
  public int getRingerMode2() {

    AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);

    return audioManager.getRingerMode();
  }

  /**
   * The key is matched exactly against channel and the type ignoring case; a type containing "all"
   * stops every sound on that channel whatever its type.
   */
  public void stopSound(String key, String type) {

    synchronized (players) {

      if (players.size() > 0) {

        // unless "all" is requested, stop only the first sound with the given key and type
        if (!type.contains("all")) {

          for (SoundPlayer soundPlayer : players) {
            if (soundPlayer.channel.equals(key) && soundPlayer.soundType.equalsIgnoreCase(type)) {
              soundPlayer.stop();

              // Removing inside the for-each is only valid because the break follows at once;
              // going on with the loop would throw ConcurrentModificationException.
              players.remove(soundPlayer);

              break;
            }
          }
        }

        else {

          // iterate in reverse so removals don't shift entries not yet visited
          for (int i = players.size() - 1; i >= 0; --i) {
            SoundPlayer soundPlayer = players.get(i);
            if (soundPlayer.channel.equals(key)) {

              soundPlayer.stop();

              players.remove(soundPlayer);
            }
          }
        }
      }
    }

    // Pending pulses are cancelled first, so vibration goes on only if a remaining sound asks for
    // it below.
    handler.removeCallbacks(vibrateTask);

    // An empty type never equals "lobby", so only the vibrator and the ringer checks in
    // shouldVibrate apply here.
    if (players.size() > 0 && shouldVibrate("")) {

      synchronized (players) {

        for (SoundPlayer player : players) {

          if (player.vibrateOnRing) {
            startVibration();
            return;
          }
        }
      }
    }
  }

  /**
   * One 2000 ms pulse; startVibration queues it several times to make a repeating pattern.
   */
  public Runnable vibrateTask = new Runnable() {
    @Override
    public void run() {

      Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(2000);
    }
  };

  /**
   * Builds the shared instance on the first call and returns that same object afterwards.
   */
  public static AlertManager getInstance() {
    if (instance == null) {
      instance = new AlertManager();
    }

    return instance;
  }

  /**
   * The player stays in players even if routeAudio does not start it, as in silent mode, so a
   * later stopSound can still find and remove it.
   */
  public void playSound(String key, String type, boolean speakerphone, int resourceId, String path) {

    SoundPlayer sound = new SoundPlayer(key, type, resourceId, path);

    synchronized (players) {

      players.add(sound);
    }

    routeAudio(sound, type, speakerphone);
  }

  /**
   * Normal mode plays the sound, vibrate mode only vibrates, silent mode does neither, and a null
   * player is ignored.
   */
  public final void routeAudio(SoundPlayer soundPlayer, String type, boolean speakerphone) {

    if (soundPlayer != null) {

      int currentRingerMode = getRingerMode2();

      switch (currentRingerMode) {
      case AudioManager.RINGER_MODE_NORMAL: {

        // Clearing the flag keeps stopSound from restarting vibration because of a sound that is
        // audible.
        soundPlayer.vibrateOnRing = false;
        soundPlayer.start();

        if (!ChatManager.getInstance().hasOngoingCall()) {
          // Speakerphone follows the speakerphone argument, and only when no call is ongoing.
          Moca.instance().setSpeakerphoneOn(speakerphone);
        }

        break;
      }
      case AudioManager.RINGER_MODE_VIBRATE: {

        // vibrateOnRing starts true in SoundPlayer, so a new sound vibrates here unless
        // shouldVibrate(type) refuses or speakerphone was requested.
        if (soundPlayer.vibrateOnRing && shouldVibrate(type) && !speakerphone) {
          startVibration();
        }
        break;
      }
      case AudioManager.RINGER_MODE_SILENT: {

        break;
      }
      }
    }
  }

  /**
   * Queues ten pulses at 0, 3000, up to 27000 ms, about 30 s in all; old pulses are removed first
   * so repeated calls do not stack.
   */
  public final void startVibration() {

    handler.removeCallbacks(vibrateTask);
    if (shouldVibrate("")) {
      for (int i = 0; i < 10; i++) {
        handler.postDelayed(vibrateTask, i * 3000);
      }
    }
  }

  /**
   * Returns false with no vibrator or for type "lobby". Otherwise vibrate mode gives true, silent
   * gives false, and normal follows the system "vibrate_when_ringing" setting, which counts as off
   * when it is missing (default 0).
   */
  public static boolean shouldVibrate(String type) {

    boolean doVibrate = true;

    Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);

    if (vibrator != null && vibrator.hasVibrator()) {

      if (type.equalsIgnoreCase("lobby")) {
        doVibrate = false;
      }
      else {

        AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);

        int ringMode = audioManager.getRingerMode();

        switch (ringMode) {
        case AudioManager.RINGER_MODE_VIBRATE:
          doVibrate = true;
          break;
        case AudioManager.RINGER_MODE_SILENT:
          doVibrate = false;
          break;
        case AudioManager.RINGER_MODE_NORMAL:
          doVibrate = Settings.System.getInt(MainActivity.instance.getApplicationContext().getContentResolver(), "vibrate_when_ringing", 0) == 1;
          break;
        }
      }
    }
    else
      doVibrate = false;

    return doVibrate;
  }

  /**
   * Sounds started by playSound and not yet stopped; lock on this list for any access.
   */
  public final ArrayList<SoundPlayer> players = new ArrayList<>();

  public static AlertManager instance;

  /**
   * new Handler() binds to the looper of the thread that builds the manager and throws if that
   * thread has none.
   */
  public Handler handler = new Handler();
}
