/*
 * Manages a wallet feature on top of the app login: it obtains and persists a wallet auth entry,
 * loads coin balances into summary figures and share slices, runs password, SMS, email and invite
 * flows, and builds chat messages for red packets, transfers and contracts. refreshWallet must run
 * first, since it registers the broadcast receiver, creates the shared worker pool and restores
 * cached coins and auth. Asynchronous calls go through runWithLogin and report back through
 * listener interfaces. Synchronous queries return a value or null and show a snackbar on error. A
 * null auth entry makes most entry points call initAuth first, and several error codes clear it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.data.entry.WalletEventEntry;
import com.dalveno.library.entry.CoinTrendListEntry;
import com.dalveno.library.entry.ContractEntry;
import com.dalveno.library.entry.GasHistoryListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCOrderItemsEntry;
import com.dalveno.library.entry.OTCOrderMakeConfigEntry;
import com.dalveno.library.entry.OTCSupportCurrencyEntry;
import com.dalveno.library.entry.RechargeListEntry;
import com.dalveno.library.entry.RedPackageCoinSummaryListEntry;
import com.dalveno.library.entry.RedPackageEntry;
import com.dalveno.library.entry.RedpackageListEntry;
import com.dalveno.library.entry.TransferEntry;
import com.dalveno.library.entry.TreasureBoxEntranceEntry;
import com.dalveno.library.entry.WalletBalanceEntry;
import com.dalveno.library.entry.WalletCoinAddressEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
import com.dalveno.library.entry.WalletContractEntry;
import com.dalveno.library.entry.WalletRechargeDetailEntry;
import com.dalveno.library.entry.WalletSupportCurrencyEntry;
import com.dalveno.library.entry.WalletSymbolConfigEntry;
import com.dalveno.library.entry.WalletTransactionDetailEntry;
import com.dalveno.library.entry.WalletWithdrawEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.wallet.item.OptionalSymbolList;
import com.dalveno.webview.WebViewActivity;

import java.io.Externalizable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor only keeps the preference store and the bitmap cache, and all other setup waits
 * for refreshWallet. State is touched from the shared pool, from separate PriorityThreads and from
 * main-thread posts. Only the two coin maps and the summary listener set are guarded by locks.
 */
