/*
 * Main tabbed screen: it owns the tab controller, routes each launch or notification intent to a
 * tab, a pushed screen or an invite check, and runs the post-login bootstrap. Most work is queued
 * on mainHandler. TaskCallback posts carry store, network and service calls, and
 * recoverCallSession asserts that it runs off the UI thread. The view changes that follow are
 * posted as plain Runnables. onCreate builds the tab controller, presenter and invite handler
 * before processIntent, whose steps skip silently on null. MessageStore callbacks feed a debounced
 * badge recount, onStart can reopen a surviving call, and shared flags keep the recommend page and
 * the invite dialog from stacking.
 */
package com.dalveno.ui;

import ai.evroza.videochat.AccountManager2;
import ai.evroza.videochat.AccountUtils;
import ai.evroza.videochat.ActivityState;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.AddFriendFragment;
import ai.evroza.videochat.AlarmEventManager;
import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AppPreferences;
import ai.evroza.videochat.AppSettings;
import ai.evroza.videochat.AppUpdateManager;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.BaseMainFragment;
import ai.evroza.videochat.BroadcastHelper;
import ai.evroza.videochat.BusinessMessages;
import ai.evroza.videochat.CallHelper;
import ai.evroza.videochat.CallListFragment;
import ai.evroza.videochat.CallManager;
import ai.evroza.videochat.CallReadiness;
import ai.evroza.videochat.CallReporter;
import ai.evroza.videochat.CleanupTask;
import ai.evroza.videochat.CommonWebFragment;
import ai.evroza.videochat.ConfirmDialog;
import ai.evroza.videochat.ContactHelper;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.ContactPermissionFragment;
import ai.evroza.videochat.CrashGuard;
import ai.evroza.videochat.DateTimeUtils;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeprecatedChatException;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.DialogHelper;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.DynamicLinkHelper;
import ai.evroza.videochat.FacebookHelper;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.GroupInviteApi;
import ai.evroza.videochat.InviteCallHandler;
import ai.evroza.videochat.DeepLinkHandler;
import ai.evroza.videochat.InviteDialogManager;
import ai.evroza.videochat.InviteShareHelper;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.MainConversationFragment;
import ai.evroza.videochat.MainTabController;
import ai.evroza.videochat.MainTabOrderHelper;
import ai.evroza.videochat.MeEditorFragment;
import ai.evroza.videochat.MeFragment;
import ai.evroza.videochat.MessageStore;
import ai.evroza.videochat.NetworkMonitor;
import ai.evroza.videochat.NotificationChecker;
import ai.evroza.videochat.NotificationService;
import ai.evroza.videochat.NotificationSettingsFragment;
import ai.evroza.videochat.PackageHelper;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.PermissionChecker3;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.PriorityThread;
import ai.evroza.videochat.ProfileApi;
import ai.evroza.videochat.ProfileFragment;
import ai.evroza.videochat.ReportRunner;
import ai.evroza.videochat.RecommendFriendsFragment;
import ai.evroza.videochat.RecommendManager;
import ai.evroza.videochat.RemindHelper;
import ai.evroza.videochat.RemoteConfigFetcher;
import ai.evroza.videochat.ResumeTracker;
import ai.evroza.videochat.ServerConfigApplier;
import ai.evroza.videochat.ServiceInteractor;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.StickerManager;
import ai.evroza.videochat.SystemContactManager;
import ai.evroza.videochat.TaskCallback;
import ai.evroza.videochat.TaskRunner;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.UiAction;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.UserProfileManager;
import ai.evroza.videochat.ConfigValueCallback;
import ai.evroza.videochat.VoicePlayer;
import ai.evroza.videochat.WalletDetailFragment;
import ai.evroza.videochat.WalletReporter;
import ai.evroza.videochat.WeatherManager;
import ai.evroza.videochat.EvbeNexFragment;
import ai.evroza.videochat.DalvenoServiceConnection;
import ai.evroza.videochat.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.dalveno.cmp.YCCallTipBar;
import com.dalveno.data.entry.RecommendEntry;
import com.dalveno.data.entry.RemoteConfigCallRuleEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.HashSetEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.main.presenter.YCMainPresenter;
import com.dalveno.ui.pager.CommonPagerActivity;
import com.dalveno.webview.WebViewActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registered as a MessageStore progress listener in performSilentLogin and removed in onDestroy;
 * each callback schedules the badge recount in onProgressChanged.
 */
public class DalvenoMainActivity extends BaseCallActivity implements MessageStore.ProgressListener {

    /**
     * Weak, so the static field never keeps a destroyed activity alive. It is set at the start of
     * onCreate and read by openCallActivity. onDestroy clears it only while it still points at
     * this instance, so a newer instance created before the old one is destroyed keeps its entry.
     */
    public static WeakReference<DalvenoMainActivity> instance;

    /**
     * Created in onCreate and set to null in onDestroy; every use checks for null because posted
     * tasks and broadcasts can arrive after destruction.
     */
    private MainTabController pageManager;
    private YCMainPresenter presenter;
    /**
     * Receives the invite part of each processed intent and every permission result forwarded from
     * onRequestPermissionsResult.
     */
    private InviteCallHandler permissionDispatcher;
    private CloseDialogReceiver closeDialogReceiver;
    /**
     * True from onStart until onStop. The recommend page is only presented while it is true, both
     * in triggerRecommendPage and in the first-launch branch of performSilentLogin.
     */
    boolean foreground = false;
    /**
     * True from onResume until onPause. finishIfTabOrderChanged finishes only while it is set, so
     * a Home press seen while paused leaves the activity alone.
     */
    boolean resumed3 = false;
    /**
     * When it holds Boolean.FALSE, onResume re-runs handleInvite on the current intent; null and
     * true skip that step.
     */
    Boolean pendingResume = null;
    /**
     * Blocks a second handleInvite while one is in flight. It is set only once an invite source is
     * found, and it is cleared at the start of every posted completion runnable, including the
     * ones that end early because the activity is finishing.
     */
    boolean inviteHandling = false;
    /**
     * Uses elapsedRealtime, so wall-clock changes do not affect it. refreshContacts stamps it, and
     * onResume refreshes contacts again only when more than five minutes (300,000 ms) have passed
     * since the stamp.
     */
    long lastRefreshTime = SystemClock.elapsedRealtime();
    /**
     * Last invite accepted by handleInvite, or one set from outside through setInviteInfo.
     * openInvite acts on it, and the friend path clears it once the profile or the editor is
     * opened.
     */
    private GroupInviteApi.InviteInfo inviteInfo = null;
    /**
     * Shown by handleInvite while an invite is checked. Because it is cancelable, a completion
     * that finds it no longer showing treats the invite as abandoned.
     */
    private Dialog progressDialog;
    private ConfirmDialog tipDialog = null;
    /**
     * Set by a 'status_bar' intent on the UI thread and cleared in recoverCallSession and
     * clearCallRecovery off it, hence the synchronized accessors.
     */
    private boolean pendingRecovery = false;
    /**
     * Set by onBackPressed before the task moves back. The next onResume consumes it to reschedule
     * the call-tab switch, notify the tab controller and possibly repeat the silent login.
     */
    private boolean movedToBack = false;
    /**
     * Wall-clock stamp for the silent login repeated on resume after a back press; the check
     * compares the gap against 900,000 ms, which is 15 minutes.
     */
    private long lastLoginCheck = System.currentTimeMillis();
    /**
     * Wall-clock stamp that onResume advances once more than 900,000 ms (15 minutes) have passed
     * since it was last set.
     */
    private long lastRecommendCheck = System.currentTimeMillis();
    /**
     * Computed by refreshContacts after removing the service, welcome, support, notice and
     * group-notification accounts from the main group; the empty-contacts recommend mode requires
     * it to be true.
     */
    private boolean emptyContacts = false;
    private boolean hasRecommendData = false;
    /**
     * Set when performSilentLogin presents the contact permission page and cleared on every pause.
     * While it is set, the empty-contacts recommend mode does not present the recommend page on
     * top.
     */
    private boolean permissionPageShown = false;
    /**
     * Guards showRecommendPage against presenting twice and makes a dynamic-link invite dialog
     * wait. onResume resets it after those checks, so it only blocks until the next resume.
     */
    private boolean recommendPageShown = false;
    private ConfirmDialog friendsDialog;
    /**
     * True while the invite menu from DialogHelper.showInviteMenu is on screen. Its dismiss
     * listener clears it, and triggerRecommendPage holds back while it is true.
     */
    private boolean becomeFriendsDialogShowing = false;
    /**
     * Together with friendsHid, holds a dynamic-link invite that arrived while the recommend page
     * was up; the next onResume with the page gone shows the dialog then.
     */
    private boolean needShowBecomeFriendsDialog = false;
    private String friendsHid = "";
    /**
     * Set once updateMainTabOrder has stored a new order. From then on, a back press or a Home
     * press while resumed finishes the activity instead of only backgrounding it.
     */
    private boolean mainTabOrderChanged = false;
    /**
     * Last badge values sent to the tabs. Null means nothing has been sent yet, so the first
     * recount always posts; later recounts post only when a value changed.
     */
    private Integer unreadMessageBadge = null;
    private Integer unreadCallBadge = null;
    private Integer unreadContactBadge = null;

    /**
     * Thread of the latest 'miss_call_back' intent. When processIntent must first ask for the
     * record-audio permission, it returns without calling back, and this field is what still holds
     * the peer.
     */
    public String missedCallThread;
    /**
     * Tied to this activity; finish cancels its pending tasks and onDestroy releases it.
     */
    private final TaskRunner mainHandler = new TaskRunner(this);

    /**
     * Passes a fixed page key to BaseCallActivity, while getPageName reports the current tab name
     * instead.
     */
    public DalvenoMainActivity() {
        super("page_main");
    }

