/*
 * Shows a blinking call tip bar whose text alternates between a fixed string resource and the
 * title and subtitle given by the caller. show() inflates the layout and starts an alpha loop that
 * fades out and back in; each fade midpoint posts a swap of the texts, and each loop end restarts
 * the same animation object. setTexts, setMute and setAudioState act only while the layout exists,
 * and hide() tears it down, so later calls return early until show() runs again. pause() and
 * resume() stop and restart the loop through the shared suspended flag, which also freezes width
 * adjustment. A global-layout listener on the subtitle splits the row width: the subtitle keeps
 * its full text and the title gets what is left.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.CallHelper;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.ThreadDispatcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class YCCallTipBar extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private LinearLayout tipLayout;
    private TextView titleView, subtitleView;
    private ImageView muteIcon, stateIcon;

    /**
     * Latest texts from setTexts; the swap task writes them into the views whenever it switches
     * away from the fixed string.
     */
    private String pendingTitle, pendingSubtitle;
    private AlphaAnimation blinkAnimation;
    /**
     * Set by pause() and cleared by resume(); while true, startBlink() does nothing and
     * onGlobalLayout() skips width updates.
     */
    private boolean suspended = false;
    /**
     * True while the views show the fixed string rather than the pending texts; setTexts writes
     * into the views only when this is false.
     */
    private boolean titleShown = true;

    // sizes used when adjusting max widths
    private int iconSpace = 0;
    private int sideMargin = 0;
    private int iconWidth = 0;

    // last applied max widths
    private int titleMaxWidth = 0;
    private int subtitleMaxWidth = 0;

    public YCCallTipBar(Context context) {
        super(context);
    }

    public YCCallTipBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCCallTipBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public YCCallTipBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // inflate views from xml
    private void inflateViews() {
        // Already inflated: a second inflation would add another copy of the layout under this
        // view.
        if(tipLayout != null) {
            return;
        }
        // instantiate
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.o4, this, true);
        tipLayout = (LinearLayout)rootView.findViewById(R.id.b0c);

        // texts and icons
        titleView = (TextView)rootView.findViewById(R.id.b0f);
        subtitleView = (TextView)rootView.findViewById(R.id.b0d);
        muteIcon = (ImageView)rootView.findViewById(R.id.b0e);
        stateIcon = (ImageView)rootView.findViewById(R.id.b0g);

        // The global-layout listener registered next is removed in release(), which has to happen
        // before subtitleView is nulled there.
        setVisibility(View.VISIBLE);

        // add title text adjust
        subtitleView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void release() {
        if(blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation = null;
        }
        if(tipLayout != null) {
            tipLayout.clearAnimation();
        }
        if(subtitleView != null) {
            // removeOnGlobalLayoutListener exists from Jelly Bean on, and older releases only have
            // the deprecated removeGlobalOnLayoutListener; this must run before subtitleView is
            // nulled below, or the observer could no longer be reached.
            if(DeviceInfo.isJellyBeanOrLater()) {
                subtitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                subtitleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }

        titleShown = true;
        // Removing the children and nulling the references makes tipLayout == null the signal that
        // every public method checks, and lets a later show() inflate afresh.
        removeAllViews();
        tipLayout = null;
        titleView = null;
        subtitleView = null;
        muteIcon = null;
        stateIcon = null;

        setVisibility(View.GONE);
    }

    public void show() {
        if(tipLayout != null) {
            return;
        }
        inflateViews();

        // False lets setTexts write straight into the freshly inflated views; the first blink
        // midpoint flips this to true and shows the fixed string.
        titleShown = false;
        startBlink();
    }

    public void hide() {
        release();
    }

    public void setTexts(String title, String subtitle) {
        if(title == null) {
            title = "";
        }
        if(subtitle == null) {
            subtitle = "";
        }
        // Checked after the null texts become empty but before they are stored, so texts set while
        // the bar is hidden are dropped and not kept as pending.
        if(tipLayout == null) {
            return;
        }
        if(!titleShown) {
            // The tag holds the last text written here, so setText is skipped when the same text
            // arrives again.
            if(!title.equals(titleView.getTag())) {
                titleView.setText(title);
                titleView.setTag(title);
            }
            if(!subtitle.equals(subtitleView.getTag())) {
                subtitleView.setText(subtitle);
                subtitleView.setTag(subtitle);
            }
        }

        pendingTitle = title;
        pendingSubtitle = subtitle;
    }

    // mute icon
    public void setMute(boolean isMuted) {
        if(tipLayout == null) {
            return;
        }
        setVisibilityIfChanged(muteIcon, isMuted ? View.VISIBLE : View.GONE);
    }

    // audio route icon, priority: wired headset > bluetooth > speaker
    public void setAudioState(boolean handsfree, boolean bluetooth, boolean wiredHeadset) {
        if(tipLayout == null) {
            return;
        }
        // Hidden only when no route flag is set; in that case iconRes stays 0 below.
        setVisibilityIfChanged(stateIcon, (!handsfree && !bluetooth && !wiredHeadset) ? View.GONE : View.VISIBLE);
        // new icon
        int iconRes = 0;
        if(wiredHeadset) iconRes = R.drawable.aky;
        else if(bluetooth) iconRes = R.drawable.akx;
        else if(handsfree) iconRes = R.drawable.al1;
        // The tag keyed by R.id.b49 remembers the resource last applied, so repeated calls with
        // the same route skip reloading the drawable.
        Integer prevRes = (Integer)stateIcon.getTag(R.id.b49);
        if(prevRes == null || prevRes.intValue() != iconRes) {
            stateIcon.setImageResource(iconRes);
            stateIcon.setTag(R.id.b49, Integer.valueOf(iconRes));
        }
    }

    // set view visibility if changed
    private void setVisibilityIfChanged(View view, int visibility) {
        if(view == null || view.getVisibility() == visibility) {
            return;
        }
        view.setVisibility(visibility);
    }

    // start blink alpha animation
    private void startBlink() {
        // blinkAnimation stays non-null for the whole loop, because onAnimationEnd restarts the
        // same object, so only stopBlink() or release() allow a new one to be built.
        if(tipLayout == null || suspended) {
            return;
        }
        // current animation is still in process
        if(blinkAnimation != null) {
            return;
        }
        // new animation
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setDuration(2000);
        blinkAnimation.setRepeatCount(1);
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {

            private Runnable swapTitleTask = new Runnable() {
                // Time of the last call-state check; it starts at 0, so the first swap always
                // triggers one.
                long lastSwapTime = 0;
                @Override
                public void run() {
                    if(tipLayout != null) {
                        // swap
                        titleShown = !titleShown;
                        if (titleShown) {
                            titleView.setText(R.string.b0s);
                            subtitleView.setText(null);
                        } else {
                            titleView.setText(pendingTitle);
                            subtitleView.setText(pendingSubtitle);
                        }
                    }
                    long currentTime = System.currentTimeMillis();
                    // Swaps come every 4 seconds, so a check runs on about every other swap: at
                    // t=0 one runs, at t=4 the gap is 4 s and none runs, at t=8 the gap is 8 s and
                    // one runs again.
                    if(currentTime - lastSwapTime > 5 * 1000) {
                        // post check to maybe hide this bar
                        ThreadDispatcher.execute(checkHideTask);
                        lastSwapTime = currentTime;
                    }
                }
            };

            // check call state, hide self
            private Runnable checkHideTask = new Runnable() {
                @Override
                public void run() {
                    // When CallHelper.getStartupCode() returns 1 the bar hides itself; hide()
                    // touches views, so it is posted with ThreadDispatcher.postToMain instead of
                    // being called from wherever execute ran this task.
                    if(CallHelper.getStartupCode() == 1) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        });
                    }
                }
            };

            private Runnable restartBlinkTask = new Runnable() {
                @Override
                public void run() {
                    // Guards against a hide() or pause() that ran between the end of the animation
                    // and this posted task.
                    if(tipLayout == null || blinkAnimation == null) {
                        return;
                    }
                    tipLayout.clearAnimation();
                    tipLayout.startAnimation(blinkAnimation);
                }
            };

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Copied to a local because release() can null the field; the restart is posted to
                // the view instead of being run inside the animation callback.
                View v = tipLayout;
                if(v != null) {
                    v.post(restartBlinkTask);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                View v = tipLayout;
                if(v != null) {
                    // The texts are swapped while the layout is fully transparent at the fade
                    // midpoint.
                    v.post(swapTitleTask);
                }
            }
        });

        tipLayout.startAnimation(blinkAnimation);
    }

    private void stopBlink() {
        if(blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation = null;
        }
        // With blinkAnimation nulled, the next startBlink() builds a fresh animation. The fixed
        // string is shown, so a paused bar keeps no texts of a state that has passed.
        titleShown = true;
        if(tipLayout != null) {
            tipLayout.clearAnimation();
            titleView.setText(R.string.b0s);
            subtitleView.setText(null);
        }
    }

    public void pause() {
        suspended = true;
        stopBlink();
    }

    public void resume() {
        suspended = false;
        startBlink();
    }

    // adjust title and subtitle max widths to the available space
    @Override
    public void onGlobalLayout() {
        // While paused the views hold the fixed string and no width updates are made.
        if(suspended) {
            return;
        }
        if(tipLayout == null) {
            return;
        }
        boolean tipLayoutGone = DebugFlags.enabled;

        // layout width
        int layoutWidth = tipLayout.getWidth();

        // margin
        if(this.iconSpace == 0) {
            // These three sizes are converted from dp once and cached, and are converted again
            // only while a field is still 0.
            this.iconSpace = ScreenUtils.dpToPx(72);
        }

        // margin
        if(this.sideMargin == 0) {
            this.sideMargin = ScreenUtils.dpToPx(16);
        }

        // icon width
        if(this.iconWidth == 0) {
            this.iconWidth = ScreenUtils.dpToPx(40);
        }

        // sub title
        int newSubtitleMaxWidth = layoutWidth - this.iconSpace - this.sideMargin;

        // gravity max width
        int gravityMaxWidth = layoutWidth - this.iconSpace - this.sideMargin;

        // exclude mute icon
        if(muteIcon.getVisibility() != View.GONE) {
            // Each icon that is not GONE takes iconWidth from both budgets, since an INVISIBLE
            // view still keeps its layout space.
            gravityMaxWidth -= this.iconWidth;
            newSubtitleMaxWidth -= this.iconWidth;
        }
        // exclude state icon
        if(stateIcon.getVisibility() != View.GONE) {
            gravityMaxWidth -= this.iconWidth;
            newSubtitleMaxWidth -= this.iconWidth;
        }

        // force subtitle width
        if(subtitleMaxWidth != newSubtitleMaxWidth) {
            // setMaxWidth requests a new layout, which fires this listener again, so it is called
            // only on change to let the passes settle.
            subtitleView.setMaxWidth(newSubtitleMaxWidth);
            subtitleMaxWidth = newSubtitleMaxWidth;
        }

        // sub title width
        subtitleView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // max width of title
        int newTitleMaxWidth = gravityMaxWidth - subtitleView.getMeasuredWidth();

        // Example: width 1080, iconSpace 216, sideMargin 48 and iconWidth 120 with the mute icon
        // shown give a subtitle budget of 696; a subtitle measuring 300 leaves 396 for the title,
        // and a subtitle wider than the budget would go negative without this clamp.
        if(newTitleMaxWidth < 0) {
            newTitleMaxWidth = 0;
        }

        // size change ?
        if(titleMaxWidth != newTitleMaxWidth) {
            titleView.setMaxWidth(newTitleMaxWidth);
            titleMaxWidth = newTitleMaxWidth;
        }
    }
}
