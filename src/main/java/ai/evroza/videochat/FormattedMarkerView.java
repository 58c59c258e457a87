/*
 * Marker bubble showing the highlighted entry's y value as the float's string form (1500f becomes
 * "1500.0"), passed through TrendDataUtils.abbreviate into the aoc view.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * 自定义标记气泡视图（使用 abbreviate 格式化）
 */
public class FormattedMarkerView extends MarkerView {

    private TextView valueView;

    public FormattedMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        valueView = findViewById(R.id.aoc);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String text = String.valueOf(e.getY());
        valueView.setText(TrendDataUtils.abbreviate(text));
        // Runs after setText so the base class measures and lays out the bubble with the new text.
        super.refreshContent(e, highlight);
    }
}
