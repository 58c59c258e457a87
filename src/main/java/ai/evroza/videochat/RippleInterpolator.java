package ai.evroza.videochat;

import android.view.animation.Interpolator;

/**
 * Ripple growth: fast at first, slowing down as the circle reaches its maximum radius.
 */
public class RippleInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float rest = 1f - input;
        return 1f - rest * rest;
    }
}
