/*
 * Replaces line-chart highlight drawing so each selected point gets the data set's highlight lines
 * plus a filled dot. For each highlight it resolves the entry, converts its animated value to
 * pixels and records that point on the highlight. It then draws the lines with a stroke style and
 * the dot with a fill style, both on the shared highlight paint.
 */
package ai.evroza.videochat;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineScatterCandleRadarDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * 自定义折线图渲染器，高亮时绘制实心圆点
 */
public class CustomLineChartRenderer extends LineChartRenderer {

    public CustomLineChartRenderer(LineDataProvider chart, ChartAnimator animator,
                                   ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData lineData = mChart.getLineData();

        for (Highlight high : indices) {
            ILineDataSet set = lineData.getDataSetByIndex(high.getDataSetIndex());

            if (set == null || !set.isHighlightEnabled())
                continue;

            // Takes the entry at the highlighted x, with y choosing among entries that share it;
            // entries outside the visible x range are skipped.
            Entry e = set.getEntryForXValue(high.getX(), high.getY());

            if (!isInBoundsX(e, set))
                continue;

            MPPointD pix = mChart.getTransformer(set.getAxisDependency())
                    .getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY());

            // Stores the pixel point on the highlight, where marker placement reads it.
            high.setDraw((float) pix.x, (float) pix.y);

            mHighlightPaint.setStyle(Paint.Style.STROKE);
            drawHighlightLines(c, (float) pix.x, (float) pix.y, set);

            mHighlightPaint.setStyle(Paint.Style.FILL);
            drawHighlightCircle(c, (float) pix.x, (float) pix.y, set);
        }
    }

    /**
     * Draws a circle of radius 10 px in the app's f0 colour resource; the colour stays on the
     * shared paint afterwards.
     */
    private void drawHighlightCircle(Canvas c, float x, float y, ILineScatterCandleRadarDataSet dataSet) {
        int color = AppContext.getContext().getResources().getColor(R.color.f0);
        mHighlightPaint.setColor(color);
        c.drawCircle(x, y, 10, mHighlightPaint);
    }
}
