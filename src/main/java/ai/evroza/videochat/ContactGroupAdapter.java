/*
 * Backs a list of group accounts with optional checkboxes, switching between the full account list
 * and a debounced search result list. notifyDataSetChanged reloads accounts and section letters
 * from the ContactStore on a worker thread. It then swaps names and sectionLetters3 on the main
 * thread before the base notification. getView binds each row from cached data first, then loads a
 * missing entry or thumbnail in the background and rebinds only if the holder still shows the same
 * name. search builds a SearchIndex lazily over names and publishes searchResults,
 * searchHighlights and the searching flag together, which getNameAt and getCount read to pick the
 * active list.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class ContactGroupAdapter extends IndexedListAdapter implements YCFastScroller.SectionTitleProvider {
    /**
     * Number of accounts loaded by the last refresh; it starts at -1, so the position < groupSize
     * check in bindContact is false for every row until the first refresh completes.
     */
    private int groupSize = -1;
    /**
     * True while search results are shown; getNameAt, getCount and the row layout in getView all
     * branch on it, and it is set in search and in the result posted by the search task.
     */
    private boolean searching = false;
    /**
     * Account ids in the order returned by the last published search; replaced wholesale by each
     * result and cleared when search mode ends.
     */
    private List<String> searchResults = new ArrayList<String>();
    /**
     * Maps each matched account to the match kind the index reported, which bindContact passes
     * back to SearchIndex.highlightName; kind 5 puts the highlighted text on the main line instead
     * of the secondary line.
     */
    private Map<String, Integer> searchHighlights = new HashMap<String, Integer>();
    /**
     * Section letters for the fast scroller, replaced by each refresh; getSectionTitle
     * bounds-checks against it.
     */
    private List<Character> sectionLetters3 = new LinkedList<Character>();
    /**
     * Runs thumbnail loads and scroll preloading; clearTasks shuts this executor down.
     */
    final TaskExecutor executor = new TaskExecutor(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    /**
     * Account ids currently checked, copied from the constructor argument and changed by
     * toggleSelection.
     */
    private ArrayList<String> selectedNames = new ArrayList<>();
    private boolean showCheckbox = false;
    /**
     * Placeholder decoded lazily on the first getView and shown while a missing thumbnail loads.
     */
    Bitmap defaultBitmap = null;

    /**
     * Latest normalized query; the search task reads it when it starts and again when its result
     * arrives, to detect that the text changed in between.
     */
    private String query;
    /**
     * Query whose results are currently shown; row binding highlights against it rather than
     * against newer text that has not been searched yet.
     */
    private String lastQuery;
    /**
     * The index covers the array recorded in indexedNames; the search task compares that array
     * with names by reference to decide when to rebuild.
     */
    private SearchIndex searcher;
    private String[] indexedNames;
    /**
     * Created on the first non-empty search and reused afterwards, so removeCallbacks can cancel a
     * pending run of the same instance.
     */
    private Runnable searchTask;

    @Override
    public Object getItem(int position) {
        return getNameAt(position);
    }

    /**
     * Span passed to highlightName for matched text; this initializer reads context, which the
     * superclass constructor has already set because field initializers run after super().
     */
    private ForegroundColorSpan highlightSpan = new ForegroundColorSpan(
            context.getResources().getColor(R.color.cz));

    /**
     * Copies selectedNames, so later changes to the caller's list do not affect the adapter; a
     * null list leaves the selection empty.
     */
    public ContactGroupAdapter(ContactStore repository, Activity context, ArrayList<String> selectedNames, boolean showCheckbox) {
        super(repository, context, "contact.group.name.main_contact");
        if (selectedNames != null) {
            this.selectedNames.clear();
            this.selectedNames.addAll(selectedNames);
        }

        this.showCheckbox = showCheckbox;
    }

    /**
     * Sections come from the same refresh that reloads names, so loading them just triggers a full
     * reload.
     */
    @Override
    protected void loadSections() {
        notifyDataSetChanged();
    }

    /**
     * Skips setVisibility when the view is already in the requested state.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read first so the row reflects whichever list, search or full, is active at this moment.
        final String name = getNameAt(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.h5, null);
            convertView.setDrawingCacheEnabled(false);
        }

        // A holder is built whenever the view carries no ContactViewHolder tag, so a view tagged
        // with something else is re-tagged.
        if ((convertView.getTag() == null) || (!(convertView.getTag() instanceof ContactViewHolder))) {
            ContactViewHolder holder = new ContactViewHolder();
            holder.itemView = convertView;
            holder.nameView = (TextView) convertView.findViewById(R.id.r2) ;
            holder.highlightView = (TextView) convertView.findViewById(R.id.ahe);
            holder.extraView = (TextView) convertView.findViewById(R.id.r3);
            holder.divider = convertView.findViewById(R.id.a92);
            holder.groupHeader = convertView.findViewById(R.id.ahj);
            holder.indexView = (TextView) convertView.findViewById(R.id.r4);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.r0);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.a0m);
            holder.countView = (TextView) convertView.findViewById(R.id.r1);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.qz);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.z4);
            convertView.setTag(holder);
        }

        final ContactViewHolder holder = (ContactViewHolder) convertView.getTag();
        // Only a BitmapDrawable can supply the placeholder; otherwise defaultBitmap stays null and
        // the lookup repeats on the next bind.
        if (defaultBitmap == null) {
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.ajx);
            if (drawable != null && drawable instanceof BitmapDrawable)
                defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        // Search results show the group header and show the divider only when checkboxes are on;
        // the normal list hides the header and always shows the divider.
        if (this.searching) {
            setVisibilityIfChanged(holder.groupHeader, View.VISIBLE);
            if (showCheckbox) {
                setVisibilityIfChanged(holder.divider, View.VISIBLE);
            } else {
                setVisibilityIfChanged(holder.divider, View.GONE);
            }
        }
        else {
            setVisibilityIfChanged(holder.groupHeader, View.GONE);
            setVisibilityIfChanged(holder.divider, View.VISIBLE);
        }

        // Resets state a recycled view may carry; boundName is what the async callbacks compare
        // against to drop results meant for an earlier row.
        holder.countView.setVisibility(View.GONE);
        holder.indexView.setVisibility(View.INVISIBLE);
        holder.dirty = false;
        holder.boundName = name;
        holder.boundRepo = this.repository;
        holder.boundEntry = null;
        setVisibilityIfChanged(holder.arrowView, View.INVISIBLE);
        // The checkbox is only ever made visible here; with showCheckbox false its visibility is
        // left as the layout defines.
        if (showCheckbox) {
            setVisibilityIfChanged(holder.checkBox, View.VISIBLE);
        }

        // Binds synchronously from whatever is cached: a null entry clears the text and a null
        // bitmap shows the av2 avatar, both replaced later if the loads below succeed.
        ContactEntry entry = this.repository.getContactDirect(name);
        Bitmap bitmap = this.repository.getCachedRadiusThumb(name);
        bindContact(holder, entry, position, lastQuery);
        bindAvatar(holder, bitmap);

        // Captured as finals for the callbacks; query is snapshotted so a late rebind highlights
        // against the results this row was bound for.
        final boolean missingBitmap = (bitmap == null);
        final boolean missingEntry = (entry == null);
        final String query = lastQuery;
        // Entry loads go through ThreadHelper while thumbnails use executor, so only thumbnail
        // work stops after clearTasks.
        if (missingEntry) {
            ThreadHelper.execute(new Runnable() {
                public void run() {
                    final ContactEntry loadedEntry = missingEntry
                            ? repository.getContact(name) : null;
                    if (!missingEntry || loadedEntry == null)
                        return;

                    ThreadHelper.postToMain(new Runnable() {
                        public void run() {
                            // the view may have been recycled for another account meanwhile
                            if (!name.equals(holder.boundName))
                                return;

                            if (missingEntry && loadedEntry != null)
                                bindContact(holder, loadedEntry, position, query);
                        }
                    });
                }
            });
        }

        // Replaces the av2 fallback set by bindAvatar with the placeholder bitmap when one was
        // decoded.
        if (missingBitmap) {
            if (defaultBitmap != null)
                holder.avatarView.setImageBitmap(defaultBitmap);

            executor.execute(new Runnable() {
                public void run() {
                    final Bitmap loadedThumb = missingBitmap
                            ? repository.getRadiusThumb(name) : null;
                    if (!missingBitmap || loadedThumb == null)
                        return;

                    ThreadHelper.postToMain(new Runnable() {
                        public void run() {
                            // Same stale-row check as for the entry: a holder recycled for another
                            // name ignores this thumbnail.
                            if (!name.equals(holder.boundName)) {
                                return;
                            }

                            if (missingBitmap && loadedThumb != null) {
                                bindAvatar(holder, loadedThumb);
                            }
                        }
                    });
                }
            });
        }

        // The checked state is set on every bind because a recycled checkbox keeps the previous
        // row's state.
        if (selectedNames.contains(name)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    /**
     * Even with an entry, the text is applied asynchronously: the display name is computed on a
     * worker thread and written on the main thread only if the holder still shows the name it had
     * when this call started.
     */
    private void bindContact(final ContactViewHolder holder, final ContactEntry entry, final int position, final String query) {
        if (entry == null) {
            holder.nameView.setText(null);
            holder.highlightView.setText(null);

            setVisibilityIfChanged(holder.statusIcon, View.GONE);
            setVisibilityIfChanged(holder.extraView, View.GONE);
        } else {
            final String boundName = holder.boundName;
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    String displayName1 = entry.getMaskedDisplayName();
                    // Rows below groupSize whose entry has an empty name fall back to names built
                    // from the account; e.g. with groupSize 10, position 3 and an empty name,
                    // getContactDisplayNames is used, while position 12 uses the masked display
                    // name.
                    final String displayName = position < ContactGroupAdapter.this.groupSize
                            && TextUtils.isEmpty(entry.getName())
                            ? ArrayUtils.getContactDisplayNames(entry.account) : displayName1;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // the view may have been recycled for another account meanwhile
                            if (!TextUtils.equals(boundName, holder.boundName))
                                return;

                            // The status icon is shown only for positive certified values.
                            holder.statusIcon.setImageResource(ArrayUtils.getOnlineIcon(entry.certified));
                            setVisibilityIfChanged(holder.statusIcon,
                                    (entry.certified > 0) ? View.VISIBLE : View.GONE);

                            // In search mode the main line is highlightView; nameView is filled as
                            // well only when checkboxes are on.
                            if (searching) {
                                SpannableString phrase = null;
                                int partType = -1;
                                // Highlighting needs both a match kind for this account and a
                                // built index; otherwise the plain display name is shown.
                                if (searchHighlights != null && searcher != null) {
                                    Integer highlight = searchHighlights.get(entry.account);
                                    if (highlight != null) {
                                        partType = highlight.intValue();
                                        phrase = searcher.highlightName(
                                                context, entry, query, partType, highlightSpan);
                                    }
                                }

                                if (phrase != null) {
                                    // Kind 5 shows the highlighted phrase in place of the name;
                                    // any other kind keeps the name and shows the phrase on the
                                    // secondary line.
                                    if (5 == partType) {
                                        holder.highlightView.setText(phrase);
                                        setVisibilityIfChanged(holder.extraView, View.GONE);
                                    } else {
                                        holder.highlightView.setText(displayName);
                                        holder.extraView.setText(phrase);
                                        setVisibilityIfChanged(holder.extraView, View.VISIBLE);
                                    }
                                } else {
                                    holder.highlightView.setText(displayName);
                                    setVisibilityIfChanged(holder.extraView, View.GONE);
                                }

                                if (showCheckbox) {
                                    holder.nameView.setText(displayName);
                                }
                            } else {
                                holder.nameView.setText(displayName);
                                setVisibilityIfChanged(holder.extraView, View.GONE);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Positions index searchResults while searching and names otherwise, matching getCount.
     */
    public String getNameAt(int position) {
        return searching ? searchResults.get(position) : names[position];
    }

    @Override
    public int getCount() {
        // names is null before the first refresh, which gives an empty list.
        return searching ? searchResults.size() : (names != null ? names.length : 0);
    }

    /**
     * Reloads the account list rather than only notifying: accounts and letter counts are read on
     * a worker thread, then names, groupSize and sectionLetters3 are swapped on the main thread
     * right before the base notification, so the list sees all new data at once.
     */
    @Override
    public void notifyDataSetChanged() {
        ThreadHelper.execute(new Runnable() {
            public void run() {
                String[] accounts = repository.getGroupAccounts("contact.group.name.groups");
                final List<String> filteredList = new ArrayList<String>();
                int size = (accounts != null ? accounts.length : 0);
                for (int i = 0; i < size; ++i) {
                    // Accounts for which IdUtils.isNumber803 is true are left out of the list.
                    if (!IdUtils.isNumber803(accounts[i]))
                        filteredList.add(accounts[i]);
                }

                int[] letterCounts = repository.getGroupLetterCounts("contact.group.name.groups");
                final List<Character> loadedLetters = repository.getLetterList(letterCounts);

                ThreadHelper.postToMain(new Runnable() {
                    public void run() {
                        if (filteredList != null) {
                            groupSize = filteredList.size();
                            // names is replaced on the main thread, right before the
                            // notification.
                            names = filteredList.toArray(new String[filteredList.size()]);

                            ContactGroupAdapter.this.sectionLetters3 = loadedLetters;
                        }

                        // Calls the superclass notification directly, since this class's
                        // notifyDataSetChanged would start another reload.
                        ContactGroupAdapter.super.superNotifyDataSetChanged();
                        int count = (names != null ? names.length : 0);
                        // Reports the full list's size, even while search results are showing.
                        onDataLoaded(count);
                    }
                });
            }
        });
    }

    /**
     * Invalidation is handled as a full reload too.
     */
    @Override
    public void notifyDataSetInvalidated() {
        notifyDataSetChanged();
    }

    /**
     * A null image falls back to the av2 resource.
     */
    private void bindAvatar(final ContactViewHolder holder, Bitmap image) {
        if (image != null) {
            holder.avatarView.setImageBitmap(image);
        } else {
            holder.avatarView.setImageResource(R.drawable.av2);
        }
    }

    /**
     * Clicks are not handled by this adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the pinned header matched to the first visible row.
        if (view instanceof PinnedHeaderListView)  {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Preloading waits until scrolling stops, so no loads are queued while the list is still
        // moving.
        if (scrollState != SCROLL_STATE_IDLE)
            return;

        // preload contacts and thumbnails for about half a screen below the last visible row
        int firstVisible = view.getFirstVisiblePosition();
        int lastVisible = view.getLastVisiblePosition();
        final int fromIndex = lastVisible;
        // The range starts at the last visible row and extends about half the visible count; e.g.
        // first 10 and last 20 give fromIndex 20 and toIndex min(20 + 5 + 1, count) = 26, so rows
        // 20 to 25 are loaded.
        final int toIndex = Math.min(lastVisible +
                (Math.abs(lastVisible - firstVisible) / 2) + 1, getCount());

        executor.execute(new Runnable() {
            public void run() {
                try {
                    // Bounded by names.length as well as toIndex; the loaded values are discarded
                    // and any failure is logged and ignored.
                    for (int i = fromIndex; i < toIndex && i < names.length; ++i) {
                        String accountId = names[i];
                        repository.getContact(accountId);
                        repository.getRadiusThumb(accountId);
                    }
                } catch (Throwable e) {
                    Logger.infoWithThrowable("preload next items failed, ignore errors.", e);
                }
            }
        });
    }

    /**
     * Shuts down only the executor; work started through ThreadHelper is not affected.
     */
    public void clearTasks() {
        executor.shutdown();
    }

    /**
     * Per-row view references plus the name last bound, which async loads compare before writing
     * to the views.
     */
    public static class ContactViewHolder {
        public View itemView;
        public boolean dirty = false;
        public TextView nameView = null;

        public TextView extraView;
        public View divider = null;
        public TextView highlightView = null;
        public TextView subtitleView = null;

        public View groupHeader = null;
        public TextView indexView = null;
        public ImageView avatarView = null;
        public ImageView statusIcon = null;
        public TextView countView = null;

        public ImageView arrowView = null;
        public CheckBox checkBox = null;

        public String boundName = null;
        public ContactStore boundRepo = null;
        public ContactEntry boundEntry = null;
    }

    @Override
    public String getSectionTitle(int sectionId) {
        // Out-of-range ids, null letters and the space character all yield an empty title.
        if (sectionId < 0 || sectionId >= sectionLetters3.size())
            return "";

        Character sessionChar = sectionLetters3.get(sectionId);
        if (sessionChar == null || ' ' == sessionChar)
            return "";

        return String.valueOf(sessionChar);
    }

    public boolean isSearching() {
        return this.searching;
    }

    /**
     * An empty keyword cancels any pending search and leaves search mode at once; otherwise the
     * search is debounced. query is updated in both cases, so a task already running sees the
     * change when its result arrives.
     */
    public void search(String keyword) {
        boolean isEmpty = TextUtils.isEmpty(keyword);
        query = SearchIndex.normalize(keyword);
        if (!isEmpty) {
            if (searchTask == null) {
                searchTask = new Runnable() {
                    @Override
                    public void run() {
                        if (searcher == null || indexedNames != names) {
                            // The index is rebuilt whenever names was replaced since it was built.
                            String[] currentNames = names;
                            SearchIndex index = new SearchIndex();
                            index.updateContactIds(currentNames);
                            indexedNames = currentNames;
                            searcher = index;
                        }

                        // Snapshot compared with query once the result is back on the main thread.
                        final String currentQuery = query;
                        final LinkedHashMap<String, Integer> highlightMap =
                                searcher.searchContacts(currentQuery, 1, 2, 3, 4, 5, 6);

                        final List<String> results = new ArrayList<String>();
                        for (String key : highlightMap.keySet())
                            results.add(key);

                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The query was cleared while searching, so the results are
                                // dropped and search mode ends.
                                if (TextUtils.isEmpty(query)) {
                                    searching = false;

                                    if (searchResults != null)
                                        searchResults.clear();

                                    if (searchHighlights != null)
                                        searchHighlights.clear();

                                    superNotifyDataSetChanged();
                                } else if (query.equals(currentQuery)) {
                                    // Results, highlights and lastQuery are published together, so
                                    // rows bind against one consistent set.
                                    lastQuery = currentQuery;
                                    searchResults = results;
                                    searchHighlights = highlightMap;

                                    searching = true;
                                    superNotifyDataSetChanged();
                                } else {
                                    // the query changed while searching, run again with the new one
                                    ThreadHelper.getInternalHandler().post(searchTask);
                                }
                            }
                        });
                    }
                };
            }

            // debounce: search only once typing pauses for 300 ms
            ThreadHelper.getInternalHandler().removeCallbacks(searchTask);
            ThreadHelper.getInternalHandler().postDelayed(searchTask, 300);
        } else {
            // Cancels a pending debounced run, then leaves search mode immediately.
            ThreadHelper.getInternalHandler().removeCallbacks(searchTask);

            this.searching = false;
            if (searchResults != null)
                searchResults.clear();
            if (searchHighlights != null)
                searchHighlights.clear();
            superNotifyDataSetChanged();
        }
    }

    /**
     * Toggles membership, then triggers a full reload through notifyDataSetChanged, which also
     * rebinds the checkboxes.
     */
    public void toggleSelection(String accountId) {
        if (selectedNames.contains(accountId)) {
            selectedNames.remove(accountId);
        } else {
            selectedNames.add(accountId);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedNames.size();
    }

    /**
     * Ids are positions, so they change whenever the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
