// Stand-in for MPAndroidChart (not served): draws line data sets: the line, its fill, its circles and highlights.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends LineRadarRenderer {

    protected LineDataProvider mChart;
    protected Paint mCirclePaintInner;
    private final Path mLinePath = new Path();
    private final Path mFillPath = new Path();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        for (ILineDataSet set : lineData.getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        int count = Math.min((int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX()), dataSet.getEntryCount());
        if (count < 1) {
            return;
        }
        float phaseY = mAnimator.getPhaseY();
        boolean stepped = dataSet.getMode() == LineDataSet.Mode.STEPPED;
        mLinePath.reset();
        float firstX = 0f;
        float lastX = 0f;
        float lastY = 0f;
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            float x = trans.xToPixel(e.getX());
            float y = trans.yToPixel(e.getY() * phaseY);
            if (i == 0) {
                mLinePath.moveTo(x, y);
                firstX = x;
            } else {
                if (stepped) {
                    mLinePath.lineTo(x, lastY);
                }
                mLinePath.lineTo(x, y);
            }
            lastX = x;
            lastY = y;
        }
        if (dataSet.isDrawFilledEnabled() && count > 1) {
            float fillY = trans.yToPixel(getFillLinePosition(dataSet));
            mFillPath.set(mLinePath);
            mFillPath.lineTo(lastX, fillY);
            mFillPath.lineTo(firstX, fillY);
            mFillPath.close();
            if (dataSet.getFillDrawable() != null) {
                drawFilledPath(c, mFillPath, dataSet.getFillDrawable());
            } else {
                drawFilledPath(c, mFillPath, dataSet.getFillColor(), dataSet.getFillAlpha());
            }
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(dataSet.getColor());
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        mRenderPaint.setPathEffect(dataSet.getDashPathEffect());
        c.drawPath(mLinePath, mRenderPaint);
        mRenderPaint.setPathEffect(null);
        if (dataSet.isDrawCirclesEnabled()) {
            drawCircles(c, dataSet, trans, count);
        }
    }

    // The fill reaches down to 0 when the axis spans it, else to the axis edge nearest the data.
    private float getFillLinePosition(ILineDataSet dataSet) {
        YAxis axis = mChart.getAxis(dataSet.getAxisDependency());
        if (axis.mAxisMaximum > 0f && axis.mAxisMinimum < 0f) {
            return 0f;
        }
        return dataSet.getYMin() >= 0f ? axis.mAxisMinimum : axis.mAxisMaximum;
    }

    private void drawCircles(Canvas c, ILineDataSet dataSet, Transformer trans, int count) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        mCirclePaintInner.setColor(dataSet.getCircleHoleColor());
        float radius = dataSet.getCircleRadius();
        float holeRadius = Math.min(dataSet.getCircleHoleRadius(), radius);
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            float x = trans.xToPixel(e.getX());
            float y = trans.yToPixel(e.getY() * mAnimator.getPhaseY());
            if (!mViewPortHandler.isInBounds(x, y)) {
                continue;
            }
            mRenderPaint.setColor(dataSet.getColor(i));
            c.drawCircle(x, y, radius, mRenderPaint);
            if (dataSet.isDrawCircleHoleEnabled() && holeRadius < radius) {
                c.drawCircle(x, y, holeRadius, mCirclePaintInner);
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData lineData = mChart.getLineData();
        for (Highlight high : indices) {
            ILineDataSet set = lineData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Entry e = set.getEntryForXValue(high.getX(), high.getY());
            if (!isInBoundsX(e, set)) {
                continue;
            }
            MPPointD pix = mChart.getTransformer(set.getAxisDependency())
                    .getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY());
            high.setDraw((float) pix.x, (float) pix.y);
            drawHighlightLines(c, (float) pix.x, (float) pix.y, set);
        }
    }
}
