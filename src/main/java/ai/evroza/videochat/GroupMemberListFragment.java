/*
 * Shows a group's members in a searchable list under a toolbar and lets the user do one of three
 * things: pick one member and return it as this page's result when actionAt is set, select members
 * and remove them from the group in edit mode, or open a contact picker to invite more people.
 * onCreate reads the group id and mode flags from the arguments and builds the menu. onCreateView
 * builds the list and adapter. setEditMode then keeps the toolbar colors, menu items and the
 * adapter's edit state in step. Contact lookups and the removal request run through
 * ThreadHelper.execute, and each result is posted back to the main thread, which checks the
 * activity before touching the UI.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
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

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.List;

public class GroupMemberListFragment extends BaseFragment implements TextWatcher,
        MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    private static final String PAGE_NAME = "groupManager";

    private String groupId;
    private MenuItem editMenuItem;
    private MenuItem inviteMenuItem;
    private MenuItem searchMenuItem;
    private Bundle arguments;

    public TextView titleView;
    private ViewGroup rootView;
    ListView listView;

    View emptyView;
    private FrameLayout loadingContainer;
    private ProgressBar progressBar;

    boolean editMode;
    boolean canDelete;
    boolean canAdd;
    /**
     * Holds the editMode the page was opened with. When true, leaving edit mode closes the page
     * instead of returning to the plain list; the navigation, search-collapse, hideLoading and
     * post-removal handlers all branch on it.
     */
    boolean wasEditMode;

    MemberListAdapter adapter;
    private Dialog loadingDialog;

    /**
     * State for isDuplicateClick; 0 and -1 mean no click has been recorded yet.
     */
    private long lastClickTime = 0;
    private long lastClickId = -1;
    /**
     * Re-runs refreshEmptyView on every adapter change or invalidation. It is registered in
     * onCreateView and unregistered in onDestroy.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            refreshEmptyView();
        }

        @Override
        public void onInvalidated() {
            refreshEmptyView();
        }

    };
    private SearchView searchView;

    private boolean actionAt = false;
    /**
     * Toolbar and status bar colors are loaded lazily, and -1 means not loaded yet; a resolved
     * color that happens to equal -1 (opaque white) is just looked up again on each call.
     */
    private int editBackgroundColor = -1;
    private int editStatusBarColor = -1;
    private int normalBackgroundColor = -1;
    private int normalStatusBarColor = -1;
    private ImageView searchIcon;
    private TextView headerText;
    private View headerView;

    /**
     * Syncs the empty view, list visibility and header text with the adapter. The empty view
     * appears only in edit mode with zero rows; the list hides whenever it has zero rows. The
     * header text changes only outside the adapter's edit mode and when actionAt is off. It shows
     * the selected count when something is selected, a fixed text when canDelete and editMode are
     * both set, and otherwise the member count; for example, 12 rows with none selected gives the
     * count message with "12".
     */
    public void refreshEmptyView() {
        if (adapter != null) {
            int count = adapter.getCount();
            int selected = adapter.getSelectedCount();
            // Reads the adapter's own edit flag rather than the editMode field.
            boolean editModeNew = adapter.isEditMode();
            if (editModeNew) {
                emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            listView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

            if (!editModeNew && !actionAt) {
                String message;
                if (selected > 0) {
                    message = getString(R.string.a34, String.valueOf(selected));
                } else {
                    if (canDelete && editMode) {
                        message = getString(R.string.a2t);
                    } else {
                        message = getString(R.string.a4w, String.valueOf(count));
                    }
                }
                // headerText is null until onCreateView has run.
                if (headerText != null) {

                    headerText.setText(message);
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys default to false, except canAdd, which defaults to true; null arguments
        // leave groupId null.
        Bundle args = getArguments();
        if (args != null) {
            this.arguments = args;
            this.groupId = args.getString("extra.group.id");
            this.editMode = args.getBoolean("extra.editmode");
            this.wasEditMode = this.editMode;
            this.canDelete = args.getBoolean("extra.can_del");
            this.actionAt = args.getBoolean("extra.action.at");
            this.canAdd = args.getBoolean("extra.can_add", true);
        }

        // Builds the menu here, before onCreateView, so searchMenuItem, editMenuItem and
        // inviteMenuItem already exist when onCreateView calls setEditMode.
        setupToolbar();
    }

    private void setupToolbar() {
        toolbar.inflateMenu(R.menu.d);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If edit mode was entered from the plain list, back only leaves edit mode;
                // otherwise it closes the page.
                if (editMode && !wasEditMode) {
                    setEditMode(false);
                } else {
                    presentDefault();
                }
            }
        });
        searchMenuItem = toolbar.getMenu().findItem(R.id.aw);
        // The search view is kept expanded; setEditMode expands it again on every mode change.
        searchMenuItem.expandActionView();
        MenuUtil.setOnActionExpandListener(searchMenuItem, new MenuUtil.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view follows the same rule as the navigation button, and
                // it also hides the keyboard when returning to the list.
                if (editMode && !wasEditMode) {
                    setEditMode(false);
                    clearSearchFocus();
                } else {
                    presentDefault();
                }
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
        });

        searchView = (SearchView) MenuUtil.getActionView(searchMenuItem);

        // search_close_btn is the SearchView's clear button, and this code keeps it hidden on
        // every query change and layout pass.
        searchIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchView.onActionViewExpanded();
        searchView.setQueryHint(AppContext.getContext().getResources().getString(R.string.b6h));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and change both filter the adapter the same way; the adapter is null
                // before onCreateView.
                if (adapter != null) {
                    searchIcon.setVisibility(View.GONE);
                    adapter.filter(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (adapter != null) {
                    searchIcon.setVisibility(View.GONE);
                    adapter.filter(query);
                }
                return false;
            }
        });

        searchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Hides the clear button again after any layout pass, so it stays hidden even if
                // the search view shows it.
                if (searchIcon.getVisibility() != View.GONE) {
                    searchIcon.setVisibility(View.GONE);
                }

            }
        });

        inviteMenuItem = toolbar.getMenu().findItem(R.id.ab);
        inviteMenuItem.setOnMenuItemClickListener(this);

        editMenuItem = toolbar.getMenu().findItem(R.id.an);
        // In actionAt mode both actions are hidden. Otherwise the edit item gets a click listener
        // only when canDelete is set, and it is hidden when canDelete is off.
        if (!actionAt) {
            if (canDelete) {
                editMenuItem.setOnMenuItemClickListener(this);
            } else {
                editMenuItem.setVisible(false);
            }
        } else {
            inviteMenuItem.setVisible(false);
            editMenuItem.setVisible(false);
        }

        // Starts with the search view unfocused and the keyboard hidden, even though the view is
        // expanded.
        clearSearchFocus();

    }

    /**
     * Hides the keyboard, ignoring any exception from the lookup or the hide call, then makes the
     * search view unfocusable so it does not grab focus again.
     */
    private void clearSearchFocus() {
        if (searchView != null) {
            try {
                KeyboardUtil.hideKeyboard(searchView.findFocus());
            } catch (Exception e) {
            }
            searchView.setFocusable(false);
            searchView.clearFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.op, null);

        emptyView = rootView.findViewById(R.id.ahc);

        titleView = (TextView) rootView.findViewById(R.id.a0x);

        listView = (ListView) rootView.findViewById(R.id.a5w);

        loadingContainer = (FrameLayout) rootView.findViewById(R.id.a95);
        progressBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);

        // The header is inflated against listView for its layout params but not attached to it.
        // addHeaderView puts it at list position 0, so every adapter row is offset by the header
        // count in onItemClick.
        headerView = inflater.inflate(R.layout.o_, listView, false);
        headerText = (TextView) headerView.findViewById(R.id.a1q);
        if (actionAt) {
            headerText.setText(getString(R.string.a3w));
        } else {
            headerText.setText(getString(R.string.a2e));

        }
        listView.addHeaderView(headerView);
        adapter = new MemberListAdapter(getContext(), groupId, this, actionAt, true);
        adapter.registerDataSetObserver(dataObserver);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Must run after the adapter exists, because setEditMode ends by calling
        // adapter.setEditMode.
        setEditMode(editMode);

        // The spinner stays visible until hideLoading2 removes it.
        showLoading();
        return rootView;
    }

    /**
     * Removes the loading container at most once. Errors are ignored, and the finally block nulls
     * both fields, so later calls and showLoading do nothing.
     */
    public void hideLoading2() {
        if (progressBar != null) {
            try {
                loadingContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                progressBar.setIndeterminateDrawable(null);
                progressBar.setAnimation(null);
                rootView.removeView(loadingContainer);
            } catch (Throwable ignored) {
            } finally {
                loadingContainer = null;
                progressBar = null;
            }
        }
    }

    /**
     * Does nothing once hideLoading2 has run, because progressBar is then null.
     */
    public void showLoading() {
        if (progressBar != null) {
            try {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the adapter's work and unregisters the observer before destroying the adapter,
        // so the fragment gets no change callbacks from a torn-down adapter.
        hideLoading2();
        super.onDestroy();
        if (adapter != null) {
            adapter.cancel();
            if (dataObserver != null) {
                adapter.unregisterDataSetObserver(dataObserver);
            }
            dataObserver = null;
            adapter.destroy();
        }
    }

    /**
     * Switches the toolbar between edit and normal appearance and menu sets, then mirrors the mode
     * into the adapter. Edit mode hides both menu items; onItemClick shows the edit item again
     * once a member is selected.
     */
    private void setEditMode(boolean b) {
        searchMenuItem.expandActionView();

        editMode = b;
        if (b) {
            toolbar.setNavigationIcon(R.drawable.apl);

            if (editBackgroundColor == -1) {
                editBackgroundColor = AppContext.getContext().getResources().getColor(R.color.gh);
            }
            toolbar.setBackgroundColor(editBackgroundColor);
            if (editStatusBarColor == -1) {
                editStatusBarColor = AppContext.getContext().getResources().getColor(R.color.g2);
            }
            setStatusBarColor(editStatusBarColor);

            editMenuItem.setVisible(false);
            inviteMenuItem.setVisible(false);
        } else {
            toolbar.setNavigationIcon(R.drawable.ah1);

            // Only ever shows the edit item here; setupToolbar already hid it when canDelete is
            // off.
            if (canDelete) {
                editMenuItem.setVisible(true);
            }

            // The invite item appears only outside actionAt mode and only when adding is allowed.
            if (!actionAt && canAdd) {
                inviteMenuItem.setVisible(true);
            } else {
                inviteMenuItem.setVisible(false);
            }

            if (normalBackgroundColor == -1) {
                normalBackgroundColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }

            toolbar.setBackgroundColor(normalBackgroundColor);
            if (normalStatusBarColor == -1) {
                normalStatusBarColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            setStatusBarColor(normalStatusBarColor);
        }

        adapter.setEditMode(b);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The item click listener is detached while paused, so taps during page transitions do
        // nothing, and onResume attaches it again.
        listView.setOnItemClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == inviteMenuItem) {
            openGroupSettings();
        } else if (item == editMenuItem) {
            if (editMode) {
                exitGroup();
            } else {
                setEditMode(true);
            }
        }
        return false;
    }

    /**
     * Reads the group's member limit on a background thread, using -1 when there is no store or no
     * contact. It also reads whether the group is official or verified. It then opens
     * ContactSelectFragment for a result on the main thread with those values in its bundle.
     */
    private void openGroupSettings() {
        ThreadHelper.execute(new Runnable() {

            @Override
            public void run() {
                // The activity is checked on both threads because it can finish while the lookup
                // runs.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                int limit = -1;

                ContactStore cs = ServiceLocator.getContactStore();
                if (cs != null) {
                    ContactEntry groupEntry = cs.getContact(groupId);
                    if (groupEntry != null) {
                        limit = groupEntry.memberLimit;
                    }
                }

                final int limit2 = limit;
                final boolean userIdentity = ArrayUtils.isOfficialGroup(groupId)
                        || ArrayUtils.isVerifiedGroup(groupId);

                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("evbenex.extra_groupid", groupId);
                        bundle.putBoolean("evbenex.extra_user_identity", userIdentity);
                        bundle.putInt("evbenex.extra_group_member_limit", limit2);
                        bundle.putInt("evbenex.extra_from", 257);
                        bundle.putInt("present_flags", 2);
                        DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ContactSelectFragment.class, bundle, 1, 1);
                    }
                });
            }
        });
    }

    /**
     * Follows the same exit rule as the navigation button: it leaves edit mode if that mode was
     * entered here, and otherwise closes the page.
     */
    @Override
    public void hideLoading() {
        if (editMode && !wasEditMode) {
            setEditMode(false);
        } else {
            presentDefault();
        }

    }

    /**
     * Returns true for a repeat click on the same id within interval ms, without updating the
     * stored time, so the window is measured from the last accepted click. For example, id 7 at
     * t=1000 is accepted; id 7 at t=2000 with an interval of 1500 gives diff=1000, so it is
     * rejected; a click on another id is always accepted and resets the state.
     */
    public boolean isDuplicateClick(long curId, long interval) {
        long curTime = System.currentTimeMillis();
        long diff = curTime - lastClickTime;
        if (lastClickId == curId && lastClickTime > 0 && diff < interval) {
            return true;
        }
        lastClickTime = curTime;
        lastClickId = curId;
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (isDuplicateClick(id, 1500)) {
            return;
        }

        if (listView == null) {
            return;
        }
        // Rows below the header map to adapter position minus the header count; with one header,
        // list position 3 is adapter row 2.
        final int headerCount = listView.getHeaderViewsCount();

        // Disable the head view.
        if (position == 0 && headerCount > 0) {
            return;
        }

        // Returns the tapped member's id, plus a display name when one is found, as the result,
        // then closes the page. If the store or the member's contact is missing, no result is set
        // and the page stays open.
        if (actionAt) {
            Intent data = new Intent();
            if (adapter != null) {
                final String hid = adapter.getMemberId(position - headerCount);
                data.putExtra("extra.action.at.result.user_hid", hid);

                final Intent resultIntent = data;

                ThreadHelper.execute(new Runnable() {

                    @Override
                    public void run() {
                        ContactStore cs = ServiceLocator.getContactStore();
                        if (cs == null) {
                            return;
                        }

                        ContactEntry userEntry = cs.getContact(hid);

                        if (userEntry == null) {
                            userEntry = cs.getContact(hid);
                        }

                        if (userEntry == null) {
                            return;
                        }

                        String name = "";
                        // The name comes from the first non-empty source in this order: a fixed
                        // string when the id is the group's own id, the member's customName, the
                        // group's remark for that id, then ArrayUtils.getDisplayName. customName
                        // and remarks are used only when the group entry has a remarkMap.
                        if (hid.equals(groupId)) {
                            name = AppContext.getContext().getString(R.string.a3v);
                        } else {
                            ContactEntry groupEntry = cs.getContact(groupId);

                            if (groupEntry != null && groupEntry.remarkMap != null) {

                                if (userEntry != null && !TextUtils.isEmpty(userEntry.customName)) {
                                    name = userEntry.customName;
                                } else {
                                    name = groupEntry.remarkMap.get(hid);
                                }
                            }

                            if (TextUtils.isEmpty(name)) {
                                name = ArrayUtils.getDisplayName(hid, userEntry);
                            }
                        }

                        if (!TextUtils.isEmpty(name)) {
                            resultIntent.putExtra("extra.action.at.result.user_name", name);
                        }

                        ThreadHelper.postToMain(new Runnable() {

                            @Override
                            public void run() {
                                // The result is set only if the activity is still alive when the
                                // lookup finishes.
                                if (!isActivityAlive()) {
                                    return;
                                }

                                setResultWithIntent(256, resultIntent);
                                presentDefault();
                            }
                        });
                    }
                });
            }
        } else if (editMode && canDelete) {
            // Toggles the row's selection and keeps the edit item visible only while something is
            // selected. For example, going from 0 to 1 selected shows it, and going from 1 to 0
            // hides it.
            if (adapter != null) {
                int selected = adapter.getSelectedCount();
                adapter.toggleSelection(position - headerCount);
                int nowSelected = adapter.getSelectedCount();
                if (selected == 0 && nowSelected > 0) {
                    if (canDelete) {
                        editMenuItem.setVisible(true);
                    }
                } else if (selected == 1 && nowSelected == 0) {
                    editMenuItem.setVisible(false);
                }
            }
        } else {
            if (adapter != null) {
                // Outside actionAt and deletable edit mode, the adapter handles the tap itself.
                adapter.handleClick(position - headerCount);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is ignored; request code 1 shows a snackbar only when the
        // group.black.list flag is set.
        if (data == null) {
            return;
        }

        if (requestCode == 1 && data.getBooleanExtra("evbenex.group.black.list", false)) {
            ToastUtil.showSnackbar(listView, R.string.a2n, -1);
        }
    }

    /**
     * Removes the selected members from the group. It stops early when offline, then shows a
     * progress dialog and sends the ids through GroupApi.kickGroupMembers on a background thread.
     * On success it also drops the members from the local contact store and the group's aliases.
     * Back on the main thread it dismisses the dialog. Then it either closes the page or leaves
     * edit mode, or it shows a failure message.
     */
    private void exitGroup() {
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(listView, R.string.k4, -1);
            return;
        }

        // The progress dialog is created once and reused until a completion path sets it to null.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b46));
        }

        loadingDialog.show();
        ThreadHelper.execute(new Runnable() {

            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                boolean success = false;
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                if (loginEntry == null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            DialogUtil.dismissDialog(loadingDialog);
                            loadingDialog = null;
                        }
                    });

                    ToastUtil.showSnackbar(listView, R.string.k4, -1);
                    return;
                } else {
                    // Copies the adapter's current selection into an array; this is both the
                    // request payload and the list used for local cleanup.
                    List<String> list = adapter.getSelectedMembers();
                    final String gid = groupId;
                    String[] ids = new String[list.size()];
                    try {
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = list.get(i);
                        }
                        success = GroupApi.kickGroupMembers(loginEntry, gid, ids);
                    } catch (ApiException e) {
                        // Status 830 shows its own message on the main thread and returns,
                        // skipping local cleanup and the normal completion step. Any other
                        // ApiException counts as a failed request.
                        if (e.statusNo == 830) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    DialogUtil.dismissDialog(loadingDialog);
                                    ToastUtil.showSnackbar(activity.getWindow().getDecorView(),
                                            R.string.v5, -1);
                                }
                            });

                            return;
                        } else {
                            success = false;
                        }
                    }

                    if (success) {
                        ContactStore cs = ServiceLocator.getContactStore();
                        if (cs != null) {
                            ContactEntry groupEntry = cs.getContact(gid);
                            // update records whether any alias was removed, so the group entry is
                            // saved at most once, after the loop.
                            boolean update = false;
                            for (int i = 0; i < ids.length; i++) {
                                cs.removeGroupMember(gid, ids[i]);

                                if (groupEntry != null && groupEntry.aliases.contains(ids[i])) {
                                    groupEntry.aliases.remove(ids[i]);
                                    update = true;
                                }
                            }

                            if (update) {
                                cs.saveContact(groupEntry);
                            }
                        }
                        Analytics.logNetworkEventWithParam("GroupAction", "ExitGroup", "Admin");
                    }

                    final boolean result = success;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            DialogUtil.dismissDialog(loadingDialog);
                            loadingDialog = null;
                            if (result) {
                                // After a successful removal, a page opened in edit mode closes;
                                // otherwise it returns to the plain list.
                                if (wasEditMode) {
                                    presentDefault();
                                } else {
                                    setEditMode(false);
                                }
                            } else {
                                ToastUtil.showSnackbar(activity.getWindow().getDecorView(),
                                        R.string.fs, -1);
                            }

                        }
                    });
                }
            }
        });

    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    /**
     * The TextWatcher callbacks are empty; search filtering runs through the SearchView query
     * listener instead.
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

    @Override
    public void presentDefault() {
        super.presentDefault();
        ActivityTransition.pageFinish(activity);
    }

}
