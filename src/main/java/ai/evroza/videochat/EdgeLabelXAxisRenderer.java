/*
 * Replaces the x-axis label pass so only two labels are drawn: the first string from setLabels at
 * the content's left edge and the last at its right edge. setLabels must supply a non-empty list
 * before the axis draws, because drawLabels reads index 0 and size - 1 directly. Both labels share
 * one y: the library's pos plus the chart's bottom offset passed through convertPixelsToDp.
 */
package ai.evroza.videochat;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * 自定义X轴渲染器，只显示边界刻度值
 */
public class EdgeLabelXAxisRenderer extends XAxisRenderer {
    
    protected XAxis xAxis;
    private ArrayList<String> labels;

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }
    private final BarLineChartBase chart;
    
    public EdgeLabelXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, 
                                  Transformer trans, BarLineChartBase chart) {
        super(viewPortHandler, xAxis, trans);
        this.xAxis = xAxis;
        this.chart = chart;
    }
    
    @Override
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        // A one-element list puts the same label at both edges.
        drawFirstLabel(c, pos, labels.get(0));
        drawLastLabel(c, pos, labels.get(labels.size() -1));
    }
    
    private void drawFirstLabel(Canvas c, float yOffset, String text) {
        int width = Utils.calcTextWidth(mAxisLabelPaint, text);
        // Moves right from the content's left edge by half the measured text width.
        c.drawText(text,
                mViewPortHandler.contentLeft() + width / 2,
                yOffset + Utils.convertPixelsToDp(chart.getViewPortHandler().offsetBottom()),
                mAxisLabelPaint);
    }
    
    private void drawLastLabel(Canvas c, float yOffset, String text) {
        int width = Utils.calcTextWidth(mAxisLabelPaint, text);
        // Moves left from the content's right edge by half the measured text width.
        c.drawText(text,
                mViewPortHandler.contentRight() - width / 2,
                yOffset + Utils.convertPixelsToDp(chart.getViewPortHandler().offsetBottom()),
                mAxisLabelPaint);
    }

}
