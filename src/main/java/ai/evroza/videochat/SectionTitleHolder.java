/*
 * Binds the section-title card: a fixed title string and the same list-height rule the empty card
 * uses.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class SectionTitleHolder extends BaseCardHolder<CardModelType1, AddFriendAdapter> {

    public TextView titleText;

    public SectionTitleHolder(Context context, AddFriendAdapter data, ViewGroup root,
            LayoutInflater inflater, int viewType) {
        super(context, data, root, inflater, viewType);
        titleText = (TextView) itemView.findViewById(R.id.amr);
    }

    @Override
    public void bindItem(CardModelType1 item, int position) {
        titleText.setText(context.getString(R.string.a7t));
        // The minimum height is the RecyclerView's current height less 232 dp, so this card fills
        // most of the visible list. It is skipped when the host or its view is missing.
        if (data.getHost() != null && data.getHost().recyclerView != null) {
            int height = data.getHost().recyclerView.getHeight() - ScreenUtils.dpToPx(232);
            itemView.setMinimumHeight(height);
        }
    }

}
