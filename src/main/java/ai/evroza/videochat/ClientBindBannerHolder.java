package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * The header row of the chats tab shown while a desktop client is bound: a tap opens the client
 * bind page, as the bind notification does.
 */
public class ClientBindBannerHolder extends BaseViewHolder implements View.OnClickListener {

    public ClientBindBannerHolder(Activity host, ConversationListAdapter adapter, LoginEntry loginEntry, MessageStore messageStore,
                         ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType,
                         LayoutInflater inflater, int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Object item, int position) {
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(host, ClientBindFragment.class, args, 2);
    }
}
