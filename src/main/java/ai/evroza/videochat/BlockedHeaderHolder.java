/*
 * Binds a section header row by showing the HeaderListItem's title, and stores the item itself as
 * the row's tag under R.id.ayq.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BlockedHeaderHolder extends BasePanel implements View.OnClickListener {

    public TextView titleView;

    public BlockedHeaderHolder(Activity controller, BlockedListFragment presenter, BlockedListAdapter model,ContactStore contactStore, ViewGroup parent, int viewType, LayoutInflater inflater, int id) {
        super(controller, presenter, model,contactStore, parent, viewType, inflater, id);

        titleView = (TextView) rootView.findViewById(R.id.a1q);
    }
    @Override
    public void bind(BlockedListItem item, int position) {
        HeaderListItem headerItem = (HeaderListItem) (item);

        rootView.setTag(R.id.ayq, item);
        titleView.setText(headerItem.title);

        // Setting a listener makes the row clickable, while onClick does nothing.
        rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
