/*
 * Plays an animated GIF through the platform Movie decoder and handles taps, flings and long
 * presses. A movie comes from a raw resource (the XML attribute or setGifResource) or from a
 * stream (setGifImageAssets), and either path resets the timing and requests layout. onMeasure
 * scales the movie to the space it is given, and onLayout centres it. onDraw picks each frame from
 * elapsed uptime modulo the movie duration, counts a play each time the frame time wraps, and
 * posts another redraw while the view is visible and plays remain. The visibility callbacks keep
 * the visible flag current, so redraws stop while the view is hidden.
 */
package com.pelvino.nirvana.apputils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.meeting.ChatViewAdapter;
import app.meeting.MediaViewerFragment;
import app.meeting.PopupManager;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.io.InputStream;

public class GifImageView extends View {
    /**
     * Static, so one listener is shared by every instance and the last registration wins.
     */
    public static SwipeListener swipeListener;
    /**
     * duration 0 means it has not been read from the movie yet. frameTime and lastFrameTime are
     * positions in milliseconds within one loop.
     */
    public int gifResource, duration, lastFrameTime, frameTime;
    public InputStream gifStream;
    public Movie movie;
    public float offsetX, offsetY, scaleY = 1, scaleX = 1;
    /**
     * Only setGifImageAssets copies playCount into remainingPlays.
     */
    public int gifWidth, gifHeight, playCount = 5, remainingPlays = 5;
    public volatile boolean paused;
    public boolean visible = true;
    public long startTime;
    public PlayCompleteListener playCompleteListener;
    public GestureDetector gestureDetector;

    public interface PlayCompleteListener {
    }

    public interface SwipeListener {
        void onSwipe(String result);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Index 0 of the GifView styleable is the GIF resource id and index 1 is the initial
        // paused flag. A resource id of -1 means none was given.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView, 0, R.style.Widget_GifView);
        gifResource = a.getResourceId(0, -1);
        paused = a.getBoolean(1, false);

        a.recycle();

        if (gifResource != -1) {
            movie = Movie.decodeStream(getResources().openRawResource(gifResource));
        }
        initTouch(context);
        initTouch(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (movie != null) {
            // When paused or out of plays, the current frame is still drawn but no further redraw
            // is posted, so the animation freezes on that frame.
            if (paused == false && remainingPlays > 0) {

                long now = android.os.SystemClock.uptimeMillis();
                if (startTime == 0) {
                    startTime = now;
                }
                // A movie duration of 0 is replaced by 1000 ms so the modulo below never divides
                // by zero.
                if (duration == 0) {
                    duration = movie.duration();
                    if (duration == 0) {
                        duration = 1000;
                    }
                }
                lastFrameTime = frameTime;

                // For example, with startTime 5000, now 7300 and duration 1000, frameTime is 300.
                frameTime = (int) ((now - startTime) % duration);

                // A drop in frame time means the loop wrapped. For example, going from 950 to 20
                // counts one finished play. A gap spanning several loops between draws still
                // counts only one.
                if (lastFrameTime > frameTime) {
                    remainingPlays--;

                    if (playCompleteListener != null) {
                        // The listener must be a ChatViewAdapter.MessageClickListener, or this
                        // cast throws ClassCastException. When the last play ends, the holder's
                        // image is shown and given a fresh click listener.
                        ChatViewAdapter.MessageClickListener completion = ((ChatViewAdapter.MessageClickListener) playCompleteListener);
                        if (remainingPlays == 0) {

                            completion.holder.image.setVisibility(VISIBLE);
                            completion.holder.image.setOnClickListener(completion.adapter.new MessageClickListener(completion.position, completion.holder));
                        }
                    }
                }
                drawFrame(canvas);
                scheduleRedraw();
            } else {
                drawFrame(canvas);
            }
        }
    }

    public void setGifImageAssets(InputStream inputStream) {
        try {
            playCompleteListener = null;
            gifStream = inputStream;

        } catch (Exception e) {

        }
        // Resets the play budget from playCount, so a later setPlayCount applies only from the
        // next stream.
        remainingPlays = playCount;
        setFocusable(true);
        // If decoding yields no movie, onDraw draws nothing and onMeasure falls back to the
        // suggested minimum size.
        movie = Movie.decodeStream(gifStream);
        // Zeroing the timing restarts playback at frame 0 and re-reads the duration. requestLayout
        // makes onMeasure recompute the scale for the new movie size.
        duration = 0;
        startTime = 0;
        frameTime = 0;
        requestLayout();
    }

