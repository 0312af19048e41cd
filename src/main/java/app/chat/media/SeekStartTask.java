/*
 * The delayed second half of an AudioPlayer seek. It moves the paused player to the target
 * position in milliseconds, restarts it, sets the seek bar in seconds and resumes progress updates
 * after one second. It reads the owner's player when it runs, so that player must still be
 * non-null.
 */
package app.chat.media;

public class SeekStartTask implements Runnable{
    public final AudioPlayer owner;
    public final int position;

    public SeekStartTask(AudioPlayer audioPlayer, int position) {
        owner = audioPlayer;
        this.position = position;
    }

    @Override
    public void run() {
        owner.player.seekTo(position);

        MeetingUtils.enableSpeakerIfNeeded();

        owner.player.start();
        owner.seekBar.setProgress(position / 1000);
        int duration = owner.player.getDuration() / 1000;
        owner.seekBar.setMax(duration);
        owner.handler.removeCallbacks(owner.progressUpdater);
        owner.handler.postDelayed(owner.progressUpdater, 1000);
        owner.player.setOnCompletionListener(owner);
    }
}
