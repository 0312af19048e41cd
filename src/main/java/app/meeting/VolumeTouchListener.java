/*
 * Touch handler for the media viewer's video surface that turns gestures into playback and volume
 * actions through the shared MediaViewerFragment fields. A down event stores its time and
 * position, and a short press shows the controls on release. A second down soon after a release,
 * while playing, pauses for a seek and resumes. Vertical drags near the starting column step the
 * music stream volume. Down and up reschedule the 2-second auto-hide of the controls; move events
 * do not.
 */
package app.meeting;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

public class VolumeTouchListener implements View.OnTouchListener {

    public final MediaViewerFragment controller;

    public VolumeTouchListener(MediaViewerFragment mediaViewerFragment) {
        this.controller = mediaViewerFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down time is compared with the last up time (pendingPosition) to spot a
                // second tap within 200 ms.
                this.controller.pendingTimestamp = System.currentTimeMillis();
                if (this.controller.pendingTimestamp - this.controller.pendingPosition <= 200 && this.controller.videoController.isPlaying()) {
                    if (this.controller.currentPosition == -1) {
                        this.controller.currentPosition = this.controller.preparePlayback.getWidth();
                    }
                    // Between pause and resume, the current player position goes into
                    // savedPosition and seekPending is flagged.
                    this.controller.pauseForSeek();
                    this.controller.videoController.savedPosition = this.controller.videoController.mediaPlayer.getCurrentPosition();
                    this.controller.videoController.seekPending = true;
                    if (this.controller.videoController.isPlaying()) {
                        this.controller.resumePlayback();
                    }
                }
                // Touch-down x and y become the reference point that move events compare against.
                this.controller.pendingSeekMs = (int) event.getX();
                this.controller.lastIndex = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                this.controller.pendingPosition = System.currentTimeMillis();
                // A press shorter than 200 ms counts as a tap and shows the controls.
                if (this.controller.pendingPosition - this.controller.pendingTimestamp < 200) {
                    this.controller.toggleControls(true);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.controller.pendingVolume = (int) event.getX();
                this.controller.pendingBrightness = (int) event.getY();
                // A vertical drag near the touch-down column raises (up) or lowers (down) the volume
                if (this.controller.pendingBrightness < this.controller.lastIndex - 10 &&
                        this.controller.pendingVolume > this.controller.pendingSeekMs - 10 && this.controller.pendingVolume < this.controller.pendingSeekMs + 10) {
                    this.controller.isFileSelectMode = true;
                    this.controller.isFolderSelectMode = true;
                    this.controller.videoController.toggleVolumeBar(View.VISIBLE);
                } else if (this.controller.pendingBrightness > this.controller.lastIndex + 10 &&
                        this.controller.pendingVolume > this.controller.pendingSeekMs - 10 && this.controller.pendingVolume < this.controller.pendingSeekMs + 10) {
                    this.controller.isFolderSelectMode = false;
                    this.controller.isFileSelectMode = true;
                    this.controller.videoController.toggleVolumeBar(View.VISIBLE);
                } else {
                    // Any other move, such as sideways drift, stops volume stepping for this
                    // event.
                    this.controller.isFileSelectMode = false;
                }
                if (this.controller.isFileSelectMode) {
                    if (this.controller.isFolderSelectMode) {
                        if (this.controller.currentVolume < this.controller.maxVolume) {
                            // Counter throttle: when the counter reaches 3 it resets to 0 and is
                            // then bumped to 1, so after the first step the volume rises once
                            // every three qualifying move events, capped at maxVolume.
                            if (this.controller.pendingProgress == 3) {
                                this.controller.currentVolume = this.controller.currentVolume + 1;
                                this.controller.pendingProgress = 0;
                            }
                            this.controller.pendingProgress = this.controller.pendingProgress + 1;
                        }
                    } else if (this.controller.currentVolume > 0) {
                        // Lowering mirrors raising with its own counter and stops at 0.
                        if (this.controller.pendingDuration == 3) {
                            this.controller.currentVolume = this.controller.currentVolume - 1;
                            this.controller.pendingDuration = 0;
                        }
                        this.controller.pendingDuration = this.controller.pendingDuration + 1;
                    }
                    this.controller.videoController.volumeBar.setProgress(this.controller.currentVolume);
                    // Flags of 0 set the stream volume without showing the system volume UI or
                    // playing a sound.
                    this.controller.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.controller.currentVolume, 0);
                }
                // Move returns here, so dragging never reschedules the hide timer.
                return true;
            default:
                return true;
        }
        // Restarts the auto-hide: any pending hide is removed before a new one is posted 2000 ms
        // out.
        this.controller.uiHandler.removeCallbacks(this.controller.hideControlsRunnable);
        this.controller.uiHandler.postDelayed(this.controller.hideControlsRunnable, 2000);
        return true;
    }
}
