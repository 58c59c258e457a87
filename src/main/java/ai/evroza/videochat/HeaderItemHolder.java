/*
 * Binds a section header row by showing the HeaderItem's title and storing the item itself under a
 * keyed view tag.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HeaderItemHolder extends ListItemHolder implements View.OnClickListener {

    public TextView titleText;

    public HeaderItemHolder(Activity activity, GroupManagerFragment host,
                            GroupManagerAdapter selection, ContactStore contactLoader, ViewGroup parent,
                            int viewType, LayoutInflater inflater, int layout) {
        super(activity, host, selection, contactLoader, parent, viewType, inflater, layout);
        titleText = (TextView) itemView.findViewById(R.id.a1q);
    }

    /**
     * Anything other than a HeaderItem fails the cast with ClassCastException.
     */
    @Override
    public void bind(GroupMemberListItem item, int position) {
        final HeaderItem lt2 = (HeaderItem) item;
        // The item is stored under a key, which leaves the plain tag unused.
        itemView.setTag(R.id.ayq, item);
        titleText.setText(lt2.title);

        itemView.setOnClickListener(this);
    }

    /**
     * A header row takes the click listener, but clicking it does nothing.
     */
    @Override
    public void onClick(View v) {
    }
}
