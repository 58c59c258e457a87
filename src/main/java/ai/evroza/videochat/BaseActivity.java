/*
 * Base activity whose lifecycle overrides wrap the parent calls so that exceptions are logged
 * through FileLogger instead of crashing. It reapplies the locale on creation and on configuration
 * changes, and keeps the resumed activity in a static weak reference. Each setContentView overload
 * makes the content root visible, looks up the status bar placeholder and marks the content as
 * set. startActivityForResult reads an animation-type extra to choose the page transition after
 * launch.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppActivity
{
    /**
     * Set on every onResume and cleared in onDestroy only while it still points at the dying
     * activity, so an older activity's teardown cannot drop a newer one's reference. The weak
     * reference does not keep a destroyed activity alive.
     */
    public static WeakReference<BaseActivity> currentActivity = null;

    private final String pageName;

    private boolean contentViewSet = false;
    private View statusBarView;

    /**
     * The platform creates activities through a no-argument constructor, so each concrete subclass
     * needs its own no-argument constructor that passes a page name here.
     */
    public BaseActivity(String pageName)
    {
        this.pageName = pageName;
    }

    /**
     * Stays null until onCreate, and remains null if super.onCreate throws, because
     * getStatusBarColor is then skipped.
     */
    private Integer statusBarColor = null;
    /**
     * Guards the resumed flag, which onResume and onPause write inside this lock.
     */
    final Object lock = new Object();
    private boolean resumed = false;

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("failed to process back pressed", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            statusBarColor = getStatusBarColor();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }
        // Placed outside the try, so the locale is applied even when super.onCreate failed.
        LocaleHelper.wrapContext(this);
    }

    /**
     * Drops the window background and makes the decor view transparent. It runs 500 ms after
     * onResume on supporting devices, and TbsFragment.finishWithAnim calls it before a finish
     * animation.
     */
    public void setTransparentWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The content root is made visible before inflating, so a layout set into a hidden root
        // still shows.
        ViewUtils2.setVisibility(findViewById(android.R.id.content), View.VISIBLE);
        super.setContentView(layoutResID);
        // The lookup comes after super.setContentView because findViewById can only find the
        // placeholder once the layout is in place.
        applyStatusBarView();
        contentViewSet = true;
    }

    @Override
    public void setContentView(View view) {
        ViewUtils2.setVisibility(findViewById(android.R.id.content), View.VISIBLE);
        super.setContentView(view);
        applyStatusBarView();
        contentViewSet = true;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewUtils2.setVisibility(findViewById(android.R.id.content), View.VISIBLE);
        super.setContentView(view, params);
        applyStatusBarView();
        contentViewSet = true;
    }

    /**
     * Looks up the status bar view by the id from "getStatusBarViewId".
     * Returns immediately if status bar support is not enabled.
     */
    protected void applyStatusBarView()
    {
        if (DeviceInfo.isStatusBarSupported())
        {
            Integer statusBarID = getStatusBarViewId();
            if (null != statusBarID)
            {
                statusBarView = findViewById(statusBarID);
                // In debug builds a layout without the placeholder fails at once. In other builds
                // statusBarView is simply left null.
                if (DebugFlags.enabled && null == statusBarView) {
                    throw new IllegalArgumentException("Miss status bar inside, please setup!!!");
                }
            }
        }
    }

    protected int getStatusBarColor() {
        return getResources().getColor(R.color.jd);
    }

    /**
     * Returning null makes applyStatusBarView skip the lookup, so a subclass can override this to
     * opt out of the placeholder.
     */
    protected Integer getStatusBarViewId() {
        if (DeviceInfo.isStatusBarSupported()) {
            return R.id.b0w;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }

        synchronized (lock) {
            resumed = true;
        }
        currentActivity = new WeakReference<BaseActivity>(this);
        if (DeviceInfo.isTransparentSupported()) {
            // Posted to the main thread with a 500 ms delay rather than applied at once, and only
            // on devices where DeviceInfo reports transparency support.
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    setTransparentWindow();
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }

        synchronized (lock) {
            resumed = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is wrapped again after each configuration change, matching what onCreate
        // does.
        LocaleHelper.wrapContext(this);
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed", t);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public Object getSystemService(String name) {
        // the audio service is taken from the application context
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

        // Only clears the shared reference when it is this activity, so a newer resumed activity
        // stays registered.
        if (null != currentActivity && currentActivity.get() == this)
        {
            currentActivity.clear();
            currentActivity = null;
        }
    }

    /**
     * Starts the activity and plays the page animation named by the
     * "key.open_anim_type" extra, which is removed from the intent.
     */
    @Override
    public void startActivityForResult(Intent intent, int request) {
        try {
            // The default of -1 means no animation. The extra is removed before launch, so the
            // started activity never sees it.
            int animType = intent.getIntExtra("key.open_anim_type", -1);
            intent.removeExtra("key.open_anim_type");
            super.startActivityForResult(intent, request);
            // do some animation here ~
            if (animType == 1) {
                PageAnimation.pageStart(this);
            } else if (animType == 2) {
                PageAnimation.pageStartUp(this);
            } else if (animType == 3) {
                PageAnimation.pageStartDown(this);
            }
        } catch (Throwable t) {
            // Any failure, including a failed launch, is printed and swallowed, so callers get no
            // signal that nothing started.
            t.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A headset button release is consumed here and rebroadcast as the MEDIA_BUTTON
            // action. Every other key goes to the default handling.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                BroadcastHelper.sendAction("android.intent.action.MEDIA_BUTTON");
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
