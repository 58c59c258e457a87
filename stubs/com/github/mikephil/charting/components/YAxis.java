// Stand-in for MPAndroidChart (not served): a y axis (left or right), its spacing and width limits.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.Utils;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private final AxisDependency mAxisDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    protected boolean mInverted = false;
    protected float mSpacePercentTop = 10f;
    protected float mSpacePercentBottom = 10f;
    protected float mMinWidth = 0f;
    protected float mMaxWidth = Float.POSITIVE_INFINITY;

    public YAxis() {
        this(AxisDependency.LEFT);
    }

    public YAxis(AxisDependency position) {
        super();
        mAxisDependency = position;
        mYOffset = 0f;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    public void setPosition(YAxisLabelPosition pos) {
        mPosition = pos;
    }

    public boolean isInverted() {
        return mInverted;
    }

    public void setInverted(boolean enabled) {
        mInverted = enabled;
    }

    public void setSpaceTop(float percent) {
        mSpacePercentTop = percent;
    }

    public float getSpaceTop() {
        return mSpacePercentTop;
    }

    public void setSpaceBottom(float percent) {
        mSpacePercentBottom = percent;
    }

    public float getSpaceBottom() {
        return mSpacePercentBottom;
    }

    /** In dp. */
    public void setMinWidth(float minWidth) {
        mMinWidth = minWidth;
    }

    public float getMinWidth() {
        return mMinWidth;
    }

    /** In dp. */
    public void setMaxWidth(float maxWidth) {
        mMaxWidth = maxWidth;
    }

    public float getMaxWidth() {
        return mMaxWidth;
    }

    /** The width the labels take beside the content area, in pixels, within the min and max widths. */
    public float getRequiredWidthSpace(Paint p) {
        p.setTextSize(mTextSize);
        float width = Utils.calcTextWidth(p, getLongestLabel()) + getXOffset() * 2f;
        float minWidth = mMinWidth > 0f ? Utils.convertDpToPixel(mMinWidth) : mMinWidth;
        float maxWidth = mMaxWidth > 0f && mMaxWidth != Float.POSITIVE_INFINITY
                ? Utils.convertDpToPixel(mMaxWidth) : mMaxWidth;
        return Math.max(minWidth, Math.min(width, maxWidth > 0f ? maxWidth : width));
    }

    public float getRequiredHeightSpace(Paint p) {
        p.setTextSize(mTextSize);
        return Utils.calcTextHeight(p, getLongestLabel()) + getYOffset() * 2f;
    }

    public boolean needsOffset() {
        return isEnabled() && isDrawLabelsEnabled() && mPosition == YAxisLabelPosition.OUTSIDE_CHART;
    }

    /** Adds the top and bottom space (percent of the range) to the data's bounds. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = dataMin;
        float max = dataMax;
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        float range = Math.abs(max - min);
        mAxisMinimum = mCustomAxisMin ? mAxisMinimum : min - range / 100f * mSpacePercentBottom;
        mAxisMaximum = mCustomAxisMax ? mAxisMaximum : max + range / 100f * mSpacePercentTop;
        if (mAxisMaximum <= mAxisMinimum) {
            mAxisMaximum = mAxisMinimum + 1f;
        }
        mAxisRange = Math.abs(mAxisMinimum - mAxisMaximum);
    }
}