public class YeeWalletManager {
    /**
     * Static and shared by every instance, and each initWalletData call replaces it with a new
     * pool. runWithLogin without a queue and the config receiver both submit to it, so they need
     * refreshWallet to have run first; before that the field is still null.
     */
    private static WorkerPool executor;
    /**
     * Guards summaryListeners during add, remove and the notification loop.
     */
    private final Object listenerLock = new Object();
    /**
     * Holds nearly every cached value in this class. Many keys get an asset, token, peer id or
     * name appended, so each of those values has its own slot.
     */
    private final CachingPreferences preferenceStore;
    /**
     * Bitmap cache that getBitmapFromCache reads and getSignUpNotifyAlarmIdFor fills.
     */
    final BitmapCache walletHost;
    /**
     * Coins keyed by symbol from the latest balance list. computeSummary fills it, and so does
     * startup from the stored list; getCoinEntry reads it.
     */
    private HashMap<String, WalletCoinEntry> coinEntries;
    /**
     * Coins keyed by symbol from the original coin list. getCoinPrecision and getCoinLimit read
     * this map, so the withdraw limit messages depend on it being filled.
     */
    private HashMap<String, WalletCoinEntry> coinEntriesByDisplay;
    /**
     * One lock for both coin maps, including their lazy creation.
     */
    private final Object coinMapLock = new Object();
    /**
     * In-memory copies of the last recharge and gas history lists. Their getters overwrite them
     * from the store on every call.
     */
    private RechargeListEntry cachedRechargeList;
    private GasHistoryListEntry cachedGasHistory;
    /**
     * These Booleans stay null until their getter first reads the stored value. After that they
     * hold it until a setter changes both the field and the store.
     */
    private Boolean gasChecked;
    private Boolean enteredWallet;
    private Boolean coinAssetsDisplayed;
    /**
     * An empty string means not loaded. The getters then read the store again, and after that fall
     * back to a default, on every call until a non-empty value turns up.
     */
    private String selectedCurrency;
    private String localCurrency;
    /**
     * Maps the integer keys 100, 200 and 300 to coin symbols; getLocalCurrencyMap hands it out as
     * is.
     */
    private LinkedHashMap<Integer, String> localCurrencyMap;
    /**
     * Maps the login's country code to a fiat currency code, for resolveDefaultCurrency and
     * getOtcSelectedCurrency. A code that is not in the map leads to USD.
     */
    private LinkedHashMap<Integer, String> countryCurrencyMap;
    /**
     * Filled once by getEntranceUrl, which after that returns it without reading the settings
     * again.
     */
    private String entranceUrl;
    /**
     * Last login seen. resolveLoginEntry overwrites it on every call, while the PriorityThread
     * paths and the currency getters only look it up when it is null.
     */
    private LoginEntry loginEntry;
    private UserProfileManager profileManager;
    private AppSettings userSettings;
    /**
     * Balance list for the last loaded currency, kept in step with its persisted copy by
     * setCoinAssetsEntry.
     */
    private WalletCoinsEntry coinAssets;
    /**
     * Coin list from the original-assets request, used at startup to refill the precision map.
     */
    private WalletCoinsEntry originalCoinAssets;
    private String selectedCoinCurrency;
    /**
     * Summary strings exactly as computeSummary produced them; notifySummaryListeners reads them
     * as the previous figures.
     */
    private String coinAssetsSummary;
    private String eqBtcSummary;
    private String eqBchSummary;
    private String eqEthSummary;
    /**
     * Currency code to display mark, taken from the OTC currency list. It is set at startup from
     * the cache and again whenever fetchOtcAllCurrency caches a fresh list.
     */
    private LinkedHashMap<String, String> otcCurrencyNames;
    private String unlinkedInviteLink;
    /**
     * Millisecond times loaded lazily from the store; -1 means never stored.
     */
    private Long reportWalletTime;
    private Long openWalletTime;
    /**
     * Set true only after a successful balance load in loadWalletCoins. resetInitFlag sets it back
     * to false, and a new instance starts with false.
     */
    private boolean walletReady = false;
    /**
     * Each slot holds a single listener: setting a new one replaces the old one, and the clear
     * methods set it to null.
     */
    private OnCoinAssetsListener coinAssetsListener;
    private OnGasHistoryListener gasHistoryListener;
    private OnRechargeListListener rechargeListener;
    private OnCoinListListener coinListListener;
    private OptionalSymbolList optionalSymbolList;
    /**
     * Handles the two config-rule actions and the open-wallet success action that initWalletData
     * registers.
     */
    BroadcastHelper.IntentListener configChangeReceiver = new BroadcastHelper.IntentListener() {

        @Override
        public void onIntent(Intent intent) {
            // A null intent carries no action to route.
            if (intent == null) return;

            // Final so that the pool task below can still read it when it decides on the delayed
            // auth.
            final String action = intent.getAction();
            if ("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED".equals(action) ||
                    "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED".equals(action)) {
                String configName = intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME");
                // Only the wallet's own config entry triggers a new auth.
                if ("yee_wallet".equals(configName)) {
                    // hasNoYeeWalletRule insists on a non-UI thread, so the work moves onto the
                    // shared pool.
                    executor.execute(new Runnable() {
                        public void run() {
                            if (DebugFlags.DEBUG) {
                                FileLogger.info("[YEE_WALLET] yee wallet data CONFIG_NAME_YEE_WALLET changed" + isAuthenticated());
                            }
                            // When the rule is missing on a change, a second initAuth is scheduled
                            // 2000 ms later in addition to the immediate one below, so auth runs
                            // twice.
                            if (hasNoYeeWalletRule() &&
                                    "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED".equals(action)) {
                                ThreadDispatcher.executeDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (DebugFlags.DEBUG) {
                                            FileLogger.info("[YEE_WALLET] delay 20000 init when yee wallet data CONFIG_NAME_YEE_WALLET changed" + isAuthenticated());
                                        }
                                        initAuth(null);
                                    }
                                }, 2000);
                            }
                            initAuth(null);
                        }
                    });
                }
            } else if ("event.source.open.wallet.success".equals(action)) {
                // Read from the store under the NewUserBonusAct name. A status other than ACTIVE
                // leaves everything unchanged.
                TreasureBoxEntranceEntry entry = getNewUserTreasureBoxEntry();
                if (entry != null && entry.status.equals("ACTIVE")) {
                    // The flag is cleared before reporting, so one click produces at most one
                    // guide-success report.
                    if (FeatureSync.activateClicked) {
                        FeatureSync.activateClicked = false;
                        WalletReporter.reportToChannel("NewUserReward", "ActiviateWalletGuideSucceeded", "ActiviateWalletGuideSucceeded");
                    }
                    // Stored for the new-user flow whether or not the click flag was set.
                    setOpenedAfterTreasureBox(true);
                }
            }
        }
    };
    /**
     * Counts retries that were themselves retries. Only the retry runnable in doInitAuth
     * increments it, and nothing in this class resets it.
     */
    private int reauthCount = 0;
    /**
     * Current wallet auth, restored from the store at startup and replaced through setAuthEntry.
     * Null means initAuth is needed.
     */
    private YeeWalletAuthEntry authEntry = null;
    /**
     * A HashSet, so registering the same listener twice keeps a single entry.
     */
    private HashSet<OnSummaryListener> summaryListeners = new HashSet<>();
    private MessageCallback messageCallback = new MessageCallback() {
        @Override
        public void onMessage(int msgType, int seqId, String param1, MessageEntry entry) {
            // Only message type 31 reacts; it opens the wallet with no listener and no activity.
            if (entry != null && entry.type == 31) {
                openWallet(null, null);
            }
        }
    };
    /**
     * Memory-only cache of the invite URL. cacheEntranceUrl stores only network URLs, so any other
     * result is requested again on the next call.
     */
    private String cachedEntranceUrl = null;
    private Boolean signUpNotificationEnabled = null;
    private Boolean signUpFirstEnter = null;
    private Boolean reservedFlag = null;
    private Boolean takenCurrentRedPackage = null;
    private Boolean firstShowTreasureBox = null;
    private Boolean contractFirstEnter = null;
    private Boolean contractShowAgreement = null;
    private Boolean contractFirstUse = null;

    /**
     * Keeps the store and the cache only. Call refreshWallet before anything that needs the
     * executor or the currency maps.
     */
    YeeWalletManager(CachingPreferences preferences, BitmapCache cache) {
        preferenceStore = preferences;
        walletHost = cache;
    }

    public void refreshWallet() {
        // Any Throwable from setup is logged and reported instead of reaching the caller. If setup
        // stops partway, the fields it had not reached stay unset.
        try {
            initWalletData();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("[ROWAN] failed to loadCoinsFromServer wallet data", t);
            ServiceLocator.logLoadError(t);
        }
    }

    private void initWalletData() {
        // Each call registers the receiver again for all three actions.
        BroadcastHelper.register(configChangeReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
        BroadcastHelper.register(configChangeReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
        BroadcastHelper.register(configChangeReceiver, "event.source.open.wallet.success");
        // Replaces the shared pool with a new one.
        executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 2);
        // Filled in insertion order. The keys are the login country codes that
        // resolveDefaultCurrency looks up.
        countryCurrencyMap = new LinkedHashMap<>();
        countryCurrencyMap.put(86, "CNY");
        countryCurrencyMap.put(91, "INR");
        countryCurrencyMap.put(81, "JPY");
        countryCurrencyMap.put(82, "KRW");
        countryCurrencyMap.put(65, "SGD");
        countryCurrencyMap.put(1, "USD");
        countryCurrencyMap.put(63, "PHP");
        countryCurrencyMap.put(62, "IDR");
        countryCurrencyMap.put(84, "VND");
        countryCurrencyMap.put(234, "NGN");

        localCurrencyMap = new LinkedHashMap<>();
        localCurrencyMap.put(100, "BTC");
        localCurrencyMap.put(200, "ETH");
        localCurrencyMap.put(300, "BCH");

        // Restores authEntry before anything checks it. It only loads from the store while the
        // field is still null.
        loadCachedAuthEntry();

        // Fills the symbol-keyed precision map from the stored original list, so decimals are
        // available before any network call.
        WalletCoinsEntry originalCoins = getOriginalCoinAssets();
        if (originalCoins != null && originalCoins.coins != null && originalCoins.coins.size() > 0) {
            for (WalletCoinEntry coin : originalCoins.coins) {
                if (!TextUtils.isEmpty(coin.symbol)) {
                    cacheCoinEntry(coin.symbol, coin);
                }
            }
        }

        // Refills the symbol map from the last stored balance list.
        WalletCoinsEntry coins = getCachedCoinAssets();
        if (coins != null && coins.coins != null && coins.coins.size() > 0) {
            for (WalletCoinEntry coin : coins.coins) {
                if (!TextUtils.isEmpty(coin.symbol)) putCoinEntryLocal(coin.symbol, coin);
            }
        }

        OTCAllCurrencyEntry entry = getCachedOtcAllCurrency();
        // A null or empty mark map keeps whatever otcCurrencyNames already held.
        if (entry != null && entry.currencyMarks != null && entry.currencyMarks.size() > 0) {
            otcCurrencyNames = entry.currencyMarks;
        }
    }

    /**
     * Marks the balances as not loaded; the next successful loadWalletCoins sets the flag again.
     */
    public void resetInitFlag() {
        walletReady = false;
    }

    private void runWithLogin(OnLoginEntryCallback cb) {
        runWithLogin(null, cb);
    }

    /**
     * Runs resolveLoginEntry and then the callback, on the caller's TaskQueue when one is given
     * and otherwise on the shared pool. The pool must already exist.
     */
    private void runWithLogin(TaskQueue queue, final OnLoginEntryCallback cb) {
        if (queue != null) {
            queue.enqueue(new TaskCallback() {
                @Override
                public void doInBackground() {
                    resolveLoginEntry(cb);
                }
            });
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    resolveLoginEntry(cb);
                }
            });
        }
    }

    /**
     * Looks up the account manager once and caches it, then reads the login entry again into the
     * loginEntry field. The callback gets null when either lookup fails and the entry otherwise. A
     * null callback is allowed.
     */
    private void resolveLoginEntry(OnLoginEntryCallback cb) {
        if (profileManager == null) {
            profileManager = ServiceLocator.getAccountManager();
        }

        if (profileManager == null) {
            if (cb != null) {
                // The callback still runs, with null, so that callers can report failure.
                cb.onLogin(null);
            }
            return;
        }

        // Overwrites the shared field every time, so methods that read loginEntry only when it is
        // null see this newest value afterwards.
        loginEntry = profileManager.getLoginEntry();
        if (loginEntry == null) {
            if (cb != null) {
                cb.onLogin(null);
            }
            return;
        }

        if (cb != null) {
            cb.onLogin(loginEntry);
        }
    }

    /**
     * True only when settings are available and hold no wallet sub-config; missing settings give
     * false. Must run off the UI thread.
     */
    private boolean hasNoYeeWalletRule() {
        ThreadUtils.ensureNonUiThread();
        // The settings object is looked up once and then cached in the field.
        if (userSettings == null) {
            userSettings = ServiceLocator.getUserSettings();
        }
        if (userSettings == null) {
            FileLogger.info("[YEE_WALLET] mUserSettings is null");
            return false;
        }
        return null == userSettings.getServerSubConfig("yee_wallet");
    }

    /**
     * Reads the wallet sub-config, parses its extra text as JSON and evaluates the rule string
     * with RuleEvaluator. A missing config, a missing or empty rule key, or bad JSON gives false.
     * A missing key counts as failure because getString throws and the catch below handles it.
     */
    private boolean isYeeWalletEnabledByRule() {
        ThreadUtils.ensureNonUiThread();
        if (userSettings == null) {
            userSettings = ServiceLocator.getUserSettings();
        }
        if (userSettings == null) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] mUserSettings is null");
            }
            return false;
        }
        FunctionConfigEntry serverSubConfig = userSettings.getServerSubConfig("yee_wallet");
        try {
            if (serverSubConfig == null) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET] serverSubConfig is null");
                }
                return false;
            }
            JSONObject json = new JSONObject(serverSubConfig.extra);
            String rule = json.getString("rule");
            if (TextUtils.isEmpty(rule)) return false;
            RuleEvaluator evaluator = new RuleEvaluator();
            boolean matches = evaluator.evaluate(rule);
            return matches;
        } catch (JSONException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] JSONException " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Uses the enabled flag of the stored entry, not its token, so an entry that has a token can
     * still answer false.
     */
    public boolean isAuthenticated() {
        YeeWalletAuthEntry entry = getAuthEntry();
        if (entry == null) {
            return false;
        }
        return entry.enabled;
    }

    /**
     * Reads the URL once from the sign-up server rule. The finally block puts the fixed in-app
     * route in place whenever the parsed value is empty, including after a JSON error. With a null
     * appSettings and nothing cached, the field is returned unchanged.
     */
    public String getEntranceUrl(AppSettings appSettings) {
        if (TextUtils.isEmpty(this.entranceUrl) && appSettings != null) {
            try {
                String cfg = appSettings.getServerConfigRule("yc_wallet_sign_up");
                JSONObject json = new JSONObject(cfg);
                this.entranceUrl = json.optString("entranceUrl");
            } catch (JSONException e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET] " + e.getMessage());
                }
            } finally {
                if (TextUtils.isEmpty(this.entranceUrl)) {
                    this.entranceUrl = "evbenex://ui/WalletSignUp";
                }
            }
        }
        return this.entranceUrl;
    }

    public void initAuth(OnResultListener listener) {
        doInitAuth(listener, false);
    }

    /**
     * Resolves the login, then requests auth with the PASSWORD type and the rule result. On
     * success the entry is stored and the listener is told true; on failure the stored entry is
     * cleared. The success path, the failure path and the catch all broadcast the init event.
     */
    private void doInitAuth(final OnResultListener listener, final boolean isRetry) {
        runWithLogin(new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                // No login: report false and wipe the stored auth.
                if (entry == null) {
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    setAuthEntry(null);
                    return;
                }

                try {
                    // Queued as a separate task, so it refreshes the precision map whatever
                    // happens to this auth call.
                    requestOriginalCoinAssets();
                    YeeWalletAuthEntry authEntry = YeeWalletApi.initYeeWalletAuth(entry,
                            "PASSWORD", isYeeWalletEnabledByRule());
                    // An entry without a token counts as failure and is not kept.
                    if (authEntry == null || TextUtils.isEmpty(authEntry.token)) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        setAuthEntry(null);
                    } else {
                        // Stored before the listener runs, so the listener can already read it
                        // through getAuthEntry.
                        setAuthEntry(authEntry);
                        if (listener != null) {
                            listener.onResult(true);
                        }
                        // reportWalletEnabledOnce limits the enabled report to once a day.
                        if (authEntry.enabled) {
                            reportWalletEnabledOnce();
                        }
                    }
                    BroadcastHelper.send("EVENT_INIT_SUCCESSS_AUTH");
                } catch (ApiException e) {
                    // Response 600 schedules a retry after 2000 ms. The first retry is scheduled
                    // with isRetry false and does not count. Each later retry raises reauthCount
                    // after starting the next attempt. So a run of 600 answers gives one initial
                    // attempt plus four retries before the count reaches 3. Since the count is
                    // never reset, later initAuth calls that get 600 are not retried.
                    if (e.responseCode == 600) {
                        if (reauthCount < 3) {
                            // Re-auth yee after 2 sec
                            ThreadDispatcher.executeDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The count is checked again when the delay ends, because
                                    // other attempts may have raised it in the meantime.
                                    if (reauthCount < 3) {
                                        doInitAuth(listener, true);
                                    }
                                    if (isRetry) {
                                        reauthCount += 1;
                                    }
                                    if (DebugFlags.DEBUG) {
                                        FileLogger.info("[YEE_WALLET] retry initAuth:" + reauthCount);
                                    }
                                }
                            }, 2000);
                        }
                    }
                    // The catch path also tells the listener false even when a retry is pending,
                    // so a listener may hear false first and true later.
                    BroadcastHelper.send("EVENT_INIT_SUCCESSS_AUTH");

                    if (listener != null) {
                        listener.onResult(false);
                    }
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                }
            }
        });
    }

    /**
     * Runs on the pool: it picks the stored or default currency and opens the wallet with it.
     */
    public void openWallet(final OnResultListener listener, final Activity activity) {
        runWithLogin(new OnLoginEntryCallback() {
            @Override
            public void onLogin(LoginEntry entry) {
                // getSelectedCurrency fills a default itself when a login is available, so an
                // empty value here mostly means no login was found.
                String currency = getSelectedCurrency();
                if (TextUtils.isEmpty(currency)) {
                    // 获取国家code对应的币钟
                    String localCurrency = resolveDefaultCurrency(entry);
                    if (!TextUtils.isEmpty(localCurrency)) {
                        openWalletWithPassword(listener, activity, localCurrency);
                    }
                } else {
                    openWalletWithPassword(listener, activity, currency);
                }
            }
        });
    }

    /**
     * Fetches the original coin list and puts each coin that has a symbol into the precision map,
     * then stores the whole list. Errors are only logged, and the stored list stays as it was.
     */
    private void requestOriginalCoinAssets() {
        runWithLogin(new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null) {
                    return;
                }

                try {
                    WalletCoinsEntry coins = YeeWalletApi.fetchOriginalCoinAssets(entry);
                    // A null list leaves both caches as they were.
                    if (coins == null) return;

                    for (int i = 0; i < coins.coins.size(); i++) {
                        WalletCoinEntry coin = coins.coins.get(i);
                        if (coin != null && !TextUtils.isEmpty(coin.symbol)) {
                            cacheCoinEntry(coin.symbol, coin);
                        }
                    }

                    // Persisted after the map is filled, so a restart can refill the map from the
                    // store.
                    setOriginalCoinAssetsEntry(coins);
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET]  requestOriginalCoinAssets:" + e.responseCode
                                + " " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Answers whether the auth type is PASSWORD, using the stored entry or the result of one fresh
     * initAuth. If auth fails and no entry exists, the listener is never called.
     */
    public void initAuthIfNeeded(final OnResultListener listener) {
        final YeeWalletAuthEntry entry = getAuthEntry();
        if (entry != null) {
            if (listener != null) {
                // The listener learns whether the auth type is PASSWORD, not whether auth
                // succeeded.
                listener.onResult("PASSWORD".equals(entry.authType));
            }
        } else {
            initAuth(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    final YeeWalletAuthEntry entry = getAuthEntry();
                    if (entry != null) {
                        if (listener != null) {
                            listener.onResult("PASSWORD".equals(entry.authType));
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as initAuthIfNeeded, but it also passes the authorized flag. Again there is no
     * callback when auth leaves no entry.
     */
    public void setAuthStatusListener(final OnAuthStatusListener listener) {
        final YeeWalletAuthEntry entry = getAuthEntry();
        if (entry != null) {
            if (listener != null) {
                listener.onAuthStatus(entry.authorized,
                        "PASSWORD".equals(entry.authType));
            }
        } else {
            initAuth(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    final YeeWalletAuthEntry entry = getAuthEntry();
                    if (entry != null) {
                        if (listener != null) {
                            listener.onAuthStatus(entry.authorized,
                                    "PASSWORD".equals(entry.authType));
                        }
                    }
                }
            });
        }
    }

    /**
     * An empty currency falls back to openWallet, which resolves one. The listener can be called
     * twice: true once auth is in place, and again by loadWalletCoins with the load result.
     */
    public void openWalletWithPassword(final OnResultListener listener, final Activity activity, final String currency) {
        if (TextUtils.isEmpty(currency)) {
            openWallet(listener, activity);
            return;
        }

        YeeWalletAuthEntry entry = getAuthEntry();
        if (entry != null) {
            if (listener != null) {
                listener.onResult(true);
            }
            // Balances load after the immediate true above.
            loadWalletCoins(listener, activity, currency);
        } else {
            initAuth(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // In this path loading is queued before true is reported.
                        loadWalletCoins(listener, activity, currency);
                        if (listener != null) {
                            listener.onResult(true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each listener gets a new AwardInfo filled from the stored summaries, in the layout
     * computeSummary uses, plus the passed info, which is null on a login or load failure.
     * Callbacks run inside the lock on the calling worker thread.
     */
    private void notifySummaryListeners(AwardInfo summaryInfo) {
        synchronized (listenerLock) {
            if (summaryListeners != null) {
                for (OnSummaryListener cb : summaryListeners) {
                    // A fresh object for each listener, so one listener changing it does not
                    // affect the next.
                    AwardInfo info = new AwardInfo();
                    info.code = getCoinAssetsSummary();
                    info.unit = getEqBtcSummary();
                    info.title = getEqBchSummary();
                    info.amount = getEqEthSummary();
                    cb.updateBalances(info, summaryInfo);
                }
            }
        }
    }

    /**
     * Runs on the pool. It fetches balances in the given currency, derives the summary and informs
     * the coin list listener, the result listener and the summary listeners. Then it persists the
     * currency, the summaries and the list, and rebuilds the share slices.
     */
    private void loadWalletCoins(final OnResultListener listener, final Activity activity, final String currency) {
        runWithLogin(new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                // A logged-out user only triggers the summary listeners, with null; the result
                // listener is not called.
                if (entry == null || !entry.isLoggedIn()) {
                    notifySummaryListeners(null);
                    return;
                }
                try {
                    WalletCoinsEntry coins = YeeWalletApi.fetchCoinAssets(entry, currency);
                    // computeSummary also writes each coin's value in this currency into
                    // extraInfo, which the slice sort later relies on.
                    final AwardInfo info = computeSummary(currency, coins);
                    if (coinListListener != null) {
                        // A null list from the fetch still reaches the list listener, as null.
                        coinListListener.onCoinsLoaded(coins != null ? coins.coins : null);
                    }
                    if (listener != null) {
                        listener.onResult(coins != null);
                    }

                    // Called before the setters below, so each listener's first argument still
                    // holds the previously stored figures and its second argument the new ones.
                    notifySummaryListeners(info);

                    setLocalCurrency(currency);
                    setCoinSummary(info.code);
                    setEqBtcSummary(info.unit);
                    setEqBchSummary(info.title);
                    setEqEthSummary(info.amount);

                    // The list is stored after computeSummary changed its extraInfo fields, so the
                    // cached copy carries the values in this currency.
                    setCoinAssetsEntry(coins);
                    walletReady = true;

                    // Must follow setCoinSummary, because notifyCoinAssetsSummary reads the stored
                    // total to compute the shares.
                    notifyCoinAssetsSummary(coins, true);
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }

                    if (coinListListener != null) {
                        coinListListener.onCoinsLoaded(null);
                    }

                    if (listener != null) {
                        listener.onResult(false);
                    }

                    // Status -1 shows the network message. Codes 900 and 901 show the server's
                    // desc text, and only when that text parses and an activity exists. Any other
                    // code also sends null to the summary listeners before its message.
                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pd.label, -1);
                        }
                    } else {
                        notifySummaryListeners(null);
                        SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                    }
                }
            }
        });
    }

    /**
     * Turns a balance list into at most six slices. Coins are sorted by extraInfo in descending
     * order, and each of the top five gets its floor share of the stored total at 4 decimals. A
     * sixth slice holds the rest. A null or empty list or an empty stored total sends nothing, and
     * any parse failure is swallowed without a callback.
     */
    public void notifyCoinAssetsSummary(final WalletCoinsEntry coins, final boolean isSave) {
        ThreadUtils.ensureNonUiThread();
        if (coins == null) {
            return;
        }
        // A list with no coins also sends nothing, so listeners keep the previous slices.
        if (coins.coins == null || coins.coins.size() <= 0) {
            return;
        }

        try {
            // Sorting a copy keeps the caller's list order, but the comparator still writes into
            // the shared coin objects.
            final List<WalletCoinEntry> justCoins = new ArrayList<>();
            justCoins.addAll(coins.coins);
            // 先根据extraInfo进行降序排序
            Collections.sort(justCoins, new Comparator<WalletCoinEntry>() {
                @Override
                public int compare(WalletCoinEntry coin1, WalletCoinEntry coin2) {
                    // Empty values are replaced with 0 inside the coin itself, so later reads see
                    // 0.
                    if (TextUtils.isEmpty(coin1.extraInfo)) {
                        coin1.extraInfo = "0";
                    }
                    if (TextUtils.isEmpty(coin2.extraInfo)) {
                        coin2.extraInfo = "0";
                    }
                    try {
                        BigDecimal b1 = new BigDecimal(coin1.extraInfo);
                        BigDecimal b2 = new BigDecimal(coin2.extraInfo);
                        int diff = b2.compareTo(b1);
                        return diff;
                    } catch (Throwable t) {
                        if (DebugFlags.DEBUG) {
                            FileLogger.info("[YEE_WALLET] " + t.getMessage());
                        }
                        return 0;
                    }
                }
            });
            // The total comes from the store, so loadWalletCoins must have saved it before this
            // runs.
            String summaryStr = getCoinAssetsSummary();
            if (TextUtils.isEmpty(summaryStr)) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET]  coinAssetsSummary is empty.");
                }
                return;
            }

            // 100 marks that no non-positive coin has been found yet; the indexes used here stay
            // below 6, so the two cannot clash.
            int cutIdx = 100;
            final List<CoinAssetItem> items = new ArrayList<>();
            BigDecimal summary = new BigDecimal(summaryStr);
            // With a total of zero or less, up to six slices are built with the coins' symbols and
            // a zero share, and there is no remainder slice.
            if (summary.compareTo(BigDecimal.ZERO) <= 0) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET]  coinAssetsSummary <= 0");
                }
                if (coinAssetsListener != null) {
                    // colorResIds is indexed by slice position 0 to 5, so it needs at least six
                    // entries.
                    for (int i = 0; i < Math.min(justCoins.size(), 6); i++) {
                        WalletCoinEntry coin = justCoins.get(i);
                        BigDecimal percent = BigDecimal.ZERO.setScale(4, RoundingMode.FLOOR);
                        final CoinAssetItem m = new CoinAssetItem();
                        m.coinName = coin.symbol;
                        m.balance = percent;
                        m.colorIndex = CoinAssetItem.colorResIds[i];
                        items.add(m);
                    }
                    final List<CoinAssetItem> finalm = items;
                    coinAssetsListener.onCoinAssets(finalm, isSave);
                }
                return;
            }
            BigDecimal usdtBalance = BigDecimal.ZERO;
            // Only the top five get their own slice; the sixth slot is kept for the remainder.
            int end = Math.min(justCoins.size(), 5);
            for (int i = 0; i < end; i++) {
                WalletCoinEntry coin = justCoins.get(i);
                //计算占比金额，除以总金额
                BigDecimal what = new BigDecimal(TextUtils.isEmpty(coin.extraInfo) ? "0" : coin.extraInfo);
                // The list is sorted in descending order, so the first non-positive value is
                // recorded once; later ones keep that first index.
                if (what.compareTo(BigDecimal.ZERO) <= 0 && cutIdx == 100) {
                    //因为是降序排序，遇到小于0表明后面都是小于0
                    cutIdx = i;
                }
                // Floor division: a value of 1 against a total of 3 gives 0.3333, so the shares
                // can add up to slightly less than 1.
                BigDecimal percent = what.divide(summary, 4, RoundingMode.FLOOR);
                usdtBalance = usdtBalance.add(percent);
                final CoinAssetItem m = new CoinAssetItem();
                m.coinName = coin.symbol;
                m.balance = percent;
                m.colorIndex = CoinAssetItem.colorResIds[i];
                items.add(m);
            }
            // When the top five are all positive and a sixth coin exists, a non-positive sixth
            // value sets the cut to 5.
            if (cutIdx == 100 && justCoins.size() >= 6) {
                WalletCoinEntry sixthCoin = justCoins.get(5);
                BigDecimal what = new BigDecimal(sixthCoin.extraInfo);
                if (what.compareTo(BigDecimal.ZERO) <= 0) {
                    cutIdx = 5;
                }
            }
            // Resources are needed only for the generic title of the remainder slice.
            Resources rs = AppContext.get().getResources();
            String title = "";
            // once a non-positive coin is reached, nothing is left for the last slice
            usdtBalance = cutIdx <= end ? BigDecimal.ONE : usdtBalance;
            // The remainder slice is added only when exactly five slices were built. Example: a
            // total of 100 with sorted values 50, 20, 10, 5, 5, 4 and 3 gives shares 0.5, 0.2,
            // 0.1, 0.05 and 0.05. There is no cut, so the rest is 1 - 0.9 = 0.1, under the generic
            // title because there are seven coins. With a cut at index 3 the accumulated value is
            // set to 1, so the rest is 0. With exactly six coins the title is the sixth coin's
            // symbol.
            if (items.size() == 5) {
                final CoinAssetItem m = new CoinAssetItem();
                if (justCoins.size() == 6) {
                    title = justCoins.get(5).symbol;
                } else {
                    title = rs.getString(R.string.arp);
                }
                m.coinName = title;
                BigDecimal percent = BigDecimal.ONE.subtract(usdtBalance);
                m.balance = percent;
                m.colorIndex = CoinAssetItem.colorResIds[5];
                items.add(m);
            }
            if (coinAssetsListener != null) {
                coinAssetsListener.onCoinAssets(items, isSave);
            }
        } catch (Throwable t) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] " + t.getMessage());
            }
        }
    }

    /**
     * Null in, null out. Otherwise it copies enabled, time and number through CountTimeInfo.create
     * and then adds label and extra.
     */
    private static CountTimeInfo toCountTimeInfo(VerifyResult result) {
        if (result == null) {
            return null;
        }
        CountTimeInfo info = CountTimeInfo.create(result.enabled, result.time, result.number);
        info.label = result.label;
        info.extra = result.extra;
        return info;
    }

    /**
     * Reads desc, reason_desc and reason_link into label, text and url. Absent keys become empty
     * strings through optString. Empty or invalid JSON gives null.
     */
    public static YeeWalletApi.PendingRecord parseErrorDetail(String detail) {
        if (TextUtils.isEmpty(detail)) return null;
        try {
            YeeWalletApi.PendingRecord record = new YeeWalletApi.PendingRecord();
            JSONObject jobj = new JSONObject(detail);
            record.label = jobj.optString("desc");
            record.text = jobj.optString("reason_desc");
            record.url = jobj.optString("reason_link");
            return record;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sums over all coins the value in the chosen currency and the btc, bch and eth values, and
     * refreshes the symbol map along the way. Example: two coins whose value JSON holds USD 1.5
     * and USD 2.25 give a code of 3.75 for USD. A null-free empty list returns the four 0.00
     * defaults.
     */
    private AwardInfo computeSummary(String currency, WalletCoinsEntry coins) {
        AwardInfo res = new AwardInfo();
        res.unit = "0.00"; // Eq in btc
        res.title = "0.00"; // Eq in bch
        res.amount = "0.00"; // Eq in eth
        res.code = "0.00"; // Eq in targetCurrency
        // The defaults are returned unchanged for an empty list.
        if (coins == null || coins.coins.size() <= 0) {
            return res;
        }

        try {
            BigDecimal targetCurrency = new BigDecimal("0.00");
            BigDecimal btc = new BigDecimal("0.00");
            BigDecimal bch = new BigDecimal("0.00");
            BigDecimal eth = new BigDecimal("0.00");
            for (int i = 0; i < coins.coins.size(); i++) {
                WalletCoinEntry coin = coins.coins.get(i);
                if (coin == null) {
                    continue;
                }

                if (!TextUtils.isEmpty(coin.symbol)) {
                    putCoinEntryLocal(coin.symbol, coin);
                }
                // If the JSON lacks the currency, optString yields an empty string and new
                // BigDecimal throws. The catch then leaves all four fields at 0.00, because they
                // are copied only after the loop. Coins processed before the throw stay in the
                // symbol map.
                if (!TextUtils.isEmpty(coin.value)) {
                    JSONObject jobj = new JSONObject(coin.value);
                    coin.extraInfo = jobj.optString(currency);
                    targetCurrency = targetCurrency.add(new BigDecimal(coin.extraInfo));
                }
                // The btc, bch and eth values are already BigDecimals and are added when present;
                // a missing one adds nothing.
                if (coin.btcValue != null) {
                    btc = btc.add(coin.btcValue);
                }
                if (coin.bchValue != null) {
                    bch = bch.add(coin.bchValue);
                }

                if (coin.ethValue != null) {
                    eth = eth.add(coin.ethValue);
                }
            }

            // These fields are filled only after the whole loop has succeeded.
            res.code = targetCurrency.toString();
            res.unit = btc.toString();
            res.title = bch.toString();
            res.amount = eth.toString();
        } catch (Throwable t) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET]  " + t.getMessage());
            }
        }

        return res;
    }

    /**
     * The listener's true only means auth is in place and the request has started; the list itself
     * arrives through gasHistoryListener. The type argument is passed on as the page.
     */
    public void queryGasHistory(final TaskQueue queue, final OnResultListener listener,
                                final Activity activity,
                                final int type, final long time, final String assets) {
        if (getAuthEntry() != null) {
            if (listener != null) {
                listener.onResult(true);
            }
            // The listener is told first and the request follows, so its true comes before the
            // data.
            requestGasHistory(queue, listener, activity, type, time, assets);
        } else {
            initAuth(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        requestGasHistory(queue, listener, activity, type, time, assets);
                        if (listener != null) {
                            listener.onResult(true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same split as queryGasHistory: the listener learns about auth, and rechargeListener receives
     * the list.
     */
    public void queryRechargeHistory(final TaskQueue queue, final OnResultListener listener,
                                     final Activity activity, final int page, final long time, final String assets) {
        if (getAuthEntry() != null) {
            if (listener != null) {
                listener.onResult(true);
            }
            requestRechargeHistory(queue, listener, activity, page, time, assets);
        } else {
            initAuth(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        requestRechargeHistory(queue, listener, activity, page, time, assets);
                        if (listener != null) {
                            listener.onResult(true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the list to gasHistoryListener, or null when there is no login or any error occurs.
     */
    private void requestGasHistory(final TaskQueue queue, final OnResultListener listener,
                                   final Activity activity,
                                   final int page, final long time, final String assets) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null) {
                    if (gasHistoryListener != null) {
                        gasHistoryListener.onGasHistoryLoaded(null);
                    }
                    return;
                }

                try {
                    GasHistoryListEntry list = YeeWalletApi.fetchTransactions(entry, page, time, assets);

                    if (gasHistoryListener != null) {
                        gasHistoryListener.onGasHistoryLoaded(list);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }

                    // Status -1 shows the network message. Codes 621, 622, 624 and 703 drop the
                    // stored auth, so the next query authenticates again. Codes 900 and 901 show
                    // the server's text. Every error still sends null to the listener.
                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz,
                                -1);
                    } else if (e.responseCode == 622
                            || e.responseCode == 621
                            || e.responseCode == 624
                            || e.responseCode == 703) {
                        setAuthEntry(null);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pd.label, -1);
                        }
                    }

                    if (gasHistoryListener != null) {
                        gasHistoryListener.onGasHistoryLoaded(null);
                    }
                }
            }
        });
    }

    /**
     * Recharge counterpart of requestGasHistory with the same error handling; it delivers to
     * rechargeListener.
     */
    private void requestRechargeHistory(final TaskQueue queue, final OnResultListener listener,
                                        final Activity activity,
                                        final int page, final long time, final String assets) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null) {
                    if (rechargeListener != null) {
                        rechargeListener.onRechargeListLoaded(null);
                    }
                    return;
                }

                try {
                    RechargeListEntry list = YeeWalletApi.getRechargeList(entry, page, time, assets);

                    if (rechargeListener != null) {
                        rechargeListener.onRechargeListLoaded(list);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }

                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz,
                                -1);
                    } else if (e.responseCode == 622
                            || e.responseCode == 621
                            || e.responseCode == 624
                            || e.responseCode == 703) {
                        setAuthEntry(null);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pd.label, -1);
                        }
                    }

                    if (rechargeListener != null) {
                        rechargeListener.onRechargeListLoaded(null);
                    }
                }
            }
        });
    }

    /**
     * Returns the cached invite URL at once when one exists. Otherwise it requests the URL on a
     * new PriorityThread, using the cached or freshly looked-up login. The listener gets null when
     * there is no login or an error occurs.
     */
    public void signWalletRequest(final OnStringResultListener listener,
                                  final Activity activity, final String[] languages, final String entranceName,
                                  final String targetEntranceName, final String walletName, final String stepName) {
        ThreadUtils.ensureNonUiThread();
        // Memory cache only, so it is empty after every restart.
        String url = getCachedEntranceUrl();
        if (!TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onStringResult(url);
            }
            return;
        }

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                if (loginEntry == null) {
                    if (profileManager == null) {
                        profileManager = ServiceLocator.getAccountManager();
                    }
                    if (profileManager == null) {
                        if (listener != null) {
                            listener.onStringResult(null);
                        }
                        return;
                    }
                    loginEntry = profileManager.getLoginEntry();
                }
                //未登陆
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    if (listener != null) {
                        listener.onStringResult(null);
                    }
                    return;
                }
                try {
                    String url = YeeWalletApi.requestInviteUrl(loginEntry, languages, entranceName,
                            targetEntranceName, walletName, stepName);
                    // Only network URLs are cached, but whatever came back is still passed to the
                    // listener.
                    cacheEntranceUrl(url);
                    if (listener != null) {
                        listener.onStringResult(url);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    // Only status -1 shows a message, while every error gives null.
                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity,
                                R.string.aqz, -1);
                    }
                    if (listener != null) {
                        listener.onStringResult(null);
                    }
                }
            }
        }).start();
    }

    /**
     * Answers an invite with name and mobile on a new thread. On success it clears the stored
     * invite link, and checkGas starts another thread to confirm and mark the check.
     */
    public void openWalletAfterCheck(final OnResultListener listener,
                                     final Activity activity, final String name, final String mobile) {
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                if (loginEntry == null) {
                    if (profileManager == null) {
                        profileManager = ServiceLocator.getAccountManager();
                    }
                    if (profileManager == null) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        return;
                    }

                    loginEntry = profileManager.getLoginEntry();
                    // The already-checked flag is consulted only when the login had to be looked
                    // up here; with a cached login the invite is answered in any case.
                    if (loginEntry == null || isGasCheckedSuccess()) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        return;
                    }
                }

                try {
                    boolean res = YeeWalletApi.answerInvite(loginEntry, name, mobile);
                    if (res) {
                        // Clearing the link stops checkInviteKeysUnlinked from answering it again.
                        clearUnlinkedInviteLink();
                        checkGas(null, null);
                    }

                    if (listener != null) {
                        listener.onResult(res);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            }
        }).start();
    }

    /**
     * Without a queue it runs on a new thread with the cached login. With a queue it goes through
     * runWithLogin, which refreshes the login and always checks the flag. Either path ends in
     * checkGasAndInit, or in false when there is no login or the check already succeeded.
     */
    public void checkGas(TaskQueue queue, final OnResultListener listener) {
        if (queue == null) {
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    if (loginEntry == null) {
                        if (profileManager == null) {
                            profileManager = ServiceLocator.getAccountManager();
                        }
                        if (profileManager == null) {
                            if (listener != null) {
                                listener.onResult(false);
                            }
                            return;
                        }

                        loginEntry = profileManager.getLoginEntry();
                        if (loginEntry == null || isGasCheckedSuccess()) {
                            if (listener != null) {
                                listener.onResult(false);
                            }
                            return;
                        }
                    }

                    checkGasAndInit(loginEntry, listener);
                }
            }).start();
        } else {
            runWithLogin(queue, new OnLoginEntryCallback() {
                @Override
                public void onLogin(LoginEntry entry) {
                    if (entry == null || isGasCheckedSuccess()) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        return;
                    }

                    checkGasAndInit(entry, listener);
                }
            });
        }
    }

    /**
     * Calls checkInvite, and a true result is persisted through markGasCheckedSuccess so later
     * checks stop early. Errors report false.
     */
    private void checkGasAndInit(LoginEntry entry, final OnResultListener listener) {
        try {
            boolean res = YeeWalletApi.checkInvite(entry);
            if (res) {
                markGasCheckedSuccess();
            }

            if (listener != null) {
                listener.onResult(res);
            }
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }

    /**
     * Reports through integer codes: 5 when the auth type is already PASSWORD, 2 when auth fails,
     * and otherwise whatever verifyPasswordOrReset reports. Without stored auth it runs initAuth
     * first and then repeats the PASSWORD test on the new entry.
     */
    public void setPassword(final TaskQueue queue, final Activity activity, final String code,
                              final String token, final String account, final String password,
                              final ResultCallback listener) {
        YeeWalletAuthEntry entry = getAuthEntry();
        if (entry != null) {
            if ("PASSWORD".equals(entry.authType)) {
                if (listener != null) {
                    listener.onResult(5, "");
                }
                return;
            }
            verifyPasswordOrReset(queue, activity, account, password, code, token, listener);
        } else {
            initAuth(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    YeeWalletAuthEntry entry = getAuthEntry();
                    if (success && entry != null) {
                        if ("PASSWORD".equals(entry.authType)) {
                            if (listener != null) {
                                listener.onResult(5, "");
                            }
                            return;
                        }
                        verifyPasswordOrReset(queue, activity, account, password, code, token, listener);
                    } else if (listener != null) {
                        listener.onResult(2, "");
                    }
                }
            });
        }
    }

    /**
     * Needs a login, an enabled auth and a non-empty password, otherwise it reports 2. Success
     * maps to 1 and false to 2. Response 623 gives 5, 602 gives 4, and 900 or 901 gives 3 with the
     * server's text, with no callback at all when that text is missing. Other errors give 2, and
     * status -1 adds the network message.
     */
    private void verifyPasswordOrReset(final TaskQueue queue, final Activity activity,
                                       final String account, final String password,
                                       final String code, final String token,
                                       final ResultCallback listener) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                // isAuthenticated reads the enabled flag of the stored auth, so a disabled auth
                // fails with code 2.
                if (entry == null || !isAuthenticated() || TextUtils.isEmpty(password)) {
                    if (listener != null) {
                        listener.onResult(2, "");
                    }
                    return;
                }

                try {
                    boolean res = YeeWalletApi.setPassword(entry, account, password, code, token);
                    if (listener != null) {
                        listener.onResult(res ? 1 : 2, "");
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    if (e.statusNo == -1) {
                        if (listener != null) {
                            listener.onResult(2, AppContext.get().getString(R.string.aqz));
                        }
                    } else if (e.responseCode == 623) {
                        if (listener != null) {
                            listener.onResult(5, "");
                        }
                    } else if (e.responseCode == 602) {
                        if (listener != null) {
                            listener.onResult(4, "");
                        }
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && listener != null) {
                            listener.onResult(3, pd.label);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(2, "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Verifies a password. Missing inputs and unhandled errors give null. On status -1 or codes
     * 900 and 901, the callback gets a disabled CountTimeInfo instead, with a label when one is
     * available.
     */
    public void checkPassword(final TaskQueue queue, final String password, final VerifyCallback listener) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null || !isAuthenticated() || TextUtils.isEmpty(password)) {
                    if (listener != null) {
                        listener.onVerified(null);
                    }
                    return;
                }

                try {
                    // A null API result reaches the callback as null.
                    CountTimeInfo info = toCountTimeInfo(YeeWalletApi.verifyPassword(entry, password));
                    if (listener != null) {
                        listener.onVerified(info);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    // extra holds either -1 or the response code, so callers can tell the two
                    // failure kinds apart.
                    CountTimeInfo info = new CountTimeInfo();
                    info.enabled = false;
                    if (e.statusNo == -1) {
                        info.extra = e.statusNo;
                        info.label = AppContext.get().getString(R.string.aqz);
                        if (listener != null) {
                            listener.onVerified(info);
                        }
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        info.extra = e.responseCode;
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label)) {
                            info.label = pd.label;
                        }
                        if (listener != null) {
                            listener.onVerified(info);
                        }
                    } else {
                        if (listener != null) {
                            listener.onVerified(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Changes the password from the old one to the new one, with the same result shape as
     * checkPassword, except that status -1 carries no label.
     */
    public void verifyPassword(final TaskQueue queue, final Activity activity,
                                    final String oldPassword, final String newPassword, final VerifyCallback listener) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null || !isAuthenticated()
                        || TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
                    if (listener != null) {
                        listener.onVerified(null);
                    }
                    return;
                }

                try {
                    CountTimeInfo info = toCountTimeInfo(YeeWalletApi.changePassword(entry, oldPassword, newPassword));
                    if (listener != null) {
                        listener.onVerified(info);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    CountTimeInfo info = new CountTimeInfo();
                    info.enabled = false;
                    if (e.statusNo == -1) {
                        info.extra = e.statusNo;
                        if (listener != null) {
                            listener.onVerified(info);
                        }
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        info.extra = e.responseCode;
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label)) {
                            info.label = pd.label;
                        }
                        if (listener != null) {
                            listener.onVerified(info);
                        }
                    } else {
                        if (listener != null) {
                            listener.onVerified(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronous: returns the deposit address, or null when there is no login or an error occurs,
     * after showing a message chosen by status or code.
     */
    public WalletCoinAddressEntry queryWalletAddress(LoginEntry entry, Activity activity, final String currency) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            WalletCoinAddressEntry coinAddressEntry = YeeWalletApi.getRechargeAddress(entry, currency);
            return coinAddressEntry;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }
        return null;
    }

    /**
     * Synchronous fee-balance query that returns null on failure. Response 902 with a parsable
     * detail opens a blocking dialog on the main thread instead of a snackbar.
     */
    public WalletBalanceEntry queryWalletBalance(final LoginEntry entry, final Activity activity,
                                                 final String currency) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            final WalletBalanceEntry balanceEntry = YeeWalletApi.getFeeBalance(entry, currency);
            return balanceEntry;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pd.label, -1);
                }
            } else if (e.responseCode == 902) {
                final YeeWalletApi.PendingRecord detail = parseErrorDetail(e.getDetailMessage());
                if (detail != null) {
                    // Posted to the main thread because the network call runs elsewhere. A missing
                    // or finishing activity skips the dialog.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            final ConfirmDialog dialog = new ConfirmDialog(activity);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setMessage(detail.label);
                            // The action button appears only when the detail has a link, and it
                            // opens that link in the web view with a title bar.
                            if (!TextUtils.isEmpty(detail.url)) {
                                dialog.setPositiveButton(detail.text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("web_url", detail.url);
                                        bundle.putBoolean("web_enable_title", true);
                                        WebViewActivity.launch(activity,
                                                WebViewActivity.class, CommonWebFragment.class, "", bundle);
                                    }
                                });
                                dialog.setButtonColors(1, 2);
                            }
                            // The cancel button and any dismissal both finish the activity, so
                            // closing the dialog also leaves the screen.
                            dialog.setNegativeButton(R.string.kt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            }, 3);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    activity.finish();
                                }
                            });

                            dialog.show();
                            // The error is reported each time the dialog is shown.
                            WalletReporter.reportSimple("YeeWalletInternalTransferEntryClickError902",
                                    "YeeWalletInternalTransferEntryClickError902");
                        }
                    });
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }
        return null;
    }

    /**
     * Synchronous withdrawal with the PASSWORD auth type that returns the entry or null. On an
     * error it usually picks a message for the code, shows it on snackbarView and sends a limit
     * report.
     */
    public WalletWithdrawEntry withdrawFromWallet(LoginEntry entry, Fragment fragment, View snackbarView,
                                        String assets,
                                        String address,
                                        String remark,
                                        String amount,
                                        String fee,
                                        String gas,
                                        WalletPasswordDialog dialog,
                                        WalletBalanceEntry balanceEntry,
                                        String symbol,
                                        String token) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        // address, amount, fee and gas must be non-empty, while remark, assets and token are
        // passed on without checks.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(address) || TextUtils.isEmpty(amount)
                || TextUtils.isEmpty(fee) || TextUtils.isEmpty(gas)) {
            return null;
        }

        try {
            WalletWithdrawEntry entry1 = YeeWalletApi.withdraw(entry, assets, "PASSWORD",
                    address, remark, amount, fee, gas, token);
            return entry1;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            // A server text for 900 or 901 is shown and ends the handling. Without one, the
            // generic path below continues.
            if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && snackbarView != null) {
                    SnackbarUtils.showSnackbar(snackbarView, pd.label, -1);
                    return null;
                }
            }

            // Messages come from the fragment's resources, so without a fragment the error gets no
            // message.
            if (fragment == null) {
                return null;
            }

            String msg = fragment.getString(R.string.as7);
            // kpi is set only for codes 803, 812, 813 and 814; every other code reports with an
            // empty value.
            String kpi = "";
            // A response code or a status of -1 selects the network message.
            if (e.responseCode == -1 || e.statusNo == -1) {
                msg = fragment.getString(R.string.aqz);
            } else if (e.responseCode == 801) {
                msg = fragment.getString(R.string.aum);
            } else if (e.responseCode == 803) {
                msg = fragment.getString(R.string.aun);
                kpi = "YeeWalletBalanceLow";
            } else if (e.responseCode == 804) {
                msg = fragment.getString(R.string.auo);
            } else if (e.responseCode == 805) {
                msg = fragment.getString(R.string.aup);
            } else if (e.responseCode == 806) {
                msg = fragment.getString(R.string.auq);
            } else if (e.responseCode == 807) {
                // Code 807 opens a dialog whose button finishes the activity. msg stays the
                // generic text, so a snackbar is shown as well.
                final Fragment finalFragment = fragment;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = finalFragment.getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        final ConfirmDialog noticeDialog = new ConfirmDialog(finalFragment.getActivity());
                        noticeDialog.setCanceledOnTouchOutside(false);
                        noticeDialog.setMessage(R.string.aur);
                        noticeDialog.setNegativeButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                        noticeDialog.show();
                    }
                });
            } else if (e.responseCode == 810) {
                msg = fragment.getString(R.string.aus);
            } else if (e.responseCode == 815) {
                msg = fragment.getString(R.string.apl);
            } else if (e.responseCode == 811) {
                msg = fragment.getString(R.string.aut);
            } else if (e.responseCode == 812) {
                // The limit figures are scaled with the coin's decimals from the precision map.
                // Without a balance entry, a symbol or a known precision, the generic message
                // stays.
                if (balanceEntry != null && !TextUtils.isEmpty(symbol)) {
                    Integer num = getCoinPrecision(symbol);
                    if (num != null) {
                        msg = fragment.getString(R.string.auu,
                                new Object[]{DecimalUtils.scaleDown(balanceEntry.monthLimit, num), symbol});
                    }
                }
                kpi = "YeeWalletMonthlyOverMax";
            } else if (e.responseCode == 813) {
                if (balanceEntry != null && !TextUtils.isEmpty(symbol)) {
                    Integer num = getCoinPrecision(symbol);
                    if (num != null) {
                        msg = fragment.getString(R.string.auv,
                                new Object[]{DecimalUtils.scaleDown(balanceEntry.dayLimit, num), symbol});
                    }
                }
                kpi = "YeeWalletDailyOverMax";
            } else if (e.responseCode == 814) {
                if (balanceEntry != null && !TextUtils.isEmpty(symbol)) {
                    Integer num = getCoinPrecision(symbol);
                    if (num != null) {
                        msg = fragment.getString(R.string.auw,
                                new Object[]{DecimalUtils.scaleDown(balanceEntry.onceDownLimit, num), symbol});
                    }
                }
                kpi = "YeeWalletSliceOverMax";
            } else if (e.responseCode == 621
                    || e.responseCode == 622) {
                // Codes 621 and 622 go to the password dialog as countdown info and skip both the
                // snackbar and the report.
                handleLimitError(e, dialog, fragment);
                return null;
            }

            // msg starts as the generic text and the branches above only replace it, so a snackbar
            // appears for every code that gets here unless the resource text is empty.
            if (!TextUtils.isEmpty(msg)) {
                SnackbarUtils.showSnackbar(snackbarView, msg, -1);
            }
            WalletReporter.reportSimple("YeeWalletLimits", kpi);
        }
        return null;
    }

    /**
     * Parses number and time from the error detail into a disabled CountTimeInfo and hands it to
     * the dialog on the main thread, provided the fragment is still alive. A missing detail, no
     * dialog or bad JSON leaves the dialog unchanged.
     */
    private void handleLimitError(ApiException e, final WalletPasswordDialog dialog, final Fragment fragment) {
        if (e == null) {
            return;
        }
        String msg = e.getDetailMessage();
        if (TextUtils.isEmpty(msg) || dialog == null) {
            return;
        }
        try {
            JSONObject jobj = new JSONObject(msg);
            final CountTimeInfo info = new CountTimeInfo();
            // optInt gives 0 for a missing key, so a detail without these keys yields zero values.
            info.number = jobj.optInt("number");
            info.time = jobj.optInt("time");
            info.enabled = false;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be gone by the time the main thread runs this.
                    if (!ActivityState.isFragmentAlive(fragment)) {
                        return;
                    }
                    dialog.setWalletInfo(info);
                }
            });
        } catch (Throwable t) {
        }
    }

    /**
     * Synchronous transaction detail lookup that returns null on failure, with a message chosen by
     * status or code.
     */
    public WalletTransactionDetailEntry queryTransactionDetail(LoginEntry entry, Activity activity, String assets, String txId, String txUrl) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            WalletTransactionDetailEntry detailEntry = YeeWalletApi.getTransactionDetail(entry, assets, txId, txUrl);
            return detailEntry;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz,
                        -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }
        return null;
    }

    /**
     * Synchronous deposit detail lookup with the same error handling as queryTransactionDetail.
     */
    public WalletRechargeDetailEntry queryRechargeDetail(LoginEntry entry, Activity activity, String assets, String txId) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            WalletRechargeDetailEntry detailEntry = YeeWalletApi.getRechargeDetail(entry, assets, txId);
            return detailEntry;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }
        return null;
    }

    /**
     * Reads the stored symbol config for one asset without a network call; null if it was never
     * fetched.
     */
    public WalletSymbolConfigEntry getSymbolConfig(String assets) {
        WalletSymbolConfigEntry config = (WalletSymbolConfigEntry)
                preferenceStore.get("key_yee_wallet_symbol_config-" + assets,
                        (Externalizable) null);
        return config;
    }

    public WalletSymbolConfigEntry fetchSymbolConfig(LoginEntry entry, Activity activity, String assets) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            WalletSymbolConfigEntry config = YeeWalletApi.getSymbolConfig(entry, assets);
            // Whatever the API returns is stored under the asset's key and replaces the old
            // config.
            preferenceStore.put("key_yee_wallet_symbol_config-" + assets, config);
            return config;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }
        return null;
    }

    /**
     * Errors are only logged and show no message. Null means no login, an error, or no
     * notification.
     */
    public YeeWalletApi.WalletNotification getWalletNotification(LoginEntry entry) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        YeeWalletApi.WalletNotification notification = null;
        try {
            notification = YeeWalletApi.getWalletNotification(entry);
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
        }
        return notification;
    }

    /**
     * Requests an SMS code for an authenticated wallet and passes back the token. Failures give an
     * empty string rather than null, after a message chosen by code.
     */
    public void requestSmsCode(final TaskQueue queue, final Activity activity,
                                     final String name, final String photo, final int source,
                                     final int version, final OnStringCallback listener) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null || !isAuthenticated() || TextUtils.isEmpty(name)) {
                    if (listener != null) {
                        listener.onResult("");
                    }
                    return;
                }

                try {
                    String token = YeeWalletApi.requestSmsVerifyCode(entry, name, photo, source, version);

                    if (listener != null) {
                        listener.onResult(token);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    // Response 607 and the final fallback show the same message.
                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                    } else if (e.responseCode == 607) {
                        SnackbarUtils.showSnackbar(activity, R.string.aic, -1);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                                    pd.label, -1);
                        }
                    } else if (e.responseCode == 603) {
                        SnackbarUtils.showSnackbar(activity, R.string.aus, -1);
                    } else if (e.responseCode == 608) {
                        SnackbarUtils.showSnackbar(activity, R.string.aif, -1);
                    } else {
                        SnackbarUtils.showSnackbar(activity, R.string.aic, -1);
                    }

                    if (listener != null) {
                        listener.onResult("");
                    }
                }
            }
        });
    }

    /**
     * Checks the SMS code against the token and needs a login, an enabled auth, the code and the
     * token. Every error path reports false after showing a message.
     */
    public void verifySmsCode(final TaskQueue queue, final Activity activity,
                              final String code, final String token, final String name,
                              final OnResultListener listener) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null || !isAuthenticated() || TextUtils.isEmpty(code) || TextUtils.isEmpty(token)) {
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    return;
                }
                try {
                    boolean res = YeeWalletApi.verifySmsCode(entry, code, token, name);
                    if (listener != null) {
                        listener.onResult(res);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                    } else if (e.responseCode == 604) {
                        SnackbarUtils.showSnackbar(activity, R.string.aid, -1);
                    } else if (e.responseCode == 605) {
                        SnackbarUtils.showSnackbar(activity, R.string.aig, -1);
                    } else if (e.responseCode == 606) {
                        SnackbarUtils.showSnackbar(activity, R.string.aie, -1);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                                    pd.label, -1);
                        }
                    } else {
                        SnackbarUtils.showSnackbar(activity, R.string.nd, 0);
                    }

                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            }
        });
    }

    /**
     * Resets the password with the account and code, using the same integer codes as setPassword:
     * 1 for success, 2 for failure with an optional message, 3 with the server's text.
     */
    public void modifyPassword(final TaskQueue queue, final Activity activity,
                              final String password, final String code, final String account,
                              final ResultCallback listener) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null || !isAuthenticated()
                        || TextUtils.isEmpty(password) || TextUtils.isEmpty(code) || TextUtils.isEmpty(account)) {
                    if (listener != null) {
                        listener.onResult(2, "");
                    }
                    return;
                }

                try {
                    boolean res = YeeWalletApi.resetPassword(entry, account, code, password);
                    if (listener != null) {
                        listener.onResult(res ? 1 : 2, "");
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] reset password responseCode:" + e.responseCode
                                + " statusNo:" + e.statusNo);
                    }
                    if (e.statusNo == -1) {
                        if (listener != null) {
                            listener.onResult(2,
                                    AppContext.get().getResources().getString(R.string.aqz));
                        }
                    } else if (e.responseCode == 604) {
                        if (listener != null) {
                            listener.onResult(2,
                                    AppContext.get().getResources().getString(R.string.aid));
                        }
                    } else if (e.responseCode == 605) {
                        if (listener != null) {
                            listener.onResult(2,
                                    AppContext.get().getResources().getString(R.string.aie));
                        }
                    } else if (e.responseCode == 606) {
                        if (listener != null) {
                            listener.onResult(2,
                                    AppContext.get().getResources().getString(R.string.aig));
                        }
                    } else if (e.responseCode == 607) {
                        if (listener != null) {
                            listener.onResult(2,
                                    AppContext.get().getResources().getString(R.string.aih));
                        }
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                        if (pd != null && !TextUtils.isEmpty(pd.label) && listener != null) {
                            listener.onResult(3, pd.label);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(2, "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronous. Only when the packet is created does it remember the currency and send a chat
     * message, built from the returned token, to dstUid.
     */
    public void sendRedPackage(LoginEntry entry, final String peerHid, final String currency,
                               final String token, final int amount,
                               final String message, final String tokenType,
                               final String dstUid, final String dstType) {
        YeeWalletApi.RedPacketToken packetToken = YeeWalletApi.createRedPacket(entry, peerHid, currency,
                token, amount, message, tokenType, dstUid, dstType);
        if (packetToken != null) {
            // The currency is stored before the chat message is built.
            setLastCurrencyViaRedPacket(currency);
            MessageEntry msgEntry = buildRedPacketMessage(packetToken, peerHid, dstUid);
            ServiceLocator.getChatManager().sendMessage(dstUid, msgEntry);
        }
    }

    /**
     * Builds a type 28 chat message that carries the packet. Its uuid and token come from the
     * packet token and its timestamp from the login's server time. Returns null without a login
     * and must run off the UI thread.
     */
    MessageEntry buildRedPacketMessage(final YeeWalletApi.RedPacketToken packetToken,
                                       final String tokenType, String dstUid) {
        ThreadUtils.ensureNonUiThread();

        System.currentTimeMillis();
        // Reads the login again instead of using the cached field.
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null) {
            return null;
        }

        String mainHid = loginEntry.hid;
        // Timestamps come from the login's server time, not from the device clock.
        long arrivedServTime = loginEntry.getServerTime();

        MessageEntry msgEntry = new MessageEntry();
        msgEntry.uuid = packetToken.token;
        msgEntry.type = 28;
        msgEntry.mimeType = "application/redenvelope";
        msgEntry.senderHid = mainHid;
        msgEntry.timestamp = arrivedServTime;
        msgEntry.subType = 2;
        msgEntry.direction = 5;
        msgEntry.senderId = dstUid;

        // Only SPLIT and RANDOM packets get a send start time.
        if ("SPLIT".equals(tokenType) || "RANDOM".equals(tokenType)) {
            msgEntry.sendStartTime = arrivedServTime;
        }

        msgEntry.redPackage = new RedPackageEntry();

        String raw = packetToken.message;
        // An empty message falls back to a default text resource.
        if (TextUtils.isEmpty(raw)) {
            raw = AppContext.get().getString(R.string.ama);
        }
        msgEntry.redPackage.message = raw;
        msgEntry.redPackage.type = tokenType;
        msgEntry.redPackage.token = packetToken.token;
        msgEntry.redPackage.currency = packetToken.currency;

        return msgEntry;
    }

    /**
     * Synchronous transfer. A chat message is built and sent only when the API returns a result
     * and the target id lies outside the range checked below.
     */
    public void transfer(LoginEntry entry, final String signature,
                                    final String token, final String currency,
                                    final String amount, final String dstUid, final String email) {
        YeeWalletApi.TransferMessage transferMessage = YeeWalletApi.sendTransferMessage(entry, signature,
                token, currency, amount, dstUid, email);
        if (transferMessage != null) {
            // 群组    20000-29999  群组没有转账
            long hid = PhoneNumberHelper.parseHid(dstUid);
            if (20000 <= hid && hid <= 29999) {
                return;
            }
            MessageEntry msgEntry = buildTransferMessage(transferMessage, dstUid);
            ServiceLocator.getChatManager().sendMessage(dstUid, msgEntry);
        }
    }

    /**
     * Returns a Boolean rather than a boolean so that null can mean no login or an error, as
     * opposed to a plain true or false answer.
     */
    public Boolean checkUnlinkedInvite(LoginEntry entry, Activity activity, String assets) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            Boolean isSupportWallet = YeeWalletApi.checkSupportWallet(entry, assets);
            return isSupportWallet;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }
        return null;
    }

    /**
     * Builds the type 29 transfer message, with the token as uuid plus the remarks, currency and
     * amount. Returns null without a login and must run off the UI thread.
     */
    MessageEntry buildTransferMessage(final YeeWalletApi.TransferMessage transferMessage,
                                      String dstUid) {
        ThreadUtils.ensureNonUiThread();

        System.currentTimeMillis();
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null) {
            return null;
        }

        String mainHid = loginEntry.hid;
        long arrivedServTime = loginEntry.getServerTime();

        MessageEntry msgEntry = new MessageEntry();
        msgEntry.uuid = transferMessage.token;
        msgEntry.type = 29;
        msgEntry.mimeType = "application/transfer";
        msgEntry.senderHid = mainHid;
        msgEntry.timestamp = arrivedServTime;
        msgEntry.subType = 2;
        msgEntry.direction = 5;
        msgEntry.senderId = dstUid;

        msgEntry.transfer = new TransferEntry();
        msgEntry.transfer.message = transferMessage.remarks;
        msgEntry.transfer.token = transferMessage.token;
        msgEntry.transfer.currency = transferMessage.currency;
        msgEntry.transfer.amount = transferMessage.amount;

        return msgEntry;
    }

    /**
     * Fetches the packet state for an asset and stores the state string under that asset's key,
     * where getEqBchSummaryValue reads it.
     */
    public YeeWalletApi.RedPacketState fetchCoinHistory(String assets) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }
        YeeWalletApi.RedPacketState state = YeeWalletApi.getRedPacketState(loginEntry, assets);
        setCoinSummaryFor(state.state, assets);
        return state;
    }

    /**
     * Returns null when logged out, otherwise the result of the grab call, whose slices decide the
     * stored grab flag below.
     */
    public YeeWalletApi.RedPacket fetchGasHistory(String assets) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        YeeWalletApi.RedPacket grabbed = YeeWalletApi.grabRedPacket(loginEntry, assets);
        // The grab answers the packet's detail: the grab state is recorded as getRedPacketDetail
        // records it, for the message view that reads it next.
        if (grabbed != null) {
            for (YeeWalletApi.RedPacketSlice item : grabbed.slices) {
                if (loginEntry.hid.equals(PhoneNumberHelper.formatHid(item.hid))) {
                    setGrabState(true, assets);
                }
            }
        }
        return grabbed;
    }

    /**
     * Looks up the packet and marks it grabbed when any slice's formatted hid equals the current
     * user's hid, then stores its state. A packet with no slices is returned without touching
     * either stored value.
     */
    public YeeWalletApi.RedPacket getRedPacketDetail(String assets) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        YeeWalletApi.RedPacket oneRedPacket = YeeWalletApi.getRedPacketDetail(loginEntry, assets);

        if (oneRedPacket != null && oneRedPacket.slices.size() > 0) {
            int size = oneRedPacket.slices.size();
            // The login is read again here, after it was already checked above.
            String mainHid = ServiceLocator.getAccountManager().getLoginEntry().hid;
            boolean isGrabbed = false;
            for (int i = 0; i < size; i++) {
                YeeWalletApi.RedPacketSlice item = oneRedPacket.slices.get(i);
                FileLogger.info("hid:" + mainHid + ", item.hid:" + item.hid);
                // Slice hids are formatted before being compared with the login's hid.
                if (mainHid.equals(PhoneNumberHelper.formatHid(item.hid))) {
                    isGrabbed = true;
                    break;
                }
            }
            if (isGrabbed) {
                setGrabState(isGrabbed, assets);
            }
            // The state string is stored per asset whether or not the user grabbed the packet.
            setCoinSummaryFor(oneRedPacket.state, assets);
            return oneRedPacket;
        }

        return oneRedPacket;
    }

    /**
     * Thin wrapper: null when logged out, otherwise the API's answer.
     */
    public YeeWalletApi.RedPacketRecord takeRedPacket(String assets) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }
        return YeeWalletApi.signupGrabRedPacket(loginEntry, assets);
    }

    /**
     * Passes the caller's UUID through to the check-in call; null when logged out.
     */
    public YeeWalletApi.CheckInInfo checkIn(UUID uuid, String assets) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        return YeeWalletApi.checkIn(loginEntry, uuid, assets);
    }

    /**
     * Skips the request when there is no network or no login and logs which case applied.
     */
    public YeeWalletApi.CheckInInfo fetchContactsInfo() {
        if (!NetworkMonitor.isConnected()) {
            FileLogger.info("not connected, abort refresh contacts");
            return null;
        }

        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("not login");
            return null;
        }
        return YeeWalletApi.getCheckInInfo(loginEntry);
    }

    /**
     * Per-asset flag, only ever written as true in this class.
     */
    private void setGrabState(boolean isGrab, String assets) {
        preferenceStore.put("key.red.package.grab.state-" + assets, isGrab);
    }

    /**
     * False until setGrabState records a grab for the asset.
     */
    public boolean getRedPackageGrabState(String assets) {
        return preferenceStore.get("key.red.package.grab.state-" + assets, false);
    }

    /**
     * Stores the state string per asset; getEqBchSummaryValue reads it back.
     */
    private void setCoinSummaryFor(String content, String assets) {
        preferenceStore.put("key.red.package-state-" + assets, content);
    }

    /**
     * Returns the packet state string stored by fetchCoinHistory or getRedPacketDetail, or null.
     */
    public String getEqBchSummaryValue(String assets) {
        return preferenceStore.get("key.red.package-state-" + assets, (String) null);
    }

    /**
     * Memory only; initWalletData loads the stored copy into it.
     */
    public YeeWalletAuthEntry getAuthEntry() {
        return authEntry;
    }

    private YeeWalletAuthEntry loadCachedAuthEntry() {
        if (authEntry == null) {
            // Loaded once. Later calls keep the in-memory entry even if the store changes.
            authEntry = (YeeWalletAuthEntry)
                    preferenceStore.get("key.wallet.init.entry",
                            (Externalizable) null);
        }
        return authEntry;
    }

    /**
     * Writes both memory and the store, so null also clears the persisted auth.
     */
    public void setAuthEntry(YeeWalletAuthEntry entry) {
        this.authEntry = entry;
        preferenceStore.put("key.wallet.init.entry", entry);
    }

    public void saveAuthEntry(YeeWalletAuthEntry entry) {
        setAuthEntry(entry);
    }

    /**
     * Same answer as isAuthenticated, as is isRewardEnabled.
     */
    public boolean isWalletEnabled() {
        return isAuthenticated();
    }

    /**
     * getDecimals and getCoinScale both delegate to getCoinPrecision and share its null result for
     * unknown symbols.
     */
    public Integer getDecimals(String symbol) {
        return getCoinPrecision(symbol);
    }

    public Integer getCoinScale(String symbol) {
        return getCoinPrecision(symbol);
    }

    public boolean isSignUpNotifyEnabled() {
        return isSignUpNotificationEnabled();
    }

    /**
     * Writes the taken-red-package flag through setSignUpFirstEnter.
     */
    public void setRedPackageTaken(boolean taken) {
        setSignUpFirstEnter(taken);
    }

    /**
     * Not a cached read: it calls fetchContactsInfo, which goes to the network.
     */
    public YeeWalletApi.CheckInInfo getCheckInInfo() {
        return fetchContactsInfo();
    }

    /**
     * Same cached lookup as getEntranceUrl.
     */
    public String getWalletSignUpUrl(AppSettings appSettings) {
        return getEntranceUrl(appSettings);
    }

    public String getCurrencyUnit() {
        return getSelectedCurrency();
    }

    /**
     * True once the wallet has been entered.
     */
    public boolean isRedDotHidden() {
        return hasEnteredWalletFlag();
    }

    public boolean isRewardEnabled() {
        return isAuthenticated();
    }

    /**
     * Each summary setter puts the value in its field and in the store and returns the store's
     * result. The matching getter reloads from the store only while the field is empty.
     */
    public boolean setCoinSummary(String summary) {
        coinAssetsSummary = summary;
        return preferenceStore.put("key.yee.wallet_summary", summary);
    }

    public String getCoinAssetsSummary() {
        // An empty stored value leaves the field empty, so every call reads the store again.
        if (TextUtils.isEmpty(coinAssetsSummary)) {
            coinAssetsSummary = preferenceStore.get("key.yee.wallet_summary", "");
        }
        return coinAssetsSummary;
    }

    public boolean setEqBtcSummary(String summary) {
        eqBtcSummary = summary;
        return preferenceStore.put("key.yee.wallet.eq.btc.summary", summary);
    }

    public String getEqBtcSummary() {
        if (TextUtils.isEmpty(eqBtcSummary)) {
            eqBtcSummary = preferenceStore.get("key.yee.wallet.eq.btc.summary", "");
        }
        return eqBtcSummary;
    }

    public boolean setEqBchSummary(String summary) {
        eqBchSummary = summary;
        return preferenceStore.put("key.yee.wallet.eq.bch.summary", summary);
    }

    public String getEqBchSummary() {
        if (TextUtils.isEmpty(eqBchSummary)) {
            eqBchSummary = preferenceStore.get("key.yee.wallet.eq.bch.summary", "");
        }
        return eqBchSummary;
    }

    public boolean setEqEthSummary(String summary) {
        eqEthSummary = summary;
        return preferenceStore.put("key.yee.wallet.eq.eth.summary", summary);
    }

    public String getEqEthSummary() {
        if (TextUtils.isEmpty(eqEthSummary)) {
            eqEthSummary = preferenceStore.get("key.yee.wallet.eq.eth.summary", "");
        }
        return eqEthSummary;
    }

    public boolean setCoinAssetsDisplayed(boolean displayed) {
        coinAssetsDisplayed = displayed;
        return preferenceStore.put("key.yee.wallet.coin.assets.display.status", displayed);
    }

    public boolean isCoinAssetsDisplayed() {
        // Defaults to true when nothing has been stored.
        if (coinAssetsDisplayed == null) {
            coinAssetsDisplayed =
                    preferenceStore.get("key.yee.wallet.coin.assets.display.status", true);
        }
        return coinAssetsDisplayed;
    }

    public boolean setLocalCurrency(String currency) {
        localCurrency = currency;
        return preferenceStore.put("key.yee.wallet.local.currency", currency);
    }

    public String getLocalCurrency() {
        if (TextUtils.isEmpty(localCurrency)) {
            localCurrency = preferenceStore.get("key.yee.wallet.local.currency", "");
        }
        return localCurrency;
    }

    /**
     * 获取国家code对应的币钟
     */
    private String resolveDefaultCurrency(LoginEntry entry) {
        // Looks up the login's country code, then accepts that currency only if the supported
        // list, cached or else fetched, contains it regardless of case. Example: code 81 maps to
        // JPY, and if the list holds jpy, JPY is returned in the map's spelling. A missing login,
        // an unmapped code, a failed fetch or an unsupported currency all end in USD.
        if (entry != null && countryCurrencyMap != null) {
            String currency = countryCurrencyMap.get(entry.countryCode);
            FileLogger.info("getDefaultCurrency mLocalCurrencyMap = " + countryCurrencyMap.toString() + "currency = " + currency);

            if (!TextUtils.isEmpty(currency)) {
                WalletSupportCurrencyEntry data;

                data = getCachedWalletSupportCurrency();
                // The cache is used when it has a currency list; otherwise one network fetch is
                // tried.
                if (data == null || null == data.currencies) {
                    try {
                        data = fetchWalletSupportCurrency();
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
                FileLogger.info("getDefaultCurrency entry = "
                        + (data == null || data.currencies == null ? "" : data.currencies.toString()));

                if (data != null && data.currencies != null) {
                    int size = data.currencies.size();
                    for (int i = 0; i < size; i++) {
                        String target = data.currencies.get(i);
                        if (!TextUtils.isEmpty(target) && target.equalsIgnoreCase(currency)) {
                            return currency;
                        }
                    }
                }
            }
        }
        return "USD";
    }

    public LinkedHashMap<Integer, String> getLocalCurrencyMap() {
        return localCurrencyMap;
    }

    public boolean setSelectCurrency(String currency) {
        selectedCurrency = currency;
        return preferenceStore.put("key.yee.wallet.select.currency", currency);
    }

    /**
     * Tries the field, then the store, then a default from the login's country, which is
     * persisted. Without any login the result stays empty.
     */
    public String getSelectedCurrency() {
        if (TextUtils.isEmpty(selectedCurrency)) {
            selectedCurrency = preferenceStore.get("key.yee.wallet.select.currency", "");
        }
        if (TextUtils.isEmpty(selectedCurrency)) {
            if (loginEntry == null) {
                UserProfileManager mgr = ServiceLocator.getAccountManager();
                if (mgr != null) {
                    loginEntry = mgr.getLoginEntry();
                }
            }
            if (loginEntry != null) {
                String myCurrency = resolveDefaultCurrency(loginEntry);
                // The default is persisted, so the lookup runs only until a value is stored.
                setSelectCurrency(myCurrency);
            }
        }
        return selectedCurrency;
    }

    public boolean setOtcCurrency(String currency) {
        return preferenceStore.put("key.yee.wallet.otc.select.currency", currency);
    }

    /**
     * Always reads the store, never a field. When it is empty and a login exists, it picks the OTC
     * currency list entry that matches the country's currency, or else USD, and persists the
     * choice. Without a login it returns the empty value.
     */
    public String getOtcSelectedCurrency() {
        String currency = preferenceStore.get("key.yee.wallet.otc.select.currency", "");
        if (TextUtils.isEmpty(currency)) {
            if (loginEntry == null) {
                UserProfileManager mgr = ServiceLocator.getAccountManager();
                if (mgr != null) {
                    loginEntry = mgr.getLoginEntry();
                }
            }
            if (loginEntry != null) {
                String myCurrency = "USD";
                if (countryCurrencyMap != null) {
                    String locale = countryCurrencyMap.get(loginEntry.countryCode);
                    if (!TextUtils.isEmpty(locale)) {
                        OTCSupportCurrencyEntry entry =
                                getCachedOtcSupportCurrency();
                        if (entry == null || entry.currencyKeys == null) {
                            try {
                                entry = fetchOtcSupportCurrency();
                            } catch (ApiException e) {
                                e.printStackTrace();
                            }
                        }
                        if (entry != null && entry.currencyKeys != null) {
                            for (String cur : entry.currencyKeys) {
                                if (!TextUtils.isEmpty(cur) && cur.equalsIgnoreCase(locale)) {
                                    // Keeps the server list's own spelling, whereas
                                    // resolveDefaultCurrency returns the map's spelling.
                                    myCurrency = cur;
                                    break;
                                }
                            }
                        }
                    }
                }
                currency = myCurrency;
                // Persisted so later calls read it from the store.
                setOtcCurrency(currency);
            }
        }
        return currency;
    }

    public boolean setCoinCurrency(String currency) {
        selectedCoinCurrency = currency;
        return preferenceStore.put("key.yee.wallet.select.coin.currency", currency);
    }

    public String getSelectedCoinCurrency() {
        if (TextUtils.isEmpty(selectedCoinCurrency)) {
            // Falls back to BTC when nothing is stored.
            selectedCoinCurrency = preferenceStore.get("key.yee.wallet.select.coin.currency", "BTC");
        }
        return selectedCoinCurrency;
    }

    /**
     * One shared key holds the balance list, whatever the currency.
     */
    private boolean setCoinAssetsEntry(WalletCoinsEntry coins) {
        coinAssets = coins;
        return preferenceStore.put("key_yee_wallet_coin_assets-", coins);
    }

    /**
     * Loaded from the store only while the field is null.
     */
    public WalletCoinsEntry getCachedCoinAssets() {
        if (coinAssets == null) {
            coinAssets = (WalletCoinsEntry)
                    preferenceStore.get("key_yee_wallet_coin_assets-",
                            (Externalizable) null);
        }
        return coinAssets;
    }

    private boolean setOriginalCoinAssetsEntry(WalletCoinsEntry coins) {
        originalCoinAssets = coins;
        return preferenceStore.put("key_yee_wallet_original_coin_assets", coins);
    }

    public WalletCoinsEntry getOriginalCoinAssets() {
        if (originalCoinAssets == null) {
            originalCoinAssets = (WalletCoinsEntry)
                    preferenceStore.get("key_yee_wallet_original_coin_assets",
                            (Externalizable) null);
        }
        return originalCoinAssets;
    }

    /**
     * The packet history caches are keyed per asset or token and are read straight from the store
     * on each call.
     */
    public boolean saveRedpackageHistory(RedpackageListEntry redpackage, String assets) {
        return preferenceStore.put("key.yee.red.package.history-" + assets, redpackage);
    }

    public RedpackageListEntry getRedpackageHistory(String assets) {
        RedpackageListEntry redpackage = (RedpackageListEntry)
                preferenceStore.get("key.yee.red.package.history-" + assets,
                        (Externalizable) null);
        return redpackage;
    }

    public boolean saveRedPackageCoinHistory(RedPackageCoinSummaryListEntry redpackage, String token) {
        return preferenceStore.put("key_yee_red_package_coin_history-" + token, redpackage);
    }

    public RedPackageCoinSummaryListEntry getRedPackageCoinHistory(String token) {
        RedPackageCoinSummaryListEntry redpackage = (RedPackageCoinSummaryListEntry)
                preferenceStore.get("key_yee_red_package_coin_history-" + token,
                        (Externalizable) null);
        return redpackage;
    }

    /**
     * The history getters below overwrite the in-memory copy from the store on every call.
     */
    public boolean saveGasHistory(GasHistoryListEntry list, String assets) {
        cachedGasHistory = list;
        return preferenceStore.put("key_yee_wallet_coin_history_list_entry-" + assets, list);
    }

    public GasHistoryListEntry getGasHistoryListEntry(String assets) {
        cachedGasHistory = (GasHistoryListEntry)
                preferenceStore.get("key_yee_wallet_coin_history_list_entry-" + assets,
                        (Externalizable) null);
        return cachedGasHistory;
    }

    public boolean saveRechargeHistory(RechargeListEntry list, String assets) {
        cachedRechargeList = list;
        return preferenceStore.put("key_yee_wallet_coin_recharge_history_list_entry-" + assets, list);
    }

    public RechargeListEntry getRechargeHistoryListEntry(String assets) {
        cachedRechargeList = (RechargeListEntry)
                preferenceStore.get("key_yee_wallet_coin_recharge_history_list_entry-" + assets,
                        (Externalizable) null);
        return cachedRechargeList;
    }

    /**
     * Unknown codes and a missing name map both give an empty string.
     */
    public String getOtcCurrencyName(String currency) {
        if (otcCurrencyNames != null) {
            String name = otcCurrencyNames.get(currency);
            return name == null ? "" : name;
        }
        return "";
    }

    /**
     * Creates the map on first use under the lock. A later coin with the same symbol replaces the
     * earlier one.
     */
    private void putCoinEntryLocal(String key, WalletCoinEntry coinEntry) {
        synchronized (coinMapLock) {
            if (coinEntries == null) {
                coinEntries = new HashMap<>();
            }
            coinEntries.put(key, coinEntry);
        }
    }

    public WalletCoinEntry getCoinEntry(String key) {
        synchronized (coinMapLock) {
            return coinEntries != null ? coinEntries.get(key) : null;
        }
    }

    /**
     * Same pattern for the map built from the original list.
     */
    private void cacheCoinEntry(String displayName, WalletCoinEntry coinEntry) {
        synchronized (coinMapLock) {
            if (coinEntriesByDisplay == null) {
                coinEntriesByDisplay = new HashMap<>();
            }
            coinEntriesByDisplay.put(displayName, coinEntry);
        }
    }

    public WalletCoinEntry getCoinEntryByDisplay(String displayName) {
        synchronized (coinMapLock) {
            return coinEntriesByDisplay != null ? coinEntriesByDisplay.get(displayName) : null;
        }
    }

    // 币钟小数精度
    public Integer getCoinPrecision(String displayName) {
        // Decimal places from the original-list entry, or null when that symbol has not been
        // cached.
        WalletCoinEntry coinEntry = getCoinEntryByDisplay(displayName);
        return coinEntry != null ? coinEntry.decimal : null;
    }

    /**
     * Returns the entry's chainId from the same map, or null.
     */
    public Integer getCoinLimit(String displayName) {
        WalletCoinEntry coinEntry = getCoinEntryByDisplay(displayName);
        return coinEntry != null ? coinEntry.chainId : null;
    }

    /**
     * Writes the pending report data for an event. Passing null erases it, which reportWalletEvent
     * does after a successful send.
     */
    public boolean getUserAssetSummary(String report, String eventName) {
        return preferenceStore.put("key.yee.wallet.reportToServer" + report, eventName);
    }

    /**
     * The stored JSON array text of pending report events for one name, or null.
     */
    public String getReportToServerState(String report) {
        return preferenceStore.get("key.yee.wallet.reportToServer" + report, (String) null);
    }

    public boolean saveReportEventName(WalletEventEntry event) {
        return preferenceStore.put("key_yee_wallet_report_event_name", event);
    }

    public WalletEventEntry getReportEventName() {
        WalletEventEntry walletEventEntry = (WalletEventEntry) preferenceStore.get(
                "key_yee_wallet_report_event_name", (Externalizable) null);
        return walletEventEntry;
    }

    /**
     * The receiver sets this to true when a wallet opens while the new-user box is active.
     */
    public boolean setOpenedAfterTreasureBox(boolean opened) {
        return preferenceStore.put("key.yee.wallet.opened.after.treasure.box", opened);
    }

    public boolean isOpenedAfterTreasureBox() {
        return preferenceStore.get("key.yee.wallet.opened.after.treasure.box", false);
    }

    public boolean setOpenWalletTime(long t) {
        openWalletTime = t;
        return preferenceStore.put("key.yee.report.open.wallet.time", t);
    }

    /**
     * -1 when never stored, which reportWalletEnabledOnce treats as due.
     */
    public Long getOpenWalletTime() {
        if (openWalletTime == null) {
            openWalletTime = preferenceStore.get("key.yee.report.open.wallet.time", -1L);
        }
        return openWalletTime;
    }

    public boolean setReportWalletTime(long t) {
        reportWalletTime = t;
        return preferenceStore.put("key_yee_report_wallet_time", t);
    }

    public Long getReportWalletTime() {
        if (reportWalletTime == null) {
            reportWalletTime = preferenceStore.get("key_yee_report_wallet_time", -1L);
        }
        return reportWalletTime;
    }

    /**
     * Null listeners are ignored. The lock keeps this from overlapping notifySummaryListeners.
     */
    public void addSummaryListener(OnSummaryListener listener) {
        synchronized (listenerLock) {
            if (summaryListeners != null && listener != null) {
                summaryListeners.add(listener);
            }
        }
    }

    public void removeSummaryListener(OnSummaryListener listener) {
        synchronized (listenerLock) {
            if (summaryListeners != null && listener != null) {
                summaryListeners.remove(listener);
            }
        }
    }

    public void clearCoinAssetsListener() {
        coinAssetsListener = null;
    }

    public void setGasHistoryListener(OnGasHistoryListener listener) {
        gasHistoryListener = listener;
    }

    /**
     * Clears the gas history listener.
     */
    public void clearCoinsListener() {
        gasHistoryListener = null;
    }

    public void setRechargeListener(OnRechargeListListener listener) {
        this.rechargeListener = listener;
    }

    /**
     * Clears the recharge listener.
     */
    public void clearDetailListener() {
        rechargeListener = null;
    }

    public void setCoinListListener(OnCoinListListener listener) {
        this.coinListListener = listener;
    }

    /**
     * Clears the coin list listener.
     */
    public void clearRechargeListener() {
        coinListListener = null;
    }

    /**
     * Retries a stored invite link on the given queue, if there is a login and no successful check
     * yet. It reads the k and cc query parameters and answers the invite with them. On success it
     * clears the link, runs checkInvite and marks a true result.
     */
    public void checkInviteKeysUnlinked(TaskQueue queue) {
        runWithLogin(queue, new OnLoginEntryCallback() {
            @Override
            public void onLogin(final LoginEntry entry) {
                if (entry == null || isGasCheckedSuccess()) {
                    return;
                }

                try {
                    String link = getUnlinkedInviteLink();
                    if (!TextUtils.isEmpty(link)) {
                        Uri uri = Uri.parse(link);
                        String keys = uri.getQueryParameter("k");
                        String cc = uri.getQueryParameter("cc");
                        // A link without k, or with any cc value, is dropped, so cc is null or
                        // empty in the call below.
                        if (TextUtils.isEmpty(keys) || !TextUtils.isEmpty(cc)) {
                            clearUnlinkedInviteLink();
                            return;
                        }
                        boolean res = YeeWalletApi.answerInvite(entry,
                                keys, cc);
                        if (res) {
                            clearUnlinkedInviteLink();
                            // The check runs only after a successful answer, as in
                            // openWalletAfterCheck.
                            boolean checked = YeeWalletApi.checkInvite(entry);
                            if (checked) {
                                markGasCheckedSuccess();
                            }
                        }
                    }
                } catch (ApiException e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("[YEE_WALLET] checkAndRequestUnLinkedInviteKeys exception:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Defaults to false; hasEnteredWallet sets it to true in both memory and the store.
     */
    public boolean hasEnteredWalletFlag() {
        if (enteredWallet == null) {
            enteredWallet = preferenceStore.get("key.has.enter.wallet", false);
        }
        return enteredWallet;
    }

    public boolean hasEnteredWallet() {
        enteredWallet = true;
        return preferenceStore.put("key.has.enter.wallet", true);
    }

    /**
     * Cached after the first read. Once markGasCheckedSuccess stores true, the invite flows stop
     * before calling the server.
     */
    private boolean isGasCheckedSuccess() {
        if (gasChecked == null) {
            gasChecked = preferenceStore.get("key.gas.checked.success", false);
        }
        return gasChecked;
    }

    private boolean markGasCheckedSuccess() {
        gasChecked = true;
        return preferenceStore.put("key.gas.checked.success", true);
    }

    public boolean setUnlinkedInviteLink(String link) {
        unlinkedInviteLink = link;
        return preferenceStore.put("key.unlinked.invite.link", link);
    }

    /**
     * Stores an empty string, which getUnlinkedInviteLink treats as absent and reads again.
     */
    private boolean clearUnlinkedInviteLink() {
        unlinkedInviteLink = "";
        return preferenceStore.put("key.unlinked.invite.link", "");
    }

    /**
     * Reads the store again while the field is empty; may return null.
     */
    private String getUnlinkedInviteLink() {
        if (TextUtils.isEmpty(unlinkedInviteLink)) {
            unlinkedInviteLink = preferenceStore.get("key.unlinked.invite.link", (String) null);
        }
        return unlinkedInviteLink;
    }

    private void cacheEntranceUrl(String url) {
        // Rejects empty and non-network URLs, so only http or https links are reused.
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return;
        }
        cachedEntranceUrl = url;
    }

    private String getCachedEntranceUrl() {
        return cachedEntranceUrl;
    }

    /**
     * True after a successful balance load, until resetInitFlag runs.
     */
    public boolean isWalletReady() {
        return walletReady;
    }

    /**
     * Per-peer flag that defaults to false.
     */
    public boolean hasShownRemovedDialog(String peerId) {
        return preferenceStore.get("key.otc.has.show.removed.dialog-" + peerId, false);
    }

    public void markRemovedDialogShown(String peerId) {
        preferenceStore.put("key.otc.has.show.removed.dialog-" + peerId, true);
    }

    public Bitmap getBitmapFromCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Cache lookup only, with no download.
        Bitmap bmp = walletHost.getBitmap(url);
        return bmp;
    }

    /**
     * Tries the cache, then downloads the bytes, stores them only if they form an image, and reads
     * the cache once more. Returns null when nothing usable was found.
     */
    public Bitmap getSignUpNotifyAlarmIdFor(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bmp = walletHost.loadBitmap(url);
        if (bmp != null) {
            return bmp;
        }
        bmp = walletHost.loadBitmap(url);
        if (bmp != null) {
            return bmp;
        }

        byte[] bytes = FileApi.downloadBytes(url);
        if (ImageUtils.isImage(bytes)) {
            walletHost.putBitmapBytes(url, bytes, 0, bytes.length);
        }
        bmp = walletHost.loadBitmap(url);
        return bmp;
    }

    /**
     * Currency of the last red packet created through sendRedPackage, or null.
     */
    public String getLastCurrencyViaRedPacket() {
        return preferenceStore.get("key.extra.last-currency.via.red-packet", (String) null);
    }

    private void setLastCurrencyViaRedPacket(String currency) {
        preferenceStore.put("key.extra.last-currency.via.red-packet", currency);
    }

    /**
     * Sends the pending events stored for eventName as one report and clears them on success.
     * Nothing happens for an empty name or when no data is stored. The payload holds app name,
     * version, os android, OS release, network, language, module and event set to the name, the
     * events array under data, the current time, and the user's hid when logged in. Any error is
     * swallowed.
     */
    public void reportWalletEvent(String eventName) {
        ThreadUtils.ensureNonUiThread();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        try {
            ReportEntry etw = new ReportEntry();
            if (TextUtils.isEmpty(eventName)) {
                etw.event = "YeeWallet";
                etw.module = "YeeWallet";
            } else {
                etw.event = eventName;
                etw.module = eventName;
            }
            // The stored text must be a JSON array; anything else throws into the outer catch.
            String reportData = getReportToServerState(eventName);
            if (TextUtils.isEmpty(reportData)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(reportData);
            JSONObject dataData = new JSONObject();
            // The events end up under data.events in the report.
            dataData.put("events", jsonArray);
            etw.data = dataData;

            // app
            Context context = AppContext.get();
            String app = context.getString(R.string.jr);

            // appver
            PackageManager pm = context.getPackageManager();
            String appVer;
            try {
                // A missing package version becomes an empty string instead of stopping the
                // report.
                appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable t) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info(t.getMessage());
                }
                appVer = "";
            }

            //uid
            LoginEntry loginEntry = null;
            UserProfileManager manager = ServiceLocator.getAccountManager();
            if (manager != null) {
                loginEntry = manager.getLoginEntry();
            }

            // os
            String os = "android";

            // osver
            String osVer = Build.VERSION.RELEASE;

            JSONObject jobj = new JSONObject();
            jobj.put("app", app);
            jobj.put("appver", appVer);
            jobj.put("os", os);
            jobj.put("osver", osVer);
            jobj.put("network", NetworkMonitor.getNetworkType());
            jobj.put("language", LocaleHelper.getSystemLanguage());
            if (!TextUtils.isEmpty(etw.module)) {
                jobj.put("module", etw.module);
            }
            if (!TextUtils.isEmpty(etw.event)) {
                jobj.put("event", etw.event);
            }
            jobj.put("data", etw.data);
            jobj.put("time", System.currentTimeMillis());
            if (loginEntry != null) {
                jobj.put("uid", loginEntry.hid);
            }

            boolean succ = ReportApi.sendReport(jobj);
            if (DebugFlags.DEBUG) {
                FileLogger.info("[WALLET_REPORT] http wallet Report data success:[" + succ + "]\n"
                + "EventName:" + eventName + "\n" + "report data:\n" + jobj.toString());
            }

            //上报成功后要清除掉本地数据
            if (succ) {
                // The send time is recorded right after the pending data is erased.
                getUserAssetSummary(eventName, null);
                setReportWalletTime(System.currentTimeMillis());
            }
        } catch (Throwable t) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[WALLET_REPORT] http wallet Report data success:[false]\n" + "EventName:" + eventName);
            }
        }
    }

    /**
     * Example: a last report at 1,000 ms and a current time of 86,401,000 ms give a gap of exactly
     * 86,400,000, so it reports and stores the new time. A stored -1 also reports.
     */
    private void reportWalletEnabledOnce() {
        Long time = getOpenWalletTime();
        long now = System.currentTimeMillis();
        //一天钟最多上报1次
        if (time == null || time <= 0
                || now - time >= 86400000L) {
            WalletReporter.reportSimple("YeeWalletEnabled", "YeeWalletEnabled");
            setOpenWalletTime(now);
        }
    }

    /**
     * Defaults to false.
     */
    public boolean isSignUpNotificationEnabled() {
        if (signUpNotificationEnabled == null) {
            signUpNotificationEnabled = preferenceStore.get("key.sign_up_notification_enable", false);
        }
        return signUpNotificationEnabled;
    }

    public void setSignUpNotifyEnabled(boolean enabled) {
        signUpNotificationEnabled = enabled;
        preferenceStore.put("key.sign_up_notification_enable", signUpNotificationEnabled.booleanValue());
    }

    public String getSignUpAlarmEventId() {
        synchronized (this) {
            return preferenceStore.get("key_sign_up_notify_alarm_id", (String) null);
        }
    }

    public boolean setSignUpAlarmEventId(String alarmId) {
        synchronized (this) {
            return preferenceStore.put("key_sign_up_notify_alarm_id", alarmId);
        }
    }

    public boolean isSignUpEnabled() {
        // Defaults to true.
        if (signUpFirstEnter == null) {
            signUpFirstEnter = preferenceStore.get("key.sign_up_first_enter", true);
        }
        return signUpFirstEnter;
    }

    public void setSignUpEnabled(boolean firstEnter) {
        signUpFirstEnter = firstEnter;
        preferenceStore.put("key.sign_up_first_enter", signUpFirstEnter.booleanValue());
    }

    /**
     * Uses the key that setSignUpFirstEnter and setRedPackageTaken write.
     */
    public boolean hasTakenCurrentRedPackage() {
        if (takenCurrentRedPackage == null) {
            takenCurrentRedPackage = preferenceStore.get("key.taken.current.red.package", false);
        }
        return takenCurrentRedPackage;
    }

    public void setSignUpFirstEnter(boolean taken) {
        takenCurrentRedPackage = taken;
        preferenceStore.put("key.taken.current.red.package", takenCurrentRedPackage.booleanValue());
    }

    /**
     * Reads the per-activity key again on every call and overwrites the shared field, so the field
     * only mirrors the last name asked about.
     */
    public boolean isFirstShowTreasureBox(String activityName) {
        firstShowTreasureBox = preferenceStore.get("key.KEY_FIRST_SHOW_TREASURE_BOX." + activityName, false);
        return firstShowTreasureBox;
    }

    public void setFirstShowTreasureBox(String activityName, boolean first) {
        firstShowTreasureBox = first;
        preferenceStore.put("key.KEY_FIRST_SHOW_TREASURE_BOX." + activityName, firstShowTreasureBox.booleanValue());
    }

    /**
     * Null when logged out.
     */
    public CoinTrendListEntry fetchCoinTrend(String iconName, String priceType,
                                             String range) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry != null && loginEntry.isLoggedIn()) {
            return YeeWalletApi.getCoinTrendLine(loginEntry, iconName, priceType, range);
        }
        return null;
    }

    /**
     * Synchronous: requests an email code and returns its token, or null after a message chosen by
     * status or code.
     */
    public String requestBindEmailCode(LoginEntry entry, Activity activity, String mail, String phoneNumber) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            String token = YeeWalletApi.preVerifyMail(entry, mail, phoneNumber);

            return token;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] preVerifyMail"
                        + " responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 604) {
                SnackbarUtils.showSnackbar(activity, R.string.aid, -1);
            } else if (e.responseCode == 624) {
                SnackbarUtils.showSnackbar(activity, R.string.aq1, -1);
            } else if (e.responseCode == 621) {
                SnackbarUtils.showSnackbar(activity, R.string.aul, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return null;
    }


    /**
     * Binds the email with the code; false when there is no login or any error occurs.
     */
    public boolean verifyBindEmailCode(LoginEntry entry, Activity activity, String mail, String code) {
        if (entry == null || !entry.isLoggedIn()) {
            return false;
        }

        try {
            boolean res = YeeWalletApi.bindMail(entry, mail, code);

            return res;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] bindMail"
                        + " responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 624) {
                SnackbarUtils.showSnackbar(activity, R.string.aq1, -1);
            } else if (e.responseCode == 606) {
                SnackbarUtils.showSnackbar(activity, R.string.aie, -1);
            } else if (e.responseCode == 604) {
                SnackbarUtils.showSnackbar(activity, R.string.aid, -1);
            } else if (e.responseCode == 605) {
                SnackbarUtils.showSnackbar(activity, R.string.aig, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return false;
    }

    /**
     * Turns email verification on or off; false on failure.
     */
    public boolean setEmailVerifySwitch(LoginEntry entry, Activity activity, boolean turnOn, String mail) {
        if (entry == null || !entry.isLoggedIn()) {
            return false;
        }

        try {
            boolean res = YeeWalletApi.switchEmailVerify(entry, turnOn, mail);

            return res;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] emailVerifySwitch"
                        + " responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 621) {
                SnackbarUtils.showSnackbar(activity, R.string.aul, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return false;
    }

    /**
     * Requests a reset code by email and returns the API's string, or null.
     */
    public String requestResetEmailCode(LoginEntry entry, Activity activity, String mail) {
        if (entry == null || !entry.isLoggedIn()) {
            return null;
        }

        try {
            String res = YeeWalletApi.requestResetPwdMailCode(entry, mail);

            return res;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] resetPwdByMailReqCode"
                        + " responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 625) {
                SnackbarUtils.showSnackbar(activity, R.string.aq0, -1);
            } else if (e.responseCode == 604) {
                SnackbarUtils.showSnackbar(activity, R.string.aid, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return null;
    }

    /**
     * Checks a reset code received by email; false on failure.
     */
    public boolean verifyResetEmailCode(LoginEntry entry, Activity activity, String mail, String code) {
        if (entry == null || !entry.isLoggedIn()) {
            return false;
        }

        try {
            boolean res = YeeWalletApi.verifyMailCode(entry, mail, code);

            return res;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] verifyMailCode"
                        + " responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 606) {
                SnackbarUtils.showSnackbar(activity, R.string.aie, -1);
            } else if (e.responseCode == 604) {
                SnackbarUtils.showSnackbar(activity, R.string.aid, -1);
            } else if (e.responseCode == 605) {
                SnackbarUtils.showSnackbar(activity, R.string.aig, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return false;
    }

    /**
     * Resets the password by email with the new password and the code, returning false on failure.
     */
    public boolean authorize(LoginEntry entry, Activity activity, String mail, String newPwd, String code) {
        if (entry == null || !entry.isLoggedIn()) {
            return false;
        }

        try {
            boolean res = YeeWalletApi.resetPwdByMail(entry, mail, newPwd, code);

            return res;
        } catch (ApiException e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[YEE_WALLET] resetPwdByMail"
                        + " responseCode:" + e.responseCode
                        + " statusNo:" + e.statusNo);
            }
            if (e.statusNo == -1) {
                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
            } else if (e.responseCode == 625) {
                SnackbarUtils.showSnackbar(activity, R.string.aq0, -1);
            } else if (e.responseCode == 605) {
                SnackbarUtils.showSnackbar(activity, R.string.aig, -1);
            } else if (e.responseCode == 900
                    || e.responseCode == 901) {
                YeeWalletApi.PendingRecord pd = parseErrorDetail(e.getDetailMessage());
                if (pd != null && !TextUtils.isEmpty(pd.label) && activity != null) {
                    SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                            pd.label, -1);
                }
            } else {
                SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
            }
        }

        return false;
    }

    /**
     * Creates a SELL contract. A type 32 chat message follows only on success and when the target
     * id lies outside the range below.
     */
    public void sendContractMessage(LoginEntry entry, String contractId, String price,
                                    String quantity, String remarks,
                                    String dstUid, String tokenType) {
        WalletContractEntry contractEntry = WalletApi.createContract(entry, tokenType, "SELL",
                contractId, price, quantity, remarks, dstUid);
        if (contractEntry != null) {
            // 群组    20000-29999  群组没有transfer
            long hid = PhoneNumberHelper.parseHid(dstUid);
            if (20000 <= hid && hid <= 29999) {
                return;
            }
            MessageEntry msgEntry = buildContractMessage(contractEntry, dstUid);
            ServiceLocator.getChatManager().sendMessage(dstUid, msgEntry);
        }
    }

    /**
     * Built like the transfer message, with the amount turned into text through toString. Returns
     * null without a login and must run off the UI thread.
     */
    MessageEntry buildContractMessage(final WalletContractEntry contractEntry,
                                      String dstUid) {
        ThreadUtils.ensureNonUiThread();

        System.currentTimeMillis();
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null) {
            return null;
        }

        String mainHid = loginEntry.hid;
        long arrivedServTime = loginEntry.getServerTime();

        MessageEntry msgEntry = new MessageEntry();
        msgEntry.uuid = contractEntry.token;
        msgEntry.type = 32;
        msgEntry.mimeType = "application/yeecontract";
        msgEntry.senderHid = mainHid;
        msgEntry.timestamp = arrivedServTime;
        msgEntry.subType = 2;
        msgEntry.direction = 5;
        msgEntry.senderId = dstUid;

        msgEntry.contract = new ContractEntry();
        msgEntry.contract.message = contractEntry.message;
        msgEntry.contract.token = contractEntry.token;
        msgEntry.contract.symbol = contractEntry.symbol;
        msgEntry.contract.amount = contractEntry.amount.toString();

        return msgEntry;
    }

    /**
     * Reports the show event, then presents the intro fragment for the peer with fixed flags and
     * animation argument.
     */
    public void openPgIntroduce(Activity activity, String peerId) {
        WalletReporter.reportSimple("pg_introduce_show", "pg_introduce_show");
        Bundle extras = new Bundle();
        extras.putInt("present_flags", 34);
        extras.putString("extra.peer.id", peerId);
        DalvenoContainerActivity.presentFragmentWithAnim(activity,
                ContractFirstIntroFragment.class, extras,
                2);
    }

    /**
     * The contract flags default to false and are cached after the first read.
     */
    public void setContractIntroShown(boolean entered) {
        contractFirstEnter = entered;
        preferenceStore.put("key.contract_first_enter", contractFirstEnter.booleanValue());
    }

    public boolean isContractFirstEnter() {
        if (contractFirstEnter == null) {
            contractFirstEnter = preferenceStore.get("key.contract_first_enter", false);
        }
        return contractFirstEnter;
    }

    public void setContractShowAgreement(boolean showed) {
        contractShowAgreement = showed;
        preferenceStore.put("key.contract_show_agreement", contractShowAgreement.booleanValue());
    }

    public boolean isContractShowAgreement() {
        if (contractShowAgreement == null) {
            contractShowAgreement = preferenceStore.get("key.contract_show_agreement", false);
        }
        return contractShowAgreement;
    }

    public void setContractFirstUse(boolean used) {
        contractFirstUse = used;
        preferenceStore.put("key.contract_first_use", contractFirstUse.booleanValue());
    }

    public boolean isContractFirstUse() {
        if (contractFirstUse == null) {
            contractFirstUse = preferenceStore.get("key.contract_first_use", false);
        }
        return contractFirstUse;
    }

    /**
     * Null when logged out, otherwise the server's entrance.
     */
    public TreasureBoxEntranceEntry getTreasureBoxEntrance() {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }
        return YeeWalletApi.getTreasureBoxEntrance(loginEntry);
    }

    /**
     * Stored per name; the receiver reads the NewUserBonusAct entry.
     */
    public boolean setTreasureBoxEntry(String name, TreasureBoxEntranceEntry entry) {
        return preferenceStore.put("key_yee_wallet_treasure_box_entry-." + name, entry);
    }

    public TreasureBoxEntranceEntry getTreasureBoxEntry(String name) {
        TreasureBoxEntranceEntry entry = (TreasureBoxEntranceEntry)
                preferenceStore.get("key_yee_wallet_treasure_box_entry-." + name,
                        (Externalizable) null);
        return entry;
    }

    public TreasureBoxEntranceEntry getNewUserTreasureBoxEntry() {
        return getTreasureBoxEntry("NewUserBonusAct");
    }

    public boolean deleteTreasureBox(boolean extra, String name) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        return YeeWalletApi.deleteTreasureBox(loginEntry, extra, name);
    }

    /**
     * Uses the selected currency, which can trigger a default currency lookup and fetch.
     */
    public YeeWalletApi.TreasureBoxInfo getTreasureBoxInfo(String usage) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }
        return YeeWalletApi.getTreasureBoxInfo(loginEntry, getSelectedCurrency(), usage);
    }

    public YeeWalletApi.TreasureBoxInfo openTreasureBox(String extra, String usage) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }
        return YeeWalletApi.openTreasureBox(loginEntry, getSelectedCurrency(), extra, usage);
    }

    /**
     * Network fetch that also caches a non-null result for getCachedOtcSupportCurrency.
     */
    public OTCSupportCurrencyEntry fetchOtcSupportCurrency() {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }
        OTCSupportCurrencyEntry entry = OtcApi.getOtcConfig(loginEntry);
        if (entry != null) {
            cacheOtcSupportCurrency(entry);
        }
        return entry;
    }

    public OTCSupportCurrencyEntry getCachedOtcSupportCurrency() {
        OTCSupportCurrencyEntry entry = (OTCSupportCurrencyEntry)
                preferenceStore.get("key.wallet.otc.support.currency.entry",
                        (Externalizable) null);
        return entry;
    }

    private void cacheOtcSupportCurrency(OTCSupportCurrencyEntry entry) {
        if (entry != null) {
            preferenceStore.put("key.wallet.otc.support.currency.entry", entry);
        }
    }

    public OTCOrderItemsEntry getOtcOrders(final String tradeTypeValue, final String orderStatusValue,
                                                final String q, final String token, final String brand,
                                                final int offset, final String otype, final String startTime, final String endTime) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        return OtcApi.getOtcOrderList(loginEntry, tradeTypeValue, orderStatusValue,
                q, token, brand, offset, otype, startTime, endTime);
    }

    public OTCOrderMakeConfigEntry getOrderMakeConfig(String token) {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        return OtcApi.getOtcMakeConfig(loginEntry, token);
    }

    /**
     * A non-null result also refreshes otcCurrencyNames in memory through cacheOtcAllCurrency.
     */
    public OTCAllCurrencyEntry fetchOtcAllCurrency() {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        OTCAllCurrencyEntry entry = OtcApi.getAllCurrencyList(loginEntry);
        if (entry != null) {
            cacheOtcAllCurrency(entry);
        }

        return entry;
    }

    public OTCAllCurrencyEntry getCachedOtcAllCurrency() {
        OTCAllCurrencyEntry entry = (OTCAllCurrencyEntry)
                preferenceStore.get("key.wallet.otc.all.support.currency.entry",
                        (Externalizable) null);

        return entry;
    }

    private void cacheOtcAllCurrency(OTCAllCurrencyEntry entry) {
        if (entry != null) {
            otcCurrencyNames = entry.currencyMarks;
            preferenceStore.put("key.wallet.otc.all.support.currency.entry", entry);
        }
    }

    /**
     * Fetches and caches the supported wallet currencies that resolveDefaultCurrency checks
     * against.
     */
    public WalletSupportCurrencyEntry fetchWalletSupportCurrency() {
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return null;
        }

        WalletSupportCurrencyEntry entry = YeeWalletApi.getSupportCurrencies(loginEntry);
        if (entry != null) {
            cacheWalletSupportCurrency(entry);
        }

        return entry;
    }

    public WalletSupportCurrencyEntry getCachedWalletSupportCurrency() {
        WalletSupportCurrencyEntry entry = (WalletSupportCurrencyEntry)
                preferenceStore.get("key.wallet.setting.all.support.currency.entry",
                        (Externalizable) null);

        return entry;
    }

    private void cacheWalletSupportCurrency(WalletSupportCurrencyEntry entry) {
        if (entry != null) {
            preferenceStore.put("key.wallet.setting.all.support.currency.entry", entry);
        }
    }

    /**
     * Keeps the latest list in memory and stores it per token.
     */
    public boolean saveOptionalSymbolList(OptionalSymbolList opt, String token) {
        this.optionalSymbolList = opt;
        return preferenceStore.put("key_yee_wallet_opt_coin-" + token, opt);
    }

    /**
     * Receives null when no profile manager or no login entry is available.
     */
    interface OnLoginEntryCallback {
        void onLogin(LoginEntry entry);
    }

    /**
     * origin carries the previously stored figures, and info the new ones, or null on failure.
     */
    public interface OnSummaryListener {
        void updateBalances(AwardInfo origin, AwardInfo info);
    }

    /**
     * In the auth flows, true means an entry with a token was stored.
     */
    public interface OnResultListener {
        void onResult(boolean result);
    }

    /**
     * isPasswordMode is true when the stored auth type equals PASSWORD.
     */
    public interface OnAuthStatusListener {
        void onAuthStatus(boolean authed, boolean isPasswordMode);
    }

    /**
     * code is 1 for success, 2 for failure, 3 with the server's text, and 4 or 5 for the specific
     * responses handled in the password methods.
     */
    public interface ResultCallback {
        void onResult(int code, String msg);
    }

    /**
     * Slices carry a symbol or title, a share and a colour resource; isSave comes from the caller.
     */
    public interface OnCoinAssetsListener {
        void onCoinAssets(List<CoinAssetItem> items, boolean isSave);
    }

    /**
     * Receives null when there is no login or any error.
     */
    public interface OnGasHistoryListener {
        void onGasHistoryLoaded(GasHistoryListEntry list);
    }

    /**
     * Receives null when there is no login or any error.
     */
    public interface OnRechargeListListener {
        void onRechargeListLoaded(RechargeListEntry list);
    }

    /**
     * Receives null when the fetch fails or returns nothing.
     */
    public interface OnCoinListListener {
        void onCoinsLoaded(List<WalletCoinEntry> list);
    }

    /**
     * info is null for missing input or unhandled errors, and a disabled object with extra set for
     * status -1 or codes 900 and 901.
     */
    public interface VerifyCallback {
        void onVerified(CountTimeInfo info);
    }

    /**
     * Receives a token, or an empty string on failure.
     */
    public interface OnStringCallback {
        void onResult(String str);
    }

    /**
     * Receives the invite URL, or null.
     */
    public interface OnStringResultListener {
        void onStringResult(String str);
    }
}
