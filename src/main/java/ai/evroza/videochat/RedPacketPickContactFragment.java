/*
 * Lists contacts, or groups, to pick from for the action given in the fragment's arguments, with a
 * search box in the title bar that filters the list as the user types. onCreateView reads the
 * arguments to choose group mode, the title and the empty text, then loadAdapter gets the contact
 * manager on a worker thread. It builds the adapter on the main thread and loads contacts on
 * another worker thread. The adapter is handed this fragment; the public getters and dialog
 * methods give callers the arguments and the loading and tip dialogs, which onDestroyView
 * dismisses.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

public class RedPacketPickContactFragment extends BaseContainerFragment {
    SearchView searchView;
    EditText searchEditText;
    private boolean isGroupMode = false;
    private RecyclerView recyclerView;
    private PickContactAdapter adapter;
    private TextView emptyText;
    private ViewGroup emptyContainer;
    private CircularProgressView progressView;
    private ViewGroup rootView;
    private boolean needCheckSupportWallet;
    private String coinType;
    private String action;
    private String extraType;
    private ProgressDialog2 loadingDialog;
    private ConfirmDialog paymentDialog;

    /**
     * Submitting and typing both re-filter the list. Returning false leaves SearchView's default
     * handling in place, such as hiding the keyboard on submit. The null check covers queries
     * typed before loadAdapter has created the adapter.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (adapter != null) {
                adapter.filter(query);
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            if (adapter != null) {
                adapter.filter(query);
            }
            return false;
        }
    };

    /***
     * set color to title bar
     */
    private void applyThemeColor(int colorRes) {
        setTitleBarColor(colorRes);
        titleBar.setBackgroundColor(getColorValue(colorRes));
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity1, AppBarLayout appBarLayout, YCTitleBar yctitleBar) {
        super.setupTitleBar(activity1, appBarLayout, yctitleBar);

        applyThemeColor(R.color.ln);
        yctitleBar.setNavigationIcon(R.drawable.ah1);
        // Focus is cleared from the search view and its text field before leaving the page, so the
        // keyboard does not stay attached to a view that is going away.
        yctitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.clearFocus();
                searchEditText.clearFocus();
                presentDefault();
            }
        });

        // Existing items are cleared before inflating the search menu, so running setup again does
        // not add a second search item.
        Menu m = yctitleBar.getMenu();
        if (m != null && m.size()> 0) {
            m.clear();
        }

        titleBar.inflateMenu(R.menu.r);
        searchView = (SearchView) MenuUtil.getActionView(titleBar.getMenu().findItem(R.id.ah7));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(AppContext.get().getResources().getString(R.string.a__));
        // search_src_text is the text field inside the support SearchView; it is kept so its focus
        // can be cleared on navigation.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
    }


    /**
     * Must run on the UI thread. It shows either the empty container or the list, never both.
     */
    public void setEmptyState(boolean empty) {
        ThreadUtils.ensureUiThread();

        emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle param3Bundle) {
        this.rootView = ((ViewGroup) inflater.inflate(R.layout.qd, container, false));
        this.recyclerView = ((RecyclerView) this.rootView.findViewById(R.id.a5q));
        // Vertical layout manager that catches IndexOutOfBoundsException during layout and logs it
        // instead of crashing.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), 1, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler paramAnonymousRecycler, RecyclerView.State paramAnonymousState) {
                try {
                    super.onLayoutChildren(paramAnonymousRecycler, paramAnonymousState);
                    return;
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        });
        this.progressView = ((CircularProgressView) this.rootView.findViewById(R.id.ae9));
        this.emptyContainer = ((ViewGroup) this.rootView.findViewById(R.id.ayw));
        this.emptyText = ((TextView) this.emptyContainer.findViewById(R.id.ayx));

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.needCheckSupportWallet = bundle.getBoolean("extra_need_check_support_wallet", false);
            this.coinType = bundle.getString("extra_coin_type", "");
            this.action = bundle.getString("extra_action");
            // The three one-to-one actions clear group mode and the group action sets it. Any
            // other action keeps the default of false.
            if ("action_enter_rp_1v1".equals(action) || "action.enter.transfer".equals(action) || "action.select.user".equals(action)) {
                isGroupMode = false;
            } else if ("action.enter.rp.group".equals(action)) {
                isGroupMode = true;
            }
            extraType = bundle.getString("extra_type");
        }

        if (isGroupMode) {
            this.titleBar.setTitle(R.string.b8c);
        } else {
            this.titleBar.setTitle(R.string.b8w);
        }

        // Only group mode changes the empty text; otherwise the layout's own text stays.
        if (isGroupMode) {
            this.emptyText.setText(R.string.ami);
        }

        loadAdapter();
        return this.rootView;
    }

    /**
     * Builds the adapter once the contact manager is ready, skipping this if the activity is no
     * longer alive.
     */
    private void loadAdapter() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final ContactManager contactManager = UserDataManager.getContactManager();
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        adapter = new PickContactAdapter(activity, RedPacketPickContactFragment.this,
                                contactManager, extraType);

                        recyclerView.setAdapter(adapter);
                        // Contacts load off the main thread after the adapter is attached, with
                        // the chosen group mode.
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                adapter.loadContacts(isGroupMode);
                            }
                        });
                    }
                });
            }
        });
    }

    public String getAction() {
        return action;
    }

    public String getCoinType() {
        return coinType;
    }

    /**
     * Creates the progress dialog once and reuses it. show() is called only when it is not already
     * showing, so repeated calls do not stack dialogs.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createProgressDialog(getActivity(), "");
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        DialogUtils.dismissDialog(loadingDialog);
    }

    public boolean isCheckSupportWallet() {
        return needCheckSupportWallet;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both dialogs are dismissed and cleared with the view, so a later showLoading builds a
        // fresh one for the new activity.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        DialogUtils.dismissDialog(paymentDialog);
        paymentDialog = null;
    }

    @Override
    public String getPageName() {
        return "YCRPPickContactFragment";
    }

    /**
     * Keeps the returned dialog so onDestroyView can dismiss it.
     */
    public void createCoinDialog(){
        paymentDialog = DialogHelper.showTipDialog(activity);
    }
}
