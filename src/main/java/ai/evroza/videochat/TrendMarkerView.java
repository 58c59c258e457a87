/*
 * Popup drawn over a highlighted chart point: the constructor lets MarkerView inflate the given
 * layout and then looks up its text view, and refreshContent writes the point's y value, formatted
 * by TransactionUiHelper.formatAmount, before the base class refreshes the marker.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class TrendMarkerView extends MarkerView {
    private TextView markerText;

    public TrendMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        this.markerText = (TextView) findViewById(R.id.aoc);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        this.markerText.setText(TransactionUiHelper.formatAmount(String.valueOf(e.getY())));
        super.refreshContent(e, highlight);
    }
}
