/*
 * Hosts one support-library fragment, named in the launching intent, inside a configurable
 * activity shell, and drives one-time setup of the TBS web core through QbSdk.
 * startFragmentActivity records the fragment class in a shared static map and launches the
 * activity. onCreate resolves that class, instantiates it, applies window and layout options from
 * the present_flags bits in its arguments, and attaches it through showFragment. When the fragment
 * is a TbsFragment it becomes currentPage, and lifecycle, result, permission, finish and back
 * handling call into it. initTbs acts only on its first call; completion sets tbsCoreInited under
 * initLock, wakes waitForTbsInit callers and notifies a UI service.
 */
package com.dalveno.webview.TBS;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.BaseActivity;
import ai.evroza.videochat.ClassLoaderUtils;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DisplayUtils;
import android.support.v4.app.FragmentTransaction;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.TbsFragment;
import ai.evroza.videochat.TbsListener;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.ServiceUtils;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.ToastUtil;
import ai.evroza.videochat.ActivityTransition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.QbSdk;
import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.YCCallTipBar;
import com.dalveno.cmp.YCTitleBar;

import java.util.HashMap;

public class TbsWebActivity extends BaseActivity {

    /**
     * Set from bit 16 of present_flags in onCreate.
     */
    private boolean immersive = false;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private YCTitleBar titleBar;
    private YCCallTipBar callTipBar;
    /**
     * Holds the fragment from showFragment whatever its type; currentPage is set only for a
     * TbsFragment, and each hook below checks currentPage for null before calling it.
     */
    Fragment currentFragment = null;
    TbsFragment currentPage = null;
    FrameLayout contentContainer = null;

    /**
     * Shared by all instances and threads, so each access is under synchronized(fragmentClasses);
     * keyed by fully qualified class name, filled before launch by startFragmentActivity and by
     * onCreate after a class-loader fallback.
     */
    static final HashMap<String, Class<?>> fragmentClasses = new HashMap<String, Class<?>>();
    public TbsWebActivity() {
        super("tbs_web_page");
    }

    /**
     * Returns true only when startActivityForResult succeeded. A class that is not a Fragment
     * subclass, a null or finishing activity, or an exception from the start gives false. bundle
     * travels as fragment_args and may carry present_flags and present_flags_input_mode for
     * onCreate; animType picks the transition in animatePresent.
     */
    public static boolean startFragmentActivity(Activity activity, Class<?> fragmentClass, Bundle bundle, int requestcode, int animType) {
        if ((fragmentClass != null) && Fragment.class.isAssignableFrom(fragmentClass)) {

            if (activity == null || activity.isFinishing()) {
                Logger.error("bad state of activity: " + activity);
                return false;
            }

            // Debug-only check: logs a throwable with its stack trace when an animated launch
            // comes from a non-UI thread, but the launch still goes ahead.
            if(DebugFlags.enabled && animType != -1 && !ThreadUtils.isUiThread()) {
                Logger.errorWithThrowable("ERROR! present from background thread will lost animation!",
                        new Throwable());
            }

            Intent intent = new Intent(activity, TbsWebActivity.class);
            intent.setPackage(activity.getPackageName());
            intent.putExtra("fragment_name", fragmentClass.getName());

            if (bundle != null) {
                intent.putExtra("fragment_args", bundle);
            }
            // The entry is written before startActivityForResult, so it already exists when the
            // new activity's onCreate looks it up.
            synchronized (fragmentClasses) {
                fragmentClasses.put(fragmentClass.getName(), fragmentClass);
            }

            try {
                Logger.info("start activity for result: " + intent + " by " + activity + " with request: " + requestcode);
                activity.startActivityForResult(intent, requestcode);
                animatePresent(activity, animType);
                return true;
            } catch (Exception e) {
                Logger.errorWithThrowable("failed to present activity with " +  fragmentClass, e);
            }
        } else {
            ToastUtil.showSnackbar(activity.getWindow().getDecorView(),"bad arguments to show TbsWebActivity", Snackbar.LENGTH_SHORT);
            Logger.info("bad fragment supplied: " + fragmentClass);
        }

        return false;
    }

