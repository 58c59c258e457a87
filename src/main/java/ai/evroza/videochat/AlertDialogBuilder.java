package ai.evroza.videochat;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A choice dialog: a title, a list of rows from an adapter and the usual buttons. The list style 2
 * gives a tall list for long choices; any other style fits the list to its rows, up to
 * MAX_ROWS rows.
 */
public class AlertDialogBuilder extends AppDialog {

    private static final int MAX_ROWS = 6;
    private static final int ROW_HEIGHT_DP = 48;

    private final ListView listView;
    private int listStyle = 1;
    private int itemCount = 0;

    public AlertDialogBuilder(Context context) {
        super(context);
        listView = new ListView(context);
        setCustomView(listView);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
        if (itemCount == 0 && adapter != null) {
            itemCount = adapter.getCount();
        }
        updateListHeight();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setStyle(int style) {
        listStyle = style;
        updateListHeight();
    }

    public void setListMode(int style) {
        setStyle(style);
    }

    public void setListStyle(int style) {
        setStyle(style);
    }

    public void setItemCount(int count) {
        itemCount = count;
        updateListHeight();
    }

    public void setButtonStyle(int style) {
        setButtonStyle(style, style);
    }

    private void updateListHeight() {
        float density = getContext().getResources().getDisplayMetrics().density;
        int height;
        if (listStyle == 2) {
            height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.6f);
        } else if (itemCount > MAX_ROWS) {
            height = (int) ((MAX_ROWS + 0.5f) * ROW_HEIGHT_DP * density);
        } else {
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params != null) {
            params.height = height;
            listView.setLayoutParams(params);
        }
    }
}
