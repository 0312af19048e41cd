/*
 * Receives MediaRecorder info events for VoiceRecorderDialog's recorder; each event is ignored.
 */
package app.chat.media;

import android.media.MediaRecorder;

public class RecorderInfoListener implements android.media.MediaRecorder.OnInfoListener {

    public RecorderInfoListener(VoiceRecorderDialog dialog) {
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }

}