    public static void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;

    }

    /**
     * Offsets are in view pixels but are applied after scaling, so they are divided by the scale.
     * For example, offsetX 20 at scaleX 2 draws at 10 scaled units, which is 20 pixels. save and
     * restore keep the scale from leaking to later drawing.
     */
    public final void drawFrame(Canvas canvas) {
        movie.setTime(frameTime);
        canvas.save();
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, offsetX / scaleX, offsetY / scaleY);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    public final void scheduleRedraw() {
        // Skipping the post while hidden stops the loop. A visibility callback restarts it by
        // setting visible and calling this again.
        if (!visible) {
            return;
        }

        postInvalidateOnAnimation();
    }

    /**
     * The touch listener feeds every event to the gesture detector and returns false, so the
     * view's own onTouchEvent still runs its click handling.
     */
    public final void initTouch(Context context) {
        super.setClickable(true);

        class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap first dismisses an open popup. Otherwise, in a selected media
                // viewer, it toggles the info holder and the navigation together. In every case it
                // then performs a click.
                if (PopupManager.isShowing(null)) {
                    PopupManager.instance.dismiss();
                } else {
                    if (MediaViewerFragment.instance != null && MediaViewerFragment.instance.isSelected()) {
                        final MediaViewerFragment current = MediaViewerFragment.instance;
                        if (current.infoHolder.getVisibility() == View.VISIBLE) {
                            current.infoHolder.setVisibility(View.GONE);
                            MainActivity.instance.updateNavigation(false);
                        } else {
                            MainActivity.instance.updateNavigation(true);
                            current.infoHolder.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) current.infoHolder.getLayoutParams();
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            current.infoHolder.setLayoutParams(lp);
                        }
                    }
                }
                return performClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                if (swipeListener != null) {

                    float distanceY = e2.getY() - e1.getY();
                    float distanceX = e2.getX() - e1.getX();

                    // A swipe is reported only when it is mainly horizontal and exceeds 100 px in
                    // distance and 100 px/s in velocity. For example, x going from 300 to 100 with
                    // dy 30 and vx -800 gives "toleft".
                    if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                        if (distanceX > 0) {
                            swipeListener.onSwipe("toright");
                        } else {
                            swipeListener.onSwipe("toleft");
                        }
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                } else {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        }

        gestureDetector = new GestureDetector(context, new GestureListener());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);

                return false;
            }
        });
    }


    public int getGifResource() {
        return gifResource;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled GIF in the laid-out bounds. For example, a width of 500 and a
        // gifWidth of 400 give offsetX 50.
        offsetX = (getWidth() - gifWidth) / 2f;
        offsetY = (getHeight() - gifHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        int measuredHeight;
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Each axis is scaled on its own, so the aspect ratio is not kept. An UNSPECIFIED axis
            // keeps its previous scale, which starts at 1. For example, a 100x50 movie with 300
            // available width and 200 height gives scales 3 and 4 and a size of 300x200.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                scaleX = (float) maximumWidth / (float) movieWidth;
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                scaleY = (float) maximumHeight / (float) movieHeight;
            }

            gifWidth = (int) (movieWidth * scaleX);
            gifHeight = (int) (movieHeight * scaleY);
            measuredWidth = gifWidth;
            measuredHeight = gifHeight;
        } else {
            measuredWidth = getSuggestedMinimumWidth();
            measuredHeight = getSuggestedMinimumHeight();

        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be an ancestor, so this reflects the visibility of whichever view
        // changed.
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }


    /**
     * Unlike setGifImageAssets, this leaves remainingPlays unchanged, so the play count carries
     * over from earlier playback.
     */
    public void setGifResource(int resId) {
        this.gifResource = resId;
        movie = Movie.decodeStream(getResources().openRawResource(gifResource));
        duration = 0;
        startTime = 0;
        frameTime = 0;
        requestLayout();
    }


    /**
     * Takes effect at the next setGifImageAssets call, the only place that copies it into
     * remainingPlays.
     */
    public void setPlayCount(int numberOfPlays) {
        playCount = numberOfPlays;
    }
}
