/*
 * Base fragment for screens hosted by a CommonPagerActivity, routing navigation, shared state and
 * finishing through that host. onAttach stores the host in the activity field and onDetach clears
 * it, so once the fragment is detached or the host is finishing, the guarded helpers do nothing or
 * return null. Subclasses open other pages through startPager or startPagerWithArgs, which record
 * entry times for two verify pages in the host's state before asking the host to show the page.
 * Key-value state is stored on the host rather than on the fragment.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalveno.ui.pager.CommonPagerActivity;

import java.io.Serializable;

public abstract class BaseCommonFragment extends Fragment {

    /**
     * Host captured in onAttach and cleared in onDetach; null means the fragment is not attached,
     * and the guarded helpers below then do nothing.
     */
    protected CommonPagerActivity activity = null;

    /***
     * get TAG for pager
     */
    abstract protected String getPagerTag();

    abstract public String getPagerTitle();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects any other kind of host, since every helper below relies on the host's state and
        // page methods.
        if (!(activity instanceof CommonPagerActivity)) {
            throw new RuntimeException("error: fragment " + getClass().getSimpleName() + " should attached to common window only.");
        }
        this.activity = (CommonPagerActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the field from getActivity() only if onAttach has not already set it.
        if (activity == null) {
            activity = (CommonPagerActivity) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Plays the page-start transition on the host after the launch request.
        ActivityTransition.pageStart(getActivity());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Drops the request when detached, so no result will arrive for requestCode.
        if (null == activity) {
            return;
        }
        super.startActivityForResult(intent, requestCode);
        ActivityTransition.pageStart(getActivity());
    }

    protected void startPager(String pageTag, String pageTitle,int state_id) {
        startPagerWithArgs(pageTag, null, pageTitle, state_id);
    }

    /***
     * Shows the pager with the given tag on the host activity.
     */
    protected void startPagerWithArgs(String pageTag, Bundle pageArgs, String pageTitle,int state_id) {
        if (null == activity) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        // The timestamp is written before the page is shown, so the entry time is already in the
        // host state when the page appears.
        recordPagerTimestamp(pageTag, activity);
        activity.showPageOnMainThread(pageTag, pageArgs, pageTitle, state_id);

    }

    private void recordPagerTimestamp(String pageTag, CommonPagerActivity activity) {
        // Compares case-insensitively against the values returned by the two verify fragments'
        // getTipHeight(); any other tag records nothing.
        if (RegisterVerifyCodeFragment.getTipHeight().equalsIgnoreCase(pageTag)) {
            activity.putState("key.enter_register_verify_pager_timestamp", System.currentTimeMillis());
        } else if (PhoneVerifyFragment.getTipHeight().equalsIgnoreCase(pageTag)) {
            activity.putState("key.enter_get_back_verify_pager_timestamp", System.currentTimeMillis());
        }
    }


    public <T extends Serializable> void putSerializable(String key, T value) {
        if (null == activity || activity.isFinishing()) {
            return;
        }

        activity.putState(key, value);
    }

    /**
     * Returns null when detached or finishing, so callers cannot tell that case from a missing
     * key.
     */
    public <T extends Serializable> T getSerializable(String key) {
        if (null == activity || activity.isFinishing()) {
            return null;
        }

        return activity.getState(key);
    }

    public void removeArg(String key) {
        if (null == activity || activity.isFinishing()) {
            return;
        }

        activity.removeState(key);
    }

    public void resetPager() {
        if (null == activity || activity.isFinishing()) {
            return;
        }

        activity.resetStatusBar();
    }

    public void finishPager() {
        Activity activity = this.activity;

        if (activity == null) {
            // the field may already be cleared, fall back to the host activity
            activity = getActivity();
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.finish();
    }

    /***
     * invoke in sub fragment class, when the related activity is not NULL and
     * the fragment is still attached into the the main activity.
     *
     * @return true, when the sub fragment is still active, otherwise false
     */
    protected boolean isPagerActive() {
        Activity activity = this.activity;
        return !isDetached() && null != activity && !activity.isFinishing();
    }

    protected boolean isPagerInactive() {
        return !isPagerActive();
    }
}
