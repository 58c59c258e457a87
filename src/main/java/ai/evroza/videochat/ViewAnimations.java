/*
 * Animates views with a combined pulse of scaling and wobbling rotation. shakeView runs one
 * keyframe animation. pulseView either runs it once or starts a loop that reposts itself on the
 * view. A weak map keyed by view remembers each loop so a later call can replace it.
 */
package ai.evroza.videochat;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 视图缩放与抖动动画工具
 */
public class ViewAnimations {
    /**
     * Weak keys let a view leave the map once nothing else references it; the value is that view's
     * last posted loop.
     */
    private static final Map<View, WeakReference<Runnable>> PULSE_RUNNABLES = new WeakHashMap<>();
    public static void pulseView(final View view, final boolean isLoop, final int duration) {
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        if (!isLoop) {
            ViewAnimations.shakeView(view, 0.9f, 1.1f, 10f, 1000);
        } else {
            Runnable pulseRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each run shakes for 1000 ms whatever duration is, then posts itself again,
                    // so the loop has no end of its own.
                    ViewAnimations.shakeView(view, 0.9f, 1.1f, 10f, 1000);
                    view.postDelayed(this, duration);
                }
            };
            WeakReference<Runnable> previous = PULSE_RUNNABLES.get(view);
            Runnable oldRunnable = previous == null ? null : previous.get();
            // Cancels a loop from an earlier call on the same view, so repeated calls keep one
            // loop per view.
            if (oldRunnable != null) {
                view.removeCallbacks(oldRunnable);
            }
            PULSE_RUNNABLES.put(view, new WeakReference<>(pulseRunnable));
            // The first looped shake waits one duration, unlike the one-shot case, which starts at
            // once.
            view.postDelayed(pulseRunnable, duration);
        }
    }

    public static void shakeView(final View view, final float shakeX, final float shakeY, final float rotation, final long duration) {
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        // shakeX and shakeY are scale values applied to both axes alike: with 0.9 and 1.1 the view
        // shrinks to 90% at a quarter, grows to 110% by half, holds until three quarters, then
        // returns to normal.
        PropertyValuesHolder p1 = PropertyValuesHolder.ofKeyframe(
                View.SCALE_X,
                Keyframe.ofFloat(0f, 1.0f),
                Keyframe.ofFloat(0.25f, shakeX),
                Keyframe.ofFloat(0.50f, shakeY),
                Keyframe.ofFloat(0.75f, shakeY),
                Keyframe.ofFloat(1f, 1.0f)
        );
        PropertyValuesHolder p2 = PropertyValuesHolder.ofKeyframe(
                View.SCALE_Y,
                Keyframe.ofFloat(0f, 1.0f),
                Keyframe.ofFloat(0.25f, shakeX),
                Keyframe.ofFloat(0.50f, shakeY),
                Keyframe.ofFloat(0.75f, shakeY),
                Keyframe.ofFloat(1f, 1.0f)
        );
        // Rotation alternates between -rotation and +rotation degrees every tenth of the duration,
        // starting and ending at 0.
        PropertyValuesHolder p3 = PropertyValuesHolder.ofKeyframe(
                View.ROTATION,
                Keyframe.ofFloat(0, 0),
                Keyframe.ofFloat(0.1f, -rotation),
                Keyframe.ofFloat(0.2f, rotation),
                Keyframe.ofFloat(0.3f, -rotation),
                Keyframe.ofFloat(0.4f, rotation),
                Keyframe.ofFloat(0.5f, -rotation),
                Keyframe.ofFloat(0.6f, rotation),
                Keyframe.ofFloat(0.7f, -rotation),
                Keyframe.ofFloat(0.8f, rotation),
                Keyframe.ofFloat(0.9f, -rotation),
                Keyframe.ofFloat(1f, 0)
        );
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, p1, p2, p3);
        objectAnimator.setDuration(duration);
        objectAnimator.start();
    }
}
