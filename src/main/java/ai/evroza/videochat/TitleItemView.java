/*
 * Header row of the group-member list that shows a HeaderItem's title.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TitleItemView extends BaseItemView implements View.OnClickListener {
    public TextView titleText;


    public TitleItemView(Activity act, GroupBlackListFragment par, GroupMembersAdapter mainAdapter, ContactManager cMgr,
                         ViewGroup container, int type, LayoutInflater lif, int vType) {
        super(act, par, mainAdapter, cMgr, container, type, lif, vType);
        this.titleText = (TextView) this.itemView.findViewById(R.id.a1q);
    }

    @Override
    public void bind(GroupMemberListItem item, int position) {
        final HeaderItem headerItem = (HeaderItem) item;
        // The bound item is kept as a keyed tag so that code holding the view can get it back.
        itemView.setTag(R.id.ayq, item);
        titleText.setText(headerItem.title);
        // Setting a listener makes the row clickable, so taps land on this no-op handler instead
        // of passing through.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }
}
