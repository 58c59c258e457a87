// Stand-in for MPAndroidChart (not served): what renderers read from any chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import android.graphics.RectF;

import com.github.mikephil.charting.data.ChartData;

public interface ChartInterface {

    float getXChartMin();

    float getXChartMax();

    float getXRange();

    float getYChartMin();

    float getYChartMax();

    RectF getContentRect();

    int getWidth();

    int getHeight();

    ChartData getData();
}
