/*
 * Shows a short preview of a group's members, followed by optional add and delete action cells.
 * The constructor runs refreshTask at once, and refreshTask queues loadMembers through
 * uiScheduler. loadMembers reads permissions, the group contact and the member set from the
 * ContactStore, builds the cell list, then posts a runnable that installs it and registers the
 * adapter as a contact listener. bindViewHolder fills each cell from cached data and fetches any
 * missing name or thumbnail asynchronously, applying the result only if the holder still shows the
 * same id. release sets the released flag under the adapter's lock, shuts down the thumbnail
 * executor and unregisters the listener. Registration also takes that lock and checks the flag, so
 * a registration that arrives after release is skipped.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class GroupMemberPreviewAdapter extends HeaderFooterListAdapter
        implements ContactEventListener, View.OnClickListener {
    /**
     * Used both to run member and name lookups (execute) and to post their results back (post,
     * postDelayed).
     */
    final TaskQueue uiScheduler;
    /**
     * Set only by release. Background tasks check it before using the services or registering the
     * listener.
     */
    public boolean released = false;
    /**
     * These three flags are written by loadMembers. Before the first load finishes they are false.
     */
    boolean isAdmin = false;
    boolean canAddMembers = false;
    boolean isOwner = false;
    private String groupId;
    private String ownerId;
    private Activity activity;
    private BaseContainerFragment container;
    private ContactStore contactManager;
    private ContactEntry groupEntry;
    private AccountManager2 groupManager;
    private LoginEntry loginUser;
    /**
     * Ids currently shown, including the "yc_add_member" and "yc_del_member" sentinels. onResult
     * searches this same list to find the positions to refresh.
     */
    private ArrayList<String> members = new ArrayList();
    /**
     * Size of the whole member set, which can be larger than the number of cells shown.
     */
    private int memberCount = 0;
    private LayoutInflater inflater;
    /**
     * Runs the thumbnail loads. It is shut down in release.
     */
    final TaskExecutor executor;
    private Runnable refreshTask;

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, final int position) {
        MemberViewHolder holder = (MemberViewHolder) viewHolder;
        this.bindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return this.createMemberHolder(parent, viewType);
    }

    public GroupMemberPreviewAdapter(Activity activity, BaseContainerFragment container, TaskQueue uiScheduler, String groupId) {
        super(activity);
        this.executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 1);
        // The same runnable serves the initial load and every debounced reload. That lets
        // scheduleRefresh remove a pending copy by identity.
        this.refreshTask = new Runnable() {
            public void run() {
                GroupMemberPreviewAdapter.this.uiScheduler.execute(new TaskCallback() {
                    @Override
                    public void doWork() {
                        GroupMemberPreviewAdapter.this.loadMembers();
                    }
                });
            }
        };
        this.groupId = groupId;
        this.activity = activity;
        this.container = container;
        this.uiScheduler = uiScheduler;
        this.inflater = LayoutInflater.from(this.activity.getApplicationContext());
        // Runs after the fields above are assigned, because loadMembers and its posted runnable
        // read groupId, activity and uiScheduler.
        this.refreshTask.run();
    }

    /**
     * Debounces reloads. Removing any pending copy before reposting collapses a burst of calls
     * into one load, 500 ms after the last call.
     */
    public void scheduleRefresh() {
        this.uiScheduler.removeCallbacks(this.refreshTask);
        this.uiScheduler.postDelayed(this.refreshTask, 500L);
    }

    /**
     * Computes the admin and add permissions, picks up to four members (three for admins), appends
     * the sentinel cells, then hands the result to the UI through uiScheduler.post.
     */
    private void loadMembers() {
        // The service references are looked up lazily and kept after the first non-null result.
        if(this.loginUser == null) {
            this.loginUser = ServiceLocator.getAccountManager().getLoginEntry();
        }

        if(this.groupManager == null) {
            this.groupManager = ServiceLocator.getAccountManager();
        }

        if(this.contactManager == null) {
            this.contactManager = ServiceLocator.getContactManager();
        }

        boolean owner = ArrayUtils.isCurrentUser(this.groupId);
        this.isOwner = owner;
        boolean allowAdd = false;
        boolean currentUser = ArrayUtils.isCurrentUser(this.groupId);
        boolean admin;
        // Admin is true when groupId passes either isCurrentUser or isCurrentUserContact.
        if(!currentUser && !ArrayUtils.isCurrentUserContact(this.groupId)) {
            admin = false;
        } else {
            admin = true;
        }

        ContactEntry groupContact = null;
        if(this.contactManager != null) {
            groupContact = this.contactManager.getContact(this.groupId);
        }

        // If the group contact is missing or its verification is empty, the default
        // "all_request_allowed" applies, so adding is then allowed.
        String verification = "all_request_allowed";
        if(groupContact != null && !TextUtils.isEmpty(groupContact.groupVerification)) {
            verification = groupContact.groupVerification;
        }

        // Example: a non-admin with verification "need_admin_allowed" gets allowAdd true. Any
        // other verification value leaves a non-admin with allowAdd false.
        if(admin || "all_request_allowed".equals(verification) || "need_admin_allowed".equals(verification)) {
            allowAdd = true;
        }

        this.canAddMembers = allowAdd;
        this.isAdmin = admin;
        boolean ownerCheck = ArrayUtils.isCurrentUser(this.groupId);
        this.isOwner = ownerCheck;
        // A null store yields an empty set, so memberCount is 0 and only action cells can appear.
        LinkedHashSet memberSet = this.contactManager == null ? new LinkedHashSet() : this.contactManager.getGroupMembers(this.groupId);
        this.memberCount = memberSet.size();
        ArrayList shownMembers = new ArrayList();
        // Example: an admin who can add, in a group of 10, gets 3 members plus add plus delete,
        // which is 5 cells. A non-admin who can add gets 4 members plus add, also 5 cells.
        int limit = 4;
        if(this.isAdmin) {
            limit = 3;
        }

        Iterator iterator = memberSet.iterator();

        while(iterator.hasNext()) {
            String memberId = (String)iterator.next();
            shownMembers.add(memberId);
            // The loop breaks once the limit is reached. It follows the set's iteration order, so
            // the first ids returned by getGroupMembers are the ones shown.
            if(shownMembers.size() >= limit) {
                break;
            }
        }

        // The sentinels are always appended after the member ids, so they occupy the last
        // positions.
        if(this.canAddMembers) {
            shownMembers.add("yc_add_member");
        }

        if(this.isAdmin) {
            shownMembers.add("yc_del_member");
        }

        final ContactEntry loadedGroup = groupContact;
        final ArrayList loadedMembers = shownMembers;
        // The results are installed on the uiScheduler post. If the activity is null or finishing,
        // nothing is installed and the previous list stays.
        this.uiScheduler.post(new Runnable() {
            public void run() {
                Activity current = GroupMemberPreviewAdapter.this.activity;
                if(current != null && !current.isFinishing()) {
                    if(GroupMemberPreviewAdapter.this.loginUser != null) {
                        // bindViewHolder and onClick compare ids against this value to recognise
                        // the logged-in user's own cell.
                        GroupMemberPreviewAdapter.this.ownerId = GroupMemberPreviewAdapter.this.loginUser.hid;
                    }

                    GroupMemberPreviewAdapter.this.groupEntry = loadedGroup;
                    GroupMemberPreviewAdapter.this.members = loadedMembers;
                    // The list passed to setItems is the same object kept in members, so
                    // onResult's indexOf sees exactly what is displayed.
                    GroupMemberPreviewAdapter.this.setItems(GroupMemberPreviewAdapter.this.members);
                    if(GroupMemberPreviewAdapter.this.contactManager != null) {
                        // Registration happens off this runnable, under the adapter lock. If
                        // release already ran, registration is skipped.
                        ThreadHelper.execute(new Runnable() {
                            public void run() {
                                synchronized(GroupMemberPreviewAdapter.this) {
                                    if(!GroupMemberPreviewAdapter.this.released) {
                                        GroupMemberPreviewAdapter.this.contactManager.registerListener(GroupMemberPreviewAdapter.this, 32);
                                    }
                                }
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Returns the full member-set size from the latest load, or 0 before any load.
     */
    public int getMemberCount() {
        return this.memberCount;
    }

    /**
     * Calls setVisibility only when the value actually differs.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if(view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }

    }

    public MemberViewHolder createMemberHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.i6, parent, false);
        MemberViewHolder holder = new MemberViewHolder(view);
        return holder;
    }

    /**
     * Tagging the item view with its holder lets onClick recover the bound id. holder.memberId is
     * set before any async work, because the callbacks compare against it to detect that the
     * holder was recycled.
     */
    public void bindViewHolder(final MemberViewHolder holder, final int position) {
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(this);
        String itemId = (String) this.getItems().get(position);
        holder.memberId = itemId;
        // The sentinel cells get a fixed icon and label and skip every lookup below.
        if("yc_add_member".equals(itemId)) {
            holder.avatar.setImageResource(R.drawable.fv);
            holder.label.setText(R.string.a2s);
        } else if("yc_del_member".equals(itemId)) {
            holder.avatar.setImageResource(R.drawable.fz);
            holder.label.setText(R.string.a2t);
        } else {
            holder.memberId = itemId;
            ContactEntry entry = null;
            // The user's own cell takes its profile from the account manager. Every other member
            // uses the store's direct (cached) lookup.
            if(itemId.equals(this.ownerId)) {
                if(this.groupManager != null) {
                    entry = this.groupManager.getCachedProfile();
                }
            } else if(this.contactManager != null) {
                entry = this.contactManager.getContactDirect(itemId);
            }

            // Only the cached thumbnail is read here. A null result falls back to the placeholder
            // and triggers a background load further down.
            Bitmap bitmap = this.contactManager == null?null:this.contactManager.getCachedRadiusThumb(itemId);
            final String memberId2 =itemId;
            String name = "";
            // Name precedence: the entry's customName, then the group's remark for this id, then
            // the masked display name. Example: an entry with an empty customName and a remark
            // present shows the remark. Both of the first two sources need groupEntry and its
            // remarkMap to be non-null.
            if(this.groupEntry != null) {
                if(this.groupEntry.remarkMap != null) {
                    if(entry != null && !TextUtils.isEmpty(entry.customName)) {
                        name = entry.customName;
                    } else {
                        name = this.groupEntry.remarkMap.get(memberId2);
                    }
                }
            }

            // This fallback can leave name null when there is no entry. That is what triggers the
            // asynchronous name lookup below.
            if(TextUtils.isEmpty(name)) {
                name = entry == null?null:entry.getMaskedDisplayName();
            }

            holder.label.setText(name);
            boolean needsAvatar = false;
                // Recycled holders may carry a touch listener or hidden views from earlier use, so
                // both are reset on every bind.
                holder.itemView.setOnTouchListener(null);
                setVisibilityIfChanged(holder.avatar, View.VISIBLE);
                setVisibilityIfChanged(holder.label, View.VISIBLE);

            if(bitmap == null) {
                holder.avatar.setImageResource(R.drawable.av2);
            } else {
                holder.avatar.setImageBitmap(bitmap);
            }

            if(bitmap == null) {
                needsAvatar = true;
            }

            final boolean loadAvatar = needsAvatar;
            final boolean nameEmpty = TextUtils.isEmpty(name);

            // Looks up the full contact (getContact, or getProfile for the user's own id) through
            // uiScheduler, then posts the masked display name. Nothing is posted when no contact
            // is found.
            if(nameEmpty) {
                GroupMemberPreviewAdapter.this.uiScheduler.execute(new TaskCallback() {
                    @Override
                    public void doWork() {
                        if (!released) {
                            if (contactManager == null) {
                                contactManager = ServiceLocator.getContactManager();
                            }
                            ContactEntry contact = null;

                            if (nameEmpty) {
                                String cid = memberId2;
                                if (cid.equals(ownerId)) {
                                    if (groupManager != null) {
                                        contact = groupManager.getProfile();
                                    }

                                } else {

                                    contact = contactManager.getContact(cid);
                                }
                            }

                            if (nameEmpty && contact != null) {
                                final ContactEntry loaded = contact;
                                uiScheduler.post(new Runnable() {
                                    public void run() {
                                        // The label is written only if the holder still shows this
                                        // member. A recycled holder bound to another id is left
                                        // alone.
                                        if (memberId2.equals(holder.memberId)) {
                                            if (nameEmpty && loaded != null) {
                                                holder.label.setText(loaded.getMaskedDisplayName());
                                            }

                                        }
                                    }
                                });
                            }


                        }
                    }
                });
            }

            // The thumbnail is fetched on the executor with getRadiusThumb. It is posted back only
            // when non-null, and only if the holder still shows this member.
            if(loadAvatar) {
                this.executor.execute(new Runnable() {
                    public void run() {
                        if (!released) {
                            if (contactManager == null) {
                                contactManager = ServiceLocator.getContactManager();
                            }
                            Bitmap loaded = null;
                            if (loadAvatar) {
                                loaded = contactManager.getRadiusThumb(memberId2);
                            }

                            if (loadAvatar && loaded != null) {
                                final Bitmap thumb = loaded;
                                uiScheduler.post(new Runnable() {
                                    public void run() {
                                        if (memberId2.equals(holder.memberId)) {
                                            if (loadAvatar && thumb != null) {
                                                holder.avatar.setImageBitmap(thumb);
                                            }

                                        }
                                    }
                                });
                            }

                        }
                    }
                });
            }

        }
    }

    /**
     * Takes the lock before setting the flag, so it cannot interleave with the registration in
     * loadMembers. Unregistration then runs on ThreadHelper under the same lock, and falls back to
     * ServiceLocator if no load ever set contactManager.
     */
    public void release() {
        synchronized(this) {
            this.released = true;
        }
        this.executor.shutdown();
        ThreadHelper.execute(new Runnable() {
            public void run() {
                ContactStore store = GroupMemberPreviewAdapter.this.contactManager;
                if(store == null) {
                    store = ServiceLocator.getContactManager();
                }

                if(store != null) {
                    synchronized(GroupMemberPreviewAdapter.this) {
                        store.unregisterListener(GroupMemberPreviewAdapter.this);
                    }
                }
            }
        });
    }

    /**
     * Runs the permission check and group lookup through ThreadHelper.execute, then switches to
     * the main thread to open a screen. If checkContactAllowed fails, nothing opens.
     */
    public void openMemberAction(final Activity activity, final String groupId, final String action) {
        ThreadHelper.execute(new Runnable() {
            public void run() {
                if(ArrayUtils.checkContactAllowed(activity.getWindow().getDecorView(), groupId)) {
                    // Stays -1 when the store or the group contact is missing.
                    int memberLimit = -1;
                    ContactStore store = ServiceLocator.getContactManager();
                    if(store != null) {
                        ContactEntry groupContact = store.getContact(groupId);
                        if(groupContact != null) {
                            memberLimit = groupContact.memberLimit;
                        }
                    }

                    boolean identity = ArrayUtils.isCurrentUser(groupId) || ArrayUtils.isCurrentUserContact(groupId);
                    final boolean userIdentity = identity;
                    final int limit = memberLimit;
                    ThreadHelper.postToMain(new Runnable() {
                        public void run() {
                            // Delete opens the member list in edit mode, with deletion allowed
                            // only for admins. Add opens contact selection from the container
                            // fragment with request code 1004. Any other action value does
                            // nothing.
                            if(activity != null && !activity.isFinishing()) {
                                if(action.equals("yc_del_member")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("extra.group.id", groupId);
                                    bundle.putBoolean("extra.editmode", true);
                                    bundle.putBoolean("extra.can_del", GroupMemberPreviewAdapter.this.isAdmin);
                                    Class fragmentClass = GroupMemberListFragment.class;
                                    DalvenoContainerActivity.presentFragmentWithAnim(activity, fragmentClass, bundle, 1);
                                } else if(action.equals("yc_add_member")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("evbenex.extra_groupid", groupId);
                                    bundle.putBoolean("evbenex.extra_user_identity", userIdentity);
                                    bundle.putInt("evbenex.extra_group_member_limit", limit);
                                    bundle.putInt("evbenex.extra_from", 257);
                                    bundle.putInt("present_flags", 2);
                                    Class fragmentClass = ContactSelectFragment.class;
                                    DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(GroupMemberPreviewAdapter.this.container, fragmentClass, bundle, 1004, 1);
                                }

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The tag was set in bindViewHolder. An empty groupId ignores the click.
     */
    @Override
    public void onClick(View view) {
        MemberViewHolder holder = (MemberViewHolder)view.getTag();
        String memberId = holder.memberId;
        String groupId = this.groupId;
        if(!TextUtils.isEmpty(groupId)) {
            if(!memberId.equals("yc_add_member") && !memberId.equals("yc_del_member")) {
                // Another member's cell opens their profile. The user's own cell opens
                // MeEditorFragment. Sentinel cells go to openMemberAction.
                if(this.loginUser == null || !memberId.equals(this.loginUser.hid)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("group.id", groupId);
                    ProfileFragment.openProfile(this.activity, memberId, false, "Group", bundle, 1);
                    return;
                }

                Class editorClass = MeEditorFragment.class;
                DalvenoContainerActivity.presentFragmentWithAnim(this.activity, editorClass, null, 1);
                return;
            }

            this.openMemberAction(this.activity, groupId, memberId);
        }

    }

    public boolean isAdminMode() {
        return this.isAdmin;
    }

    public boolean canAddMembers() {
        return this.canAddMembers;
    }

    /**
     * Type and code are ignored. Each changed id that is currently displayed refreshes the
     * position of its first occurrence, and ids that are not displayed are skipped.
     */
    @Override
    public void onResult(int type, int code, final String[] ids) {
        if(ids != null && ids.length != 0) {
            ThreadHelper.postToMain(new Runnable() {
                public void run() {
                    if(GroupMemberPreviewAdapter.this.activity != null && !GroupMemberPreviewAdapter.this.activity.isFinishing()) {
                        String[] changedIds = ids;
                        int count = changedIds.length;

                        for(int index = 0; index < count; ++index) {
                            String id = changedIds[index];
                            if(GroupMemberPreviewAdapter.this.members.contains(id)) {
                                GroupMemberPreviewAdapter.this.refreshItem(GroupMemberPreviewAdapter.this.members.indexOf(id));
                            }
                        }

                    }
                }
            });
        }

    }

    @Override
    public void onHeaderRefresh() {
    }

    /**
     * memberId holds the id last bound to this holder. Async callbacks compare against it before
     * writing to the views.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder{
        public String memberId;
        public ImageView avatar;
        public TextView label;
        public View itemView;

        public MemberViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.avatar = (ImageView)view.findViewById(R.id.xl);
            this.label = (TextView)view.findViewById(R.id.aag);
        }
    }
}
