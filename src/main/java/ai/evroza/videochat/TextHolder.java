package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Plain text row that shows the record's convId. A click only sends the header-click broadcast.
 */
public class TextHolder extends BaseContactViewHolder implements View.OnClickListener {

    TextView textView;

    public TextHolder(ViewGroup parent, LayoutInflater inflater, int viewType) {
        super(null, null, null, null, null, null, null, parent, 0, inflater, viewType);
        textView = rootView.findViewById(R.id.ayi);
        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(FtsRecord item, int position) {
        textView.setText(item.convId);
    }

    @Override
    public void onClick(View v) {
        Broadcasts.send("fts.action.CLICK_HEADER");
    }
}
