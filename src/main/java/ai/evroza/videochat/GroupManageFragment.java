/*
 * Shows a group's members in a searchable list. Picking a member asks for confirmation, then runs
 * the group transfer call for that account in the background before the page closes. The search
 * field is expanded in the toolbar from the start. Collapsing it and the navigation button share
 * one back rule: leave edit mode if it was entered after opening, else call presentDefault.
 * setupToolbar runs in onCreate, so the menu items exist before onCreateView calls setEditMode.
 * The adapter's data-set observer keeps the empty views, list visibility and header text in step
 * with the data.
 */
package ai.evroza.videochat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;

public class GroupManageFragment extends BaseContainerFragment
        implements TextWatcher, AdapterView.OnItemClickListener {

    /**
     * Only set when arguments exist; without them groupId stays null and the mode flags stay
     * false.
     */
    private Bundle argBundle;
    private String groupId;
    boolean editMode;// current mode
    boolean initialEditMode;// entry mode
    boolean canDelete;
    boolean canAdd;

    /**
     * Last confirmation dialog; it is dismissed before a new one is shown, so only one stays open.
     */
    private ConfirmDialog dialog;
    ListView listView;
    /**
     * Progress dialog for the running transfer; each confirm replaces it, and the background call
     * dismisses it when it ends.
     */
    private ProgressDialog progressDialog;
    GroupManageMemberAdapter adapter;
    public View emptyView;
    View editEmptyView;
    private TextView headerText;
    private View headerView;
    /**
     * Cleared after a successful transfer so that presentDefault skips the page-finish animation.
     */
    private boolean needsReload = true;

    private ViewGroup rootLayout;
    private FrameLayout loadingLayout;
    private ProgressBar loadingBar;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    private ImageView searchIcon;

    /**
     * Both callbacks recompute the empty and header state, so any adapter change or invalidation
     * updates the screen.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onInvalidated() {
            updateEmptyState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            argBundle = bundle;
            groupId = bundle.getString(EXTRA_GROUP_ID);
            editMode = bundle.getBoolean(EXTRA_EDIT_MODE);
            initialEditMode = editMode;
            canDelete = bundle.getBoolean(EXTRA_CAN_DEL);
            // Defaults to true when the argument is absent, while the other flags default to
            // false.
            canAdd = bundle.getBoolean(EXTRA_CAN_ADD, true);
        }
        setupToolbar();
    }

    private MenuItem editItem;
    private MenuItem deleteItem;

    private void setupToolbar() {
        titleBar.inflateMenu(R.menu.d);

        // Navigation button: if edit mode was switched on after opening, it only switches back. If
        // the page was opened in edit mode, or edit mode is off, it leaves through presentDefault.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode && !initialEditMode) {
                    setEditMode(false);
                } else {
                    GroupManageFragment.this.presentDefault();
                }
            }
        });

        searchMenuItem = titleBar.getMenu().findItem(R.id.aw);
        // The search view opens at once. Collapsing it follows the navigation rule, and when it
        // leaves edit mode it also hides the keyboard.
        searchMenuItem.expandActionView();
        MenuUtil.setOnActionExpandListener(searchMenuItem, new MenuUtil.ExpandListener() {

            @Override
            public boolean onCollapse(MenuItem item) {
                if (editMode && !initialEditMode) {
                    setEditMode(false);
                    hideSearchKeyboard();

                } else {
                    GroupManageFragment.this.presentDefault();
                }
                return false;
            }

            @Override
            public boolean onExpand(MenuItem item) {
                return false;
            }
        });
        searchView = (SearchView) MenuUtil.getActionView(searchMenuItem);
        // This is the SearchView close button. Each query change and each layout pass hides it
        // again, so it does not stay visible.
        searchIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchView.onActionViewExpanded();
        searchView.setQueryHint(AppContext.getContext().getResources().getString(R.string.b6h));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    searchIcon.setVisibility(View.GONE);
                    // Submit and every text change filter through adapter.search; returning false
                    // leaves SearchView's own handling in place.
                    adapter.search(query);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (adapter != null) {
                    searchIcon.setVisibility(View.GONE);
                    adapter.search(query);
                }

                return false;
            }
        });

        searchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (searchIcon.getVisibility() != View.GONE) {
                    searchIcon.setVisibility(View.GONE);
                }
            }
        });


        editItem = titleBar.getMenu().findItem(R.id.ab);
        deleteItem = titleBar.getMenu().findItem(R.id.an);
        // Both items start hidden.
        editItem.setVisible(false);
        deleteItem.setVisible(false);

        // Runs after onActionViewExpanded has focused the search view, so the keyboard does not
        // open with the page.
        hideSearchKeyboard();
    }

    private void hideSearchKeyboard() {
        if (searchView != null) {
            try {
                // Any exception from finding focus or hiding the keyboard is ignored; focus is
                // cleared either way.
                KeyboardUtils.hideKeyboard(searchView.findFocus());
            } catch (Exception e) {
            }

            searchView.setFocusable(false);
            searchView.clearFocus();
        }
    }

    @Override
    public String getPageName() {
        return TITLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        rootLayout = (ViewGroup) inflater.inflate(R.layout.op, null);

        editEmptyView = rootLayout.findViewById(R.id.ahc);
        emptyView = rootLayout.findViewById(R.id.a0x);
        listView = (ListView) rootLayout.findViewById(R.id.a5w);
        loadingLayout = (FrameLayout) rootLayout.findViewById(R.id.a95);
        loadingBar = (ProgressBar) loadingLayout.findViewById(R.id.b25);

        // The header is inflated against the list but not attached. addHeaderView comes before
        // setAdapter, since older ListView versions reject a header added after the adapter.
        headerView = inflater.inflate(R.layout.o_, listView, false);
        headerText = (TextView) headerView.findViewById(R.id.a1q);
        listView.addHeaderView(headerView);

        // The observer is registered before setAdapter and setEditMode, so data changes from then
        // on refresh the empty state.
        adapter = new GroupManageMemberAdapter(getActivity(), groupId, this);
        adapter.registerDataSetObserver(dataObserver);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Applies the toolbar and adapter state for the mode read from the arguments. This needs
        // the adapter created above and searchMenuItem from setupToolbar.
        setEditMode(editMode);
        showLoading();
        return rootLayout;
    }

    /**
     * Removes the loading overlay for good. Errors are ignored and the finally block clears both
     * references, so later calls here and to showLoading do nothing.
     */
    public void hideLoading5() {
        if (loadingBar != null) {
            try {
                loadingLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                loadingBar.setIndeterminate(false);
                loadingBar.setIndeterminateDrawable(null);
                loadingBar.setAnimation(null);
                rootLayout.removeView(loadingLayout);
            } catch (Throwable e) {
            } finally {
                loadingLayout = null;
                loadingBar = null;
            }
        }
    }

    /**
     * Does nothing once hideLoading5 has run, because loadingBar is then null.
     */
    public void showLoading() {
        if (loadingBar != null) {
            try {
                loadingBar.setIndeterminate(true);
                loadingBar.setVisibility(View.VISIBLE);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // The overlay is removed before the base destroy. The adapter is then destroyed, the
        // observer is unregistered and cleared so it cannot fire again, and reconnect is called
        // last.
        hideLoading5();
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
            if (dataObserver != null) {
                adapter.unregisterDataSetObserver(dataObserver);
            }
            dataObserver = null;
            adapter.reconnect();
        }
    }

    public void updateEmptyState() {
        if (adapter == null) {
            return;
        }

        // Example: while searching with 0 results, the search-empty view shows and the list hides.
        // With no search and 0 items, the plain empty view shows instead.
        int adapterCount = adapter.getCount();
        int selectedCount = adapter.getSelectedCount();

        boolean realSearching = adapter.isSearching();

        if (realSearching) {
            editEmptyView.setVisibility(adapterCount == 0 ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            editEmptyView.setVisibility(View.GONE);
            emptyView.setVisibility(adapterCount == 0 ? View.VISIBLE : View.GONE);
        }
        listView.setVisibility(adapterCount == 0 ? View.GONE : View.VISIBLE);

        // Header text changes only outside search. Example: 3 selected members give string a34
        // filled with "3"; 0 selected gives a4q.
        if (!realSearching) {
            String headerVal = null;
            if (selectedCount > 0) {
                headerVal =
                        getString(R.string.a34, String.valueOf(selectedCount));
            } else {
                headerVal = getString(R.string.a4q);
            }
            if (headerText != null) {
                headerText.setText(headerVal);
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches the navigation icon, the toolbar and status-bar colors, and the adapter's selection
     * mode together.
     */
    private void setEditMode(boolean editMode) {
        searchMenuItem.expandActionView();
        this.editMode = editMode;
        if (editMode) {
            titleBar.setNavigationIcon(R.drawable.apl);
            // -1 marks a color not read yet, so each color is loaded from resources once and then
            // reused.
            if(editBackgroundColor == -1) {
                editBackgroundColor = AppContext.getContext().getResources().getColor(R.color.gh);
            }
            titleBar.setBackgroundColor(editBackgroundColor);
            if(editStatusColor == -1) {
                editStatusColor = AppContext.getContext().getResources().getColor(R.color.g2);
            }
            setStatusBarColor(editStatusColor);
            // Entering edit mode hides both menu items; leaving it does not change their
            // visibility.
            deleteItem.setVisible(false);
            editItem.setVisible(false);

        } else {
            // Normal mode uses color jd for both the toolbar and the status bar.
            titleBar.setNavigationIcon(R.drawable.ah1);
            if(normalBackgroundColor == -1) {
                normalBackgroundColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            titleBar.setBackgroundColor(normalBackgroundColor);
            if(normalStatusColor == -1) {
                normalStatusColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            setStatusBarColor(normalStatusColor);
        }

        adapter.setSelectionMode(editMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Item clicks are detached while paused and re-attached in onResume, so taps are ignored
        // while the page is not in front.
        listView.setOnItemClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void hideLoading() {
        // Same back rule as the navigation button.
        if (editMode && !initialEditMode) {
            setEditMode(false);
        } else {
            presentDefault();
        }
    }

    /**
     * Runs on a worker thread. It returns without doing anything when the contact manager or login
     * entry is missing or the activity is gone. On success it sets result code -1, clears
     * needsReload and leaves through presentDefault. An ApiException is shown through ErrorToaster
     * by its statusNo. Once the call has run, finally dismisses the progress dialog whether or not
     * it threw.
     */
    private void removeMember(final String selAccount) {
        ThreadDispatcher.execute(new Runnable() {
            public void run() {
                ContactManager contactMgr = UserDataManager.getContactManager();
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (contactMgr == null || loginEntry == null) {
                    return;
                }
                if (isActivityGone()) {
                    return;
                }
                try {
                    GroupApi.transferGroup(loginEntry, groupId, selAccount);
                    setResultCode(-1);
                    needsReload = false;
                    presentDefault();
                } catch (ApiException e) {
                    ErrorToaster.showToast(activity, e.statusNo);
                } finally {
                    DialogUtils.dismissDialog(progressDialog);
                }
            }
        });
    }

    private void confirmRemove(String name, final String selAccount) {
        // The earlier confirmation dialog is closed first; the new one is stored in the field only
        // after show.
        DialogUtils.dismissDialog(dialog);
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), getString(R.string.a4f, name));
        dialog.setPositiveButton(R.string.b3g, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Any earlier progress dialog is dismissed and replaced, then the background
                // transfer for the chosen account starts.
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = null;
                progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.a4o));
                DialogUtils.showDialog(progressDialog);
                removeMember(selAccount);
            }
        });
        dialog.setNegativeButton(R.string.fm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
        dialog.show();
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listView == null) return;
        // Positions include the header row. Example: with one header, position 0 is the header and
        // is ignored, and position 3 maps to adapter index 2 for both name and id.
        int headerCnt = listView.getHeaderViewsCount();
        if (position == 0 && headerCnt > 0) return;
        if (adapter != null) {
            confirmRemove(adapter.getNameAt(position - headerCnt),
                    adapter.getIdAt(position - headerCnt));
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // After a successful transfer needsReload is false, so the page-finish animation is
        // skipped.
        if(needsReload == true) {
            PageAnimation.pageFinish(activity);
        }
    }

    /**
     * The TextWatcher callbacks are empty; search input arrives through the SearchView listener.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * TITLE is returned as the page name; the EXTRA keys name the arguments read in onCreate.
     */
    public static final String TITLE = "groupManager";
    public static final String EXTRA_GROUP_ID = "extra.group.id";
    public static final String EXTRA_EDIT_MODE = "extra.editmode";
    public static final String EXTRA_CAN_DEL = "extra.can_del";
    public static final String EXTRA_CAN_ADD = "extra.can_add";
    /**
     * -1 means the color has not been loaded from resources yet; setEditMode fills these in.
     */
    private int editBackgroundColor = -1;
    private int editStatusColor = -1;
    private int normalBackgroundColor = -1;
    private int normalStatusColor = -1;

}
