/*
 * Routes each launch of the app to its next screen. onCreate first handles launches that show
 * nothing: a missing intent, the cleanIntentCC relaunch, a no-op wake-up, the adwall shortcut, and
 * a session proxy that is handed to CallSessionReceiver on an IO thread. Any other launch shows
 * the splash layout and posts routeAfterSplash on splashHandler. routeAfterSplash starts either a
 * silent login or an account clear, decides whether the welcome flow is needed, and gets a
 * DalvenoMainActivity or CommonPagerActivity intent from buildTargetIntent. It then runs
 * launchTarget at once or after one second. The static splashShown and lastAccountSyncTime are
 * shared by every instance in the process, so later launches can skip the delay and the account
 * sync is throttled.
 */
package com.dalveno.ui;

import ai.evroza.videochat.AccountHelper;
import ai.evroza.videochat.PhoneAccountKitManager;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.AnalyticsHub;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AppPreferences;
import ai.evroza.videochat.AlarmEventManager;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.CallSessionReceiver;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeepLinkHandler;
import ai.evroza.videochat.DynamicLinkHelper;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.GroupInviteApi;
import ai.evroza.videochat.InviteShareHelper;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.LoginPageKey;
import ai.evroza.videochat.PermissionChecker;
import ai.evroza.videochat.PriorityThread;
import ai.evroza.videochat.R;
import ai.evroza.videochat.RemindHelper;
import ai.evroza.videochat.ServiceInteractor;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.TaskCallback;
import ai.evroza.videochat.TaskRunner;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.pager.CommonPagerActivity;

public class DalvenoSplashActivity extends BaseCallActivity {

    // whether splash shown before
    static boolean splashShown = false;
    // prevent account sync too frequently
    static long lastAccountSyncTime = -1;
    
    /**
     * Created near the start of onCreate and released in onDestroy. The routing task and the
     * delayed launch are posted through it, so they are tied to this activity.
     */
    private TaskRunner splashHandler;

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Invite scheme read from the clipboard in onCreate. resolveFrom replaces it with a non-empty
     * scheme from the launch intent.
     */
    private String cachedFrom = null;
    // true when the inviteFrom scheme has already resolved
    private boolean fromResolved = false;

