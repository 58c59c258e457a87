// Stand-in for MPAndroidChart (not served): maps chart values to pixels of the content area and back.
package com.github.mikephil.charting.utils;

import android.graphics.Path;
import android.graphics.RectF;

public class Transformer {

    protected ViewPortHandler mViewPortHandler;
    protected float mXMin = 0f;
    protected float mDeltaX = 1f;
    protected float mYMin = 0f;
    protected float mDeltaY = 1f;
    protected boolean mInverted = false;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXMin = xChartMin;
        mDeltaX = deltaX == 0f || Float.isInfinite(deltaX) || Float.isNaN(deltaX) ? 1f : deltaX;
        mYMin = yChartMin;
        mDeltaY = deltaY == 0f || Float.isInfinite(deltaY) || Float.isNaN(deltaY) ? 1f : deltaY;
    }

    public void prepareMatrixOffset(boolean inverted) {
        mInverted = inverted;
    }

    public float xToPixel(float x) {
        return mViewPortHandler.contentLeft() + (x - mXMin) * mViewPortHandler.contentWidth() / mDeltaX;
    }

    public float yToPixel(float y) {
        float h = (y - mYMin) * mViewPortHandler.contentHeight() / mDeltaY;
        return mInverted ? mViewPortHandler.contentTop() + h : mViewPortHandler.contentBottom() - h;
    }

    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPixel(pts[i]);
            pts[i + 1] = yToPixel(pts[i + 1]);
        }
    }

    public void rectValueToPixel(RectF r) {
        float left = xToPixel(r.left);
        float right = xToPixel(r.right);
        float top = yToPixel(r.top);
        float bottom = yToPixel(r.bottom);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public void rectToPixelPhase(RectF r, float phaseY) {
        r.top *= phaseY;
        r.bottom *= phaseY;
        rectValueToPixel(r);
    }

    public void pathValueToPixel(float[] xs, float[] ys, int count, Path path) {
        path.reset();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                path.moveTo(xToPixel(xs[i]), yToPixel(ys[i]));
            } else {
                path.lineTo(xToPixel(xs[i]), yToPixel(ys[i]));
            }
        }
    }

    public MPPointD getPixelForValues(float x, float y) {
        return MPPointD.getInstance(xToPixel(x), yToPixel(y));
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        float vx = mXMin + (x - mViewPortHandler.contentLeft()) * mDeltaX
                / Math.max(1f, mViewPortHandler.contentWidth());
        float h = mInverted ? y - mViewPortHandler.contentTop() : mViewPortHandler.contentBottom() - y;
        float vy = mYMin + h * mDeltaY / Math.max(1f, mViewPortHandler.contentHeight());
        return MPPointD.getInstance(vx, vy);
    }
}
