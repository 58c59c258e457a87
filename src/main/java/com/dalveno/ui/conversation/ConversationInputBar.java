/*
 * Hosts one of three input bars (text, confirm, dynamic menu) inside a FrameLayout and swaps
 * between them. switchInputBar creates the requested bar on first use, records the mode, and hands
 * the old and new bars to replaceInputBar or its animated variant. replaceInputBar hides the old
 * bar, adds the new one if it was just created, brings it to the front, and calls setup and show.
 * The animated path slides the old bar down, then a posted swap does the replacement and slides
 * the new bar up, with pendingSwap making each swap run once. Panel events are forwarded to the
 * active bar, and visibility changes also start a background favorite-sticker sync guarded by
 * favoritesLoading.
 */
package com.dalveno.ui.conversation;

import ai.evroza.videochat.BackgroundTask;
import ai.evroza.videochat.ConfirmInputBar;
import ai.evroza.videochat.ConversationInputHandler;
import ai.evroza.videochat.InputBar;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.NetworkChecker;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.StickerManager;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.ThreadUtils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.dalveno.ui.conversation.bars.DynamicMenuBar;
import com.dalveno.ui.conversation.bars.TextInputBar;

public class ConversationInputBar extends FrameLayout implements ConversationInputPanel.PanelListener {

    /**
     * Host activity, set from the Context in initHost and replaced by bindActivity; it is passed
     * to each bar's setup and checked before an animated swap.
     */
    ConversationActivity activity = null;

    /**
     * Current mode, as matched by findInputBar: 1 text, 2 confirm, 3 dynamic menu. It starts at 1,
     * but textInputBar stays null until switchInputBar(1, ...) creates it, so getActiveInputBar
     * returns null before then.
     */
    int mode = 1;
    /**
     * Each bar is created on its first switch and then kept, so switching back reuses the same
     * instance.
     */
    ConfirmInputBar extraInputBar = null;
    TextInputBar textInputBar = null;
    DynamicMenuBar dynamicMenuBar = null;

    /**
     * Built once on first use and shared by all animated switches; the listener on hideAnimation
     * is replaced on every switch.
     */
    TranslateAnimation hideAnimation;
    TranslateAnimation showAnimation;

    /** The swap waiting for the running hide animation to end, or null. */
    private Runnable pendingSwap;

    public ConversationInputBar(Context context) {
        super(context);
        initHost(context);
    }

