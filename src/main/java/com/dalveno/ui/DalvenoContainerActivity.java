/*
 * Hosts one fragment per activity instance. The static present, start and launch helpers build an
 * explicit intent to this activity that carries the fragment class name and an optional argument
 * bundle. They record the class in a shared name-to-class map, start the activity (optionally for
 * a result) and play an entry animation chosen by number. onCreate resolves the name through that
 * map, or through the class loader as a fallback, instantiates the fragment, reads layout flags
 * from its arguments, configures the window and bars, and installs the fragment. While the
 * installed fragment is a BaseContainerFragment, lifecycle, result, permission, back and finish
 * calls are forwarded to it.
 */
package com.dalveno.ui;

import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.BaseContainerFragment;
import ai.evroza.videochat.ChatRoomListFragment;
import ai.evroza.videochat.ChatRoomMemberFragment;
import ai.evroza.videochat.ClassLoaderUtil;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.ProfileEditFragment;
import ai.evroza.videochat.R;
import ai.evroza.videochat.RoomInformationFragment;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.AppContext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.YCCallTipBar;
import com.dalveno.cmp.YCTitleBar;

import java.util.HashMap;

public class DalvenoContainerActivity extends BaseCallActivity {

    /**
     * Shared by the static helpers, which write to it, and by onCreate, which reads it; every
     * access outside the static initializer is synchronized on the map itself. Entries live only
     * in memory, so a freshly started process knows just the four classes registered below until a
     * helper or the class-loader fallback in onCreate adds more.
     */
    final static HashMap<String, Class<?>> fragmentClasses = new HashMap<String, Class<?>>();

    static {
        registerFragment(ProfileEditFragment.class);
        registerFragment(RoomInformationFragment.class);
        registerFragment(ChatRoomListFragment.class);
        registerFragment(ChatRoomMemberFragment.class);

    }

    public DalvenoContainerActivity() {
        super("container_page");
    }

    /**
     * Keyed by the fully qualified name, the same string the intents carry as fragment_name.
     */
    private static void registerFragment(Class<?> c) {
        fragmentClasses.put(c.getName(), c);
    }

