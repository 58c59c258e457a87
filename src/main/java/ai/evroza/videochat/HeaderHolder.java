package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

/**
 * A header entry of the contacts list (add friend, groups). The adapter's item carries the entry's
 * key in title, its icon in position and its label in count; a tap opens the entry's page.
 */
public class HeaderHolder extends BaseContactHolder implements View.OnClickListener {
    private final ImageView iconView;
    private final TextView titleView;
    private String key;

    public HeaderHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, ContactStore store,
                        AppSettings settings, ViewGroup parent, int itemType, LayoutInflater inflater, int layoutRes) {
        super(activity, fragment, adapter, store, settings, parent, itemType, inflater, layoutRes);
        iconView = (ImageView) itemView.findViewById(R.id.contacts_header_icon);
        titleView = (TextView) itemView.findViewById(R.id.contacts_header_title);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(ContactCardItem item, int position) {
        key = item.title;
        if (item.position != 0) {
            iconView.setImageResource(item.position);
        }
        if (item.count != 0) {
            titleView.setText(item.count);
        }
    }

    @Override
    public void onClick(View v) {
        if ("yc_header_add_friend".equals(key)) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, AddFriendFragment.class, null, 1);
        } else if ("yc_header_groups".equals(key)) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupFragment.class, null, 1);
        }
    }
}
