/*
 * Marker bubble whose text does not come from the highlighted entry; callers set the aoc view
 * through setValue. refreshContent only runs the base class's measuring and layout.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * 自定义标记气泡视图
 */
public class SimpleMarkerView extends MarkerView {
    
    private TextView valueView;
    
    public SimpleMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        valueView = findViewById(R.id.aoc);
    }
    
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        super.refreshContent(e, highlight);
    }
    
    public void setValue(String value) {
        valueView.setText(value);
    }
}
