/*
 * Shared base for the app's activities. It tracks the resumed page, shows an in-call tip bar with
 * a matching status-bar color while a call is active, and reacts to call-state events with
 * dialogs, logout and closing pages. Lifecycle callbacks drive it: onCreate saves the default
 * status-bar color and registers the page with WeakListManager, onPostCreate subscribes
 * callListener to the call runtime, onResume records currentPage and replays any pending launch,
 * onStop schedules appForegroundTask, and onDestroy unregisters everything. Lookups run on
 * ThreadDispatcher's background executor, and view and window changes are posted back to the main
 * thread. The tip bar and subclasses share the status-bar state through savedStatusBarColor and
 * statusBarDefaultApplied.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dalveno.cmp.YCCallTipBar;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.data.entry.ClientBindEntry;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoDialogHandlerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public abstract class BaseCallActivity extends SupportActivity
        implements CallStateListener
{
    /**
     * Weak handle to the most recently resumed page. onResume sets it, and onDestroy clears it
     * only while it still points at the page being destroyed, so an older page's destruction does
     * not erase a newer page's handle.
     */
    public static WeakReference<BaseCallActivity> currentPage;

    /**
     * True between onStart and onStop. isConnected returns it, and every tip-bar refresh pauses
     * the bar while it is false.
     */
    private boolean started = false;
    /**
     * Pending-launch state written by onMuteChanged and onCallStateChanged and replayed in
     * onResume. A positive pendingUntil routes the replay to onPeerJoined; otherwise the three
     * invite fields go to onCallInvite.
     */
    private boolean hasPendingLaunch = false;
    private long pendingTime = -1L;
    private String  pendingAccount = "";
    private String  pendingState = "";
    private long pendingUntil = -1L;

    /**
     * Holds the current invite or peer-joined dialog. onCallInvite dismisses the old one before
     * replacing it, and onDestroy dismisses whatever is held.
     */
    private ConfirmDialog callDialog;

    /**
     * Set by every setContentView overload. On devices that only support a translucent status bar,
     * debug builds use it to reject color changes made before a layout exists.
     */
    private boolean contentViewSet = false;
    /**
     * The color resetStatusBar restores. onCreate seeds it from getDefaultStatusBarColor, and
     * setStatusBarColorAndSave replaces it.
     */
    private Integer savedStatusBarColor = null;
    /**
     * While true, the tip bar owns the status-bar color: applyStatusBarColor leaves the window
     * alone but still records saved colors. For example, with the tip bar shown,
     * setStatusBarColorAndSave(X) changes nothing on screen but stores X, and resetStatusBar later
     * paints X.
     */
    private boolean statusBarDefaultApplied = false;

    /**
     * Layout view colored in place of the system status bar on devices without direct status-bar
     * color support. initStatusBar looks it up after each setContentView.
     */
    private View statusBarView;

    /**
     * Guards resumed, which isPageResumed reads and onResume and onPause write.
     */
    final Object stateLock = new Object();
    private boolean resumed = false;


    /**
     * Returns null before any page has resumed, after the resumed page is destroyed, or once the
     * referent has been collected.
     */
    public static BaseCallActivity getCurrentPage()
    {
        return currentPage != null ? currentPage.get() : null;
    }

    /**
     * Blocks repeated tip-bar clicks. It is set on the main thread at click time and cleared on
     * the main thread after openCallActivity returns or throws.
     */
    private boolean isTipExpanding = false;

    /**
     * When false, the page never subscribes callListener in onPostCreate, skips updateCallTip on
     * resume, does not pause the bar in onPause, and skips clearCallListener in onDestroy.
     */
    public boolean shouldShowCallTip() {
        //be overridden
        return true;
    }

    /**
     * Returning true stops onPause from writing the page alive time to the global config.
     */
    protected boolean shouldSkipAliveTime() {
        return false;
    }

    /**
     * Returning false makes updateCallTipBar, applyDefaultStatusBar and resetStatusBar return at
     * once. The contact-based refresh path also checks it before showing the bar.
     */
    protected boolean canShowTip() {
        return true;
    }

    /**
     * Defaults to no bar, so every show, hide, pause, resume and click-listener step does nothing
     * unless a subclass returns a bar.
     */
    protected YCCallTipBar getCallTipBar() {
        return null;
    }

    /**
     * Key for the SessionTracker session started in onStart and the page timer started in onResume
     * and ended in onPause.
     */
    protected abstract String getPageName();

    /**
     * Subscribed to the call runtime in initCallTip and unsubscribed and nulled in
     * clearCallListener. Periodic session updates refresh the bar through updateTipBarWithContact,
     * and state changes go through showCallStatus. Session-ended events do nothing.
     */
    private CallStatsReporter.CallStatusListener callListener = new CallStatsReporter.CallStatusListener() {
        @Override
        public void onSessionUpdated(final String aid,
                                     String type, final long duration,
                                     long startTime, long chargeAmount,
                                     int tailCount, float qualityRating) {
            updateTipBarWithContact(aid, type, duration, startTime, chargeAmount, tailCount, qualityRating);
        }

        @Override
        public void onSessionEnded(String aid) {
        }

        @Override
        public void onAudioLevels(String appId, String aid, long timestamp, double[] audioLevels) {
            onDoubleValueEvent(appId, aid, timestamp, audioLevels);
        }

        @Override
        public void onSessionChanged(final String aid, String appId, int ttype,
                                     int newState,
                                     int prevState,
                                     int userEndResult) {
            showCallStatus(aid, appId, ttype, newState, prevState, userEndResult);
        }
    };
    /**
     * Runs on the background executor from scheduleRequestCheck on each resume of pages other than
     * the call and splash pages. A missing runtime, a missing bind entry or any exception while
     * loading it ends the check silently.
     */
    private Runnable requestCheckTask =new Runnable() {
        @Override
        public void run() {

            CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
            if (pRuntime == null) {
                return;
            }
            ClientBindEntry pBind = null;
            try {
                pBind = pRuntime.loadClientBind();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (pBind == null) {
                return;
            }
            // Opens the bind page only for a "Request" entry whose page was never entered, and only
            // while the call UI may be shown. The fragment is presented on the main thread.
            if ("Request".equals(pBind.action) && pBind.enterFragmentTimes == 0 && CallStatsReporter.shouldShowCallUi()) {
                ThreadDispatcher.postToMain(openContainerTask);
            }
        }
    };
    /**
     * Runs on the main thread. It presents ClientBindFragment with an animation over the activity
     * that DalvenoMainActivity.openCallActivity() returns.
     */
    private Runnable openContainerTask = new Runnable() {
        @Override
        public void run() {
            Bundle fragArgs = new Bundle();
            fragArgs.putInt("present_flags", 2);
            DalvenoContainerActivity.presentFragmentWithAnim(DalvenoMainActivity.openCallActivity(), ClientBindFragment.class, fragArgs, 2);
        }
    };


    /**
     * Only aid and newState reach the tip bar, and the duration is always 0. For example,
     * openCallActivity passes newState 1, which falls into updateCallTipBar's hide branch.
     */
    public void showCallStatus(String aid, String appId, int ttype, final int newState, int prevState, int endResult) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                updateCallTipBar(aid, newState, 0);
            }
        });
    }

    /**
     * A single static instance shared by all pages. onStop posts it 2000 ms ahead and onStart
     * removes it, so it runs only when no page has started within two seconds of a stop.
     * appStartReported lives on this one instance.
     */
    static Runnable appForegroundTask = new Runnable() {
        boolean appStartReported = false;

        public void run()
        {
            // Defaults to true, so if the foreground check throws, the task treats the app as
            // foreground and does nothing.
            boolean isAppForeground = true;
            try {
                isAppForeground = ScreenUtils.isAppForeground();
            } catch (Exception e) {
            }
            FileLogger.info("EvbeNex is foreground: " + isAppForeground);

            if (!isAppForeground)
            {
                // The reports run on the background executor. trimMemory and the keep-alive start
                // below run directly on the internal handler's thread.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!appStartReported) {
                            ContactManager pContactManager = UserDataManager.getContactManager();
                            if (pContactManager == null) {
                                return;
                            }
                            Set<String> mainList = pContactManager.getGroupMembers("contact.group.name.main_contact");
                            Set<String> groups = pContactManager.getGroupMembers("contact.group.name.groups");
                            // A missing group counts as 0 members.
                            int mainSize = mainList == null ? 0 : mainList.size();
                            int groupSize = groups == null ? 0 : groups.size();
                            int groupEvbeNex = 0;
                            if (groups != null) {
                                for (String group : groups) {
                                    if (TextUtils.isEmpty(group)) {
                                        continue;
                                    }
                                    // Groups matching isNumber803 move from groupSize into
                                    // groupEvbeNex. Empty entries are skipped but stay in
                                    // groupSize. For example, groups {"", g1, g2} with only g2
                                    // matching give groupSize 2 and groupEvbeNex 1.
                                    if (PhoneNumberHelper.isNumber803(group)) {
                                        ++groupEvbeNex;
                                        --groupSize;
                                    }
                                }
                            }

                            // The app-start report is sent only when the binder is found and
                            // alive. appStartReported becomes true whenever this block finishes
                            // without throwing, even if the service was unreachable, so later
                            // background transitions skip it.
                            try {
                                CallReporter eventService = CallReporter.Stub.asInterface(BinderLookup.getBinder("dalveno.events"));
                                if ((eventService != null) && eventService.asBinder().pingBinder()) {
                                    eventService.reportAppStart(mainSize, groupSize, groupEvbeNex);
                                }
                                appStartReported = true;
                            } catch (Throwable e) {
                                FileLogger.info("unable to report app start");
                            }
                        }

                        // Unlike the app-start report, reportAppActive is attempted every time the
                        // app is found in the background.
                        try {
                            CallReporter eventService = CallReporter.Stub.asInterface(BinderLookup.getBinder("dalveno.events"));
                            if ((eventService != null) && eventService.asBinder().pingBinder()) {
                                eventService.reportAppActive();
                            }
                        } catch (Throwable e) {
                            FileLogger.info("unable to report app start");
                        }

                        // With no profile manager or login entry, logLoginPause receives a null
                        // entry, a rid of 0 and an empty hid.
                        long userRid = 0;
                        String userHid = "";
                        UserProfileManager pProfileManager = UserDataManager.getProfileManager();
                        LoginEntry pEntry = null;
                        if (pProfileManager != null) {
                            pEntry = pProfileManager.getLoginEntry();
                            if (pEntry != null) {
                                userRid = pEntry.rid;
                                userHid = pEntry.hid;
                            }
                        }
                        Analytics.logLoginPause(pEntry, userRid, userHid);

                        // Pending sticker reports are flushed only for a logged-in entry, using
                        // that entry's server time.
                        if ((pEntry != null) && pEntry.isLoggedIn()) {
                            UserDataManager.getStickerManager().reportPending(pEntry.getServerTime());
                        }
                    }
                });
                UserDataManager.trimMemory();
                Context context = AppContext.get();
                Intent intent = new Intent(context, DalvenoUiService.class);
                intent.setAction("dalveno.actions.ACTION_KEEP_ALIVE");
                // If startServiceSafely reports failure on Android O or later, the same keep-alive
                // action is enqueued on the JobIntentService. On older releases a failure is not
                // retried.
                boolean f = ServiceStarter.startServiceSafely(context, intent);
                if (!f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    FileLogger.info("[startService] failed, try JobIntentService");
                    Intent intent2 = new Intent(context, DalvenoUiJobIntentService.class);
                    intent2.setAction("dalveno.actions.ACTION_KEEP_ALIVE");
                    DalvenoUiJobIntentService.enqueueWork(context, intent2);
                }
            }
        }
    };


    /**
     * State 4 shows the formatted call duration, state 3 uses R.string.b03, and every other state
     * uses R.string.b04, each formatted with peerName. updateCallTipBar passes an empty peerName
     * for state 3, so that text is formatted with an empty name.
     */
    private String buildTipText(int newState, long duration, String peerName, String peerAid) {
        String timeShow = "";
        if (newState == 4) {
            timeShow = FormatUtils.formatCallDuration(getApplicationContext(), duration);
        } else {
            if (newState == 3) {
                timeShow = getResources().getString(R.string.b03, peerName);
            } else {
                timeShow = getResources().getString(R.string.b04, peerName);
            }
        }
        return timeShow;
    }

    /**
     * Must run off the UI thread, which checkNonUiThread enforces. Texts and audio flags are
     * gathered here and applied to the bar on the main thread. States 2, 3 and 4 show the bar, and
     * any other state hides it and restores the status bar. Traced: state 2 gives an empty title
     * and b04 text with the name; state 3 gives the name as title and b03 text with an empty name;
     * state 4 gives the name and the duration.
     */
    private void updateCallTipBar(final String aid, final int newState, final long duration) {
        ThreadChecker.checkNonUiThread();

        if (!canShowTip()) {
            return;
        }

        if (newState == 4 || newState == 2 || newState == 3) {
            ContactEntry contact = UserDataManager.getContactManager().getContact(aid);
            final String peerName = CallNotifier.resolveDisplayName(ContactHelper.maskContactName(aid, contact));
            final String timeShow = buildTipText(newState, duration, newState == 3 ? "" : peerName, aid);
            String peerName_final = newState == 2 ? "" : peerName;
            CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
            // A missing runtime reports every audio flag as false.
            boolean handsfree = pRuntime == null ? false : pRuntime.isHandsfree();
            boolean mute = pRuntime == null ? false : pRuntime.isMute();
            boolean bluetooth = pRuntime == null ? false : pRuntime.isBluetooth();
            boolean crdHeadset = pRuntime == null ? false : pRuntime.isCrdHeadset();
            // Final copies let the main-thread runnable capture values read on the background
            // thread.
            final String titleShow = peerName_final;
            final boolean muteFinal = mute;
            final boolean handsfreeFinal = handsfree;
            final boolean bluetoothFinal = bluetooth;
            final boolean crdHeadsetFinal = crdHeadset;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable may run after the page began finishing, so it stops here
                    // instead of touching the bar.
                    if (BaseCallActivity.this.isFinishing()) {
                        return;
                    }
                    YCCallTipBar bar = getCallTipBar();
                    if (bar == null) {
                        return;
                    }
                    bar.show();
                    // Applying the tip color sets statusBarDefaultApplied, so subclass color
                    // changes made while the bar is visible are saved and not painted.
                    applyDefaultStatusBar();
                    bar.setTexts(titleShow, timeShow);
                    bar.setMute(muteFinal);
                    bar.setAudioState(handsfreeFinal, bluetoothFinal, crdHeadsetFinal);
                    // A page that is not between onStart and onStop shows the bar in its paused
                    // form.
                    if (!isConnected()) {
                        bar.pause();
                    }
                }
            });
        } else {
            // The hide path has no isFinishing check, so it also runs for a finishing page.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    YCCallTipBar bar = getCallTipBar();
                    if (bar == null) {
                        return;
                    }
                    bar.hide();
                    resetStatusBar();
                }
            });
        }
    }


    /**
     * Only aid and duration are used; the other session values are ignored. The title uses
     * R.string.tj when PhoneNumberHelper.isNumber801 matches aid and R.string.b06 otherwise. A
     * negative duration is clamped, so -5 is formatted as 0. Unlike updateCallTipBar, canShowTip
     * is checked on the main thread and the status-bar color is applied after the texts.
     */
    private void updateTipBarWithContact(final String aid, String ignoredInfo, final long duration, long ignoredTime, long ignoredQuality, int ignoredState, float ignoredAt) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry contact = UserDataManager.getContactManager().getContact(aid);
                final String peerName = CallNotifier.resolveDisplayName(ContactHelper.maskContactName(aid, contact));
                final String titleShow = PhoneNumberHelper.isNumber801(aid) ? getString(R.string.tj, peerName) : getString(R.string.b06, peerName);
                long duration1 = duration > 0 ? duration : 0;
                final String timeShow = FormatUtils.formatCallDurationLong(getApplicationContext(), duration1);
                CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
                boolean handsfree = pRuntime == null ? false : pRuntime.isHandsfree();
                boolean mute = pRuntime == null ? false : pRuntime.isMute();
                boolean bluetooth = pRuntime == null ? false : pRuntime.isBluetooth();
                boolean crdHeadset = pRuntime == null ? false : pRuntime.isCrdHeadset();
                final boolean muteFinal = mute;
                final boolean handsfreeFinal = handsfree;
                final boolean bluetoothFinal = bluetooth;
                final boolean crdHeadsetFinal = crdHeadset;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseCallActivity.this.isFinishing()) {
                            return;
                        }
                        YCCallTipBar bar = getCallTipBar();
                        if (bar == null || !canShowTip()) {
                            return;
                        }
                        bar.show();
                        bar.setTexts(titleShow, timeShow);
                        bar.setMute(muteFinal);
                        bar.setAudioState(handsfreeFinal, bluetoothFinal, crdHeadsetFinal);
                        if (!isConnected()) {
                            bar.pause();
                        }
                        applyDefaultStatusBar();
                    }
                });
            }
        });
    }


    protected String getSessionTag()
    {
        return sessionTag;
    }

    /**
     * Tag given by the subclass constructor and passed to the analytics page start in onResume and
     * page end in onPause.
     */
    private final String sessionTag;

    public BaseCallActivity(String tag)
    {
        super();
        sessionTag = tag;
    }

    /**
     * Exceptions from the superclass's back handling are logged and swallowed, so a failing back
     * press leaves the page as it was.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        }catch (Exception e){
            FileLogger.errorWithThrowable("failed to process back pressed",e);
        }
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Recorded before any content view or tip bar exists, so resetStatusBar always has a color
        // to restore, even if no subclass ever saves one.
        savedStatusBarColor = getDefaultStatusBarColor();
        statusBarDefaultApplied = false;

        SpeedTracker.getInstance().onActivityCreated(this.getClass().getSimpleName());
        // Registration lets closeRegisteredPages reach this page during logout.
        WeakListManager.getInstance().addListener(this);

        LocaleHelper.wrapContext(this);

        // The last-active-time write and the analytics create dispatch go through a binder and
        // analytics hub, so they run off the main thread.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                updateLastActiveTime();
                trackCreate(BaseCallActivity.this);
            }
        });
    }
    /**
     * Clears the window background and paints the decor view transparent. onResume runs it 500 ms
     * after resume, only when DeviceInfo.shouldClearWindowBackground is true and
     * shouldSkipStatusBar is false.
     */
    private void makeWindowTransparent() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);

            // 如果需要透明，也可以设置背景为透明色
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
    /**
     * Only the delayed transparent-window step in onResume consults this.
     */
    protected boolean shouldSkipStatusBar() {
        return false;
    }
    /**
     * Each overload makes android.R.id.content visible, inflates the layout, and then runs
     * initStatusBar, which needs the new view tree to find the status-bar view. Finally it marks
     * the content as set.
     */
    @Override
    public void setContentView(int layoutResId) {
        View contentView = findViewById(android.R.id.content);
        ViewUtils2.setVisibility(contentView, View.VISIBLE);
        super.setContentView(layoutResId);
        initStatusBar();
        contentViewSet = true;
    }

    @Override
    public void setContentView(View view) {
        View contentView = findViewById(android.R.id.content);
        ViewUtils2.setVisibility(contentView, View.VISIBLE);
        super.setContentView(view);
        initStatusBar();
        contentViewSet = true;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View contentView = findViewById(android.R.id.content);
        ViewUtils2.setVisibility(contentView, View.VISIBLE);
        super.setContentView(view, params);
        initStatusBar();
        contentViewSet = true;
    }

    /**
     * Looks up the status-bar view only on devices that support a translucent status bar and only
     * when getStatusBarViewId returns an id. Debug builds throw if the layout lacks it; otherwise
     * statusBarView stays null and color changes on those devices have no effect.
     */
    protected void initStatusBar() {
        if (DeviceInfo.supportsTranslucentStatus()) {
            Integer resId = getStatusBarViewId();
            if (resId != null) {
                statusBarView = findViewById(resId);
                if (DebugFlags.enabled && statusBarView == null) {
                    throw new IllegalArgumentException("Miss status bar inside, please setup!!!");
                }
            }
        }
    }

    /**
     * Paints the color unless the tip bar owns the status bar, and always keeps it as the color
     * resetStatusBar restores.
     */
    public void setStatusBarColorAndSave(int color) {
        applyStatusBarColor(color, true);
    }

    public void setStatusBarColorRes(int colorResId) {
        setStatusBarColorAndSave(getResources().getColor(colorResId));
    }

    /**
     * The flag must be set after painting: applyStatusBarColor skips painting while the flag is
     * true, so the tip color would never appear the other way round. Once set, the flag holds
     * until resetStatusBar.
     */
    private void applyDefaultStatusBar() {
        if (!canShowTip()) {
            return;
        }

        int color = getResources().getColor(R.color.f6);
        setStatusBarColor(color);

        statusBarDefaultApplied = true;
    }

    /**
     * Read once in onCreate to seed savedStatusBarColor.
     */
    public int getDefaultStatusBarColor() {
        int color = getResources().getColor(R.color.jd);
        return color;
    }

    public void setStatusBarColor(int color) {
        applyStatusBarColor(color, false);
    }

    /**
     * The flag is cleared before restoring because restoreStatusBarColor goes through
     * applyStatusBarColor, which would skip painting while the flag is still set.
     */
    public void resetStatusBar() {
        if (!canShowTip()) {
            return;
        }

        statusBarDefaultApplied = false;

        if (savedStatusBarColor != null) {
            restoreStatusBarColor(savedStatusBarColor);
        }
    }

    public void restoreStatusBarColor(int color) {
        applyStatusBarColor(color, false);
    }

    /**
     * Paints through the window API where DeviceInfo.supportsStatusBarColor allows it, clearing
     * translucent status first. Otherwise, on translucent-only devices, it colors statusBarView.
     * Saving happens even when painting is skipped because the tip bar owns the color.
     */
    private void applyStatusBarColor(int color, boolean save) {
        if (!statusBarDefaultApplied) {
            if (DeviceInfo.supportsStatusBarColor()) {
                Window window = getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(color);
                }
            } else if (DeviceInfo.supportsTranslucentStatus()) {
                // On this path statusBarView exists only after setContentView, so debug builds
                // fail fast on early calls.
                if (DebugFlags.enabled && !contentViewSet) {
                    throw new RuntimeException("Status bar color must be after setContentView.");
                }

                if (statusBarView != null) {
                    statusBarView.setBackgroundColor(color);
                }
            }
        }

        if (save) {
            savedStatusBarColor = color;
        }
    }

    /**
     * Subclasses may override this. A null id makes initStatusBar skip the lookup, which leaves
     * statusBarView null.
     */
    protected Integer getStatusBarViewId() {
        if (DeviceInfo.supportsTranslucentStatus()) {
            return R.id.b0w;
        }
        return null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Init call tip
        if (shouldShowCallTip()) {
            // Runs after onCreate, so the subclass's layout and tip bar already exist when the
            // subscription starts.
            initCallTip();
        }
    }

    /**
     * Runs on the background executor and needs both the runtime and a non-null callListener. If a
     * session exists and the startup code is 2, 3 or 4, the code is written into session.state and
     * the bar is refreshed from the session's thread and duration before the listener is added. If
     * a session exists and the code is 1, the bar is hidden and the session and its peer OS and
     * version data are cleared.
     */
    private void initCallTip() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
                if (pRuntime == null) {
                    return;
                }
                CallStatsReporter.CallStatusListener listener = callListener;
                if (listener == null) {
                    return;
                }

                CallSessionEntry session = pRuntime.getSession();

                if (session != null) {
                    int type = CallHelper.getStartupCode();
                    if (2 == type || 3 == type || 4 == type) {
                        session.state = type;
                        updateCallTipBar(session.thread, type, session.duration);
                    }
                }

                pRuntime.addStatusListener(listener);

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        YCCallTipBar bar = getCallTipBar();
                        if (bar != null) {
                            // Click handling is attached on the main thread after subscribing,
                            // whatever the session state.
                            bar.setOnClickListener(createTipClickListener());
                        }
                    }
                });

                //reset state
                if (session != null && CallHelper.getStartupCode() == 1) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            YCCallTipBar bar = getCallTipBar();
                            if (bar != null) {
                                bar.hide();
                            }
                            resetStatusBar();
                        }
                    });
                    pRuntime.clearSession();
                    pRuntime.clearCallPeerOs();
                    pRuntime.clearCallPeerVer();
                }
            }
        });
    }

    private View.OnClickListener createTipClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the call page opens.
                KeyboardUtil.hide(v);
                onTipBarClicked();
            }
        };
    }

    private void onTipBarClicked() {
        // start call activity
        if (DebugFlags.enabled) {
            FileLogger.info("Topbar expand view click = " + isTipExpanding);
        }
        if (isTipExpanding) {
            return;
        }
        isTipExpanding = true;

        // openCallActivity runs off the main thread. The finally block posts the flag reset even
        // when it throws, so the bar stays clickable.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openCallActivity();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            isTipExpanding = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the background executor. If the session is inactive, or the peer, startup extra or
     * call type is empty, it calls showCallStatus with newState 1, which hides the tip bar, and
     * returns. Otherwise it opens the call page with those values as extras.
     */
    private void openCallActivity() {
        boolean isAlarming = CallHelper.ensureSessionActive();
        if (!isAlarming) {
            if (DebugFlags.enabled) {
                FileLogger.info("Topbar expand view click : call session unavailable.");
            }
            showCallStatus(null, null, -1, 1, 4, 0); //通话结束,刷新banner
            return;
        }

        String appId = CallHelper.getSessionPeer();
        if (TextUtils.isEmpty(appId)) {
            if (DebugFlags.enabled) {
                FileLogger.info("Topbar expand view click : accout is empty.");
            }
            showCallStatus(null, null, -1, 1, 4, 0);
            return;
        }

        String extra = CallHelper.getStartupExtra();
        if (TextUtils.isEmpty(extra)) {
            if (DebugFlags.enabled) {
                FileLogger.info("Topbar expand view click : extra state is empty.");
            }
            showCallStatus(null, null, -1, 1, 4, 0);
            return;
        }

        String kind = CallHelper.getSessionCallType();
        if (TextUtils.isEmpty(kind)) {
            if (DebugFlags.enabled) {
                FileLogger.info("Topbar expand view click : extra app id is empty.");
            }
            showCallStatus(null, null, -1, 1, 4, 0);
            return;
        }

        String senderHid = CallHelper.getSenderHid();
        String sessionId = CallHelper.getSessionId();
        final Intent intent = new Intent(this, DalvenoCallActivity.class);
        intent.putExtra("intent.extra.peer_hid", appId);
        intent.putExtra("intent.extra.startup_type", extra);
        intent.putExtra("intent.extra.type", kind);
        intent.putExtra("intent.extra.sender_hid", senderHid);
        intent.putExtra("intent.extra.session_id", sessionId);
        // CLEAR_TOP with BROUGHT_TO_FRONT reuses an existing call page instead of stacking
        // another. The speed extras record the launch moment from the elapsed-realtime clock,
        // which does not jump when the wall clock changes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
        intent.putExtra("intent.extra.speed_type", "sTCallRecover");
        intent.putExtra("intent.extra.open.interface.again.in.call", true);

        // open call activity
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(intent);
                    ActivityTransition.pageStartDown(BaseCallActivity.this);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("error: could not start activity: " + String.valueOf(intent), e);
                }

            }
        });
        // Manual close is reset right after the start is posted, which may be before the call page
        // appears.
        CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
        if (pRuntime != null) {
            pRuntime.setManualCloseCall(false);
        }
    }
    /**
     * Locking on the runnable itself makes overlapping schedules from several resumes run one at a
     * time. It needs a ready login and a foreground app. Each enabled, non-deleted due alarm is
     * prompted only if it is at most 1800000 ms, thirty minutes, past its time, and then disabled
     * and saved whether prompted or not. Every due alarm is published. Example: an alarm 1200000
     * ms overdue is prompted, and one 2400000 ms overdue is disabled silently.
     */
    static Runnable reminderCheckTask = new Runnable() {
        @Override
        public void run() {
            synchronized (BaseCallActivity.reminderCheckTask) {
                UserProfileManager profileManager = UserDataManager.getProfileManager();
                if (profileManager == null) {
                    return;
                }
                LoginEntry loginEntry = profileManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isReady()) {
                    return;
                }
                boolean isAppForeground = false;
                try {
                    isAppForeground = ScreenUtils.isAppForeground();
                } catch (Exception e) {
                }
                if (isAppForeground) {
                    CalendarAlarmManager calendarAlarmManager = UserDataManager.getCalendarAlarmManager();
                    if (calendarAlarmManager != null) {
                        List<AlarmEntry> alarms = calendarAlarmManager.queryDueAlarms(System.currentTimeMillis());
                        int alarmSize = alarms.size();
                        final Context context = AppContext.get();
                        // Re-checked once for the first alarm. If that check throws, it stays
                        // null, is retried on the next alarm, and no prompt is posted for this
                        // one.
                        Boolean isAppForeground2 = null;
                        for (int i = 0; i < alarmSize; i++) {
                            if (isAppForeground2 == null) {
                                try {
                                    isAppForeground2 = ScreenUtils.isAppForeground();
                                } catch (Exception e) {
                                }
                            }
                            final AlarmEntry alarm = alarms.get(i);
                            if (alarm.enabled && !"REMINDER_DELETED".equals(alarm.state)) {
                                long delta = System.currentTimeMillis() - alarm.time;
                                if (delta <= 1800000L) {
                                    if (isAppForeground2 != null && isAppForeground2) {
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID", alarm.id);
                                                BaseCallActivity currentPage = BaseCallActivity.getCurrentPage();
                                                // Any page that is not the call page, including no
                                                // page at all, gets the reminder dialog through
                                                // DalvenoDialogHandlerActivity with the alarm id.
                                                // The call page instead shows a snackbar on its root
                                                // view, which only logs when clicked.
                                                if (!(currentPage instanceof DalvenoCallActivity)) {
                                                    DalvenoDialogHandlerActivity.presentDialog(context, 24, bundle);
                                                } else {
                                                    if (currentPage == null) {
                                                        return;
                                                    }
                                                    View.OnClickListener listaner = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            FileLogger.info("reminder snackbar clicked");
                                                        }
                                                    };
                                                    SnackbarUtils.showSnackbar(((DalvenoCallActivity) currentPage).getRootView(), AppContext.get().getString(R.string.ayt), AppContext.get().getString(R.string.kt), listaner, -2);
                                                }
                                            }
                                        });
                                    }
                                }
                                alarm.enabled = false;
                                calendarAlarmManager.updateAlarm(alarm);
                            }
                            AlarmEventManager.publishReminder(alarm.id);
                        }
                    }
                }
            }
        }
    };
    /**
     * Called from every onResume.
     */
    public static void scheduleReminderCheck() {
        ThreadDispatcher.execute(reminderCheckTask);
    }

    @Override
    protected void onStart()
    {
        // Superclass failures are logged and the rest of the start sequence still runs.
        try {
            super.onStart();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }
        started = true;

        startMonitoring();

        trackStart(this);
        // Cancels the background check queued by a previous onStop. Moving from one page to
        // another within two seconds therefore never counts as the app going to the background.
        ThreadDispatcher.getInternalHandler().removeCallbacks(appForegroundTask);

        SessionTracker.getInstance().startSession(getPageName());
    }

    @Override
    protected void onResume()
    {
        SpeedTracker.getInstance().onActivityResumed(this.getClass().getSimpleName());

        try {
            super.onResume();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }

        // Written under stateLock to match isPageResumed.
        synchronized(stateLock) {
            resumed = true;
        }
        currentPage = new WeakReference<BaseCallActivity>(this);

        // Update and registration checks are skipped for the call and splash pages.
        if (!(this instanceof DalvenoCallActivity) && !(this instanceof DalvenoSplashActivity)) {
            checkRegistration(this);
        }

        // For example, after onMuteChanged(true, 5000) this calls onPeerJoined(5000). With
        // pendingUntil still -1 after onCallStateChanged, it calls onCallInvite with the stored
        // time, account and state.
        if (hasPendingLaunch)
        {
            if (pendingUntil > 0) {
                onPeerJoined(pendingUntil);
            } else {
                onCallInvite(pendingTime, pendingAccount, pendingState);
            }
        }
        updateCallTip();
        scheduleReminderCheck();
        trackResume(this);
        startPageLog(getSessionTag());

        scheduleRequestCheck();

        SessionTracker.getInstance().startPageTimer(getPageName());

        // The window is made transparent half a second after resume, and only when the device flag
        // calls for it and the page does not opt out.
        if (DeviceInfo.shouldClearWindowBackground() && !shouldSkipStatusBar()) {
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    makeWindowTransparent();
                }
            },500);
        }
    }

    /**
     * Runs on the background executor and only for a logged-in entry. The update check uses this
     * page, while the dialog is shown on the passed activity on the main thread, unless that
     * activity is finishing by then.
     */
    public void checkRegistration(final Activity activity) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final LoginEntry loginEntry = UserDataManager.getProfileManager().getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    return;
                }

                //check update
                AppUpdateManager.getInstance().init();
                if (AppUpdateManager.getInstance().shouldShowUpdate(BaseCallActivity.this)) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            AppUpdateManager.getInstance().showUpdateIfNeeded(activity);
                        }
                    });
                }
            }
        });
    }

    /**
     * The call and splash pages never run the bind request check.
     */
    private void scheduleRequestCheck() {
        if ((this instanceof DalvenoCallActivity) || (this instanceof DalvenoSplashActivity)) {
            return;
        }
        ThreadDispatcher.execute(requestCheckTask);
    }

    public boolean isPageResumed() {
        synchronized(stateLock) {
            return resumed;
        }
    }

    @Override
    protected void onPause()
    {
        // The same log-and-continue rule as onStart applies here.
        try {
            super.onPause();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }
        synchronized(stateLock) {
            resumed = false;
        }

        // Call tip
        if (shouldShowCallTip()) {
            YCCallTipBar bar = getCallTipBar();
            if (bar != null) {
                bar.pause();
            }
        }

        trackPause(this);
        endPageLog(getSessionTag());

        SessionTracker.getInstance().endPageTimer(getPageName());
        // The alive time is the wall-clock time at pause, written off the main thread.
        if (!shouldSkipAliveTime()) {
            FileLogger.info("record page alive time");
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getGlobalConfig().setPageAliveTime(System.currentTimeMillis());
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locale wrapping is reapplied because a configuration change can reset the resources'
        // locale.
        LocaleHelper.wrapContext(this);
    }

    /**
     * Runs on the background executor. It posts a bar resume first, then acts on the startup code:
     * 2 refreshes only the mute and audio indicators, 1 hides the bar and restores the status bar,
     * and any other code leaves the bar's texts alone.
     */
    private void updateCallTip() {
        if (!shouldShowCallTip()) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseCallActivity.this.isFinishing()) {
                            return ;
                        }
                        YCCallTipBar bar = getCallTipBar();
                        if (bar == null) {
                            return;
                        } else {
                            bar.resume();
                        }
                    }
                });
                int type = CallHelper.getStartupCode();
                if (2 == type) {
                    CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
                    boolean handsfree = pRuntime == null ? false : pRuntime.isHandsfree();
                    boolean mute = pRuntime == null ? false : pRuntime.isMute();
                    boolean bluetooth = pRuntime == null ? false : pRuntime.isBluetooth();
                    boolean crdHeadset = pRuntime == null ? false : pRuntime.isCrdHeadset();
                    final boolean muteFinal = mute;
                    final boolean handsfreeFinal = handsfree;
                    final boolean bluetoothFinal = bluetooth;
                    final boolean crdHeadsetFinal = crdHeadset;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseCallActivity.this.isFinishing()) {
                                return;
                            }
                            YCCallTipBar bar = getCallTipBar();
                            if (bar != null) {
                                bar.setMute(muteFinal);
                                bar.setAudioState(handsfreeFinal, bluetoothFinal, crdHeadsetFinal);
                            }
                        }
                    });
                } else if (1 == type) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseCallActivity.this.isFinishing()) {
                                return ;
                            }
                            YCCallTipBar bar = getCallTipBar();
                            if (bar != null) {
                                bar.hide();
                            }
                            resetStatusBar();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from every onStart. stopMonitoring in onStop undoes it only when shouldStopSounds
     * returns true.
     */
    protected void startMonitoring()
    {
        CallNotifier.start();
    }

    protected void stopMonitoring()
    {

        if (shouldStopSounds()) {
            CallNotifier.stop();
        }

    }

    protected boolean shouldStopSounds() {
        return true;
    }

    @Override
    protected void onStop()
    {
        try {
            super.onStop();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }
        // From here isConnected returns false, so tip-bar refreshes pause the bar.
        started = false;
        stopMonitoring();

        trackStop(this);

        Handler h = ThreadDispatcher.getInternalHandler();
        // Removing before posting keeps at most one pending copy of the shared task, even when
        // several pages stop in a row. Each stop restarts the 2000 ms wait.
        h.removeCallbacks(appForegroundTask);
        h.postDelayed(appForegroundTask, 2000);

        SessionTracker.getInstance().scheduleSessionEnd(getPageName());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        WeakListManager.getInstance().removeListener(this);
        WeakListManager.getInstance().addListener(this);
    }

    @Override
    public Object getSystemService(String name)
    {
        // The audio service comes from the application context rather than this activity's
        // context, and every other service comes from the superclass.
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }

        return super.getSystemService(name);
    }

    @Override
    protected void onDestroy()
    {
        try {
            super.onDestroy();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }

        // Only the page that currentPage still points at clears it, so a newer resumed page keeps
        // its handle.
        if ((currentPage != null) && (currentPage.get() == this)) {
            currentPage.clear();
            currentPage = null;
        }

        WeakListManager.getInstance().removeListener(this);
        if (shouldShowCallTip()) {
            clearCallListener();
        }

        AppUpdateManager.getInstance().dismissDialog(this);

        // Dismissing and dropping the dialog keeps it from outliving the page.
        DialogUtils.dismissDialog(callDialog);
        callDialog = null;
    }

    /**
     * The field is nulled at once, and removal from the runtime happens later on the background
     * executor using the captured listener.
     */
    private void clearCallListener() {
        final CallStatsReporter.CallStatusListener listener = callListener;
        if (listener != null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    CallStatsReporter pRuntime = UserDataManager.getCallRuntimeManager();
                    if (pRuntime == null) {
                        return;
                    }
                    pRuntime.removeStatusListener(listener);
                }
            });
        }
        callListener = null;
    }

    /**
     * Every registered page is finished first. Then, in the background, the account name, login
     * entry and token are cleared, the login state is set to -1, the current rid is set to -1 and
     * all notifications are cancelled. Finally, on the main thread, CommonPagerActivity is opened
     * and this page is finished 500 ms later.
     */
    private void logout() {
        closeRegisteredPages();

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getGlobalConfig().setAccountName((String)null);
                UserDataManager.getGlobalConfig().setLoginEntry((LoginEntry)null);
                UserDataManager.getGlobalConfig().setLoginState(-1);
                UserDataManager.getGlobalConfig().setLoginToken((String)null);

                UserSettings pSettings = UserDataManager.getUserSettings();
                if (pSettings != null) {
                    pSettings.setCurrentRid(-1L);
                }
                clearNotifications();

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {

                        boolean finishing = isFinishing();
                        Intent intent = new Intent(BaseCallActivity.this, CommonPagerActivity.class);
                        // When closeRegisteredPages has already finished this page, the start goes
                        // through the application context. A non-activity context needs
                        // FLAG_ACTIVITY_NEW_TASK to start an activity.
                        if (finishing) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.get().startActivity(intent);
                        } else {
                            startActivity(intent);
                        }
                        ThreadDispatcher.postToMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }
                });
            }
        });
    }

    private void clearNotifications() {
        NotificationManager notifications = (NotificationManager)AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels every notification this app has posted, not just call-related ones.
        notifications.cancelAll();
    }

    /**
     * The positive button of both the invite dialog and the peer-joined dialog logs out.
     */
    DialogInterface.OnClickListener logoutClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logout();
        }
    };

    @Override
    public void onCallReconnect() {
        // A reconnect event is handled exactly like a logout.
        logout();
    }

    @Override
    public void onCallInvite(long until, String sender, String accountName)
    {
        // The message is built from the time, sender and account name. The dialog cannot be
        // cancelled, so its only way out is the logout button.
        String msg = FormatUtils.formatFullDateTime(getApplicationContext(),until, sender, accountName);

        DialogUtils.dismissDialog(callDialog);

        callDialog = new ConfirmDialog(this, msg);
        callDialog.setCancelable(false);
        callDialog.setPositiveButton(R.string.kt, logoutClickListener);
        // A finishing page still keeps the dialog reference, so onDestroy can dismiss it.
        if (!isFinishing()) {
            callDialog.show();
        }
    }

    @Override
    public void onPeerJoined(long untilTimeStamp) {
        FileLogger.info("lvy::untilTimeStamp:"+untilTimeStamp);
        // The dialog comes from DialogHelper and is kept in callDialog, so onDestroy dismisses it.
        callDialog = DialogHelper.createFormattedAlert(BaseCallActivity.this, untilTimeStamp, logoutClickListener);
    }

    private void closeRegisteredPages()
    {
        // The listener list is copied and cleared before any hangup runs, so pages registering
        // again during hangup are not hung up in this pass. Hangups run from the last entry back
        // to the first. A null or empty list does nothing.
        List<CallStateListener> activeListeners = WeakListManager.getInstance().getAllListeners();

        WeakListManager.getInstance().clearListeners();

        if ((activeListeners == null) || activeListeners.isEmpty()) {
            return;
        }

        for (int i = activeListeners.size() - 1; i >= 0; --i) {
            activeListeners.get(i).onCallHangup();
        }
    }

    @Override
    public void onMuteChanged(boolean pendingLaunch, long pendingUntil) {
        // Only the flag and pendingUntil change. A positive value makes the next onResume take the
        // onPeerJoined path.
        this.hasPendingLaunch = pendingLaunch;
        this.pendingUntil = pendingUntil;
    }

    @Override
    public void onCallStateChanged(boolean pendingLaunch, long pendingTime, String pendingAccount, String pendingState) {
        // pendingUntil is left as it was, so if an earlier onMuteChanged set it above zero,
        // onResume still takes the onPeerJoined path.
        this.hasPendingLaunch = pendingLaunch;
        this.pendingTime = pendingTime;
        this.pendingAccount = pendingAccount;
        this.pendingState = pendingState;
    }

    @Override
    public void onCallHangup()
    {
        // Used by closeRegisteredPages during logout to finish each registered page.
        finish();
    }

    @Override
    public boolean isConnected()
    {
        return started;
    }

    /**
     * Only types 1 to 3 are written; others, and a null intent, leave the intent unchanged.
     * startActivityForResult consumes the open type, while the close type stays on the intent for
     * the started page.
     */
    public static void putAnimExtras(Intent intent, int openAnimType, int closeAnimType) {
        if (intent == null) {
            return;
        }
        if (isValidAnimType(openAnimType)) {
            intent.putExtra("key.open_anim_type", openAnimType);
        }
        if (isValidAnimType(closeAnimType)) {
            intent.putExtra("key.close_anim_type", closeAnimType);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // -1 means no open animation was requested. The extra is removed before launching so
            // the started page never sees it.
            int openAnimType = intent.getIntExtra("key.open_anim_type", -1);
            // Clean anim types.
            intent.removeExtra("key.open_anim_type");

            super.startActivityForResult(intent, requestCode);

            // The transition is applied after the launch call, one per accepted type: 1 is the
            // plain start, 2 slides up and 3 slides down.
            if (openAnimType == 1) {
                ActivityTransition.pageStart(this);
            } else if (openAnimType == 2) {
                ActivityTransition.pageStartUp(this);
            } else if (openAnimType == 3) {
                ActivityTransition.pageStartDown(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs from onCreate's background task. It writes the wall-clock time through the global
     * preference binder and does nothing when that binder is missing or not responding.
     */
    private void updateLastActiveTime() {
        PreferenceService pref = PreferenceService.Stub.asInterface(BinderLookup.getBinder("dalveno.preference.global"));
        if (pref == null || !pref.asBinder().pingBinder()) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            FileLogger.info("set last user active time to:"+now);
            pref.putLong("pref_dalveno_user_active_last_time", now);
        } catch (RemoteException e) {
            FileLogger.infoWithThrowable("put last time into SvcPreference fail!", e);
        }
    }


    /**
     * These static wrappers forward lifecycle events to AnalyticsHub. The create event is
     * dispatched from the background executor, and start, resume, pause and stop from the matching
     * lifecycle callbacks on the main thread.
     */
    public static void trackCreate(Activity activity) {
        AnalyticsHub.ActivityDispatcher.dispatchActivityCreate(activity);
    }

    public static void trackStart(Activity activity) {
        AnalyticsHub.ActivityDispatcher.dispatchActivityStart(activity);
    }

    public static void trackResume(Activity activity) {
        AnalyticsHub.ActivityDispatcher.dispatchActivityResume(activity);
    }

    public static void trackPause(Activity activity) {
        AnalyticsHub.ActivityDispatcher.dispatchActivityPause(activity);
    }

    public static void trackStop(Activity activity) {
        AnalyticsHub.ActivityDispatcher.dispatchActivityStop(activity);
    }

    /**
     * Given the page's session tag in onResume and onPause respectively.
     */
    public static void startPageLog(String name) {
        AnalyticsHub.PageDispatcher.dispatchPageStart(name);
    }

    public static void endPageLog(String name) {
        AnalyticsHub.PageDispatcher.dispatchPageEnd(name);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A headset hook release is consumed here and rebroadcast as a media-button action.
            // Every other key follows the default handling.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                BroadcastHelper.dispatchAction(Intent.ACTION_MEDIA_BUTTON);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void onDoubleValueEvent(String appId, String aid, long timestamp, double[] values) {
    }
    /**
     * Accepts exactly the three values startActivityForResult maps to transitions.
     */
    private static boolean isValidAnimType(int animType) {
        switch (animType) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

}
