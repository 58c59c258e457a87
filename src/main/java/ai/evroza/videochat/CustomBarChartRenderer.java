/*
 * Draws bar charts whose bars are half their slot width and filled down to the content bottom, and
 * replaces the library's highlight box with dashed cross-hair lines. drawDataSet paints optional
 * full-height shadows, then feeds the data set into the library's bar buffer, converts it to
 * pixels and draws each visible bar. drawHighlighted resolves each selected entry, has the base
 * class compute the bar rectangle into the shared mBarRect, and draws a vertical line through the
 * bar's centre and a horizontal line at the entry's value. Both methods change inherited paints,
 * and those settings stay on them afterwards.
 */
package ai.evroza.videochat;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * 自定义柱状图渲染器，在点击时显示指示线
 */
public class CustomBarChartRenderer extends BarChartRenderer {
    
    /**
     * One path serves both indicator lines of every highlight; it is reset before each line so
     * earlier segments are not drawn again.
     */
    private Path highlightPath = new Path();
    /**
     * One rectangle serves every shadow bar; each edge is overwritten before it is drawn.
     */
    private RectF shadowRect = new RectF();
    
    public CustomBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
    
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = mChart.getBarData();
        
        for (Highlight high : indices) {
            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());
            
            if (set == null || !set.isHighlightEnabled())
                continue;
            
            BarEntry e = set.getEntryForXValue(high.getX(), high.getY());
            
            if (!isInBoundsX(e, set))
                continue;
            
            // Pixel point of the entry's value scaled by the Y animation phase, so a value of 80
            // at phase 0.5 lands at the pixel for 40.
            MPPointD pix = mChart.getTransformer(set.getAxisDependency())
                    .getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY());
            
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            
            // A stack index of zero or more on a stacked entry means one segment was selected.
            boolean isStack = (high.getStackIndex() >= 0 && e.isStacked());
            
            final float y1;
            final float y2;
            
            if (isStack) {
                if (mChart.isHighlightFullBarEnabled()) {
                    // For the full bar, segments 3, 2 and -4 give y1 = 5 and y2 = -4, since the
                    // negative sum is negated here.
                    y1 = e.getPositiveSum();
                    y2 = -e.getNegativeSum();
                } else {
                    Range range = e.getRanges()[high.getStackIndex()];
                    y1 = range.from;
                    y2 = range.to;
                }
            } else {
                y1 = e.getY();
                y2 = 0.f;
            }
            
            // Fills mBarRect with the pixel rectangle of the chosen span, half a bar width either
            // side of x; only its horizontal centre is used below.
            prepareBarHighlight(e.getX(), y1, y2, barData.getBarWidth() / 2f, trans);
            
            // Records the bar's draw position on the highlight, which marker placement reads.
            setHighlightDrawPos(high, mBarRect);
            
            // 绘制竖线指示线（从底部到顶部）
            mHighlightPaint.setStyle(Paint.Style.STROKE);
            // The colour comes from the app's f0 resource, with a 2 px stroke and dashes of 5 px
            // drawn and 5 px skipped.
            mHighlightPaint.setColor(AppContext.getContext().getResources().getColor(R.color.f0));
            mHighlightPaint.setStrokeWidth(2);
            mHighlightPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            
            highlightPath.reset();
            // The vertical line runs from the content bottom up to y = 0, the canvas's top edge.
            highlightPath.moveTo(mBarRect.centerX(), mViewPortHandler.getContentRect().bottom);
            highlightPath.lineTo(mBarRect.centerX(), 0);
            c.drawPath(highlightPath, mHighlightPaint);
            
            // 绘制横线指示线（从左到右）
            highlightPath.reset();
            highlightPath.moveTo(mViewPortHandler.contentLeft(), (float) pix.y);
            highlightPath.lineTo(mViewPortHandler.contentRight(), (float) pix.y);
            c.drawPath(highlightPath, mHighlightPaint);
        }
    }
    
    /**
     * Shadows are drawn before the bars so bars cover them; a border is drawn only when the
     * configured width is above zero.
     */
    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        
        final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;
        
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        
        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());
            
            BarData barData = mChart.getBarData();
            final float barWidth = barData.getBarWidth();
            final float barWidthHalf = barWidth / 2;
            float x;
            
            // Visits only the entries revealed by the X phase: 10 entries at phase 0.35 gives
            // ceil(3.5) = 4.
            for (int i = 0, count = Math.min((int) Math.ceil(dataSet.getEntryCount() * phaseX),
                    dataSet.getEntryCount()); i < count; i++) {
                BarEntry e = dataSet.getEntryForIndex(i);
                
                x = e.getX();
                
                shadowRect.left = x - barWidthHalf;
                shadowRect.right = x + barWidthHalf;
                
                // Top and bottom are set after conversion because a shadow always spans the
                // content area's full height.
                trans.rectValueToPixel(shadowRect);
                
                // Skips entries left of the viewport and stops at the first one past its right
                // edge, which relies on ascending x order.
                if (!mViewPortHandler.isInBoundsLeft(shadowRect.right))
                    continue;
                
                if (!mViewPortHandler.isInBoundsRight(shadowRect.left))
                    break;
                
                shadowRect.top = mViewPortHandler.contentTop();
                shadowRect.bottom = mViewPortHandler.contentBottom();
                
                c.drawRect(shadowRect, mShadowPaint);
            }
        }
        
        // Initialize the buffer
        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        
        // feed writes four floats per bar (left, top, right, bottom) in value space;
        // pointValuesToPixel converts them in place.
        buffer.feed(dataSet);
        
        trans.pointValuesToPixel(buffer.buffer);
        
        final boolean isSingleColor = dataSet.getColors().size() == 1;
        
        if (isSingleColor) {
            mRenderPaint.setColor(dataSet.getColor());
        }
        
        for (int j = 0; j < buffer.size(); j += 4) {
            
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                continue;
            
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                break;
            
            if (!isSingleColor) {
                // Each bar takes the colour at its index j / 4.
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }
            
            // Use half-width for thinner bars
            float left = buffer.buffer[j] + (buffer.buffer[j + 2] - buffer.buffer[j]) / 4;
            // Each side is inset by a quarter of the slot width: pixels 100 to 140 become 110 to
            // 130.
            float right = buffer.buffer[j + 2] - (buffer.buffer[j + 2] - buffer.buffer[j]) / 4;
            // The fill reaches the content bottom instead of the buffer's bottom value at j + 3.
            c.drawRect(left, buffer.buffer[j + 1], right, mViewPortHandler.contentBottom(), mRenderPaint);
            
            if (drawBorder) {
                // The border outlines the full-width buffer rectangle, not the narrowed fill.
                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2],
                        buffer.buffer[j + 3], mBarBorderPaint);
            }
        }
    }
}
