package com.zalrotia.sdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Size animations of the assistance and self-service panels, and listener adapters for
 * ViewPropertyAnimator.
 */
public class AnimationUtils {

    /**
     * Animates the view's layout height from startHeightDp to endHeightDp (in dp) and its width
     * from startWidth to endWidth (in px, as measured; equal values leave the width alone). The
     * view must already have LayoutParams.
     */
    public static void resizeWithAnimation(final View view, int startWidth, int endWidth,
                                           int startHeightDp, int endHeightDp, int duration) {
        // The heights are converted from dp to px here, while the widths are taken as pixels
        // already.
        ValueAnimator height = ValueAnimator.ofInt(CommonUtils.dpToPx(startHeightDp), CommonUtils.dpToPx(endHeightDp));
        height.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // ofInt yields Integer values, which this cast relies on.
            layoutParams.height = (Integer) animation.getAnimatedValue();
            // Setting the params back, rather than only changing the field, asks for a new layout
            // on every frame.
            view.setLayoutParams(layoutParams);
        });
        AnimatorSet set = new AnimatorSet();
        // With equal widths the width param is never written, so a MATCH_PARENT or WRAP_CONTENT
        // width stays as it is.
        if (startWidth != endWidth) {
            ValueAnimator width = ValueAnimator.ofInt(startWidth, endWidth);
            width.addUpdateListener(animation -> {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            });
            set.playTogether(height, width);
        } else {
            set.play(height);
        }
        // The set's duration is applied to every child animator, so both dimensions finish
        // together.
        set.setDuration(duration);
        set.start();
    }

    /**
     * Runs beforeStart when the animation starts and afterEnd when it ends; a cancelled animation
     * also ends.
     */
    public abstract static class AnimatorListener extends AnimatorListenerAdapter {
        public abstract void beforeStart(Animator animator);

        public abstract void afterEnd(Animator animator);

        @Override
        public void onAnimationStart(Animator animator) {
            beforeStart(animator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            afterEnd(animator);
        }
    }

    /**
     * AnimatorListener for callers that only need the end.
     */
    public abstract static class EndAnimatorListener extends AnimatorListener {
        @Override
        public void beforeStart(Animator animator) {
        }
    }
}
