package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Base page that must live in a DalvenoContainerActivity and offers status-bar, result and
 * exit-animation helpers.
 */
public abstract class BaseContainerFragment extends Fragment {
    protected DalvenoContainerActivity activity = null;
    protected AppBarLayout appBarLayout;
    protected YCTitleBar titleBar;
    protected View contentView;
    /**
     * The host under the other names pages read it by; set and cleared together with activity.
     */
    protected DalvenoContainerActivity hostActivity;
    protected DalvenoContainerActivity containerActivity;
    protected DalvenoContainerActivity attachedActivity;
    protected DalvenoContainerActivity ownerActivity;
    protected YCTitleBar toolbar;
    protected Context context;

    /**
     * The title bar hook, known to the pages under several names: attachPage, setupTitleBar,
     * onInitTitleBar, onSetupTitleBar and initTitleBar. A page overrides one of them; each
     * default hands on to the next, and the last does nothing.
     */
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        setupTitleBar(activity, appBarLayout, titleBar);
    }

    protected void setupTitleBar(final DalvenoContainerActivity activity,
                                 AppBarLayout appBarLayout, final YCTitleBar titleBar) {
        onInitTitleBar(activity, appBarLayout, titleBar);
    }

    protected void onInitTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        onSetupTitleBar(activity, appBarLayout, titleBar);
    }

    protected void onSetupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        initTitleBar(activity, appBarLayout, titleBar);
    }

    protected void initTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host, or a null context, throws instead of leaving activity unset.
        if (context == null || !(context instanceof DalvenoContainerActivity)) {
            throw new RuntimeException("base fragment can only attached to DalvenoContainerActivity, got: " + context);
        }
        this.activity = (DalvenoContainerActivity) context;
        setHostAliases(this.activity);
        // contentView is the host's root content view, not a view inflated by the page.
        this.contentView = activity.findViewById(android.R.id.content);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Pages call this first in onCreateView; the container has bound the title bar by then, so
     * there is nothing left to set up here.
     */
    protected void setupPage(Bundle savedInstanceState) {
    }

    @Override
    public void onDetach() {
        this.activity = null;
        setHostAliases(null);
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Fields are set before the title bar hook so overrides can use them.
     */
    public final void attachToContainer(DalvenoContainerActivity activity,
                                 AppBarLayout appBarLayout, YCTitleBar titleBar) {
        this.activity = activity;
        setHostAliases(activity);
        this.appBarLayout = appBarLayout;
        this.titleBar = titleBar;
        this.toolbar = titleBar;
        attachPage(activity, appBarLayout, titleBar);
    }

    /**
     * Unlike setTitleBarColor, this color is also saved by the activity.
     */
    protected void setStatusBarColor(int color) {
        if (this.activity != null) {
            this.activity.setStatusBarColorAndSave(color);
        }
    }

    protected void setTitleBarColor(int color) {
        if (this.activity != null) {

            this.activity.setStatusBarColorRes(color);
        }
    }

    protected int getColorValue(int colorId) {
        return this.activity.getResources().getColor(colorId);
    }


    public void onEnter() {
        onShow();
    }

    /**
     * The page is shown again (its host started); the same hook as onEnter.
     */
    public void onShow() {
    }

    public void onLeave() {
    }

    public void presentDefault() {
        this.presentWithAnim(getPresentType());
    }

    public void present(int presentType) {
        this.presentWithAnim(presentType);
    }

    /**
     * Result calls are dropped silently when no activity is attached.
     */
    public final void setResultCode(int resultcode) {
        Activity activity = this.activity;
        if (activity != null) {
            activity.setResult(resultcode);
        }
    }

    public final void setResultWithIntent(int resultcode, Intent data) {
        Activity activity = this.activity;
        if (activity != null) {
            activity.setResult(resultcode, data);
        }
    }

    /**
     * True if either activity reference is missing or finishing.
     */
    public final boolean isActivityGone() {
        return this.activity == null
                || this.activity.isFinishing()
                || this.isDetached()
                || this.getActivity() == null
                || this.getActivity().isFinishing();
    }


    /**
     * The window is made transparent before any animation; 0 and unknown types play none.
     */
    public void presentWithAnim(int presentType) {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.makeWindowTransparent();
            switch (presentType) {
                case 0:
                    break;
                case 1:
                    // Animation errors are logged so a failed animation cannot crash the page.
                    try {
                        PageAnimation.pageFinish(this.activity);
                        break;
                    } catch (Throwable throwable) {
                        FileLogger.errorWithThrowable("Present anim error.", throwable);
                        break;
                    }

                case 2:
                    try {
                        PageAnimation.pageFinishUp(this.activity);
                        break;
                    } catch (Throwable throwable) {
                        FileLogger.errorWithThrowable("Present anim error.", throwable);
                        break;
                    }
                case 3:
                    try {
                        PageAnimation.pageFinishDown(this.activity);
                        break;
                    } catch (Throwable throwable) {
                        FileLogger.errorWithThrowable("Present anim error.", throwable);
                        break;
                    }
                case 4:
                    try {
                        PageAnimation.pageFinishFade(this.activity);
                        break;
                    } catch (Throwable throwable) {
                        FileLogger.errorWithThrowable("Present anim error.", throwable);
                        break;
                    }
                case 5:
                    try {
                        PageAnimation.pageFinishSlide(this.activity);
                        break;
                    } catch (Throwable throwable) {
                        FileLogger.errorWithThrowable("Present anim error.", throwable);
                    }
            }
        }
    }

    public void onRefresh() {
    }

    public void onPageEvent() {
    }

    public void onBackPressed() {
    }

    /** Back (the activity's onBackPressed): the page's hideLoading, which pages override as their back step. */
    public void handleBackPressed() {
        hideLoading();
    }

    public void hideLoading() {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.applyDefaultStatusBar();
        }
    }

    /**
     * The page's name for analytics and logs. Pages give it under one of several names
     * (getPageName, getPageTag, getFragmentName, getFragmentTag, getTrackName, getCallbackName);
     * each default hands on to the next, and the last gives the class name.
     */
    public String getPageName() {
        return getPageTag();
    }

    public String getPageTag() {
        return getFragmentName();
    }

    public String getFragmentName() {
        return getFragmentTag();
    }

    public String getFragmentTag() {
        return getTrackName();
    }

    public String getTrackName() {
        return getCallbackName();
    }

    public String getCallbackName() {
        return getClass().getSimpleName();
    }

    public boolean allowsBack() {
        return true;
    }

    protected boolean isActivityAlive() {
        return this.activity != null && !this.activity.isFinishing();
    }


    /**
     * Default 1 selects PageAnimation.pageFinish in presentWithAnim.
     */
    protected int getPresentType() {
        return 1;
    }

    private void setHostAliases(DalvenoContainerActivity host) {
        this.hostActivity = host;
        this.containerActivity = host;
        this.attachedActivity = host;
        this.ownerActivity = host;
        this.context = host;
    }

    public DalvenoContainerActivity getHostActivity() {
        return activity;
    }

    protected Context getHostContext() {
        return activity;
    }

    protected Context getActivityContext() {
        return activity;
    }

    protected Bundle getArgs() {
        return getArguments();
    }

    protected Bundle getPageArguments() {
        return getArguments();
    }

    protected String getResString(int resId) {
        return getString(resId);
    }

    protected String getStr(int resId) {
        return getString(resId);
    }

    protected String formatString(int resId, Object... args) {
        return getString(resId, args);
    }

    protected String formatResString(int resId, Object... args) {
        return getString(resId, args);
    }

    protected Resources getRes() {
        return getResources();
    }

    protected int getColor(int colorId) {
        return getResources().getColor(colorId);
    }

    protected int getColorCompat(int colorId) {
        return getResources().getColor(colorId);
    }

    protected int resolveColor(int colorId) {
        return getResources().getColor(colorId);
    }

    protected void setStatusBarColorRes(int color) {
        setTitleBarColor(color);
    }

    public boolean isAttachedToUi() {
        return isActivityAlive();
    }

    protected boolean isUiActive() {
        return isActivityAlive();
    }

    protected boolean isViewAlive() {
        return isActivityAlive();
    }

    protected boolean isFragmentAlive() {
        return isActivityAlive();
    }

    protected boolean isUiAvailable() {
        return isActivityAlive();
    }

    protected boolean isPageGone() {
        return isActivityGone();
    }

    protected boolean isViewDetached() {
        return isActivityGone();
    }

    protected boolean isDestroyed() {
        return isActivityGone();
    }

    protected boolean isActivityFinishing() {
        return isActivityGone();
    }

    /**
     * Leaves the page the way the back arrow does.
     */
    protected void finish() {
        presentDefault();
    }

    protected void closePage(int presentType) {
        present(presentType);
    }

    protected void finishPage() {
        presentDefault();
    }

    protected void finishPage(int presentType) {
        present(presentType);
    }

    protected void startActivityIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    /**
     * The page became visible to the user or stopped being so (in a pager); the same hook as
     * setVisibleToUser.
     */
    public void onVisibilityChanged(boolean visible) {
        setVisibleToUser(visible);
    }

    public void setVisibleToUser(boolean visible) {
    }
}
