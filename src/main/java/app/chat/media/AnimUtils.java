/*
 * Click listener that plays a loaded view animation on its target view each time the view is
 * tapped. It forwards lifecycle events to an optional callback as "start", "end", "repeat" or
 * "cancel", together with that view. bindAnimation loads the animation resource through the main
 * activity and installs the listener on the target in one step. The same Animation object is
 * reused for every click, so each tap restarts that one instance.
 */
package app.chat.media;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvino.nirvana.MainActivity;

public class AnimUtils implements View.OnClickListener, Animation.AnimationListener, Animator.AnimatorListener {
    public Animation animation;
    public AnimationEndListener listener;
    public View view;

    public AnimUtils(View view, Animation animation, AnimationEndListener listener) {
        this.view = view;
        this.listener = listener;
        this.animation = animation;
        // This object becomes the animation's listener only when a callback exists; otherwise any
        // listener already set on the Animation is removed.
        if (this.listener != null) {
            animation.setAnimationListener(this);
        } else {
            animation.setAnimationListener(null);
        }
    }

    public static void bindAnimation(View target, int animationID, AnimationEndListener listener) {
        // Loading needs MainActivity.instance to be set, and the new click listener replaces any
        // click listener the target already had.
        Animation animation = AnimationUtils.loadAnimation(MainActivity.instance, animationID);
        target.setOnClickListener(new AnimUtils(target, animation, listener));
    }

    @Override
    public void onClick(View v) {
        if (animation != null) {
            view.startAnimation(animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (listener != null) {
            listener.onAnimationEvent("start", view);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.onAnimationEvent("end", view);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (listener != null) {
            listener.onAnimationEvent("repeat", view);
        }
    }

    /**
     * Animator callbacks report the same event names as the Animation ones, so one callback can
     * handle either animation framework.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        if (listener != null) {
            listener.onAnimationEvent("start", view);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (listener != null) {
            listener.onAnimationEvent("end", view);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (listener != null) {
            listener.onAnimationEvent("cancel", view);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (listener != null) {
            listener.onAnimationEvent("repeat", view);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation, boolean isReverse) {
        if (listener != null) {
            listener.onAnimationEvent("end", view);
        }
    }

    @Override
    public void onAnimationStart(Animator animation, boolean isReverse) {
        if (listener != null) {
            listener.onAnimationEvent("start", view);
        }
    }

    public interface AnimationEndListener {
        void onAnimationEvent(String event, View targetView);
    }
}
