// Stand-in for MPAndroidChart (not served): the bars of a data set as value-space rectangles (left, top, right, bottom).
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {

    public float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int mDataSetIndex = 0;
    protected int mDataSetCount = 1;
    protected boolean mContainsStacks = false;
    protected boolean mInverted = false;
    protected float mBarWidth = 1f;

    public BarBuffer(int size, int dataSetCount, boolean containsStacks) {
        buffer = new float[Math.max(0, size)];
        mDataSetCount = dataSetCount;
        mContainsStacks = containsStacks;
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        mDataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /** The number of floats filled by the last feed: four per bar (or per stack segment). */
    public int size() {
        return index;
    }

    public void reset() {
        index = 0;
    }

    private void addBar(float left, float top, float right, float bottom) {
        if (index + 4 > buffer.length) {
            float[] grown = new float[Math.max(buffer.length * 2, index + 4)];
            System.arraycopy(buffer, 0, grown, 0, index);
            buffer = grown;
        }
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    /**
     * Fills the buffer with the first ceil(count * phaseX) entries: each bar is centred on its x,
     * barWidth wide, and runs from 0 to its value (scaled by phaseY); an inverted axis swaps top
     * and bottom. A stacked entry gives one rectangle per segment.
     */
    public void feed(IBarDataSet data) {
        reset();
        int count = data.getEntryCount();
        int size = Math.min((int) Math.ceil(count * phaseX), count);
        float half = mBarWidth / 2f;
        for (int i = 0; i < size; i++) {
            BarEntry e = data.getEntryForIndex(i);
            if (e == null) {
                continue;
            }
            float x = e.getX();
            float left = x - half;
            float right = x + half;
            float[] vals = e.getYVals();
            if (!mContainsStacks || vals == null) {
                float y = e.getY();
                float top = y >= 0 ? y : 0;
                float bottom = y <= 0 ? y : 0;
                addBar(left, (mInverted ? bottom : top) * phaseY, right, (mInverted ? top : bottom) * phaseY);
            } else {
                float posY = 0f;
                float negY = -e.getNegativeSum();
                for (float value : vals) {
                    float y;
                    float yStart;
                    if (value == 0f && (posY == 0f || negY == 0f)) {
                        y = value;
                        yStart = y;
                    } else if (value >= 0f) {
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);
                    }
                    float top = mInverted ? Math.min(y, yStart) : Math.max(y, yStart);
                    float bottom = mInverted ? Math.max(y, yStart) : Math.min(y, yStart);
                    addBar(left, top * phaseY, right, bottom * phaseY);
                }
            }
        }
    }
}
