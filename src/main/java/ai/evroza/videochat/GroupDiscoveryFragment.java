/*
 * Shows the groups and banners of one discovery tab and keeps them paged. onCreateView reads the
 * tab id from the arguments, takes that tab's cached data from the parent
 * GroupDiscoveryTabsFragment, and builds the list, the banner header and the empty view from it.
 * Swipe-to-refresh runs loadFirstPage and load-more runs loadNextPage. Both call GroupApi in the
 * background through the TaskRunner, update tabEntry and the counters pageIndex, loadedCount and
 * totalCount, then post reloadContent to the UI, which strips the header and footer and runs
 * updateView again. The counters decide when load-more stops and when the "no more" footer
 * appears.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.library.entry.GroupDiscoveryBannerEntry;
import com.dalveno.library.entry.GroupDiscoveryListEntry;
import com.dalveno.library.entry.GroupDiscoveryTabEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.groupdiscovery.Banner;
import com.dalveno.ui.groupdiscovery.SwipeRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one discovery tab: a banner header over a paged list of groups. The tab is chosen by the
 * "_id" argument. Data first comes from the parent GroupDiscoveryTabsFragment and is later replaced
 * by GroupApi results on refresh or load-more.
 */
public class GroupDiscoveryFragment extends Fragment
    implements PageSelectListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, SwipeRefreshView.OnLoadMoreListener
{
    private static final String LOG_TAG = "fjl";

    private String groupId;
    private GroupDiscoveryTabEntry tabEntry;

    /**
     * Paging counters taken from the server's list entry. loadedCount is how many group rows have
     * been fetched so far, totalCount is the server's total, and pageIndex is the page number of
     * the last fetched page. loadNextPage asks for pageIndex + 1 and stops once loadedCount
     * reaches totalCount.
     */
    private int loadedCount = 0;
    private int totalCount = 0;
    private int pageIndex = 0;
    /**
     * Rows per request, sent as a string to GroupApi for both first and next pages.
     */
    private int pageSize = 10;

    private Context         context;
    /**
     * worker runs the image loads, since it is handed to the list adapter and to
     * BannerImageLoader. executor runs the API calls in the background and posts results back with
     * postToUi.
     */
    private WorkerPool      worker;
    private TaskRunner      executor;

    private FrameLayout     emptyView;
    private SwipeRefreshView refreshLayout;
    private ListView        listView;
    private Banner          banner;
    private View            footerView;
    private GroupDiscoveryListAdapter adapter;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.du, container, false);
        // Cleared so that updateView builds a fresh adapter for this new view instead of feeding
        // items to one bound to an older list.
        adapter = null;

        // Order matters: initData fills tabEntry and the counters, initViews finds the views, and
        // only then can updateView bind data to them. Passing true lets it show the empty state
        // when the parent had no data for this tab.
        initData();
        initViews(view);
        bindListeners();
        updateView(true, false);

        return view;
    }

    private void initData() {
        Bundle arg = getArguments();
        // groupId must be set before findTabEntry runs, because that method compares against the
        // field, not its argument.
        groupId = arg.getString("_id");
        tabEntry = findTabEntry(groupId);

        worker = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
        executor = new TaskRunner(this);

        if (tabEntry != null) {
            GroupDiscoveryListEntry entry = tabEntry.groups;

            if (entry != null) {
                pageIndex = entry.page;
                totalCount = entry.total;
                // Seeds the paging counters from the parent's first page, so load-more can
                // continue from it without a refresh first.
                if (entry.list != null) loadedCount = entry.list.size();
            }
        }
    }

    private void initViews(View view) {
        refreshLayout = (SwipeRefreshView) view.findViewById(R.id.akq);
        listView = (ListView) view.findViewById(R.id.agj);

        refreshLayout.measure(0, 0);
        refreshLayout.setColorSchemeResources(R.color.jc, R.color.jc, R.color.jc, R.color.jc);

        emptyView = (FrameLayout) view.findViewById(R.id.a7j);

        // The banner is inflated without a parent and later added as a list header. Its height is
        // a quarter of the screen height, e.g. 480 px on a display 1920 px tall.
        banner = (Banner) LayoutInflater.from(context).inflate(R.layout.gq, null).findViewById(R.id.d3);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        banner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, metrics.heightPixels/4));

        footerView = LayoutInflater.from(context).inflate(R.layout.kh, null);
        ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.a7k);
        // The footer only marks the end of the list, so its spinner is hidden and only the text
        // shows.
        progressBar.setVisibility(View.GONE);
        TextView textView = (TextView) footerView.findViewById(R.id.am4);
        textView.setText(R.string.a3l);
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
    }

    /**
     * loadFirstPage is true only on the first build from onCreateView, where missing data shows
     * the empty state; reloads pass false and leave the view as it is. loadNextPage chooses
     * between appending the fetched rows and replacing them.
     */
    private void updateView(boolean loadFirstPage, boolean loadNextPage) {
        // There is nothing to show when there is no tab, or when the tab has neither banners nor a
        // group entry. A group entry with an empty list still goes on.
        if (tabEntry == null || ((tabEntry.banners == null || tabEntry.banners.size() <= 0 ) && tabEntry.groups == null)) {
            if (loadFirstPage) showEmptyState(STATUS_NO_DATA);
            return;
        }

        if (tabEntry.banners != null && tabEntry.banners.size() > 0) {
            // Added on every call that has banners, which is why reloadContent removes the header
            // before calling back in.
            listView.addHeaderView(banner);
        }

        if (tabEntry.groups != null) {
            // Passes the server total to the refresh view for its load-more handling.
            refreshLayout.setItemCount(tabEntry.groups.total);
        }

        // The adapter and its listeners are created once per view; later calls only change its
        // items.
        if (adapter == null) {
            adapter = new GroupDiscoveryListAdapter(getActivity(),
                    (tabEntry.groups == null ? null : tabEntry.groups.list), worker, executor);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // show the "no more" footer once every page is loaded and the list overflows the screen
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ListView listView = (ListView)(view);
                    if (listView.getFooterViewsCount() <= 0) {
                        int lastVisibleItem = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                        // Example: with 20 rows and rows 0 to 7 on screen, 7 < 19, so the footer
                        // is added. If all 20 rows fit (0 to 19), 19 < 19 fails and no footer is
                        // added. The check runs on every layout, but the footer-count test adds
                        // the footer at most once until reloadContent removes it.
                        int toatalItemCount = listView.getAdapter().getCount() - 1;
                        if (loadedCount >= totalCount && totalCount > 0 && lastVisibleItem < toatalItemCount) {
                            listView.addFooterView(footerView);
                        }
                    }
                }
            });
        } else {
            if (tabEntry.groups != null && tabEntry.groups.list != null) {
                // A next page holds only the new rows, so they are appended; a first page replaces
                // the whole list.
                if (loadNextPage)
                    adapter.appendItems(tabEntry.groups.list);
                else
                    adapter.setItems(tabEntry.groups.list);
                adapter.notifyDataSetChanged();
            }
        }

        if (tabEntry.banners != null && tabEntry.banners.size() > 0) {
            // Rebuilt from the current tabEntry each time, and reloadContent stops the previous
            // banner run first. The image, title and link lists come from the same banners in the
            // same order, so index i refers to the same banner in each.
            banner.setImages(getBannerImageUrls()).setTitles(getBannerTexts()).setImageLoader(new BannerImageLoader(worker))
                    .setPageSelectListener(this).start();
        }

    }

    private void reloadContent(boolean loadNextPage) {
        if (tabEntry == null) return;

        // Header and footer are removed here so updateView can add them again without duplicates.
        // The footer comes back only if the layout check still passes.
        if (listView.getHeaderViewsCount() > 0) listView.removeHeaderView(banner);
        if (listView.getFooterViewsCount() > 0) listView.removeFooterView(footerView);

        if (banner != null) banner.stop();

        updateView(false, loadNextPage);
    }

    public List<String> getBannerImageUrls(){
        List<String> list = new ArrayList<String>(10);
        for (GroupDiscoveryBannerEntry entry : tabEntry.banners) {
            list.add(entry.picUrl);
        }
        return list;
    }

    private List<String> getBannerLinks(){
        List list = new ArrayList<String>(10);
        for (GroupDiscoveryBannerEntry entry : tabEntry.banners) {
            list.add(entry.action);
        }
        return list;
    }

    private List<String> getBannerTexts() {
        // Each banner's description is picked by the preferred language key, with the "en" entry
        // as fallback. If neither key exists, null is added for that banner, which keeps the
        // indexes aligned with the images.
        String lang = LocaleHelper.getPreferredLanguage();
        List list = new ArrayList<String>(10);
        for (GroupDiscoveryBannerEntry entry : tabEntry.banners) {
            HashMap<String, String> map = entry.desc;
            if (map.containsKey(lang)) {
                list.add(map.get(lang));
            } else {
                list.add(map.get("en"));
            }
        }
        return list;
    }

    private GroupDiscoveryTabEntry findTabEntry(String groupId) {
        // When not hosted in GroupDiscoveryTabsFragment there is no tab data, and updateView then
        // shows the empty state.
        if (!(getParentFragment() instanceof GroupDiscoveryTabsFragment)) {
            return null;
        }

        List<GroupDiscoveryTabEntry> list = ((GroupDiscoveryTabsFragment)getParentFragment()).getTabEntries();
        if (list == null) {
            return null;
        }

        // The first tab whose tabId matches groupId is returned. If none matches, the fragment
        // stays empty.
        for (GroupDiscoveryTabEntry entry : list) {
            if (entry.tabId.equals(this.groupId)) {
                return entry;
            }
        }
        return null;
   }

    /**
     * Stores the tab id as the "_id" argument that initData reads, and returns this for chaining.
     * It has to run before the fragment is attached, as the pager adapter does right after
     * construction.
     */
    public GroupDiscoveryFragment withGroupId(String groupId) {
        Bundle args = new Bundle();
        args.putString("_id", groupId);
        setArguments(args);
        return this;
    }


    public void setEmptyVisible(boolean visible) {
        // Does nothing before onCreateView has found the empty view.
        if (emptyView == null) {
            return;
        }

        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void loadFirstPage() {
        executor.runInBackground(new TaskCallback() { @Override public void doInBackground() {
            final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            // Without a logged-in user nothing is requested; only the refresh spinner is stopped.
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                executor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout.isRefreshing()) { refreshLayout.setRefreshing(false); }
                    }
                });
                return;
            }

            try
            {
                // Always asks for page "0", so a refresh replaces tabEntry and resets loadedCount
                // to the size of that first page instead of adding to it.
                tabEntry = GroupApi.getGroupDiscoveryTab(loginEntry, groupId, String.valueOf(0), String.valueOf(pageSize));
                if (tabEntry != null) {
                    GroupDiscoveryListEntry entry = tabEntry.groups;
                    if (entry != null) {
                        pageIndex = entry.page;
                        totalCount = entry.total;
                        if (entry.list != null) loadedCount = entry.list.size();
                    }

                    // Content is shown when there is at least one banner or one group row.
                    // Otherwise the no-data state appears, with its tap-to-retry image.
                    if ((tabEntry.banners != null && tabEntry.banners.size() > 0) || (entry != null && entry.list != null && entry.list.size() > 0)) {
                        executor.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                setEmptyVisible(false);
                                reloadContent(false);
                            }
                        });
                    } else {
                        executor.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                showEmptyState(STATUS_NO_DATA);
                            }
                        });
                    }
                } else {
                    executor.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            showEmptyState(STATUS_NO_DATA);
                        }
                    });
                }
            }
            catch(final ApiException apiException)
            {
                executor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The server's status number selects the empty-state variant in
                        // showEmptyState.
                        showEmptyState(apiException.statusNo);
                    }
                });

                FileLogger.debug("got exception while getGroupDiscoveryByPage, e.msg:" + apiException.getMessage());
            }
            finally
            {
                // Posted whether the request succeeds or fails, so the refresh spinner is turned
                // off after every attempt.
                executor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout.isRefreshing()) { refreshLayout.setRefreshing(false); }
                    }
                });
            }
        }});
    }

    /**
     * Shows the empty view in a variant chosen by status. STATUS_NO_DATA and STATUS_LOAD_FAILED
     * show an image that retries loadFirstPage when tapped; any other value shows a different
     * image and text and clears the tap listener. Example: an ApiException with statusNo -2 gives
     * the load-failed text with retry.
     */
    public void showEmptyState(int status) {
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.avi);
        TextView titleView = (TextView) emptyView.findViewById(R.id.avj);
        TextView subtitleView = (TextView) emptyView.findViewById(R.id.avh);

        setEmptyVisible(true);

        if (status == STATUS_NO_DATA) {
            imageView.setImageResource(R.drawable.jq);
            titleView.setText(R.string.au6);
            subtitleView.setText(R.string.avo);
            imageView.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { loadFirstPage(); }});
        } else if (status == STATUS_LOAD_FAILED) {
            imageView.setImageResource(R.drawable.jq);
            titleView.setText(R.string.avg);
            subtitleView.setText(R.string.avo);
            imageView.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { loadFirstPage(); }});
        } else {
            imageView.setImageResource(R.drawable.arc);
            titleView.setText(R.string.a8e);
            subtitleView.setText(R.string.avi);
            imageView.setOnClickListener(null);
        }
    }

    private void loadNextPage() {
        // Example: with totalCount 25 and loadedCount 20 a page is requested; once loadedCount
        // reaches 25 the indicator is stopped and nothing is fetched. The same holds when
        // totalCount is 0.
        if (loadedCount >= totalCount) {
            refreshLayout.setLoading(false);
            return;
        }

        executor.runInBackground(new TaskCallback() {@Override public void doInBackground() {
            final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                executor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setLoading(false);
                    }
                });
                return;
            }

            try
            {
                // Requests the page after the last one, e.g. pageIndex 0 requests "1".
                GroupDiscoveryTabEntry nextTab = GroupApi.getGroupDiscoveryTab(loginEntry, groupId, String.valueOf(pageIndex + 1), String.valueOf(pageSize));
                if (nextTab != null) {
                    // Replaced only on a non-null response, so a null reply keeps the current tab
                    // and counters.
                    tabEntry = nextTab;
                    GroupDiscoveryListEntry entry = tabEntry.groups;
                    if (entry != null) {
                        pageIndex = entry.page;
                        totalCount = entry.total;
                        // Adds instead of setting: after a first page of 10, a second page of 10
                        // makes loadedCount 20.
                        if (entry.list != null) loadedCount += entry.list.size();
                    }

                    executor.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // When the server returns no tab nothing is posted here, but the finally still
                            // stops the loading indicator.
                            reloadContent(true);
                        }
                    });
                }
            }
            catch(final ApiException apiException)
            {
                FileLogger.debug("got exception while getGroupDiscoveryByPage, e.msg:" + apiException.getMessage());
                // On failure the user sees a snackbar and the list stays as it was.
                SnackbarUtils.showSnackbar(getActivity(), R.string.a8e, -1);
            }
            finally
            {
                // Stops the load-more indicator whether the request succeeded or failed.
                executor.postToUi(new Runnable() { @Override public void run() {
                    refreshLayout.setLoading(false);
                }});
            }
        }});
    }

    @Override public void onRefresh() {
        loadFirstPage();
    }

    @Override public void onLoadMore() {
        loadNextPage();
    }


    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public void onPageSelected(int position) {

        // position indexes the link list, which is built in the same order as the banner images,
        // so it gives the action of the selected banner.
        final String link = getBannerLinks().get(position);

        // A link that UiAction cannot parse is ignored, but the analytics event below is still
        // logged.
        UiAction uiAction = UiAction.parse(link);
        if (uiAction != null) {
            uiAction.dispatch(getActivity());
        }

        // Sends the analytics event through ThreadDispatcher.execute, with the raw link as its
        // parameter.
        ThreadDispatcher.execute(new Runnable() { public void run() {
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "DiscoverGroup", "Banner", link);
        }});

    }

    /**
     * Status codes for showEmptyState. STATUS_NO_DATA is used here when the server returns
     * nothing; an ApiException's statusNo may equal either code or be some other value.
     */
    private static final int STATUS_LOAD_FAILED = -2;
    private static final int STATUS_NO_DATA = 0;
}
