/*
 * Formats chart axis values by turning each float into text and handing it to
 * TransactionUiHelper.formatAmount; the price line chart's right axis uses it.
 */
package ai.evroza.videochat;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class TrendAxisFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return TransactionUiHelper.formatAmount(String.valueOf(value));
    }
}
