package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A group's members for the member page (GroupMemberListFragment) and the member picker
 * (GroupMemberPickerFragment): search, selection in edit mode, and the @mention list, which starts
 * with the group itself ("everyone") and leaves out the current user.
 */
public class MemberListAdapter extends BaseAdapter implements ResultCallback {

    private final Context context;
    private final String groupId;
    private final BaseContainerFragment host;
    private final boolean mentionMode;
    private final boolean includeSelf;
    private final LayoutInflater inflater;

    private String selfId = "";
    private List<String> memberIds = new ArrayList<>();
    private List<String> searchResults = new ArrayList<>();
    private final List<String> selectedIds = new ArrayList<>();
    private SearchIndex searchIndex;
    private String query = "";
    private boolean searching = false;
    private boolean editMode = false;
    private boolean loaded = false;
    private boolean cancelled = false;
    private boolean registered = false;

    public MemberListAdapter(Context context, String groupId, BaseContainerFragment host, boolean mentionMode, boolean includeSelf) {
        this.context = context;
        this.groupId = groupId;
        this.host = host;
        this.mentionMode = mentionMode;
        this.includeSelf = includeSelf;
        this.inflater = LayoutInflater.from(context);
        load();
    }

    private void load() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager store = UserDataManager.getContactManager();
                LoginEntry login = UserDataManager.getAccountManager() == null ? null
                        : UserDataManager.getAccountManager().getLoginEntry();
                if (store == null) {
                    return;
                }
                if (!registered) {
                    store.registerListener(MemberListAdapter.this, 27);
                    registered = true;
                }
                final String self = login == null || login.hid == null ? "" : login.hid;
                String[] ids = store.getGroupMemberArray(groupId);
                final List<String> list = new ArrayList<>();
                if (mentionMode) {
                    list.add(groupId);
                }
                if (ids != null) {
                    for (String id : ids) {
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        if (id.equals(self) && (mentionMode || !includeSelf)) {
                            continue;
                        }
                        list.add(id);
                    }
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        selfId = self;
                        memberIds = list;
                        loaded = true;
                        if (searchIndex != null) {
                            searchIndex.updateContactIds(memberIds.toArray(new String[0]));
                        }
                        updateState();
                        notifyDataSetChanged();
                        hideHostLoading();
                    }
                });
            }
        });
    }

    private void hideHostLoading() {
        if (host instanceof GroupMemberListFragment) {
            ((GroupMemberListFragment) host).hideLoading2();
        } else if (host instanceof GroupMemberPickerFragment) {
            ((GroupMemberPickerFragment) host).hideLoading4();
        }
    }

    @Override
    public void onResult(int event, int reason, String[] details) {
        if (!cancelled) {
            load();
        }
    }

    /**
     * Drops selected ids that are no longer members.
     */
    public void updateState() {
        for (int i = selectedIds.size() - 1; i >= 0; i--) {
            if (!memberIds.contains(selectedIds.get(i))) {
                selectedIds.remove(i);
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSearching() {
        return searching;
    }

    public void filter(CharSequence text) {
        final String normalized = SearchIndex.normalize(text == null ? "" : text.toString());
        query = normalized;
        if (TextUtils.isEmpty(normalized)) {
            searching = false;
            searchResults.clear();
            notifyDataSetChanged();
            return;
        }
        final List<String> ids = new ArrayList<>(memberIds);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (searchIndex == null) {
                    searchIndex = new SearchIndex();
                }
                searchIndex.updateContactIds(ids.toArray(new String[0]));
                LinkedHashMap<String, Integer> found = searchIndex.searchContacts(normalized, 1, 2, 3, 4, 5, 6);
                final List<String> result = new ArrayList<>(found.keySet());
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // A newer query has replaced this one.
                        if (cancelled || !normalized.equals(query)) {
                            return;
                        }
                        searchResults = result;
                        searching = true;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private List<String> current() {
        return searching ? searchResults : memberIds;
    }

    public String getMemberId(int position) {
        List<String> list = current();
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public int getCount() {
        return current().size();
    }

    @Override
    public Object getItem(int position) {
        return getMemberId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public List<String> getSelectedMembers() {
        return new ArrayList<>(selectedIds);
    }

    /**
     * The current user and the group entry of the mention list cannot be selected.
     */
    public void toggleSelection(int position) {
        String id = getMemberId(position);
        if (id == null || id.equals(selfId) || id.equals(groupId)) {
            return;
        }
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Opens the member's profile: the profile editor for the current user, otherwise the profile
     * page with the group id.
     */
    public void handleClick(int position) {
        String id = getMemberId(position);
        if (id == null || id.equals(groupId)) {
            return;
        }
        Activity activity = host == null ? null : host.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (id.equals(selfId)) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
        } else {
            Bundle extras = new Bundle();
            extras.putString("group.id", groupId);
            ProfileFragment.openProfile(activity, id, false, "Group", extras, 1);
        }
    }

    /**
     * In edit mode a tap toggles the selection; otherwise it opens the profile.
     */
    public void handleItemClick(int position) {
        if (editMode) {
            toggleSelection(position);
        } else {
            handleClick(position);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void release() {
        selectedIds.clear();
        searchResults.clear();
    }

    public void destroy() {
        cancelled = true;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager store = UserDataManager.getContactManager();
                if (store != null && registered) {
                    store.unregisterListener(MemberListAdapter.this);
                    registered = false;
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.h7, parent, false);
            holder = new Holder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tf);
            holder.avatarView = (RoundCornerView) convertView.findViewById(R.id.ta);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.t9);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final String id = getMemberId(position);
        holder.memberId = id;
        boolean selectable = editMode && id != null && !id.equals(selfId) && !id.equals(groupId);
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectable && selectedIds.contains(id));
        holder.avatarView.setBitmap(null);
        if (id != null && id.equals(groupId) && mentionMode) {
            holder.nameView.setText(R.string.a3v);
            return convertView;
        }
        final ContactManager store = UserDataManager.getContactManager();
        if (store == null || id == null) {
            holder.nameView.setText(id);
            return convertView;
        }
        ContactEntry cached = store.getContactDirect(id);
        holder.nameView.setText(cached != null ? cached.getMaskedDisplayName() : id);
        Bitmap thumb = store.getCachedRadiusThumb(id);
        if (thumb != null) {
            holder.avatarView.setBitmap(thumb);
        }
        if (cached == null || thumb == null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry contact = store.getContact(id);
                    final Bitmap avatar = store.getRadiusThumb(id);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The row may show another member by now.
                            if (!id.equals(holder.memberId)) {
                                return;
                            }
                            if (contact != null) {
                                holder.nameView.setText(contact.getMaskedDisplayName());
                            }
                            if (avatar != null) {
                                holder.avatarView.setBitmap(avatar);
                            }
                        }
                    });
                }
            });
        }
        return convertView;
    }

    static class Holder {
        TextView nameView;
        RoundCornerView avatarView;
        CheckBox checkBox;
        String memberId;
    }
}
