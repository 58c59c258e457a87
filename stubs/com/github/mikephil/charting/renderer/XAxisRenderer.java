// Stand-in for MPAndroidChart (not served): draws the x axis: labels, grid lines and axis line.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends AxisRenderer {

    protected XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
        mAxisLabelPaint.setColor(xAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
    }

    @Override
    public void computeAxis(float min, float max, boolean inverted) {
        super.computeAxis(min, max, inverted);
        computeSize();
    }

    /** The size of the longest label, which the chart keeps free beside the content area. */
    protected void computeSize() {
        applyLabelPaint();
        String longest = mXAxis.getLongestLabel();
        mXAxis.mLabelWidth = Math.max(1, Utils.calcTextWidth(mAxisLabelPaint, longest));
        mXAxis.mLabelHeight = Math.max(1, (int) Math.ceil(lineHeight(mAxisLabelPaint)));
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        float yOffset = mXAxis.getYOffset();
        applyLabelPaint();
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        switch (mXAxis.getPosition()) {
            case TOP:
                drawLabels(c, mViewPortHandler.contentTop() - yOffset, MPPointF.getInstance(0.5f, 1f));
                break;
            case TOP_INSIDE:
                drawLabels(c, mViewPortHandler.contentTop() + yOffset + mXAxis.mLabelHeight, MPPointF.getInstance(0.5f, 1f));
                break;
            case BOTTOM:
                drawLabels(c, mViewPortHandler.contentBottom() + yOffset, MPPointF.getInstance(0.5f, 0f));
                break;
            case BOTTOM_INSIDE:
                drawLabels(c, mViewPortHandler.contentBottom() - yOffset - mXAxis.mLabelHeight, MPPointF.getInstance(0.5f, 0f));
                break;
            default:
                drawLabels(c, mViewPortHandler.contentTop() - yOffset, MPPointF.getInstance(0.5f, 1f));
                drawLabels(c, mViewPortHandler.contentBottom() + yOffset, MPPointF.getInstance(0.5f, 0f));
                break;
        }
    }

    /** Draws each label centred on its value's x; pos is the labels' top (anchor y 0) or bottom (1). */
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float x = mTrans.xToPixel(mXAxis.mEntries[i]);
            if (mViewPortHandler.isInBoundsX(x)) {
                drawLabel(c, mXAxis.getFormattedLabel(i), x, pos, anchor);
            }
        }
    }

    protected void drawLabel(Canvas c, String text, float x, float y, MPPointF anchor) {
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        float height = fm.descent - fm.ascent;
        float baseline = y - fm.ascent - height * anchor.y;
        c.drawText(text, x, baseline, mAxisLabelPaint);
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        applyGridPaint();
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float x = mTrans.xToPixel(mXAxis.mEntries[i]);
            if (mViewPortHandler.isInBoundsX(x)) {
                c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
            }
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        applyAxisLinePaint();
        XAxis.XAxisPosition pos = mXAxis.getPosition();
        if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.TOP_INSIDE
                || pos == XAxis.XAxisPosition.BOTH_SIDED) {
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(),
                    mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mAxisLinePaint);
        }
        if (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTTOM_INSIDE
                || pos == XAxis.XAxisPosition.BOTH_SIDED) {
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(),
                    mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
        }
    }
}