    /**
     * Maps animType 1 to 5 onto ActivityTransition calls; any other value, including -1, plays
     * nothing. Throwables are logged and swallowed, so a failed animation never turns a successful
     * launch into false.
     */
    private static void animatePresent(Activity activity, int animType) {
        try {
            switch (animType) {
                case 1:
                    ActivityTransition.pageStart(activity);
                    break;
                case 2:
                    ActivityTransition.pageStartUp(activity);
                    break;
                case 3:
                    ActivityTransition.pageStartDown(activity);
                    break;
                case 4:
                    ActivityTransition.pageFinishRight(activity);
                    break;
                case 5:
                    ActivityTransition.pageFinishFade(activity);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            Logger.errorWithThrowable("Present anim error.", t);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is not saved.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String className = intent.getStringExtra("fragment_name");
        Class<?> clazz;
        // Fast path uses the map filled by startFragmentActivity. A missing entry, such as an
        // intent that did not come through that method, falls back to loading by name, and the
        // result is cached even when it is null.
        synchronized (fragmentClasses) {
            clazz = fragmentClasses.get(className);
        }
        if(clazz == null) {
            clazz = ClassLoaderUtils.loadClass(getClassLoader(), className);
            synchronized (fragmentClasses) {
                fragmentClasses.put(className, clazz);
            }
        }

        if(clazz == null) {
            ToastUtil.showSnackbar(getWindow().getDecorView(),"bad arguments to show TbsWebActivity", Snackbar.LENGTH_SHORT);
            Logger.error("Error: fragment not found - " + className);
            finish();
            return;
        }

        // Instantiation needs an accessible no-argument constructor; any failure leaves object
        // null, and the activity then finishes below.
        Object object = null;
        try {
            object = clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (object == null || !(object instanceof Fragment)) {
            Logger.error("Error: " + className + " is not a fragment");
            finish();
            return;
        }

        // Without fragment_args both keep these defaults: no flags, and the soft input mode is
        // left untouched.
        int sourceFlag = 0;
        int inputMode = -1;
        if (intent.getExtras().containsKey("fragment_args")) {
            final Bundle fragmentArgs = (Bundle) intent.getExtras().getParcelable("fragment_args");
            // Bundle.getInt returns 0 for a missing key, so once fragment_args exists inputMode is
            // at least 0 and setSoftInputMode runs; for example, args holding only present_flags=9
            // apply input mode 0.
            sourceFlag = fragmentArgs.getInt("present_flags");
            inputMode = fragmentArgs.getInt("present_flags_input_mode");
            ((Fragment)(object)).setArguments(fragmentArgs);
        }

        // present_flags bits: 1 fullscreen, 2 hide app bar (read further down), 4 transparent
        // layout, 8 transparent background, 16 immersive. Example: 13 = 1|4|8 gives fullscreen,
        // layout o0, and a transparent window and container, while the app bar stays.
        final boolean requestFullscreen = (sourceFlag & 1) == 1;
        final boolean requestTransparentLayout = (sourceFlag & 4) == 4;
        final boolean requestTransparent = (sourceFlag & 8) == 8;
        immersive = (sourceFlag & 16) == 16;

        if (inputMode > -1) {
            getWindow().setSoftInputMode(inputMode);
        }

        if(requestFullscreen) {
            // The fullscreen window flag is set before setContentView, so it must stay ahead of the
            // layout choice below.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setImmersiveUi();
        }

        // The window background here and the content container after inflation are both cleared.
        if(requestTransparent) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Bit 4 picks the layout; the lookups below assume both layouts provide the same view ids.
        if(requestTransparentLayout) {
            setContentView(R.layout.o0);
        } else {
            setContentView(R.layout.a7);
        }

        if (requestFullscreen) {
            // Stops the view with id rb from applying system-window insets as padding, matching
            // the fullscreen flag set above.
            findViewById(R.id.rb).setFitsSystemWindows(false);
        }


        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.agd);
        appBarLayout = (AppBarLayout) findViewById(R.id.an3);
        callTipBar = (YCCallTipBar) findViewById(R.id.axq);
        titleBar = (YCTitleBar) findViewById(R.id.an2);
        contentContainer = (FrameLayout) findViewById(R.id.aga);

        // Bit 2 removes the whole app bar from the coordinator and drops the title-bar and
        // call-tip references, so showFragment binds the page with a null title bar while
        // appBarLayout is still passed.
        final boolean isToolbarHidden = (sourceFlag & 2) == 2;
        if(isToolbarHidden) {
            coordinatorLayout.removeView(appBarLayout);
            callTipBar = null;
            titleBar = null;
        }

        if(requestTransparent) {
            contentContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        // The fragment is added first; initTbs then returns at once for every activity after the
        // first call in the process.
        showFragment(R.id.aga, (Fragment) object);
        initTbs(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.currentPage != null) {
            this.currentPage.onTitleBarRightClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.currentPage != null) {
            this.currentPage.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.currentPage != null) {
            this.currentPage.onRefresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.currentPage != null) {
            this.currentPage.onPrepare();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from the view check are ignored so teardown always reaches the reference
        // clearing below.
        try {
            DisplayUtils.checkView(findViewById(android.R.id.content));
        } catch (Exception e) {
        }
        currentPage = null;
        titleBar = null;
        callTipBar= null;
        coordinatorLayout = null;

        contentContainer = null;
    }

    /**
     * bindHost runs before the transaction, so the page already holds the activity, app bar and
     * title bar when its own lifecycle starts. A non-TbsFragment throws only when
     * DalvenoApplication.debugEnabled; otherwise it is still added, but with currentPage null
     * every hook falls back to the activity defaults.
     */
    void showFragment(int containerId, Fragment fragment) {
        this.currentFragment = fragment;

        if (fragment instanceof TbsFragment) {
            this.currentPage = (TbsFragment) fragment;
        } else {
            if (DalvenoApplication.debugEnabled) {
                throw new IllegalArgumentException("Illegal fragment (" + fragment + "), must be TbsBaseFragment's child.");
            } else {
                this.currentPage = null;
            }
        }

        if (this.currentPage != null) {
            this.currentPage.bindHost(this, appBarLayout, titleBar);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(containerId, fragment);
        // Allowing state loss avoids the IllegalStateException a plain commit throws after state
        // is saved; onSaveInstanceState here saves nothing anyway.
        fragmentTransaction.commitAllowingStateLoss();
    }



    @Override
    protected void onActivityResult(int requestCode,  int resultCode, Intent data) {
        // Example: request code 0x00020007 reaches the page as 0x00020007 & 0xFFFF = 7. Without a
        // page, super receives the unmasked code.
        if (this.currentPage != null) {
            // Only the lower 16 bits of the request code are passed on.
            this.currentPage.onActivityResult(requestCode & 0xFFFF, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With a page attached, the page decides how to close; finishActivity is the direct path to
     * Activity.finish that skips this delegation.
     */
    @Override
    public void finish() {
        if (this.currentPage != null) {
            this.currentPage.finishDefault();
        } else {
            finishActivity();
        }
    }

    public void finishActivity() {
        super.finish();
    }

    /**
     * Exceptions from the page or the default handling are swallowed, so a failing back press
     * leaves the activity open instead of crashing it.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.currentPage != null) {
                this.currentPage.finishActivity();
            } else {
                backPressedDefault();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Public route to the framework back behavior that bypasses the page delegation in
     * onBackPressed; exceptions are dropped.
     */
    public void backPressedDefault() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    /**
     * Called only from onCreate for fullscreen requests, after FLAG_FULLSCREEN is set on the
     * window; the flags go on the decor view.
     */
    private void setImmersiveUi() {

        int immersiveBits = View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(immersiveBits);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // super runs first, then the page receives the same request code and arrays.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.currentPage != null) {
            this.currentPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //TBS
    private static boolean tbsInitStarted = false, tbsCoreInited = false;
    /**
     * Guards tbsCoreInited and is the monitor waitForTbsInit sleeps on. tbsInitStarted is a
     * separate one-shot flag that initTbs reads and sets outside this lock.
     */
    private static final Object initLock = new Object();
    public static boolean isTbsCoreInited() {
        synchronized (initLock) {
            return tbsCoreInited;
        }
    }

    /**
     * Blocks the caller until tbsCoreInited is true, indefinitely if no init path ever sets it. An
     * InterruptedException ends the wait silently, so returning does not prove the core is ready;
     * isTbsCoreInited tells.
     */
    public static void waitForTbsInit() {
        synchronized (initLock) {
            if(tbsCoreInited)
                return;

            try {
                // The loop rechecks the flag after each wake-up, so spurious wake-ups go back to
                // waiting.
                while (!tbsCoreInited)
                    initLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only the first call acts. If QbSdk already reports the core ready, the flag is set, waiters
     * are woken and the notification queued, returning before the download setting and listener
     * below are installed. Otherwise initX5Environment gets the application context, and its
     * onCoreInitFinished callback does the same three steps.
     */
    public static void initTbs(Context context) {
        if(tbsInitStarted)
            return;

        tbsInitStarted = true;
        final long tbsStart = System.currentTimeMillis();
        if(QbSdk.isTbsCoreInited()) {
            synchronized (initLock) {
                tbsCoreInited = true;
                initLock.notifyAll();
                broadcastTbsInitFinished();
                return;
            }
        }

        Logger.info("TBS initX5Environment");
        QbSdk.initX5Environment(context.getApplicationContext(), new QbSdk.PreInitCallback() {

            @Override
            public void onCoreInitFinished() {
                synchronized (initLock) {
                    tbsCoreInited = true;
                    initLock.notifyAll();
                    broadcastTbsInitFinished();
                }

                Logger.info("TBS onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Logger.info("TBS onViewInitFinished " + isX5);
            }
        });

        // Allows the SDK to download its core without Wi-Fi; the listener only logs download,
        // install and progress events.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                Logger.info("TBS onDownloadFinish " + i);
            }

            @Override
            public void onInstallFinish(int i) {
                Logger.info("TBS onInstallFinish " + i);
            }

            @Override
            public void onDownloadProgress(int i) {
                Logger.info("TBS onDownloadProgress " + i);
            }
        });

        // Measures just the time spent in this method's calls, not the wait until
        // onCoreInitFinished.
        Logger.info(" ==== tbs init ======== : " + ( System.currentTimeMillis() -  tbsStart));
    }

    /**
     * Queued on ThreadHelper, so callers holding initLock return quickly. An explicit intent goes
     * first to DalvenoUiService; if startServiceSafely reports failure on API 26 or later, the
     * same action is enqueued to DalvenoUiJobIntentService. Below API 26 a failed start is not
     * retried.
     */
    private static void broadcastTbsInitFinished( ) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final Context context = AppContext.getContext();
                Intent intent = new Intent("dalveno.action.WEB_TBS_INIT_FINISHED");
                intent.setClassName(context, "com.dalveno.svc.DalvenoUiService");
                intent.setPackage(context.getPackageName());
                if(ServiceUtils.startServiceSafely(context, intent))
                    return;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Logger.info("[startService] failed, try JobIntentService");
                        intent = new Intent("dalveno.action.WEB_TBS_INIT_FINISHED");
                        intent.setClassName(context, "com.dalveno.svc.DalvenoUiJobIntentService");
                        intent.setPackage(context.getPackageName());
                        // The static enqueueWork(Context, Intent) is looked up by name and invoked
                        // with a null receiver; any reflection or invocation error is logged and
                        // the notification is dropped.
                        Class.forName("com.dalveno.svc.DalvenoUiJobIntentService").getMethod("enqueueWork", Context.class, Intent.class).invoke(null, context, intent);
                    } catch (Exception e) {
                        Logger.errorWithThrowable("can not start DalvenoUiJobIntentService", e);
                    }
                }
            }
        });
    }
}
