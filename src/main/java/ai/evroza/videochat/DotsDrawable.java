/*
 * Draws three dots whose alpha pulses one after another. The composite creates three BounceDot
 * children, staggers their starts and lays them out left to right. Each dot builds its own
 * endlessly repeating ObjectAnimator through AnimatorBuilder, which turns keyframe arrays into
 * scale and alpha holders and adds a SegmentedInterpolator so the ease curve restarts inside every
 * keyframe segment.
 */
package ai.evroza.videochat;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.Property;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DotsDrawable extends CompositeDrawable {

    private float dotSize;
    private float spacing;

    public DotsDrawable(final float size, final float spacing) {
        this.dotSize = size;
        this.spacing = spacing;
    }

    @Override
    public AnimatedDrawable[] createChildren() {
        return new AnimatedDrawable[]{new BounceDot(), new BounceDot(), new BounceDot()};
    }

    @Override
    public void setChildren(AnimatedDrawable... children) {
        super.setChildren(children);
        // Children start at 0, 160 and 320 ms, so the alpha peak moves along the row; at least
        // three children are expected, as createChildren supplies.
        children[1].setStartDelay(160);
        children[2].setStartDelay(320);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The cast applies to dotSize before the division, so a size of 10.6 gives radius 5 and 10
        // px wide dots. With left 0, dotSize 10 and spacing 5, the dots start at x 0, 15 and 30,
        // centred vertically.
        int r = (int) dotSize / 2;
        int cy = bounds.centerY();
        int top = cy - r;
        int bottom = cy + r;
        for (int i = 0; i < getChildCount(); i++) {
            int left = bounds.left + i * (int) (dotSize + spacing);
            getChild(i).setBoundsRect(left, top, left + 2 * r, bottom);
        }
    }

    /**
     * Runs the base curve fully within each span between consecutive fractions. For fractions 0,
     * 0.4, 0.8, 1 and input 0.6, segment 0.4 to 0.8 is chosen, local position 0.5 maps through the
     * symmetric ease curve to 0.5, and the result is 0.4 + 0.4 × 0.5 = 0.6.
     */
    public class SegmentedInterpolator implements Interpolator {
        private TimeInterpolator baseInterpolator;
        private float[] fractions;

        public SegmentedInterpolator(TimeInterpolator baseInterpolator, float... fractions) {
            this.baseInterpolator = baseInterpolator;
            this.fractions = fractions;
        }

        @Override
        public synchronized float getInterpolation(float input) {
            // With fewer than two fractions, or an input outside every segment, the base curve
            // applies to the whole input; an input on a shared boundary uses the earlier segment.
            if (fractions.length > 1) {
                for (int i = 0; i < fractions.length - 1; i++) {
                    final float start = fractions[i];
                    final float end = fractions[i + 1];
                    final float f = end - start;
                    if (input >= start && input <= end) {
                        return start + f * baseInterpolator.getInterpolation((input - start) / f);
                    }
                }
            }
            return baseInterpolator.getInterpolation(input);
        }
    }

    class BounceDot extends CircleDrawable {
        BounceDot() {
            // Scale 0 keeps the dot invisible until its animator runs, which then holds scale at
            // 1.
            setScale(0f);
        }

        @Override
        public ValueAnimator createAnimator() {
            // Over 1400 ms alpha goes 26, 83 at 40 percent, 54 at 80 percent, then back to 26, so
            // each repeat ends where it began.
            float[] fractions = new float[]{0f, 0.4f, 0.8f, 1f};
            return new AnimatorBuilder(this)
                    .addFloatKeyframes(fractions, 1f, 1f, 1f, 1f)
                    .addIntKeyframes(fractions, 26, 83, 54, 26)
                    .setDuration(1400)
                    .setFractionInterpolator(fractions)
                    .build();
        }
    }

    /**
     * Builds an ObjectAnimator that repeats forever and lasts 2000 ms unless setDuration is
     * called.
     */
    public class AnimatorBuilder {
        private AnimatedDrawable target;
        private List<PropertyValuesHolder> holders = new ArrayList<>();
        private int repeatCount = ValueAnimator.INFINITE;
        private long duration = 2000;
        private Interpolator interpolator;

        public AnimatorBuilder(final AnimatedDrawable target) {
            this.target = target;
        }

        /**
         * Float values always animate SCALE and int values always ALPHA; calling either twice adds
         * a second holder for the same property.
         */
        public AnimatorBuilder addFloatKeyframes(final float[] fractions, final float... values) {
            createFloatHolder(fractions, AnimatedDrawable.SCALE, values);
            return this;
        }


        public AnimatorBuilder addIntKeyframes(final float[] fractions, final int... values) {
            createIntHolder(fractions, AnimatedDrawable.ALPHA, values);
            return this;
        }

        private PropertyValuesHolder createFloatHolder(final float[] fractions, final Property property, final float[] values) {
            // Throws IllegalStateException before any keyframe is made when the arrays differ in
            // length.
            checkLengths(fractions.length, values.length);
            final Keyframe[] keyframes = new Keyframe[fractions.length];
            for (int i = 0; i < values.length; i++) {
                keyframes[i] = Keyframe.ofFloat(fractions[i], values[i]);
            }
            final PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(property, keyframes);
            holders.add(holder);
            return holder;
        }

        private PropertyValuesHolder createIntHolder(final float[] fractions, final Property property, final int[] values) {
            checkLengths(fractions.length, values.length);
            final Keyframe[] keyframes = new Keyframe[fractions.length];
            for (int i = 0; i < values.length; i++) {
                keyframes[i] = Keyframe.ofInt(fractions[i], values[i]);
            }
            final PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(property, keyframes);
            holders.add(holder);
            return holder;
        }

        private void checkLengths(final int fractionsLength, final int valuesLength) {
            if (fractionsLength != valuesLength) {
                throw new IllegalStateException(
                        String.format(Locale.getDefault(), "The fractions.length must equal values.length, " +
                                        "fraction.length[%d], values.length[%d]",
                                fractionsLength, valuesLength));
            }
        }

        public AnimatorBuilder setInterpolator(final Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimatorBuilder setFractionInterpolator(float... fractions) {
            final Interpolator fi = PathInterpolatorCompat.create(0.42f, 0f, 0.58f, 1f);
            setInterpolator(new SegmentedInterpolator(fi, fractions));
            return this;
        }

        public AnimatorBuilder setDuration(final long duration) {
            this.duration = duration;
            return this;
        }

        public ObjectAnimator build() {
            final PropertyValuesHolder[] holders = new PropertyValuesHolder[this.holders.size()];
            final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, this.holders.toArray(holders));
            animator.setDuration(duration);
            animator.setRepeatCount(repeatCount);
            // If no interpolator was set it is null here, and ObjectAnimator then interpolates
            // linearly.
            animator.setInterpolator(interpolator);
            return animator;
        }

    }

}
