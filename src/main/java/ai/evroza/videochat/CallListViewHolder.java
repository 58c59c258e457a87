/*
 * Builds the row holder for one call-list view type and wraps it so that the adapter can treat
 * every row the same way. `create` picks a holder class and a layout resource from `viewType`,
 * hands it the shared activity, fragment, adapter and stores, and then wraps the result. The
 * adapter later reaches the holder's own logic only through `delegate`.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Wraps a BaseContactHolder, whose rootView becomes this holder's item view.
 */
public class CallListViewHolder extends RecyclerView.ViewHolder {
    /**
     * `LastSeenFeed.bindHolder` calls `bind` on this object and keeps a weak reference to it, so
     * pause, resume, release and activity results reach the holder through this field.
     */
    public BaseContactHolder delegate;

    public CallListViewHolder(BaseContactHolder delegate) {
        super(delegate.rootView);

        this.delegate = delegate;
    }

    /**
     * Types 2 and 3 share one holder class and one layout. Only the call-log and notice holders
     * receive the adapter's `taskRunner` pool. Any type not listed leaves `holder` null, and that
     * null is returned as is.
     */
    public static CallListViewHolder create(Activity activity, CallListFragment host, LastSeenFeed adapter, ContactManager contactManager, MessageStore messageStore, AppSettings settingsStore, ViewGroup parent, int viewType, LayoutInflater inflater) {
        CallListViewHolder holder = null;
        switch (viewType) {
            // invite placeholder
            case 5:
                PlaceholderHolder populateHolder = new PlaceholderHolder(activity, host, adapter, contactManager, messageStore, settingsStore, parent, viewType, inflater, R.layout.p9);
                holder = new CallListViewHolder(populateHolder);
                break;
            // call log contact
            case 1:
                CallListContactHolder ch = new CallListContactHolder(activity, host, adapter, adapter.taskRunner, contactManager, messageStore, settingsStore, parent, viewType, inflater, R.layout.o2);
                holder = new CallListViewHolder(ch);
                break;
            // recommended contact
            case 4:
                RecommendContactHolder rc = new RecommendContactHolder(activity, host, adapter, contactManager, messageStore, settingsStore,parent, viewType, inflater, R.layout.o3);
                holder = new CallListViewHolder(rc);
                break;
            // section title and notice text
            case 3:
            case 2:
                NoticeTextHolder th = new NoticeTextHolder(activity, host, adapter, adapter.taskRunner, contactManager, messageStore, settingsStore, parent, viewType, inflater, R.layout.p2);
                holder = new CallListViewHolder(th);
                break;
            // resident notification tip
            case 6:
                ResidentNotificationHolder residentNotificationHolder = new ResidentNotificationHolder(activity, host, adapter, contactManager, messageStore, settingsStore, parent, viewType, inflater, R.layout.p1);
                holder = new CallListViewHolder(residentNotificationHolder);
                break;
            default:
                break;
        }

        return holder;
    }
}
