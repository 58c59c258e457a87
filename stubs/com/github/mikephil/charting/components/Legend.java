// Stand-in for MPAndroidChart (not served): the chart's legend settings (this stand-in draws no legend).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public Legend() {
        super();
    }
}
