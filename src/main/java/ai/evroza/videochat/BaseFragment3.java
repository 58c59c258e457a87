package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Base page that must live in a DalvenoContainerActivity and offers status-bar, result and
 * exit-animation helpers.
 */
public abstract class BaseFragment3 extends Fragment {
    protected DalvenoContainerActivity activity = null;
    protected AppBarLayout appBarLayout;
    protected YCTitleBar titleBar;
    protected View contentView;

    protected void setupTitleBar(final DalvenoContainerActivity activity,
                                 AppBarLayout appBarLayout, final YCTitleBar titleBar) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host, or a null context, throws instead of leaving activity unset.
        if (context == null || !(context instanceof DalvenoContainerActivity)) {
            throw new RuntimeException("base fragment can only attached to DalvenoContainerActivity, got: " + context);
        }
        this.activity = (DalvenoContainerActivity) context;
        // contentView is the host's root content view, not a view inflated by the page.
        this.contentView = activity.findViewById(android.R.id.content);
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Fields are set before setupTitleBar so overrides can use them; the default hook does
     * nothing.
     */
    public final void attachPage(DalvenoContainerActivity activity,
                                 AppBarLayout appBarLayout, YCTitleBar titleBar) {
        this.activity = activity;
        this.appBarLayout = appBarLayout;
        this.titleBar = titleBar;
        setupTitleBar(activity, appBarLayout, titleBar);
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

    public void hideLoading() {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.applyDefaultStatusBar();
        }
    }

    public abstract String getPageName();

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
}