    public DalvenoSplashActivity() {
        super("page_splash");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light status bar flag makes the system draw dark status icons over the splash
        // background.
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        splashHandler = new TaskRunner(this);
        // Used only by the debug timing log at the end of onCreate.
        long splashOnCreateTime = System.currentTimeMillis();

        // check not null / cleanIntentCC
        final Intent intent = getIntent();
        // With no intent there is nothing to route, so the activity closes without showing UI.
        if (intent == null) {
            finish();
            return;
        } else if (intent.getBooleanExtra("cleanIntentCC", false)) {
            // The instance started at the end of onCreate carries this marker and ends here,
            // before any layout or routing.
            if (DebugFlags.enabled) {
                FileLogger.info("DalvenoSplash cleanIntentCC broken!!!");
            }
            finish();
            return;
        }

        // no operation call
        try {
            // A no-op launch only wakes the process. Setting splashShown means a later launch with
            // saved credentials skips the one-second splash delay.
            boolean noOperation = intent.getBooleanExtra("dalveno.extra.no_operation", false);
            if (noOperation) {
                FileLogger.info("activate process using noop from: " + intent.getStringExtra("from"));
                finish();
                splashShown = true;
                return;
            }
        } catch (Throwable t){
            FileLogger.info("SplashActivity: read parcelable exception : " + t);
        }

        // finish when started from adwall shortcut
        final String fromExtra = intent.getStringExtra("dalveno.extra.from");
        // Launches from the adwall shortcut close at once without any routing.
        if ("dalveno.from.adwall-shortcut".equalsIgnoreCase(fromExtra)) {
            finish();
            return;
        }

        // session proxy intent
        try {
            // A wrapped Intent under this key is forwarded for call-session handling, and the
            // splash closes without UI.
            final Parcelable sessionProxy = intent.getParcelableExtra("dalveno.extra.session_proxy");
            if (sessionProxy != null && sessionProxy instanceof Intent){
                FileLogger.info("intent proxy: " + sessionProxy);

                // Runs off the main thread; the service interactor is initialised before the
                // intent is reported to CallSessionReceiver.
                ThreadDispatcher.executeIo(new Runnable(){
                    @Override
                    public void run(){
                
                        // init service interactor before reporting the intent
                        ServiceInteractor.initServiceInteractor(
                                DalvenoApplication.getAppContext(), true, false);

                        CallSessionReceiver.getInstance().reportIntent((Intent) sessionProxy);
                    }
                });
                finish();
                splashShown = true;
                return;
            }
        } catch (Throwable t){
            FileLogger.info("SplashActivity: read parcelable exception : " + t);
        }

        try {
            // The current splashShown is the default, so this extra can only turn the flag on;
            // without the extra the value is unchanged.
            if (intent.getBooleanExtra("dalveno.extra.skip_splash_screen", splashShown)) {
                splashShown = true;
            }
        } catch (Throwable t) {
            FileLogger.info("SplashActivity: read parcelable exception : " + t);
        }

        // show UI
        setContentView(R.layout.ag);
        setStatusBarColorRes(R.color.f9);

        Bundle data = intent.getExtras();
        if (data != null) {
            try {
                // The result is discarded. The call reads the extras inside a try, so a failure to
                // read the bundle is only logged here.
                data.containsKey("key_message");
            } catch (Throwable t) {
                FileLogger.info("SplashActivity: read parcelable exception");
            }
        }

        // null indicate something wrong
        if (LoginManager.peekInstance() == null) {
            FileLogger.info("bad condition found: App.onCreate not called; process might be activated from Receiver");
            finish();
            return;
        }
        
        // Read before routing; resolveFrom uses this value only when the launch intent carries no
        // scheme of its own.
        cachedFrom = InviteShareHelper.readInviteFromClipboard();
        
        // Posting lets onCreate return before routing. "invite" becomes the scheme type that
        // buildTargetIntent attaches to invite targets.
        splashHandler.post(new TaskCallback() {
            @Override
            public void onTaskComplete() {
                routeAfterSplash(intent, "invite");

                try {
                    // fromExtra was captured in onCreate and identifies which reminder
                    // notification was tapped.
                    if ("dalveno.weekend_remind".equals(fromExtra)) {
                        Analytics.logEvent(AppContext.getContext(), "clickWeekendRemindNotify");
                    } else if ("dalveno.register_remind".equals(fromExtra)) {
                        Analytics.logEvent(AppContext.getContext(), "clickRegisterRemindNotify");
                    }
                } catch (Throwable t) {
                    FileLogger.info("SplashActivity: read parcelable exception : " + t);
                }

                AlarmEventManager.reportAppUsed();
                DeepLinkHandler.handleDeepLink(intent);
                // kept for the main page (or the login pages, then the main page) to act on
                DynamicLinkHelper.saveDynamicLink(DalvenoSplashActivity.this);
                AnalyticsHub.dispatchFirstActivityCreate(DalvenoSplashActivity.this);
            }
        });

        // relaunch self with the cleanIntentCC marker
        Intent cleanIntent = new Intent(this, DalvenoSplashActivity.class);
        cleanIntent.putExtra("cleanIntentCC", true);
        startActivity(cleanIntent);

        if (DebugFlags.enabled) {
            FileLogger.info("[rocket] " + "splash on create === end == : " + (System.currentTimeMillis() - splashOnCreateTime));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // With debugging on, a cleanIntentCC intent delivered to an existing instance is only
        // logged.
        if (DebugFlags.enabled && intent != null
                && intent.getBooleanExtra("cleanIntentCC", false)) {
            if (DebugFlags.enabled) {
                FileLogger.info("DalvenoSplash onNewIntent cleanIntentCC broken!!!");
            }
            return;
        }
    }

    /**
     * Resolves once per instance and caches the result. The first call prefers a non-empty scheme
     * parsed from the intent; later calls ignore their argument. Example: clipboard "A" and intent
     * "B" gives "B"; clipboard "A" and no scheme in the intent gives "A".
     */
    private String resolveFrom(Intent intent) {
        if (fromResolved) {
            return cachedFrom;
        }
        // An invite in the launch intent wins over one read from the clipboard in onCreate.
        String scheme = InviteShareHelper.parseInviteFromIntent(intent);
        if (!TextUtils.isEmpty(scheme)) {
            cachedFrom = scheme;
        }
        fromResolved = true;
        return cachedFrom;
    }

    /**
     * set color for statusbar
     */
    @Override
    public int getDefaultStatusBarColor() {
        return getResources().getColor(R.color.hs);
    }

    @Override
    protected boolean canShowTip() {
        return false;
    }

    @Override
    protected boolean shouldStopSounds() {
        return false;
    }

    /**
     * Disable back key
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected String getPageName() {
        return "splash";
    }

    /**
     * Drops the window and decor backgrounds and the content views before super.onDestroy; any
     * exception while doing this is ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            getWindow().setBackgroundDrawable(null);
            getWindow().getDecorView().setBackgroundDrawable(null);
            ((ViewGroup) this.findViewById(android.R.id.content)).removeAllViews();
        } catch (Exception e) {}
        FileLogger.info("splashAds: splash destroy called");

        // splashHandler is assigned before every early return in onCreate, so it is set when the
        // handler is released below.
        super.onDestroy();

        // release handler
        splashHandler.release();
    }

    /**
     * Runs inside the task that onCreate posts. The credential check picks either silent login or
     * account cleanup, and the welcome check and target intent follow. The launch is then
     * scheduled with or without the one-second splash delay.
     */
    private void routeAfterSplash(final Intent intent, String from) {
        // peekInstance was checked for null in onCreate before this task was posted.
        final boolean hasCredential = LoginManager.peekInstance().hasSavedCredential();
        if (hasCredential) {

            // login Silently on a worker thread
            ServiceInteractor.initServiceInteractor(
                    DalvenoApplication.getAppContext(), true, false);
            // Silent login runs first and the IDC config refresh second, on its own thread, so the
            // splash is not blocked.
            PriorityThread silentLoginThread = new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    FileLogger.info("start silentLogin");
                    LoginManager.peekInstance().loginSilently();
                    LoginManager.peekInstance().refreshIdcConfigOnce();
                }
            });

