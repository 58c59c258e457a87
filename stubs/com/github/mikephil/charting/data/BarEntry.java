// Stand-in for MPAndroidChart (not served): a bar's value, plain or stacked.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

public class BarEntry extends Entry {

    private float[] mYVals;
    private Range[] mRanges;
    private float mNegativeSum;
    private float mPositiveSum;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        setVals(vals);
    }

    private static float sum(float[] vals) {
        float s = 0f;
        if (vals != null) {
            for (float v : vals) {
                s += v;
            }
        }
        return s;
    }

    public void setVals(float[] vals) {
        setY(sum(vals));
        mYVals = vals;
        mNegativeSum = 0f;
        mPositiveSum = 0f;
        mRanges = null;
        if (vals == null) {
            return;
        }
        for (float v : vals) {
            if (v <= 0f) {
                mNegativeSum += Math.abs(v);
            } else {
                mPositiveSum += v;
            }
        }
        mRanges = new Range[vals.length];
        float negRemain = -mNegativeSum;
        float posRemain = 0f;
        for (int i = 0; i < vals.length; i++) {
            float v = vals[i];
            if (v < 0) {
                mRanges[i] = new Range(negRemain, negRemain - v);
                negRemain -= v;
            } else {
                mRanges[i] = new Range(posRemain, posRemain + v);
                posRemain += v;
            }
        }
    }

    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    public Range[] getRanges() {
        return mRanges;
    }

    public float getPositiveSum() {
        return isStacked() ? mPositiveSum : Math.max(0f, getY());
    }

    public float getNegativeSum() {
        return isStacked() ? mNegativeSum : Math.max(0f, -getY());
    }
}
