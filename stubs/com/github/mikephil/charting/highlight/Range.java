// Stand-in for MPAndroidChart (not served): a value range of one segment of a stacked bar.
package com.github.mikephil.charting.highlight;

public final class Range {

    public float from;
    public float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }

    public boolean contains(float value) {
        return value > from && value <= to;
    }
}