            silentLoginThread.start();

            // Throttle example: with lastAccountSyncTime 1,000,000 and now 1,500,000, the test
            // 1,900,000 < 1,500,000 fails and the sync is skipped. At now 2,000,000 it runs. With
            // the initial value -1, it runs only once elapsedRealtime passes 899,999 ms.
            long currentElapsedRealtime = SystemClock.elapsedRealtime();
            if (lastAccountSyncTime > currentElapsedRealtime
                    || (lastAccountSyncTime + 15 * 60 * 1000/* 15 minutes */) < currentElapsedRealtime) {
                lastAccountSyncTime = currentElapsedRealtime;

                // The sync account is set up 15,000 ms later on the dispatcher, not during the
                // splash.
                ThreadDispatcher.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.info("enable account sync & set period as 10 minutes");
                        AccountHelper.ensureSyncAccount();
                    }
                }, 15000);
            }

        } else {
            FileLogger.info("can not do silent login");

            // Without saved credentials, logout and the register reminder run on a separate thread
            // while the phone account kit availability is checked.
            PriorityThread accountClearThread = new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    CommonPagerActivity.logout();
                    RemindHelper.scheduleRegisterRemind();
                }
            });

            accountClearThread.start();
            PhoneAccountKitManager.getInstance().checkAvailability();

            // handle existing registering page
            CommonPagerActivity commonPagerActivity = CommonPagerActivity.getActiveInstance();
            if (commonPagerActivity != null) {
                finish();
                Intent pagerIntent = commonPagerActivity.getIntent();
                
                pagerIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                pagerIntent.putExtra("yc_splash_Timestamp", System.currentTimeMillis());
                startActivity(pagerIntent);
            
                FileLogger.info("existing registration in progress, bring to front");
                return;
            }            
        }

        AppPreferences preferences = ServiceLocator.getGlobalConfig();
        // check whether welcome page shown
        final boolean needWelcome = preferences == null || !preferences.isWelcomeShown();
        if (!needWelcome) {
            preferences.setOldVersionUpgraded(true);
        } else {
            if (preferences != null) {
                preferences.setOldVersionUpgraded(false);
            }
        }
        // When needWelcome is false the preferences are non-null, so the second lookup is safe;
        // otherwise the register pager is the empty string.
        final String registerPager = needWelcome ? "" : ServiceLocator.getGlobalConfig().getRegisterPager();

        // The target is built now, so it reflects the state at this point even when the launch is
        // delayed by one second.
        Intent tempIntent = buildTargetIntent(
                hasCredential, needWelcome, intent, from, registerPager);

        // Example: a first cold launch with credentials takes the else branch and waits 1000 ms. A
        // second launch in the same process finds splashShown true and posts the launch with no
        // delay.
        if (splashShown && hasCredential) {
            splashHandler.post(new Runnable() {
                @Override
                public void run() {
                    launchTarget(hasCredential, needWelcome, intent, tempIntent, registerPager);
                }
            });

            makeWindowTransparent();

        } else {
            splashShown = true;
            FileLogger.info("show splash");

            // schedule start after 1 second
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity finished during the delay, the delayed launch is dropped.
                    if (isFinishing()) {
                        return;
                    }
                    launchTarget(hasCredential, needWelcome, intent, tempIntent, registerPager);
                }
            }, 1000L);

            makeWindowTransparent();
        }
    }

    private void makeWindowTransparent() {
        AppPreferences preferences = ServiceLocator.getGlobalConfig();
        if (preferences != null) {
            LoginEntry registerLoginEntry = preferences.getRegisterLoginEntry();
            int registerVerfSeq = preferences.getRegisterVerfSeq();
            String registerPager = preferences.getRegisterPager();
        }

    }

    /**
     * Real launch target activity (with transition)
     *
     * @param hasCredential
     * @param needWelcome
     * @param by
     * @param target
     */
    void launchTarget(boolean hasCredential, boolean needWelcome, Intent by, Intent target, String registerPager) {
        // A null target falls back to the same choice buildTargetIntent makes. When
        // DalvenoApplication.debugEnabled is set, it throws instead.
        if (target == null) {
            if (DebugFlags.enabled) {
                FileLogger.info("Error!Error!Error!Bad start intent");
            }
            if (DalvenoApplication.debugEnabled) {
                throw new RuntimeException("Bad start intent");
            }

            Intent defaultIntent = null;
            if (needWelcome) {
                defaultIntent = new Intent(this, CommonPagerActivity.class);
            } else {
                // The main page is used only with credentials and a register pager that is not the
                // success key; the raw launch extras are forwarded.
                if (hasCredential && !LoginPageKey.getSuccessKey().equals(registerPager)) {
                    defaultIntent = new Intent(this, DalvenoMainActivity.class);
                    if (by != null) {
                        defaultIntent.putExtra("yc.splash.extras", by.getExtras());
                    }
                } else {
                    defaultIntent = new Intent(this, CommonPagerActivity.class);
                }
            }
            // Whichever intent is launched carries the current time under this key.
            defaultIntent.putExtra("yc_splash_Timestamp", System.currentTimeMillis());
            startActivity(defaultIntent);
        } else {
            target.putExtra("yc_splash_Timestamp", System.currentTimeMillis());
            startActivity(target);
        }
        
        // finish comes before overridePendingTransition, so the zero enter animation and R.anim.ar
        // exit animation apply to this switch.
        finish();
        overridePendingTransition(0, R.anim.ar);
    }

    // either go to main page, or go to common pager
    private Intent buildTargetIntent(boolean hasCredential, boolean needWelcome, Intent intent, String from, String registerPager){

        // The thread check runs only in debug builds.
        if(DebugFlags.enabled){
            ThreadUtils.ensureNonUiThread();
        }

        // resolve invite from
        String inviteFrom = resolveFrom(intent);
        boolean hasFrom = !TextUtils.isEmpty(inviteFrom);

        Intent targetIntent = null;
        // There are three outcomes. Without the welcome flow, the main page is chosen when
        // credentials exist and the register pager is not the success key; otherwise the pager
        // gets the invite scheme. With the welcome flow, the pager is used and the welcome is
        // marked shown.
        if (!needWelcome) {

            if (hasCredential && !LoginPageKey.getSuccessKey().equals(registerPager)) {
                targetIntent = new Intent(DalvenoSplashActivity.this, DalvenoMainActivity.class);

                // for meeting invite
                targetIntent.putExtra("yc.invite.call.meeting.id", intent);

                if (intent != null) {
                    targetIntent.putExtra("yc.splash.extras", intent);
                }

                // for open system application setting notification fragment
                String action = intent.getAction();
                // The system opens an app's notification settings with ACTION_MAIN plus the
                // notification-preferences category; this case is flagged for the main page.
                if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_MAIN)
                        && intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    targetIntent.putExtra("dalveno.from.system.application.notification.settings", true);
                }

                // The flag is added when openCallActivity() returns non-null.
                if (DalvenoMainActivity.openCallActivity() != null) {
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                }

                // from scheme
                if (hasFrom) {
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    targetIntent.putExtra("dalveno.extra.scheme_invite", inviteFrom);
                    targetIntent.putExtra("dalveno.extra.scheme_type", from);
                } else if (intent != null) {
                    
                    // from in-app invite action
                    String fromExtra = intent.getStringExtra("dalveno.extra.from");
                    if ("dalveno.from.login.success".equals(fromExtra)) {
                    
                        GroupInviteApi.InviteInfo info = (GroupInviteApi.InviteInfo)
                                intent.getSerializableExtra("dalveno.extra.data.invite.info");
                        if (info != null) {
                            targetIntent.putExtra("from", "splash");
                            targetIntent.putExtra("dalveno.extra.data.invite.info", info);
                        }
                    } else if ("dalveno.from.contact_shortcut".equals(fromExtra)){
                        
                        String fromThread = intent.getStringExtra("dalveno.extra.data.contact_shortcut_account");

                        targetIntent.putExtra("from", "contact_shortcut");
                        targetIntent.putExtra("message_thread", fromThread);

                        Analytics.logEvent(AppContext.getContext(), "startByContactShortcut");
                    } else if ("dalveno.guide_local_notification".equals(fromExtra)){
                        
                        targetIntent.putExtra("from", "guide_local_notification");
                        targetIntent.putExtra("yc.extra.data.string",
                                intent.getStringExtra("action"));
                        targetIntent.putExtra("yc.extra.data.string_2",
                                intent.getStringExtra("st_id"));
                    } else if (intent.getData() != null) {
                    
                        // Contacts rows of this app's call or message mimetype open that thread.
                        // READ_CONTACTS is checked only when DeviceInfo requires it. Any error is
                        // logged, and the target goes out without these extras.
                        String mimetype = AccountHelper.getMimeType(getApplicationContext(), intent.getData());
                        if ("vnd.android.cursor.item/vnd.ai.evroza.videochat.call".equals(mimetype)
                                || "vnd.android.cursor.item/vnd.ai.evroza.videochat.message".equals(mimetype)){
                        
                            try {
                                boolean readContactPermissionGranted = true;
                                if (DeviceInfo.isPermissionCheckRequired()) {
                                    readContactPermissionGranted = (PermissionChecker
                                            .checkPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                                }
                                if (readContactPermissionGranted) {
                                    String thread = AccountHelper.getSourceId(getApplicationContext(), intent.getData());
                                    targetIntent.putExtra("from", "system_contact_mimetype");
                                    targetIntent.putExtra("dalveno.extra.data.contact.mimetype", mimetype);
                                    targetIntent.putExtra("dalveno.extra.data.contact.mimetype.thread", thread);

                                    if ("vnd.android.cursor.item/vnd.ai.evroza.videochat.call".equals(mimetype)) {

                                        Analytics.logEvent(AppContext.getContext(), "startByContactMimetypeCall");

                                    } else if ("vnd.android.cursor.item/vnd.ai.evroza.videochat.message".equals(mimetype)) {

                                        Analytics.logEvent(AppContext.getContext(), "startByContactMimetypeMessage");
                                    }

                                }
                            } catch (Throwable t) {
                                FileLogger.infoWithThrowable("CONTACT MIMETYPE Permission error", t);
                            }
                        }
                    } else if ("dalveno.wake_up_notification".equals(fromExtra)) {
                        targetIntent.putExtra("from", "wake_up_notification");
                    }
                }
            } else {
                targetIntent = new Intent(DalvenoSplashActivity.this, CommonPagerActivity.class);

                if (hasFrom) {
                    targetIntent.putExtra("dalveno.extra.scheme_invite", inviteFrom);
                    targetIntent.putExtra("dalveno.extra.scheme_type", from);
                }
            }

        } else if (hasFrom) {
            // build target intent
            targetIntent = new Intent(DalvenoSplashActivity.this, CommonPagerActivity.class);
            targetIntent.putExtra("dalveno.extra.scheme_invite", inviteFrom);
            targetIntent.putExtra("dalveno.extra.scheme_type", from);

            // mark welcome shown
            if (ServiceLocator.getGlobalConfig() != null) {
                ServiceLocator.getGlobalConfig().markWelcomeShown();
            }
        } else {
            targetIntent = new Intent(DalvenoSplashActivity.this, CommonPagerActivity.class);
            if (ServiceLocator.getGlobalConfig() != null) {
                ServiceLocator.getGlobalConfig().markWelcomeShown();
            }
        }

        return targetIntent;
    }
    
}
