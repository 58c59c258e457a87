/*
 * Backs a contact-picking list with search, multi-select checkboxes, pinned section headers and
 * fast-scroll titles. The public notifyDataSetChanged never refreshes the list directly: it runs
 * rebuildData on a worker thread, which filters out system and extra accounts, adjusts per-letter
 * counts and works out disabled ids, then posts the new arrays to the main thread and calls
 * superNotifyDataSetChanged. filter schedules one reusable search task on the internal handler,
 * and its results are swapped in on the main thread only if the keyword has not changed since. The
 * searching flag decides whether getCount, getContactIdAt and getView read searchResults or names.
 * getView binds cached data first, loads a missing entry or avatar in the background, and drops
 * any late result whose row has been reused for another id.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact list adapter with search and multiple selections (by using check-boxes).
 */
public class ContactListAdapter extends IndexedListAdapter
    implements PinnedHeaderListView.PinnedHeaderAdapter, YCFastScroller.SectionTitleProvider {
    // index of the sticky header, -1 if none.
    private int stickyIndex = -1;
    /**
     * Set to true only when search results are applied on the main thread; while true, positions
     * refer to searchResults instead of names.
     */
    private boolean searching = false;
    /**
     * Latest normalized keyword; the search task reads it when it runs and compares it again
     * afterwards to spot newer input.
     */
    private String searchKeyword;
    /**
     * Account-to-name cache filled when rows are bound outside search mode, so getSelectedNames
     * can skip repository lookups.
     */
    private HashMap<String, String> contactNames = new HashMap<String, String>();
    /**
     * Ids keep the order in which they were checked; contains and remove are linear scans.
     */
    private List<String> selectedIds = new ArrayList<String>();
    private List<String> searchResults = new ArrayList<String>();
    private Map<String, Integer> highlightIndexes = new HashMap<String, Integer>();
    /**
     * Copied in the constructor; rebuildData appends these to the disabled ids, and
     * getSelectedIdsWithPreset puts them in front of the selection.
     */
    private List<String> presetIds = new ArrayList<String>();
    /**
     * Replaced as a whole on each rebuild; rows with these ids are drawn checked and cannot be
     * toggled from their checkbox.
     */
    private List<String> disabledIds = new ArrayList<String>();
    private List<String> extraIds = new ArrayList<String>();
    /**
     * Created lazily by the first search run, then kept in step with the filtered ids by
     * rebuildData.
     */
    private SearchIndex matcher;
    /**
     * One letter per section, replaced on each rebuild and read by getSectionTitle.
     */
    private List<Character> sectionLetters2 = new ArrayList<Character>();
    private final ContactSelectFragment listener;
    private Activity activity;
    private boolean dataReady = false;
    /**
     * Keyword of the results now shown; getView captures it so a late text bind highlights with
     * the same keyword as the rest of the list.
     */
    private String matchedKeyword;
    private ForegroundColorSpan highlightSpan;
    /**
     * Created once and reused, so removeCallbacks can cancel a pending run of the same instance.
     */
    private Runnable searchTask;
    /**
     * Runs avatar loads and idle-scroll preloads; cancelPendingTasks shuts it down.
     */
    final TaskExecutor asyncExecutor = new TaskExecutor(
        new CircularDeque<Runnable>(), 0, 2, 0, 1);
    /**
     * When non-empty, members of this group other than the logged-in account are disabled.
     */
    private String groupId;

    public ContactListAdapter(
        ContactStore rep, Activity activity,
        ContactSelectFragment listener, String groupId, List<String> presetIds) {
        super(rep, activity, "contact.group.name.main_contact");
        this.groupId = groupId;
        this.activity = activity;
        this.listener = listener;
        // presetIds must not be null, because addAll would throw on it.
        this.presetIds.addAll(presetIds);
        this.highlightSpan = new ForegroundColorSpan(this.activity.getResources().getColor(
            R.color.cz));
        // Starts the first asynchronous rebuild; until it posts, names is null and getCount
        // returns 0.
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Returns the contact id string for the position in the current mode, not a ContactEntry.
        return getContactIdAt(position);
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isSearching() {
        return searching;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.h7, parent, false);
            convertView.setDrawingCacheEnabled(false);

            holder = new ContactViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tf);
            holder.nameView = (TextView) convertView.findViewById(R.id.th);
            holder.statusView = (TextView) convertView.findViewById(R.id.tj);
            holder.avatarView = (RoundCornerView) convertView.findViewById(R.id.ta);
            holder.tagView = (TextView) convertView.findViewById(R.id.tb);
            holder.normalIcon = convertView.findViewById(R.id.te);
            holder.editIcon = convertView.findViewById(R.id.ti);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.t9);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        final String contactId = getContactIdAt(pos);
        // Recording the id on the holder first lets the async callbacks below see whether this row
        // has since been rebound to another contact.
        holder.contactId = contactId;
        // Both lookups read only what is already cached; null means the entry or avatar still has
        // to be loaded.
        ContactEntry contactEntry = this.repository.getContactDirect(contactId);
        Bitmap cachedRT = this.repository.getCachedRadiusThumb(contactId);

        if (this.searching) {
            this.setVisibilityIfChanged(holder.normalIcon, View.GONE);
            this.setVisibilityIfChanged(holder.editIcon, View.VISIBLE);
        } else {
            this.setVisibilityIfChanged(holder.editIcon, View.GONE);
            this.setVisibilityIfChanged(holder.normalIcon, View.VISIBLE);
        }

        // A null entry clears the title until the background load below fills it in.
        this.bindContactText(holder, contactEntry, pos, this.matchedKeyword);
        holder.avatarView.setBitmap(cachedRT);

        //set on/off status of checkbox
        if (this.selectedIds.contains(contactId)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // A disabled id is forced to checked even when it is not in selectedIds, which overrides
        // the state set just above.
        if (disabledIds.contains(contactId)) {
            holder.checkBox.setEnabled(false);
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setEnabled(true);
        }

        // Flags and keyword are captured as finals so the background runnables see the values from
        // this bind.
        final boolean needTxtDetail = (null == contactEntry);
        final boolean needThumb = (null == cachedRT);
        final String keyword = this.matchedKeyword;

        // asynchronously parse & get texts and avatars if data is not ready yet.
        if (needTxtDetail) {
            // Text loads use ThreadHelper's worker, while avatar loads below go through
            // asyncExecutor.
            ThreadHelper.execute(new Runnable() {

                @Override
                public void run() {
                    ContactEntry contact = needTxtDetail ? ContactListAdapter.this.repository
                        .getContact(contactId) : null;
                    if (needTxtDetail && null != contact) {
                        final ContactEntry contactRef = contact;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() { // run in UI thread
                                // Skips the update once the activity is finishing, since the row
                                // would no longer be shown.
                                if ((null == ContactListAdapter.this.activity)
                                    || ContactListAdapter.this.activity.isFinishing()) {
                                    return;
                                }

                                // check if item is reused again
                                if (!contactId.equals(holder.contactId)) {
                                    return;
                                }

                                // set async texts
                                if (needTxtDetail && (null != contactRef)) {
                                    ContactListAdapter.this.bindContactText(holder, contactRef, pos,
                                        keyword);
                                }
                            }
                        });
                    }
                }
            });
        }

        if (needThumb) {
            // When the loaded bitmap is null, nothing is posted and the avatar stays as set above.
            this.asyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap artWorks = needThumb ? ContactListAdapter.this.repository
                        .getRadiusThumb(contactId) : null;
                    if (needThumb && null != artWorks) {
                        final Bitmap artWorksRef = artWorks;
                        ThreadHelper.postToMain(new Runnable() {
                            public void run() { // run in UI thread
                                if ((null == ContactListAdapter.this.activity)
                                    || ContactListAdapter.this.activity.isFinishing()) {
                                    return;
                                }

                                // check if item is reused again
                                if (!contactId.equals(holder.contactId)) {
                                    return;
                                }

                                // Set thumbnail when it is already loaded
                                if (needThumb && (null != artWorksRef)) {
                                    holder.avatarView.setBitmap(artWorksRef);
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
     * Calls setVisibility only when the value actually differs, which keeps repeated binds from
     * doing needless view work.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public int getCount() {
        if (this.searching) {
            return this.searchResults.size();
        } else {
            return null != this.names ? this.names.length : 0;
        }
    }

    public String getContactIdAt(int pos) {
        // Has no bounds check; pos must be below getCount for the current mode.
        return this.searching ? this.searchResults.get(pos) : this.names[pos];
    }

    @Override
    protected void loadSections() {
        // do nothing here
    }

    /**
     * Search mode writes nameView and statusView, while normal mode writes titleView. Example:
     * highlightIndexes maps the account to 5, so the highlighted span replaces the name and the
     * status line is hidden; a value of 3 shows the plain name with the highlighted span on the
     * status line.
     */
    private void bindContactText(ContactViewHolder holder, ContactEntry contact, int pos,
        String keyword) {
        this.setVisibilityIfChanged(holder.tagView, View.GONE);

        if (null != contact) {
            String txtName = contact.getMaskedDisplayName();

            if (this.searching) {
                // If the account is missing from highlightIndexes, keywordSpan stays null, so the
                // comparison with 5 below is only reached with a non-null matchIndex.
                Integer matchIndex = -1;
                SpannableString keywordSpan = null;
                if ((null != this.highlightIndexes) && !TextUtils.isEmpty(contact.account)
                    && (null != this.matcher)) {
                    matchIndex = this.highlightIndexes.get(contact.account);
                    if (matchIndex != null) {
                        keywordSpan = this.matcher.highlightMatch(this.context, contact, keyword,
                            matchIndex, this.highlightSpan);
                    }
                }

                if (null != keywordSpan) {
                    if (5 == matchIndex) {
                        holder.nameView.setText(keywordSpan);
                        this.setVisibilityIfChanged(holder.statusView, View.GONE);
                    } else {
                        holder.nameView.setText(txtName);
                        holder.statusView.setText(keywordSpan);
                        this.setVisibilityIfChanged(holder.statusView, View.VISIBLE);
                    }
                } else {
                    holder.nameView.setText(txtName);
                    this.setVisibilityIfChanged(holder.statusView, View.GONE);
                }
            } else {
                holder.titleView.setText(txtName);
                // Only non-search binds fill the name cache, keyed by account.
                this.contactNames.put(contact.account, contact.getName());
                this.setVisibilityIfChanged(holder.statusView, View.GONE);
            }
        } else {
            // No entry yet: the title is cleared so a recycled row does not show the previous
            // contact.
            holder.titleView.setText(null);
            this.setVisibilityIfChanged(holder.statusView, View.GONE);
        }
    }

    public void filter(String keyword) {
        // The empty case resets synchronously; a non-empty keyword is searched later on the
        // internal handler.
        boolean empty = TextUtils.isEmpty(keyword);
        this.searchKeyword = SearchIndex.normalize(keyword);

        if (!empty) {
            if (null == this.searchTask) {
                this.searchTask = new Runnable() {
                    @Override
                    public void run() {
                        // create the helper instance when this task is really executed.
                        if (null == ContactListAdapter.this.matcher) {
                            ContactListAdapter.this.matcher = new SearchIndex();
                            // The index is built from names as they are when the task first runs.
                            ContactListAdapter.this.matcher
                                .updateContactIds(ContactListAdapter.this.names);
                        }

                        // Reads the keyword when the task runs, not when it was scheduled, so the
                        // newest input is searched.
                        final String keywordRef = ContactListAdapter.this.searchKeyword;
                        final LinkedHashMap<String, Integer> indexesRef = ContactListAdapter.this.matcher
                            .searchContacts(keywordRef, 1, 2, 3, 4, 5, 6, 7);
                        final List<String> resultsRef = new ArrayList<String>();
                        // Copies the keys so the list order follows the LinkedHashMap's insertion
                        // order.
                        for (String result : indexesRef.keySet()) {
                            resultsRef.add(result);
                        }

                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // check for null activity in case that it is finished during the
                                // search
                                if ((null == ContactListAdapter.this.activity)
                                    || ContactListAdapter.this.activity.isFinishing()) {
                                    return;
                                }

                                // Keyword cleared while searching: discard the results and go back
                                // to the full list.
                                if (TextUtils.isEmpty(ContactListAdapter.this.searchKeyword)) {
                                    ContactListAdapter.this.searching = false;
                                    if (null != ContactListAdapter.this.searchResults) {
                                        ContactListAdapter.this.searchResults.clear();
                                    }
                                    if (null != ContactListAdapter.this.highlightIndexes) {
                                        ContactListAdapter.this.highlightIndexes.clear();
                                    }
                                    ContactListAdapter.super.superNotifyDataSetChanged();
                                } else if (ContactListAdapter.this.searchKeyword.equals(keywordRef)) {
                                    ContactListAdapter.this.matchedKeyword = keywordRef;
                                    ContactListAdapter.this.searchResults = resultsRef;
                                    if (null != ContactListAdapter.this.highlightIndexes) {
                                        ContactListAdapter.this.highlightIndexes.clear();
                                        if (null != indexesRef) {
                                            ContactListAdapter.this.highlightIndexes
                                                .putAll(indexesRef);
                                        }
                                    }
                                    ContactListAdapter.this.searching = true;
                                    ContactListAdapter.super.superNotifyDataSetChanged();
                                } else {
                                    // The keyword changed during the search, so the same task is
                                    // posted again at once, without the delay. Example: "an" was
                                    // searched, the user typed "ann", those results are dropped
                                    // and "ann" is searched next.
                                    ThreadHelper.getInternalHandler().post(
                                        ContactListAdapter.this.searchTask);
                                }
                            }
                        });
                    }
                };
            }

            // Debounce the search by 300 ms.
            ThreadHelper.getInternalHandler().removeCallbacks(this.searchTask);
            // Because any pending run is removed first, keystrokes at 0, 100 and 200 ms give a
            // single run at about 500 ms.
            ThreadHelper.getInternalHandler().postDelayed(this.searchTask, 300);
        } else {
            // Cancels a pending run; a task already running still posts, and its main-thread step
            // sees the empty keyword and resets again.
            ThreadHelper.getInternalHandler().removeCallbacks(this.searchTask);
            this.searching = false;
            if (null != this.searchResults) {
                this.searchResults.clear();
            }
            if (null != this.highlightIndexes) {
                this.highlightIndexes.clear();
            }
            super.superNotifyDataSetChanged();
        }
    }

    /************** Multiple selection methods *********************/

    public void toggleSelectionAt(int index) {
        // The index is taken in the current mode, so while searching it refers to searchResults.
        String selected = this.getContactIdAt(index);
        this.toggleSelection(selected);
    }

    public void toggleSelection(String selected) {
        // remove(Object) drops the single matching entry; toggle never adds duplicates.
        if (this.selectedIds.contains(selected)) {
            this.selectedIds.remove(selected);
        } else {
            this.selectedIds.add(selected);
        }
        super.superNotifyDataSetChanged();
    }

    public List<String> getSelectedIds() {
        // Returns the adapter's own list, so changes made by the caller change the selection.
        return this.selectedIds;
    }

    public List<String> getSelectedIdsWithPreset() {
        // Inserts the preset ids at the front of selectedIds itself and returns that same list, so
        // the insertion happens again on each call.
        this.selectedIds.addAll(0, this.presetIds);
        return this.selectedIds;
    }

    /**
     * Ids with no cached name and no repository entry are skipped, so the result can be shorter
     * than the selection.
     */
    public List<String> getSelectedNames() {
        List<String> selectedNames = new ArrayList<String>();
        for (int i = 0; i < this.selectedIds.size(); ++i) {
            String id = this.selectedIds.get(i);
            if (this.contactNames.containsKey(id)) {
                selectedNames.add(this.contactNames.get(id));
            } else {
                ContactEntry ce = this.repository.getContactDirect(id);
                if (ce != null) {
                    selectedNames.add(ce.getName());
                }
            }
        }
        return selectedNames;
    }

    public int getSelectedCount() {
        return this.selectedIds.size();
    }

    public int getDisabledCount() {
        return this.disabledIds.size();
    }

    public boolean isDisabledAt(int position) {
        String uuid = this.getContactIdAt(position);
        return disabledIds.contains(uuid);
    }

    public void clearSelection() {
        // Does not notify the list; the caller has to refresh visible checkboxes.
        this.selectedIds.clear();
    }

    // Adds contact ids that are left out of the list on the next rebuild.
    public void addExtraIds(List<String> ids) {
        // Does not start a rebuild; blank ids and ids already listed are skipped.
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(id) && !this.extraIds.contains(id)) {
                    this.extraIds.add(id);
                }
            }
            return;
        }
    }

    /************************* Header Sections *****************************/

    @Override
    public void notifyDataSetChanged() {
        // Observers are notified later by rebuildData through superNotifyDataSetChanged, which is
        // why the other internal paths call that method directly to avoid a rebuild.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactListAdapter.this.rebuildData();
            }
        });
    }

    private void rebuildData() {
        // Exclude system accounts here.
        String[] accounts = this.repository.getGroupAccounts(this.key);
        // Keeps the unfiltered array so removed ids can still be mapped to their original
        // positions and sections.
        final String[] groupAccounts = accounts;

        // Each lookup runs on the array already shortened by the steps before it.
        int index = ArrayUtils.indexOfString(accounts, ContactKeys.getSelfAccountId());
        accounts = ArrayUtils.removeStringAt(accounts, index);

        index = ArrayUtils.indexOfString(accounts, ContactKeys.getOfficialAccountId());
        accounts = ArrayUtils.removeStringAt(accounts, index);

        index = ArrayUtils.indexOfString(accounts, ContactKeys.getTestAccountId());
        accounts = ArrayUtils.removeStringAt(accounts, index);

        index = ArrayUtils.indexOfString(accounts, ContactKeys.getRedPacketAccountId());
        accounts = ArrayUtils.removeStringAt(accounts, index);

        index = ArrayUtils.indexOfString(accounts, ContactKeys.getTeamAccountId());
        accounts = ArrayUtils.removeStringAt(accounts, index);

        index = ArrayUtils.indexOfString(accounts, ContactKeys.getSystemAccountId());
        accounts = ArrayUtils.removeStringAt(accounts, index);

        // minus corresponding counts
        int countBase[] = this.repository.getGroupLetterCounts(this.key);
        // The clone keeps the original counts for section lookups while countBase is adjusted.
        // Example: counts [2,3,1] and the self account at index 3 give section 1, which is passed
        // to decrementCountAt.
        final int[] letterCounts = (null != countBase) ? countBase.clone() : null;
        for (String removedId : new String[] {ContactKeys.getSelfAccountId(),
            ContactKeys.getOfficialAccountId(), ContactKeys.getTestAccountId(),
            ContactKeys.getRedPacketAccountId(), ContactKeys.getTeamAccountId(),
            ContactKeys.getSystemAccountId()}) {
            int section = sectionOfIndex(letterCounts,
                ArrayUtils.indexOfString(groupAccounts, removedId));
            if (section >= 0) {
                countBase = ArrayUtils.decrementCountAt(countBase, section);
            }
        }

        // Remove extra contact ids
        for (final String extraId : this.extraIds) {
            if (TextUtils.isEmpty(extraId)) {
                continue;
            } else {
                // Extra ids are dropped from the accounts only; the letter counts are left as
                // computed above.
                index = ArrayUtils.indexOfString(accounts, extraId);
                accounts = ArrayUtils.removeStringAt(accounts, index);
            }
        }

        final List<String> disabled = new ArrayList<String>();
        // The disabled list is built only for a group: every member except the logged-in account's
        // hid.
        if (!TextUtils.isEmpty(this.groupId)) {
            String[] members = ServiceLocator.getContactManager().getGroupMemberArray(this.groupId);
            LoginEntry me = ServiceLocator.getAccountManager().getLoginEntry();
            if (members != null && members.length > 0 && me != null) {
                for (String member : members) {
                    if (!member.equals(me.hid)) {
                        disabled.add(member);
                    }
                }
            }
        }

        // Section letters come from the adjusted counts, so they line up with the filtered
        // accounts.
        final List<Character> letters = this.repository.getLetterList(countBase);
        // If no search has run yet there is no index, and the first search builds one from names.
        if (null != this.matcher) {
            this.matcher.updateContactIds(accounts);
        }

        final String[] namesRef = accounts;
        // All new state is swapped in together on the main thread before the single notification.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if ((null == ContactListAdapter.this.activity)
                    || ContactListAdapter.this.activity.isFinishing()) {
                    return;
                }

                ContactListAdapter.this.dataReady = true;
                ContactListAdapter.this.disabledIds = disabled;
                // Preset ids are appended to the freshly built list, so they stay disabled after
                // each rebuild.
                ContactListAdapter.this.disabledIds.addAll(ContactListAdapter.this.presetIds);
                ContactListAdapter.this.names = namesRef;
                if (null != letters && letters.size() > 0) {
                    ContactListAdapter.this.sectionLetters2 = letters;
                } else {
                    // Clearing the current list keeps getSectionTitle returning empty strings when
                    // no letters are available.
                    ContactListAdapter.this.sectionLetters2.clear();
                }
                ContactListAdapter.this.listener.hideLoading3();
                ContactListAdapter.super.superNotifyDataSetChanged();
            }
        });
    }

    /**
     * Walks running totals of the counts. Example: counts [2,3,1] and index 4: the end is 2 and
     * then 5, and 4 < 5 gives section 1; an index of 6 or more gives -1.
     */
    private static int sectionOfIndex(int[] counts, int accountIndex) {
        if (null == counts || accountIndex < 0) {
            return -1;
        }
        int end = 0;
        for (int i = 0; i < counts.length; ++i) {
            end += counts[i];
            if (accountIndex < end) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Invalidation is handled like any change, by a full asynchronous rebuild.
        this.notifyDataSetChanged();
    }

    /**
     * Shuts down the executor of the async avatar tasks.
     */
    public void cancelPendingTasks() {
        // Tasks already submitted to the executor are not awaited here.
        this.asyncExecutor.shutdown();
    }

    /*************************** Scroll Listener ********************************/
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pre-load contacts and avatars when list is idle.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                final int first = view.getFirstVisiblePosition();
                final int last = view.getLastVisiblePosition();
                // Example: first 10 and last 19 give 9 / 2 + 19 + 1 = 24, capped by getCount, so
                // items 19 to 23 are loaded ahead.
                final int preloadEnd = Math
                    .min(Math.abs(last - first) / 2 + last + 1, this.getCount());
                this.asyncExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loop is also bounded by names.length and always reads names,
                            // whichever mode is active.
                            for (int i = last; (i < preloadEnd) && (i < names.length); ++i) {
                                String contactId = names[i];
                                repository.getContact(contactId);
                                repository.getRadiusThumb(contactId);
                            }
                        } catch (Throwable t) {
                            // ignore
                            Logger.infoWithThrowable("preload next items failed, ignore errors.",
                                t);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    /**
     * Returns the pinned header state of a position: 0 while searching, for a negative
     * position or the sticky index, 2 for the last item of a section and 1 otherwise.
     * 
     * @param position
     */
    @Override
    public int getHeaderState(int position) {
        if (this.searching) {
            return 0;
        }

        if (position < 0) {
            return 0;
        }

        if ((this.stickyIndex != -1) && (position == this.stickyIndex)) {
            return 0;
        }

        // Any position that reaches this point clears the sticky index.
        this.stickyIndex = -1;

        // Example: sections start at 0 and 5, so position 4 is found to be just before the next
        // section start and returns 2; a next-section start of -1 never gives 2.
        int nextSection = this.getSectionForPosition(position) + 1;
        int nextSectionStart = this.getPositionForSection(nextSection);
        if ((nextSectionStart != -1) && (position == (nextSectionStart - 1))) {
            return 2;
        }
        return 1;
    }

    @Override
    public void configureHeader(View header, final int position, final int alpha) {
        // do nothing here
    }

    @Override
    public String getSectionTitle(int sectionIndex) {
        if ((sectionIndex >= 0) && (sectionIndex < this.sectionLetters2.size())) {
            Character charObj = this.sectionLetters2.get(sectionIndex);
            if (null != charObj && ' ' != charObj.charValue()) {
                return String.valueOf(charObj);
            }
        }

        return "";
    }

    /********************** View holder **************************/

    static class ContactViewHolder {
        public String contactId;
        public RoundCornerView avatarView;
        public TextView titleView;
        public TextView nameView;
        public TextView statusView; // highlighted match text
        public TextView tagView;
        public View normalIcon; // shown when not searching
        public View editIcon; // shown while searching
        public CheckBox checkBox; // selection checkbox

        /**
         * The private constructor limits creation to the enclosing adapter.
         */
        private ContactViewHolder() {}
    }
}
