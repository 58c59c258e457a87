/*
 * Shows a searchable list of symbols through OptionalSymbolAdapter, priced in a currency taken
 * from the arguments (CNY when absent). The title bar's search view drives the adapter: opening it
 * clears the selection, each text change filters, and closing restores the full list. A link below
 * the list opens an add-coin web page. Its address comes from the server config rule yc_add_token
 * when that rule parses; it is read in a background task and the page is opened on the UI thread.
 * On pause, the screen marks its result OK and asks the adapter to refresh prices.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletSelectSymbolFragment extends BaseFragment implements SearchView.OnQueryTextListener, View.OnClickListener {

    private View rootView;
    private TaskRunner            taskRunner;
    private RecyclerView           coinList;
    private SearchView searchView;
    private LinearLayout          emptyView;
    private TextView              emptyText;
    private OptionalSymbolAdapter symbolAdapter;
    private TextView              addCoinLink;
    /**
     * The currency the adapter prices symbols in; CNY unless the arguments provide
     * extra.anchor.currency.
     */
    private String                currency = "CNY";
    /**
     * The fallback add-coin address, used when the server config has no usable entranceUrl.
     */
    public  static  String        ADD_COIN_URL                          = "https://wallet.example/activity/jump/addcoin";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ap, container, false);
        // The task runner is shared with the adapter and with the add-coin click, and is released
        // in onDestroy.
        taskRunner = new TaskRunner(this);
        coinList = (RecyclerView) rootView.findViewById(R.id.b4n);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    // Ignore any error thrown during layout.
                }
            }
        };
        coinList.setLayoutManager(layoutManager);

        symbolAdapter = new OptionalSymbolAdapter(getActivity(), this, taskRunner);

        Bundle extra = getArguments();
        if (extra != null) {
            // The getString default covers a bundle that lacks the key, so currency stays CNY.
            currency = extra.getString("extra.anchor.currency", "CNY");
        }
        symbolAdapter.setCurrency(currency);

        coinList.setAdapter(symbolAdapter);
        emptyView = (LinearLayout) rootView.findViewById(R.id.b4j);
        emptyText = (TextView) rootView.findViewById(R.id.b4i);
        addCoinLink = (TextView) rootView.findViewById(R.id.b4o);
        addCoinLink.setOnClickListener(this);
        // The screen starts with the empty view shown and the list hidden, until
        // setEmptyState(false) is called.
        setEmptyState(true);
        return rootView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        super.setupTitleBar(activity, appBar, titleBar);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setTitle(R.string.aro);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        titleBar.inflateMenu(R.menu.v);
        // Returning false leaves menu clicks unconsumed, so other handlers still run.
        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        // The search view is the action view of a menu item. The null checks below keep its
        // callbacks from failing while symbolAdapter is unset.
        searchView = (SearchView) MenuUtil.getActionView(titleBar.getMenu().findItem(R.id.aw));
        searchView.setOnQueryTextListener(WalletSelectSymbolFragment.this);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(symbolAdapter != null) {
                    symbolAdapter.clearSelection();
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (symbolAdapter != null) {
                    symbolAdapter.restoreAll();
                }
                return false;
            }
        });
        setStatusBarColor(getColorValue(R.color.ln));
        titleBar.setBackgroundColor(getColorValue(R.color.ln));
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false keeps the search view's default submit handling; filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs on every keystroke, including the empty text left when the query is
        // cleared.
        symbolAdapter.filter(newText);
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskRunner != null) {
            taskRunner.release();
        }
    }

    @Override
    public void onPause() {
        // The result code is set before the base class handles the pause.
        setResultCode(Activity.RESULT_OK);
        super.onPause();

        symbolAdapter.refreshPrices();
    }

    @Override
    public String getPageName() {
        return "YCWalletSelectSymbolFragment";
    }

    @Override
    public void onClick(View v) {
        if (v == addCoinLink) {
            taskRunner.runInBackground(new TaskCallback() {
                @Override
                public void doInBackground() {
                    // This default stays in place when there is no config, no rule, or the rule is
                    // not valid JSON.
                    String addCoinUrl = ADD_COIN_URL;
                    AppPreferences wrapper = UserDataManager.getGlobalConfig();
                    if(wrapper != null) {
                        String rule = wrapper.getServerConfigRule("yc_add_token");
                        if (!TextUtils.isEmpty(rule)) {
                            try {
                                JSONObject jsonObject = new JSONObject(rule);
                                // optString falls back to the default when entranceUrl is missing.
                                // A JSON parse error is caught and also keeps the default.
                                addCoinUrl = jsonObject.optString("entranceUrl", ADD_COIN_URL);
                            } catch (JSONException e) {
                            }
                        }
                    }

                    final String url = addCoinUrl;
                    taskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The web route is built by appending the url after ?&url=, then
                            // dispatched with the host activity.
                            UiAction action = UiAction.parse("evbenex://ui/web".concat("?&url=").concat(url));
                            action.dispatch(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * The list and the empty view are always opposite, and each is skipped if its view is not yet
     * created.
     */
    public void setEmptyState(boolean empty) {
        if (coinList != null) {
            coinList.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
