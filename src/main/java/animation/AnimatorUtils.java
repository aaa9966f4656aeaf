/*
 * Builds a one-shot scale pulse for a view. The same four keyframes drive both scaleX and scaleY
 * through one ObjectAnimator, so the two axes always move together; the caller starts the returned
 * animator.
 */
package animation;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Animators shared by the pickers.
 */
public final class AnimatorUtils {

    /**
     * Total pulse length in milliseconds. The keyframe fractions are shares of it, e.g. 0.275 ×
     * 544 ≈ 150 ms to reach decreaseRatio and 0.69 × 544 ≈ 375 ms to reach increaseRatio.
     */
    private static final int PULSE_DURATION = 544;

    private AnimatorUtils() {
    }

    /**
     * A pulse of the view's scale: down to decreaseRatio, up to increaseRatio and back to 1.
     */
    public static ObjectAnimator getPulseAnimator(View labelToAnimate, float decreaseRatio, float increaseRatio) {
        Keyframe k0 = Keyframe.ofFloat(0f, 1f);
        Keyframe k1 = Keyframe.ofFloat(0.275f, decreaseRatio);
        Keyframe k2 = Keyframe.ofFloat(0.69f, increaseRatio);
        Keyframe k3 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", k0, k1, k2, k3);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", k0, k1, k2, k3);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(labelToAnimate, scaleX, scaleY);
        pulseAnimator.setDuration(PULSE_DURATION);
        return pulseAnimator;
    }
}
