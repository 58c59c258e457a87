// Stand-in for MPAndroidChart (not served): an axis label with a fixed number of decimals.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public class DefaultAxisValueFormatter implements IAxisValueFormatter {

    private final DecimalFormat mFormat;
    private final int mDigits;

    public DefaultAxisValueFormatter(int digits) {
        mDigits = digits;
        StringBuilder b = new StringBuilder("###,###,###,##0");
        for (int i = 0; i < digits; i++) {
            b.append(i == 0 ? ".0" : "0");
        }
        mFormat = new DecimalFormat(b.toString());
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value);
    }

    public int getDecimalDigits() {
        return mDigits;
    }
}
