/*
 * A row with a single notice text: bind sets the R.string.a6j text only for an item whose viewType
 * is 3, and it ignores null items.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class NoticeTextHolder extends BaseContactHolder {


    public TextView noticeText;

    public NoticeTextHolder(Activity activity, CallListFragment listFragment, LastSeenFeed lastSeenFeed, WorkerPool workerPool, ContactManager contactManager, MessageStore recordStore, AppSettings appSettings, ViewGroup parent, int itemType, LayoutInflater inflater, int tabIndex) {
        super(activity, listFragment, lastSeenFeed, contactManager, recordStore, appSettings, parent, itemType, inflater, tabIndex);
        noticeText = (TextView) itemView.findViewById(R.id.amr);
    }

    @Override
    public void bind(RecommendItem item, int position) {
        if (item == null) {
            return;
        }
        // Any other view type leaves whatever text the row already shows.
        if (item.viewType == 3) {
            noticeText.setText(activity.getString(R.string.a6j));
        }
    }
}
