/*
 * Decides whether phone-number login through Account Kit may be offered, launches it and handles
 * its result. checkAvailability starts three background checks: an app-server flag, a reachability
 * ping to the Account Kit graph host and a remote-config rollout. Each check ends by calling
 * updateSupportState, which combines the shared volatile flags into supported.
 * startLoginWithBundle reads isSupported, builds the SDK configuration, starts the proxy activity
 * and remembers the request code. onActivityResult, given that same code, verifies the phone
 * account with the backend on a worker thread and posts the outcome to the main thread: login, the
 * register success page, or a fall back through switchToNormalLogin.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.YcAccountKitProxyActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class PhoneAccountKitManager {
    /**
     * Eager singleton; its monitor also guards initStarted in checkAvailability and in the finally
     * blocks of the two check tasks.
     */
    final static PhoneAccountKitManager instance = new PhoneAccountKitManager();

    public static PhoneAccountKitManager getInstance() {
        return instance;
    }

    private PhoneAccountKitManager() {}

    /**
     * True while a round of checks is in flight; it goes back to false once both the server check
     * and the ping have finished, so a later checkAvailability call runs every check again.
     */
    private boolean initStarted = false;
    /**
     * Cached output of updateSupportState; false until a check has finished with the ping
     * reporting the host reachable.
     */
    private boolean supported = false;
    /**
     * Request code of the last launch that actually started, or null after a failed launch;
     * onActivityResult ignores any result whose code differs.
     */
    private Integer requestCode = null;
    /**
     * Starts true, so if the ping finishes before the server check, support is computed as if the
     * server had allowed Account Kit.
     */
    private volatile boolean ycServerEnable = true;
    /**
     * Starts false, so support stays off until the ping to the graph host gets an HTTP response.
     */
    private volatile boolean fbServerEnable = false;
    /**
     * Package-private so RemoteConfigTask can write the rollout outcome here directly.
     */
    volatile boolean firebaseRemoteEnable = false;

    /**
     * In debug builds, a marker file on mounted external storage forces true whatever the checks
     * found; otherwise this returns the last value computed by updateSupportState.
     */
    public boolean isSupported() {
        if (DalvenoApplication.debugEnabled && Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {
            File f = new File(Environment.getExternalStorageDirectory(),
                    "evbenex/.evbenex-ak");

            boolean hasAkFile = false;
            if (f.exists() && f.isFile()) {
                hasAkFile = true;
            }

            if (hasAkFile) {
                return true;
            }
        }
        if (DebugFlags.enabled) {
            Logger.info("Is Support Account kit : " + supported);
        }
        return supported;
    }

    /**
     * The ping result is mandatory, and either the server flag or the remote-config rollout is
     * enough on top of it. For example ycServerEnable false, firebaseRemoteEnable true and
     * fbServerEnable true gives true, while fbServerEnable false gives false whatever the other
     * two are. Each check calls this as it completes, so the value can change several times in one
     * round.
     */
    final void updateSupportState() {
        supported = (ycServerEnable || firebaseRemoteEnable) && fbServerEnable;
        if (DebugFlags.enabled) {
            Logger.info("Account kit. Support account kit : " + supported + " ," +
                    "ycServerEnable : " + ycServerEnable + " ," +
                    "firebaseRemoteEnable : " + firebaseRemoteEnable + " ," +
                    "fbServerEnable : " + fbServerEnable);
        }
    }

    public void checkAvailability() {
        // Unsynchronized fast path; the test is repeated under the lock so that two concurrent
        // callers start only one round.
        if (initStarted) {
            return;
        }

        synchronized (instance) {
            if (initStarted) {
                return;
            }
            initStarted = true;

            // One-element arrays let the anonymous tasks clear these flags. Each flag is cleared
            // by its own task's finally block, and initStarted becomes false only when both are
            // false.
            final boolean[] needCall = {true};

            final boolean[] needCallRemoteConfig = {true};

            // Server check: records the app server's answer in ycServerEnable. On ApiException,
            // ycServerEnable is left unchanged and the event reports false together with the error
            // tag.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Start time used for the response-time bucket logged in the finally block.
                    final long s = System.currentTimeMillis();
                    try {
                        boolean _can = FacebookLogin.isEnabled();
                        ycServerEnable = _can;
                        HashMap<String, String> eventQueries = new HashMap<>(2);
                        eventQueries.put("AKServerEnable", String.valueOf(_can));
                        eventQueries.put("network", NetworkChecker.getNetworkType());
                        Analytics.logAlternateEventWithMap(AppContext.getContext(),
                                "accountKitStepKeys", eventQueries);
                    } catch (ApiException error) {
                        Logger.infoWithThrowable("Check account kit available state error", error);
                        HashMap<String, String> eventQueries = new HashMap<>(3);
                        eventQueries.put("AKServerEnable", "false");
                        eventQueries.put("network", NetworkChecker.getNetworkType());
                        eventQueries.put("errorCode", AuthBaseFragment.getErrorTag(error));
                        Analytics.logAlternateEventWithMap(AppContext.getContext(),
                                "accountKitStepKeys", eventQueries);
                    } finally {
                        // Runs after both success and failure, so the combined flag and
                        // initStarted are refreshed either way.
                        updateSupportState();
                        needCall[0] = false;
                        synchronized (instance) {
                            // Stays true while the ping task is still running; whichever of the
                            // two tasks finishes last reopens checkAvailability for a new round.
                            initStarted = needCall[0] || needCallRemoteConfig[0];
                        }

                        if (supported) {
                            Analytics.logEvent(AppContext.getContext(), "fbAKSupport");
                        }

                        if (DebugFlags.enabled) {
                            Logger.error("Enable account kit verify (accountKitEnable) : "
                                    + ycServerEnable + " ."
                                    + "Graph account kit can connection : "
                                    + fbServerEnable);
                        }

                        Analytics.logAlternateEvent(AppContext.getContext(),
                                "fbAKQueryReq");
                        // respond
                        if (ycServerEnable) {
                            String country = BuildChecker.getCountry();
                            // An empty country is logged as unknownCountry; any other value is
                            // upper-cased with the US locale so the event values are consistent.
                            if (TextUtils.isEmpty(country)) {
                                country = "unknownCountry";
                            } else {
                                country = country.toUpperCase(Locale.US);
                            }
                            long cur = System.currentTimeMillis();
                            long c = cur - s;
                            // Buckets the elapsed time. Below 5000 ms is l5s, 5000 to 10000
                            // inclusive is m5s&l10s, and anything above is m10s. For example, 7200
                            // ms falls in the middle bucket. The bucket is logged only when the
                            // server allowed Account Kit.
                            if (c < 5 * 1000) {
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "fbAKQueryResp", "l5s", country);
                            } else if (c <= 10 * 1000) {
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "fbAKQueryResp", "m5s&l10s", country);
                            } else {
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "fbAKQueryResp", "m10s", country);
                            }
                        }
                    }
                }
            });

            // Ping: any HTTP status counts as reachable, because only rspCode > 0 is tested, so a
            // 404 still sets fbServerEnable true. If an exception is thrown, fbServerEnable keeps
            // its previous value and the event logs false.
            ThreadHelper.execute(new Runnable() {

                @Override
                public void run() {
                    final long s = System.currentTimeMillis();
                    HttpsURLConnection connection = null;
                    try {
                        URL url = new URL("https://graph.accountkit.com");
                        connection = (HttpsURLConnection) url.openConnection();
                        // Limits only the connect phase to 15 seconds; getResponseCode sends the
                        // request implicitly.
                        connection.setConnectTimeout(15 * 1000);
                        int rspCode = connection.getResponseCode();
                        fbServerEnable = rspCode > 0;
                        HashMap<String, String> eventQueries = new HashMap<>(2);
                        eventQueries.put("AKClientEnable", String.valueOf(fbServerEnable));
                        eventQueries.put("network", NetworkChecker.getNetworkType());
                        Analytics.logAlternateEventWithMap(AppContext.getContext(),
                                "accountKitStepKeys", eventQueries);
                        Logger.info("Graph account kit website response code : " + rspCode);
                    } catch (Throwable th) {
                        Logger.infoWithThrowable("Connection graph account kit website error.", th);
                        HashMap<String, String> eventQueries = new HashMap<>(2);
                        eventQueries.put("AKClientEnable", String.valueOf(false));
                        eventQueries.put("network", NetworkChecker.getNetworkType());
                        Analytics.logAlternateEventWithMap(AppContext.getContext(),
                                "accountKitStepKeys", eventQueries);
                    } finally {
                        if (connection != null) {
                            // Closed in finally so the connection is released on both success and
                            // failure.
                            connection.disconnect();
                        }
                        updateSupportState();
                        needCallRemoteConfig[0] = false;
                        synchronized (instance) {
                            // Mirror of the server check's reset; whichever of the two tasks
                            // finishes second clears initStarted.
                            initStarted = needCall[0] || needCallRemoteConfig[0];
                        }

                        if (supported) {
                            Analytics.logEvent(AppContext.getContext(), "fbAKSupport");
                        }

                        if (DebugFlags.enabled) {
                            Logger.error("(ping)Enable account kit verify (accountKitEnable) : "
                                    + ycServerEnable + " ."
                                    + "Graph account kit can connection : "
                                    + fbServerEnable);
                        }

                        Analytics.logEvent(AppContext.getContext(),
                                "fbAKPingReq");

                        // Same time buckets as the server check, logged only when the ping reached
                        // the host.
                        if (fbServerEnable) {
                            String country = BuildChecker.getCountry();
                            if (TextUtils.isEmpty(country)) {
                                country = "unknownCountry";
                            } else {
                                country = country.toUpperCase(Locale.US);
                            }
                            long cur = System.currentTimeMillis();
                            long c = cur - s;
                            if (c < 5 * 1000) {
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "fbAKPingResp", "l5s", country);
                            } else if (c <= 10 * 1000) {
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "fbAKPingResp", "m5s&l10s", country);
                            } else {
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "fbAKPingResp", "m10s", country);
                            }
                        }
                    }
                }
            });

            // Third task: fetches the remote-config rollout. The needCall flags do not track it,
            // so initStarted can reopen before it completes.
            ThreadHelper.execute(new RemoteConfigTask(this));
        }
    }

    /**
     * Launch without a prefilled country or phone number.
     */
    public boolean startLogin(Fragment fragment, int requestCode) {
        return startLoginWithBundle(fragment, null, requestCode);
    }

    /**
     * Saves requestCode only when the activity really started, so a code from an earlier launch
     * cannot match a later result.
     */
    public boolean startLoginWithBundle(Fragment fragment, Bundle bundle, int requestCode) {
        boolean b = launchLogin(fragment, bundle, requestCode);
        if (b) {
            this.requestCode = requestCode;
        } else {
            this.requestCode = null;
        }
        return b;
    }

    private boolean launchLogin(Object ctx, Bundle bundle, int requestCode) {
        // Must run on the UI thread, because it starts an activity and builds SDK objects.
        ThreadUtils.ensureUiThread();

        // The Facebook SDK is initialised on every launch with the application context; debug
        // builds also enable SDK logging of app events.
        FacebookSdk.sdkInitialize(AppContext.getContext());
        if (DebugFlags.enabled) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        CommonPagerActivity current = CommonPagerActivity.getActiveInstance();

        // The start event is tagged Fb or Norm by scheduleRequestCheck on the active pager, the
        // same test onActivityResult uses. It is logged before the support check, so unsupported
        // attempts are counted too.
        if (current != null && current.scheduleRequestCheck()) {
            Analytics.logEvent(AppContext.getContext(), "fbAKFbStart");
        } else {
            Analytics.logEvent(AppContext.getContext(), "fbAKNormStart");
        }

        if (!isSupported()) {
            Logger.info("Unsupport account kit login.");
            return false;
        }

        // ctx may be an Activity or a Fragment; any other type leaves activity null and the launch
        // returns false.
        Activity activity = null;
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        } else if (ctx instanceof Fragment) {
            activity = ((Fragment) ctx).getActivity();
        }

        if (activity == null || activity.isFinishing()) {
            Logger.info("Account kit login failed : Page unavailable");
            return false;
        }
        // Account Kit is initialised with the application context before the configuration intent
        // for the proxy activity is built.
        initAccountKit(activity);
        Intent intent = new Intent(activity, YcAccountKitProxyActivity.class);

        AccountKitConfiguration.AccountKitConfigurationBuilder builder = new AccountKitConfiguration
                .AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.a.TOKEN);
        builder.setTitleType(AccountKitActivity.b.APP_NAME);
        // A new random initial auth state is generated for every launch.
        builder.setInitialAuthState(UUID.randomUUID().toString());

        String country = "";
        String phoneNum = "";
        // Country resolution order: the bundle's countryCode, then BuildChecker.getCountry, then
        // the device locale, and the first non-empty value wins. For example, a bundle without
        // countryCode, an empty BuildChecker country and a locale country of us yields US as the
        // default country code.
        if (bundle != null) {
            country = bundle.getString("countryCode", "");
            phoneNum = bundle.getString("phoneNumber", "");
        }
        if (TextUtils.isEmpty(country)) {
            country = BuildChecker.getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        if (!TextUtils.isEmpty(country)) {
            country = country.toUpperCase(Locale.US);
            builder.setDefaultCountryCode(country);
        }
        // A number is prefilled only when the bundle supplied one, paired with the resolved
        // country.
        if (!TextUtils.isEmpty(phoneNum)) {
            PhoneNumber phoneNumber = new PhoneNumber(country, phoneNum, BuildChecker.getCountry());
            builder.setInitialPhoneNumber(phoneNumber);
        }
        builder.setReadPhoneStateEnabled(true);
        builder.setReceiveSMS(true);
        builder.setFacebookNotificationsEnabled(true);

        AccountKitConfiguration configuration = builder.build();

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);
        // Returns true only when startActivityForResult ran without throwing; a throw is logged
        // and reported as false.
        try {
            boolean b = false;
            if (ctx instanceof Activity) {
                ((Activity) ctx).startActivityForResult(intent, requestCode);
                b = true;
            } else if (ctx instanceof Fragment) {
                ((Fragment) ctx).startActivityForResult(intent, requestCode);
                b = true;
            }
            return b;
        } catch (Throwable th) {
            Logger.infoWithThrowable("Account kit login error.", th);
            return false;
        }
    }

    /**
     * Empty callback: nothing waits for initialization to complete.
     */
    public void initAccountKit(Context context) {
        AccountKit.initialize(context.getApplicationContext(),
                new AccountKit.InitializeCallback() {
                    @Override
                    public void onInitialized() {}
                });
    }

    /**
     * Processes only data whose request code matches the one saved by the last successful launch.
     * Cancellation just logs an event, an SDK error falls back to the normal login page, and
     * success looks up the account and verifies it with the backend.
     */
    public void onActivityResult(final Activity activity, int requestCode,
                                 int resultCode, Intent data) {
        if (data == null || this.requestCode == null || requestCode != this.requestCode) {
            return;
        }

        final AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
        CommonPagerActivity currentActivity = CommonPagerActivity.getActiveInstance();

        // Same scheduleRequestCheck test as at launch; it chooses the Fb or Norm form of every
        // outcome event below.
        final boolean fbFlow = currentActivity != null && currentActivity.scheduleRequestCheck();

        // A null result is treated like a cancel: an event is logged and the current page is left
        // as it is.
        if (loginResult == null || loginResult.wasCancelled()) {
            if (fbFlow) {
                Analytics.logEvent(AppContext.getContext(),
                        "fbAKFbAuthCancel");
            } else {
                Analytics.logEvent(AppContext.getContext(),
                        "fbAKNormAuthCancel");
            }
            return;
        }

        // handle the error
        if (loginResult.getError() != null) {
            // if error then show normal login page.
            switchToNormalLogin();
            if (fbFlow) {
                Analytics.logEvent(AppContext.getContext(),
                        "fbAKFbAuthFail");
            } else {
                Analytics.logEvent(AppContext.getContext(),
                        "fbAKNormAuthFail");
            }
        } else {
            // Shown here and dismissed by whichever branch finishes later, including the account
            // lookup's onError.
            final Dialog progress = ProgressDialogs.createProgressDialog(activity,
                    activity.getString(R.string.ly));
            progress.show();
            AccessToken accessToken_ = loginResult.getAccessToken();
            // Empty string when the result carries no access token; verification is still
            // attempted with it.
            String accessToken = "";
            if (accessToken_ != null) {
                accessToken = accessToken_.getToken();
            }
            final String token = accessToken;

            AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                @Override
                public void onSuccess(Account account) {
                    PhoneNumber pn = account.getPhoneNumber();
                    final String login = pn.toString();
                    PhoneNumberParser parser = IdUtils.getPhoneNumberUtil();
                    String rg;
                    // The region comes from the number's country calling code. If that code is not
                    // numeric or the lookup throws, BuildChecker's country is used instead.
                    try {
                        rg = parser.getRegionCodeForCountryCode(Integer.parseInt(pn.getCountryCode()));
                    } catch (Throwable th) {
                        rg = BuildChecker.getCountry();
                    }
                    final String region = rg;
                    // Backend verification runs on its own thread, and every later UI change is
                    // posted back to the main thread.
                    new PriorityThread(new Runnable() {
                        @Override
                        public void run() {
                            final long start = SystemClock.elapsedRealtime();
                            VerifyResult result = null;
                            ApiException error = null;
                            try {
                                if (fbFlow) {
                                    Analytics.logEventWithParam(AppContext.getContext(),
                                            "fbAKFbAuthSuccess", "country", region);
                                    Analytics.logEvent(AppContext.getContext(), "fbAKFbRegReq");
                                } else {
                                    Analytics.logEventWithParam(AppContext.getContext(),
                                            "fbAKNormAuthSuccess", "country", region);
                                    Analytics.logEvent(AppContext.getContext(), "fbAKNormRegReq");
                                }
                                // The result or the error is captured for the branching below; the
                                // timing event records elapsed realtime in both cases.
                                result = AccountApi.verifyAccountKit(login, region, token);
                                AuthBaseFragment.trackRegConnection("akVerifyLogin", true,
                                        SystemClock.elapsedRealtime() - start, null);
                            } catch (ApiException ex) {
                                error = ex;
                                Logger.infoWithThrowable("Account kit verified error.", ex);
                                AuthBaseFragment.trackRegConnection("akVerifyLogin", false,
                                        SystemClock.elapsedRealtime() - start, ex);
                            }

                            // SUCCESS with flag false is handled here as an existing-account
                            // login. A non-null SUCCESS result with flag true goes to the register
                            // path in the else branch. Anything else, including an exception,
                            // shows an error or falls back to normal login.
                            if (result != null && "SUCCESS".equals(result.state) && !result.flag) {
                                // selfContact check
                                String from = "directEnter";
                                CommonPagerActivity pagerActivity = CommonPagerActivity.getActiveInstance();
                                AuthBaseFragment.RegisterTracker tracker = null;
                                if (pagerActivity != null) {
                                    tracker = (AuthBaseFragment.RegisterTracker) pagerActivity
                                            .getState("pagerTracker");
                                    if (tracker != null) {
                                        // The login path marks the tracker with extra 1 and flow
                                        // 1; the register path below uses flow 2.
                                        tracker.extra = 1;
                                        tracker.flow = 1;

                                        from = tracker.source == 3 ?
                                                "facebookLogin" : "directEnter";
                                    }
                                }
                                HashMap<String, String> queries = new HashMap<>(3);
                                queries.put("AKLoginSuccess", from);
                                queries.put("network", NetworkChecker.getNetworkType());
                                Analytics.logEventWithMap(AppContext.getContext(),
                                        "accountKitStepKeys", queries);

                                AuthBaseFragment.trackLoginSuccess(tracker, "loginSuccess", false);

                                // The stored account is cleared before the new entry is saved, and
                                // the entry's login info is cleared afterwards. loginPending is
                                // dropped only when loginSilently returns true.
                                LoginEntry loginEntry = (LoginEntry) result.data;
                                ServiceLocator.getAccountManager().clearAccount();
                                ServiceLocator.getAccountManager().saveLoginEntry(loginEntry);
                                loginEntry.clearLoginInfo();

                                boolean isLoginSuccess = LoginManager.peekInstance()
                                        .loginSilently();
                                if (isLoginSuccess) {
                                    ServiceLocator.getAccountManager()
                                            .setLoginPending(false);
                                }
                                UserPreferences contactStore = ServiceLocator.getUserSettings();
                                // Sets the recommend-page flags only the first time, while the
                                // guard flag is still false.
                                if (contactStore != null && !contactStore.
                                        isNeedShowRecommendPageForLoginUserFlag()) {
                                    contactStore.setNeedShowRecommendPageForLoginUserFlag(true);
                                    contactStore.setNeedShowRecommendPageForLoginUser(true);
                                }
                                // check contact, load
                                ContactEntry selfContact = ServiceLocator
                                        .getAccountManager().getSelfContact();
                                // After a successful silent login with no self contact, or one
                                // with an empty name, the pager shows the success page with the
                                // login entry. Otherwise the main activity is started.
                                if (isLoginSuccess
                                        && (selfContact == null
                                        || TextUtils.isEmpty(selfContact.name))) {
                                    final VerifyResult result_ = result;
                                    ThreadHelper.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtil.dismissDialog(progress);
                                            // The result can arrive after the launching activity
                                            // has closed; the dialog is still dismissed, but
                                            // nothing else is shown.
                                            if (activity.isFinishing()) {
                                                return;
                                            }

                                            CommonPagerActivity currentActivity =
                                                    CommonPagerActivity.getActiveInstance();
                                            if (currentActivity != null
                                                    && !currentActivity.isFinishing()) {
                                                // step
                                                AuthBaseFragment.RegisterTracker tracker =
                                                        (AuthBaseFragment.RegisterTracker)
                                                        currentActivity
                                                        .getState("pagerTracker");
                                                if (tracker != null) {
                                                    tracker.extra = 1;
                                                    tracker.flow = 1;
                                                    tracker.step = 3;
                                                }
                                                currentActivity.putState("loginEntry",
                                                        (LoginEntry) result_.data);
                                                currentActivity.showPage(LoginPageKey.getSuccessKey(),
                                                        "lr_ak_success", 2);
                                            }
                                        }
                                    });
                                } else {
                                    ThreadHelper.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtil.dismissDialog(progress);
                                            // restart the main page.
                                            CommonPagerActivity currentActivity =
                                                    CommonPagerActivity.getActiveInstance();
                                            Context context = AppContext.getContext();
                                            // Started from the application context, so
                                            // FLAG_ACTIVITY_NEW_TASK is required. When a pager is
                                            // active, it finishes first and, if initCallTip
                                            // returns true, passes its tip listener to the main
                                            // page.
                                            Intent intent = new Intent(context, DalvenoMainActivity.class);
                                            if (currentActivity != null && !currentActivity.isFinishing()) {
                                                boolean result = currentActivity.initCallTip();
                                                if (result) {
                                                    intent.putExtra("from",
                                                            "register_success");
                                                    intent.putExtra("dalveno.extra.data.invite.info",
                                                            currentActivity.createTipClickListener());
                                                }
                                                currentActivity.finish();
                                            }
                                            intent.addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }
                                    });
                                }
                            } else {
                                final ApiException error_ = error;
                                final VerifyResult result_ = result;
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtil.dismissDialog(progress);
                                        if (activity.isFinishing()) {
                                            return;
                                        }

                                        // Status -36 shows the upgrade dialog and skips all other
                                        // handling.
                                        if (error_ != null && error_.statusNo == -36) {
                                            AuthBaseFragment.showUpgradeDialog(activity);
                                            return;
                                        }

                                        // SUCCESS reaches this branch only with flag true. The
                                        // register path records flow 2 and step 3 and hands the
                                        // entry to the pager's success page. The register-success
                                        // events are logged even when no pager is active, with
                                        // from defaulting to directEnter.
                                        if (result_ != null
                                                && "SUCCESS".equals(result_.state)) {
                                            CommonPagerActivity currentActivity =
                                                    CommonPagerActivity.getActiveInstance();
                                            String from = "directEnter";
                                            AuthBaseFragment.RegisterTracker tracker = null;
                                            if (currentActivity != null
                                                    && !currentActivity.isFinishing()) {
                                                tracker = (AuthBaseFragment.RegisterTracker)
                                                        currentActivity.getState(
                                                                "pagerTracker");
                                                if (tracker != null) {
                                                    tracker.extra = 1;
                                                    tracker.flow = 2;
                                                    tracker.step = 3;
                                                    from = tracker.
                                                            source == 3 ?
                                                            "facebookLogin" : "directEnter";
                                                }
                                                currentActivity.putState("loginEntry",
                                                        (LoginEntry) result_.data);
                                                currentActivity.showPage(LoginPageKey.getSuccessKey(),
                                                        "lr_ak_success", 2);

                                                if (fbFlow) {
                                                    Analytics.logEventWithParam(AppContext
                                                            .getContext(),
                                                            "fbAKFbRegSuccess", "country", region);
                                                } else {
                                                    Analytics.logEventWithParam(AppContext
                                                            .getContext(),
                                                            "fbAKNormRegSuccess", "country", region);
                                                }
                                            }

                                            HashMap<String, String> queries = new HashMap<>(3);
                                            queries.put("AKRegisterSuccess", from);
                                            queries.put("network", NetworkChecker.getNetworkType());
                                            Analytics.logEventWithMap(AppContext.getContext(),
                                                    "accountKitStepKeys", queries);

                                            AuthBaseFragment.trackRegisterSuccess(tracker,
                                                    "registerSuccess");
                                            Analytics.logAlternateEventWithParam(AppContext.getContext(),
                                                    "user_source", "user_source", "google_play");
                                            ActionTracker.getInstance().track("user_source", "user_source",
                                                    "google_play");
                                        } else {
                                            // Any other outcome falls back to normal login. For
                                            // -23, an alert shows the until value parsed from the
                                            // error detail when it is above -1; -38 shows the
                                            // default alert; other statuses show nothing more.
                                            switchToNormalLogin();

                                            CommonPagerActivity currentActivity =
                                                    CommonPagerActivity.getActiveInstance();
                                            if (error_ != null && currentActivity != null
                                                    && !currentActivity.isFinishing()) {
                                                int status = error_.statusNo;
                                                switch (status) {
                                                    case -23: {
                                                        String msg = error_.getDetailMessage();
                                                        if (!TextUtils.isEmpty(msg)) {
                                                            ServerResponse serverResponse =
                                                                    ServerResponse.parse(msg);
                                                            if (serverResponse != null
                                                                    && serverResponse.until > -1) {
                                                                ProgressDialogs.createAlertDialog(
                                                                        currentActivity,
                                                                        serverResponse.until);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case -38: {
                                                        ProgressDialogs
                                                                .createDefaultAlert(currentActivity);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }).start();

                }

                @Override
                public void onError(AccountKitError error) {
                    // The account lookup failed: falls back to normal login and dismisses the
                    // progress dialog opened before the lookup.
                    switchToNormalLogin();
                    DialogUtil.dismissDialog(progress);
                    Logger.info("Account kit error : " + error);
                    if (fbFlow) {
                        Analytics.logEvent(AppContext.getContext(),
                                "fbAKFbRegGetNumError");
                    } else {
                        Analytics.logEvent(AppContext.getContext(),
                                "fbAKNormRegGetNumError");
                    }
                }
            });
        }
    }

    /**
     * Switches the active pager, when it exists and is not finishing, to the normal phone login
     * page with ignoreAk set, and marks its tracker with extra 2. The AKswitchToNormal event is
     * logged in every case, with directEnter when no tracker is found.
     */
    void switchToNormalLogin() {
        CommonPagerActivity currentActivity = CommonPagerActivity.getActiveInstance();

        String from = "directEnter";
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AuthBaseFragment.RegisterTracker tracker =
                    (AuthBaseFragment.RegisterTracker) currentActivity.getState(
                            "pagerTracker");
            if (tracker != null) {
                tracker.extra = 2;

                from = tracker.source == 3 ?
                        "facebookLogin" : "directEnter";
            }

            // special flag
            currentActivity.ignoreAk = true;
            currentActivity.showPage(LoginPhoneFragment.getTipHeight(), "lr_ak_failed", 2);
        }

        HashMap<String, String> queries = new HashMap<>(3);
        queries.put("AKswitchToNormal", from);
        queries.put("network", NetworkChecker.getNetworkType());
        Analytics.logEventWithMap(AppContext.getContext(), "accountKitStepKeys", queries);
    }
}
