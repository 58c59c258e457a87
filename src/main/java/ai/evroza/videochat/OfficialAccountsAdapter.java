/*
 * Shows the accounts of the subscription group as a lettered, indexed list whose names and avatars
 * load lazily. loadData fetches the account keys, per-letter counts, section letters and section
 * start rows on a background thread, then assigns them on the main thread and refreshes. getView
 * binds whatever the ContactStore already holds and starts background loads for a missing entry or
 * thumbnail. Each result is bound only if the row still shows the same key. When scrolling comes
 * to rest, upcoming contacts are fetched ahead of time. The SectionIndexer methods map rows to
 * letters through the section start list, and a click opens either a deep-link route or a profile.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalveno.cmp.PinnedHeaderListView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class OfficialAccountsAdapter extends AbstractListAdapter
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SectionIndexer, YCFastScroller.SectionTitleProvider {

    /**
     * Per-row state stored in the view's tag. key records which account the row currently shows,
     * and async callbacks compare against it before they bind.
     */
    public static class ContactViewHolder {
        public View rootView = null;
        public boolean bound = false;
        public TextView nameView = null;
        public RoundCornerView avatarView = null;
        public String key = null;
        public ContactStore store = null;
        public ContactEntry entry = null;
    }

    /**
     * Runs the thumbnail loads started by getView; cancelTasks shuts it down.
     */
    final TaskExecutor executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 0x2, 0, 0x1);

    /**
     * Public-account keys show a fixed string resource instead of the entry's masked display name.
     * A null entry clears the text, so a recycled row does not keep its previous name.
     */
    final private void bindName(ContactViewHolder holder, ContactEntry entry, int pos) {
        if(entry != null){
            String name = entry.account;
            if(ContactKeys.isPublicAccount(name)){
                name = AppContext.get().getString(R.string.aoi);
            }
            else {
                name = entry.getMaskedDisplayName();
            }
            holder.nameView.setText(name);


        }else{
            holder.nameView.setText(null);
        }
    }

    private void bindAvatar(
            ContactViewHolder holder,
            Bitmap image) {

        holder.avatarView.setBitmap(image);
    }

    /**
     * Acts only when scrolling becomes idle, and then fetches the contacts just past the visible
     * window on a background thread.
     */
    @Override
    public void onScrollStateChanged( AbsListView listView, int scrollState ) {
        if( scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
            return;
        }
        int first = Math.max(0, listView.getFirstVisiblePosition());
        int last = Math.max(0, listView.getLastVisiblePosition());
        // Fetching starts at the last visible row and covers half the visible span plus one,
        // capped at getCount. For example, first 10 and last 20 give start 20 and end min(26,
        // count), so rows 20 to 25 are fetched.
        final int start = last;
        final int end = (int)Math.min( (long)start + Math.abs( last - first ) / 2 + 1, (long)( this.getCount() ) );
        ThreadHelper.execute( new Runnable() {
            @Override
            public void run(){
                try{
                    // Also bounded by titles.length, because end comes from getCount, which in
                    // search mode counts search results instead of titles.
                    for( int x = start; x < end && x < titles.length; x ++ ) {
                        final String key = titles[x];
                        store.getContact(key);

                    }
                }
                catch( Throwable oops ) {
                    // A failure is logged and dropped; nothing here uses the fetched contacts.
                    Logger.infoWithThrowable("preload next items failed, ignore errors.", oops );
                }
            }
        } );
    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
        // Keeps the pinned section header in step with the first visible row.
        if( view instanceof PinnedHeaderListView ) {
            ( (PinnedHeaderListView)view ).configureHeaderView(firstVisibleItem);
        }
    }

    /**
     * Stops only the thumbnail executor; tasks started through ThreadHelper are not affected.
     */
    public void cancelTasks(){
        executor.shutdown();
    }

    /**
     * Account keys in row order. They stay null until loadData's main-thread post runs, and
     * getCount reports zero rows until then.
     */
    private String[] titles = null;
    boolean searchMode = false;
    private ArrayList<String> searchResults = new ArrayList<String>();
    /**
     * Maps an account key to the match index that highlightMatch receives when a name is
     * highlighted in search mode.
     */
    private Map<String, Integer> searchPositions = new HashMap<String, Integer>();
    private SearchIndex highlighter;
    private ContactStore store;
    private Context context;
    private ForegroundColorSpan highlightSpan;
    private String query;

    /**
     * Indexes titles by row directly, whatever the search mode.
     */
    public String getTitle(int pos){
        return titles[pos];
    }

    @Override
    public Object getItem(int i) {
        return getTitle(i);
    }

    /**
     * In search mode the row count follows searchResults; otherwise it follows titles. A missing
     * list counts as zero.
     */
    @Override
    public int getCount() {
        if (isSearchMode()) {
            return searchResults != null ? searchResults.size() : 0;
        }

        return titles != null ? titles.length : 0;
    }
    private LayoutInflater inflater;
    /**
     * loadData replaces this inflater with one built from AppContext's context.
     */
    public OfficialAccountsAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
        loadData();
    }
    public void loadData(){

        context = AppContext.get();
        inflater = LayoutInflater.from( context );

        highlightSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.cz));
        // The store is queried off the main thread. The four result fields are assigned together
        // in one main-thread post, so the main-thread methods that read them never see some
        // updated and others not.
        ThreadHelper.execute(
                new Runnable(){
                    @Override
                    public void run() {


                        final ContactStore store = ServiceLocator.getContactManager();
                        final String[] titles = store.getGroupAccounts("contact.group.name.subscription");
                        int[] letterCounts = store.getGroupLetterCounts("contact.group.name.subscription");
                        final List<Character> sectionLetters = store.getLetterSections(letterCounts);
                        final List<Integer> sectionPositions = sortPositions(store, letterCounts);
                        ThreadHelper.postToMain(new Runnable(){
                            @Override
                            public void run(){
                                OfficialAccountsAdapter.this.store = store;
                                OfficialAccountsAdapter.this.titles = titles;
                                OfficialAccountsAdapter.this.sectionLetters = sectionLetters;
                                OfficialAccountsAdapter.this.sectionPositions = sectionPositions;
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
        );
    }
    /**
     * Builds the section start rows from the per-letter counts. getSectionForPosition
     * binary-searches this list, so it must be in ascending order.
     */
    private List<Integer> sortPositions(ContactStore store, int[] counts){
        final List<Integer> rowIndexes = store.getLetterOffsets(counts);

        for( int x = 0; x < rowIndexes.size(); x ++ ){
            int temp = rowIndexes.remove(x);
            rowIndexes.add(x, temp);
        }
        return rowIndexes;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final String name = getTitle(position);
        if (view == null) {
            view = inflater.inflate(R.layout.ms, parent, false);
            view.setDrawingCacheEnabled(false);

        }
        // Creates a holder when the view has no tag or a tag of another type, so every view
        // returned carries a ContactViewHolder.
        if(view.getTag() == null || !(view.getTag() instanceof ContactViewHolder)){
            ContactViewHolder holder = new ContactViewHolder();
            holder.rootView = view;
            holder.nameView = (TextView) view.findViewById(R.id.amr);
            holder.avatarView = (RoundCornerView) view.findViewById(R.id.cn);
            view.setTag(holder);
        }
        final ContactViewHolder holder = (ContactViewHolder) view.getTag();
        // The holder is reset to the new key before any async work starts, so callbacks from the
        // row's earlier binding see a different key and bind nothing.
        holder.bound = false;
        holder.key = name;
        holder.store = store;
        holder.entry = null;
        // Both lookups may return null. Binding goes ahead at once with whatever is available, and
        // a null result starts a background load below.
        ContactEntry entry = store.getContactDirect(name);
        Bitmap bitmap = store.getCachedRadiusThumb(name);

        bindName(holder, entry, position);
        bindAvatar(holder, bitmap);
        final boolean needBitmap = bitmap == null;
        final boolean needEntry = (entry == null);
        // Entry loads run through ThreadHelper, while thumbnail loads use the adapter's own
        // executor.
        if (needEntry) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry loadedEntry = !needEntry ? null : store.getContact(name);

                    if (needEntry && loadedEntry != null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The row may have been recycled for another key while the load
                                // ran; the result is dropped in that case.
                                if (!name.equals(holder.key)) {
                                    return;
                                }
                                if (needEntry && loadedEntry != null) {
                                    bindName(holder, loadedEntry, position);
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
        //匹配的名字变色
        if(searchMode){
            // In search mode the name is rebuilt on a background thread. On the main thread it is
            // replaced by highlightMatch's styled text when searchPositions holds the account, and
            // by the plain display name otherwise.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry entry = store.getContact(name);
                    String displayName = "";
                    if(entry != null) {
                        if(ContactKeys.isPublicAccount(name)){
                            displayName = context.getString( R.string.aoi );
                        }else {
                            displayName = entry.getMaskedDisplayName();
                        }
                    }
                    // query is read when this task runs, not when getView was called.
                    final String queryKeyFinal = query;
                    final String nameFinal = displayName;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("mSearchMode:" + searchMode);
                            SpannableString formatedNameString = null;
                            if (searchPositions != null && highlighter != null) {
                                Integer index = searchPositions.get(entry.account);
                                if (index != null) {
                                    formatedNameString = highlighter.highlightMatch(context, entry, queryKeyFinal, index, highlightSpan);
                                }
                            }
                            if (formatedNameString != null) {
                                holder.nameView.setText(formatedNameString);
                                Logger.info("formated string:" + formatedNameString);
                            } else {
                                holder.nameView.setText(nameFinal);
                            }
                        }
                    });
                }
            });

        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads the key from the clicked row's holder and ignores rows that have no holder or key.
     * Public accounts dispatch a fixed deep-link route with position set to public_account; any
     * other key opens that account's profile.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Context context = parent.getContext();
        final ContactViewHolder holder = (ContactViewHolder)view.getTag();
        if( holder == null || TextUtils.isEmpty( holder.key ) ) {
            return;
        }
        if (ContactKeys.isPublicAccount(holder.key)) {
            final DeepLinkRouter route = DeepLinkRouter.parse("evbenex://ui/TBHRoot");
            if(route != null) {
                HashMap<String, String> modifierMap = new HashMap<String, String>();
                modifierMap.put("position", "public_account");
                route.dispatch((Activity) context, modifierMap);
            }
        } else {
            ProfileFragment.openProfile( ( (Activity)context ), holder.key, false, null, null, 1 );
        }
    }

    /**
     * Parallel lists: sectionLetters at index i is the letter whose rows begin at sectionPositions
     * at index i.
     */
    private List<Character> sectionLetters;
    private List<Integer> sectionPositions;

    /**
     * Returns an empty array until section positions are loaded, even if letters exist.
     */
    public Character[] getSectionLetters()
    {
        return ( sectionPositions == null || sectionPositions.size() == 0 ? new Character[0] : sectionLetters.toArray( new Character[sectionLetters.size()] ) );
    }

    @Override
    public Object[] getSections()
    {
        return getSectionLetters();
    }

    /**
     * Returns -1 before loading finishes or for a section outside the letter list.
     */
    @Override
    public int getPositionForSection( int section ) {
        if( sectionLetters == null || sectionLetters.size() == 0 ) {
            return -1;
        }
        if( section < 0 || section >= sectionLetters.size() ) {
            return -1;
        }
        return ( sectionPositions == null || sectionPositions.size() == 0 ? -1 : sectionPositions.get( section ) );
    }

    /**
     * Maps a row to the last section whose start is at or before it. Rows outside getCount return
     * -1.
     */
    @Override
    public int getSectionForPosition( int position ) {
        if( position < 0 || position >= this.getCount() ) {
            return -1;
        }
        if( sectionPositions == null || sectionPositions.size() == 0 ) {
            return -1;
        }
        final int x;
        final Integer[] offsets_fortable = sectionPositions.toArray( new Integer[sectionPositions.size()] );
        final int index = Arrays.binarySearch( offsets_fortable, position );
        if( index < 0 ) {
            // On a miss binarySearch returns minus the insertion point minus one, so this yields
            // the insertion point minus one. Starts [0,3,7] and row 5 give -3, which becomes
            // section 1.
            x = ( - index ) - 2;
        }
        else {
            x = index;
        }
        return x;
    }

    /**
     * A space letter, a null letter and an out-of-range section all give an empty title.
     */
    @Override
    public String getSectionTitle( int section )
    {
        if( section >= 0 && section < sectionLetters.size() )
        {
            Character title = sectionLetters.get( section );
            if( title != null && ' ' != title.charValue() )
            {
                return String.valueOf( title );
            }
        }
        return "";
    }

    public boolean isSearchMode(){
        return searchMode;
    }
}
