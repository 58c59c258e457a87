// Stand-in for MPAndroidChart (not served): a data set's entries, sorted by x, and their bounds.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> extends BaseDataSet<T> {

    protected List<T> mValues;
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        super(label);
        mValues = values != null ? values : new ArrayList<T>();
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        for (T e : mValues) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        if (e == null) {
            return;
        }
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    public List<T> getValues() {
        return mValues;
    }

    public void setValues(List<T> values) {
        mValues = values != null ? values : new ArrayList<T>();
        calcMinMax();
    }

    public void addEntry(T e) {
        mValues.add(e);
        calcMinMax(e);
    }

    public void clear() {
        mValues.clear();
        calcMinMax();
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public int getEntryIndex(T e) {
        return mValues.indexOf(e);
    }

    /**
     * The entry whose x is nearest to xValue; among entries of that same x, the one nearest
     * to closestToY (any of them when closestToY is NaN). Null for an empty set.
     */
    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (T e : mValues) {
            float dx = Math.abs(e.getX() - xValue);
            float dy = Float.isNaN(closestToY) ? 0f : Math.abs(e.getY() - closestToY);
            if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                best = e;
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }

    public List<T> getEntriesForXValue(float xValue) {
        List<T> out = new ArrayList<>();
        for (T e : mValues) {
            if (e.getX() == xValue) {
                out.add(e);
            }
        }
        return out;
    }
}
