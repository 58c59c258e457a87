/*
 * Base for fragments hosted by TbsWebActivity. onAttach rejects any other host and caches the
 * activity and its content root. bindHost hands over the app bar and title bar and then calls the
 * onBind hook. The result and finish helpers act only while an activity is attached and not
 * finishing. The empty methods are hooks for subclasses.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.webview.TBS.TbsWebActivity;

public abstract class TbsFragment extends Fragment {
    protected AppBarLayout appBarLayout;
    protected YCTitleBar titleBar;
    protected View contentView;

    protected TbsWebActivity activity = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context, including null, throws, so this fragment can only be added to a
        // TbsWebActivity.
        if (context != null && context instanceof TbsWebActivity) {
            activity = (TbsWebActivity) context;
        } else {
            throw new RuntimeException("base fragment can only attached to TbsWebActivity, got: " + context);
        }
        this.contentView = activity.findViewById(android.R.id.content);
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so the result and finish helpers become no-ops afterwards.
        activity = null;
        super.onDetach();
    }

    /**
     * Final, and stores all three fields before calling onBind, so overrides can use them. It also
     * sets the activity apart from onAttach.
     */
    public final void bindHost(TbsWebActivity activity,
                               AppBarLayout appBarLayout,
                               YCTitleBar titleBar)
    {
        this.activity = activity;
        this.appBarLayout = appBarLayout;
        this.titleBar = titleBar;
        onBind(activity, appBarLayout, titleBar);
    }

    protected void onBind(TbsWebActivity activity,
                             AppBarLayout appBarLayout,
                             YCTitleBar titleBar) {

    }

    public void onPrepare() {

    }

    /**
     * Type 1 maps to pageFinish in finishWithAnim. Subclasses override this to change what
     * finishDefault plays.
     */
    protected int getDefaultAnimType(){
        return 1;
    }

    public void finishDefault() {
        finishWithAnim(getDefaultAnimType());
    }

    public void onTitleBarRightClick() {
    }

    public void onBackPressed() {
    }

    public void onRefresh() {
    }

    public final void setResultCode(int code) {
        if (activity != null) {
            activity.setResult(code);
        }
    }

    public final void setResultWithIntent(int code, Intent intent) {
        if (activity != null) {
            activity.setResult(code, intent);
        }
    }

    /**
     * The window is made transparent before the animation call. Types 1 to 5 map to pageFinish,
     * pageFinishUp, pageFinishDown, pageFinishFade and pageFinishSlide. Other values make no
     * PageAnimation call, and animation errors are only logged.
     */
    public void finishWithAnim(final int animType) {
        if (activity != null && !activity.isFinishing()) {
            activity.setTransparentWindow();
            try {
                switch(animType) {
                    case 1: {
                        PageAnimation.pageFinish(activity);
                        break;
                    }
                    case 2:{
                        PageAnimation.pageFinishUp(activity);
                        break;
                    }
                    case 3:{
                        PageAnimation.pageFinishDown(activity);
                        break;
                    }
                    case 4: {
                        PageAnimation.pageFinishFade(activity);
                        break;
                    }
                    case 5: {
                        PageAnimation.pageFinishSlide(activity);
                        break;
                    }
                }
            } catch (Throwable t) {
                FileLogger.errorWithThrowable("Present anim error.", t);
            }
        }
    }

    public void finishActivity() {
        if (activity != null && !activity.isFinishing()) {
            // Closes through the activity's default back handling rather than a direct finish
            // call.
            activity.backPressedDefault();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
