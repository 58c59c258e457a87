/*
 * Gives a TextView an optional pill-shaped solid background: a GradientDrawable whose corner
 * radius is half the view's height. The color comes from the view's styleable attribute or from
 * setCornerBackgroundColor. It is applied from onLayout, once the height is known, and re-applied
 * whenever height or color changes. Any of the standard background setters hands control back to
 * the caller by clearing the corner color. The last applied radius and color are cached so
 * unchanged layouts leave the drawable alone.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AttributeResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class YCRoundCornerBackgroundTextView extends TextView {
    /**
     * Null means no rounded background is managed; set from XML or setCornerBackgroundColor,
     * cleared by every overridden background setter.
     */
    private Integer cornerColor = null;
    private GradientDrawable cornerDrawable = null;
    /**
     * Values last pushed into cornerDrawable; updateBackground compares against them to skip work
     * when nothing changed.
     */
    private Integer lastAppliedColor = null;
    private Integer lastCornerRadius = null;

    public YCRoundCornerBackgroundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0, 0);
    }

    public YCRoundCornerBackgroundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = null;

        try {
            ta = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.YCRoundCornerBackgroundTextView);

            // hasValue keeps cornerColor null when the attribute is absent, so the view keeps
            // whatever background it was given.
            if(ta.hasValue(0)) {
                cornerColor = ta.getColor(0, 0);
            }
        } catch (Throwable e) {
            // attribute errors are ignored
        } finally {
            if(null != ta) {
                // TypedArray must be recycled after use; the finally block does it even if reading
                // fails.
                ta.recycle();
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Clearing cornerColor stops the next layout pass from replacing the caller's background
        // with the rounded drawable.
        this.cornerColor = null;
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackground(Drawable background) {
        this.cornerColor = null;
        super.setBackground(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        this.cornerColor = null;
        super.setBackgroundResource(resid);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        this.cornerColor = null;
        super.setBackgroundDrawable(background);
    }

    public void setCornerBackgroundColor(int color) {
        this.cornerColor = color;
        // Before the first layout the height is 0 and updateBackground returns early; onLayout
        // then applies the color.
        updateBackground();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout so the radius follows height changes.
        updateBackground();
    }

    private void updateBackground() {
        int height = getHeight();

        if(height <= 0) {
            return;
        }

        if(null == cornerColor) { // no corner background color specified
            return;
        }

        // Half the height makes both ends fully round: height 48 gives radius 24, while height 1
        // gives 0 and is rejected below.
        int pxRadius = height / 2;

        if(pxRadius <= 0) {
            return;
        }

        // compute whether radius or color changed
        boolean radiusChanged = lastCornerRadius == null || lastCornerRadius.intValue() != pxRadius;
        boolean colorChanged = lastAppliedColor == null || lastAppliedColor != cornerColor;

        // update the background
        if(radiusChanged || colorChanged) {
            if(null == this.cornerDrawable) {
                this.cornerDrawable = new GradientDrawable();
            }

            if(colorChanged) {
                this.cornerDrawable.setColor(cornerColor);
                lastAppliedColor = cornerColor;
            }

            if(radiusChanged) {
                this.cornerDrawable.setCornerRadius(pxRadius);
                lastCornerRadius =pxRadius;
            }

            // setBackground and setBackgroundDrawable are overridden here to null cornerColor, so
            // it is saved and restored around the call to keep rounded mode active.
            Integer appliedColor = cornerColor;
            // setBackground is only available from API 16; older platforms use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(cornerDrawable);
            } else {
                setBackgroundDrawable(cornerDrawable);
            }
            cornerColor = appliedColor;
        }
    }

    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5F);
    }
}
