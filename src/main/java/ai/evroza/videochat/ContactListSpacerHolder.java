package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The top spacer row of the contacts list; it shows no data.
 */
public class ContactListSpacerHolder extends BaseContactHolder {

    public ContactListSpacerHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, ContactStore store,
                        AppSettings settings, ViewGroup parent, int itemType, LayoutInflater inflater, int layoutRes) {
        super(activity, fragment, adapter, store, settings, parent, itemType, inflater, layoutRes);
    }

    @Override
    public void bind(ContactCardItem item, int position) {
    }
}
