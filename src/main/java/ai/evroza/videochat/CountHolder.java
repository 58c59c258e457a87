package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A section title of the contacts list: iconRes 2 marks the friend requests section, 1 the
 * friends section.
 */
public class CountHolder extends BaseContactHolder {
    private final TextView titleView;

    public CountHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, ContactStore store,
                       AppSettings settings, ViewGroup parent, int itemType, LayoutInflater inflater, int layoutRes) {
        super(activity, fragment, adapter, store, settings, parent, itemType, inflater, layoutRes);
        titleView = (TextView) itemView.findViewById(R.id.amr);
    }

    @Override
    public void bind(ContactCardItem item, int position) {
        titleView.setText(item.iconRes == 2 ? R.string.contacts_section_requests : R.string.contacts_section_friends);
    }
}
