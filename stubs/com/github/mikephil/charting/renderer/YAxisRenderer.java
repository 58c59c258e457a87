// Stand-in for MPAndroidChart (not served): draws a y axis: labels, grid lines and axis line.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer extends AxisRenderer {

    protected YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
        mAxisLabelPaint.setColor(yAxis.getTextColor());
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return;
        }
        applyLabelPaint();
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = mYAxis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        boolean alignRight = left == outside;
        float base = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        float x = alignRight ? base - mYAxis.getXOffset() : base + mYAxis.getXOffset();
        mAxisLabelPaint.setTextAlign(alignRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float halfHeight = Utils.calcTextHeight(mAxisLabelPaint, "A") / 2f;
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float y = mTrans.yToPixel(mYAxis.mEntries[i]);
            c.drawText(mYAxis.getFormattedLabel(i), x, y + halfHeight + mYAxis.getYOffset(), mAxisLabelPaint);
        }
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawGridLinesEnabled()) {
            return;
        }
        applyGridPaint();
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float y = mTrans.yToPixel(mYAxis.mEntries[i]);
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) {
            return;
        }
        applyAxisLinePaint();
        float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT
                ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }
}
