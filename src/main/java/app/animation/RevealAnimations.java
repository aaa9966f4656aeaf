/*
 * Builds circular reveal animations for views that implement the material CircularRevealWidget
 * interface. createRevealAnimator plays a property animation of the widget's reveal info together
 * with the platform clip reveal, both running from the current radius to the target radius.
 * createRevealListener builds the widget's reveal cache when the animation starts and frees it
 * when it ends. The target's reveal info must be set before the animator is built.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Circular reveal animation helpers.
 */
public final class RevealAnimations {

    public static Animator createRevealAnimator(final CircularRevealWidget target, float centerX, float centerY, float toRadius) {
        Animator revealValAnimator =
                ObjectAnimator.ofObject(target, CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                        CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                        new CircularRevealWidget.RevealInfo(centerX, centerY, toRadius));
        // Read after the property animator is built but before the platform reveal, which needs
        // the current radius as its start.
        CircularRevealWidget.RevealInfo currentRevealInfo = target.getRevealInfo();
        if (currentRevealInfo == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        float startRadius = currentRevealInfo.radius;

        // The cast requires every CircularRevealWidget passed here to also be a View.
        Animator revealAnimator =
                ViewAnimationUtils.createCircularReveal((View) target, (int) centerX, (int) centerY, startRadius,
                        toRadius);

        // Playing both together keeps the widget's reveal state and the view's clip in step.
        AnimatorSet revealAnimatorSet = new AnimatorSet();
        revealAnimatorSet.playTogether(revealValAnimator, revealAnimator);

        return revealAnimatorSet;
    }

    public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget target) {
        return new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                target.buildCircularRevealCache();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.destroyCircularRevealCache();
            }

        };
    }
}
