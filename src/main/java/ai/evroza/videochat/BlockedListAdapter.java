/*
 * Feeds the blocked list screen's RecyclerView. reloadItems, on a background thread, gets the
 * current login, refreshes the personal blacklist, reads the current contact's labels and builds
 * one header item plus one ContactListItem per label. Back on the main thread it swaps in the new
 * list, keeps the contact and contact manager, notifies, and sets the host's titleView and
 * editItem visibility. Selection lives in selectedNames, and each toggle or mode change triggers a
 * full reload so the header count follows. Row holders come from
 * BlockedListViewHolder.createHolder, which receives the contact manager kept by the latest
 * reload.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * View types come from each item's type field, so header and contact rows get their own holders.
 */
public class BlockedListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private LayoutInflater inflater;

    /**
     * Chooses the header title and which flag drives editItem's visibility after a reload.
     */
    boolean editMode = false;

    private ListDialog loadingDialog = null;
    private LoadingDialog pendingDialog = null;

    private ContactManager contactService;

    /**
     * Looked up on the first reload and reused; own key cannot be toggled and opens the profile
     * editor instead.
     */
    LoginEntry currentAccount;
    /**
     * Keys chosen in edit mode, cleared when edit mode ends; getSelectedNames hands out this same
     * list.
     */
    List<String> selectedNames = new ArrayList<>();

    /**
     * Replaced on the main thread by a freshly built list, never changed in place.
     */
    private List<BlockedListItem> items = new ArrayList<>();

    /**
     * Shut down in release.
     */
    final WorkerPool taskQueue = new WorkerPool(
            new CircularDeque<Runnable>(),
            0,
            2,
            0,
            1
    );


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int i) {
        bindItem((BlockedListViewHolder)itemViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItem(viewGroup, i);
    }

    /**
     * The first reload starts here; its result touches host.titleView and host.editItem, so the
     * host sets both before creating this adapter.
     */
    public BlockedListAdapter(Activity activity, BlockedListFragment host)
    {
        this.activity = activity;
        this.host = host;
        inflater = LayoutInflater.from(activity);

        reloadItems();
    }

    private ContactEntry ownerContact;
    private BlockedListFragment host;
    private String selfId;

    /**
     * Example: three labels outside edit mode give a header titled with the ajn string and "(3)"
     * plus three rows, four items in all; in edit mode with two selected the header reads the ajp
     * string and "(2)". No labels gives an empty list.
     */
    private void reloadItems() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                // run work
                if (currentAccount == null) {
                    currentAccount = UserDataManager.getAccountManager().getCurrentLogin();
                }
                if (!TextUtils.isEmpty(selfId)) {
                    selfId = currentAccount.hid;
                }
                // Without a logged-in account nothing changes and the current items stay.
                if (currentAccount == null || !currentAccount.isLoggedIn()) {
                    return;
                }

                final ContactManager contactManager = UserDataManager.getContactManager();
                final List<BlockedListItem> result = new ArrayList<>();

                if (contactManager == null) {
                    return;
                }
                // the blacklist as the server holds it
                contactManager.refreshPersonalBlacklist(currentAccount);

                final ContactEntry contact = UserDataManager.getAccountManager().getCurrentContact();
                if (contact == null) return;

                // fill items
                String[] ss = new String[contact.labels.size()];
                contact.labels.toArray(ss);
                if (ss != null && ss.length > 0) {
                    HeaderListItem header = new HeaderListItem();
                    if (editMode) {
                        header.title = AppContext.getContext().getString(R.string.ajp) + "("+ selectedNames.size() +")";
                    } else {
                        header.title = AppContext.getContext().getString(R.string.ajn) + "(" + ss.length + ")";
                    }
                    result.add(header);

                    for (String s : ss) {
                        ContactListItem contactListItem = new ContactListItem();
                        contactListItem.key = s;
                        result.add(contactListItem);
                    }
                }
                // Both flags are taken on the worker thread and carried to the main-thread post.
                final boolean hasManager = ss.length > 0;
                final boolean selectedFlag = selectedCount() > 0;
                FileLogger.info("[wq] hasManager: " + hasManager + ",selectCount:" + selectedFlag) ;

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Every field swap happens on the main thread, immediately followed by the
                        // notify.
                        if (activity == null || activity.isFinishing()) return;

                        // set items
                        ownerContact = contact;
                        contactService = contactManager;
                        items = result;

                        notifyDataSetChanged();
                        if (host != null) {
                            // The title view acts as the empty-list message, shown only when there
                            // are no items.
                            host.titleView.setVisibility(result.size() > 0 ? View.GONE : View.VISIBLE);
                            // In edit mode the edit item shows only with a selection; otherwise it
                            // shows whenever entries exist.
                            if (BlockedListAdapter.this.editMode) {
                                host.editItem.setVisible(selectedFlag);
                            } else {
                                host.editItem.setVisible(hasManager);
                            }
                        }
                    }
                });
            }
        });
    }

    public int selectedCount() {
        return selectedNames.size();
    }

    public void refresh() {
        reloadItems();
    }

    /**
     * Called from the host's onDestroy; shuts the pool down and dismisses both dialogs.
     */
    public void release() {

        taskQueue.shutdown();

        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        DialogUtils.dismissDialog(pendingDialog);

    }

    /**
     * Leaving edit mode drops the selection; either way the list reloads so the header title and
     * menu follow.
     */
    public void setEditMode(boolean editMode_) {
        this.editMode = editMode_;
        if ( !this.editMode ) {
            selectedNames.clear();
        }

        reloadItems();
    }

    public List<String> getSelectedNames() {
        return selectedNames;
    }

    public void bindItem(BlockedListViewHolder holder, final int index) {
        BlockedListItem item = (items.get(index));
        holder.holder.bind(item, index);
    }

    @Override
    public int getItemViewType(final int index) {
        BlockedListItem item = (items.get(index));
        return item.type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public BlockedListViewHolder createItem(ViewGroup parent, int type)
    {
        return BlockedListViewHolder.createHolder(
                activity,
                host,
                this,
                contactService,
                parent,
                type,
                inflater
        );
    }

    /**
     * index must point at a ContactListItem, else the cast throws; the header item is not one. The
     * current account's own key is ignored.
     */
    public void toggleItem(int index) {
        String key = ((ContactListItem)items.get(index)).key;
        if (currentAccount != null && key.equals(currentAccount.hid)) {
            return;
        }


        toggleName(key);
    }

    /**
     * Adds the name if absent or removes it if present, then runs a full reload, including the
     * blacklist refresh, to update the header count.
     */
    public void toggleName(String name) {
        if (selectedNames.contains(name)) {
            selectedNames.remove(name);
        }
        else {
            selectedNames.add(name);
        }

        reloadItems();
    }

    /**
     * The current account's own row opens MeEditorFragment; any other opens that key's profile.
     */
    public void openItem(int index) {
        String key = ((ContactListItem)items.get(index)).key;
        if (currentAccount != null && key.equals(currentAccount.hid)) {

            DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
            return;
        }

        ProfileFragment.openProfile(activity, key, false, null, null, 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

}
