/*
 * Hosts the group member list with a RecyclerView fed by GroupManagerAdapter and a toolbar that
 * has an edit item and a manage item. Arguments read in onCreate set the group, whether the screen
 * starts in edit mode and whether the menu items are usable. The manage item first switches into
 * edit mode, where tapping rows selects members. A second tap sends the selection through
 * addOrRemoveManagers on a background thread and leaves edit mode on success. Back navigation
 * leaves an edit mode entered on this screen, otherwise it closes the page.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.util.List;

public class GroupManagerFragment extends BaseContainerFragment implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    RecyclerView recyclerView;
    GroupManagerAdapter adapter;
    View emptyView;
    /**
     * Both menu items are also shown and hidden by the adapter after each of its loads.
     */
    MenuItem editMenuItem;
    MenuItem manageMenuItem;

    private String groupId;
    boolean editMode;
    /**
     * Records whether the screen was opened in edit mode. If it was opened normally and manage was
     * tapped, back returns to the normal list instead of closing the page.
     */
    boolean wasEditMode;
    boolean canDelete;

    private Dialog progressDialog;

    /**
     * All four colors use -1 as a not-yet-loaded mark; each is read from resources on first use
     * and then reused.
     */
    private int editBackgroundColor = -1;
    private int editStatusColor = -1;

    private int normalBackgroundColor = -1;
    private int normalStatusColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be read before setupToolbar, which hides both menu items when canDelete
        // is false.
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("extra.group.id");
            editMode = args.getBoolean("extra.editmode");
            wasEditMode = this.editMode;
            canDelete = args.getBoolean("extra.can_del");
        }

        setupToolbar();
    }

    private void setupToolbar() {
        this.titleBar.inflateMenu(R.menu.f);
        this.titleBar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode && !wasEditMode) {
                    setEditMode(false);
                } else {
                    presentDefault();
                }
            }
        });
        this.titleBar.setTitle(R.string.a39);
        titleBar.setNavigationIcon(R.drawable.ah1);

        // The edit item always reports clicks here, but the manage item only does so when deletion
        // is allowed; otherwise both start hidden.
        editMenuItem = this.titleBar.getMenu().findItem(R.id.ab);
        editMenuItem.setOnMenuItemClickListener(GroupManagerFragment.this);

        manageMenuItem = this.titleBar.getMenu().findItem(R.id.an);
        if (canDelete) {
            manageMenuItem.setOnMenuItemClickListener(GroupManagerFragment.this);
        } else {
            manageMenuItem.setVisible(false);
            editMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oo, null);

        this.emptyView = view.findViewById(R.id.ahc);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.a5w);
        // Creating the adapter starts its first load.
        adapter = new GroupManagerAdapter(getActivity(), this, groupId);

        // An IndexOutOfBoundsException during layout is logged and swallowed, so that layout pass
        // is skipped instead of crashing the screen.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        // Must come after the adapter exists, because setEditMode hands the flag to the adapter,
        // which reloads its rows.
        setEditMode(editMode);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Release dismisses the adapter's dialogs and stops its pool; its listener is then removed
        // so later results no longer reload a detached list.
        if (this.adapter != null) {
            this.adapter.release();
            this.adapter.unregisterListener();
        }
    }

    /**
     * Switches toolbar colors, title and menu items between the two modes, then passes the flag to
     * the adapter, whose reload may change the menu items again.
     */
    private void setEditMode(boolean edit) {
        this.editMode = edit;
        if (this.editMode) {
            if (this.editBackgroundColor == -1) {
                this.editBackgroundColor = AppContext.getContext().getResources().getColor(R.color.gh);
            }
            this.titleBar.setBackgroundColor(GroupManagerFragment.this.editBackgroundColor);
            if (this.editStatusColor == -1) {
                this.editStatusColor = AppContext.getContext().getResources().getColor(R.color.g2);
            }
            setStatusBarColor(this.editStatusColor);
            // In edit mode both items start hidden; the manage item comes back once a member is
            // selected.
            manageMenuItem.setVisible(false);
            editMenuItem.setVisible(false);

            this.titleBar.setTitle(R.string.a36);
        } else {
            // Leaving edit mode shows both items only when canDelete is set.
            if (this.canDelete) {
                manageMenuItem.setVisible(true);
                editMenuItem.setVisible(true);
            }

            if (this.normalBackgroundColor == -1) {
                this.normalBackgroundColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            this.titleBar.setBackgroundColor(GroupManagerFragment.this.normalBackgroundColor);
            if (this.normalStatusColor == -1) {
                this.normalStatusColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            setStatusBarColor(this.normalStatusColor);

            this.titleBar.setTitle(R.string.a39);
        }
        this.adapter.setEditModeFlag(edit);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getPageName() {
        return "groupManagerList";
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Rows are rebuilt each time the page is entered again.
        if (adapter != null) adapter.reload();
    }

    /**
     * 菜单项点击
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == this.editMenuItem) {
            openGroupEditor();
        } else if (item == this.manageMenuItem) {
            if (editMode) {
                //添加、删除管理员 操作
                addOrRemoveManagers();
            } else {
                //进入管理员编辑状态
                setEditMode(true);
            }
        }

        return false;
    }

    private void openGroupEditor() {
        Bundle bundle = new Bundle();
        bundle.putString("extra.group.id", groupId);
        bundle.putBoolean("extra.editmode", true);
        // The editor opens already in edit mode; can_del is set whenever an adapter exists,
        // regardless of this screen's own canDelete.
        if (adapter != null) bundle.putBoolean("extra.can_del", true);
        bundle.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupMemberFragment.class, bundle, 1);
    }

    @Override
    public void hideLoading() {
        // Follows the same rule as the navigation button.
        if (editMode && !wasEditMode) {
            setEditMode(false);
        } else {
            presentDefault();
        }
    }

    /**
     * 列表项点击
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (recyclerView == null) return;

        // Position 0 is the first header in both modes, so it is never selected or opened.
        if (position == 0) {
            return;
        }

        if (editMode && canDelete) {
            if (adapter != null) {
                // Counts before and after the toggle drive the manage item: the first pick (0 to
                // 1) shows it and dropping the last (1 to 0) hides it.
                int oldSelectedCount = adapter.selectedCount();
                adapter.toggleItem(position);
                int newSelectedCount = adapter.selectedCount();
                if (oldSelectedCount == 0 && newSelectedCount > 0) {
                    //add manage item displayed only if item selected count > 0
                    if (canDelete) manageMenuItem.setVisible(true);
                } else if (oldSelectedCount == 1 && newSelectedCount == 0) {
                    //hide manage item for selected count == 0
                    manageMenuItem.setVisible(false);
                }
            }
        } else {
            // Outside selection mode a tap opens the member's profile.
            if (adapter != null) {
                adapter.openItem(position);
            }
        }
    }

    /**
     * 添加或删除管理员
     */
    private void addOrRemoveManagers() {
        // Without a connection nothing is sent and no progress dialog appears.
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(this.recyclerView, R.string.k4, -1);
            return;
        }

        // The dialog is built lazily and nulled after dismissal, so each request after a finished
        // one gets a new dialog.
        if (progressDialog == null) {
            this.progressDialog = DialogHelper.createProgressDialog(this.activity, getString(R.string.b46));
        }
        this.progressDialog.show();

        (new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // A missing login entry ends the request: the dialog is dismissed on the main
                // thread and no change is sent.
                if (UserDataManager.getAccountManager().getLoginEntry() == null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) return;
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = null;
                        }
                    });
                    SnackbarUtils.showSnackbar(recyclerView, R.string.k4, -1);
                    return;
                }

                boolean flag = false;
                // The selection is copied into an array, so the request uses the picks as they
                // stand at this moment.
                List<String> selectedMembers = adapter.getSelectedMembers();
                String groupId = GroupManagerFragment.this.groupId;
                String[] members = new String[selectedMembers.size()];
                for (int i = 0; i < members.length; i++) {
                    members[i] = selectedMembers.get(i);
                }

                ContactManager groupService = UserDataManager.getContactManager();
                // With no contact manager, flag stays false and the request counts as failed.
                if (groupService != null) {
                    try {
                        flag = groupService.addOrRemoveGroupManager(
                                groupId, false, members);
                    } catch (ApiException e) {
                        FileLogger.info("got exception while addOrRemoveGroupManager for groupId:" + GroupManagerFragment.this.groupId + ", e.msg:" + e.getMessage());
                        // Status 830 shows its own message and returns before the reload and the
                        // result handling below.
                        if(e.statusNo == 830){
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(activity, R.string.v5, 0);
                            return;
                        }
                        // Other API errors fall through to the reload and the generic failure
                        // message.
                        flag = false;
                    }
                }

                // Rows are rebuilt whether or not the change succeeded.
                adapter.reload();
                final boolean success = flag;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) return;
                        DialogUtils.dismissDialog(progressDialog);
                        progressDialog = null;

                        if (success) {
                            // Ending edit mode also clears the adapter's selection.
                            setEditMode(false);
                        } else {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.fs, -1);
                        }
                    }
                });
            }
        })).start();
    }

    @Override
    public void presentDefault() {
        // After the base class handling, runs the page-finish animation on the host activity.
        super.presentDefault();
        PageAnimation.pageFinish(this.activity);
    }
}
