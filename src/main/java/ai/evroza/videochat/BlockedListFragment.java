/*
 * Screen listing blocked contacts with a toolbar and a RecyclerView fed by BlockedListAdapter. The
 * toolbar's edit item works in two steps: the first tap enters edit mode, and the next tap
 * unblocks the selected keys through updateBlacklist with false on a worker thread. Entering or
 * leaving edit mode swaps toolbar and status bar colours and the title, and passes the flag on to
 * the adapter, which clears its selection when edit mode ends. The adapter itself shows or hides
 * the edit item and the empty-list title after each reload. onResume refreshes the adapter so
 * changes made elsewhere appear on return.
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

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.HashMap;
import java.util.List;

public class BlockedListFragment extends BaseContainerFragment implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    /**
     * editItem's visibility is changed here and by the adapter after each reload.
     */
    MenuItem addItem, editItem;

    RecyclerView listView;
    TextView titleView;
    boolean editMode;
    boolean initialEditMode;
    boolean canDelete;

    /**
     * -1 marks a colour not yet loaded; each is read from resources once and then reused.
     */
    private int editToolbarColor = -1;
    private int editStatusColor = -1;
    private int normalToolbarColor = -1;
    private int normalStatusColor = -1;

    private Dialog progressDialog;

    private BlockedListAdapter adapter;


    /**
     * setupToolbar runs here so editItem exists before the adapter created in onCreateView posts
     * its first result.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getBoolean("extra.editmode");
            initialEditMode = editMode;

            canDelete = args.getBoolean("extra.can_del");
        }

        setupToolbar();
    }

    /**
     * The navigation button behaves like hideLoading. Without canDelete the edit item gets no
     * listener and stays hidden.
     */
    private void setupToolbar() {
        // setup title bar
        titleBar.inflateMenu(R.menu.f);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode && !initialEditMode) {
                    setEditMode(false);
                    return;
                }
                presentDefault();
            }
        });
        titleBar.setTitle(R.string.ajn);
        titleBar.setNavigationIcon(R.drawable.ah1);

        addItem = titleBar.getMenu().findItem(R.id.ab);
        // The add item starts hidden; openPicker is reached only through it.
        addItem.setVisible(false);
        addItem.setOnMenuItemClickListener(this);

        editItem = titleBar.getMenu().findItem(R.id.an);
        if (canDelete) {
            editItem.setOnMenuItemClickListener(this);
        }
        else {
            editItem.setVisible(false);
        }
        // end of setup title bar
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle arg0) {
        // inflate main view
        View out = inflater.inflate(R.layout.q4, null);
        // Found before the adapter is built, since the adapter's first reload writes to it.
        titleView = (TextView)out.findViewById(R.id.ahc);
        titleView.setText(R.string.ajm);
        listView = (RecyclerView)out.findViewById(R.id.a5v);

        // bind controls
        adapter = new BlockedListAdapter(getActivity(), this);
        // Catches an IndexOutOfBoundsException thrown during child layout and logs it instead of
        // letting it propagate.
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                }
                catch (IndexOutOfBoundsException ex) {
                    FileLogger.debugWithThrowable("[wq] meet a IOOBE in RecyclerView", ex);
                }
            }
        });
        listView.setAdapter(adapter);



        setEditMode(editMode);

        return out;
    }

    /**
     * Edit mode hides the edit item until the adapter sees a selection, while browse mode shows it
     * again when canDelete is set. The adapter call comes last, so the list reloads with the new
     * mode.
     */
    private void setEditMode(boolean b) {
        this.editMode = b;

        if (editMode) {

            // Colours are resolved once on first use and cached in the fields.
            if (editToolbarColor == -1) {
                editToolbarColor = AppContext.getContext().getResources().getColor(R.color.gh);
            }
            titleBar.setBackgroundColor(editToolbarColor);
            if (editStatusColor == -1) {
                editStatusColor = AppContext.getContext().getResources().getColor(R.color.g2);
            }
            setStatusBarColor(editStatusColor);

            editItem.setVisible(false);
            titleBar.setTitle(R.string.ajp);
        }
        else {
            if (canDelete) {
                editItem.setVisible(true);
            }

            if (normalToolbarColor == -1) {
                normalToolbarColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            titleBar.setBackgroundColor(normalToolbarColor);
            if (normalStatusColor == -1) {
                normalStatusColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            setStatusBarColor(normalStatusColor);

            titleBar.setTitle(R.string.ajn);
        }

        adapter.setEditMode(editMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Reloads on each return so keys added in the picker show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Add opens the picker; edit enters edit mode on the first tap and removes the selection on
     * the next. Returns false in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        do {
            if (item == addItem) {
                openPicker();
                break;
            }

            if (item == editItem) {
                if (editMode) {
                    removeSelected();
                    break;
                }
                else {
                    setEditMode(true);
                    break;
                }
            }
        }
        while (false);

        return false;
    }

    private void openPicker() {
        Bundle args = new Bundle();
        args.putBoolean("extra.editmode", true);

        // can_del is set only when the adapter exists; the picker reads it as its canDelete flag.
        if (adapter != null) {
            args.putBoolean("extra.can_del", true);
        }

        args.putInt("present_flags", 2);

        DalvenoContainerActivity.presentFragmentWithAnim(activity, BlacklistPickerFragment.class, args, 1);
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        ActivityTransition.pageFinish(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Same rule as the navigation button: leave a later-entered edit mode, otherwise close.
     */
    @Override
    public void hideLoading() {
        if (editMode && !initialEditMode) {
            setEditMode(false);
            return;
        }
        presentDefault();
    }

    /**
     * Requires a network connection. On a worker thread, a missing or logged-out account only
     * dismisses the dialog; otherwise the selected keys are unblocked, the list refreshed, and on
     * success edit mode ends, which clears the selection.
     */
    private void removeSelected() {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(listView, R.string.k4, -1);
            return;
        }

        if (progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.ajo));
        }
        progressDialog.show();

        final PriorityThread work = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                final LoginEntry account = UserDataManager.getAccountManager().getCurrentLogin();
                if (account == null || !account.isLoggedIn()) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) return;
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = null;
                        }
                    });
                    SnackbarUtils.showSnackbar(listView, R.string.k4, -1);
                    return;
                }

                // The adapter's list is copied into an array before the request.
                final List<String> selected = adapter.getSelectedNames();
                String[] names = new String[selected.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = selected.get(i);
                }

                ContactManager contactService = UserDataManager.getContactManager();

                // Stays false when no contact manager is available.
                boolean succeeded = false;
                if (contactService != null) {
                    succeeded = contactService.updateBlacklist(account, false, names);
                }
                adapter.refresh();

                final boolean succeeded_ = succeeded;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) return;

                        DialogUtils.dismissDialog(progressDialog);
                        progressDialog = null;

                        if (succeeded_) {
                            setEditMode(false);
                        }
                        else {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.fs, -1);
                        }
                    }
                });
                // Example: unblocking 3 keys logs "unblock" = "3" with "position" =
                // "blocked_list".
                if (succeeded) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("unblock", String.valueOf(names.length));
                    param.put("position", "blocked_list");
                    Analytics.logAlternateEventWithMap(
                            AppContext.getContext(),
                            "personal_block",
                            param
                    );
                }
            }
        });
        work.start();
    }

    /**
     * Position 0 is taken as the header. In edit mode with deletion allowed a tap toggles the row;
     * a count going from 0 to 1 shows the edit item, and one going from 1 to 0 hides it. Otherwise
     * the row is opened.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
    {
        if (listView == null) return;
        if (pos == 0) return; // header


        if (editMode && canDelete) {
            // toggle selection
            if (this.adapter != null) {
                int beforeSelected = this.adapter.selectedCount();

                this.adapter.toggleItem(pos);

                int afterSelected = this.adapter.selectedCount();
                if (beforeSelected == 0 && afterSelected > 0) {
                    if (canDelete) {
                        editItem.setVisible(true);
                    }
                }
                else if (beforeSelected == 1 && afterSelected == 0) {
                    editItem.setVisible(false);
                }
            }

        }
        else {
            if (this.adapter != null) {
                this.adapter.openItem(pos);
            }
        }
    }



    @Override
    public String getPageName() {
        return null;
    }

}
