/*
 * Backs a RecyclerView that lists a group's owner and members, and tracks which members are picked
 * while managers are being edited. Each load runs on a background thread. It fetches the contact
 * manager, registers this adapter once as a result listener and builds a fresh list of header and
 * contact rows. It then posts to the main thread to swap in the rows, refresh the view and update
 * the owning fragment's menu items. Any listener result reloads the same way, and the selection
 * survives reloads until edit mode is switched off.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupManagerAdapter extends RecyclerView.Adapter implements ResultCallback {
    private ContactManager groupService;
    private UserProfileManager contactService;
    LoginEntry loginUser;
    ContactEntry contact;
    private GroupManagerFragment owner;
    /**
     * Contact ids picked in edit mode; toggleMember adds or removes an id, so each id appears at
     * most once.
     */
    List<String> selectedMembers = new ArrayList();

    final WorkerPool taskQueue = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    private ListDialog contactDialog = null;
    private ProgressDialog2 dialogHolder = null;
    public boolean showHeaders = false;
    /**
     * Keeps repeat loads from registering the same listener again; unregisterListener clears it.
     */
    private boolean listening = false;
    boolean editMode = false;
    private Activity activity;
    /**
     * Replaced as a whole on the main thread after each load and never edited in place, so
     * positions match what the RecyclerView was last told.
     */
    private List<GroupMemberListItem> items = new ArrayList();
    private String groupId;
    private LayoutInflater inflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;
        bindItem(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    /**
     * The first load starts here, so rows appear asynchronously after the adapter is attached;
     * until then the list is empty.
     */
    public GroupManagerAdapter(Activity activity, GroupManagerFragment owner, String groupId) {
        this.activity = activity;
        this.owner = owner;
        this.groupId = groupId;
        this.inflater = LayoutInflater.from(activity);
        loadItems();
    }

    /**
     * Whatever the method, result code or params, any result rebuilds the whole list.
     */
    @Override
    public void onResult(int method, int result, String[] params) {
        reload();
    }

    private void loadItems() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The login entry is kept after the first load; toggleItem and openItem read it to
                // spot the current user's own row.
                if (loginUser == null) loginUser = UserDataManager.getAccountManager().getLoginEntry();
                if (contactService == null) contactService = UserDataManager.getAccountManager();
                final ContactManager groupService = UserDataManager.getContactManager();

                if (groupService != null && !listening) {
                    groupService.registerListener(GroupManagerAdapter.this, 27);
                    listening = true;
                }

                List<GroupMemberListItem> tempItems = new ArrayList();

                // Without a contact manager the load stops here and the current rows stay as they
                // are.
                if (groupService == null) return;
                final ContactEntry contact = groupService.getContact(groupId);

                final boolean isOwner = ContactHelper.isCurrentUser(groupId);
                showHeaders = isOwner || ContactHelper.isCurrentUserContact(groupId);

                // Edit mode leaves out the owner section, so only the members header and member
                // rows remain to pick from.
                if (!editMode) {
                    HeaderItem owner = new HeaderItem();
                    owner.title = AppContext.getContext().getString(R.string.a38);
                    tempItems.add(owner);

                    ContactItem ownerItem = new ContactItem();
                    ownerItem.contactId = contact.owner;
                    tempItems.add(ownerItem);
                }

                String[] aliases = new String[contact.aliases.size()];
                contact.aliases.toArray(aliases);
                // With no aliases, neither the members header nor any member row is added, so in
                // edit mode the list is empty.
                if (aliases != null && aliases.length > 0) {
                    HeaderItem members = new HeaderItem();
                    // In edit mode the header counts the selected members, otherwise all aliases;
                    // for example, two picks give the suffix (2).
                    if (editMode) {
                        members.title = AppContext.getContext().getString(R.string.a36) + "(" + selectedMembers.size() + ")";
                    } else {
                        members.title = AppContext.getContext().getString(R.string.a37) + "(" + aliases.length + ")";
                    }
                    tempItems.add(members);
                    for (String alias : aliases) {
                        // The owner is skipped because normal mode gives it its own row; in edit
                        // mode this also keeps the owner out of the selectable rows.
                        if (alias.equals(contact.owner)) continue;
                        ContactItem membersItem = new ContactItem();
                        membersItem.contactId = alias;
                        tempItems.add(membersItem);
                    }
                }

                final List<GroupMemberListItem> items = tempItems;
                final boolean show= aliases.length > 0, enable = selectedCount() > 0;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity host = activity;
                        // If the activity is gone or finishing, the new rows are dropped and the
                        // UI is not touched.
                        if (host == null || host.isFinishing()) return;
                        // These fields are assigned only here on the main thread, so clicks and
                        // holders see the contact, manager and rows of one load together.
                        GroupManagerAdapter.this.contact = contact;
                        GroupManagerAdapter.this.groupService = groupService;
                        GroupManagerAdapter.this.items = items;
                        notifyDataSetChanged();

                        // Here owner is the fragment field, not the header built above. In edit
                        // mode the manage item shows only when a selection exists; otherwise both
                        // items need isOwner, and manage also needs at least one alias.
                        if (owner != null) {
                            if (editMode) {
                                owner.manageMenuItem.setVisible(enable);
                            } else {
                                owner.manageMenuItem.setVisible(isOwner && show);
                                owner.editMenuItem.setVisible(isOwner);
                            }
                        }
                    }
                });
            }
        });
    }

    public void reload() {
        loadItems();
    }

    /**
     * Only contactDialog is nulled afterwards; dialogHolder keeps its reference.
     */
    public void release() {
        taskQueue.shutdown();
        DialogUtils.dismissDialog(contactDialog);
        contactDialog = null;
        DialogUtils.dismissDialog(dialogHolder);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int type) {
        // Holders get the contact manager stored at creation time, which stays null until the
        // first load has finished.
        return ItemViewHolder.create(activity, owner, GroupManagerAdapter.this, groupService, parent, type, inflater);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        GroupMemberListItem item = items.get(position);
        holder.holder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so a row's id changes when rows before it are added or removed.
        return pos;
    }

    @Override
    public int getItemViewType(int pos) {
        return items.get(pos).type;
    }

    public int selectedCount() {
        return this.selectedMembers.size();
    }

    /**
     * Turning edit mode off clears the selection before reloading, so the next edit session starts
     * empty; turning it on keeps earlier picks.
     */
    public void setEditModeFlag(boolean checked) {
        this.editMode = checked;
        //exit edit mode, need clear selected members list
        if (!this.editMode) {
            selectedMembers.clear();
        }
        loadItems();
    }

    public List<String> getSelectedMembers() {
        return this.selectedMembers;
    }

    public void toggleItem(int position) {
        // The row at this position must be a contact row, because a header row fails this cast.
        // The current user's own id can never be selected.
        ContactItem item = (ContactItem) items.get(position);
        String memberName = item.contactId;
        if (loginUser != null && memberName.equals(loginUser.hid)) return;

        toggleMember(memberName);
    }

    public void toggleMember(String member) {
        // A second toggle of the same id removes it; for example, toggling a, b, a leaves only b
        // selected.
        if (selectedMembers.contains(member)) {
            selectedMembers.remove(member);
        } else {
            selectedMembers.add(member);
        }
        notifyDataSetChanged();
    }

    public void openItem(int position) {
        final ContactItem item = (ContactItem)items.get(position);
        String memberId = item.contactId;
        // Nothing opens without a group id.
        if(TextUtils.isEmpty(groupId)) return;

        // The current user's own row opens the profile editor. Any other member opens a profile
        // page that gets the group id under the key group.id.
        if (loginUser != null && memberId.equals(loginUser.hid)) DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
        else {
            Bundle bundle = new Bundle();
            bundle.putString("group.id", groupId);
            ProfileFragment.openProfile(this.activity, memberId, false,
                    "Group", bundle, 1);
        }
    }

    public void unregisterListener() {
        // Unregisters on a worker thread and falls back to a freshly fetched manager when no load
        // has stored one; listening is cleared only when a manager is found.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager srv = groupService;
                if (srv == null) srv = UserDataManager.getContactManager();
                if (srv != null) {
                    srv.unregisterListener(GroupManagerAdapter.this);
                    listening = false;
                }
            }
        });
        // When a manager is already stored, listening is cleared at once, before the worker runs.
        if(groupService != null ) listening = false;
    }
}
