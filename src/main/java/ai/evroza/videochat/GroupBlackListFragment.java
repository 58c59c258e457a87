/*
 * Shows a group's black list in a RecyclerView backed by GroupMembersAdapter. Users with delete
 * rights can pick entries to take off the list. One toolbar item opens GroupAddBlackFragment to
 * add entries. The other first switches to selection mode, and a second tap sends the selected
 * accounts for removal. setEditMode swaps the toolbar and status bar colours, the title and the
 * menu items. The list reloads each time the page is entered and after each removal request.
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
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.util.List;

public class GroupBlackListFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    private String groupId;
    RecyclerView recyclerView;
    TextView emptyText;
    boolean editMode;
    boolean initialEditMode;
    GroupMembersAdapter memberAdapter;

    MenuItem deleteItem;
    MenuItem editItem;
    boolean canDelete;

    /**
     * A value of -1 marks a colour not read yet; setEditMode resolves each colour from resources
     * once.
     */
    private int editModeColor = -1;
    private int editStatusBarColor = -1;
    private int normalColor = -1;
    private int normalStatusBarColor = -1;

    // Reads the group id and the mode flags from the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("extra.group.id");
            editMode = args.getBoolean("extra.editmode");
            initialEditMode = editMode;
            canDelete = args.getBoolean("extra.can_del");
        }
        // Runs after canDelete is read, because menu visibility depends on it. It must run before
        // onCreateView, because setEditMode uses the menu items.
        setupToolbar();

    }

    private void setupToolbar() {
        titleBar.inflateMenu(R.menu.e);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice as hideLoading: leave a selection mode entered later, otherwise
                // close the page.
                if (editMode
                        && !initialEditMode) {
                    setEditMode(false);
                } else {
                    presentDefault();
                }
            }
        });

        titleBar.setTitle(R.string.a2j);
        titleBar.setNavigationIcon(R.drawable.ah1);
        deleteItem = titleBar.getMenu().findItem(R.id.ab);
        deleteItem.setOnMenuItemClickListener(this);
        editItem = titleBar.getMenu().findItem(R.id.an);
        // Without delete rights both menu items stay hidden and get no click handling.
        if (canDelete) {
            editItem.setOnMenuItemClickListener(this);
        } else {
            editItem.setVisible(false);
            deleteItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oo, null);

        emptyText = (TextView) view.findViewById(R.id.ahc);
        // Empty-state text for a list with no blacklisted members.
        emptyText.setText(R.string.a2i);

        recyclerView = (RecyclerView) view.findViewById(R.id.a5w);
        memberAdapter = new GroupMembersAdapter(getActivity(), this, groupId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            // an index error during layout is logged instead of crashing
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        });
        recyclerView.setAdapter(memberAdapter);

        // Applies the mode from the arguments; editItem and deleteItem already exist because
        // setupToolbar ran in onCreate.
        setEditMode(editMode);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (memberAdapter != null) {
            // Releases the adapter and detaches its registration when the fragment is destroyed.
            memberAdapter.release();
            memberAdapter.unregister();
        }
    }

    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Edit mode hides both menu items and sets the edit title; onItemClick shows editItem
        // again once a first entry is selected. Normal mode shows the items only with delete
        // rights. Both normal colours come from R.color.jd.
        if (editMode) {
            if (editModeColor == -1) {
                editModeColor = AppContext.getContext().getResources().getColor(R.color.gh);
            }
            titleBar.setBackgroundColor(editModeColor);
            if (editStatusBarColor == -1) {
                editStatusBarColor = AppContext.getContext().getResources().getColor(R.color.g2);
            }
            setStatusBarColor(editStatusBarColor);
            editItem.setVisible(false);
            deleteItem.setVisible(false);
            titleBar.setTitle(R.string.a3s);
        } else {
            if (canDelete) {
                editItem.setVisible(true);
                deleteItem.setVisible(true);
            }
            if (normalColor == -1) {
                normalColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            titleBar.setBackgroundColor(normalColor);
            if (normalStatusBarColor == -1) {
                normalStatusBarColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            setStatusBarColor(normalStatusBarColor);
            titleBar.setTitle(R.string.a2j);
        }
        memberAdapter.setSelectionMode(editMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onEnter() {
        // Reloads the black list each time the page is entered, so entries added on the add page
        // appear on return.
        super.onEnter();
        if (memberAdapter != null) {
            memberAdapter.reload();
        }
    }

    @Override
    public String getPageName() {
        return "groupBlackList";
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == deleteItem) {
            openAddBlackPage();
        } else if (item == editItem) {
            // The first tap enters selection mode; a tap while in selection mode sends the
            // removal.
            if (editMode) {
                unblockSelectedMembers();
            } else {
                setEditMode(true);
            }
        }

        return false;
    }

    /**
     * Opens the add page already in edit mode, so it closes after a successful block. The can_del
     * flag is set whenever the adapter exists.
     */
    private void openAddBlackPage() {
        Bundle bundle = new Bundle();
        bundle.putString("extra.group.id", groupId);
        bundle.putBoolean("extra.editmode", true);
        if (memberAdapter != null) {
            bundle.putBoolean("extra.can_del", true);
        }
        bundle.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupAddBlackFragment.class, bundle, 1);
    }

    @Override
    public void hideLoading() {
        if (editMode
                && !initialEditMode) {
            setEditMode(false);
        } else {
            presentDefault();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (recyclerView == null)
            return;

        // Position 0 is ignored; other positions reach the adapter unchanged.
        if (position == 0)
            return;


        if (!editMode || !canDelete) {
            if (memberAdapter != null) {
                memberAdapter.openMemberChat(position);
            }
        } else {
            if (memberAdapter != null) {
                int selectedCount = memberAdapter.getSelectedCount();

                memberAdapter.onItemClicked(position);
                int selectedCount2 = memberAdapter.getSelectedCount();

                // Compares the selection count before and after the tap. Going from 0 to 1 or more
                // shows editItem, given delete rights. Going from 1 to 0 hides it again.
                if (selectedCount == 0 && selectedCount2 > 0) {
                    if (canDelete) {
                        editItem.setVisible(true);
                    }
                } else if (selectedCount == 1 && selectedCount2 == 0) {
                    editItem.setVisible(false);
                }
            }
        }
    }

    private Dialog progressDialog;

    /**
     * Removes the selected members from the group's black list.
     */
    private void unblockSelectedMembers() {
        // Without a connection nothing is sent and no progress dialog appears.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(recyclerView, R.string.k4, -1);
            return;
        }

        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b46));
        }
        progressDialog.show();
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                AccountManager2 am = ServiceLocator.getAccountManager();
                // Without a login the dialog is dismissed on the main thread and no request is
                // made.
                if (am.getLoginEntry() == null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null
                                    || activity.isFinishing()) {
                                return;
                            }

                            DialogUtil.dismissDialog(progressDialog);
                            progressDialog = null;
                        }
                    });
                    ToastUtil.showSnackbar(recyclerView, R.string.k4, -1);
                    return;
                }

                List<String> selectedMemberList = memberAdapter.getSelectedMembers();
                String groupId = GroupBlackListFragment.this.groupId;
                boolean success = false;
                // Copies the selection into the array the contact manager expects.
                String[] jidArray = new String[selectedMemberList.size()];
                for (int i = 0; i < jidArray.length; ++i) {
                    jidArray[i] = selectedMemberList.get(i);
                }
                ContactManager cm = ServiceLocator.getContactManager();
                if (cm != null) {
                    try {
                        // The false flag removes the accounts from the black list.
                        success = cm.addOrRemoveGroupBlacklist(groupId, false, jidArray);
                    } catch (ApiException ae) {
                        // Error code 830 ends the task with its own snackbar and skips the reload.
                        // Other ApiExceptions leave success false.
                        if (ae.errorCode == 830) {
                            DialogUtil.dismissDialog(progressDialog);

                            ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.v5, -1);
                            return;
                        }
                    }
                }
                // Reloads on the worker thread before the result is posted, whether or not the
                // removal succeeded.
                memberAdapter.reload();

                final boolean ret = success;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null
                                || activity.isFinishing()) {
                            return;
                        }

                        DialogUtil.dismissDialog(progressDialog);
                        progressDialog = null;

                        // Success leaves selection mode; failure keeps the selection and shows a
                        // snackbar.
                        if (ret) {
                            setEditMode(false);
                        } else {
                            ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.fs, -1);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void presentDefault() {
        // Runs the base handling and then finishes the hosting page with its transition.
        super.presentDefault();
        ActivityTransition.pageFinish(activity);
    }
}
