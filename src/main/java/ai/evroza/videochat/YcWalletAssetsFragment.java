/*
 * Runs a wallet home screen that shows a rotating banner carousel, an account notice line, a coin
 * list with swipe-to-refresh, and a title bar that fades between a plain title and the current
 * amounts as the page scrolls. Service objects and the login entry are fetched on a background
 * thread, and the adapters are built from them on the UI thread. Banner config is read from a
 * cached JSON setting and filtered by per-entry rules. A single Runnable advances the pager every
 * four seconds, and touch, scroll-state and pause/resume events stop and restart it. Transfer and
 * withdraw broadcasts, the refresh gesture, the retry button and returning screens all lead to
 * refreshTransactions.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.wallet.view.TranslucentScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for pager pages, pull-to-refresh, clicks, pager touches and scroll
 * translucency, so each callback below compares the source view or state to tell events apart.
 */
public class YcWalletAssetsFragment extends BaseFragment implements ViewPager.OnPageChangeListener
        , SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnTouchListener,
        TranslucentScrollView.OnTranslucentChangedListener {

    private YCTitleBar titleBar;
    private TextView footerView;
    private View contentView;
    private TextView emptyView;
    private TextView noticeView;
    private TextView totalView;
    private Button retryButton;
    private TextView amountView;
    private TextView balanceView;
    private YcViewPager bannerPager;
    private BannerAdapter bannerAdapter;
    private LinearLayout noticeContainer;
    private RecyclerView transactionList;
    private LinearLayout indicatorContainer;
    private CoinListAdapter transactionAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created in onCreateView with an override that swallows exceptions thrown while laying out
     * children.
     */
    private LinearLayoutManager layoutManager = null;
    private ViewGroup rootView;
    private DonateConfig walletManager;
    private LoginEntry currentUser;
    private AccountManager2 userSession;

    private View bannerContainer;
    private View passwordView;

    /**
     * Runs the banner image downloads started by loadImage, and is shut down in onDestroy.
     */
    private final TaskExecutor taskExecutor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 1);
    /**
     * Built in onCreate, so methods that use it without a null check, such as the password
     * visibility helpers and onResume, depend on onCreate having already run.
     */
    private TaskQueue taskRunner;

    /**
     * Set to true only in showBanners when at least one banner is shown; the touch, scroll-state
     * and lifecycle handlers skip every timer call while it is false.
     */
    private boolean hasBanners;
    private int bannerWidth;
    private int bannerHeight;
    /**
     * Starts true and is cleared in onResume, so autoScrollTask reschedules itself only while the
     * fragment is resumed.
     */
    boolean isPaused = true;
    final int BANNER_INTERVAL_MS = 4000;
    /**
     * True between a finger down and the matching up or cancel on the pager, which keeps an idle
     * scroll state from restarting the timer mid-touch.
     */
    private boolean userTouching;
    /**
     * Moves the pager one page forward on each run; because getCount is effectively endless,
     * adding one never runs past the last page.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (!isActivityAlive()) {
                return;
            }
            if (bannerPager != null) {
                bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
            }
            // The self-repost keeps the carousel moving; onPause sets isPaused and removes pending
            // posts, which ends the chain.
            if (!isPaused) {
                bannerPager.postDelayed(this, BANNER_INTERVAL_MS);
            }
        }
    };
    /**
     * Holds the link from the latest notice, and the click span and onClick read it when tapped,
     * so a newer notice changes where an older span leads.
     */
    private String noticeUrl;
    private String currency;
    /**
     * Filled from the settings screen result and passed as the anchor currency when the
     * add-currency screen is opened.
     */
    private String coinCurrency;
    /**
     * Listens for the two actions registered in onCreate and unregistered in onDestroy.
     */
    private Broadcasts.BroadcastListener bannerReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("ACTION_TRANSFER_SUCCESS".equals(action) ||
                    "action_withdraw_success".equals(action)) {
                // The refresh touches views and showRefreshing checks for the UI thread, so the
                // work is moved to the main thread before it runs.
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        refreshTransactions();
                        ToastUtil.showToast(activity, R.string.au3, 0);
                    }
                });
            }
        }
    };
    /**
     * One dot per banner, built by setupBanners; onPageSelected indexes it, so it must be filled
     * before any page is selected.
     */
    private ImageView[] indicatorDots;
    /**
     * Updated from the unlock callback and the auth check in onResume, and sent to the settings
     * screen so it knows whether a password exists.
     */
    private boolean hasPassword = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here instead of in onCreateView so that it exists before any view callback or
        // onResume can enqueue work on it.
        taskRunner = new TaskQueue(this);

        // Both actions share one listener, which tells them apart by the intent action.
        Broadcasts.register(bannerReceiver, "ACTION_TRANSFER_SUCCESS");
        Broadcasts.register(bannerReceiver, "action_withdraw_success");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = (ViewGroup) inflater.inflate(R.layout.r6, container, false);

        TranslucentScrollView scrollView = (TranslucentScrollView) this.rootView.findViewById(R.id.b4u);
        {
            titleBar = (YCTitleBar) this.rootView.findViewById(R.id.b4t);
            setupTitleBar(titleBar);
            scrollView.setTransView(titleBar);
            scrollView.setTranslucentChangedListener(this);
        }

        {
            // Margins depend on layout size: on a 1080 px screen where 24 dp is 72 px, the width
            // is 1008 px.
            bannerWidth = DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(BuildChecker.isLargeLayout() ? 32 : 24);
            // The cast truncates; for a width of 1008 the product is 153.65, giving a height of
            // 153 px.
            bannerHeight = (int) (bannerWidth * 0.15243903F);
            bannerPager = (YcViewPager) this.rootView.findViewById(R.id.b4_);
            bannerPager.setTrackHost(this);
            ViewGroup.LayoutParams params = bannerPager.getLayoutParams();
            // The height is applied only when the pager already has layout params from the
            // inflated layout.
            if (params != null) {
                params.height = bannerHeight;
                bannerPager.setLayoutParams(params);
            }
            passwordView = this.rootView.findViewById(R.id.b10);
            passwordView.setOnClickListener(this);
            bannerContainer = this.rootView.findViewById(R.id.a54);
            bannerPager.addOnPageChangeListener(this);
            bannerPager.setOnTouchListener(this);
            indicatorContainer = (LinearLayout) this.rootView.findViewById(R.id.u1);
        }

        {
            transactionList = (RecyclerView) this.rootView.findViewById(R.id.aff);
            refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.aks);

            contentView = this.rootView.findViewById(R.id.aul);
            retryButton = (Button) this.rootView.findViewById(R.id.ay8);
            retryButton.setOnClickListener(this);

            totalView = (TextView) this.rootView.findViewById(R.id.apk);
            totalView.setText("----");
            amountView = (TextView) this.rootView.findViewById(R.id.aqi);
            balanceView = (TextView) this.rootView.findViewById(R.id.axf);
            footerView = (TextView) this.rootView.findViewById(R.id.b48);

            noticeContainer = (LinearLayout) this.rootView.findViewById(R.id.ys);
            noticeView = (TextView) this.rootView.findViewById(R.id.asx);
            emptyView = (TextView) this.rootView.findViewById(R.id.b4d);
            noticeView.setOnClickListener(this);
            noticeView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            noticeView.setSingleLine(true);
            noticeView.setSelected(true);
            noticeView.setFocusable(true);
            noticeView.setFocusableInTouchMode(true);
            // Stays hidden until loadNotice finds a notice with a description.
            noticeContainer.setVisibility(View.GONE);
            // A repeat limit of -1 makes the marquee scroll forever; it only runs while the view
            // is selected, which is set above.
            noticeView.setMarqueeRepeatLimit(-1);
        }

        {
            // If a layout pass throws, the exception is logged and that pass is skipped instead of
            // crashing the screen.
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Throwable e) {
                        Logger.warn("meet a IOOBE in RecyclerView", e);
                    }
                }
            };
            transactionList.setLayoutManager(layoutManager);
            transactionList.setHasFixedSize(true);
            // With nested scrolling off, the list moves with the outer translucent scroll view
            // instead of scrolling on its own.
            transactionList.setNestedScrollingEnabled(false);
        }

        setupRefresh();

        // The service lookups run off the main thread; the adapters that need walletManager are
        // created only after it returns, so transactionAdapter stays null until then and
        // refreshTransactions does nothing.
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                walletManager = ServiceLocator.getDonateConfig();
                AccountManager2 session = ServiceLocator.getAccountManager();
                if (session != null) {
                    currentUser = session.getLoginEntry();
                }

                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        // Clears any spinner the user may have started with a pull before the
                        // adapters existed.
                        hideRefreshing();

                        bannerAdapter = new BannerAdapter(activity, bannerPager, walletManager);
                        bannerPager.setAdapter(bannerAdapter);
                        // Banner loading starts only after the adapter is attached, because
                        // showBanners calls notifyDataSetChanged on it.
                        bannerAdapter.loadBanners();
                        transactionAdapter = new CoinListAdapter(activity, YcWalletAssetsFragment.this, walletManager);

                        transactionList.setAdapter(transactionAdapter);
                    }
                });
            }
        });
        WalletReporter.reportSimple("YeeWalletMain", "YeeWalletMain");

        return rootView;
    }

    /**
     * Sets up navigation, title, menu and colors; the menu items launch screens whose results
     * return through onActivityResult with request codes 102 and 100.
     */
    private void setupTitleBar(YCTitleBar bar) {
        if (bar == null) {
            return;
        }

        bar.setNavigationIcon(R.drawable.ah1);
        bar.setTitle(R.string.avs);
        bar.setTitleTextColor(Color.WHITE);

        bar.inflateMenu(R.menu.u);
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The add-currency screen returns with request code 102, which onActivityResult
                // turns into a transaction refresh.
                if (item.getItemId() == R.id.b4g) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra.anchor.currency", coinCurrency);
                    DalvenoContainerActivity.startForResult(activity, WalletSelectSymbolFragment.class, bundle, 102, 1);
                    WalletReporter.reportSimple("add_currency_click", "add_currency_click");
                    return true;
                } else if (item.getItemId() == R.id.aib) {
                    Bundle bundle = new Bundle();
                    // The settings screen returns with request code 100, whose currency extras
                    // switch the coin list.
                    bundle.putBoolean("extra_had_set_password", hasPassword);
                    DalvenoContainerActivity.startForResult(activity, DigitalCurrencySettingsFragment.class, bundle, 100, 1);
                    return true;
                } else
                    return false;
            }
        });
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                present(1);
            }
        });

        bar.setBackgroundDrawable(null);
        // The status bar and the title bar get the same color resource so they read as one band.
        setStatusBarColor(resolveColor(R.color.ln));
        bar.setBackgroundColor(resolveColor(R.color.ln));
    }

    /**
     * Fetches the account notification on the task queue and then shows or hides the notice strip
     * on the UI thread; it returns at once when onCreate has not run yet.
     */
    public void loadNotice() {
        if (taskRunner == null) {
            return;
        }

        taskRunner.enqueue(new SafeTask() {
            @Override
            public void runSafely() {
                // Fills in the login entry lazily if the background step in onCreateView has not
                // set it yet; with no login, nothing is shown or changed.
                if (currentUser == null) {
                    AccountManager2 session = ServiceLocator.getAccountManager();
                    if (session != null) {
                        currentUser = session.getLoginEntry();
                    }
                }

                if (currentUser == null) {
                    return;
                }

                // Relies on walletManager having been set by the background step in onCreateView
                // or by loadRates before this task runs.
                final YeeWalletApi.WalletNotification notification = walletManager.getWalletNotification(currentUser);

                taskRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        // A notice with no description hides the whole strip, including any notice
                        // shown earlier.
                        if (notification != null && notification.desc != null) {
                            String date = FileFormatter.formatDateTimeWithSeconds(notification.date);
                            // Each literal %date in the description is replaced by the formatted
                            // notification date.
                            notification.desc = notification.desc.replaceAll("%date", date);
                            String text = notification.desc + " " + (notification.reasonDesc != null ? notification.reasonDesc : "");
                            int len = notification.reasonDesc != null ? notification.reasonDesc.length() : 0;
                            SpannableString span = new SpannableString(text);
                            noticeUrl = notification.reasonLink;
                            ColoredClickableSpan clickableSpan = new ColoredClickableSpan(R.color.ep, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openUrl(noticeUrl);
                                }
                            });

                            // The clickable span covers the trailing reason text: for desc "Held"
                            // and reason "Why", text is "Held Why", length 8, so the span runs
                            // from 5 to 8; with no reason, len is 0 and the span is empty.
                            span.setSpan(clickableSpan, text.length()-len, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            noticeView.setText(span);
                            // LinkMovementMethod is what lets a tap on the span reach its click
                            // listener.
                            noticeView.setMovementMethod(LinkMovementMethod.getInstance());
                            noticeContainer.setVisibility(View.VISIBLE);
                        } else {
                            noticeContainer.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The url is encoded and appended as the query of the in-app web route. If parsing fails,
        // the tap does nothing.
        String uri = "evbenex://ui/web?url=" + Uri.encode(url);
        DeepLinkRouter router = DeepLinkRouter.parse(uri);
        if (router != null) {
            router.dispatch(activity);
        }
    }

    /**
     * Uses the same color four times, so every stage of the spinner animation looks the same.
     */
    private void setupRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources( R.color.jc, R.color.jc
                    , R.color.jc, R.color.jc );
            refreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Shows the spinner and asks the adapter to reload; offline, it clears the spinner and shows a
     * snackbar instead. When online, this method does not clear the spinner after starting the
     * reload.
     */
    private void refreshTransactions() {
        if (transactionAdapter != null) {
            showRefreshing();
            if (!NetworkChecker.isConnected()) {
                hideRefreshing();
                String noNetwork = activity.getString(R.string.a8e);
                ToastUtil.showSnackbar(transactionList.getRootView(), noNetwork, -1);
                return;
            }
            transactionAdapter.registerWalletListeners();
        }
    }

    /**
     * State 0 hides both the content and the empty text, 1 shows the content, 2 shows the empty
     * text; other values leave both views as they are.
     */
    public void showState(int state) {
        switch (state) {
            case 0:
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case 1:
                contentView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;
            case 2:
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Must be called on the UI thread; the isRefreshing check makes repeated calls harmless.
     */
    public void showRefreshing() {
        ThreadUtils.ensureUiThread();

        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Also UI-thread only; calling it when no spinner is showing does nothing.
     */
    public void hideRefreshing() {
        ThreadUtils.ensureUiThread();

        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Releases the coin adapter, stops the image executor, cancels queued tasks and drops the
     * broadcast listener, so no later work reaches this fragment's views through these paths.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (transactionAdapter != null) {
            transactionAdapter.release();
        }

        taskExecutor.shutdown();

        if (taskRunner != null) {
            taskRunner.cancelAll();
        }

        Broadcasts.unregister(bannerReceiver);
    }

    @Override
    public void onRefresh() {
        refreshTransactions();
    }

    /**
     * Retry reloads the list, the notice opens its stored link, and the password row starts the
     * set-password flow.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v == retryButton) {
                refreshTransactions();
            } else if (v == noticeView) {
                openUrl(noticeUrl);
            } else if (v == passwordView) {
                WalletReporter.reportSimple("SetPasswordClickAtMain", "SetPasswordClickAtMain");
                openSetPassword("type_set_password");
            }
        }
    }

    /**
     * Opens the wallet unlock flow of the given type and feeds its outcome into the password
     * state.
     */
    private void openSetPassword(String type) {
        TransactionUiHelper.openWalletWithType(getActivity(), new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean success) {
                onPasswordStateChanged(success);
            }
        }, type);
    }

    /**
     * Success means a password now exists, so the prompt row is hidden; failure shows it again.
     */
    private void onPasswordStateChanged(boolean success) {
        hasPassword = success;
        // The visibility change is posted through the task queue so callers off the main thread
        // can use it.
        taskRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                passwordView.setVisibility(hasPassword?View.GONE:View.VISIBLE);
            }
        });
    }

    /**
     * Sets prompt visibility directly from the argument, without changing hasPassword.
     */
    private void setPasswordVisible(final boolean show) {
        taskRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                passwordView.setVisibility(show ? View.VISIBLE:View.GONE);
            }
        });
    }

    /**
     * Resolves any missing session, user and wallet manager on a background thread, then hands the
     * award and coin code to updateAmounts.
     */
    public void loadRates(AwardInfo award, String coinCode) {
        ThreadHelper.runInBackground(new Runnable() {

            private String selectedCoinId;

            @Override
            public void run() {
                if (userSession == null) {
                    userSession = ServiceLocator.getAccountManager();
                }
                if (currentUser == null && userSession != null) {
                    currentUser = userSession.getLoginEntry();
                }

                if (walletManager == null) {
                    walletManager = ServiceLocator.getDonateConfig();
                }

                if (walletManager != null) {
                    // Reads the selected coin from transactionAdapter, so this path assumes the
                    // adapters from onCreateView already exist.
                    selectedCoinId = transactionAdapter.getSelectedCoinId();
                    updateAmounts(award, selectedCoinId, coinCode);
                }
            }
        });
    }

    /**
     * Fills the balance label, amount and approximate total on the UI thread, doing nothing if the
     * activity is gone.
     */
    private void updateAmounts(final AwardInfo info, final String selectedCoinId, final String currency) {
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                balanceView.setText(getString(R.string.apo, currency));

                // Each supported code reads a different AwardInfo field for the amount; any other
                // code leaves amountView unchanged.
                switch (currency) {
                    case "BTC":
                        TransactionUiHelper.setTextWithSuffix(amountView, info.unit, currency);
                        break;
                    case "BCH":
                        TransactionUiHelper.setTextWithSuffix(amountView, info.title, currency);
                        break;
                    case "ETH":
                        TransactionUiHelper.setTextWithSuffix(amountView, info.amount, currency);
                        break;
                    default:
                        break;
                }

                // Builds the total as "≈" plus the award code, a space and the selected coin id;
                // for code "12.5" and id "X" it shows "≈12.5 X".
                totalView.setText("\u2248".concat(info.code).concat(" ").concat(selectedCoinId));
            }
        });
    }

    /**
     * Request 100 carries the settings result; 101 and 102 only reload the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && data != null) {
            currency = data.getStringExtra("extra_currency");
            coinCurrency = data.getStringExtra("extra_coin_currency");
            // The coin list is switched when at least one of the two returned currencies is
            // non-empty; if both are empty, nothing changes.
            if (!TextUtils.isEmpty(coinCurrency) || !TextUtils.isEmpty(currency)) {
                if (transactionAdapter != null) {
                    transactionAdapter.switchCoin(currency, coinCurrency);
                }
            }
        } else if (requestCode == 101) {
            refreshTransactions();
        } else if(requestCode == 102) {
            refreshTransactions();
        }
    }

    /**
     * Positions from the endless pager are reduced modulo the dot count, so one dot is highlighted
     * and the rest are reset.
     */
    @Override
    public void onPageSelected(int position) {
        // With 3 dots, page 7 gives 7 % 3 = 1, so the second dot is highlighted.
        int pos = position % indicatorDots.length;
        for (int i = 0; i < indicatorDots.length; i++) {
            if (i == pos) {
                indicatorDots[i].setBackgroundResource(R.drawable.ai8);
            } else {
                indicatorDots[i].setBackgroundResource(R.drawable.ai_);
            }
        }
    }

    /**
     * Each time a swipe or an automatic move settles, one pending advance is replaced with a new
     * one four seconds out, unless a finger is still down.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (!userTouching && hasBanners) {
                bannerPager.removeCallbacks(autoScrollTask);
                bannerPager.postDelayed(autoScrollTask, BANNER_INTERVAL_MS);
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        // do nothing
    }

    /**
     * Pauses auto-advance while a finger is on the pager and schedules it again when the finger
     * lifts or the gesture is cancelled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.userTouching = true;
                if (hasBanners) {
                    bannerPager.removeCallbacks(autoScrollTask);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.userTouching = false;
                if (hasBanners) {
                    bannerPager.postDelayed(autoScrollTask, BANNER_INTERVAL_MS);
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the pager still handles the swipe
        // itself.
        return false;
    }

    /**
     * Clears the pause flag before rescheduling, so the posted advance keeps reposting itself
     * afterwards.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;

        taskRunner.enqueueBackground(new TaskCallback() {
            @Override
            public void doInBackground() {
                DonateConfig manager = ServiceLocator.getDonateConfig();
                if (manager == null) {
                    return;
                }

                // The auth result sets the password prompt first; the contact check that follows
                // can then force the prompt visible even when a password exists.
                manager.initAuthIfNeeded(new DonateConfig.OnResultListener() {
                    @Override
                    public void onResult(boolean hasPassword) {
                        onPasswordStateChanged(hasPassword);
                        AccountManager2 manager = ServiceLocator.getAccountManager();
                        if (manager != null) {
                            ContactEntry entry = manager.getContactEntry();
                            if (entry != null && entry.changePhone == 1) {
                                setPasswordVisible(true);
                            }
                        }
                    }
                });
            }
        });

        // Old posts are removed first so that resuming twice does not leave two advances pending.
        if (hasBanners) {
            bannerPager.removeCallbacks(autoScrollTask);
            bannerPager.postDelayed(autoScrollTask, BANNER_INTERVAL_MS);
        }
    }

    /**
     * Stops the timer; together with isPaused this keeps the carousel still while the fragment is
     * not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (hasBanners) {
            bannerPager.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletAssetsFragment";
    }

    @Override
    protected int getPresentType() {
        return 1;
    }

    /**
     * Pager adapter over a list of banner entries, with the page count stretched so the carousel
     * wraps; it also reports each banner's first display and routes taps through each entry's deep
     * link.
     */
    class BannerAdapter extends BasePagerAdapter implements View.OnClickListener {

        private final ViewPager pager;
        private final LayoutInflater inflater;
        private DonateConfig walletManager;
        private Activity activity;

        private final ArrayList<BannerItem> banners = new ArrayList<>();
        /**
         * Remembers the report ids already sent, so each banner's show event is sent once per
         * adapter instance.
         */
        private CellAdapter<String> shownReportIds = new CellAdapter<>();

        BannerAdapter(Activity activity, ViewPager pager
                , DonateConfig walletManager) {
            this.activity = activity;
            this.pager = pager;
            this.walletManager = walletManager;
            this.inflater = LayoutInflater.from(activity);

            // A second page listener on the same pager, added here so that show reporting lives
            // with the banner data.
            this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    // The page position is reduced modulo the banner count to find the entry now
                    // on screen.
                    BannerItem item = banners.get(position % banners.size());

                    reportBannerShown(item);
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    // do  nothing
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        /**
         * Skips entries without a report id and ids already recorded.
         */
        private void reportBannerShown(BannerItem item) {
            if (item == null) {
                return;
            }

            if (!TextUtils.isEmpty(item.reportId) && !shownReportIds.contains(item.reportId)) {
                WalletReporter.reportSimple("banner_show", item.reportId);
                shownReportIds.add(item.reportId);
            }
        }

        /**
         * Parses the cached banner config off the main thread; a missing or unparsable value, or
         * an empty array, leads to showBanners with null, which hides the pager.
         */
        private void loadBanners() {
            ThreadHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<BannerItem> items = new ArrayList<>();
                    UserSettings store = ServiceLocator.getUserPreferences();
                    if (store == null) {
                        return;
                    }
                    // The config is read from user settings on the device, so the carousel changes
                    // only when that stored value changes.
                    String cachedValue = store.getConfig("yc_wallet_transactions_activities");
                    JSONObject data = null;
                    try {
                        if (!TextUtils.isEmpty(cachedValue)) {
                            data = new JSONObject(cachedValue);
                        }
                    } catch (JSONException e) {
                        // ignore this
                    }
                    if (data != null) {
                        RuleEvaluator evaluator = new RuleEvaluator();
                        JSONArray bannerArray = data.optJSONArray("banner");
                        if (bannerArray != null && bannerArray.length() > 0) {
                            for (int i = 0; i < bannerArray.length(); i++) {
                                JSONObject object = bannerArray.optJSONObject(i);
                                if (object != null) {
                                    String ruleString = object.optString("rule");
                                    // An entry with no rule is always kept; otherwise the
                                    // evaluator decides. Entries whose action does not parse into
                                    // a router are dropped.
                                    if (TextUtils.isEmpty(ruleString)
                                            || evaluator.evaluate(ruleString)) {
                                        String linkString = object.optString("action");
                                        DeepLinkRouter router
                                                = DeepLinkRouter.parse(linkString);
                                        if (router != null) {
                                            BannerItem item = new BannerItem();
                                            item.picUrl = object.optString("picUrl");
                                            item.router = router;
                                            item.reportId = object.optString("reportId");

                                            // The first page is never reported through
                                            // onPageSelected, so the first entry that passes its
                                            // rule and has a parsable action is reported here.
                                            if (items.isEmpty()) {
                                                reportBannerShown(item);
                                            }

                                            items.add(item);
                                        }
                                    }
                                }
                            }
                            // If every entry was filtered out, the list is empty and showBanners
                            // treats it like null.
                            showBanners(items);
                        } else {
                            showBanners((ArrayList<BannerItem>)null);
                        }
                    } else {
                        showBanners((ArrayList<BannerItem>)null);
                    }
                }
            });
        }

        /**
         * Applies the parsed list on the UI thread if the host activity is still running.
         */
        private void showBanners(final ArrayList<BannerItem> items) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isHostAlive()) {
                        return;
                    }

                    // Only the pager is hidden in the empty case; the container and dots keep
                    // their current visibility.
                    if (items == null || items.size() == 0) {
                        pager.setVisibility(View.GONE);
                    } else {
                        bannerContainer.setVisibility(View.VISIBLE);
                        indicatorContainer.setVisibility(View.VISIBLE);
                        hasBanners = true;
                        // Dots are built before the data swap and notifyDataSetChanged, so
                        // indicatorDots exists before any page selection reaches onPageSelected.
                        setupBanners(items);
                        banners.clear();
                        banners.addAll(items);
                        notifyDataSetChanged();
                        resumeAutoScroll(false);
                    }
                }
            });
        }

        /**
         * Schedules the next advance only when banners exist, removing any pending one first.
         */
        private void resumeAutoScroll(boolean restart) {
            if (!banners.isEmpty()) {
                pager.removeCallbacks(autoScrollTask);
                pager.postDelayed(autoScrollTask, BANNER_INTERVAL_MS);
            }
        }

        // Effectively endless paging; positions wrap around the banner list.
        @Override
        public int getCount() {
            return banners.size() > 0 ? Integer.MAX_VALUE: 0;
        }

        /**
         * Inflates a banner page for the wrapped position, sizes its rounded frame to the computed
         * banner size and tags the frame with its entry for onClick.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With 4 banners, position 10 maps to entry 10 % 4 = 2.
            final int pos = position % banners.size();
            BannerItem item = banners.get(pos);
            ViewGroup view = (ViewGroup)inflater.inflate(R.layout.rr, container, false);
            RoundCornerFrameLayout frameLayout = (RoundCornerFrameLayout) view.findViewById(R.id.agf);
            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            if (params != null) {
                params.width = bannerWidth;
                params.height = bannerHeight;
                frameLayout.setLayoutParams(params);
            }
            // A 2 dp corner radius is applied to the frame on each page.
            frameLayout.setRoundCornerInDP(2);
            bindBanner(item, view);
            frameLayout.setTag(item);
            view.setTag(item);

            frameLayout.setOnClickListener(this);

            container.addView(view);
            return view;
        }

        private void bindBanner(final BannerItem item, final ViewGroup view) {
            if (item == null || view == null) {
                return;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.a26);
            loadImage(imageView, item.picUrl, R.color.fy);
        }

        /**
         * Shows a placeholder color, then the cached bitmap if there is one, or otherwise fetches
         * it on the executor and posts it back to the UI thread.
         */
        private void loadImage(final ImageView view, final String url, int defaultId) {
            // Storing the requested URL on the view lets a late download check that the view still
            // wants this image before setting it.
            view.setTag(R.id.b49, url);
            view.setImageResource(defaultId);

            if (TextUtils.isEmpty(url)) {
                return;
            }

            Bitmap bitmap = walletManager.getBitmapFromCache(url);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isHostAlive()) {
                            return;
                        }

                        // Runs on the executor thread; a null result leaves the placeholder in
                        // place.
                        final Bitmap image = walletManager.getSignUpNotifyAlarmIdFor(url);
                        if (image == null) {
                            return;
                        }

                        ThreadHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isHostAlive()) {
                                    return;
                                }

                                // If the view was rebound to another URL while downloading, the
                                // old bitmap is discarded.
                                final String uniqueKey = (String) view.getTag(R.id.b49);
                                if (!TextUtils.equals(uniqueKey, url)) {
                                    return;
                                }

                                view.setImageBitmap(image);
                            }
                        });
                    }
                });
            }
        }

        /**
         * instantiateItem returns the page view itself as the key, so a key matches only its own
         * view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Uses the BannerItem tag set in instantiateItem to dispatch its deep link and report the
         * click.
         */
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            Object tag = v.getTag();
            if (tag == null) {
                return;
            }

            if (!isHostAlive()) {
                return;
            }

            BannerItem item = (BannerItem) tag;
            if (item.router != null) {
                item.router.dispatch(activity);
                if (!TextUtils.isEmpty(item.reportId)) {
                    WalletReporter.reportSimple("banner_click", item.reportId);
                }
                String str = item.router.params != null ? item.router.params.get("url") : null;
                // When the router targets the in-app web action with one specific campaign page
                // URL, an extra analytics event is logged.
                if (item.router.params != null && "evbenex://ui/web".equals(item.router.action) &&
                        "https://cdn.promo.example/activity/inviteFriend/index.html".equals(str)) {
                    Analytics.logNetworkEventWithParam("InviteFriendsGetYEE", "Step1_EnterCampaign",
                            "WalletDetail");
                }
            }
        }

        /**
         * Checks the adapter's own activity reference, which stays non-null until the activity
         * finishes.
         */
        private boolean isHostAlive() {
            return activity != null && !activity.isFinishing();
        }
    }

    /**
     * Builds one indicator dot per banner, with the first dot marked as selected to match the
     * first page shown.
     */
    private void setupBanners(ArrayList<BannerItem> itemsList) {
        if (!isActivityAlive() || itemsList == null || itemsList.size() == 0) {
            return;
        }

        indicatorDots = new ImageView[itemsList.size()];

        for (int i = 0; i < itemsList.size(); i++) {
            ImageView imageView = new ImageView(activity);
            // LinearLayout params take raw pixels, so dots are 16 px square with 5 px side margins
            // on any screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(16, 16);
            params.setMargins(5, 0, 5, 0);
            imageView.setLayoutParams(params);

            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.ai8);
            } else {
                imageView.setBackgroundResource(R.drawable.ai_);
            }

            indicatorDots[i] = imageView;
            indicatorContainer.addView(indicatorDots[i]);
        }
    }

    /**
     * Maps the scroll view's 0..255 alpha to the title bar: the first half fades out the plain
     * title, the second half fades in the amount and total as title and subtitle.
     */
    @Override
    public void onTranslucentChanged(int translucentAlpha) {
        Logger.debug("onTranslucentChanged:" + translucentAlpha);
        // Title alpha is 255 - 2a: at a = 0 it is 255 (opaque), at a = 127 it is 1; the result
        // sits in the top byte with white RGB.
        if (translucentAlpha <= 127 && translucentAlpha >= 0) {
            titleBar.setTitle(R.string.avs);
            titleBar.setSubtitle("");
            int alpha = 255 - 2*translucentAlpha;

            titleBar.setTitleTextColor(((alpha & 0xFF) << 24) | 0xFFFFFF);
        } else if (translucentAlpha <= 255 && translucentAlpha > 127) {
            int alpha = 2*translucentAlpha - 255;

            // Here the alpha is 2a - 255: at a = 128 it is 1, at 255 it is 255; the subtitle gets
            // three fifths of that, so at 255 it is 153.
            int subtitleColor = 0xFFFFFF | ((((alpha * 3) / 5) & 0xFF) << 24);
            titleBar.setTitle(amountView.getText());
            titleBar.setSubtitle(totalView.getText());
            titleBar.setTitleTextColor(0xFFFFFF | ((alpha & 0xFF) << 24));
            titleBar.setSubtitleTextColor(subtitleColor);
        } else {
            titleBar.setTitle(R.string.avs);
            titleBar.setTitleTextColor(Color.WHITE);
        }
    }
}
