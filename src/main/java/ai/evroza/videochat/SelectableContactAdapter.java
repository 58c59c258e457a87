/*
 * Drives a contact picker list: pinned names come first, followed by contacts loaded in the
 * background, with letter headers, optional checkboxes and a debounced search mode. loadNames
 * fetches the main contact groups off the main thread, drops names that ArrayUtils.isInMainList
 * accepts, and on the main thread installs the names, letters and section starts. getView and
 * bindName switch between the normal layout and a search layout that shows SearchIndex highlights.
 * search waits 300 ms after the last call on an internal handler and applies results only when
 * their query is still the latest one. selectedKeys holds the checked keys and is changed through
 * toggleSelection.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveno.cmp.BladeView;
import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectableContactAdapter extends AbstractListAdapter
        implements AbsListView.OnScrollListener, BladeView.OnLetterClickListener, YCFastScroller.SectionTitleProvider {
    /**
     * Row views are looked up once at inflation. key is the name the row currently shows, and
     * async callbacks check it before they bind.
     */
    public static class SelectableContactHolder {
        public View rootView = null;
        public TextView nameView = null;
        public TextView matchNameView = null;
        public TextView subtitleView = null;
        public TextView matchedTextView = null;
        public View searchDivider = null;
        public View dividerView = null;
        public ImageView avatarView = null;
        public ImageView iconView = null;
        public TextView letterView = null;
        public ImageView arrowView = null;
        public CheckBox checkBox = null;
        public String key = null;
    }

    /**
     * Names shown ahead of contactNames outside search mode; getName and getCount offset contact
     * rows by its size.
     */
    final List<String> pinnedNames = new ArrayList<String>();
    /**
     * Runs thumbnail loads from getView; cancelTasks shuts it down.
     */
    final TaskExecutor executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 0x2, 0, 0x1);
    private String[] contactNames;
    private ContactStore store;
    private Activity activity;
    private LayoutInflater inflater;

    private boolean searchMode = false;
    private List<String> searchResults = new ArrayList<String>();
    private String queryKey;
    /**
     * Maps an account key to the match type from the latest applied search. bindName uses the
     * value to decide which view shows the highlight.
     */
    private Map<String, Integer> matchPositions = new HashMap<String, Integer>();
    private SearchIndex highlighter;
    private ForegroundColorSpan highlightSpan;

    /**
     * Created on the first non-empty query and reused afterwards, so removeCallbacks can cancel a
     * pending run.
     */
    private Runnable searchTask;
    /**
     * The query whose results are currently shown. getView passes this to bindName rather than
     * queryKey, which may already hold a newer query.
     */
    private String highlightQuery;

    /**
     * Filled by loadNames. onLetterClick finds a letter's first index here and reads the target
     * row from letterPositions at that index.
     */
    private List<Character> letters = new LinkedList<Character>();
    private List<Integer> letterPositions = new LinkedList<Integer>();

    private ArrayList<String> selectedKeys = new ArrayList<String>();
    private boolean showCheckbox = false;

    /**
     * The selected keys are copied into the adapter's own list, so toggling selections does not
     * change the caller's list.
     */
    public SelectableContactAdapter(ContactStore store, Activity activity, ArrayList<String> selectedKeys, boolean showCheckbox) {
        this.store = store;
        this.activity = activity;
        if (selectedKeys != null){
            this.selectedKeys.clear();
            this.selectedKeys.addAll(selectedKeys);
        }
        this.showCheckbox = showCheckbox;
        inflater = LayoutInflater.from(activity);
        loadNames();
    }

    /**
     * Loads contact names and letter data on a background thread and installs them on the main
     * thread.
     */
    private void loadNames() {
        final ContactStore capturedStore = store;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                String[] names = null;
                Object[] contactGroups = null;
                int[] letterCounts = null;
                List<Character> tempLetters = null;
                if (capturedStore != null) {
                    contactGroups = ArrayUtils.getMainContactGroups(capturedStore);
                    // Expects a two-element array holding a name array and a count array. Any
                    // other shape leaves names null, and only pinned names are shown.
                    if (contactGroups != null && contactGroups.length == 2 && contactGroups[0] instanceof String[]) {
                        names = (String[]) contactGroups[0];
                        letterCounts = (int[]) contactGroups[1];
                        tempLetters = capturedStore.getLetterList(letterCounts);
                    }
                }
                if (names != null && names.length > 0) {
                    List<String> tempContactNames = java.util.Arrays.asList(names);
                    List<String> linkList = new ArrayList<String>(tempContactNames);
                    // After a removal, m-- re-checks the element that moved into slot m. With
                    // [a,b,c] and b filtered, c shifts to index 1 and is tested on the next pass.
                    for (int m = 0; m < linkList.size(); m++) {
                        String name = linkList.get(m);
                        if (ArrayUtils.isInMainList(name)) {
                            linkList.remove(m);
                            m--;
                            continue;
                        }
                    }
                    names = linkList.toArray(new String[linkList.size()]);
                }
                final String[] finalNames = names;
                final List<Character> finalLetters = tempLetters;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Results are dropped if the activity is gone or finishing, so no refresh
                        // happens after teardown.
                        if (SelectableContactAdapter.this.activity == null || SelectableContactAdapter.this.activity.isFinishing()) {
                            return;
                        }
                        SelectableContactAdapter.this.contactNames = finalNames;
                        if (finalLetters != null) {
                            // Appended to the lists, which stay empty until this point because
                            // loadNames runs only from the constructor.
                            letters.addAll(finalLetters);
                            // Each row's section start: the first row with the same letter.
                            for (int i = 0; i < finalLetters.size(); i++) {
                                letterPositions.add(finalLetters.indexOf(finalLetters.get(i)));
                            }
                        }
                        // An existing SearchIndex receives the new names. If none exists yet, the
                        // search task builds one from contactNames on first use.
                        if (highlighter != null) {
                            highlighter.updateContactIds(contactNames);
                        }
                        SelectableContactAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    /**
     * Skips setVisibility when the view already has the requested state.
     */
    private void setVisible(View view, int visibility) {
        if (view.getVisibility() == visibility) {
            return;
        }
        view.setVisibility(visibility);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if( view instanceof PinnedHeaderListView ) {
            ( (PinnedHeaderListView)view ).configureHeaderView(firstVisibleItem);
        }
    }

    /**
     * Only the first character is used and it must match exactly. A letter missing from letters,
     * or a list not yet loaded, leaves the selection unchanged.
     */
    @Override
    public void onLetterClick(ListView listView, String touchedLetter) {
        if (TextUtils.isEmpty(touchedLetter)) {
            return;
        }
        if (letters == null || letters.isEmpty() || letterPositions == null || letterPositions.isEmpty()) {
            return;
        }
        char uppercase = touchedLetter.charAt(0);
        int index = letters.indexOf(uppercase);
        if (index >= 0) {
            listView.setSelection(letterPositions.get(index).intValue());
        }
    }

    @Override
    public Object getItem(int i) {
        return getName(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final String name = getName(position);
        final SelectableContactHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.h5, parent, false);
            holder = new SelectableContactHolder();
            holder.rootView = view;
            holder.nameView = (TextView) view.findViewById(R.id.r2);
            holder.matchNameView = (TextView) view.findViewById(R.id.ahe);
            holder.matchedTextView = (TextView) view.findViewById(R.id.r3);
            holder.dividerView = view.findViewById(R.id.a92);
            holder.searchDivider = view.findViewById(R.id.ahj);
            holder.avatarView = (ImageView) view.findViewById(R.id.r0);
            holder.iconView = (ImageView) view.findViewById(R.id.a0m);
            holder.letterView = (TextView) view.findViewById(R.id.r1);
            holder.arrowView = (ImageView) view.findViewById(R.id.qz);
            holder.checkBox = (CheckBox) view.findViewById(R.id.z4);
            view.setTag(holder);
        } else {
            holder = (SelectableContactHolder) view.getTag();
        }

        // Search mode always shows the search divider, and shows the normal divider only when
        // checkboxes are on. Outside search the normal divider is always shown.
        if (searchMode) {
            setVisible(holder.searchDivider, View.VISIBLE);
            if (showCheckbox) {
                setVisible(holder.dividerView, View.VISIBLE);
            } else {
                setVisible(holder.dividerView, View.GONE);
            }
        } else {
            setVisible(holder.searchDivider, View.GONE);
            setVisible(holder.dividerView, View.VISIBLE);
        }

        holder.key = name;
        setVisible(holder.arrowView, View.INVISIBLE);
        if (showCheckbox) {
            setVisible(holder.checkBox, View.VISIBLE);
        }
        if (!searchMode) {
            // A header is shown only on the first row of its section. With starts [0,0,2,2,2], row
            // 2 maps to a section starting at 2 and shows a header, while row 3 maps to section 4,
            // which also starts at 2, so its header is hidden.
            int section = getSectionOfPosition(position);
            if (getLetterPosition(section) == position) {
                setVisible(holder.letterView, View.VISIBLE);
                holder.letterView.setText(letters.get(section).toString());
            } else {
                setVisible(holder.letterView, View.GONE);
            }
        } else {
            setVisible(holder.letterView, View.GONE);
        }
        // Either cached lookup may return null. Binding goes ahead with what is available, and
        // each missing part is loaded in the background.
        ContactEntry entry = store.getContactDirect(name);
        Bitmap bitmap = store.getCachedRadiusThumb(name);

        bindName(holder, entry, position, this.highlightQuery);
        bindAvatar(holder, bitmap);
        final boolean needBitmap = bitmap == null;
        final boolean needEntry = (entry == null);
        // Captured now, so a late name load is highlighted with the query that was active when
        // this row was bound.
        final String query = this.highlightQuery;
        if (needEntry) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry loadedEntry = !needEntry ? null : store.getContact(name);

                    if (needEntry && loadedEntry != null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the result if the row was recycled for another name while
                                // the load ran.
                                if (!name.equals(holder.key)) {
                                    return;
                                }
                                if (needEntry && loadedEntry != null) {
                                    bindName(holder, loadedEntry, position, query);
                                }
                            }
                        });
                    }
                }
            });
        }

        if (needBitmap) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap loadedBitmap = !needBitmap ? null : store.getRadiusThumb(name);
                    if (needBitmap && loadedBitmap != null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!name.equals(holder.key)) {
                                    return;
                                }
                                if (needBitmap && loadedBitmap != null) {
                                    bindAvatar(holder, loadedBitmap);
                                }
                            }
                        });
                    }
                }

            });
        }
        // Set on every bind, because a recycled row keeps the checked state of the name it showed
        // before.
        if (this.selectedKeys.contains(name)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        return view;
    }

    /**
     * Outside search mode the plain name goes into nameView. In search mode, match type 5 puts the
     * highlighted name in matchNameView; any other match type shows the plain name there and the
     * highlighted text in matchedTextView.
     */
    private void bindName(SelectableContactHolder holder, ContactEntry entry, int position, String query) {
        if (entry != null) {
            String name = entry.getMaskedDisplayName();
            if(searchMode){
                SpannableString highlightName = null;
                Integer matchType = -1;

                if (this.matchPositions != null && highlighter != null) {
                    Integer index = matchPositions.get(entry.account);
                    if(index != null) {
                        matchType = index.intValue();
                        // The highlight color span is built on first use and reused afterwards.
                        if (highlightSpan == null) {
                            highlightSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.cz));
                        }
                        highlightName = highlighter.highlightName(activity, entry, query, matchType, highlightSpan);
                    }
                }
                if (highlightName != null) {
                    if (5 == matchType) {
                        holder.matchNameView.setText(highlightName);
                        setVisible(holder.matchedTextView, View.GONE);
                    }else {
                        holder.matchNameView.setText(name);
                        holder.matchedTextView.setText(highlightName);
                        setVisible(holder.matchedTextView, View.VISIBLE);
                    }
                } else {
                    holder.matchNameView.setText(name);
                    setVisible(holder.matchedTextView, View.GONE);
                }
                // With checkboxes on, nameView is also filled in search mode.
                if(showCheckbox) {
                    holder.nameView.setText(name);
                }
            } else{
                 holder.nameView.setText(name);
                setVisible(holder.matchedTextView, View.GONE);
            }


            // The status icon comes from stateCode and is hidden when stateCode is zero or less.
            holder.iconView.setImageResource(ArrayUtils.getOnlineIcon(entry.stateCode));
            holder.iconView.setVisibility(entry.stateCode > 0 ? View.VISIBLE : View.GONE);
        } else {
            // A null entry clears all text and hides the icon, so a recycled row shows nothing
            // stale until its entry loads.
            holder.nameView.setText(null);
            holder.matchNameView.setText(null);
            setVisible(holder.matchedTextView, View.GONE);
            holder.iconView.setVisibility(View.GONE);
        }
    }

    /**
     * A null bitmap shows the default drawable, which also resets a recycled row's previous
     * avatar.
     */
    private void bindAvatar(SelectableContactHolder holder, Bitmap bitmap) {
        if (bitmap != null) {
            holder.avatarView.setImageBitmap(bitmap);
        } else {
            holder.avatarView.setImageResource(R.drawable.av2);
        }
    }

    /**
     * Outside search mode pinned names fill the first rows. With 2 pinned names, row 5 reads
     * contactNames[3].
     */
    public String getName(int position) {
        if (this.searchMode) {
            return this.searchResults.get(position);
        }

        if (position < this.pinnedNames.size()) {
            return this.pinnedNames.get(position);
        }
        return this.contactNames[position - this.pinnedNames.size()];
    }

    /**
     * Before names load, only the pinned rows are counted.
     */
    @Override
    public int getCount() {
        if (this.searchMode) {
            return this.searchResults.size();
        }

        if (this.contactNames == null) {
            return this.pinnedNames.size();
        }

        return this.pinnedNames.size() + this.contactNames.length;
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    /**
     * Stops only the thumbnail executor; name loads and search tasks are not affected.
     */
    public void cancelTasks() {
        executor.shutdown();
    }

    /**
     * A space letter, a null letter and an out-of-range section all give an empty title.
     */
    @Override
    public String getSectionTitle(int section) {
        if (section >= 0 && section < letters.size()) {
            Character title = letters.get(section);
            if( title != null && ' ' != title.charValue() )
            {
                return String.valueOf( title );
            }
        }
        return "";
    }

    public boolean isSearchMode() {
        return this.searchMode;
    }

    /**
     * An empty query leaves search mode at once. A non-empty query schedules searchTask, which
     * reads queryKey when it runs, so only the latest query is searched.
     */
    public void search(String query) {
        final boolean searchModeOff = TextUtils.isEmpty( query );
        this.queryKey = SearchIndex.normalize(query);


        if(!searchModeOff){
            if (this.searchTask == null) {
                this.searchTask = new Runnable() {
                    @Override
                    public void run() {
                        // The index is built lazily on the handler thread from whatever
                        // contactNames holds at that moment.
                        if (highlighter == null) {
                            highlighter = new SearchIndex();
                            highlighter.updateContactIds(contactNames);
                        }
                        // Snapshot of queryKey, later compared with the current value to tell
                        // whether these results are stale.
                        final String query = queryKey;
                        final LinkedHashMap<String, Integer> result = highlighter.searchContacts(query,
                                1, 2, 3, 4, 5, 6, 7);
                        // Result keys keep the LinkedHashMap's iteration order, which becomes the
                        // row order.
                        List<String> resultKeys = new ArrayList<String>();
                        Iterator<String> iterator = result.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            resultKeys.add(key);
                        }
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The query was cleared while the search ran, so search mode is
                                // turned off instead of showing the results.
                                if (TextUtils.isEmpty(queryKey)) {
                                    searchMode = false;
                                    if (searchResults != null) {
                                        searchResults.clear();
                                    }
                                    if (matchPositions != null) {
                                        matchPositions.clear();
                                    }
                                    notifyDataSetChanged();
                                    return;
                                }
                                // Results are applied only if no newer query arrived. Otherwise
                                // the task is posted again and searches the current queryKey.
                                if (queryKey.equals(query)) {
                                    highlightQuery = query;
                                    searchResults = resultKeys;
                                    matchPositions = result;
                                    searchMode = true;
                                    notifyDataSetChanged();
                                } else {
                                    ThreadHelper.getInternalHandler().post(searchTask);
                                }
                            }

                        });
                    }

                };
            }
            // Removing before posting restarts the 300 ms wait on each call. Typing three
            // characters in quick succession therefore runs one search, 300 ms after the last
            // character.
            ThreadHelper.getInternalHandler().removeCallbacks(searchTask);
            ThreadHelper.getInternalHandler().postDelayed(searchTask, 300);
        }else{
            // Cancels any pending search, so stale results cannot bring search mode back.
            ThreadHelper.getInternalHandler().removeCallbacks(searchTask);
            searchMode = false;
            if (searchResults != null) {
                searchResults.clear();
            }
            if (matchPositions != null) {
                matchPositions.clear();
            }
            notifyDataSetChanged();
            return;
        }
    }

    /**
     * Returns -1 for sections outside the letter list, which never equals a real row, so no header
     * is shown.
     */
    private int getLetterPosition(int section) {
        if (this.letters == null) {
            return -1;
        }

        if (section >= 0 && section < letters.size()) {
            return letterPositions.get(section).intValue();
        }
        return -1;
    }

    /**
     * Uses the same binary search as section lookup, so letterPositions must be ascending. Row
     * starts [0,0,2,2,2] and position 3 give 4, a row whose section starts at 2.
     */
    private int getSectionOfPosition(int position) {
        // Rows outside getCount return -1, which getLetterPosition also turns into -1.
        if (position < 0 || position >= this.getCount()) {
            return -1;
        }

        final int x;
        final Integer[] letterPositionsInArray = letterPositions.toArray(new Integer[letterPositions.size()]);
        final int index = Arrays.binarySearch(letterPositionsInArray, position);
        if (index < 0) {
            x = (-index) - 2;
        } else {
            x = index;
        }
        return x;
    }

    /**
     * A key is added only when absent, so the list holds no duplicates, and each call refreshes
     * the checkboxes.
     */
    public void toggleSelection(String key) {
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
        } else {
            selectedKeys.add(key);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount(){
        return selectedKeys.size();
    }
}
