/*
 * Holds a card whose view comes entirely from BaseContactHolder's constructor. bind leaves it
 * unchanged, so the row shows only the layout the base class inflated for the given arguments.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class PlaceholderCardHolder extends BaseContactHolder {
    public PlaceholderCardHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, ContactStore store, AppSettings settings, ViewGroup parent, int spanCount, LayoutInflater inflater, int cardType) {
        super(activity, fragment, adapter, store, settings, parent, spanCount, inflater, cardType);
    }

    @Override
    public void bind(ContactCardItem item, int viewType) {
    }
}
