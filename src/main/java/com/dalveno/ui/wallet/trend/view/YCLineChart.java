package com.dalveno.ui.wallet.trend.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;

import java.util.List;

import ai.evroza.videochat.CustomLineChartRenderer;

/**
 * The price line of the coin trend page: a line drawn with a filled dot on the highlighted point
 * and a price bubble over it. labels holds the time label of each point.
 */
public class YCLineChart extends LineChart {
    private List<String> labels;

    public YCLineChart(Context context) {
        super(context);
    }

    public YCLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        setRenderer(new CustomLineChartRenderer(this, mAnimator, mViewPortHandler));
    }

    public void setupMarkers(MarkerView marker, List<String> labels) {
        setMarker(marker);
        this.labels = labels;
    }

    public List<String> getLabels() {
        return labels;
    }
}
