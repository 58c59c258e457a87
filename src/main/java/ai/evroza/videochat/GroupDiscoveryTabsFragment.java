/*
 * Shows group-discovery categories as tabs over a paging view, with a panel for empty and error
 * states. onCreateView builds the adapter before binding views, then starts two loads.
 * loadTabEntries reads tabs from the discovery manager. reloadTabs fetches them from the group API
 * for a logged-in user and saves a non-empty result back through that manager. Both loads write
 * the shared tabEntries field and hand off to updateTabs, which reads the field only when its
 * posted task runs on the UI thread, so it applies whichever value was written last. A tap on the
 * card opens group creation.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.GroupDiscoveryTabEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.groupdiscovery.CategoryViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupDiscoveryTabsFragment extends BaseContainerFragment implements View.OnClickListener {

    private FrameLayout containerLayout;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private TabLayout tabLayout;
    private CategoryViewPager viewPager;
    private GroupDiscoveryPagerAdapter adapter;
    private TaskExecutor executor;
    private TaskRunner uiTaskRunner;
    /**
     * Each load replaces this list outright instead of changing it; the adapter receives the
     * current list through setTabs.
     */
    private List<GroupDiscoveryTabEntry> tabEntries;
    /**
     * Holds the preferred language from LocaleUtils, not a login session, and is passed to the
     * pager adapter when it is built.
     */
    private String sessionId;
    private CardView cardView;
    private FrameLayout stateView;
    private Dialog loadingDialog;

    @Override
    public String getPageName() {
        return "GroupDiscoveryFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.go,container,false);
        // Must run before bindViews, which hands adapter to the ViewPager; with the calls swapped,
        // setAdapter would receive null.
        initFields();
        bindViews(view);
        // Reads the tabs saved through the discovery manager, so they can appear while reloadTabs
        // waits on the API.
        loadTabEntries();
        reloadTabs();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the width cap each time the fragment starts; updateTabs also calls it after
        // new tabs are set.
        limitTabTitleWidths();
    }

    private void limitTabTitleWidths() {
        // limits every tab title to half the screen width
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // TabLayout keeps its tab views in a private LinearLayout field, read here by
                    // reflection; if the field is absent, NoSuchFieldException is printed and no
                    // width changes.
                    Field mTabStrip = tabLayout.getClass().getDeclaredField("mTabStrip");
                    mTabStrip.setAccessible(true);
                    LinearLayout mTabsContainer = (LinearLayout) mTabStrip.get(tabLayout);

                    int tabCount = mTabsContainer.getChildCount();
                    for (int i = 0; i < tabCount; i++) {
                        View tabView = mTabsContainer.getChildAt(i);
                        // Each tab's label comes from its private mTextView field; a missing field
                        // ends the loop, so earlier tabs keep the cap and later ones are left
                        // unchanged.
                        Field mTextView = tabView.getClass().getDeclaredField("mTextView");
                        mTextView.setAccessible(true);
                        TextView mTextView2 = (TextView) mTextView.get(tabView);
                        // Example: a screen 1080 px wide gives a 540 px maximum.
                        mTextView2.setMaxWidth(DisplayUtils.getScreenWidth() / 2);
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.hi);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupDiscoveryTabsFragment.this.presentDefault();
            }
        });
    }

    /**
     * Returns the field itself, so callers see whichever list the last load assigned.
     */
    public List<GroupDiscoveryTabEntry> getTabEntries() {
        return tabEntries;
    }

    private void initFields() {
        uiTaskRunner = new TaskRunner(this);
        executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 1);
        tabEntries = new ArrayList<>();
        sessionId = LocaleUtils.getPreferredLanguage();
        adapter = new GroupDiscoveryPagerAdapter(getChildFragmentManager(), tabEntries, sessionId);
    }

    private void bindViews(View convertView) {
        containerLayout = (FrameLayout) convertView.findViewById(R.id.b23);
        progressBar = (ProgressBar) convertView.findViewById(R.id.b25);
        contentLayout = (LinearLayout) convertView.findViewById(R.id.vb);
        tabLayout = (TabLayout) convertView.findViewById(R.id.a4x);
        viewPager = (CategoryViewPager) convertView.findViewById(R.id.av8);
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        // Links the tabs to the pager's adapter so the titles follow the pages; the strip stays
        // hidden until updateTabs finds at least two tabs.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.GONE);
        cardView = (CardView) convertView.findViewById(R.id.tk);
        cardView.setOnClickListener(this);
        stateView = (FrameLayout) convertView.findViewById(R.id.a7j);
    }

    private void loadTabEntries() {
        uiTaskRunner.submit(new TaskCallback() {
            @Override
            public void runTask() {
                // Only the field is written here; the view changes are left to updateTabs, which
                // posts them to the UI thread.
                tabEntries = ServiceLocator.getGroupDiscoveryManager().loadTabs();
                updateTabs();
            }
        });
    }

    private void updateTabs() {
        uiTaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // The posted task may run after the activity is gone, and then it touches no view.
                if (isActivityGone()) {
                    return;
                }
                // Hides the empty or error panel that showEmptyState may have shown before a load
                // succeeded.
                setLoadingVisible(false);
                contentLayout.setVisibility(View.VISIBLE);
                // A null result still reveals the content area but leaves the tabs as they were.
                if (tabEntries == null) {
                    return;
                }
                // With one tab the strip is hidden but the pager still shows that page; with two
                // or more the strip appears.
                if (tabEntries.size() < 2) {
                    tabLayout.setVisibility(View.GONE);
                } else {
                    tabLayout.setVisibility(View.VISIBLE);
                }
                adapter.setTabs(tabEntries);
                // The tab views change with the new data, so the title width cap is applied again.
                limitTabTitleWidths();
            }
        });
    }

    public void setLoadingVisible(boolean b) {
        if (stateView == null) {
            return;
        }
        if (b) {
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.GONE);
        }
    }

    public void reloadTabs() {
            // The dialog is created once and reused for retries; it is shown on the calling thread
            // before the background task starts.
            if (loadingDialog == null) {
                loadingDialog = ProgressDialogs.createProgressDialog(getContext(), "");
            }
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        uiTaskRunner.submitSafe(new SafeTask() {
            @Override
            public void runSafely() {
                // With no logged-in user nothing is fetched: the dialog is dismissed and the tabs
                // already shown stay.
                LoginEntry loginEntry = ServiceLocator.getLoginService().getLoginEntry();
                if (loginEntry != null && loginEntry.isLoggedIn()) {
                    try {
                        // If this throws, tabEntries keeps its earlier value, which the catch
                        // block tests.
                        tabEntries = GroupApi.getGroupDiscoveryTabs(loginEntry);
                        if (tabEntries != null) {
                            if (tabEntries.size() > 0) {
                                // Saved so that loadTabEntries can show them the next time the
                                // view is created.
                                ServiceLocator.getGroupDiscoveryManager().saveTabs(tabEntries);
                                updateTabs();
                            } else {
                                // An empty list is neither saved nor applied; the empty panel with
                                // a retry tap appears instead.
                                uiTaskRunner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showEmptyState(0);
                                    }
                                });
                            }
                        }
                    } catch (final ApiException e) {
                        Logger.debug("got exception while getGroupDiscoveryTabList, e.msg:" + e.getMessage());
                        // Tabs from an earlier load are still on screen, so a short message is
                        // enough; with none, the panel shows the error's status number.
                        if (tabEntries != null && tabEntries.size() > 0) {
                            ToastUtil.showSnackbar(getActivity(), R.string.a8e, -1);
                        } else {
                            uiTaskRunner.post(new Runnable() {
                                @Override
                                public void run() {
                                    showEmptyState(e.statusNo);
                                }
                            });
                        }
                    } finally {
                        // Runs on the success, empty, null and API-error paths alike.
                        DialogUtil.dismissDialog(loadingDialog);
                    }
                } else {
                    DialogUtil.dismissDialog(loadingDialog);
                }
            }
        });
    }

    /**
     * Status 0 comes from an empty result in reloadTabs; 0 and -2 let a tap on the image retry,
     * and any other value shows an error with no retry.
     */
    public void showEmptyState(int status) {
        ImageView imageView = (ImageView) stateView.findViewById(R.id.avi);
        TextView titleView = (TextView) stateView.findViewById(R.id.avj);
        TextView contentView = (TextView) stateView.findViewById(R.id.avh);
        // Makes stateView visible, which is the panel filled in below.
        setLoadingVisible(true);
        if (status == 0) {
            imageView.setImageResource(R.drawable.jq);
            titleView.setText(R.string.au6);
            contentView.setText(R.string.avo);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadTabs();
                }
            });
        } else if (status == -2) {
            imageView.setImageResource(R.drawable.jq);
            titleView.setText(R.string.avg);
            contentView.setText(R.string.avo);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadTabs();
                }
            });
        } else {
            imageView.setImageResource(R.drawable.arc);
            titleView.setText(R.string.a8e);
            contentView.setText(R.string.avi);
            // Clears a retry listener left by an earlier empty state, so the error image does
            // nothing when tapped.
            imageView.setOnClickListener(null);
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
    }

    @Override
    public void onClick(View v) {
        if(v == cardView){
            GroupSearchAdapter.openCreateGroup(getActivity());
        }
    }
}