    public ConversationInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHost(context);
    }

    public ConversationInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHost(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationInputBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHost(context);
    }

    /**
     * Only a ConversationActivity context is kept; any other context is logged and leaves activity
     * null until bindActivity sets it.
     */
    protected void initHost(Context context) {
        if (context != null && context instanceof ConversationActivity) {
            this.activity = (ConversationActivity) context;
        } else {
            Logger.error("it seems that InputPanel attached to a wrong host activity: " + context);
        }
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /**
     * bind activity UI interface and set initial state if necessary.
     * */
    public void bindActivity(ConversationActivity hostActivity, ConversationInputHandler inputBarHost) {
        this.activity = hostActivity;
        // Sets up the bar for the current mode with that mode's extra; if no bar has been created
        // yet, nothing else happens.
        int mode = getInputBarMode();
        InputBar inputBar = getActiveInputBar();
        if (inputBar != null) {
            inputBar.setup(hostActivity, inputBarHost, inputBarHost.getExtra(mode));
        }
    }

    /**
     * switch input bar state by specified mode and reinitialize by passed parameters.
     * this method should not be called in worker thread.
     * mode 1 is the text bar, 2 the confirm bar, 3 the dynamic menu bar;
     * withAnim 1 switches with a slide animation.
     * */
    public void switchInputBar(int newMode, int withAnim, ConversationInputHandler host) {
        // The thread check comes first because the steps below inflate views and add them to this
        // layout.
        ThreadUtils.ensureUiThread();
        InputBar oldBar = getActiveInputBar();
        InputBar newBar = null;
        // Tells replaceInputBar to add the bar as a child, since bars are inflated with
        // attachToRoot false and are not yet in this layout.
        boolean newBarWasCreated = false;
        switch (newMode) {
            case 3:
                if (dynamicMenuBar == null) {
                    Activity hostActivity = (Activity) getContext();
                    dynamicMenuBar = (DynamicMenuBar) hostActivity.getLayoutInflater().inflate(R.layout.gr,
                            this, false);
                    newBarWasCreated = true;
                }
                // mode is updated before the swap, so getActiveInputBar already returns the new
                // bar during and after the replacement.
                this.mode = newMode;
                newBar = dynamicMenuBar;
                break;
            case 1:
                if (textInputBar == null) {
                    Activity hostActivity = (Activity) getContext();
                    textInputBar = (TextInputBar) hostActivity.getLayoutInflater().inflate(R.layout.gu,
                            this, false);
                    newBarWasCreated = true;
                }
                this.mode = newMode;
                newBar = textInputBar;
                break;
            case 2:
                if (extraInputBar == null) {
                    extraInputBar = new ConfirmInputBar(getContext());
                    newBarWasCreated = true;
                }
                this.mode = newMode;
                newBar = extraInputBar;
                break;
            // An unknown mode is logged, mode is left unchanged and newBar stays null, so a
            // present old bar is hidden and no bar is shown.
            default:
                Logger.errorWithThrowable("unsupported input mode: " + newMode, new Throwable());
                break;
        }

        // Switching to the bar that is already active does nothing, so setup is not repeated; for
        // example, mode 1 to mode 1 leaves the text bar untouched.
        if (oldBar != newBar) {
            if (1 == withAnim) {
                replaceInputBarAnimated(newMode, host, oldBar, newBar, newBarWasCreated);
            } else {
                replaceInputBar(newMode, host, oldBar, newBar, newBarWasCreated);
            }
        }
    }

    public int getInputBarMode() {
        return this.mode;
    }

    public InputBar getActiveInputBar() {
        return findInputBar(this.mode);
    }

    /**
     * Returns null for a mode whose bar has not been created yet and for unknown modes.
     */
    InputBar findInputBar(int inputMode) {
        switch (inputMode) {
            case 2:
                return this.extraInputBar;
            case 1:
                return this.textInputBar;
            case 3:
                return this.dynamicMenuBar;
            default:
                return null;
        }
    }

    /**
     * True while a favorite-sticker sync task runs; it is set by startFavoritesLoading and cleared
     * at the end of that task.
     */
    private volatile boolean favoritesLoading = false;

    /**
     * Synchronized test-and-set, so two worker runs arriving together start at most one sync; the
     * one that gets false skips its sync.
     */
    private synchronized boolean startFavoritesLoading() {
        if (favoritesLoading) {
            return false;
        }
        favoritesLoading = true;
        return true;
    }

    @Override
    public void onPanelVisibilityChanged(ConversationInputPanel host, final boolean shown) {

        // Forwarded only when the active bar itself implements PanelListener.
        InputBar bar = getActiveInputBar();
        if (bar instanceof ConversationInputPanel.PanelListener) {
            ((ConversationInputPanel.PanelListener) bar).onPanelVisibilityChanged(host, shown);
        }

        // sync favorite stickers in the background when the panel visibility changes
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final StickerManager sd = ServiceLocator.getStickerManager();
                Logger.info("sd.favritesShouldLoadFavorite():" + sd.isAfterLoginSync());
                // Post-login path: on a show with the after-login flag set, the full sync runs
                // when connected and clears the flag. Offline, only favoritesLoading is reset, so
                // the flag stays set and the next show tries again.
                if (shown && sd.isAfterLoginSync()) {
                    if (startFavoritesLoading()) {
                        new BackgroundTask(new Runnable() {
                            @Override
                            public void run() {
                                if (NetworkChecker.isConnected()) {
                                    sd.syncFavoritesWithServer();
                                    sd.fetchMyPackages();
                                    sd.setAfterLoginSync(false);
                                    sd.uploadLocalToServer();
                                    sd.addFavoritesToLocal();
                                    sd.syncPackagesWithServer();
                                    sd.syncPackageItems();
                                    sd.removeFavoritesFromLocal();
                                }
                                favoritesLoading = false;
                            }
                        }).start();
                    }
                } else {
                    // Runs on hide, or on show when no post-login sync is pending, without a
                    // network check. The flag is cleared after removeFavoritesFromLocal.
                    if (startFavoritesLoading()) {
                        new BackgroundTask(new Runnable() {
                            @Override
                            public void run() {
                                sd.uploadLocalToServer();
                                sd.addFavoritesToLocal();
                                sd.syncPackageItems();
                                sd.removeFavoritesFromLocal();
                                favoritesLoading = false;
                            }
                        }).start();
                    }
                }
            }
        });
    }

    @Override
    public void onPanelTypeChanged(ConversationInputPanel host, ConversationInputPanel.PanelType newType) {
        InputBar bar = getActiveInputBar();
        if (bar instanceof ConversationInputPanel.PanelListener) {
            ((ConversationInputPanel.PanelListener) bar).onPanelTypeChanged(host, newType);
        }
    }

    /**
     * Plain swap, also used by the animated path once the hide animation ends; a null newBar only
     * hides the old bar.
     */
    void replaceInputBar(int newMode, ConversationInputHandler host, InputBar oldBar
            , final InputBar newBar, final boolean newBarWasCreated) {
        if (oldBar != null) {
            oldBar.hide();
        }

        if (newBar != null) {

            if (newBarWasCreated) {
                // Added only when just created, because adding a View that already has a parent
                // makes ViewGroup throw.
                addView((View) newBar);
            }

            // initial state and set painting focus as necessary.
            bringChildToFront((View) newBar);
            // setup runs after the bar is brought to the front and before show, using the extra
            // for newMode.
            newBar.setup(this.activity, host, host.getExtra(newMode));

            newBar.show();
        }

    }

    void replaceInputBarAnimated(final int newMode, final ConversationInputHandler host, final InputBar oldBar
                , final InputBar newBar, final boolean newBarWasCreated) {

        // A swap still waiting on an earlier hide animation is completed first.
        if (pendingSwap != null) {
            // Running it here finishes the earlier swap at once, and its own posted run later
            // returns early because pendingSwap no longer points at it.
            pendingSwap.run();
        }

        // Only Views can be animated, so a missing or non-View bar falls back to the plain swap.
        if (oldBar == null || newBar == null || !(oldBar instanceof View) || !(newBar instanceof View)) {
            replaceInputBar(newMode, host, oldBar, newBar, newBarWasCreated);
            return;
        }

        if (hideAnimation == null) {
            // Slides the old bar from its place down by its own height (toY 1.0 relative to self)
            // in 100 ms; fillAfter keeps it there until the swap clears the animation.
            hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
            hideAnimation.setDuration(100);
            hideAnimation.setInterpolator(new AccelerateInterpolator());
            hideAnimation.setFillAfter(true);
        }

        final Runnable swap = new Runnable() {
            @Override
            public void run() {
                // A swap that has already run does nothing.
                if (pendingSwap != this) {
                    return;
                }
                pendingSwap = null;
                // If the activity is gone or finishing, the swap ends here after pendingSwap was
                // cleared, and no replacement is done.
                final Activity hostActivity = activity;
                if (hostActivity != null && !hostActivity.isFinishing()) {

                    replaceInputBar(newMode, host, oldBar, newBar, newBarWasCreated);
                    ((View) oldBar).clearAnimation();
                    ((View) newBar).clearAnimation();

                    // Mirror of hideAnimation: it moves the bar from one own height below up to
                    // its place in 100 ms, decelerating.
                    if (showAnimation == null) {
                        showAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                        showAnimation.setDuration(100);
                        showAnimation.setInterpolator(new DecelerateInterpolator());
                        showAnimation.setFillAfter(true);
                    }
                    ((View) newBar).startAnimation(showAnimation);

                }
            }
        };

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap is posted to the main thread, and its pendingSwap check lets it act at
                // most once even if it was already run early.
                ThreadHelper.postToMain(swap);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ((View) oldBar).clearAnimation();
        ((View) newBar).clearAnimation();
        // Set before the animation starts, so the swap's identity check passes when the hide ends.
        pendingSwap = swap;
        ((View) oldBar).startAnimation(hideAnimation);

    }

    /**
     * Acts only once the text bar exists; before that, the text is dropped.
     */
    public void setInputText(String text) {
        if (textInputBar != null) {
            textInputBar.setInputText(text);
        }
    }
}
