/*
 * Lists the user's group accounts with fast-scroll section letters and supports debounced name
 * search. The constructor builds loadTask and runs it through ThreadHelper. loadTask reads group
 * ids and section letters from the ContactStore, registers the adapter as a listener and posts to
 * the main thread to filter and install the ids. search schedules searchTask after 300 ms.
 * searchTask builds a SearchIndex from a snapshot of groupNames on first use and posts matches
 * back, retrying if the query changed meanwhile. setItems switches between groupNames and
 * searchResults according to searchMode. Change events of type 32 and code 3 trigger a refresh
 * debounced by 350 ms.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCFastScroller;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupSearchAdapter  extends HeaderFooterListAdapter 
        implements ContactEventListener, View.OnClickListener, YCFastScroller.SectionTitleProvider {
    /**
     * Passed to highlightName to colour the matched part of a name in search results.
     */
    private ForegroundColorSpan highlightSpan;
    /**
     * Written on the main thread and read by searchTask. Both sides synchronize on this list.
     */
    private ArrayList<String> groupNames = new ArrayList();
    /**
     * Replaced by the store's letter list on each load and indexed by getSectionTitle.
     */
    private List<Character> sectionLetters = new ArrayList();
    private Activity activity;
    private ContactStore contactManager;
    private Context context2;
    private LayoutInflater inflater;
    final TaskExecutor executor;
    /**
     * Set once from a bitmap drawable during the first load that finds ids. It is used for cells
     * whose thumbnail is not cached, and stays null until then.
     */
    private Bitmap defaultAvatar;
    private TextView emptyView;
    /**
     * Latest normalized key. searchTask compares it with the keyword it searched to discard stale
     * results.
     */
    private String query;

    private Runnable loadTask;
    private Runnable refreshTask;


    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, final int position) {
        GroupSearchAdapter.ContactViewHolder holder = (GroupSearchAdapter.ContactViewHolder)viewHolder;
        this.bindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return this.createContactHolder(parent, viewType);
    }

    public GroupSearchAdapter(ContactStore contactManager, Activity activity) {
        super(activity);
        this.executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 1);
        // A fixed instance, so onResult can remove a pending copy before reposting.
        this.refreshTask = new Runnable() {
            public void run() {
                GroupSearchAdapter.this.refresh();
            }
        };
        // Starting in normal mode with empty results makes the first load install groupNames.
        searchMode = false;
        searchResults = new ArrayList<String>();
        matchedIndexes = new HashMap<String, Integer>();
        this.activity = activity;
        this.context2 = activity.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context2);
        this.contactManager = contactManager;
        // Built once and reused by every refresh.
        this.loadTask = this.createLoadTask();
        this.highlightSpan = new ForegroundColorSpan(this.context2.getResources().getColor(R.color.cz));
        this.refresh();
    }

    public void refresh() {
        ThreadHelper.execute(this.loadTask);
    }

    private Runnable createLoadTask() {
        return new Runnable() {
            public void run() {
                // Runs through ThreadHelper.execute: reads ids, letter counts and letters, and
                // registers the adapter as a listener on every run. The UI-facing steps are posted
                // to the main thread.
                final String[] groupIds = contactManager.getGroupAccounts("contact.group.name.groups");
                final int[] indexes = contactManager.getGroupLetterCounts("contact.group.name.groups");
                final List letters = contactManager.getLetterList(indexes);
                contactManager.registerListener(GroupSearchAdapter.this, 32);
                Drawable drawable;
                final Bitmap placeholder;
                // Decodes the placeholder only when none exists yet, ids were returned, and the
                // drawable is a BitmapDrawable. Otherwise it stays null.
                if (GroupSearchAdapter.this.defaultAvatar == null && groupIds != null && groupIds.length > 0 && (drawable = activity.getResources().getDrawable(R.drawable.ajx)) != null && drawable instanceof BitmapDrawable) {
                    placeholder = ((BitmapDrawable)drawable).getBitmap();
                } else {
                    placeholder = null;
                }

                ThreadHelper.postToMain(new Runnable() {
                    public void run() {
                        if (GroupSearchAdapter.this.defaultAvatar == null && placeholder != null) {
                            GroupSearchAdapter.this.defaultAvatar = placeholder;
                        }

                        final ArrayList ids = new ArrayList();
                        if (groupIds != null && groupIds.length > 0) {
                            String[] idArray = groupIds;
                            int count = idArray.length;

                            for(int index = 0; index < count; ++index) {
                                String id = idArray[index];
                                Logger.info("dev:--- " + id);
                                // Ids for which IdUtils.isNumber803 returns true are left out of
                                // the list.
                                if (!IdUtils.isNumber803(id)) {
                                    ids.add(id);
                                }
                            }
                        }

                        synchronized (groupNames) {
                            groupNames.clear();
                            groupNames.addAll(ids);
                        }
                        // A null or empty letter list clears the sections instead of keeping stale
                        // ones.
                        if (letters != null && letters.size() > 0) {
                            sectionLetters = letters;
                        } else {
                            sectionLetters.clear();
                        }

                                // In search mode, groupNames is still updated but the displayed
                                // search results are kept.
                                if(!isSearchMode()){
                                    setItems(groupNames);
                                }
                        notifyDataSetChanged();
                    }
                });
            }
        };
    }

    public boolean isSearchMode() {
        return this.searchMode;
    }

    /**
     * Counts search results in search mode and all group ids otherwise.
     */
    public int visibleCount() {
        int count;
        if(this.isSearchMode()) {
            count = this.searchResults.size();
        } else {
            count = this.groupNames.size();
        }

        if(count < 0) {
            count = 0;
        }

        return count;
    }

    /**
     * Example: a 25-character name becomes its first 20 characters plus "...", which is 23
     * characters. A name of exactly 20 characters is returned unchanged. The name must be
     * non-null.
     */
    private String truncateName(String name) {
        int maxLength = 20;
        String result = null;
        if(name.length() > maxLength) {
            result = name.substring(0, maxLength) + "...";
        } else {
            result = name;
        }

        return result;
    }

    public GroupSearchAdapter.ContactViewHolder createContactHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.m8, parent, false);
        GroupSearchAdapter.ContactViewHolder holder = new GroupSearchAdapter.ContactViewHolder(view);
        return holder;
    }

    /**
     * Fills the row from the cached entry and thumbnail. Missing data is fetched in the
     * background, and results are applied only while holder.contactId still equals this id.
     */
    public void bindViewHolder(final GroupSearchAdapter.ContactViewHolder holder, final int position) {
        holder.itemView.setOnClickListener(this);
        final String contactId = (String) this.getItems().get(position);
        holder.contactId = contactId;
        ContactEntry entry = this.contactManager.getContactDirect(contactId);
        Bitmap bitmap = this.contactManager.getCachedRadiusThumb(contactId);
        if(entry != null) {
            holder.nameText.setText(this.truncateName(entry.getName()));
        } else {
            holder.nameText.setText((CharSequence)null);
        }

        if(bitmap == null) {
            holder.avatar.setImageBitmap(this.defaultAvatar);
        } else {
            holder.avatar.setImageBitmap(bitmap);
        }

        if(entry != null) {
            // The badge icon comes from the certification level and is shown only when the level
            // is above 0.
            holder.badge.setImageResource(ArrayUtils.getOnlineIcon(entry.certified));
            holder.badge.setVisibility(entry.certified > 0?View.VISIBLE:View.GONE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        boolean needsAvatar = false;
        boolean nameMissing = false;
        if(bitmap == null) {
            needsAvatar = true;
        }

        if(entry == null || TextUtils.isEmpty(entry.getName())) {
            nameMissing = true;
        }

        // Fetches the full contact and falls back to getContactDisplayNames for the name. With no
        // contact, the level is -1, which hides the badge.
        if(nameMissing) {
            final boolean updateName = nameMissing;
            ThreadHelper.execute(new Runnable() {
                public void run() {
                    ContactEntry contact = GroupSearchAdapter.this.contactManager.getContact(contactId);
                    String name = "";
                    if(contact != null) {
                        name = contact.getName();
                    }

                    if(TextUtils.isEmpty(name)) {
                        name = ArrayUtils.getContactDisplayNames(contactId);
                    }

                    int certified = contact == null?-1:contact.certified;
                    final String displayName = name;
                    final int badgeLevel = certified;
                    ThreadHelper.postToMain(new Runnable() {
                        public void run() {
                            if(contactId.equals(holder.contactId)) {
                                if(updateName && !TextUtils.isEmpty(displayName)) {
                                    holder.nameText.setText(truncateName(displayName));
                                }

                                holder.badge.setImageResource(ArrayUtils.getOnlineIcon(badgeLevel));
                                holder.badge.setVisibility(badgeLevel > 0?View.VISIBLE:View.GONE);
                            }
                        }
                    });
                }
            });
        }

        // The thumbnail is loaded on the executor and posted only when non-null.
        if(needsAvatar) {
            final boolean loadAvatar = needsAvatar;
            this.executor.execute(new Runnable() {
                public void run() {
                    Bitmap loaded = null;
                    if(loadAvatar) {
                        loaded = GroupSearchAdapter.this.contactManager.getRadiusThumb(contactId);
                    }

                    if(loadAvatar && loaded != null) {
                        final Bitmap thumb = loaded;
                        ThreadHelper.postToMain(new Runnable() {
                            public void run() {
                                if(contactId.equals(holder.contactId)) {
                                    if(loadAvatar && thumb != null) {
                                        holder.avatar.setImageBitmap(thumb);
                                    }

                                }
                            }
                        });
                    }

                }
            });
        }

        // In search mode, a second lookup re-renders the name with the match highlighted. It uses
        // the keyword and match index recorded by the last applied search, keyed by the entry's
        // account. Without an index, the plain name is set.
        if(searchMode){
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry entry = contactManager.getContact(contactId);
                    String name = "";
                    if (entry != null) {
                        name = entry.getName();
                    }
                    final String bn=name;

                    final String query = searchKeyword;

                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("mSearchMode:"+searchMode);
                            if (!contactId.equals(holder.contactId)) {
                                return;
                            }
                            SpannableString form = null;
                            if (entry != null && matchedIndexes != null && searchEngine != null) {
                                Integer charIndexContainer = matchedIndexes
                                        .get(entry.account);
                                if (charIndexContainer != null) {
                                    int charIndex = charIndexContainer.intValue();
                                    form = searchEngine.highlightName(context2, entry, query,
                                            charIndex, highlightSpan);
                                }
                            }
                            if (form != null) {
                                holder.nameText.setText(form);
                                Logger.info("formated string:" + form);
                            } else {
                                holder.nameText.setText(bn);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Inflates a header with the default empty text and keeps the text view so setEmptyText can
     * change it later. It is skipped once the activity is finishing.
     */
    public void showEmptyView(ViewGroup viewGroup) {
        if(activity != null && !activity.isFinishing()) {
            View view = LayoutInflater.from(this.activity).inflate(R.layout.qm, viewGroup, false);
            this.emptyView = (TextView)view.findViewById(R.id.ak8);
            this.emptyView.setText(R.string.b3k);
            this.setHeader(view);
        }
    }

    /**
     * The holder set itself as the view's tag in its constructor. The click opens the conversation
     * for that contact id.
     */
    @Override
    public void onClick(View view) {
        GroupSearchAdapter.ContactViewHolder holder = (GroupSearchAdapter.ContactViewHolder)view.getTag();
        String contactId = holder.contactId;
        ConversationActivity.openConversation(this.activity, contactId);
    }

    /**
     * Out-of-range positions and space letters give an empty title. Example: position 5 with 3
     * letters returns "".
     */
    @Override
    public String getSectionTitle(int position) {
        String title = "";
        if(position >= 0 && position < this.sectionLetters.size()) {
            Character letter = this.sectionLetters.get(position);
            if(letter != null && ' ' != letter.charValue()) {
                title = String.valueOf(letter);
            }
        }

        return title;
    }

    /**
     * Stops the thumbnail executor.
     */
    public void cancelPending() {
        this.executor.shutdown();
    }

    @Override
    public void onHeaderRefresh() {
    }

    /**
     * Only type 32 with code 3 and non-null ids is handled. Removing then reposting collapses
     * bursts of events into one refresh, 350 ms after the last.
     */
    @Override
    public void onResult(int type, int code, final String[] ids) {
        if(type == 32 && code == 3 && ids != null) {
            ThreadHelper.getInternalHandler().removeCallbacks(this.refreshTask);
            ThreadHelper.getInternalHandler().postDelayed(this.refreshTask, 350L);
        }

    }

    private SearchIndex searchEngine;
    private String searchKeyword;
    private Runnable searchTask;

    /**
     * An empty key cancels any pending search and shows the full list at once. A non-empty key is
     * debounced by 300 ms. query is updated in both cases.
     */
    public void search(String key) {
        final boolean empty = TextUtils.isEmpty(key);

        query = SearchIndex.normalize(key);
        if (!empty) {
            if (searchTask == null) {
                // Created on first use and reused afterwards. It reads query from the field when
                // it runs, so it always searches the latest key.
                searchTask = new Runnable() {
                    @Override
                    public void run() {
                        // The index is built only when none exists, from a snapshot of groupNames
                        // taken under its lock.
                        if(searchEngine==null) {
                            searchEngine = new SearchIndex();
                            String[] cids;
                            synchronized (groupNames) {
                                cids = groupNames.toArray(new String[]{});
                            }
                            searchEngine.updateContactIds(cids);
                        }
                        final String keyword = query;
                        final LinkedHashMap<String, Integer> matches = searchEngine.searchContacts(keyword
                                , 1, 2, 3, 4, 5, 6);
                        final ArrayList<String> matchedIds = new ArrayList<String>();
                        Set<String> keys = matches.keySet();
                        // Keys of the LinkedHashMap keep its iteration order, so matchedIds
                        // follows the order returned by searchContacts.
                        for (String id : keys) {
                            matchedIds.add(id);
                        }

                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // If the key was cleared meanwhile, the full list returns. If the
                                // key is unchanged, the results apply. Otherwise the task runs
                                // again for the newer key; for example, a search for "ab"
                                // finishing after the user typed "abc" is discarded and repeated.
                                if (TextUtils.isEmpty(query)) {
                                    showNormalList();
                                } else if (query.equals(keyword)) {
                                    searchKeyword = keyword;
                                    searchResults = matchedIds;
                                    matchedIndexes = matches;

                                    showSearchResults();
                                } else {
                                    ThreadHelper.getInternalHandler().post(searchTask);
                                }
                            }
                        });
                    }
                };
            }
            ThreadHelper.getInternalHandler().removeCallbacks(searchTask);
            ThreadHelper.getInternalHandler().postDelayed(searchTask, 300);
        } else {
            ThreadHelper.getInternalHandler().removeCallbacks(searchTask);
            showNormalList();
        }
    }

    /**
     * Clears the result list and match map in place, then shows every group again.
     */
    void showNormalList() {
        searchMode = false;
        if (searchResults != null) {
            searchResults.clear();
        }
        if (matchedIndexes != null) {
            matchedIndexes.clear();
        }
                setItems(groupNames);
        notifyDataSetChanged();
    }

    void showSearchResults() {
        searchMode = true;

                setItems(searchResults);
        notifyDataSetChanged();
    }

    boolean searchMode;
    private ArrayList<String> searchResults;
    private Map<String, Integer> matchedIndexes;

    /**
     * Opens contact selection in group-creation mode and expects a result with request code 256.
     */
    public static void openCreateGroup(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("evbenex.extra_from", 256);
        bundle.putBoolean("evbenex.extra_aim_create_group", true);
        bundle.putInt("present_flags", 2);
        Class fragmentClass = ContactSelectFragment.class;
        DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, fragmentClass, bundle, 256, 1);
    }

    /**
     * Does nothing until showEmptyView has created the text view.
     */
    public void setEmptyText(String text) {
        if(emptyView != null) {
            emptyView.setText(text);
        }

    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        public String contactId;
        public ImageView avatar;
        public ImageView badge;
        public TextView nameText;
        public View itemView;

        public ContactViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.avatar = (ImageView)view.findViewById(R.id.cn);
            this.badge = (ImageView)view.findViewById(R.id.a0m);
            this.nameText = (TextView)view.findViewById(R.id.amr);
            // Tagging the view with its holder lets onClick find the contact id.
            view.setTag(this);
        }
    }
}
