/*
 * Shows a searchable, sorted country list and returns the chosen country's code, call prefix and
 * name to the host activity as an OK result. loadCountries resolves a country code on a background
 * thread, sorts the list so that country comes first, and then builds the adapter on the main
 * thread and removes the loading views. Typed text is stored in searchText. After a 500 ms pause,
 * filterTask scans allCountries on the internal handler and posts the matches and highlight
 * settings back to the adapter. The adapter inserts two header rows while the search box is empty,
 * and onItemClick ignores them.
 */
package ai.evroza.videochat;

import android.support.v4.view.ViewCompat;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.LinearGifView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CountryPickerFragment extends BaseContainerFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ViewGroup container;
    private TextView emptyView;
    private View loadingView;
    private LinearGifView loadingGif;
    private YCListView listView;
    private YCFastScroller scroller;
    private CountryAdapter adapter;
    /**
     * Stays null until loadCountries posts its sorted result. filterTask does nothing while it is
     * null or empty, and filterCountries restores it when the search box is cleared.
     */
    private List<AlarmOptionTable.Option> allCountries = null;
    /**
     * Shows or hides the empty view whenever the adapter's rows change. It is registered in
     * loadCountries and unregistered in onDestroyView.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshEmptyView();
        }

        @Override
        public void onInvalidated() {
            refreshEmptyView();
        }

        void refreshEmptyView() {
            // The check is posted to the main thread and skipped once the activity is finishing,
            // so it never touches views of a screen that is being torn down.
            ThreadHelper.postToMain(new Runnable() {
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        if (adapter != null) {
                            if (adapter.getCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            });
        }
    };

    private EditText searchInput;

    /**
     * Holds the latest raw search text. filterCountries writes it; filterTask and loadCountries
     * read it, the latter to decide whether to start with the full list.
     */
    private String searchText = null;

    /**
     * Runs on the internal handler. filterCountries removes any pending copy before posting a new
     * one with a 500 ms delay, so only the last edit of a quick burst triggers a scan.
     */
    private Runnable filterTask = new Runnable() {
        public void run() {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Reads the field once so the whole scan uses one value even if the user keeps typing
            // meanwhile.
            final String text = searchText;
            if (TextUtils.isEmpty(text) || text.equals("+")) {
                return;
            }
            if (allCountries == null || allCountries.isEmpty()) {
                return;
            }
            final String lower = text.toLowerCase(Locale.getDefault());

            // digits (optionally led by '+') search the call prefix, anything else the names
            final boolean isNumeric = Pattern.matches("[+]?[0-9]+", lower);
            // Example: "+44" and "44" both match the pattern and are searched inside each entry's
            // extra, the string onItemClick returns as the call prefix. "ger" is not numeric, so
            // it is matched against the lowercased title and then the subtitle.
            final List<AlarmOptionTable.Option> matches = new LinkedList<>();
            final int count = allCountries.size();
            for (int i = 0; i < count; ++i) {
                AlarmOptionTable.Option elem = allCountries.get(i);
                if (isNumeric) {
                    if (elem.extra.contains(lower)) {
                        matches.add(elem);
                    }
                } else {
                    if (elem.title.toLowerCase(Locale.getDefault()).contains(lower)) {
                        matches.add(elem);
                    } else if (elem.subtitle.toLowerCase(Locale.getDefault()).contains(lower)) {
                        matches.add(elem);
                    }
                }
            }

            // The matches list is built fresh on each run, so handing it to the main thread shares
            // nothing with later scans.
            ThreadHelper.postToMain(new Runnable() {
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // The highlight is set before setCountries because setCountries calls
                    // notifyDataSetChanged, and the redrawn rows must read the new query.
                    adapter.setHighlight(isNumeric, lower);
                    adapter.setCountries(matches);
                }
            });
        }
    };

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects an arguments bundle. Its optional country code decides which country is sorted
        // to the top.
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.lr, container, false);
        this.container = (ViewGroup) root.findViewById(R.id.age);

        // The toolbar and its search field are set up before loading starts, so text typed early
        // is already recorded in searchText by the time the list arrives.
        initToolbar();

        emptyView = (TextView) root.findViewById(R.id.afm);
        loadingView = root.findViewById(R.id.aeb);
        loadingGif = (LinearGifView) root.findViewById(R.id.ae8);
        listView = (YCListView) root.findViewById(R.id.afl);
        listView.setOnItemClickListener(this);


        String initialCode = args.getString("extra_int_country_code");
        // The application context is passed because it is used on a background thread that can
        // outlive this fragment.
        loadCountries(activity.getApplicationContext(), initialCode);



        return root;
    }

    private void initToolbar() {
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        searchInput = (EditText) LayoutInflater.from(activity).inflate(R.layout.ki, titleBar, false);
        // Both callbacks call filterCountries for the same edit. The second call removes the task
        // the first one posted, so one scan results.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCountries(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterCountries(s.toString());
            }
        });
        titleBar.setFocusable(true);
        titleBar.setFocusableInTouchMode(true);
        searchInput.setBackgroundColor(activity.getResources().getColor(R.color.hr));

        titleBar.addView(searchInput);

        titleBar.setBackgroundColor(getResources().getColor(R.color.hs));
        ViewCompat.setElevation(titleBar, 0f);
        ViewCompat.setElevation(appBarLayout, 0f);
        setStatusBarColorRes(R.color.gx);

    }

    /**
     * The code falls back from the argument, to the device country code, to the default locale's
     * country. Example: no argument, an empty device code and an en_US locale give "US".
     */
    private void loadCountries(final Context ctx, String initCode) {
        final String code = initCode;
        new PriorityThread(new Runnable() {
            public void run() {
                String tmpCode = code;
                if (TextUtils.isEmpty(tmpCode)) {
                    tmpCode = BuildChecker.getDeviceCountryCode();
                }
                if (TextUtils.isEmpty(tmpCode)) {
                    tmpCode = Locale.getDefault().getCountry().toUpperCase(Locale.US);
                }
                final String countryCode = tmpCode;
                // Loading and collation-sorting happen here, off the main thread.
                final List<AlarmOptionTable.Option> list = buildCountryList(ctx, countryCode);
                ThreadHelper.postToMain(new Runnable() {
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Drops any filterTask queued before the list existed. If a search is
                        // pending, it is posted again below against the new list.
                        ThreadHelper.getInternalHandler().removeCallbacks(filterTask);

                        allCountries = list;
                        // If the user typed something other than "+" while loading, the adapter
                        // starts with no rows, no headers and no section index, and filterTask is
                        // posted right away without the 500 ms delay.
                        boolean needShowEntireList = TextUtils.isEmpty(searchText) || "+".equals(searchText);
                        adapter = new CountryAdapter(activity, needShowEntireList ? list : null, countryCode);
                        adapter.registerDataSetObserver(observer);
                        listView.setAdapter(adapter);
                        // The fast scroller is attached only once an adapter exists.
                        // filterCountries checks for it before doing any filtering.
                        scroller = (YCFastScroller) container.findViewById(R.id.ayb);
                        scroller.setListView(listView);
                        scroller.setVisibility(View.VISIBLE);
                        // The list is now shown, so the loading animation and its view are
                        // released.
                        releaseViews();

                        if (!needShowEntireList) {
                            ThreadHelper.getInternalHandler().post(filterTask);
                        }

                        ThreadHelper.postToMainDelayed(new Runnable() {
                            public void run() {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                emptyView.setText(R.string.lx);
                            }
                        }, 200);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the observer from posting empty-view updates after the views are
        // gone.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        super.onDestroyView();

        // releaseViews nulls each field it releases, so this call is a no-op if loadCountries
        // already released them.
        releaseViews();
    }

    /**
     * Pauses and frees the loading animation and detaches the loading view from the container.
     * Nulling the fields makes repeat calls do nothing.
     */
    void releaseViews() {
        if (loadingGif != null) {
            loadingGif.setPaused(true);
            loadingGif.releaseBitmaps();
            loadingGif = null;
        }
        if (loadingView != null) {
            if (container != null) {
                container.removeView(loadingView);
            }
            loadingView = null;
        }

    }

    @Override
    public void onClick(View v) {
        presentDefault();
    }

    /**
     * Sorts the entries from AlarmOptionTable.loadAll with a collator for the resources' locale.
     * Example: with code "FR", the entry whose code is "FR" goes first and the rest follow in
     * collated title order; with an empty code, the list is sorted purely by title.
     */
    public static List<AlarmOptionTable.Option> buildCountryList(Context ctx, String countryCode) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        List<AlarmOptionTable.Option> entries = AlarmOptionTable.loadAll(ctx);
        final boolean emptyCode = TextUtils.isEmpty(countryCode);
        final String code = countryCode;
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(entries, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return compareEntries((AlarmOptionTable.Option) obj1, (AlarmOptionTable.Option) obj2);
            }

            // the entry matching the given code goes first, the rest by name
            public int compareEntries(AlarmOptionTable.Option obj1, AlarmOptionTable.Option obj2) {
                if (emptyCode) {
                    return collator.compare(obj1.title, obj2.title);
                } else {
                    if (obj1.code.equals(code)) {
                        return -1;
                    } else if (obj2.code.equals(code)) {
                        return 1;
                    } else {
                        return collator.compare(obj1.title, obj2.title);
                    }
                }
            }
        });
        return entries;
    }

    /**
     * Reads the live text of the search field, not searchText. The adapter uses it to decide
     * whether to add header rows.
     */
    private boolean isSearchEmpty() {
        return searchInput == null || TextUtils.isEmpty(searchInput.getText().toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the list shows its headers, rows 0 and 2 are headers and are not selectable.
        if (adapter != null && adapter.hasHeaders && (position == 0 || position == 2)) {
            return;
        }
        // The holder's country is set in getView on every bind, so it always refers to the row
        // that was tapped.
        Object obj = view.getTag();
        if (!(obj instanceof ViewHolder)) {
            return;
        }
        ViewHolder holder = (ViewHolder) obj;
        Intent result = new Intent();
        result.putExtra("extra_int_country_code", holder.country.code);
        result.putExtra("extra_string_country_call_prefix", holder.country.extra);
        result.putExtra("extra_string_country_name", holder.country.title);
        // The result is set on the host activity before the screen is closed, so the caller
        // receives the three extras with RESULT_OK.
        activity.setResult(Activity.RESULT_OK, result);
        presentDefault();
    }

    public void filterCountries(String filterText) {
        this.searchText = filterText.toString();

        // Before loading finishes, only searchText is recorded; loadCountries applies it once the
        // adapter exists.
        if (adapter == null || scroller == null) {
            return;
        }

        // Clearing the box restores the full list at once, without the delay. The list gets
        // headers because the field is now empty.
        if (TextUtils.isEmpty(searchText)) {
            adapter.setHighlight(false, null);
            adapter.setCountries(allCountries);
            scroller.setVisibility(View.VISIBLE);
            return;
        }

        // The scroller is hidden during a search because the section titles were built once, by
        // position, from the full list and do not line up with filtered rows.
        scroller.setVisibility(View.GONE);
        ThreadHelper.getInternalHandler().removeCallbacks(filterTask);
        ThreadHelper.getInternalHandler().postDelayed(filterTask, 500);
    }

    /**
     * Hides the keyboard on exit. Any exception from that is ignored so that closing the screen
     * still goes ahead.
     */
    @Override
    public void presentDefault() {
        super.presentDefault();
        try {
            KeyboardUtil.hideKeyboard(searchInput);
        } catch (Exception e) {
        }
    }

    @Override
    public String getPageName() {
        return "regCountryCode";
    }

    /**
     * One holder is tagged onto each row view. Header views carry a holder with only nameView set.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView codeView;

        public AlarmOptionTable.Option country;

        private ViewHolder() {
        }
    }

    @SuppressLint("InflateParams")
    class CountryAdapter extends BaseAdapter implements YCFastScroller.SectionTitleProvider {
        private ForegroundColorSpan highlightSpan;
        private Context context;
        private LayoutInflater inflater = null;
        /**
         * These are the rows currently shown, including the two header placeholders while
         * hasHeaders is true.
         */
        private List<AlarmOptionTable.Option> countries = new LinkedList<AlarmOptionTable.Option>();
        private String searchKey = null;
        private boolean matchByCode = false;
        private String query = null;
        /**
         * Holds one section title per row position, built only from the list given to the
         * constructor.
         */
        private List<String> sectionLetters = new ArrayList<>();
        /**
         * Is true only while countries contains the header placeholders at positions 0 and 2.
         * getItemViewType and onItemClick rely on it.
         */
        private boolean hasHeaders = false;

        @Override
        public Object getItem(int position) {
            return getCountryAt(position);
        }

        /**
         * The null list that loadCountries passes during a pending search leaves the rows empty,
         * with no headers and no sections.
         */
        public CountryAdapter(Context ctx, List<AlarmOptionTable.Option> countries, String defaultSearchKey) {
            context = ctx.getApplicationContext();
            if (countries != null && !countries.isEmpty()) {
                this.countries.addAll(countries);
                addHeaderItems();
            }
            buildSectionIndex(countries);
            searchKey = defaultSearchKey;
            highlightSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.cz));
        }

        /**
         * Inserting at 0 shifts the first real entry to 1, so the second header lands after it.
         * Example: [FR, AT, BE] becomes [header, FR, header, AT, BE]. This needs at least one
         * entry, which both callers check. The placeholder titles are never shown, because getView
         * uses string resources for header rows.
         */
        private void addHeaderItems() {
            AlarmOptionTable.Option currentLocation = new AlarmOptionTable.Option();
            currentLocation.title = "current_location_title";
            this.countries.add(0, currentLocation);
            AlarmOptionTable.Option conutryRegion = new AlarmOptionTable.Option();
            conutryRegion.title = "conutry_region_title";
            this.countries.add(2, conutryRegion);
            hasHeaders = true;
        }

        /**
         * Example: the sorted list [FR, AT, BE] yields ["#", "#", "#", "A", "B"], matching rows
         * [header, FR, header, AT, BE]. The loop starts at 1 because the three "#" entries already
         * cover both headers and the first entry.
         */
        private void buildSectionIndex(List<AlarmOptionTable.Option> countryList) {
            if (countryList == null) {
                return;
            }
            CharConverter converter = CharConverter.getInstance(AppContext.get());
            // the two header rows and the first entry share the "#" section
            sectionLetters.add("#");
            sectionLetters.add("#");
            sectionLetters.add("#");
            for (int i = 1; i < countryList.size(); i++) {
                char sectionId;
                // When the converter accepts the title's first character, the subtitle's first
                // character is used as the section instead.
                if (converter.isConvertible(countryList.get(i).title.charAt(0))) {
                    sectionId = countryList.get(i).subtitle.charAt(0);
                } else {
                    sectionId = countryList.get(i).title.substring(0, 1).charAt(0);
                }
                sectionLetters.add(String.valueOf(sectionId).toUpperCase());
            }
        }

        @Override
        public String getSectionTitle(int position) {
            // Positions outside the index, including rows of a filtered list longer than it, get
            // an empty title.
            if (position < 0 || position >= sectionLetters.size()) {
                return "";
            }
            return sectionLetters.get(position);
        }

        public void setHighlight(boolean matchCode, String query) {
            this.matchByCode = matchCode;
            this.query = query;
        }

        /**
         * Replaces all rows. Headers are added only when the search field is empty. A null or
         * empty list leaves zero rows, which makes the observer show the empty view.
         */
        public void setCountries(List<AlarmOptionTable.Option> countries) {
            this.countries.clear();
            hasHeaders = false;
            if (countries != null && !countries.isEmpty()) {
                this.countries.addAll(countries);
                if (isSearchEmpty()) {
                    addHeaderItems();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return countries == null ? 0 : countries.size();
        }

        /**
         * Out-of-range positions get a new empty Option instead of an exception.
         */
        public AlarmOptionTable.Option getCountryAt(int position) {
            if (countries.size() > position && position >= 0) {
                return countries.get(position);
            }
            return new AlarmOptionTable.Option();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Follows whether the current rows include the two headers.
            if (hasHeaders) {
                if (position == 0 || position == 2) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            AlarmOptionTable.Option entry;
            int viewType = getItemViewType(position);
            // New views are inflated and given a holder according to their type. Recycled views
            // keep the holder in their tag.
            if (convertView == null) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }
                if (viewType == 0) {
                    view = inflater.inflate(R.layout.mv, parent, false);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.amr);
                    holder.codeView = (TextView) view.findViewById(R.id.ak_);
                    holder.codeView.setTextColor(context.getResources().getColor(R.color.fy));
                    holder.codeView.setVisibility(View.VISIBLE);
                    view.setTag(holder);
                } else {
                    view = inflater.inflate(R.layout.mw, parent, false);
                    // Header views are disabled and styled differently. Their taps are also
                    // ignored in onItemClick.
                    view.setEnabled(false);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.amr);
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.fy));
                    holder.nameView.setTypeface(null, Typeface.BOLD);
                    view.setBackgroundColor(context.getResources().getColor(R.color.hr));
                    view.setTag(holder);
                }
            } else {
                view = convertView;
            }

            entry = getCountryAt(position);
            holder = (ViewHolder) view.getTag();
            holder.country = entry;

            // Header text depends on position: row 0 and row 2 each get their own string resource.
            if (viewType == 1) {
                holder.nameView.setText(
                        position == 0 ? R.string.hh : R.string.hg);
                holder.nameView.setVisibility(View.VISIBLE);
                return view;
            }

            if (entry != null) {
                if (TextUtils.isEmpty(query)) {
                    holder.nameView.setText(entry.title);
                    holder.nameView.setVisibility(View.VISIBLE);
                    if (holder.codeView != null) {
                        holder.codeView.setText(entry.extra);
                    }
                } else {
                    if (matchByCode) {
                        if (holder.codeView != null) {
                            // Example: query "+44" on extra "+44" gives index 0, so the span
                            // covers characters 0 to 3 of the prefix.
                            int startIdx = entry.extra.indexOf(query);
                            if (startIdx >= 0) {
                                SpannableString str = new SpannableString(entry.extra);
                                str.setSpan(highlightSpan, startIdx, startIdx + query.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                holder.codeView.setText(str);
                            } else {
                                holder.codeView.setText(entry.extra);
                            }
                        }
                        holder.nameView.setText(entry.title);
                    } else {
                        // The match is searched in the lowercased title but the span is placed on
                        // the original title. For example, "man" in "Germany" spans 3 to 6.
                        // Entries that matched only on the subtitle get no highlight.
                        int startIdx = entry.title.toLowerCase(Locale.getDefault()).indexOf(query);
                        if (startIdx >= 0) {
                            SpannableString str = new SpannableString(entry.title);
                            str.setSpan(highlightSpan, startIdx, startIdx + query.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.nameView.setText(str);
                        } else {
                            holder.nameView.setText(entry.title);
                        }
                        if (holder.codeView != null) {
                            holder.codeView.setText(entry.extra);
                        }
                    }
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
