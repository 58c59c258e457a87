package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The people or groups a transfer or red packet can go to (RedPacketPickContactFragment): every
 * contact account, or only group accounts in group mode, narrowed by the search keyword.
 */
public class PickContactAdapter extends RecyclerView.Adapter<PickContactAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TransferTargetHolder target;

        Holder(TransferTargetHolder target) {
            super(target.rootView);
            this.target = target;
        }
    }

    private final Activity activity;
    private final RedPacketPickContactFragment host;
    private final ContactManager contactManager;
    private final String packageType;
    private final LayoutInflater inflater;
    private final ContactSelectionState selectionState = new ContactSelectionState();
    private final List<String> allAccounts = new ArrayList<>();
    private final List<LabelValueItem> items = new ArrayList<>();

    public PickContactAdapter(Activity activity, RedPacketPickContactFragment host, ContactManager contactManager, String packageType) {
        this.activity = activity;
        this.host = host;
        this.contactManager = contactManager;
        this.packageType = packageType;
        this.inflater = LayoutInflater.from(activity);
    }

    /** Must run off the UI thread; the list is replaced on the UI thread. */
    public void loadContacts(boolean groupMode) {
        final List<String> accounts = new ArrayList<>();
        String[] all = contactManager == null ? null : contactManager.getAllContactAccounts();
        if (all != null) {
            for (String account : all) {
                if (account != null && IdUtils.isGroupHid(account) == groupMode) {
                    accounts.add(account);
                }
            }
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                allAccounts.clear();
                allAccounts.addAll(accounts);
                filter(selectionState.getKeyword());
            }
        });
    }

    /** Must be called on the UI thread. An empty query shows every account. */
    public void filter(String query) {
        selectionState.setKeyword(query);
        items.clear();
        HashMap<String, Integer> states = selectionState.isSelectionMode() ? new HashMap<String, Integer>() : null;
        String keyword = query == null ? "" : query.toLowerCase();
        for (String account : allAccounts) {
            if (states != null) {
                ContactEntry entry = contactManager == null ? null : contactManager.getContactDirect(account);
                String name = entry == null ? null : entry.getName();
                if (name != null && name.toLowerCase().contains(keyword)) {
                    states.put(account, ContactSelectionState.NAME_MATCH);
                } else if (account.toLowerCase().contains(keyword)) {
                    states.put(account, ContactSelectionState.ACCOUNT_MATCH);
                } else {
                    continue;
                }
            }
            LabelValueItem item = new LabelValueItem(0);
            item.label = account;
            item.value = query;
            items.add(item);
        }
        selectionState.selectionStates = states;
        notifyDataSetChanged();
        if (host != null) {
            host.setEmptyState(items.isEmpty());
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new TransferTargetHolder(activity, host, selectionState, contactManager, parent,
                viewType, inflater, R.layout.wallet_pick_contact_item, packageType));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.target.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