    /**
     * Passes -1, which matches no case in playPresentAnimation, so no transition runs.
     */
    public static boolean presentFragment(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, -1);
    }

    /**
     * A null activity falls back to the application context, and buildFragmentIntent makes the
     * same fallback and adds FLAG_ACTIVITY_NEW_TASK. Any exception while starting is logged and
     * reported as false, and the animation plays only after startActivity returns.
     */
    public static boolean presentFragmentWithAnim(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        Context context = activity;
        if (context == null) {
            context = AppContext.get();
        }

        // buildFragmentIntent returns null when fragmentClass is null or not a Fragment subclass.
        final Intent intent = buildFragmentIntent(activity, fragmentClass, fragmentArgs, animType);

        try {
            FileLogger.info("start activity: " + intent + " by " + context);
            context.startActivity(intent);
            playPresentAnimation(activity, animType);
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("failed to present activity with " + fragmentClass, e);
            return false;
        }
    }

    /**
     * This overload and the start, launch and present variants below pass their arguments
     * unchanged to presentFragmentWithAnim. The three-argument launch goes through presentFragment
     * and so plays no animation.
     */
    public static boolean presentFragment(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, animType);
    }

    public static boolean startFragment(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, animType);
    }

    public static boolean launchWithAnimation(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, animType);
    }

    public static boolean start(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, animType);
    }

    public static boolean launch(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs) {
        return presentFragment(activity, fragmentClass, fragmentArgs);
    }

    public static boolean launch(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, animType);
    }

    public static boolean present(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int animType) {
        return presentFragmentWithAnim(activity, fragmentClass, fragmentArgs, animType);
    }

    /**
     * Every for-result variant from here on ends in presentFragmentForResultWithAnim; this
     * four-argument form uses animation -1.
     */
    public static boolean startForResult(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode) {
        return presentFragmentForResult(activity, fragmentClass, fragmentArgs, requestCode);
    }

    public static boolean startForResult(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode, int animType) {
        return presentFragmentForResultWithAnim(activity, fragmentClass, fragmentArgs, requestCode, animType);
    }

    public static boolean startFragmentForResult(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode, int animType) {
        return presentFragmentForResultWithAnim(activity, fragmentClass, fragmentArgs, requestCode, animType);
    }

    public static boolean launchForResult(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode, int animType) {
        return presentFragmentForResultWithAnim(activity, fragmentClass, fragmentArgs, requestCode, animType);
    }

    public static boolean presentActivityForResultWithAnim(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode, int animType) {
        return presentFragmentForResultWithAnim(activity, fragmentClass, fragmentArgs, requestCode, animType);
    }

    /**
     * The last resumed page of the app, or null when none is alive.
     */
    public static Activity getTopActivity() {
        return BaseCallActivity.getCurrentPage();
    }

    /**
     * Builds an intent with no arguments bundle and no animation type.
     */
    public static Intent buildIntent(Context activity, Class<?> fragmentClass) {
        return buildFragmentIntent(activity, fragmentClass, null, -1);
    }

    /**
     * Returns null instead of throwing for a null or non-Fragment class; the snackbar and log for
     * that case appear only in debug builds, and the snackbar only when a real Activity is given.
     * Otherwise the intent targets this activity inside the caller's package, carries the class
     * name as fragment_name and the bundle as fragment_args, and the class is stored in
     * fragmentClasses so onCreate can resolve it by name.
     */
    public static Intent buildFragmentIntent(Context activity, Class<?> fragmentClass, Bundle fragmentArgs, int presentAnimType) {
        if (fragmentClass == null || !Fragment.class.isAssignableFrom(fragmentClass)) {
            // bad args.
            if (DebugFlags.DEBUG) {
                if (activity instanceof Activity) {
                    SnackbarUtils.showSnackbar(((Activity) activity).getWindow().getDecorView(), "bad arguments to show DalvenoContainerActivity", Snackbar.LENGTH_SHORT);
                }
                FileLogger.info("bad fragment supplied: " + fragmentClass);
            }
            return null;
        }
        // Debug-only check: an animation requested off the UI thread is logged with a stack trace,
        // but the intent is still built.
        if (DebugFlags.DEBUG && presentAnimType != -1) {
            if (!ThreadUtils.isUiThread()) {
                FileLogger.errorWithThrowable("ERROR! present from background thread will lost animation!", new Throwable());
            }
        }
        boolean useAppContext = false;
        Context context = activity;
        if (context == null) {
            context = AppContext.get();
            useAppContext = true;
        }

        final Intent intent = new Intent(context, DalvenoContainerActivity.class);
        // Starting an activity from a non-Activity context needs a new task, so the flag is added
        // only when falling back to the application context.
        if (useAppContext) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Restricts resolution of the intent to this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("fragment_name", fragmentClass.getName());
        if (fragmentArgs != null) {
            intent.putExtra("fragment_args", fragmentArgs);
        }

        synchronized (fragmentClasses) {
            fragmentClasses.put(fragmentClass.getName(), fragmentClass);
        }

        return intent;
    }

    public static boolean presentFragmentForResult(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode) {
        return presentFragmentForResultWithAnim(activity, fragmentClass, fragmentArgs, requestCode, -1);
    }

    /**
     * Unlike buildFragmentIntent, this needs a live Activity because startActivityForResult
     * delivers the result to it; a null or finishing activity returns false with no fallback
     * context. Here the bad-class snackbar is shown in every build whenever an activity is given.
     */
    public static boolean presentFragmentForResultWithAnim(Activity activity, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode, int presentAnimType) {
        if (fragmentClass == null || !Fragment.class.isAssignableFrom(fragmentClass)) {
            if (activity != null) {
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), "bad arguments to show DalvenoContainerActivity", Snackbar.LENGTH_SHORT);
            }
            FileLogger.info("bad fragment supplied: " + fragmentClass);
            return false;
        }
        if (activity == null || activity.isFinishing()) {
            FileLogger.error("bad state of activity: " + activity);
            return false;
        }
        if (DebugFlags.DEBUG && presentAnimType != -1) {
            if (!ThreadUtils.isUiThread()) {
                FileLogger.errorWithThrowable("ERROR! present from background thread will lost animation!", new Throwable());
            }
        }

        final Intent intent = new Intent(activity, DalvenoContainerActivity.class);
        intent.setPackage(activity.getPackageName());
        intent.putExtra("fragment_name", fragmentClass.getName());
        if (fragmentArgs != null) {
            intent.putExtra("fragment_args", fragmentArgs);
        }

        synchronized (fragmentClasses) {
            fragmentClasses.put(fragmentClass.getName(), fragmentClass);
        }

        try {
            FileLogger.info("start activity for result: " + intent + " by " + activity + " with request: " + requestCode);
            activity.startActivityForResult(intent, requestCode);
            playPresentAnimation(activity, presentAnimType);
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("failed to present activity with " + fragmentClass, e);
            return false;
        }
    }

    public static boolean presentFragmentFromFragment(Fragment fragment, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode) {
        return presentFragmentFromFragmentWithAnim(fragment, fragmentClass, fragmentArgs, requestCode, -1);
    }

    /**
     * Starts from the fragment rather than its activity so the support library routes the result
     * back to that fragment's onActivityResult. The fragment must be attached to a non-finishing
     * activity, which is also the one the animation plays on.
     */
    public static boolean presentFragmentFromFragmentWithAnim(Fragment fragment, Class<?> fragmentClass, Bundle fragmentArgs, int requestCode, int presentAnimType) {
        if (fragmentClass == null || !Fragment.class.isAssignableFrom(fragmentClass)) {
            if (fragment != null && fragment.getActivity() != null) {
                SnackbarUtils.showSnackbar(fragment.getActivity().getWindow().getDecorView(), "bad arguments to show DalvenoContainerActivity", Snackbar.LENGTH_SHORT);
            }
            FileLogger.info("bad fragment supplied: " + fragmentClass);
            return false;
        }
        if (fragment == null) {
            FileLogger.error("bad state of fragment: " + fragment);
            return false;
        }

        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            FileLogger.error("bad state of activity: " + fragment);
            return false;
        }
        if (DebugFlags.DEBUG && presentAnimType != -1) {
            if (!ThreadUtils.isUiThread()) {
                FileLogger.errorWithThrowable("ERROR! present from background thread will lost animation!", new Throwable());
            }
        }

        final Intent intent = new Intent(activity, DalvenoContainerActivity.class);
        intent.setPackage(activity.getPackageName());
        intent.putExtra("fragment_name", fragmentClass.getName());
        if (fragmentArgs != null) {
            intent.putExtra("fragment_args", fragmentArgs);
        }

        synchronized (fragmentClasses) {
            fragmentClasses.put(fragmentClass.getName(), fragmentClass);
        }

        try {
            FileLogger.info("start activity for result: " + intent + " by " + fragment + " with request: " + requestCode);
            fragment.startActivityForResult(intent, requestCode);
            playPresentAnimation(activity, presentAnimType);
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("failed to present activity with " + fragmentClass, e);
            return false;
        }
    }

    private YCTitleBar titleBar = null;

    /**
     * Returns the transparent-background setting parsed from bit 8 of present_flags in onCreate.
     */
    @Override
    protected boolean shouldSkipStatusBar() {
        return transparentBackground;
    }

    /**
     * Maps 1 to pageStart, 2 to pageStartUp, 3 to pageStartDown, 4 to pageFinishRight and 5 to
     * pageFinishFade; -1 and every other value play nothing. Each call is wrapped, so an animation
     * failure is only logged and the caller still returns true.
     */
    private static void playPresentAnimation(Activity ac, int animType) {
        switch (animType) {
            case 1: {
                try {
                    PageAnimation.pageStart(ac);
                } catch (Throwable t) {
                    FileLogger.errorWithThrowable("Present anim error.", t);
                }
            }
            break;
            case 2: {
                try {
                    PageAnimation.pageStartUp(ac);
                } catch (Throwable t) {
                    FileLogger.errorWithThrowable("Present anim error.", t);
                }
            }
            break;
            case 3: {
                try {
                    PageAnimation.pageStartDown(ac);
                } catch (Throwable t) {
                    FileLogger.errorWithThrowable("Present anim error.", t);
                }
            }
            break;
            case 4: {
                try {
                    PageAnimation.pageFinishRight(ac);
                } catch (Throwable t) {
                    FileLogger.errorWithThrowable("Present anim error.", t);
                }
            }
            break;
            case 5: {
                try {
                    PageAnimation.pageFinishFade(ac);
                } catch (Throwable t) {
                    FileLogger.errorWithThrowable("Present anim error.", t);
                }
            }
            break;
        }
    }

    private boolean titleBarHidden = false;
    /**
     * currentFragment holds whatever was installed. baseFragment is set only when that fragment is
     * a BaseContainerFragment, and it is the field every forwarding method checks.
     */
    Fragment currentFragment = null;
    BaseContainerFragment baseFragment = null;
    private boolean transparentBackground = false;
    /**
     * Set from present flag bit 32; while it is false, dispatchTouchEvent adds nothing.
     */
    private boolean tapToHideKeyboard;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private YCCallTipBar callTipBar;
    FrameLayout contentContainer = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int presentFlags = 0;
        // -1 means the window's soft input mode is left alone; it stays -1 only when no
        // fragment_args bundle was passed.
        int inputMode = -1;
        boolean notTitleBar = false;
        boolean notStatusBar = false;
        boolean isAltLayout = false;
        boolean isTransparentBackground = false;
        boolean isTitleBarHidden = false;
        boolean isTapToHideKeyboard = false;

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Null when the extra is missing. HashMap accepts a null key, so the lookup below simply
        // returns null and the activity finishes.
        String fragmentClassName = intent.getStringExtra("fragment_name");
        // Falls back to the class loader only for names not already in the map. A loaded class is
        // accepted only if it extends BaseContainerFragment, which is stricter than the Fragment check the
        // present methods apply.
        Class<?> fragmentClass;
        synchronized (fragmentClasses) {
            fragmentClass = fragmentClasses.get(fragmentClassName);
        }
        if (fragmentClass == null && fragmentClassName != null) {
            Class<?> loadedClass = ClassLoaderUtil.loadClass(this.getClassLoader(), fragmentClassName);
            if (loadedClass != null && BaseContainerFragment.class.isAssignableFrom(loadedClass)) {
                fragmentClass = loadedClass;
                synchronized (fragmentClasses) {
                    fragmentClasses.put(fragmentClassName, fragmentClass);
                }
            }
        }

        if (fragmentClass == null) {
            SnackbarUtils.showSnackbar(getWindow().getDecorView(), "bad arguments to show DalvenoContainerActivity", Snackbar.LENGTH_SHORT);
            FileLogger.error("Error: fragment not found - " + fragmentClassName);
            finish();
            return;
        }

        Object fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor. Any failure is printed and
            // leaves fragment null, which the next check turns into finish.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fragment == null || !(fragment instanceof Fragment)) {
            FileLogger.error("Error: " + fragmentClassName + " is not a fragment");
            finish();
            return;
        }
        // getExtras is non-null here because the fragment_name extra was found above.
        if (intent.getExtras().containsKey("fragment_args")) {
            Bundle fragmentArgs = (Bundle) intent.getExtras().getParcelable("fragment_args");
            // Bundle.getInt gives 0 for an absent key. An args bundle without these keys therefore
            // yields no flags and input mode 0, which still passes the inputMode > -1 test below.
            presentFlags = fragmentArgs.getInt("present_flags");
            inputMode = fragmentArgs.getInt("present_flags_input_mode");
            ((Fragment) fragment).setArguments(fragmentArgs);
        }

        // set up the bar by flags
        notTitleBar = (presentFlags & 2) == 2;
        // Bits: 1 hides the status bar, 2 drops the title bar, 4 picks the alternate layout, 8
        // makes the background transparent, 16 sets titleBarHidden and 32 enables
        // tap-to-hide-keyboard. For example, present_flags 42 is 32 + 8 + 2: tap-to-hide, a
        // transparent background and no title bar, with the status bar kept.
        notStatusBar = (presentFlags & 1) == 1;
        isAltLayout = (presentFlags & 4) == 4;
        isTransparentBackground = (presentFlags & 8) == 8;
        isTitleBarHidden = (presentFlags & 16) == 16;
        isTapToHideKeyboard = (presentFlags & 32) == 32;

        tapToHideKeyboard = isTapToHideKeyboard;
        titleBarHidden = isTitleBarHidden;
        transparentBackground = isTransparentBackground;
        if (inputMode > -1) {
            getWindow().setSoftInputMode(inputMode);
        }

        if (notStatusBar) {
            // The window is set up before setContentView, so the status-bar branch has to come
            // first.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            resetStatusBar();
            // Short-edges cutout mode exists from API 28 and lets the fullscreen content draw into
            // the display cutout area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        }
        // Both the window background and, after inflation, the content container are cleared, so
        // the page beneath shows through.
        if (transparentBackground) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Bit 4 chooses between the two layouts; the lookups below use the same ids for either
        // one.
        if (isAltLayout) {
            setContentView(R.layout.o0);
        } else {
            setContentView(R.layout.a7);
        }
        if (notStatusBar) {
            // With the status bar hidden, this root stops reserving space for the system bars, so
            // content can reach the top edge.
            findViewById(R.id.rb).setFitsSystemWindows(false);
        }
        coordinatorLayout = findViewById(R.id.agd);
        appBarLayout = findViewById(R.id.an3);
        callTipBar = findViewById(R.id.axq);
        titleBar = findViewById(R.id.an2);
        contentContainer = findViewById(R.id.aga);

        // The app bar is removed from its parent and the title bar and tip bar references are
        // dropped. getCallTipBar then returns null and replaceFragment passes a null title bar,
        // while appBarLayout still references the detached view.
        if (notTitleBar) {
            coordinatorLayout.removeView(appBarLayout);
            callTipBar = null;
            titleBar = null;
        }
        if (transparentBackground) {
            contentContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        // Installs the fragment into the content container, the same view looked up by R.id.aga
        // above.
        replaceFragment(R.id.aga, (Fragment) fragment);
    }

    /**
     * Not calling super leaves outState without view or fragment state, so a recreated activity
     * rebuilds its fragment from the intent alone in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do not save fragment status.
    }

    /**
     * onStart, onResume, onPause and onStop forward to onEnter, onRefresh, onPageEvent and onLeave
     * of the attached BaseContainerFragment, each after the base call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (baseFragment != null) {
            baseFragment.onEnter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (baseFragment != null) {
            baseFragment.onRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (baseFragment != null) {
            baseFragment.onPageEvent();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (baseFragment != null) {
            baseFragment.onLeave();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from this check are swallowed so teardown always reaches the clearing below.
        try {
            ScreenUtils.checkView(findViewById(android.R.id.content));
        } catch (Exception e) {

        }
        // With baseFragment cleared, any later finish, back or result call takes the base-activity
        // path.
        baseFragment = null;
        titleBar = null;
        callTipBar = null;
        coordinatorLayout = null;
        contentContainer = null;
    }

    @Override
    protected YCCallTipBar getCallTipBar() {
        return callTipBar;
    }

    @Override
    protected boolean canShowTip() {
        // No tip is shown unless a BaseContainerFragment is attached.
        if (baseFragment != null) {
            return baseFragment.allowsBack();
        }
        return false;
    }

    /**
     * Debug builds reject any fragment that is not a BaseContainerFragment. Release builds still show it,
     * but lifecycle forwarding, results, back and finish then bypass it.
     */
    void replaceFragment(int id, Fragment fragment) {
        currentFragment = fragment;
        if (fragment instanceof BaseContainerFragment) {
            baseFragment = (BaseContainerFragment) fragment;
        } else {
            if (DalvenoApplication.DEBUG) {
                throw new IllegalArgumentException("Illegal fragment (" + fragment +
                        "), must be BaseFragment's child.");
            } else {
                baseFragment = null;
            }
        }
        if (baseFragment != null) {
            // Attached before the transaction is committed, so the fragment gets the container,
            // app bar and title bar (null when bit 2 removed the bar) before it is added.
            baseFragment.attachToContainer(this, appBarLayout, titleBar);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(id, fragment);
        // commit schedules the replace; it is not executed synchronously here.
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        // Without a BaseContainerFragment, the result goes to the base activity unmasked. For
        // example, request code 0x10005 reaches the fragment as 5.
        if (baseFragment != null) {
            // only the lower 16 bits carry the request code
            baseFragment.onActivityResult(arg0 & 0xffff, arg1, arg2);
        } else {
            super.onActivityResult(arg0, arg1, arg2);
        }
    }

    @Override
    protected String getPageName() {
        // Falls back to "unknown" when no BaseContainerFragment is attached.
        return baseFragment != null ? baseFragment.getPageName() : "unknown";
    }

    /**
     * While a BaseContainerFragment is attached, finish only asks it to close. Every finish in onCreate
     * runs before replaceFragment, so those calls close the activity directly.
     */
    @Override
    public void finish() {
        if (baseFragment != null) {
            baseFragment.presentDefault();
        } else {
            makeWindowTransparent();
        }
    }

    public BaseContainerFragment getBaseFragment() {
        return baseFragment;
    }

    /**
     * Closes the activity through the base finish, bypassing the fragment; finish uses it when no
     * BaseContainerFragment is attached.
     */
    public void makeWindowTransparent() {
        super.finish();
    }

    /**
     * Exceptions from either path are swallowed, so a failing back handler leaves the activity
     * open instead of crashing.
     */
    @Override
    public void onBackPressed() {
        try {
            if (baseFragment != null) {
                baseFragment.handleBackPressed();
            } else {
                applyDefaultStatusBar();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs the base activity's default back behaviour and swallows its exceptions.
     */
    public void applyDefaultStatusBar() {
        try {
            super.onBackPressed();
        } catch (Exception e) {

        }
    }

    /**
     * Lays content out under the status and navigation bars and hides both. With
     * SYSTEM_UI_FLAG_IMMERSIVE, a swipe brings the bars back and they stay until hidden again.
     */
    public void resetStatusBar() {
        int flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void setStatusBarColorAndSave(int color) {
        super.setStatusBarColorAndSave(color);
    }

    @Override
    public void setStatusBarColorRes(int color) {
        super.setStatusBarColorRes(color);
    }

    @Override
    protected boolean shouldSkipAliveTime() {
        // Returns the value parsed from present flag bit 16.
        return titleBarHidden;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity's own handling runs first, then the attached fragment receives the same
        // arrays.
        if (baseFragment != null) {
            baseFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Position of the last ACTION_DOWN, reset to 0 after each ACTION_UP.
     */
    private float downX = 0;
    private float downY = 0;

    /**
     * Every event still reaches the base dispatch; this only watches DOWN and UP. For example,
     * down at (100, 200) and up at (108, 195) stays within 10 px on both axes and counts as a tap,
     * but an up at (112, 200) does not.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!tapToHideKeyboard) return super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float upX = event.getX();
            float upY = event.getY();
            // a move beyond 10px is not treated as a tap
            if (upX > downX + 10f || upX < downX - 10f || upY > downY + 10f || upY < downY - 10f) {
                downX = 0;
                downY = 0;
                return super.dispatchTouchEvent(event);
            }
            // Only a focused EditText is considered, and the tap must fall outside its bounds, so
            // tapping inside the field keeps the keyboard open.
            View v = getCurrentFocus();
            if (isTouchOutside(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
            downX = 0;
            downY = 0;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isTouchOutside(View v, MotionEvent event) {
        // Compares the event coordinates with the view's bounds in window coordinates. The
        // comparisons are strict, so a tap exactly on an edge counts as outside; a null or
        // non-EditText view always gives false.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly forced open.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
