package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupMemberAdapter extends AbstractListAdapter implements ResultCallback, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
    private String groupId;
    private LayoutInflater inflater;
    private Activity activity;

    private boolean searching = false;
    private List<String> searchResults = new ArrayList<>();

    private String searchKey;
    private Runnable searchRunnable;
    private String searchQuery;
    private ContactSearcher searchIndex;
    private Map<String, Integer> searchMatches = new HashMap<>();
    private ForegroundColorSpan highlightSpan;
    private ContactEntry groupContact;
    private String[] memberIds = new String[0];
    private List<String> selectedIds = new ArrayList<>();
    private List<String> managerIds = new ArrayList<>();
    private ContactManager contactManager;
    private LoginEntry loginEntry;
    private UserProfileManager accountManager;
    final TaskExecutor taskExecutor = new TaskExecutor(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    private ListDialog listDialog = null;
    private LoadingDialog progressDialog = null;
    boolean canManage = false;
    private boolean listenerRegistered = false;
    private boolean selectionMode = false;

    public GroupMemberAdapter(final Activity activity, String groupId) {
        this.activity = activity;
        this.groupId = groupId;

        inflater = LayoutInflater.from(activity);
        loadMembers();
    }

    /**
     * Any contact event the adapter is registered for triggers a full reload of the member list.
     */
    @Override
    public void onResult(int eventType, int resultCode, String[] hids) {
        reload();
    }

    private void loadMembers() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (loginEntry == null) {
                    loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                }
                if (accountManager == null) {
                    accountManager = ServiceLocator.getAccountManager();
                }
                ContactManager tmpContactManager = ServiceLocator.getContactManager();
                // The flag keeps repeated reloads from registering this adapter more than once.
                if ((tmpContactManager != null) && (!listenerRegistered)) {
                    tmpContactManager.registerListener(GroupMemberAdapter.this, 27);
                    listenerRegistered = true;
                }
                if (ContactHelper.isCurrentUser(groupId) || ContactHelper.isCurrentUserContact(groupId)) {
                    canManage = true;
                } else {
                    canManage = false;
                }
                final String[] tmpMemberIds = tmpContactManager.getGroupMemberArray(groupId);
                List<String> list = new ArrayList<>();
                if (tmpMemberIds != null && tmpMemberIds.length > 0) {
                    for (String hid : tmpMemberIds) {
                        list.add(hid);
                    }
                }
                managerIds.clear();
                ContactEntry tmpGroupContact = null;
                if (tmpContactManager != null) {
                    tmpGroupContact = tmpContactManager.getContact(groupId);
                }
                if (tmpGroupContact != null) {
                    managerIds.add(tmpGroupContact.owner);
                    managerIds.addAll(tmpGroupContact.aliases);
                }
                FileLogger.info("list.size:" + list.size());
                final ContactEntry loadedGroup = tmpGroupContact;
                // Results are published on the main thread so that memberIds, groupContact and
                // contactManager change together with notifyDataSetChanged, and getCount and
                // getView always see one consistent snapshot. Nothing is published once the
                // activity is finishing.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (GroupMemberAdapter.this.activity == null || GroupMemberAdapter.this.activity.isFinishing()) {
                            return;
                        }
                        GroupMemberAdapter.this.groupContact = loadedGroup;
                        contactManager = tmpContactManager;
                        memberIds = tmpMemberIds;
                        if (null != searchIndex) {
                            searchIndex.updateContactIds(memberIds);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    public void reload() {
        loadMembers();
    }

    /**
     * Only touches the view when the visibility actually differs.
     */
    private void setVisibilityIfChanged(View v, int visibility) {
        if (v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String memberId = itemAt(position);

        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.h7,
                    parent, false);
            holder = new ViewHolder();
            holder.rootView = convertView;
            holder.nameView = convertView.findViewById(R.id.tf);
            holder.primaryNameView = convertView.findViewById(R.id.th);
            holder.matchView = convertView.findViewById(R.id.tj);
            holder.avatarView = convertView.findViewById(R.id.ta);
            holder.subtitleView = convertView.findViewById(R.id.tb);
            holder.normalRow = convertView.findViewById(R.id.te);
            holder.selectRow = convertView.findViewById(R.id.ti);
            holder.checkBox = convertView.findViewById(R.id.t9);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Search mode shows the select row layout, and normal mode shows the plain row.
        if (searching) {
            setVisibilityIfChanged(holder.selectRow, View.VISIBLE);
            setVisibilityIfChanged(holder.normalRow , View.GONE);
        } else {
            setVisibilityIfChanged(holder.selectRow, View.GONE);
            setVisibilityIfChanged(holder.normalRow , View.VISIBLE);
        }

        // The holder records which member it is bound to before any async load starts, so late
        // results can tell whether this recycled row still shows the same member.
        holder.memberId = memberId;

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (selectedIds.contains(memberId)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // Managers are always shown checked and cannot be unchecked, which overrides any
            // selection state set above.
            if (managerIds.contains(memberId)) {
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(true); // for manager default select
            } else {
                holder.checkBox.setEnabled(true);
            }
            // Neither the current user nor the group owner gets a checkbox.
            if (loginEntry != null && memberId.equals(loginEntry.hid)) {
                holder.checkBox.setVisibility(View.GONE);
            } else if (groupContact != null && groupContact.owner.equals(memberId)) {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        ContactEntry contactEntry = contactManager.getContactDirect(memberId);
        Bitmap avatarBitmap = contactManager.getCachedRadiusThumb(memberId);
        bindName(holder, contactEntry, position, searchKey);
        bindAvatar(holder, avatarBitmap);

        // Captured at bind time so the background tasks use the same member, position and keyword
        // the row was bound with, even if a newer search changes searchKey meanwhile.
        final boolean shouldLoadAvatar = (avatarBitmap == null);
        final boolean shouldLoadContact = (contactEntry == null);
        final int shouldLoadPosition = position;
        final String shouldLoadSearchKey = searchKey;

        if (shouldLoadContact) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry contactFromAsyncLoad
                            = (shouldLoadContact) ? contactManager.getContact(memberId) : null;
                    if (shouldLoadContact && contactFromAsyncLoad != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The row may have been recycled for another member while the
                                // contact loaded; binding then would put this member's name on the
                                // wrong row.
                                if (!memberId.equals(holder.memberId)) {
                                    return;
                                }
                                if (shouldLoadContact  && contactFromAsyncLoad != null) {
                                    bindName(holder, contactFromAsyncLoad, shouldLoadPosition, shouldLoadSearchKey);
                                }

                            }
                        });
                    }
                }
            });
        }

        if (shouldLoadAvatar) {
            // Avatars load on the adapter's own executor, which release shuts down. Contact
            // details go through ThreadDispatcher instead.
            this.taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap avatarFromAsyncLoad
                            = (shouldLoadAvatar) ? contactManager.getRadiusThumb(memberId) : null;
                    if (shouldLoadAvatar && avatarFromAsyncLoad != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Same recycled-row check as for the name: an avatar that arrives
                                // after the row was rebound is dropped.
                                if (!memberId.equals(holder.memberId)) {
                                    return;
                                }

                                if (shouldLoadAvatar && avatarFromAsyncLoad != null) {
                                    bindAvatar(holder, avatarFromAsyncLoad);
                                }
                            }
                        });
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Call when the screen goes away. This stops pending avatar loads and dismisses any open
     * dialog.
     */
    public void release() {
        taskExecutor.shutdown();
        DialogUtils.dismissDialog(listDialog);
        listDialog = null;
        DialogUtils.dismissDialog(progressDialog);
    }

    public static class ViewHolder {
        public TextView nameView;
        public RoundCornerView avatarView;
        public TextView subtitleView;
        public View rootView;
        public TextView primaryNameView;
        public TextView matchView;

        public View normalRow;
        public View selectRow;
        public CheckBox checkBox;
        public String memberId;

    }

    private void bindName(final ViewHolder holder, final ContactEntry contact, final int position, final String keyword) {

        String maskedRemarkName = null;
        if (contact != null) {
            String maskedName = contact.getMaskedDisplayName();
            if (searching) {
                SpannableString highlightName = null;
                int matchIndex = -1;
                if (searchMatches != null && searchIndex != null) {
                    Integer index = searchMatches.get(contact.account);
                    if (index != null) {
                        matchIndex = index;
                        if (highlightSpan == null) {
                            highlightSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.cz));
                        }
                        highlightName = searchIndex.highlightMatch(activity, contact, keyword, index, highlightSpan);
                    }
                }
                if (highlightName != null) {
                    // When the match index is 5, the highlighted text replaces the primary name
                    // and the secondary match line is hidden. Any other index keeps the masked
                    // name and shows the highlight on the match line.
                    if (5 == matchIndex) {
                        holder.primaryNameView.setText(highlightName);
                        setVisibilityIfChanged(holder.matchView, View.GONE);
                    } else {
                        holder.primaryNameView.setText(maskedName);
                        holder.matchView.setText(highlightName);
                        setVisibilityIfChanged(holder.matchView, View.VISIBLE);
                    }
                } else {
                    holder.primaryNameView.setText(maskedName);
                    setVisibilityIfChanged(holder.matchView, View.GONE);
                }
            } else {
                // Name priority outside search is the contact's custom name, then the group remark
                // for the account, then the masked display name. For example, with no custom name
                // and a remark of "Al", the row shows "Al".
                if (groupContact != null && groupContact.remarkMap != null) {
                    String tmpName;
                    if (TextUtils.isEmpty(contact.customName)) {
                        tmpName = groupContact.remarkMap.get(contact.account);
                    } else {
                        tmpName = contact.customName;
                    }
                    if (!TextUtils.isEmpty(tmpName)) {
                        maskedRemarkName = tmpName;
                    }
                }
                if (TextUtils.isEmpty(maskedRemarkName)) {
                    maskedRemarkName = maskedName;
                }
                holder.nameView.setText(maskedRemarkName);
                setVisibilityIfChanged(holder.matchView, View.GONE);
            }
        } else {
            // The contact is null in this branch, so the name is cleared until the async contact
            // load rebinds the row.
            if (groupContact != null && groupContact.remarkMap != null && contact != null) {
                if (TextUtils.isEmpty(contact.customName)) {
                    maskedRemarkName = groupContact.remarkMap.get(contact.account);
                } else {
                    maskedRemarkName = contact.customName;
                }
            }
            holder.nameView.setText(maskedRemarkName);
            setVisibilityIfChanged(holder.matchView, View.GONE);
        }
    }

    /**
     * Returns null for a position outside the current list. Search mode reads searchResults,
     * otherwise memberIds.
     */
    public String itemAt(int position) {
        if (searching) {
            int size = searchResults.size();
            if (position >= 0 && position < size) {
                return searchResults.get(position);
            }
        } else {
            if (position >= 0 && position < memberIds.length) {
                return memberIds[position];
            }
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    /**
     * Ids are positions, so they are not stable across reloads or searches.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        int size;
        if (searching) {
            size = searchResults.size();
        } else {
            size = memberIds.length;
        }
        return size;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Positions are offset by one here, with position 0 outside the member list, so position must
     * be at least 1. For example, position 3 maps to the member at index 2.
     */
    public boolean isManagerAt(int position) {
        String memberId;
        if (searching) {
            memberId = searchResults.get(position - 1);
        } else {
            memberId = memberIds[position - 1];
        }
        return managerIds.contains(memberId);
    }

    private void bindAvatar(ViewHolder holder, final Bitmap avatarBitmap) {
        holder.avatarView.setBitmap(avatarBitmap);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Keeps the pinned header in step with the first visible item. Lists of other types are left
     * alone.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            PinnedHeaderListView listView = (PinnedHeaderListView) view;
            listView.updatePinnedHeader(firstVisibleItem);
        }
    }

    /**
     * Returning true consumes the long press, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        toggleManagerRole(position);
        return true;
    }

    /**
     * Uses the same one-based offset as isManagerAt; position 0 is ignored. The member is always
     * looked up in memberIds, whether or not a search is active.
     */
    protected void toggleManagerRole(int position) {
        if (position == 0) {
            return;
        }
        final String memberId = memberIds[position - 1];
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                // Only proceeds when groupId is the current user, and skips members for which
                // isContactOfUser holds.
                if (!ContactHelper.isCurrentUser(groupId)) {
                    return;
                }
                if (ContactHelper.isContactOfUser(groupId, memberId)) {
                    return;
                }
                final boolean isManager = ContactHelper.isContactOfUserId(groupId, memberId);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        ListDialog dialog = new ListDialog(activity);
                        List<String> items = new ArrayList<>();
                        // The dialog has one item. Its label depends on whether the member is
                        // already a manager, and tapping it sends the opposite state.
                        items.add(AppContext.get().getResources().getString(isManager ? R.string.a33 : R.string.a31));
                        dialog.setItems(items);
                        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    final int position, long id) {
                                if (position == 0) {
                                    final LoadingDialog progressDialog = new LoadingDialog(activity);
                                    progressDialog.setMessage(AppContext.get().getString(R.string.ap8));
                                    progressDialog.show();
                                    GroupMemberAdapter.this.progressDialog = progressDialog;
                                    new PriorityThread(
                                            new Runnable() {
                                                public void run() {
                                                    final ContactManager contactManager =
                                                            ServiceLocator.getContactManager();
                                                    boolean result = false;
                                                    if (contactManager != null) {
                                                        try {
                                                            result = contactManager.addOrRemoveGroupManager(
                                                                    groupId, !isManager,
                                                                    new String[]{memberId});
                                                        } catch (ApiException e) {
                                                            FileLogger.info("got exception while addOrRemoveGroupManager for groupId:" + groupId + ", e.msg:" + e.getMessage());
                                                            // Status 830 gets its own message and skips the
                                                            // generic result message. Any other exception leaves
                                                            // result false, so the failure message is shown.
                                                            if (e.statusNo == 830) {
                                                                DialogUtils.dismissDialog(GroupMemberAdapter.this.progressDialog);
                                                                SnackbarUtils.showSnackbar(activity, R.string.v5, 0);
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    final boolean isSuccess = result;
                                                    ThreadDispatcher.postToMain(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            SnackbarUtils.showSnackbar(activity, (isSuccess ? R.string.ny : R.string.ap5), 0);
                                                            DialogUtils.dismissDialog(GroupMemberAdapter.this.progressDialog);
                                                        }
                                                    });
                                                }
                                            }).start();
                                }
                            }
                        });
                        dialog.show();
                        listDialog = dialog;
                    }
                });
            }
        });
    }

    /**
     * Leaving selection mode discards the current selection.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!this.selectionMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }
    public boolean isSearching() {
        return searching;
    }

    /**
     * Returns the live list, so callers see later toggles and can change it.
     */
    public List<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Searches are debounced. A single reused runnable lets each keystroke cancel the pending one,
     * so only input that stays unchanged for 300 ms is searched. The empty check uses the raw
     * query, while the search itself uses the normalized form.
     */
    public void filterMembers(String query) {
        boolean clear = TextUtils.isEmpty(query);
        searchQuery = ContactSearcher.normalize(query);

        if (!clear) {
            if (searchRunnable == null) {
                searchRunnable = new Runnable() {
                    public void run() {
                        // The index is built lazily on the first search. After that, loadMembers
                        // keeps it in step with the member list.
                        if (searchIndex == null) {
                            searchIndex = new ContactSearcher();
                            searchIndex.updateContactIds(memberIds);
                        }
                        final String query = searchQuery;
                        final LinkedHashMap<String, Integer> resultMap
                                = searchIndex.searchContacts(query, 1, 2, 3, 4, 5, 6);
                        final List<String> ids = new ArrayList<>();
                        // The result map keeps insertion order, so the id list shows members in
                        // the order the searcher returned them. The map values are match indexes
                        // that bindName reads to choose the highlight.
                        for (String id : resultMap.keySet()) {
                            ids.add(id);
                        }
                        ThreadDispatcher.postToMain(new Runnable() {
                            public void run() {
                                // By the time the result reaches the main thread the query may
                                // have been cleared or changed. A cleared query drops the result,
                                // a changed one reruns the search at once, and only a result that
                                // still matches the current query is published.
                                if (TextUtils.isEmpty(searchQuery)) {
                                    searching = false;
                                    if (searchResults != null) {
                                        searchResults.clear();
                                    }
                                    if (searchMatches != null) {
                                        searchMatches.clear();
                                    }
                                    notifyDataSetChanged();
                                } else if (!searchQuery.equals(query)) {
                                    // query changed meanwhile, search again
                                    ThreadDispatcher.getInternalHandler().post(searchRunnable);
                                } else {
                                    searchKey = query;
                                    searchResults = ids;
                                    searchMatches = resultMap;
                                    searching = true;
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                };
            }
            // for quick input, interval wait
            ThreadDispatcher.getInternalHandler().removeCallbacks(searchRunnable);
            ThreadDispatcher.getInternalHandler().postDelayed(searchRunnable, 300);
        } else {
            ThreadDispatcher.getInternalHandler().removeCallbacks(searchRunnable);
            searching = false;
            if (searchResults != null) {
                searchResults.clear();
            }
            if (searchMatches != null) {
                searchMatches.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The current user can never be selected from a row.
     */
    public void toggleSelection(int position) {
        String memberId = itemAt(position);
        if (loginEntry != null && memberId.equals(loginEntry.hid)) {
            return;
        }
        toggleSelection(memberId);
    }

    public void toggleSelection(String memberId) {
        if (selectedIds.contains(memberId)) {
            selectedIds.remove(memberId);
        } else {
            selectedIds.add(memberId);
        }
        notifyDataSetChanged();
    }

    /**
     * The user's own row opens the profile editor. Other members open their profile with the group
     * id passed as an extra.
     */
    public void openMember(int position) {
        String memberId = itemAt(position);
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        if (loginEntry != null && memberId.equals(loginEntry.hid)) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
        } else {
            Bundle extraData = new Bundle();
            extraData.putString("group.id", groupId);
            ProfileFragment.openProfile(activity, memberId, false, "Group", extraData, 1);
        }
    }

    /**
     * Unregistering runs on a worker thread. If loadMembers has not yet published a manager, the
     * one from ServiceLocator is used.
     */
    public void detach() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager contactManager = GroupMemberAdapter.this.contactManager;
                if (contactManager == null) {
                    contactManager = ServiceLocator.getContactManager();
                }
                if (contactManager != null) {
                    contactManager.unregisterListener(GroupMemberAdapter.this);
                    listenerRegistered = false;
                }
            }
        });
        if (contactManager != null) {
            listenerRegistered = false;
        }
    }
}
