/*
 * Formats chart axis values by turning each float into text and passing it to
 * TrendDataUtils.abbreviate, which shortens large numbers with K, M, B or T.
 */
package ai.evroza.videochat;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class CompactAxisFormatter implements IAxisValueFormatter {

    public CompactAxisFormatter() {
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return TrendDataUtils.abbreviate(String.valueOf(value));
    }
}
