/*
 * Shows the phone's contacts in a searchable list with a fast scroller, a loading view, an empty
 * view and a settings button for app permissions. The arguments choose invite mode and share
 * parameters for SystemContactAdapter. A DataSetObserver posts each change to the main thread and
 * toggles those views by item count and filter state. Creating the view requests contact
 * permission with code 2, whose grant refreshes the adapter, and starts a background refresh of
 * registered contacts. The toolbar SearchView filters on submit and clears the filter when
 * emptied.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class SysContactFriendFragment extends BaseContainerFragment implements SearchView.OnQueryTextListener, View.OnClickListener {
    private View rootView;
    private YCListView listView;
    private YCFastScroller fastScroller;
    private View loadingView;
    private View emptyView;
    private SystemContactAdapter adapter;
    private SearchView searchView;
    private Button settingsButton;

    public String getPageName() {
        return "sysContactFriend";
    }

    protected void setupTitleBar(DalvenoContainerActivity hostActivity, AppBarLayout appBar, YCTitleBar toolBar) {
        toolBar.setNavigationIcon(R.drawable.ah1);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SysContactFriendFragment.this.presentDefault();
            }
        });
        Menu menu = toolBar.getMenu();
        // Existing items are cleared before inflating, so running the setup again does not stack a
        // second copy of the menu.
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }

        toolBar.inflateMenu(R.menu.p);
        this.searchView = (SearchView) MenuUtil.getActionView(toolBar.getMenu().findItem(R.id.b0v));
        // Expanded up front so the field shows, then focus is dropped and the view made
        // unfocusable, so opening the page does not put focus in the search field.
        this.searchView.onActionViewExpanded();
        this.searchView.setQueryHint(this.activity.getString(R.string.a__));
        this.searchView.setOnQueryTextListener(this);
        this.searchView.clearFocus();
        this.searchView.setFocusable(false);
        MenuItem progressMenuItem = toolBar.getMenu().findItem(R.id.b0u);
        // INVISIBLE keeps the progress item's space in the bar while hiding it.
        View actionView = progressMenuItem.getActionView();
        actionView.setVisibility(View.INVISIBLE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.oz, container, false);
        this.listView = (YCListView) this.rootView.findViewById(R.id.a5w);
        this.fastScroller = (YCFastScroller) this.rootView.findViewById(R.id.a5x);
        this.loadingView = this.rootView.findViewById(R.id.qy);
        this.emptyView = this.rootView.findViewById(R.id.ahc);
        this.settingsButton = (Button) this.rootView.findViewById(R.id.aia);
        this.settingsButton.setOnClickListener(this);
        // Without runtime permissions there is no per-app grant to change in settings, so the
        // button is hidden.
        if (!BuildChecker.supportsRuntimePermissions()) {
            this.settingsButton.setVisibility(View.GONE);
        }

        boolean isCalledFromShare = false;
        Bundle bundle = this.getArguments();
        String channel = "";
        String sharedContent = "";
        String reportIds = "";
        int mShareType = -1;
        if (bundle != null) {
            // Share types 1, 2 and 6 switch the adapter into invite mode; the type is -1 when the
            // key is absent. Example: 2 gives invite mode, 3 does not.
            mShareType = bundle.getInt("dalveno.extra.from", -1);
            if (mShareType == 1 || mShareType == 2 || mShareType == 6) {
                isCalledFromShare = true;
            }

            // getString returns null for a missing key, replacing the empty defaults;
            // TextUtils.isEmpty below treats null as empty.
            sharedContent = bundle.getString("dalveno.extra.data");
            channel = bundle.getString("dalveno.extra.data.share.url");
            reportIds = bundle.getString("dalveno.extra.data.share.report_id");
        }

        this.adapter = new SystemContactAdapter(this.getActivity());
        this.adapter.setInviteMode(isCalledFromShare);
        // Share parameters are passed only when there is shared content.
        if (!TextUtils.isEmpty(sharedContent)) {
            this.adapter.setInviteParams(mShareType, sharedContent, channel, reportIds);
        }

        DataSetObserver dataObserver = new DataSetObserver() {
            public void onChanged() {
                this.updateEmptyState();
            }

            public void onInvalidated() {
                this.updateEmptyState();
            }

            private void updateEmptyState() {
                // The work is posted to the main thread, and the adapter is read again there
                // because onDestroy may have nulled it in the meantime.
                ThreadHelper.postToMain(new Runnable() {
                    public void run() {
                        if (SysContactFriendFragment.this.adapter != null) {
                            int itemCount = SysContactFriendFragment.this.adapter.getCount();
                            // While filtering, the scroller and loading view are hidden, and
                            // emptyView shows only when there are zero matches.
                            if (SysContactFriendFragment.this.adapter.isFiltering()) {
                                SysContactFriendFragment.this.fastScroller.setVisibility(View.GONE);
                                SysContactFriendFragment.this.loadingView.setVisibility(View.GONE);
                                if (itemCount > 0) {
                                    SysContactFriendFragment.this.emptyView.setVisibility(View.GONE);
                                } else {
                                    SysContactFriendFragment.this.emptyView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Unfiltered, zero items counts as still loading: the loading view
                                // shows and the empty view never does. The scroller appears only
                                // above 15 rows: 16 shows it, 15 hides it.
                                if (itemCount > 0) {
                                    SysContactFriendFragment.this.loadingView.setVisibility(View.GONE);
                                    if (itemCount > 15) {
                                        SysContactFriendFragment.this.fastScroller.setVisibility(View.VISIBLE);
                                    } else {
                                        SysContactFriendFragment.this.fastScroller.setVisibility(View.GONE);
                                    }
                                } else {
                                    SysContactFriendFragment.this.loadingView.setVisibility(View.VISIBLE);
                                    SysContactFriendFragment.this.fastScroller.setVisibility(View.GONE);
                                }

                                SysContactFriendFragment.this.emptyView.setVisibility(View.GONE);
                            }
                        }

                    }
                });
            }
        };
        this.adapter.registerDataSetObserver(dataObserver);
        this.fastScroller.setListView(this.listView);
        this.listView.setAdapter(this.adapter);
        // Request code 2 links this request to onRequestPermissionsResult, which refreshes the
        // adapter on a grant.
        PermissionHelper.requestReadContacts(this, 2);
        new BackgroundTask(new Runnable() {
            public void run() {
                // Runs off the main thread: checks for phone contacts, then asks the contact
                // store, when one exists, to refresh registered contacts if they are stale.
                PermissionHelper.hasPhoneContacts(SysContactFriendFragment.this.getActivity().getApplicationContext());
                ContactStore cm = ServiceLocator.getContactManager();
                if (cm != null) {
                    cm.refreshRegisteredContactsIfStale();
                }

            }
        }).start();
        return this.rootView;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.aia) {
            // Opens this app's system details page, where permissions can be granted. Any failure
            // to start it, such as there being no activity to handle it, is ignored.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + AppInfo.getPackageName2()));

            try {
                this.activity.startActivity(intent);
            } catch (Exception ignored) {
                ;
            }
        } else {
            // Any other clicked view leaves the page.
            this.presentDefault();
        }

    }

    public void presentDefault() {
        // Focus and keyboard are cleared before leaving, so the keyboard does not stay up over the
        // next page.
        this.clearSearchFocus();
        super.presentDefault();
    }

    private void clearSearchFocus() {
        SearchView _sv = this.searchView;

        // Any Throwable from clearing focus or hiding the keyboard is swallowed, so leaving the
        // page cannot fail here.
        try {
            if (_sv != null) {
                _sv.clearFocus();
                KeyboardUtil.hideKeyboard(_sv);
            }
        } catch (Throwable ignored) {
            ;
        }

    }

    public void onDestroy() {
        super.onDestroy();
        if (this.searchView != null) {
            // The listener is cleared so search callbacks no longer reach this fragment after onDestroy().
            this.searchView.setOnQueryTextListener((SearchView.OnQueryTextListener) null);
            this.searchView = null;
        }

        if (this.adapter != null) {
            // Once the adapter is released and nulled, already-posted observer tasks see null and
            // skip their work.
            this.adapter.release();
            this.adapter = null;
        }

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing never filters; only an emptied field clears the filter. Returning false lets
        // SearchView apply its default handling.
        if (this.adapter != null && TextUtils.isEmpty(newText)) {
            this.adapter.clearFilter();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns true to mark the submit as handled. A blank query clears the filter and any
        // other text filters the contacts. Example: "an" filters, "" clears.
        if (this.adapter == null) {
            return false;
        } else {
            if (TextUtils.isEmpty(query)) {
                this.adapter.clearFilter();
            } else {
                this.adapter.filterContacts(query);
            }

            return true;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 2, the contacts request made in onCreateView, is handled; a grant of the first
        // permission refreshes the adapter.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.adapter != null) {
                    this.adapter.refresh();
                }
            default:
        }
    }
}
