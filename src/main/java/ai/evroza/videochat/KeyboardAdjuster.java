/*
 * Detects the soft keyboard by how much taller the window's root view is than the given root view,
 * and scrolls the ScrollView so the input view stays visible. start() registers a global-layout
 * listener; each layout pass calls checkSoftInputVisible(), and the listener acts only when the
 * visible state flips. When the keyboard shows, it scrolls up by however much the input view falls
 * short of the configured button height. When it hides, it scrolls back to the top. stop()
 * unregisters the listener and drops every view reference, so the object cannot be restarted.
 */
package ai.evroza.videochat;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class KeyboardAdjuster {
    View rootView, inputView;
    ScrollView scrollView;

    public KeyboardAdjuster(View rootView, ScrollView scrollView, View inputView) {
        this.rootView = rootView;
        this.scrollView = scrollView;
        this.inputView = inputView;
        if (this.rootView == null || this.scrollView == null || this.inputView == null) {
            throw new IllegalArgumentException("view must not be null! root:" + this.rootView + ", scroll:" + this.scrollView + ", mView:" + this.inputView);
        }
    }

    /**
     * The last obscured root height seen in each keyboard state; their difference gives the
     * keyboard height.
     */
    int hiddenHeight = 0, visibleHeight = 0;
    boolean softInputVisible = false;
    /**
     * Starts at -1, gets a 280dp default in start(), and is later replaced by the measured value;
     * it is only logged.
     */
    int keyboardHeight = -1;
    /**
     * Minimum visible height, in pixels, that the input view should have once the keyboard is up;
     * set in start().
     */
    int loginButtonHeight = -1;
    Rect mRect = new Rect();


    private boolean checkSoftInputVisible() {
        ThreadUtils.isUiThread();
        if (rootView == null) return false;
        // 根视图被遮挡的高度
        int rootInvisibleHeight = rootView.getRootView().getHeight() - rootView.getHeight();
        // Example: window 2000px and root view 1100px give 900px obscured; at density 3 that is
        // 300dp, above the 100dp threshold.
        int rootInvisibleDpHeight = ScreenUtils.pxToDp(rootInvisibleHeight);
        boolean visible = rootInvisibleDpHeight > 100;

        if (visible) {
            visibleHeight = rootInvisibleHeight;
            // Example: 900px obscured with the keyboard up and 100px with it hidden gives 800px.
            keyboardHeight = visibleHeight - hiddenHeight;
        }else{
            // Records the baseline (for instance a navigation bar) so it is not counted in
            // keyboard height.
            hiddenHeight = rootInvisibleHeight;
        }
        return visible;
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            FileLogger.info("on global Layout");

            boolean nowActive = checkSoftInputVisible();
            if (scrollView == null || inputView == null) return;

            // Layout passes fire often, so the listener reacts only when the visible state
            // changes.
            if (softInputVisible != nowActive) {
                int keyHeight = keyboardHeight;
                if (nowActive) {
                    FileLogger.info("soft input is visible" + " - " + keyHeight + ", nowActive: " + nowActive + ", old: " + softInputVisible);

                    inputView.getGlobalVisibleRect(mRect);
                    FileLogger.info("mRect:" + mRect + ", mLoginButtonHeight:" + loginButtonHeight);
                    // The visible height of the input view; example: 40px visible against 120px
                    // required scrolls by 80px.
                    int dHeight = mRect.bottom - mRect.top;
                    if (dHeight < loginButtonHeight) {
                        scrollView.smoothScrollBy(0, loginButtonHeight - dHeight);
                    }

                } else {
                    FileLogger.info("soft input is hidden" + " - nowActive: " + nowActive + ", old: " + softInputVisible);
                    scrollView.smoothScrollTo(0, 0);
                }
                // Updated last, so the branch above compares against the previous state.
                softInputVisible = nowActive;
            }
        }
    };

    public void start() {
        keyboardHeight = ScreenUtils.dpToPx(280);
        loginButtonHeight = AppContext.getContext().getResources().getDimensionPixelOffset(R.dimen.hc);
        // Layout callbacks begin only after this, so both heights must already be set.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void stop() {
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        // Nulling the fields makes later calls to the listener return early or skip.
        layoutListener = null;
        rootView = null;
        scrollView = null;
        inputView = null;
    }
}
