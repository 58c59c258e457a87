package com.dalveno.ui.wallet.trend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

import ai.evroza.videochat.CustomBarChartRenderer;
import ai.evroza.videochat.EdgeLabelXAxisRenderer;
import ai.evroza.videochat.SimpleMarkerView;

/**
 * The volume bars of the coin trend page: bars drawn with a dashed crosshair on the highlighted
 * bar, only the first and last time labels on the x axis, a value bubble over the highlighted bar
 * and that bar's time label along the bottom edge.
 */
public class YCBarChart extends BarChart {
    private SimpleMarkerView labelMarker;
    private List<String> labels;

    public YCBarChart(Context context) {
        super(context);
    }

    public YCBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        setRenderer(new CustomBarChartRenderer(this, mAnimator, mViewPortHandler));
        setXAxisRenderer(new EdgeLabelXAxisRenderer(mViewPortHandler, mXAxis,
                getTransformer(YAxis.AxisDependency.LEFT), this));
    }

    public void setupMarkers(MarkerView valueMarker, SimpleMarkerView labelMarker, List<String> labels) {
        setMarker(valueMarker);
        this.labelMarker = labelMarker;
        if (labelMarker != null) {
            labelMarker.setChartView(this);
        }
        this.labels = labels;
    }

    @Override
    protected void drawMarkers(Canvas canvas) {
        super.drawMarkers(canvas);
        if (labelMarker == null || labels == null || !valuesToHighlight() || mData == null) {
            return;
        }
        for (Highlight highlight : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(highlight);
            int index = (int) highlight.getX();
            if (e == null || index < 0 || index >= labels.size()) {
                continue;
            }
            labelMarker.setValue(labels.get(index));
            labelMarker.refreshContent(e, highlight);
            labelMarker.draw(canvas, highlight.getDrawX(), mViewPortHandler.contentBottom());
        }
    }
}
