/*
 * Base fragment that fixes how views are created and which lifecycle callbacks subclasses may
 * change: onCreateView is final and stores whatever createView returns in rootView, while onStart,
 * onResume, onPause and onStop are final pass-throughs to the superclass. isDestroyed and
 * isActivityFinished look only at the host activity.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 所有Fragment的基类
 * onCreateView 为 final，子类通过重写 createView 提供视图
 */
public abstract class BaseFragment2 extends Fragment{

    private boolean initialized = false;

    protected View rootView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * 调用 createView 创建视图，并保存到 rootView
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater,
                container, savedInstanceState);
        return rootView;
    }

    /**
     * Subclasses override this to supply their view; the default falls back to the superclass,
     * which for a plain Fragment yields no view, so rootView stays null.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();

    }


    @Override
    public final void onStart() {
        super.onStart();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public boolean isDestroyed() {
        return isActivityFinished();
    }

    public boolean isActivityFinished(){
        Activity activity=getActivity();
        // A detached fragment (no activity) counts as finished, so callers can check this before
        // touching the activity.
        if (activity==null || activity.isFinishing()){
            return true;
        }
        return false;
    }




}
