/*
 * Plays the video at the URI in the "buddy_intent" extra. On API 26 and above it enters
 * picture-in-picture at 16:9, both on creation and when the user leaves the activity. Changes in
 * picture-in-picture mode are passed to the listener held by PipState. Pressing back closes the
 * PipWindow, passes the back press to MainActivity and finishes this activity.
 */
package com.pelvino.nirvana;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.meeting.PipErrorListener;
import app.chat.media.ToastUtils;

import com.pelvino.tritonsdk.Moca;

public class PicInPicActivity extends AppCompatActivity {
    public VideoView videoView;

    @Override
    public void onBackPressed() {
        // The window is closed first, then MainActivity handles back, and only then does this
        // activity finish.
        PipWindow.close();
        MainActivity.instance.onBackPressed();
        finish();
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.pic_in_pic_activity);
        // The SDK's context and the toast helper are pointed at this activity before any playback
        // starts.
        Moca updateContext = Moca.instance();
        updateContext.updateContext(this);
        ToastUtils.init(this);
        RelativeLayout root = (RelativeLayout)findViewById(R.id.pipRlRoot);
        this.videoView  = (VideoView)findViewById(R.id.pipVvVideo);
        // MainActivity.instance must be set before this activity is created, or this call throws.
        MainActivity.instance.updateNavigation(false);
        boolean supportsPip;
        Intent getIntent = getIntent();
        if (getIntent == null) {
            // Without an intent, only MainActivity's back handling runs, and this activity stays
            // open with an empty player.
            MainActivity.instance.onBackPressed();
        } else {
            String buddy_intent = getIntent.getStringExtra("buddy_intent");
            // A missing or empty URI leaves the player idle.
            if (!TextUtils.isEmpty(buddy_intent)) {
                supportsPip = Build.VERSION.SDK_INT >= 26;
                if (supportsPip) {
                    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                    // The ratio set on the builder here is carried by the params built on the next
                    // line.
                    builder.setAspectRatio(new Rational(16, 9)).build();
                    enterPictureInPictureMode(builder.build());
                }
                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(this.videoView);
                this.videoView.setMediaController(mediaController);
                this.videoView.setVideoURI(Uri.parse(buddy_intent));
                this.videoView.requestFocus();
                this.videoView.start();
                // The error listener is attached only after playback has started.
                this.videoView.setOnErrorListener(new PipErrorListener(this));
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
        // PipState.instance and its listener must both be set, or this call throws.
        PipState.instance.listener.onPipModeChanged(isInPipMode);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        // The check skips a second request while already in picture-in-picture, and
        // isInPictureInPictureMode is only called on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26 && !isInPictureInPictureMode()) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAspectRatio(new Rational(16, 9)).build();
            enterPictureInPictureMode(builder.build());
        }
    }
}
