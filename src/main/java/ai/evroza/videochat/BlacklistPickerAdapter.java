/*
 * Backs a pinned-header contact list used to pick contacts, with a debounced local search and an
 * optional check mode for multi-selection. loadContacts reads the main contact group on a
 * background thread, drops reserved and main-list accounts, and swaps the resulting names and the
 * profile's labels in on the main thread. getView binds each row from cached contact data and
 * avatars, then fetches missing ones in the background and rebinds only if the row still shows the
 * same key. setSearchKeyword switches getCount, getKeyAt and row binding between the full name
 * array and the search results.
 */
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlacklistPickerAdapter extends AbstractListAdapter implements AbsListView.OnScrollListener{

    /**
     * Caches a row's child views so recycled rows skip findViewById; key records the contact the
     * row was last bound to, which background loads compare against before binding.
     */
    public static class ViewHolder {
        public View rootView;
        public String key;
        public TextView nameView;
        public TextView subtitleView;
        public TextView extraView;

        public RoundCornerView avatarView;

        public TextView badgeView;

        public View leftButtonView;
        public View rightButtonView;

        public CheckBox checkBox;
    }

    private ContactEntry selfContact;
    private LoginEntry selfLogin;
    private LayoutInflater inflater;
    private ContactStore contactStore;
    /**
     * Created on the first highlighted bind and reused for every later highlighted row.
     */
    private ForegroundColorSpan highlightSpan;

    private AccountManager2 sessionManager;

    /** local search data model */
    private boolean searchMode = false;
    private String searchKey;
    /**
     * Result keys in the order returned by the search index; getCount and getKeyAt read this
     * instead of contactNames while searchMode is true.
     */
    private List<String> searchResults = new ArrayList<String>();
    /**
     * Maps each result account to the match position handed to SearchIndex.highlightMatch when its
     * row is bound.
     */
    private Map<String, Integer> searchIndexMap = new HashMap<String, Integer>();
    /**
     * Built on the first non-empty keyword and reused for every later search, which lets
     * removeCallbacks cancel the pending run.
     */
    private Runnable searchRunnable;
    /**
     * Latest normalized keyword; a finished search compares its own keyword with this to decide
     * whether its results are still current.
     */
    private String pendingKeyword;

    /**
     * Starts empty, so getCount is zero in list mode until the first load posts its names.
     */
    private String[] contactNames = new String[0];
    private Activity activity;
    /**
     * Runs the avatar loads started in getView; release shuts it down.
     */
    final TaskExecutor executor;
    /**
     * Created lazily by the search runnable from the current contactNames, and refreshed with new
     * names by each later load.
     */
    private SearchIndex searchIndex;

    private boolean loaded = false;

    private boolean checkMode = false;
    /**
     * Keys toggled by the user; cleared when check mode is turned off.
     */
    private List<String> selectedNames = new ArrayList<String>();
    /**
     * Keys shown checked and disabled in check mode; each load replaces the whole list.
     */
    private List<String> lockedNames = new ArrayList<String>();

    private ListDialog searchTask = null;
    private ProgressDialog2 pendingOp = null;

    /**
     * Loading starts at once and fills the list asynchronously, so the adapter reports no rows
     * right after construction.
     */
    public BlacklistPickerAdapter(Activity activity) {
        this.activity = activity;
        this.executor = new TaskExecutor(new CircularDeque<Runnable>(), 0, 2, 0, 1);

        inflater = LayoutInflater.from(activity);

        loadContacts();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Lets the pinned header follow the first visible row; other list types are ignored.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Store and profile reads happen off the main thread, and the fields that drive row binding
     * are assigned together inside one main-thread post. If the contact store is null nothing is
     * posted and the previous data stays.
     */
    private void loadContacts() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Fetched only while still null, so later reloads keep the first login item and
                // account manager.
                if (selfLogin == null)
                    selfLogin = ServiceLocator.getAccountManager().getLoginItem();
                if (sessionManager == null)
                    sessionManager =  ServiceLocator.getAccountManager();
                final ContactStore contactStore = ServiceLocator.getContactManager();
                if (contactStore != null){
                    String[] mainNames = contactStore.getGroupAccounts("contact.group.name.main_contact");
                    // A missing group is treated as empty.
                    if (mainNames == null) {
                        mainNames = new String[0];
                    }
                    // drop the reserved accounts from the list
                    mainNames = ArrayUtils.removeStringAt(mainNames, ArrayUtils.indexOfString(mainNames, ContactKeys.getSystemAccountKey()));
                    mainNames = ArrayUtils.removeStringAt(mainNames, ArrayUtils.indexOfString(mainNames, ContactKeys.getServiceAccountKey()));
                    mainNames = ArrayUtils.removeStringAt(mainNames, ArrayUtils.indexOfString(mainNames, ContactKeys.getOfficialAccountKey()));
                    mainNames = ArrayUtils.removeStringAt(mainNames, ArrayUtils.indexOfString(mainNames, ContactKeys.getAssistantAccountKey()));
                    mainNames = ArrayUtils.removeStringAt(mainNames, ArrayUtils.indexOfString(mainNames, ContactKeys.getSupportAccountKey()));
                    mainNames = ArrayUtils.removeStringAt(mainNames, ArrayUtils.indexOfString(mainNames, ContactKeys.getNotifierAccountKey()));
                    List<String> totalList= Arrays.asList(mainNames);
                    // Example: with names [a, b, c] and isInMainList true only for b, mainList is
                    // [b] and finalNames becomes [a, c]; removeAll drops every copy of a main-list
                    // name.
                    List<String> mainList = new ArrayList<>();
                    if (mainNames != null && mainNames.length>0){
                        for (int i = 0; i< mainNames.length; i++){
                            if (ArrayUtils.isInMainList(mainNames[i])){
                                mainList.add( mainNames[i]);
                            }
                        }
                    }
                    List<String> otherList = new ArrayList<> (totalList);
                    otherList.removeAll(mainList);
                    final String[] finalNames = otherList.toArray(new String[otherList.size()]);

                    // Rebuilt from the profile's labels on every load. With no profile it stays
                    // empty. The new list is filled on the background thread and swapped in on the
                    // main thread.
                    final List<String> newLockedNames = new ArrayList<String>();
                    ContactEntry profileContact = ServiceLocator.getAccountManager().getProfile();
                    if (profileContact != null) {
                        newLockedNames.addAll(profileContact.labels);
                    }

                    final ContactEntry finalSelfContact = profileContact;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update when the screen is gone or finishing, so the
                            // adapter keeps its old data.
                            if (activity == null || activity.isFinishing()) return;
                            selfContact = finalSelfContact;
                            BlacklistPickerAdapter.this.contactStore = contactStore;
                            contactNames = finalNames;
                            lockedNames = newLockedNames;

                            // Keeps an existing search index in step with the new names so later
                            // searches run over them.
                            if (searchIndex != null) {
                                searchIndex.updateContactIds(contactNames);
                            }

                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    public void reload() {
        loadContacts();
    }

    /**
     * Avoids calling setVisibility when the view already has that state.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public int getCount() {
        if (searchMode) {
            return searchResults.size();
        }

        return contactNames.length;
    }

    public int getSelectedCount() {
        return selectedNames.size();
    }

    @Override
    public Object getItem(int position) {
        return getKeyAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isLockedAt(int index) {
        String name;

        if (searchMode) {
            name = searchResults.get(index-1);
        }else {
            name = contactNames[index - 1];
        }

        return lockedNames.contains(name);
    }

    /**
     * Returns null for an index outside the active list instead of throwing.
     */
    public String getKeyAt(int index) {
        if (searchMode) {
            if (index >= 0 && index < searchResults.size()) return searchResults.get(index);
        }
        else if (index >= 0 && index < contactNames.length) {
            return contactNames[index];
        }

        return null;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        final ViewHolder holder;
        final String key = getKeyAt(position);
        // Inflates and caches children only for a new row; a recycled row reuses the holder stored
        // in its tag.
        if (converView == null) {
            converView = inflater.inflate(R.layout.aq, parent, false);
            holder = new ViewHolder();

            holder.rootView = converView;

            holder.nameView = (TextView) converView.findViewById(R.id.t3);
            holder.subtitleView = (TextView) converView.findViewById(R.id.t5);
            holder.extraView = (TextView) converView.findViewById(R.id.t7);

            holder.avatarView = (RoundCornerView) converView.findViewById(R.id.t0);

            holder.badgeView = (TextView) converView.findViewById(R.id.t1);

            holder.leftButtonView = converView.findViewById(R.id.t2);
            holder.rightButtonView = converView.findViewById(R.id.t6);

            holder.checkBox = (CheckBox) converView.findViewById(R.id.sz);

            converView.setTag(holder);
        } else {
            holder = (ViewHolder) converView.getTag();
        }

        // Search results show the right-side button and list mode the left one.
        if (searchMode) {
            setVisibilityIfChanged(holder.rightButtonView, View.VISIBLE);
            setVisibilityIfChanged(holder.leftButtonView, View.GONE);
        } else {
            setVisibilityIfChanged(holder.rightButtonView, View.GONE);
            setVisibilityIfChanged(holder.leftButtonView, View.VISIBLE);
        }


        // Recorded before any background load starts, so loads still running for an earlier key on
        // this recycled row are dropped.
        holder.key = key;

        // Lock is applied after selection, so a locked key shows checked and disabled even when it
        // is not in selectedNames.
        if (checkMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (selectedNames.contains(key)) {
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
            if (lockedNames.contains(key)) {
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setEnabled(true);
            }

            // The user's own account gets no checkbox.
            if (selfLogin != null && key.equals(selfLogin.hid)) {
                holder.checkBox.setVisibility(View.GONE);
            }
        }else{
            holder.checkBox.setVisibility(View.GONE);
        }

        ContactEntry contactEntry = null;
        Bitmap avatar = null;

        // Binding what is cached first, even a null entry, clears the previous contact's name on a
        // recycled row straight away.
        contactEntry = contactStore.getContactDirect(key);
        avatar = contactStore.getCachedRadiusThumb(key);
        bindContact(holder, contactEntry, position, searchKey);

        bindAvatar(holder, avatar);


        final boolean loadAvatar = avatar==null;
        final boolean loadEntry = contactEntry==null;
        // Captured now so a late rebind highlights with the keyword of this bind even if the
        // search changes meanwhile.
        final String keyword = searchKey;

        // Entries load through ThreadHelper's background work and avatars on this adapter's
        // executor; each posts back only for a non-null result.
        if (loadEntry) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {

                    ContactEntry contactEntry;

                    if (loadEntry) {
                        contactEntry = contactStore.getContact(key);
                    }
                    else contactEntry = null;

                    if (loadEntry && contactEntry!=null) {
                        final ContactEntry resultEntry = contactEntry;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The row was rebound to another key while loading, so this result
                                // is discarded.
                                if (!key.equals(holder.key)) {
                                    return;
                                }

                                if (loadEntry && resultEntry != null) {
                                    bindContact(holder, resultEntry, position, keyword);
                                }
                            }
                        });
                    }
                }
            });
        }

        if (loadAvatar) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap avatar;

                    if (loadAvatar) {
                        avatar = contactStore.getRadiusThumb(key);
                    }
                    else avatar = null;

                    if (loadAvatar && avatar!=null) {
                        final Bitmap resultBitmap = avatar;
                        ThreadHelper.postToMain( new Runnable() {
                            @Override
                            public void run() {
                                // Same stale-row check as for the entry: a recycled row keeps the
                                // avatar of its current key.
                                if (!key.equals(holder.key)) {
                                    return;
                                }

                                if (loadAvatar && resultBitmap!=null) {
                                    bindAvatar(holder, resultBitmap);
                                }
                            }
                        });
                    }
                }
            });
        }

        return converView;
    }

    /**
     * In search mode the name goes to subtitleView, with highlight text from SearchIndex for
     * accounts that have a match position; in list mode it goes to nameView. A null entry clears
     * the name view and hides the extra view.
     */
    private void bindContact(ViewHolder holder, ContactEntry contactEntry, int index, String searchKey) {
        if (contactEntry!=null) {
            String finalName = contactEntry.getMaskedDisplayName();

            if (searchMode) {
                Integer sub_pos = -1;
                SpannableString highlightedStr = null;

                if (null != searchIndexMap && null != searchIndex) {
                    sub_pos = searchIndexMap.get(contactEntry.account);
                    if (null != sub_pos) {
                        if (null == highlightSpan) {
                            highlightSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.cz));
                        }
                        highlightedStr = searchIndex.highlightMatch(activity, contactEntry, searchKey, sub_pos, highlightSpan);
                    }
                }



                if (null != highlightedStr) {
                    // A match position of 5 puts the highlighted text in the subtitle in place of
                    // the name; any other position keeps the name there and shows the highlight in
                    // extraView.
                    if(5 == sub_pos) {
                        holder.subtitleView.setText(highlightedStr);
                        setVisibilityIfChanged(holder.extraView, View.GONE);
                    }
                    else {
                        holder.subtitleView.setText(finalName);
                        holder.extraView.setText(highlightedStr);
                        setVisibilityIfChanged(holder.extraView, View.VISIBLE);
                    }
                }
                else {
                    holder.subtitleView.setText(finalName);
                    setVisibilityIfChanged(holder.extraView, View.GONE);
                }
            }
            else {
                // TextUtils.isEmpty of an empty string is true, so this picks finalName.
                String subtitle = TextUtils.isEmpty("") ? finalName : "";
                holder.nameView.setText(subtitle);
                setVisibilityIfChanged(holder.extraView, View.GONE);
            }
        }
        else {
            holder.nameView.setText(null);
            setVisibilityIfChanged(holder.extraView, View.GONE);
        }

    }

    private void bindAvatar(ViewHolder holder, Bitmap avatar) {
        holder.avatarView.setBitmap(avatar);
    }

    /**
     * Shuts down the avatar executor and dismisses any open search or progress dialog.
     */
    public void release() {
        executor.shutdown();
        DialogUtil.dismissDialog(searchTask);
        searchTask = null;
        DialogUtil.dismissDialog(pendingOp);
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Turning check mode off drops the current selection; turning it on keeps it.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        if (!this.checkMode) selectedNames.clear();
        notifyDataSetChanged();
    }

    /**
     * The user's own account cannot be toggled.
     */
    public void toggleAt(int index) {
        String key = getKeyAt(index);
        if (selfLogin != null && key.equals(selfLogin.hid)) {
            return;
        }

        toggleSelection(key);
    }

    /**
     * Flips the key's membership and redraws; being in the list means the key is selected.
     */
    public void toggleSelection(String key) {
        if (selectedNames.contains(key)) {
            selectedNames.remove(key);
        }
        else {
            selectedNames.add(key);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so later toggles show through it.
     */
    public List<String> getSelectedKeys() {
        return selectedNames;
    }

    /**
     * Debounces search: each call stores the normalized keyword and restarts a 300 ms delay on the
     * internal handler, and the runnable searches for whatever keyword is pending when it runs.
     * Results are applied on the main thread only if the keyword has not changed meanwhile.
     */
    public void setSearchKeyword(final String keyword) {
        boolean isEmpty = TextUtils.isEmpty(keyword);
        // Stored even when empty, so a search already running sees the cleared keyword when it
        // posts back.
        pendingKeyword = SearchIndex.normalize(keyword);
        if (!isEmpty) {
            // Created once and reused so removeCallbacks can find and cancel the pending run.
            if (null == searchRunnable) {
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (null == searchIndex) {
                            searchIndex = new SearchIndex();
                            searchIndex.updateContactIds(contactNames);
                        }

                        // Snapshot of the keyword this run searches for, compared with
                        // pendingKeyword when results arrive.
                        final String searchKeyword = pendingKeyword;
                        final LinkedHashMap<String, Integer> indexHashMap = searchIndex.searchContacts(searchKeyword, 1,
                                2, 3, 4, 5,
                                6);
                        final List<String> tmp_results = new ArrayList<String>();
                        Set<String> keySet = indexHashMap.keySet();

                        // Result order follows the LinkedHashMap's key order.
                        for (String key : keySet) {
                            tmp_results.add(key);
                        }

                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The keyword was cleared while this search ran, so search mode
                                // ends instead of showing stale results.
                                if (TextUtils.isEmpty(pendingKeyword)) {
                                    searchMode = false;
                                    if (null != searchResults) searchResults.clear();
                                    if (null != searchIndexMap) searchIndexMap.clear();
                                    notifyDataSetChanged();
                                } else if (pendingKeyword.equals(searchKeyword)) {
                                    searchKey = searchKeyword;
                                    searchResults = tmp_results;
                                    searchIndexMap = indexHashMap;
                                    searchMode = true;
                                    notifyDataSetChanged();
                                }
                                else {
                                    // keyword changed meanwhile, search again
                                    ThreadHelper.getInternalHandler().post(searchRunnable);
                                }
                            }
                        });
                    }
                };
            }

            // Restarts the 300 ms wait on every keystroke, so only a pause in typing triggers a
            // search. Example: keystrokes at 0, 100 and 250 ms give one search at about 550 ms for
            // the last keyword.
            ThreadHelper.getInternalHandler().removeCallbacks(searchRunnable);
            ThreadHelper.getInternalHandler().postDelayed(searchRunnable, 300);
        }
        else {
            // Clearing the keyword cancels a pending search and leaves search mode at once.
            ThreadHelper.getInternalHandler().removeCallbacks(searchRunnable);
            searchMode = false;
            if (null != searchResults) searchResults.clear();
            if (null != searchIndexMap) searchIndexMap.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * The own account opens the profile editor; any other key opens its profile screen.
     */
    public void openItem(int index) {
        String key = getKeyAt(index);
        if (selfLogin != null && key.equals(selfLogin.hid)) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
        }
        else {
            Bundle params = new Bundle();
            ProfileFragment.openProfile(activity, key, false, "Group", params, 1);
        }
    }
}