    /**
     * Order matters here. The instance, tab controller, presenter and invite handler are built
     * before processIntent, since processIntent and its helpers silently skip each step whose
     * object is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start time only feeds the debug timing log at the end of onCreate.
        final long start = System.currentTimeMillis();
        instance = new WeakReference<DalvenoMainActivity>(DalvenoMainActivity.this);
        pageManager = MainTabController.create(this, mainHandler);
        presenter = new YCMainPresenter(this);

        permissionDispatcher = new InviteCallHandler(this, mainHandler);

        // The launch intent goes through the same routing that later intents get in onNewIntent.
        Intent i = getIntent();
        processIntent(i);

        // Listener registration, silent login and notification cleanup are deferred to a
        // TaskCallback, and the task does nothing if the activity began finishing before it ran.
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // Seven actions, each handled in broadcastListener; onDestroy unregisters the
                // listener from all of them at once.
                BroadcastHelper.register(broadcastListener, "dalveno.appUpdate.hint_state_changed");
                BroadcastHelper.register(broadcastListener, "action.has_new_pkg_changed");
                BroadcastHelper.register(broadcastListener, "yc.event_tryTo_switch_contact_tab");
                BroadcastHelper.register(broadcastListener, "action.user_recommend.state_CHANGED");
                BroadcastHelper.register(broadcastListener, "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
                BroadcastHelper.register(broadcastListener, "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
                BroadcastHelper.register(broadcastListener, "EVENT_SOURCE_MAIN_ORDER_CHANGE_NOTIFY");
                // performSilentLogin only posts another task, so clearNotifications below runs
                // first, inside this one.
                performSilentLogin();
                clearNotifications();

                AlarmEventManager.reportAppUsed();
            }
        });

        // A plain platform receiver for CLOSE_SYSTEM_DIALOGS, whose Home-key reason lets a pending
        // tab-order change finish the activity; it is unregistered in onDestroy.
        closeDialogReceiver = new CloseDialogReceiver();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(closeDialogReceiver, intentFilter);

        if (DebugFlags.enabled) {
            FileLogger.info("[rocket] main on create === end === : " + (System.currentTimeMillis() - start));
        }

        checkGooglePlayServices();
    }

    /**
     * Reports once per install whether the Google Play services package is absent, older than
     * 10.2, or 10.2 and newer. The reported flag in AppSettings is set only after a result is
     * logged. If settings are null, everything is skipped and a later launch tries again.
     */
    private void checkGooglePlayServices() {
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                AppSettings settings = UserDataManager.getSettings();
                if (settings == null) {
                    return;
                }

                if (settings.isPlayServicesReported()) {
                    return;
                }

                // Null when the package is not installed, since getPackageVersion catches
                // NameNotFoundException; an empty name is treated the same way.
                String googleVersionName = getPackageVersion(AppContext.get(), "com.google.android.gms");
                if (!TextUtils.isEmpty(googleVersionName)) {
                    // compareVersion returns a sign: '11.5.62' gives 1 (11 > 10), '10.2.98' gives
                    // 1 (equal prefix, more parts), '10.2' gives 0 and '9.8' gives -1. Results of
                    // 0 and above count as 10.2 or newer. A non-numeric part among the first three
                    // throws out of this task before the flag is set.
                    int i = compareVersion(googleVersionName, "10.2");
                    if (DebugFlags.enabled) {
                        FileLogger.info("[wq] googleVersion: " + googleVersionName + ",index: " + i);
                    }
                    if (i >= 0) {
                        Analytics.logNetworkEventWithParam("google_play_services_version_compare", "google_play_services_version_greater_than_10.2", "google_play_services_version_greater_than_10.2");
                    } else {
                        Analytics.logNetworkEventWithParam("google_play_services_version_compare", "google_play_services_version_less_than_10.2", "google_play_services_version_less_than_10.2");
                    }
                } else {
                    FileLogger.info("[wq] user did not install google play services");
                    Analytics.logNetworkEventWithParam("google_play_services_version_compare", "google_play_services_uninstall", "google_play_services_uninstall");
                }
                settings.setPlayServicesReported(true);
            }
        });
    }

    /**
     * Exposes the controller to fragments and helpers; it is null before onCreate and after
     * onDestroy.
     */
    public MainTabController getTabController() {
        return pageManager;
    }


    /**
     * Falls back to 'unknown' when the controller does not exist yet or was already released in
     * onDestroy.
     */
    @Override
    protected String getPageName() {
        if (pageManager != null) {
            return pageManager.getCurrentTabName();
        }

        return "unknown";
    }

    /**
     * Every result goes to both the tab controller and the presenter, each skipped once released.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pageManager != null) {
            pageManager.onActivityResult(requestCode, resultCode, data);
        }
        if (presenter != null) {
            presenter.onActivityResult(DalvenoMainActivity.this, requestCode, resultCode, data);
        }
    }

    /**
     * Every permission result reaches both the presenter and the invite handler, each skipped once
     * null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (presenter != null) {
            presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (permissionDispatcher != null) {
            permissionDispatcher.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Picks between two color resources by whether the device runs Marshmallow or later.
     */
    @Override
    public int getDefaultStatusBarColor() {
        if (DeviceInfo.isMarshmallowOrLater()) {
            return getResources().getColor(R.color.hs);
        }

        return getResources().getColor(R.color.gx);
    }

    /**
     * Posts the whole bootstrap as one TaskCallback. It covers first-launch bookkeeping, login,
     * the contact permission page, welcome messages, badges, contacts, the recommend page,
     * business messages, the call-rule fetch, initAfterLogin and daily logs. Without a saved
     * credential it opens CommonPagerActivity and finishes instead. It is called from onCreate's
     * deferred task, and from onResume after a back press once more than 15 minutes have passed.
     */
    private void performSilentLogin() {
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                AppSettings settings = UserDataManager.getSettings();
                // Without settings the bootstrap cannot proceed, so the activity finishes.
                if (settings == null) {
                    finish();
                    return;
                }

                // First launch only: stamps the time, clears the flag so this runs once, and sets
                // show-recommend. needRecommend lets this same run present the recommend page
                // further down.
                boolean isNewUser = settings.isFirstLaunch();
                boolean needRecommend = false;
                if (isNewUser) {
                    settings.setFirstLaunchTime(System.currentTimeMillis());
                    settings.setFirstLaunch(false);
                    settings.setShowRecommend(true);
                    needRecommend = true;
                }

                // A saved credential decides between the bootstrap and registration. A stored
                // entry that is no longer valid triggers refreshIdcConfigOnce and a silent login
                // first.
                boolean loggedIn = LoginManager.peekInstance().hasSavedCredential();
                LoginEntry entry = UserDataManager.getProfileManager().getLoginEntry();

                if (loggedIn) {
                    if (entry != null && !entry.isValid()) {
                        FileLogger.info("not login when starting main: start silentLogin");
                        LoginManager.peekInstance().refreshIdcConfigOnce();
                        LoginManager.peekInstance().loginSilently();
                    }

                    if (entry != null) {
                        Analytics.logLoginStart(entry, entry.rid, entry.hid);
                    }
                    FileLogger.info("wait for login in DalvenoMainActivity.onCreate");
                    // Runs on every bootstrap with a saved credential; the steps below read the
                    // login entry and sync with the server after it returns.
                    LoginManager.peekInstance().loginWithoutRelogin();

                    FileLogger.info("check for login success, now start update contacts");
                    // A fresh-install run may show the contact permission page once, marking
                    // permissionPageShown so the empty-contacts recommend mode holds back; the
                    // fresh-install flag is then cleared. Later runs clear the pending permission
                    // check instead.
                    boolean needRefreshContacts = settings.isFreshInstall();
                    if (needRefreshContacts) {
                        AppPreferences preferences = UserDataManager.getAppPreferences();
                        if (preferences != null) {
                            if (preferences.isContactPermissionCheckPending()) {
                                // The page is presented from its own posted Runnable rather than
                                // inside this TaskCallback.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        permissionPageShown = true;
                                        Bundle pArgs = new Bundle();
                                        pArgs.putInt("present_flags", 2);
                                        DalvenoContainerActivity.presentFragmentWithAnim(DalvenoMainActivity.this, ContactPermissionFragment.class, pArgs, 4);
                                    }
                                });
                            }
                        }

                        settings.setFreshInstall(false);
                    } else {
                        AppPreferences preferences = UserDataManager.getAppPreferences();
                        if (preferences != null) {
                            preferences.setContactPermissionCheckPending(false);
                        }
                    }

                    MessageStore storeService = UserDataManager.getMessageStore();
                    if (storeService != null) {
                        // The fixed international number is turned into a hid and ensured as a
                        // contact, and the welcome message is resent to it; the flag is cleared
                        // right after, so this happens once.
                        if (storeService.needsResendWelcome()) {
                            FileLogger.info("need resent welcome message");
                            String wmNumber = PhoneNumberHelper.internationalNumberToHid("+809102");
                            ContactManager contactManager = UserDataManager.getContactManager();
                            if (contactManager != null) {
                                contactManager.ensureContact(wmNumber);
                            }
                            storeService.resendWelcome(wmNumber);
                            storeService.setNeedsResendWelcome(false);
                        }

                        // Registering the listener and then calling onProgressChanged directly
                        // gives the badges an initial count without waiting for the store's first
                        // callback. The count passed in is not used by the recount.
                        storeService.addProgressListener(DalvenoMainActivity.this);

                        int unreadCount = storeService.getUnreadCount((String[]) null);
                        DalvenoMainActivity.this.onProgressChanged(unreadCount);
                    }

                    // refreshContacts does nothing while a call activity instance exists.
                    DalvenoMainActivity.this.refreshContacts();
                    // Only on first launch, and only if the activity is in the foreground with at
                    // least one visible recommendation. The three settings are then cleared, so
                    // later triggers and the 'me' tab dot in initAfterLogin do not repeat it.
                    if (needRecommend) {
                        RecommendManager manager = UserDataManager.getRecommendManager();
                        if (manager != null) {
                            List<RecommendEntry> recommendEntries = manager.getVisibleRecommends();
                            FileLogger.info("sss mForground:" + foreground + ", list.size:" + recommendEntries.size());
                            if (foreground && recommendEntries.size() > 0) {
                                showRecommendPage();
                                settings.setShowRecommend(false);
                                settings.setRecommendShown(true);
                                settings.setRecommendGuidePending(false);
                            }
                        }
                    }
                    // RemindHelper.schedule runs on each bootstrap that has a saved credential.
                    RemindHelper.schedule();

                    // Outside fresh installs, the team welcome is queued with false. On a fresh
                    // install, each of the two welcome keys defaults to true and is flipped to
                    // false on first read, so it runs once. It is queued with true only if its
                    // thread still has no messages: 0 team messages gives true, 3 already synced
                    // gives false.
                    if (!needRefreshContacts) {
                        BusinessMessages.joinBusinessQueue("evbenex_msgid_team_welcome_msg", false);
                    } else {
                        MessageStore storeService2 = UserDataManager.getMessageStore();
                        if (storeService2 != null) {
                            if (settings != null) {
                                boolean pulled = settings.getBoolean("evbenex_msgid_team_welcome_msg", true);
                                if (pulled) {
                                    settings.putBoolean("evbenex_msgid_team_welcome_msg", false);
                                    if (storeService2.getMessageCount(AccountManager2.getTeamHid()) == 0) {
                                        BusinessMessages.joinBusinessQueue("evbenex_msgid_team_welcome_msg", true);
                                    } else {
                                        BusinessMessages.joinBusinessQueue("evbenex_msgid_team_welcome_msg", false);
                                    }
                                }
                            }

                            if (settings != null) {
                                boolean pulled = settings.getBoolean("evbenex_msgid_feedback_welcome_msg", true);
                                if (pulled) {
                                    settings.putBoolean("evbenex_msgid_feedback_welcome_msg", false);
                                    if (storeService2.getMessageCount(AccountManager2.getFeedbackHid()) == 0) {
                                        BusinessMessages.joinBusinessQueue("evbenex_msgid_feedback_welcome_msg", true);
                                    } else {
                                        BusinessMessages.joinBusinessQueue("evbenex_msgid_feedback_welcome_msg", false);
                                    }
                                }
                            }

                        }
                    }

                    // Alarm events are loaded on every run; the enchantment check is scheduled
                    // only when event sync is enabled.
                    final AlarmEventManager alarmManager = UserDataManager.getAlarmEventManager();
                    if (alarmManager != null) {
                        alarmManager.loadEvents();
                    }

                    if (settings.isEventSyncEnabled()) {
                        AlarmEventManager.scheduleEnchantmentCheck(entry, false);
                    }
                    AppPreferences appPreferences = UserDataManager.getAppPreferences();
                    if (appPreferences != null) {
                        // After an upgrade from an older version, the sticker manager is told to
                        // sync after login; the system contact sync runs whatever the version.
                        boolean isBackVersion = appPreferences.isUpgradedFromOldVersion();
                        if (isBackVersion) {
                            StickerManager mapService = UserDataManager.getStickerManager();
                            if (mapService != null) {
                                mapService.setAfterLoginSync(true);
                            }
                        }
                        SystemContactManager systemContactManager = UserDataManager.getSystemContactManager();
                        if (systemContactManager != null) {
                            systemContactManager.sync();
                        }

                        // The release note is queued only when the version name starts with '4.0'
                        // and the install was upgraded. A '4.0.3' upgrade qualifies; '4.1.0', or a
                        // fresh '4.0.3', does not.
                        String versionName = PackageHelper.getVersionName();
                        boolean is40Version = true;
                        if (versionName == null || !versionName.startsWith("4.0") || !isBackVersion) {
                            is40Version = false;
                        }

                        if (DebugFlags.enabled) {
                            FileLogger.info("Version name : " + PackageHelper.getVersionName() + " , 4.0 = " +
                                    versionName.startsWith("4.0") + " ,is old version upgraded : " + UserDataManager.getAppPreferences().isUpgradedFromOldVersion());
                        }
                        if (is40Version) {
                            BusinessMessages.joinBusinessQueue("evbenex_msgid_release_note_msg_v4.0&ver=1", is40Version);
                        }

                    }

                    // get latest call rule from remote
                    if (appPreferences != null) {
                        // The cached rule is captured before the fetch, so the callback compares
                        // against the version stored at this point. A fetched value equal to the
                        // marker string passed to fetch is skipped.
                        final RemoteConfigCallRuleEntry cachedCallRule = appPreferences.getCallRule();
                        RemoteConfigFetcher.fetch("g42im_call_rule", 1800,
                                60000L, "test_cr", new ConfigValueCallback<String>() {

                            @Override
                            public void onResult(String key, final String value) {
                                if (DebugFlags.enabled) {
                                    FileLogger.info("Fetch remote config : " + key + " ,value : " + value);
                                }
                                if (! "test_cr".equals(value)) {
                                    ThreadDispatcher.runOnWorker(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A parsed rule is applied when nothing is cached,
                                            // when it is newer, or when its version is -1. With
                                            // version 3 cached, a fetched 5 or -1 applies and a
                                            // fetched 3 does not. The rule goes to the connection
                                            // service first and is cached with a timestamp only if
                                            // that call returns. A RemoteException or a missing
                                            // service leaves the old cache, so a later fetch tries
                                            // again.
                                            RemoteConfigCallRuleEntry entry = RemoteConfigCallRuleEntry.fromJson(value);
                                            if (entry != null && (cachedCallRule == null || cachedCallRule.version < entry.version || entry.version == -1)) {
                                                DalvenoServiceConnection serviceConnection = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(ServiceInteractor.getBinder("dalveno.connection"));
                                                if (serviceConnection != null) {
                                                    try {
                                                        serviceConnection.sendRequest(3, -1, entry.configJson);
                                                        entry.timestamp = System.currentTimeMillis();
                                                        appPreferences.setCallRule(entry);
                                                    } catch (RemoteException e) {
                                                        // ignored
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // Runs on this same background task after the call-rule fetch has been
                    // started.
                    DalvenoMainActivity.this.initAfterLogin();

                    RecommendManager recommendManager = UserDataManager.getRecommendManager();
                    if (recommendManager != null) {
                        // scheduleFofCheck runs only when ensureRelations returns true.
                        if (recommendManager.ensureRelations()) {
                            AlarmEventManager.scheduleFofCheck(entry);
                        }
                    }

                    // Logs the notification switch at most once per calendar day: a last check at
                    // 23:50 and a run at 00:10 the next day count as different days.
                    long now2 = System.currentTimeMillis();
                    long last2 = settings.getLastNotificationCheckTime();
                    if (!DateTimeUtils.isSameDay(now2, last2)) {
                        boolean enabled = NotificationChecker.from(AppContext.get()).isEnabled();
                        if (enabled) {
                            Analytics.logNetworkEventWithParam("yc_permission", "notification_switch", "true");
                        } else {
                            Analytics.logNetworkEventWithParam("yc_permission", "notification_switch", "false");
                        }
                        settings.setLastNotificationCheckTime(now2);
                    }

                    // delay run wallet report
                    ThreadDispatcher.runDelayed(new Runnable() {
                        // Runs 30 s after the bootstrap; onBackPressed also uploads pending wallet
                        // reports, immediately.
                        @Override
                        public void run() {
                            WalletReporter.uploadPending();
                        }
                    }, 30 * 1000);

                } else {
                    // No saved credential: the user is sent to CommonPagerActivity and this
                    // activity finishes.
                    FileLogger.info("could not perform silent login, need register again");
                    Intent i = new Intent(DalvenoMainActivity.this, CommonPagerActivity.class);
                    startActivity(i);
                    finish();
                }

            }
        });
    }

    /**
     * Called from performSilentLogin on its task. It syncs the account when a credential is saved
     * and applies server config and downloads voice files when settings exist. It then sets the
     * 'me' tab dot, runs the reports at most every 12 hours, and reloads and syncs contacts.
     */
    private void initAfterLogin() {
        AppPreferences preferences = UserDataManager.getAppPreferences();
        final LoginEntry loginEntry = UserDataManager.getProfileManager().getLoginEntry();
        FacebookHelper.updateLoginState(loginEntry, true);

        if (preferences != null) {
            if (LoginManager.peekInstance().hasSavedCredential()) {
                preferences.syncAccount();
            }
            final AppSettings settings = UserDataManager.getSettings();
            if (settings != null) {
                ServerConfigApplier.applyConfig(loginEntry, preferences, settings, false);
                VoicePlayer.downloadVoiceFiles();
            }
        }

        // The 'me' tab dot shows when show-recommend is still set or the update manager has a
        // pending hint; the view change is posted as a Runnable like the other view updates.
        boolean showRecommend = false;
        AppSettings settings = UserDataManager.getSettings();
        if (settings == null) {
            showRecommend = false;
        } else {
            showRecommend = settings.getShowRecommend();
        }

        if (!showRecommend) {
            showRecommend = AppUpdateManager.getInstance().hasPendingHint(DalvenoMainActivity.this, 0);
        }

        if (pageManager != null) {
            final boolean finalShowRecommend = showRecommend;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pageManager != null) {
                        pageManager.setTabDot("me", finalShowRecommend);
                    }
                }
            });
        }

        long now = System.currentTimeMillis();
        // With no preferences the last time is 0, but the report is then skipped anyway. Example:
        // a last report 13 hours ago exceeds 12 hours (43,200,000 ms) and runs; one 11 hours ago
        // does not.
        long last = preferences == null ? 0L : preferences.getLastReportTime();
        long interval = TimeUnit.HOURS.toMillis(12);

        // report at most once every 12 hours
        if (preferences != null && now - last > interval) {
            ReportRunner.runAllReports(loginEntry, preferences);
            // The stamp is taken after the reports finish, so a long report run pushes the next
            // window back by its own duration.
            preferences.setLastReportTime(System.currentTimeMillis());
        }

        // Contacts are reloaded before the server sync that uses the login entry.
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager != null) {
            contactManager.reload();
            contactManager.syncWithServer(loginEntry);
        }

    }

    /**
     * Null before onCreate and after onDestroy.
     */
    @Override
    protected YCCallTipBar getCallTipBar() {
        if (pageManager != null) {
            return pageManager.getCallTipBar();
        }
        return null;
    }

    /**
     * Moves the task back instead of finishing, so the activity normally survives a back press,
     * and movedToBack lets the next onResume redo its catch-up work. If moving the task fails, the
     * default back handling runs. Pending wallet reports are uploaded either way.
     */
    @Override
    public void onBackPressed() {
        movedToBack = true;
        try {
            moveTaskToBack(true);
            finishIfTabOrderChanged();
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("move task back error!", e);
            }
            super.onBackPressed();
        }

        WalletReporter.uploadPending();
    }

    /**
     * On a back press resumed3 is still true, so a changed tab order finishes the activity; a Home
     * broadcast while paused does nothing.
     */
    private void finishIfTabOrderChanged() {
        if (mainTabOrderChanged && resumed3) {
            finish();
        }
    }

    /**
     * Runs on the UI thread from onCreate and onNewIntent. After the duplicate check, the
     * presenter, the deferred deep link and the invite handler see the intent. The 'from' extra
     * then picks one navigation branch. handleInvite finally looks for an invite, unless the
     * record-audio branch returned early.
     */
    private void processIntent(Intent intent) {
        ThreadUtils.ensureUiThread();
        if (intent == null || isFinishing()) {
            return;
        }

        if (DebugFlags.enabled) {
            FileLogger.info("Main activity handler intent : " + intent.toUri(0));
        }

        // The splash timestamp is saved before comparing, so the next intent sees it. On API 27
        // (O_MR1) or lower, an intent repeating the saved timestamp is dropped entirely; on later
        // versions it is processed again. Any preferences failure is printed and processing
        // continues.
        if (intent.hasExtra("yc_splash_Timestamp")) {
            long timeStamp = intent.getLongExtra("yc_splash_Timestamp", -1L);
            if (timeStamp > 0) {
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("smain_spf", Context.MODE_PRIVATE);

                    long lastTimeStamp = sharedPreferences.getLong("sp_timestamp", -1);
                    // commit writes synchronously, so the stored timestamp is in place before this
                    // call decides anything.
                    sharedPreferences.edit().putLong("sp_timestamp", timeStamp).commit();

                    if (timeStamp == lastTimeStamp && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        if (DebugFlags.enabled) {
                            FileLogger.info("***** Main activity duplicate intent, ignore !!!!!!!");
                        }
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        if (presenter != null) {
            presenter.handleSplashIntent(intent);
        }
        DeepLinkHandler.handleDeferredDeepLink(this);

        if (permissionDispatcher != null) {
            permissionDispatcher.handleInviteIntent(intent);
        }

        // This flag opens the notification settings page on top of whatever the 'from' branch
        // below does.
        boolean fromSysNotiSettings = intent.getBooleanExtra("dalveno.from.system.application.notification.settings",false);
        FileLogger.info("[wq] fromSysNotiSettings:" + fromSysNotiSettings);
        if (fromSysNotiSettings) {
            DalvenoContainerActivity.presentFragmentWithAnim(this, NotificationSettingsFragment.class, null, 1);
        }

        // In the 'evbenex' tab, sub-index 0 carries the message badge, 1 the call badge and 2 the
        // new-contact badge (see onProgressChanged); isContactTabSelected treats 2 as the contact
        // tab. Unknown or missing 'from' values end in scheduleCallTabSwitch.
        String from = intent.getStringExtra("from");
        FileLogger.info("[wq] from:" + from);
        if ("new_contact".equals(from)) {
            Analytics.logEventWithParam(AppContext.get(), "friends_recommend", "click_add_fri_notification", "default");
            // The click is logged before routing on the arrive-notify type.
            handleNewContactNotification(intent);

        } else if ("wake_up_notification".equals(from)) {
            handleWakeUpNotification();
        } else if ("three_days_untreated_recommend_notification".equals(from)) {
            openUntreatedRecommend(intent);
        } else if ("from_conversation".equals(from)) {
            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 0);
            }
        } else if ("from_contact".equals(from)) {
            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 2);
            }
        } else if ("from_call_list".equals(from)) {
            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 1);
            }
        } else if ("from_discovery".equals(from)) {
            if (pageManager != null) {
                pageManager.selectTab("discover");
            }
        } else if ("missed_call".equals(from)) {
            // The 'from' value itself is passed as the first argument, which
            // openThreadFromNotification uses to tell missed calls from shortcuts.
            openThreadFromNotification(from, intent);
        } else if ("status_bar".equals(from)) {
            // Only marks a pending recovery; onStart or onNewIntent later decide whether to reopen
            // the call.
            setPendingRecovery(true);
        } else if ("contact_shortcut".equals(from)) {
            openThreadFromNotification(from, intent);
        } else if ("system_contact_mimetype".equals(from)) {
            handleContactMimeType(intent);
        } else if ("chatfun_enchantment_signin_notification".equals(from)) {
            // nothing to open for this notification
        } else if ("silent_remind".equals(from)) {
            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 2);
            }
            Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyPullActive", "npcClick3daysSilentNotify");
        } else if ("attention_birthday".equals(from)) {
            // Birthday and call-remind notifications both open the thread named in
            // 'message_thread' and differ only in the logged event.
            ConversationActivity.openConversation(this,
                    intent.getStringExtra("message_thread"));
            Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyPullActive", "npcClickBirthdayAttentionNotify");
        } else if ("attention_call_remind".equals(from)) {
            ConversationActivity.openConversation(this,
                    intent.getStringExtra("message_thread"));
            Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyPullActive", "npcClickCallAttentionNotify");
        } else if ("banner_notify".equals(from)) {
            // The action is either a network URL, opened in the web view, or a UI action string;
            // nothing is opened or logged when the string parses to no action.
            String action = intent.getStringExtra("yc.extra.data.string");
            String bannerId = intent.getStringExtra("yc.extra.data.string_2");

            // Banners without an id are reported under 'evbenex'.
            if (TextUtils.isEmpty(bannerId)) {
                bannerId = "evbenex";
            }

            if (URLUtil.isNetworkUrl(action)) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", action);
                bundle.putBoolean("web_enable_title", true);
                bundle.putBoolean("web_enable_nav_bar", false);
                bundle.putString("web.extra.banner_id", bannerId);
                WebViewActivity.startFragmentActivity(this, WebViewActivity.class, CommonWebFragment.class, "", bundle);

                Analytics.logEventWithParam(AppContext.get(), "bannersEvbeNexTab", "bannerNotifyClick", bannerId);

            } else {
                UiAction uiAction = UiAction.parse(action);
                if (uiAction != null) {
                    // A web UI action takes its URL from the 'url' parameter and opens the same
                    // web screen as a direct URL; any other action is dispatched to this activity.
                    if ("evbenex://ui/web".equals(uiAction.action)) {
                        String url = uiAction.params.get("url");
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", url);
                        bundle.putBoolean("web_enable_title", true);
                        bundle.putBoolean("web_enable_nav_bar", false);
                        bundle.putString("web.extra.banner_id", bannerId);
                        WebViewActivity.startFragmentActivity(this, WebViewActivity.class, CommonWebFragment.class, "", bundle);
                    } else {
                        uiAction.dispatch(this);
                    }

                    Analytics.logEventWithParam(AppContext.get(), "bannersEvbeNexTab", "bannerNotifyClick", bannerId);
                }
            }
        } else if ("relation_notify".equals(from)) {
            Analytics.logEventWithParam(AppContext.get(), "friends_recommend", "click_add_fri_notification", "relation");
            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 2);
            }
        } else if ("guide_local_notification".equals(from)) {
            String action = intent.getStringExtra("yc.extra.data.string");
            // An empty action skips the dispatch, but the click is still logged with the second
            // extra.
            if (!TextUtils.isEmpty(action)) {
                UiAction uiAction = UiAction.parse(action);
                if (uiAction != null) {
                    uiAction.dispatch(this);
                }
            }

            String extra = intent.getStringExtra("yc.extra.data.string_2");
            Analytics.logEventWithParam(AppContext.get(), "gConfig", "click", extra);
        } else if ("sign_up_notification".equals(from)) {
            // Logs the sign-in click, then opens the wallet sign-up page through a UI action.
            WalletReporter.reportToChannel("SignIn", "SignInNotificationClick", "SignInNotificationClick");
            UiAction action = UiAction.parse("evbenex://ui/WalletSignUp");
            if (action != null) {
                action.dispatch(this);
            }
        } else if ("group_notification".equals(from)) {
            // Opens group notifications, then clears their unread count in a background
            // TaskCallback.
            UiAction action = UiAction.parse("evbenex://ui/GroupNotification");
            if (action != null) {
                action.dispatch(this);
            }

            // just clear unread
            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    MessageStore storeService = UserDataManager.getMessageStore();
                    if (storeService != null) {
                        storeService.clearUnread(AccountUtils.getGroupNotificationHid());
                    }
                }
            });
        } else if ("deposit_change_notification".equals(from)) {
            // All intent extras are handed to WalletDetailFragment; an intent without extras opens
            // nothing.
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                DalvenoContainerActivity.presentFragmentWithAnim(this, WalletDetailFragment.class, intentExtras, 1);
            }
        } else if ("miss_call_back".equals(from)) {
            // If the record-audio permission is being requested, the method returns here and skips
            // handleInvite as well; otherwise the call back starts at once.
            missedCallThread = intent.getStringExtra("message_thread");
            boolean asking = PermissionChecker3.requestRecordAudioForActivity(this, 32773);
            if (asking) {
                return;
            }

            startCallBack(this, missedCallThread);
        } else {
            // Also reached when the intent has no 'from' extra at all, such as a plain launcher
            // start.
            scheduleCallTabSwitch();
        }

        // Both flags are true here: the progress dialog is shown and held for at least two
        // seconds.
        handleInvite(intent, true, true);
    }

    /**
     * Removing before posting debounces: two calls within 100 ms produce a single check.
     */
    private void scheduleCallTabSwitch() {
        mainHandler.remove(unreadRefreshTask);
        mainHandler.postDelayed(unreadRefreshTask, 100L);
    }

    // switches to the call log tab when there are unread calls
    private Runnable unreadRefreshTask = new Runnable() {
        // Counts unread calls in a TaskCallback, and switches to sub-index 1 of the 'evbenex' tab
        // on a posted Runnable only when the count is above zero.
        @Override
        public void run() {
            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    if (pageManager != null) {
                        MessageStore storeService = UserDataManager.getMessageStore();
                        int count = storeService == null ? 0 : storeService.getUnreadCallCount();
                        if (count > 0) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pageManager.selectTabWithArg("evbenex", 1);
                                }
                            });

                        }
                    }
                }
            });
        }
    };

    /**
     * Synchronized with setPendingRecovery, so the UI thread and the recovery task see a
     * consistent flag.
     */
    private synchronized boolean isPendingRecovery() {
        return pendingRecovery;
    }

    private synchronized void setPendingRecovery(boolean pending) {
        pendingRecovery = pending;
    }

    /**
     * Resolves an invite from the intent and acts on it. Sources, in order: an InviteInfo extra on
     * 'register_success' or 'splash' intents, a scheme invite string when the scheme type is
     * 'invite', or InviteShareHelper's pending invite. Consumed extras are overwritten with empty
     * strings, so the same intent, reused by onResume through getIntent, is not handled twice. The
     * check runs in a TaskCallback and the result shows on a delayed Runnable.
     */
    private void handleInvite(final Intent intent, boolean needProgressDlg, final boolean background) {
        if (DebugFlags.enabled) {
            ThreadUtils.ensureUiThread();
        }

        if (inviteHandling || intent == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        final GroupInviteApi.InviteInfo invite;
        final String linkInvite;

        // Locking the intent keeps the read-and-clear of its extras atomic against another
        // handleInvite on the same intent object.
        synchronized (intent) {
            String from = intent.getStringExtra("from");
            GroupInviteApi.InviteInfo extraInvite = null;
            if ("register_success".equals(from) || "splash".equals(from)) {
                Serializable serializable = intent.getSerializableExtra("dalveno.extra.data.invite.info");
                if (serializable instanceof GroupInviteApi.InviteInfo) {
                    extraInvite = (GroupInviteApi.InviteInfo) serializable;
                    // After this the extra holds a String, so the instanceof test fails on any
                    // later pass.
                    intent.putExtra("dalveno.extra.data.invite.info", "");
                }
            }
            invite = extraInvite;

            String schemeType = intent.getStringExtra("dalveno.extra.scheme_type");
            // an invite carried through the login pages comes without the link's scheme type
            if (invite == null && (TextUtils.isEmpty(schemeType) || !"invite".equals(schemeType))) {
                return;
            }

            String schemeInvite = intent.getStringExtra("dalveno.extra.scheme_invite");
            intent.putExtra("dalveno.extra.scheme_invite", "");

            // InviteShareHelper's pending invite is used only when the intent carried neither
            // kind; with none at all, the method returns before inviteHandling is set.
            if (TextUtils.isEmpty(schemeInvite) && invite == null) {
                schemeInvite = InviteShareHelper.getPendingInvite();
                if (TextUtils.isEmpty(schemeInvite)) {
                    return;
                }
            }
            linkInvite = schemeInvite;
        }

        // Set only after an invite source exists; every completion path posted below clears it
        // again.
        inviteHandling = true;

        // Any earlier dialog is dismissed before a new one replaces the reference.
        if (needProgressDlg) {
            DialogUtils.dismissDialog(progressDialog);
            progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.b5a));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        // Start time for the two-second minimum applied below.
        final long start = System.currentTimeMillis();
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                // A missing or invalid login entry triggers loginWithoutRelogin, and the entry is
                // read again afterwards. If it is still invalid, the UI is told through a posted
                // Runnable and the invite is dropped.
                LoginEntry loginEntry = UserDataManager.getProfileManager().getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    LoginManager.peekInstance().loginWithoutRelogin();
                }

                LoginEntry currentEntry = UserDataManager.getProfileManager().getLoginEntry();
                if (currentEntry == null || !currentEntry.isValid()) {
                    final Runnable post = new Runnable() {
                        @Override
                        public void run() {
                            inviteHandling = false;

                            if (isFinishing()) {
                                return;
                            }

                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.fu, -1);
                        }
                    };
                    mainHandler.post(post);
                } else {
                    GroupInviteApi.InviteInfo checkedInvite = null;
                    Bitmap photo = null;

                    // A link invite is looked up and checked by its string. An extra invite of
                    // friend type is used as-is; other types are rechecked with the server,
                    // keeping the original invitor when the answer has none. An ApiException
                    // leaves the result null, which later shows the not-found snackbar.
                    try {
                        if (!TextUtils.isEmpty(linkInvite)) {
                            checkedInvite = GroupInviteApi.queryAndCheckInvite(currentEntry, linkInvite);
                        } else if (invite != null) {
                            if (invite.isFriend()) {
                                checkedInvite = invite;
                            } else {
                                GroupInviteApi.InviteInfo check = GroupInviteApi.checkInvite(
                                        currentEntry, invite.id, invite.type);
                                if (check != null && check.invitor == null) {
                                    check.invitor = invite.invitor;
                                }
                                checkedInvite = check;
                            }
                        }
                    } catch (ApiException e) {
                        if (DebugFlags.enabled) {
                            e.printStackTrace();
                        }
                    }

                    if (checkedInvite != null && checkedInvite.isFriend()) {
                        // invite is contact
                        ContactManager contactManager = UserDataManager.getContactManager();
                        // A friend who is not yet a contact has the profile fetched. Without a
                        // profile the invite is dropped; otherwise the portrait is fetched,
                        // decoded when present, and saved with the profile. A failed decode saves
                        // the contact with a null portrait.
                        if (contactManager != null) {
                            if (!contactManager.hasContact(checkedInvite.hid)) {
                                // need load profile for this contact
                                ContactEntry profile = null;

                                try {
                                    profile = ProfileApi.getUserProfile(currentEntry, checkedInvite.hid);
                                } catch (DeprecatedChatException e) {
                                    e.printStackTrace();
                                }

                                if (profile == null) {
                                    checkedInvite = null;
                                } else {
                                    // check portrait

                                    byte[] photoData = null;
                                    try {
                                        photoData = ProfileApi.getUserPortrait(currentEntry, checkedInvite.hid);
                                    } catch (DeprecatedChatException e) {
                                        e.printStackTrace();
                                    }
                                    if (photoData != null) {
                                        try {
                                            photo = BitmapFactory.decodeByteArray(
                                                    photoData, 0, photoData.length);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    contactManager.saveContact(profile);
                                    contactManager.savePortrait(profile.account, photo);
                                }
                            }
                        }
                    }

                    // keep the progress dialog visible for at least two seconds
                    long delayed = 0;
                    // Only background handling is padded: 600 ms of work gives a 1,400 ms delay,
                    // while 2,500 ms gives none.
                    if (background) {
                        long took = System.currentTimeMillis() - start;
                        delayed = (took > 2000) ? 0 : (2000 - took);
                    }

                    final GroupInviteApi.InviteInfo finalInvite = checkedInvite;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before any check, so a finishing activity or a cancelled
                            // dialog still lets the next invite run.
                            inviteHandling = false;

                            if (isFinishing()) {
                                return;
                            }

                            // The dialog was cancelable, so if the user dismissed it the result is
                            // dropped silently; with no dialog at all, processing continues.
                            if (progressDialog != null && !progressDialog.isShowing()) {
                                return;
                            }

                            DialogUtils.dismissDialog(progressDialog);

                            // A null result shows the not-found snackbar. Group or group-call
                            // invites open only if valid, with another snackbar otherwise. Friend
                            // invites always open, and any other type gets a third message.
                            if (finalInvite == null) {
                                SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b4w, -1);
                            } else {
                                inviteInfo = finalInvite;
                                if (finalInvite.isGroup() || finalInvite.isGroupCall()) {
                                    if (finalInvite.valid) {
                                        openInvite();
                                    } else {
                                        SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b4u, -1);
                                    }
                                } else if (finalInvite.isFriend()) {
                                    // invite is a contact hash
                                    openInvite();
                                } else {
                                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b5_, -1);
                                }
                            }
                        }
                    }, (int) delayed);
                }

            }
        });

    }

    /**
     * Lets other screens set or replace the invite that openInvite and hasPendingInvite act on.
     */
    public void setInviteInfo(GroupInviteApi.InviteInfo info) {
        inviteInfo = info;
    }

    public GroupInviteApi.InviteInfo getInviteInfo() {
        return inviteInfo;
    }

    /**
     * Friend invites count whatever their valid flag; other types count only when valid. So a
     * valid group invite or any friend invite returns true, and an invalid group invite returns
     * false.
     */
    public boolean hasPendingInvite() {
        return inviteInfo != null &&
                (inviteInfo.valid && !inviteInfo.isFriend() || inviteInfo.isFriend());
    }

    /**
     * Called once a friend invite has been opened.
     */
    public void clearInviteInfo() {
        inviteInfo = null;
    }

    /**
     * Group and group-call invites open DalvenoInviteGuideActivity with the page animation. A
     * friend invite reads the login entry in a TaskCallback, then rechecks the activity and the
     * invite on the UI thread. It then opens the editor for the user's own hid or the profile for
     * anyone else, and clears the invite.
     */
    private void openInvite() {
        if (!hasPendingInvite()) {
            return;
        }

        if (inviteInfo.isGroup() || inviteInfo.isGroupCall()) {
            startActivity(new Intent(this, DalvenoInviteGuideActivity.class));
            PageAnimation.pageStart(this);
        } else if (inviteInfo.isFriend()) {
            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    ContactManager contactManager = UserDataManager.getContactManager();
                    if (contactManager == null) {
                        return;
                    }

                    final LoginEntry loginEntry = UserDataManager.getProfileManager().getLoginEntry();

                    ThreadDispatcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(DalvenoMainActivity.this)) {
                                return;
                            }

                            // inviteInfo may have been cleared or replaced between the post and
                            // this run.
                            if (!hasPendingInvite() || !inviteInfo.isFriend()) {
                                return;
                            }

                            // The user's own hid opens the profile editor; any other hid opens the
                            // profile with the 'VCard' source.
                            if (loginEntry != null && inviteInfo.hid.equals(loginEntry.hid)) {
                                DalvenoContainerActivity.presentFragmentWithAnim(DalvenoMainActivity.this, MeEditorFragment.class, null, 1);
                            } else {
                                ProfileFragment.openProfile(DalvenoMainActivity.this, inviteInfo.hid, false,
                                        "VCard", null, 1);
                            }
                            clearInviteInfo();
                        }
                    });
                }
            });
        } else {
            SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b5_, -1);
        }
    }


    /**
     * Looked up lazily from the application context and then reused.
     */
    private NotificationManager notificationManager = null;

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    /**
     * Cancels the app's pending notifications and passes the notification switch
     * on to the notification service.
     */
    private void clearNotifications() {
        // Cancels a fixed set of notifications, then the tagged new-contact and unsaved-contact
        // ones, then forwards the show-notification setting to the notification service.
        NotificationManager nm = getNotificationManager();
        if (nm == null) {
            return;
        }

        if (DebugFlags.enabled) {
            ThreadUtils.ensureNonUiThread();
        }

        nm.cancel(R.id.b5e);
        nm.cancel(R.id.b5b);
        nm.cancel(R.id.b5c);
        nm.cancel(R.id.b5d);
        nm.cancel(String.valueOf(R.id.ayo), R.id.ayo);
        nm.cancel(String.valueOf(R.id.az1), R.id.az1);
        // Tags '0' through '20' inclusive: 21 cancels under one id.
        for (int i = 0; i <= 20; i++) {
            nm.cancel(String.valueOf(i), R.id.b5l);
        }

        final AppPreferences config = UserDataManager.getAppPreferences();
        if (config != null) {
            config.setNotificationState(1);
            // Each stored tag is a hid. All of them are cancelled and the set is emptied under its
            // own lock, then the stored set is replaced with null. Empty sets are left untouched.
            HashSetEntry<String> set = config.getNewContactNotifyTags();
            if (set != null) {
                if (!set.isEmpty()) {
                    synchronized (set) {
                        for (String hid : set) {
                            String tag = hid;
                            nm.cancel(tag, R.id.b5a);
                        }

                        set.clear();
                    }

                    config.setNewContactNotifyTags(null);
                }
            }

            HashSetEntry<String> unsavedContacts = config.getUnsavedContactNotifyTags();
            if (unsavedContacts != null) {
                if (!unsavedContacts.isEmpty()) {
                    synchronized (unsavedContacts) {
                        for (String hid : unsavedContacts) {
                            String tag = hid;
                            nm.cancel(tag, R.id.b5i);
                        }
                        unsavedContacts.clear();
                    }
                    config.setUnsavedContactNotifyTags(null);
                }
            }
        }

        final AppSettings settings = UserDataManager.getSettings();
        if (settings != null) {
            boolean showNofification = settings.isShowNotification();
            // The service is called only when its binder exists and answers a ping; a
            // RemoteException is printed and ignored.
            IBinder binder = ServiceInteractor.getBinder("dalveno.notification");
            if (binder != null && binder.pingBinder()) {
                NotificationService notificationService = NotificationService.NotificationServiceFactory.asInterface(binder);
                try {
                    notificationService.setShowNotification(showNofification);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Skipped entirely while DalvenoCallActivity has an instance, though lastRefreshTime is
     * stamped first either way. Otherwise two TaskCallbacks refresh contacts and then load the
     * profile.
     */
    private void refreshContacts() {
        lastRefreshTime = SystemClock.elapsedRealtime();

        if (DalvenoCallActivity.getInstance() == null) {

            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    ContactManager manager = UserDataManager.getContactManager();
                    if (manager == null) {
                        return;
                    }
                    manager.refreshAll();

                    // The main contact group minus the service, welcome, support, notice and
                    // group-notification accounts decides emptyContacts. [friendA, serviceHid]
                    // leaves [friendA], which is not empty. [serviceHid, welcomeHid] leaves
                    // nothing, which runs the recommend page check.
                    String[] contactGroups = manager.getGroupAccounts("contact.group.name.main_contact");
                    int index = ContactHelper.indexOfString(contactGroups, AccountUtils.getServiceHid());
                    String[] contacts = ContactHelper.removeStringAt(contactGroups, index);
                    index = ContactHelper.indexOfString(contacts, AccountUtils.getWelcomeHid());
                    contacts = ContactHelper.removeStringAt(contacts, index);
                    index = ContactHelper.indexOfString(contacts, AccountUtils.getSupportHid());
                    contacts = ContactHelper.removeStringAt(contacts, index);
                    index = ContactHelper.indexOfString(contacts, AccountUtils.getNoticeHid());
                    contacts = ContactHelper.removeStringAt(contacts, index);
                    index = ContactHelper.indexOfString(contacts, AccountUtils.getGroupNotificationHid());
                    contacts = ContactHelper.removeStringAt(contacts, index);
                    emptyContacts = (contacts == null || contacts.length == 0);

                    if (emptyContacts) {
                        triggerRecommendPage();
                    }
                }
            });

            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    UserProfileManager accountManager = UserDataManager.getProfileManager();
                    if (accountManager != null) {
                        // load user profile
                        accountManager.loadProfile();
                    }
                }
            });

        } else {
            FileLogger.info("Voice session in progress, do not refresh contacts data ...");
        }
    }

    /**
     * Stores the serialized tab order in AppSettings and sets mainTabOrderChanged in a
     * TaskCallback. The running tabs are not rebuilt here; the next back press or Home press while
     * resumed finishes the activity.
     */
    private void updateMainTabOrder() {
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                String config = MainTabOrderHelper.parseOrdersToString(MainTabOrderHelper.loadMainTabs());
                if (DebugFlags.enabled) {
                    FileLogger.info("main tab order configuration = " +
                            config);
                }

                AppSettings settings = UserDataManager.getSettings();
                if (settings != null) {
                    settings.setMainTabOrder(config);
                }

                mainTabOrderChanged = true;
            }
        });
    }

    /**
     * The AddFriend page is presented at once with its source extra, while the switch to sub-index
     * 0 is posted and skipped if the activity is finishing.
     */
    private void openUntreatedRecommend(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (pageManager != null) {
                    pageManager.selectTabWithArg("evbenex", 0);
                }
            }
        });

        Bundle extras = new Bundle();
        String from = "evbenex_extra_from-3-days-untreated-recommend-notification";
        extras.putString("evbenex_extra_from", from);
        DalvenoContainerActivity.presentFragmentWithAnim(this, AddFriendFragment.class, extras, 1);
    }

    /**
     * Reinitializes the update manager and sets the 'me' tab dot from its pending hint alone, then
     * asks MeFragment to run its first load. The view work is posted separately and dropped if the
     * activity is finishing or the tabs were released.
     */
    private void refreshUpdateHint() {
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                AppSettings appSettings = UserDataManager.getSettings();
                if (appSettings != null) {
                    appSettings.getShowRecommend().booleanValue();
                }

                AppUpdateManager.getInstance().init();
                final boolean showRecommend = AppUpdateManager.getInstance().hasPendingHint(DalvenoMainActivity.this, 0);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || pageManager == null) {
                            return;
                        }
                        pageManager.setTabDot("me", showRecommend);

                        MeFragment meFragment = (MeFragment)pageManager.getFragment("me");
                        if (meFragment != null) {
                            meFragment.tryFirstLoad();
                        }
                    }
                });
            }
        });
    }

    /**
     * Activity-private preferences, written with a synchronous commit.
     */
    public void clearFeedbackPrompt() {
        SharedPreferences sf = getPreferences(0);
        if (sf != null) {
            SharedPreferences.Editor editor = sf.edit();
            editor.putBoolean("unread_feedback_prompt", false);
            editor.commit();
        }
    }

    /**
     * Same pattern as clearFeedbackPrompt, for the change-phone prompt flag.
     */
    public void clearChangePhonePrompt() {
        SharedPreferences sf = getPreferences(0);
        if (sf != null) {
            SharedPreferences.Editor editor = sf.edit();
            editor.putBoolean("change_phone_prompt0", false);
            editor.commit();
        }
    }

    /**
     * Switches to sub-index 2 after a post, skipping a finishing activity, and logs the click
     * immediately.
     */
    private void handleWakeUpNotification() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (pageManager != null) {
                    pageManager.selectTabWithArg("evbenex", 2);
                }
            }
        });
        Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyPullActive", "ycClick3DaysNoUseNotify");
    }

    /**
     * Four cases by arrive-notify type. A new recommendation opens AddFriend and logs by add type.
     * A new friend opens the conversation and sub-index 0 when a hid is given. A friend apply
     * opens AddFriend. Anything else only switches to sub-index 2.
     */
    private void handleNewContactNotification(Intent intent) {
        String arriveNotifyType = intent.getStringExtra("evbenex_arrive_notify_type");

        if ("evbenex_arrive_notify_type-new-recommend".equals(arriveNotifyType)) {
            Bundle extras = new Bundle();
            String from = "evbenex_extra_from-recommend_notification";
            extras.putString("evbenex_extra_from", from);
            DalvenoContainerActivity.presentFragmentWithAnim(this, AddFriendFragment.class, extras, 1);

            // Only 'Contact', 'PeerContact' and 'FriendRecommend' are logged; other add types open
            // the page without a log.
            String query = intent.getStringExtra("evbenex_arrive_notify_add_type");
            if (DebugFlags.enabled) {
                FileLogger.info("Main activity. Recommend notification add type : " + query);
            }

            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 2);
            }
            if ("Contact".equals(query)) {
                Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyAddFriend", "ycClickOneWayRecommNotify");
            } else if ("PeerContact".equals(query)) {
                Analytics.logEventWithParam(AppContext.get(), "ycNotification", "ycNotifyAddFriend", "ycClickOppRecomNotify");
            } else if ("FriendRecommend".equals(query)) {
                Analytics.logEventWithParam(AppContext.get(), "friends_recommend", "add_fri_notification", "on_click");
            }

        } else if ("evbenex_arrive_notify_type-new-friend".equals(arriveNotifyType)) {
            // open conversation
            String mtdId = intent.getStringExtra("contact_hid");

            if (!TextUtils.isEmpty(mtdId)) {
                ConversationActivity.openConversation(this, mtdId);

                if (pageManager != null) {
                    pageManager.selectTabWithArg("evbenex", 0);
                }
            }
        } else if ("evbenex_arrive_notify_type-friend-apply".equals(arriveNotifyType)) {
            Bundle extras = new Bundle();
            DalvenoContainerActivity.presentFragmentWithAnim(this, AddFriendFragment.class, extras, 1);

            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 2);
            }
        } else {
            if (pageManager != null) {
                pageManager.selectTabWithArg("evbenex", 2);
            }
        }
    }

    /**
     * mtdId receives the 'from' value. A 'contact_shortcut' opens the conversation only for a
     * friend other than the user, and shows a snackbar when the thread is missing or not a friend.
     * For a missed call, threads that AccountUtils.isTbhThread accepts go through the TBHRoot UI
     * action with the hid and 'push' as parameters. Other threads open directly, and an empty
     * thread opens nothing.
     */
    private void openThreadFromNotification(String mtdId, Intent intent) {
        String contact = null;
        if (intent != null) {
            contact = intent.getStringExtra("message_thread");
        }

        final boolean isEmpty = (TextUtils.isEmpty(contact));
        if ("contact_shortcut".equals(mtdId)) {
            if (isEmpty) {
                SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b71, -1);
            } else {
                final String threadHid = contact;
                mainHandler.post(new TaskCallback() {
                    @Override
                    public void run() {
                        LoginEntry entry = null;
                        final ContactManager contactManager = UserDataManager.getContactManager();

                        UserProfileManager accountManager = UserDataManager.getProfileManager();

                        if (accountManager == null) {
                            entry = null;
                        } else {
                            entry = accountManager.getLoginEntry();
                        }

                        // No login entry, or the user's own hid, ends silently without a message.
                        if (entry == null || entry.hid.equals(threadHid)) {
                            return;
                        }

                        if (contactManager != null && contactManager.isFriend(threadHid)) {
                            ThreadDispatcher.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    ConversationActivity.openConversation(DalvenoMainActivity.this, threadHid);
                                }
                            });
                        } else {
                            SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b71, -1);

                        }
                    }
                });
            }

        } else {
            if (!isEmpty) {
                if (AccountUtils.isTbhThread(contact)) {
                    final String threadHid = contact;
                    ThreadDispatcher.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Analytics.logNetworkEventWithParam("tbh", "notification_click", "1");

                            if (UserDataManager.getTbhService() == null) {
                                return;
                            }

                            UiAction uiAction = UiAction.parse("evbenex://ui/TBHRoot");
                            if (uiAction != null) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("tbh_conversation_hid", threadHid);
                                params.put("position", "push");
                                uiAction.dispatch(DalvenoMainActivity.this, params);
                            }
                        }
                    });
                } else {
                    ConversationActivity.openConversation(this, contact);
                }
            }
        }

        // The flag is removed from the intent after logging, so the same intent object does not
        // log the thumbnail click twice.
        final boolean hasThumb = intent.getBooleanExtra("dalveno.extra.notify_has_thumb", false);
        if (hasThumb) {
            intent.removeExtra("dalveno.extra.notify_has_thumb");
            Analytics.logEvent(AppContext.get(), "ae_thum_notify_click");
        }

        // Channel threads reached by a missed-call intent log a subscription event with the
        // number, the item uuid and the mime type.
        if (AccountUtils.isChannelThread(contact)) {
            if ("missed_call".equals(mtdId)) {
                HashMap recur = new HashMap();
                recur.put("notification_click", PhoneNumberHelper.hidToInternationalNumber(contact));
                recur.put("message_entry", intent.getStringExtra("dalveno.extra.notify_item_uuid"));
                recur.put("type_subscription", intent.getStringExtra("dalveno.extra.notify_item_mime_type"));
                Analytics.logEventWithMap(AppContext.get(), "subscriptionEvent", recur);
            }
        }

    }

    /**
     * Opens a call or a message thread from a system contact row. The thread and mime type come
     * from intent extras, and the friend check runs in a TaskCallback. A call mime type starts the
     * call directly; a message mime type opens the conversation with the keyboard shown, on a
     * posted Runnable. Non-friends get the snackbar.
     */
    private void handleContactMimeType(Intent intent) {
        final String threadHid = intent.getStringExtra("dalveno.extra.data.contact.mimetype.thread");
        final String mimeType = intent.getStringExtra("dalveno.extra.data.contact.mimetype");

        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                final ContactManager contactManager = UserDataManager.getContactManager();

                if (contactManager != null && contactManager.isFriend(threadHid)) {
                    if (isFinishing()) {
                        return;
                    }

                    if ("vnd.android.cursor.item/vnd.ai.evroza.videochat.call".equals(mimeType)) {
                        CallHelper.startCall(DalvenoMainActivity.this, threadHid);
                    } else if ("vnd.android.cursor.item/vnd.ai.evroza.videochat.message".equals(mimeType)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }

                                if ("vnd.android.cursor.item/vnd.ai.evroza.videochat.message".equals(mimeType)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("extra_action_show_keyboard", true);
                                    ConversationActivity.openConversationWithBundle(DalvenoMainActivity.this, threadHid, bundle);
                                }
                            }
                        });
                    }


                } else {
                    SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.b71, -1);

                }
            }
        });

    }

    /**
     * Routes the new intent as onCreate does, then clears notifications and, while connected,
     * tries to recover a call session in background tasks.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                clearNotifications();
            }
        });
        if (isConnected()) {
            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    recoverCallSession();
                }
            });
        }
    }

    /**
     * Built once on the first callback and reused, so remove() can cancel the pending instance.
     */
    private Runnable unreadRefreshRunnable = null;

    /**
     * Debounces store updates: each callback cancels the pending recount and posts a new one after
     * 300 ms, so a burst of updates yields one recount. The progress value is not used; the
     * recount reads every number from the stores. Nothing is scheduled without a tab controller.
     */
    @Override
    public void onProgressChanged(int progress) {
        if (unreadRefreshRunnable == null) {
            unreadRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new TaskCallback() {
                        @Override
                        public void run() {
                            ContactManager contactManager = UserDataManager.getContactManager();
                            MessageStore storeService = UserDataManager.getMessageStore();
                            if (contactManager != null && storeService != null) {
                                // The message badge starts from the total unread count and
                                // subtracts system threads, pinned contacts, numbers accepted by
                                // isNumber801 and channel threads. Threads without a contact entry
                                // are subtracted only when they are system threads. Example: 10
                                // unread, with 2 in a system thread and 3 in a pinned chat, gives
                                // 5.
                                int unreadCount = storeService.getUnreadCount((String[]) null);
                                FileLogger.info("Main update unread count : " + unreadCount);

                                String[] messageThreads = storeService.getUnreadThreads((String[]) null);

                                if (messageThreads != null && messageThreads.length > 0) {
                                    for(String threadHid : messageThreads) {
                                        if (!TextUtils.isEmpty(threadHid)) {
                                            if (AccountUtils.isSystemThread(threadHid)) {
                                                unreadCount -= storeService.getThreadUnreadCount(threadHid);
                                                continue;
                                            }
                                            ContactEntry contactEntry = contactManager.getContact(threadHid);
                                            if (contactEntry != null) {
                                                if (contactEntry.pinned) {
                                                    unreadCount -= storeService.getThreadUnreadCount(threadHid);
                                                } else if (PhoneNumberHelper.isNumber801(threadHid)) {
                                                    unreadCount -= storeService.getThreadUnreadCount(threadHid);
                                                }

                                                if (AccountUtils.isChannelThread(threadHid)) {
                                                    unreadCount -= storeService.getThreadUnreadCount(threadHid);
                                                }

                                            }
                                        }

                                    }
                                }

                                // Posts to the tabs only when the value changed since the last
                                // push, so identical recounts cause no view work.
                                if (unreadMessageBadge == null ||
                                        unreadMessageBadge.intValue() != unreadCount) {
                                    unreadMessageBadge = unreadCount;

                                    FileLogger.info("Main update unread final count : " + unreadCount);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pageManager != null) {
                                                // The message count goes to sub-index 0 only when
                                                // the 'evbenex' tab holds a
                                                // MainConversationFragment.
                                                BaseMainFragment mainFragment = pageManager.getFragment("evbenex");
                                                if (mainFragment != null && mainFragment instanceof MainConversationFragment) {
                                                    ((MainConversationFragment) mainFragment).setTabNumber(0,
                                                            unreadMessageBadge.intValue());
                                                }
                                            }
                                        }
                                    });
                                }

                                // Unread calls go to sub-index 1 of the calls tab fragment.
                                int unreadCallCount = storeService.getUnreadCallCount();
                                if (unreadCallBadge == null ||
                                        unreadCallBadge.intValue() != unreadCallCount) {
                                    unreadCallBadge = unreadCallCount;
                                    FileLogger.info("Main update unread call final count : " + unreadCallCount);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pageManager != null) {
                                                BaseMainFragment mainFragment = pageManager.getFragment("calls");
                                                if (mainFragment != null && mainFragment instanceof CallListFragment) {
                                                    ((CallListFragment) mainFragment).setTabNumber(1,
                                                            unreadCallBadge.intValue());
                                                }
                                            }
                                        }
                                    });
                                }

                                // The recommend-and-request group size is pushed to sub-index 2 on
                                // both the conversation fragment and the calls fragment.
                                int newContactsCount = contactManager.getGroupCount("contact.group.name.recommend_and_request");
                                if (unreadContactBadge == null ||
                                        unreadContactBadge.intValue() != newContactsCount) {
                                    unreadContactBadge = newContactsCount;

                                    FileLogger.info("[wq]Main update unread contacts final count : " + newContactsCount);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pageManager != null) {
                                                BaseMainFragment mainFragment = pageManager.getFragment("evbenex");
                                                if (mainFragment != null && mainFragment instanceof MainConversationFragment) {
                                                    ((MainConversationFragment) mainFragment).setTabNumber(2,
                                                            unreadContactBadge.intValue());
                                                }

                                                BaseMainFragment baseMainFragment = pageManager.getFragment("calls");
                                                if (baseMainFragment != null && baseMainFragment instanceof CallListFragment) {
                                                    ((CallListFragment) baseMainFragment).setTabNumber(2,
                                                            unreadContactBadge.intValue());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            };
        }

        if (pageManager != null) {
            mainHandler.remove(unreadRefreshRunnable);
            mainHandler.postDelayed(unreadRefreshRunnable, 300L);
        }
    }

    /**
     * Marks the activity foreground. A TaskCallback then clears notifications unless PackageHelper
     * says to keep them, reports the app start when the events binder answers, and runs the
     * recommend page check. A live call activity is brought back to the front with recovery
     * extras; otherwise recoverCallSession decides whether one should be reopened.
     */
    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;

        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                if (!PackageHelper.shouldKeepNotifications()) {
                    clearNotifications();
                }

                try {
                    CallReporter callReporter = CallReporter.CallReporterFactory.asInterface(ServiceInteractor.getBinder("dalveno.events"));
                    if (callReporter != null) {
                        if (callReporter.asBinder().pingBinder()) {
                            callReporter.reportAppStart();
                        }
                    }
                } catch (Throwable e) {
                    FileLogger.info("unable to report app start");
                }

                triggerRecommendPage();
            }
        });

        // The call activity's own intent is reused and started again with CLEAR_TOP and
        // BROUGHT_TO_FRONT, tagged with the same recovery extras that recoverCallSession sets.
        DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();
        if (callActivity != null && !callActivity.isFinishing()) {
            Intent i = callActivity.getIntent();
            i.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
            i.putExtra("intent.extra.speed_type", "sTCallRecover");
            i.putExtra("intent.extra.open.interface.again.in.call", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(i);
        } else {
            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    recoverCallSession();
                }
            });
        }

    }

    /**
     * Two modes from AppSettings. Start mode shows the page when in the foreground with visible
     * recommendations and no invite dialog. Empty mode also needs emptyContacts and no permission
     * page, and records hasRecommendData. Showing clears show-recommend and the guide-pending
     * flag. Called from onStart, refreshContacts and the recommend-state broadcast.
     */
    private void triggerRecommendPage() {
        final AppSettings settings = UserDataManager.getSettings();
        FileLogger.info("sss trigger recommend page");
        if (settings != null) {
            if (settings.isRecommendOnStartEnabled()) {
                List<RecommendEntry> entries = UserDataManager.getRecommendManager().getVisibleRecommends();
                if (foreground && entries.size() > 0 && !becomeFriendsDialogShowing) {
                    settings.setShowRecommend(false);
                    settings.setRecommendGuidePending(false);
                    showRecommendPage();
                }
            } else if (settings.isRecommendOnEmptyEnabled()) {
                hasRecommendData = UserDataManager.getRecommendManager().getVisibleRecommends().size() > 0;
                FileLogger.info("sss mEmptyContacts:" + emptyContacts + ", mHasShowPermissionCheckPage: "
                        + permissionPageShown+"，mHasRecommendData："+hasRecommendData);
                if (foreground && !permissionPageShown && hasRecommendData && emptyContacts && !becomeFriendsDialogShowing) {
                    settings.setRecommendGuidePending(false);
                    settings.setShowRecommend(false);
                    showRecommendPage();
                }
            }
        }
    }

    /**
     * Resumes the tab controller, catches up after a back press, shows deferred or fresh invite
     * dialogs, refreshes contacts at most every five minutes while connected, may retry invite
     * handling, and schedules the weather and battery checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed3 = true;
        if (pageManager != null) {
            pageManager.onResume();
        }
        final long now = System.currentTimeMillis();
        if (DebugFlags.enabled) {
            FileLogger.info("[rocket] main on resume !");
        }
        // Consumed once per back press. Example: login last checked at 10:00 and a resume at 10:20
        // is over 15 minutes, so the silent-login bootstrap runs again and the stamp moves to
        // 10:20.
        if (movedToBack) {
            movedToBack = false;
            scheduleCallTabSwitch();
            mainHandler.post(new TaskCallback() {
                @Override
                public void run() {
                    if (pageManager != null) {
                        pageManager.onHostShow();
                    }

                    if (now - lastLoginCheck > 900000) {
                        lastLoginCheck = now;
                        performSilentLogin();
                    }
                }
            });
        }

        // Refresh recommend data interval, 15 min
        mainHandler.post(new TaskCallback() {
            @Override
            public void run() {
                // Compares with the resume time captured above, so a task that runs late still
                // measures from when the resume happened.
                if (now - lastRecommendCheck > 900000) {
                    lastRecommendCheck = now;
                }
            }
        });

        ResumeTracker.track(this);

        if (DebugFlags.enabled) {
            FileLogger.info("sss mNeedShowBecomeFriendsDialog:" + needShowBecomeFriendsDialog + ", mFriendsHid:" + friendsHid
                    + ", mHasShowBecomeFriendsDialog:" + becomeFriendsDialogShowing+",mHasShowRecommendPage:"+recommendPageShown);
        }

        // 如果触发了推荐页，就不再显示成为好友的Dialog
        if(needShowBecomeFriendsDialog && !recommendPageShown && !TextUtils.isEmpty(friendsHid)){
            // Shows the invite menu that onLinkReady held back while the recommend page was up; it
            // is marked showing first, so triggerRecommendPage holds back while it is on screen.
            needShowBecomeFriendsDialog = false;
            becomeFriendsDialogShowing = true;
            friendsDialog = DialogHelper.showInviteMenu(this, friendsHid, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    becomeFriendsDialogShowing = false;
                }
            });
        }

        // When a dynamic link yields a hid, the invite menu opens right away unless the recommend
        // page is up, in which case the hid is saved for the next resume.
        DynamicLinkHelper.fetchDynamicLink(this, new DynamicLinkHelper.LinkListener() {
            @Override
            public void onLinkReady(String s) {
                if (isFinishing()) return;
                if (recommendPageShown) {
                    needShowBecomeFriendsDialog = true;
                    friendsHid = s;
                    return;
                }
                becomeFriendsDialogShowing = true;
                friendsDialog = DialogHelper.showInviteMenu(DalvenoMainActivity.this, s, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        becomeFriendsDialogShowing = false;
                    }
                });
            }
        });

        // Cleared after the deferred-dialog check and the link callback setup, so the recommend
        // page can appear again after this resume.
        if (recommendPageShown) {
            recommendPageShown = false;
        }


        // Contact refresh on resume runs at most once per five minutes of elapsed time, only while
        // connected, and is skipped while the permission check is pending. Wi-Fi gets a full
        // refresh and other networks a partial one; a missing contact manager finishes the
        // activity.
        if (NetworkMonitor.isConnected()) {
            final long now2 = SystemClock.elapsedRealtime();
            if (lastRefreshTime + 5 * 60 * 1000 < now2) {
                lastRefreshTime = now2;

                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.info("refresh contacts state on resume");
                        // Runs on its own PriorityThread, outside the handler queue.
                        if (!UserDataManager.getAppPreferences().isContactPermissionCheckPending()) {
                            ContactManager contactManager = UserDataManager.getContactManager();
                            if (contactManager != null) {
                                boolean wifi = NetworkMonitor.isWifi();
                                if (wifi) {
                                    contactManager.refreshAll();
                                } else {
                                    contactManager.refreshPartial();
                                }

                            } else {
                                finish();
                            }
                        }
                    }
                }).start();
            }
        }

        // Re-runs invite handling on the activity's current intent; extras already consumed are
        // empty strings by now, so a handled invite is not repeated.
        if (pendingResume != null && !pendingResume.booleanValue()) {
            handleInvite(getIntent(), true, true);
        }

        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                WeatherManager weatherManager = UserDataManager.getWeatherManager();
                if (weatherManager != null) {
                    weatherManager.refresh();
                }

                // On Marshmallow and later, four seconds after resume, the battery prompt may
                // show. It needs the app not to be exempt from battery optimization, and an unread
                // thread other than the service account holding a type-4 message per
                // hasMissedCall. It shows at most once every 7 days (604,800,000 ms).
                if (DeviceInfo.isMarshmallowOrLater()) {
                    ThreadDispatcher.runInBackgroundDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final Context context = AppContext.get();
                            boolean isIgnoringBatteryOptimizations = false;

                            if (DeviceInfo.isMarshmallowOrLater()) {
                                isIgnoringBatteryOptimizations = ((PowerManager)
                                        context.getSystemService(Context.POWER_SERVICE))
                                        .isIgnoringBatteryOptimizations(context.getPackageName());
                            }

                            if (!isIgnoringBatteryOptimizations) {
                                MessageStore storeService = UserDataManager.getMessageStore();
                                if (storeService != null) {
                                    String[] mtds = storeService.getUnreadThreads((String[]) null);
                                    int index = ContactHelper.indexOfString(mtds, AccountUtils.getServiceHid());
                                    String[] filtered = ContactHelper.removeStringAt(mtds, index);

                                    if (hasMissedCall(storeService, filtered)) {
                                        long lastPrompt = UserDataManager.getAppPreferences().getLastBatteryPromptTime();
                                        if (System.currentTimeMillis() - lastPrompt > 7 * 24 * 60 * 60 * 1000L) {
                                            UserDataManager.getAppPreferences().setLastBatteryPromptTime(System.currentTimeMillis());
                                            PermissionChecker3.showBatteryOptimizationPrompt(DalvenoMainActivity.this, 1);
                                        }
                                    }
                                }
                            }
                        }
                    }, 4000);
                }

            }
        });

        if (DebugFlags.enabled) {
            FileLogger.info("[rocket] main on resume === end === : " + (System.currentTimeMillis() - now));
        }
    }

    /**
     * For each thread with n unread messages, inspects up to n entries. It starts from the last
     * message, then looks up each next one by the previous entry's recipientHid. It returns true
     * at the first type-4 entry and stops following a thread once a lookup yields null.
     */
    boolean hasMissedCall(MessageStore storeService, String[] mtds) {
        if (mtds != null && mtds.length > 0) {
            for(String mtdId : mtds) {
                int count = storeService.getThreadUnreadCount(mtdId);
                if (count > 0) {
                    MessageEntry entry = null;
                    for(int i = 0 ; i < count ; i++) {
                        if (i == 0) {
                            entry = storeService.getMessage(storeService.getLastMessageId(mtdId));
                            if (entry != null && entry.type == 4) {
                                return true;
                            }
                        } else {
                            if (entry != null) {
                                entry = storeService.getMessage(entry.recipientHid);
                                if (entry != null && entry.type == 4) {
                                    return true;
                                }
                            }

                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Pauses the tab controller. permissionPageShown is cleared on every pause, so it only holds
     * back the recommend page until this activity next pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed3 = false;
        if (pageManager != null) {
            pageManager.onPause();
        }
        if (permissionPageShown) {
            permissionPageShown = false;
        }
    }

    /**
     * foreground turns false here, so recommend pages stay back until the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        foreground = false;
    }

    /**
     * Cancels every pending task on the runner, so queued work does not run against a finishing
     * activity.
     */
    @Override
    public void finish() {
        super.finish();
        mainHandler.cancelAll();
    }

    /**
     * Tears down in order: the tab controller, the broadcast listener and system receiver, and the
     * store listener removal, posted as a CleanupTask before the runner is released. Then the
     * static instance when it is still this one, the presenter's received files, and every dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pageManager != null) {
            pageManager.onDestroy();
        }

        pageManager = null;

        BroadcastHelper.unregister(broadcastListener);
        if (closeDialogReceiver != null) {
            unregisterReceiver(closeDialogReceiver);
        }
        mainHandler.post(new CleanupTask() {
            @Override
            public void run() {
                MessageStore storeService = UserDataManager.getMessageStore();
                if (storeService != null) {
                    storeService.removeProgressListener(DalvenoMainActivity.this);
                }
            }
        });
        if (mainHandler != null) {
            mainHandler.release();
        }
        if (instance != null && instance.get() == this) {
            instance = null;
        }

        if (presenter != null) {
            presenter.cleanupReceivedFiles();
        }

        presenter = null;
        broadcastListener = null;
        InviteDialogManager.getInstance().dismissAll();
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        DialogUtils.dismissDialog(tipDialog);
        tipDialog = null;
        DialogUtils.dismissDialog(friendsDialog);
        friendsDialog = null;
    }

    // =======================================================================
    // event
    // =======================================================================

    private BroadcastHelper.IntentListener broadcastListener = new BroadcastHelper.IntentListener() {
        // Maps each registered action. Update-hint changes refresh the 'me' dot, and the
        // switch-contact event selects sub-index 2. Recommend-state changes rerun the recommend
        // page check, and tab-order config changes or notifications store a new order.
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (TextUtils.equals("dalveno.appUpdate.hint_state_changed", action)) {
                refreshUpdateHint();
            } else if ("action.has_new_pkg_changed".equals(action)) {
                refreshUpdateHint();
            } else if ("yc.event_tryTo_switch_contact_tab".equals(action)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (pageManager != null) {
                            pageManager.selectTabWithArg("evbenex", 2);
                        }
                    }
                });
            } else if ("action.user_recommend.state_CHANGED".equals(action)) {
                FileLogger.info("sss got recommend state change action");
                mainHandler.post(new TaskCallback() {
                    @Override
                    public void run() {
                        triggerRecommendPage();
                    }
                });
            } else if ("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED".equals(action)
                    || "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED".equals(action)) {
                // Rule changes and removals only matter for the 'yc_main_tab_order' config.
                String configName = intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME");
                if ("yc_main_tab_order".equals(configName)) {
                    updateMainTabOrder();
                }
            } else if ("EVENT_SOURCE_MAIN_ORDER_CHANGE_NOTIFY".equals(action)) {
                FileLogger.info("mainTab EVENT_SOURCE_MAIN_ORDER_CHANGE_NOTIFY");
                updateMainTabOrder();
            }
        }
    };

    /**
     * Reflects onStart and onStop, not whether the activity is resumed.
     */
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Returns the live main activity from the weak reference, or null when none was created, the
     * last one was destroyed, or it was collected.
     */
    public static DalvenoMainActivity openCallActivity() {
        return instance == null ? null : instance.get();
    }

    /**
     * True only when the 'evbenex' fragment exists and sits on sub-index 2; the cast expects that
     * tab to hold an EvbeNexFragment.
     */
    public boolean isContactTabSelected() {
        if (pageManager == null) {
            return false;
        }

        EvbeNexFragment fragment = (EvbeNexFragment) pageManager.getFragment("evbenex");
        if (fragment == null) {
            return false;
        }

        return (fragment.getCurrentTabIndex() == 2);
    }

    /**
     * Must run off the UI thread. Reopens DalvenoCallActivity only if no other process crashed and
     * a valid login exists or can be restored. CallHelper must report an active session with a
     * current-contact peer, both a startup type and a call type must be known, and the call
     * manager must not be in a session. Other failure paths call clearCallRecovery; an ongoing
     * session returns without clearing.
     */
    private void recoverCallSession() {
        ThreadUtils.ensureNonUiThread();

        // A crash in another process resets the guard and the call state, then stops without
        // calling clearCallRecovery.
        if (CrashGuard.isCrashedByOtherProcess()) {
            CrashGuard.reset();
            CallManager callManager = UserDataManager.getCallManager();

            // The call process died with the call: its stored state cannot be recovered.
            if (callManager != null) {
                callManager.resetCallState();
            }
            return;
        }

        LoginEntry entry = UserDataManager.getProfileManager().getLoginEntry();
        // loginWithoutRelogin is attempted only when the entry is invalid; a missing LoginManager
        // returns without clearing anything.
        if (entry == null || !entry.isValid()) {
            LoginManager manager = LoginManager.peekInstance();
            if (manager == null) {
                return;
            }

            manager.loginWithoutRelogin();
        }

        entry = UserDataManager.getProfileManager().getLoginEntry();
        if (entry == null || !entry.isValid()) {
            clearCallRecovery();
            return;
        }

        // pendingRecovery is cleared once login succeeded, whether or not a call is reopened
        // afterwards.
        if (isPendingRecovery()) {
            setPendingRecovery(false);
        }
        boolean inStartupCall = CallHelper.ensureSessionActive();

        if (!inStartupCall) {
            clearCallRecovery();
            return;
        }

        String peerHid = CallHelper.getSessionPeer();
        boolean isContact = CallHelper.isCurrentPeer(peerHid);

        if (!isContact) {
            clearCallRecovery();
            return;
        }

        String startupType = CallHelper.getStartupExtra();

        String callType = "";

        if (TextUtils.isEmpty(startupType)) {
            clearCallRecovery();
            return;
        }

        // For the called or calling startup types, the call type comes from getCallTypeName;
        // otherwise, or if that is empty, the session's call type is used. Example: startup
        // 'intent.extra.startup.called' with an empty type name falls back to getSessionCallType.
        if ("intent.extra.startup.called".equals(startupType) ||
                "intent.extra.startup.calling".equals(startupType)) {
            callType = CallHelper.getCallTypeName();
        }

        if (TextUtils.isEmpty(callType)) {
            callType = CallHelper.getSessionCallType();
        }

        if (TextUtils.isEmpty(callType)) {
            clearCallRecovery();
            return;
        }

        String senderHid = CallHelper.getSenderHid();

        // An ongoing call session means nothing needs reopening, and the recovery data is left as
        // it is.
        boolean inCallSession = UserDataManager.getCallManager().isInCallSession();
        if (inCallSession) {
            return;
        }

        // Uses the same recovery extras and CLEAR_TOP | BROUGHT_TO_FRONT flags as the onStart
        // path; a failure to start is only logged.
        Intent dalvenoCallIntent = new Intent(this, DalvenoCallActivity.class);
        dalvenoCallIntent.putExtra("intent.extra.peer_hid", peerHid);
        dalvenoCallIntent.putExtra("intent.extra.startup_type", startupType);
        dalvenoCallIntent.putExtra("intent.extra.type", callType);
        dalvenoCallIntent.putExtra("intent.extra.sender_hid", senderHid);
        dalvenoCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        dalvenoCallIntent.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
        dalvenoCallIntent.putExtra("intent.extra.speed_type", "sTCallRecover");
        dalvenoCallIntent.putExtra("intent.extra.open.interface.again.in.call", true);
        if (DebugFlags.enabled) {
            FileLogger.info("main recovery call session intent : " + dalvenoCallIntent.toUri(0));
        }

        try {
            startActivity(dalvenoCallIntent);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("error: could not start activity: " + dalvenoCallIntent, e);
        }

    }

    /**
     * Resets call state and releases the call when a call manager exists, always clears
     * pendingRecovery, and updates the call tip bar when shouldShowCallTip allows.
     */
    void clearCallRecovery() {
        CallManager callManager = UserDataManager.getCallManager();
        if (callManager != null) {
            callManager.resetCallState();
            CallHelper.releaseCall();

        }
        setPendingRecovery(false);

        if (shouldShowCallTip()) {
            showCallStatus(null, null, -1, 1, 4, 0);
        }
    }

    /**
     * 0 to 2 select sub-indexes of the 'evbenex' tab, 3 selects 'discover', and any other index is
     * ignored.
     */
    public void switchTab(int tabIndex) {
        if (pageManager == null) {
            return;
        }

        if (tabIndex == 0) {
            pageManager.selectTabWithArg("evbenex", 0);
        } else if (tabIndex == 1) {
            pageManager.selectTabWithArg("evbenex", 1);
        } else if (tabIndex == 2) {
            pageManager.selectTabWithArg("evbenex", 2);
        } else if (tabIndex == 3) {
            pageManager.selectTab("discover");
        }
    }

    /**
     * 推荐页面
     */
    public void showRecommendPage() {
        // Presents at most once until onResume clears recommendPageShown; the flag also makes
        // onLinkReady hold back the invite dialog.
        if (recommendPageShown) {
            return;
        }

        recommendPageShown = true;
        Bundle args = new Bundle();
        args.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(this, RecommendFriendsFragment.class, args, 2);
    }

    /**
     * Registered in onCreate for the system dialog close broadcast and unregistered in onDestroy.
     */
    class CloseDialogReceiver extends BroadcastReceiver{
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        //只有点击最近任务键时才会收到这个键值
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        //点击Home键时会收到这个键值
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        /**
         * Only the Home-key reason acts, and only by finishing when the tab order changed while
         * resumed; other reasons and a missing reason are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    finishIfTabOrderChanged();
                }
            }
        }
    }

    /**
     * Returns null when the package is not installed, after logging; the caller treats null as not
     * installed.
     */
    private String getPackageVersion(Context context, String packageName) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    packageName, 8192).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.error("[wq] check the application version has occurred exception");
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Walks the dot-separated parts while they match as strings, then compares the first differing
     * part as integers and returns its sign. If one list is a prefix of the other, the longer one
     * wins: '10.2.1' against '10.2' gives 1. '10.02' against '10.2' compares 2 with 2 and gives 0.
     */
    private int compareVersion(String versionNumberString1, String vrsionNumberString2) {
        String[] tokens1 = versionNumberString1.split("\\.");
        String[] tokens2 = vrsionNumberString2.split("\\.");

        int i = 0;
        while (i < tokens1.length && i < tokens2.length && tokens1[i].equals(tokens2[i])) {
            i += 1;
        }
        if (i < tokens1.length && i < tokens2.length) {
            try {
                return Integer.signum(Integer.valueOf(tokens1[i]).compareTo(Integer.valueOf(tokens2[i])));
            } catch (NumberFormatException numberFormatException) {
                FileLogger.info("[wq] an error occurred comparing the version number of google play services to 10.2");
                // A non-numeric differing part among the first three is rethrown. Deeper ones
                // compare as strings, whose result can lie outside -1..1.
                if (i < 3) {
                    throw numberFormatException;
                } else {
                    return tokens1[i].compareTo(tokens2[i]);
                }
            }
        } else {
            return Integer.signum(tokens1.length - tokens2.length);
        }
    }


    /**
     * Returns at once for an empty peer. Otherwise, on a background thread, it skips a finishing
     * activity, checks call readiness for the caller and starts the call.
     */
    public void startCallBack(Activity callerActivity, String peerHid) {
        if (TextUtils.isEmpty(peerHid)) {
            return;
        }

        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (!CallReadiness.checkCallReady(callerActivity)) {
                    return;
                }

                CallHelper.startCall(callerActivity, peerHid);
            }

        });
    }

}
