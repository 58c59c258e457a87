package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

/**
 * The chats tab row that asks for a store rating: a tap records the rating and opens the store
 * page, then the list is rebuilt.
 */
public class RatingHolder extends BaseViewHolder implements View.OnClickListener {
    private final ConversationListAdapter adapter;

    public RatingHolder(Activity host, ConversationListAdapter adapter, WorkerPool throttler, LoginEntry loginEntry,
                        MessageStore messageStore, ContactManager contactManager, AppSettings appSettings,
                        ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
        this.adapter = adapter;
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Object item, int position) {
    }

    @Override
    public void onClick(View v) {
        CallIntentHelper.saveGoogleRated(host, true);
        adapter.reload(false);
    }
}
