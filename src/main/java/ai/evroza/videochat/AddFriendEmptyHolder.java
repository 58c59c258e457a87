/*
 * Binds the card buildItems adds when there are no requests: a two-line title, a minimum height
 * tied to the list height, and a button that starts an invite share through InviteShareHelper.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AddFriendEmptyHolder extends BaseCardHolder<CardModelType3, AddFriendAdapter> implements View.OnClickListener{

    private TextView emptyTitle;

    private Button addFriendButton;

    public AddFriendEmptyHolder(Context context, AddFriendAdapter data, ViewGroup parent, LayoutInflater inflater, int viewType) {
        super(context, data, parent, inflater, viewType);
        emptyTitle = (TextView) itemView.findViewById(R.id.ax9);
        addFriendButton = (Button) itemView.findViewById(R.id.ax8);
        addFriendButton.setOnClickListener(this);
    }

    @Override
    public void bindItem(CardModelType3 item, int position) {
        String title = context.getString(R.string.b6a)+"\n"+context.getString(R.string.b6b);
        emptyTitle.setText(title);
        // Stretches the card to the host RecyclerView's current height less 232 dp. It is skipped
        // when the host or its view is gone.
        if (data.getHost() != null && data.getHost().recyclerView != null) {
            int height = data.getHost().recyclerView.getHeight() - ScreenUtils.dpToPx(232);
            itemView.setMinimumHeight(height);
        }
    }


    @Override
    public void onClick(View v) {
        // Passes the clicked view and the empty-card position tag with the share request, so the
        // share is attributed to this card.
        InviteShareHelper.shareInvite(data.getActivity(), "position_add_friend_empty", v, "SYSTEM", null);
    }
}
