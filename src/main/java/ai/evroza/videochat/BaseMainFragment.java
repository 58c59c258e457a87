/*
 * A support Fragment base for pages that only DalvenoMainActivity may host, with its own
 * page-visible flag driven by the callers of resumePage and pausePage instead of by onResume.
 * onCreateView stores the view built by createContentView, and tryFirstLoad runs onFirstLoad from
 * whichever of onCreateView or resumePage comes second. resumePage and pausePage call the subclass
 * hooks and start or end a SessionTracker page timer keyed by getPageTag. The host activity cached
 * on attach is cleared on detach, and getRouter reads the tab controller through it. onStart,
 * onPause and onStop are final, so subclasses react to visibility through the page hooks.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.ui.DalvenoMainActivity;

/**
 * Fragments hosted only by DalvenoMainActivity. Page resume state is tracked apart from the fragment
 * lifecycle, and onFirstLoad runs once both the view and a resumed page exist.
 */
public abstract class BaseMainFragment extends Fragment {

    protected DalvenoMainActivity mainActivity = null;
    /**
     * Time in milliseconds of the last click that isRapidClick accepted; a rejected click does not
     * update it.
     */
    private long lastClickTime = 0;

    /**
     * Changed only by resumePage and pausePage, never by the fragment's own onResume or onPause.
     */
    private boolean resumed = false; // resume to show

    private View rootView = null; // if create view
    /**
     * Set once and never cleared by any method here, so a view created again later does not run
     * onFirstLoad a second time.
     */
    private boolean loaded = false; // if first load

    // this page name
    private final String pageName;

    /**
     * The tab's name for analytics; tabs give it as getPageTag or getPageName, else the name
     * given to the constructor.
     */
    public String getPageTag() {
        return getPageName();
    }

    public String getPageName() {
        return pageName;
    }
    public BaseMainFragment(String pageName) {
        this.pageName = pageName;
    }
    // **********************************************************************************
    // life cycles

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity type fails at once with an exception.
        if (activity != null && activity instanceof DalvenoMainActivity) {
            mainActivity = (DalvenoMainActivity) activity;
        } else {
            throw new RuntimeException("error: fragment " + this.getClass().getSimpleName() + " should attached to main window only.");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike the Activity overload, this one does not throw; a context of another type leaves
        // mainActivity as it was.
        if (context != null && context instanceof DalvenoMainActivity) {
            mainActivity = (DalvenoMainActivity) context;
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be stored before tryFirstLoad, which checks it; if the page is already
        // resumed, onFirstLoad runs here, before the view is returned to the framework.
        rootView = createContentView(inflater, container,  savedInstanceState);

        tryFirstLoad();

        return rootView;
    }

    /**
     * The support Fragment default returns null, which leaves rootView null so onFirstLoad never
     * runs; subclasses must override this to get a first load.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public FragmentActivity getHostActivity() {
        // Before attach or after detach mainActivity is null, so this falls back to getActivity().
        return mainActivity == null ? getActivity() : mainActivity;
    }

    protected FragmentManager getChildManager() {
        return getChildFragmentManager();
    }

    protected void startActivityIntent(Intent intent) {
        startActivity(intent);
    }

    public MainTabController getTabController() {
        return getRouter();
    }

    public MainTabController getMainTabController() {
        return getRouter();
    }

    public MainTabController getRouter() {
        // The cast assumes whatever getActivity() returns is a DalvenoMainActivity.
        Activity ma = mainActivity == null ? getActivity() : mainActivity;
        if (ma == null) {
            return null;
        }
        return ((DalvenoMainActivity)ma).getTabController();
    }

    protected boolean isRapidClick() {
        long currTime = System.currentTimeMillis();
        // Example: a click at 1000 ms is accepted and stored; one at 1300 ms (gap 300) is rapid
        // and not stored; one at 1550 ms is compared with 1000 (gap 550) and accepted. Math.abs
        // also treats a clock that moved back by less than 500 ms as rapid.
        if (Math.abs(currTime - lastClickTime) < 500) {
            return true;
        }

        lastClickTime = currTime;
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    final public void onPause() {
        super.onPause();
    }

    @Override
    final public void onStop() {
        super.onStop();
    }

    @Override
    final public void onStart() {
        super.onStart();
    }

    //
    // **************************************************************************************
    // first load after resume->后才显示
    //
    private void tryFirstLoad() {
        // Example: resumePage runs before the view exists, so rootView is null and nothing
        // happens; the later onCreateView call finds the page resumed and runs onFirstLoad.
        if (!loaded && rootView != null && isPageResumed()) {
            loaded = true;
            if (DebugFlags.enabled) {
                FileLogger.info("page first load : " + this);
            }
            onFirstLoad();
        }
    }

    protected void onFirstLoad() {

    }

    //
    // ***************************************************************************************
    //

    //
    public final void resumePage() {
        // The guard turns repeated calls into no-ops, so the page timer starts only once per
        // resume.
        if (!resumed) {
            resumed = true;
            // First load runs before onPageResumeHook, so the hook can rely on whatever
            // onFirstLoad set up.
            tryFirstLoad();
            onPageResumeHook();
            // start page timer
            SessionTracker.getInstance().startPageTimer(getPageTag());
            if (DebugFlags.enabled) {
                FileLogger.info("on page resume == " + this);
            }
        }
    }

    public final void pausePage() {
        if (resumed) {
            // The hook runs while isPageResumed still returns true; the flag is cleared only
            // afterwards.
            onPagePauseHook();
            resumed = false;
            // end page timer
            SessionTracker.getInstance().endPageTimer(getPageTag());
            if (DebugFlags.enabled) {
                FileLogger.info("on page pause == " + this);
            }
        }
    }

    // on page resume because back from other page
    public void onMoveBackResume() {
        if (DebugFlags.enabled) {
            FileLogger.info("onMoveBackResume : " + this);
        }
    }

    /**
     * Reflects only resumePage and pausePage; a fragment in the resumed lifecycle state can still
     * return false here.
     */
    public final boolean isPageResumed() {
        return resumed;
    }

    public void onPageSelected(int pageIndex) {
        // do nothing now
    }

    protected void onPageResumeHook() {
        // nothing now
    }
    protected void onPagePauseHook() {
        // nothing now
    }


    //
    // **************************************************************************************
    //
    @Override
    public void onDetach() {
        super.onDetach();
        // After this, getRouter falls back to getActivity().
        mainActivity = null;
    }

    public boolean isDestroyed() {
        return isActivityGone();
    }

    public boolean isActivityGone() {
        Activity act = getActivity();
        // A finishing activity also counts as gone; isDestroyed uses this same check rather than
        // Activity.isDestroyed.
        if (act == null || act.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }
}
