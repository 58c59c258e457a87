/*
 * Shows a group notice as a banner at the top of a conversation screen, with animated slide-in and
 * slide-out. bindActivity must run first: it inflates the layout, keeps the activity used for
 * resources and launching, and wires the close icon and the banner click. setEntry then fills in
 * the notice, and both click handlers read that entry. setVisibilityAnimated keeps the last
 * requested visibility in the view tag, and the deferred hide checks that tag so a later show can
 * cancel a pending hide.
 */
package com.dalveno.ui.conversation;

import ai.evroza.videochat.R;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.GroupNoticeDetailFragment;
import ai.evroza.videochat.GroupNoticeUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.ViewUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.library.entry.GroupNoticeEntry;

public class ConversationTopTips extends LinearLayout {
    /**
     * Set by bindActivity. setVisibilityAnimated reads resources from it when building an
     * animation, so animated calls need bindActivity first; the deferred hide skips its work when
     * it is null or finishing.
     */
    ConversationActivity activity = null;
    private TextView titleView;
    private EmojiconTextView contentView;
    /**
     * Both click handlers read this field when their work runs, not when the tap happened, so a
     * setEntry in between changes what is blocked or opened.
     */
    GroupNoticeEntry entry;
    /**
     * Built on the first show or hide and reused afterwards, so the slide distance from R.dimen.m1
     * is read once per direction.
     */
    AnimationSet showAnimation = null;
    AnimationSet hideAnimation = null;

    public ConversationTopTips(Context context) {
        super(context);
    }

    public ConversationTopTips(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationTopTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ConversationTopTips(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void bindActivity(final ConversationActivity act, final String conversationId) {
        activity = act;

        // Inflates the banner layout with this view as parent, so its children become direct
        // content of this LinearLayout.
        activity.getLayoutInflater().inflate(R.layout.bt, this);

        titleView = (TextView) findViewById(R.id.amr);
        contentView = (EmojiconTextView) findViewById(R.id.rc);
        final TextView titleview = titleView;
        final TextView contentview = contentView;
        // Both texts stay empty until setEntry supplies the notice.
        titleview.setText("");
        contentview.setText("");

        ImageView tipsDelete = (ImageView) findViewById(R.id.ou);
        // Closing the banner blocks the current entry for this conversation through the group
        // notice manager on ThreadDispatcher, and starts the slide-out at once without waiting for
        // that work.
        tipsDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserDataManager.getGroupNoticeManager().setBlockEntry(conversationId, entry);
                    }
                });
                setVisibilityAnimated(View.GONE);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewUtils.disableClickTemporarily(v);

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logNetworkEventWithParam("GroupNotice", "ViewNotice", "ClickBanner");

                        // Whether the user may manage notices is looked up per conversation and
                        // passed to the detail screen together with the entry.
                        boolean canManage = GroupNoticeUtils.canManageNotice(conversationId);
                        GroupNoticeDetailFragment.startGroupNoticeActivity(activity, conversationId, canManage, entry);
                    }
                });
            }
        });
    }

    /**
     * Before bindActivity the text views are null, so only the entry is stored and the banner
     * stays empty until setEntry runs again after binding; once bound, the entry must not be null
     * because its title is read directly.
     */
    public void setEntry(GroupNoticeEntry entry) {
        this.entry = entry;
        if (titleView != null && contentView != null) {
            titleView.setText(entry.title);
            contentView.setText(entry.content);
        }
    }

    /**
     * 带动画的 setVisibility
     * @return 是否生效
     */
    public boolean setVisibilityAnimated(int visible) {
        // The hide path keeps the view VISIBLE until its animation ends, so a second GONE request
        // still gets past this check while the animation runs; the tag check below keeps it from
        // restarting. This returns false only when the view already has the requested visibility
        // and no hide is pending.
        if (getVisibility() != visible
                || (visible == View.VISIBLE && Integer.valueOf(View.GONE).equals(getTag()))) {
            // Show makes the view VISIBLE at once, then slides it down from distance pixels above
            // its place while fading from half to full opacity over 800 ms. Example: with a
            // distance of 48 px the content starts 48 px higher and decelerates into position.
            if (visible == View.VISIBLE) {
                if (showAnimation == null) {
                    int distance = activity.getResources().getDimensionPixelSize(R.dimen.m1);
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            Animation.ABSOLUTE,0f,
                            Animation.ABSOLUTE,0f,
                            Animation.ABSOLUTE,-distance,
                            Animation.ABSOLUTE,0f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1f);
                    showAnimation = new AnimationSet(true);
                    showAnimation.addAnimation(translateAnimation);
                    showAnimation.addAnimation(alphaAnimation);
                    showAnimation.setDuration(800);
                    showAnimation.setInterpolator(new DecelerateInterpolator());
                }

                // Stops a running slide-out so the show starts from the hidden position instead of
                // letting the hide finish.
                clearAnimation();
                setVisibility(visible);
                startAnimation(showAnimation);
            } else if (visible == View.GONE){
                // Hide mirrors show: the view moves up by distance pixels and fades to half
                // opacity, stays VISIBLE during the 800 ms, and the listener applies GONE
                // afterwards.
                if (hideAnimation == null) {
                    int distance = activity.getResources().getDimensionPixelSize(R.dimen.m1);
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            Animation.ABSOLUTE,0f,
                            Animation.ABSOLUTE,0f,
                            Animation.ABSOLUTE,0f,
                            Animation.ABSOLUTE,-distance);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);
                    hideAnimation = new AnimationSet(true);
                    hideAnimation.addAnimation(translateAnimation);
                    hideAnimation.addAnimation(alphaAnimation);
                    hideAnimation.setDuration(800);
                    hideAnimation.setInterpolator(new DecelerateInterpolator());
                    final View tips = this;
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The real GONE is applied only after the slide-out. It is posted to
                            // the main thread and skipped once the activity is finishing or a
                            // show has been requested since.
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // check activity destroyed
                                    ConversationActivity act = activity;
                                    if (act != null && !act.isFinishing()
                                            && Integer.valueOf(View.GONE).equals(tips.getTag())) {
                                        tips.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }

                // A tag of GONE means a slide-out is already running or done, so a repeated hide
                // does not restart it; any other tag, or none, starts the animation.
                Object tag = getTag();
                Integer visibilityTag = (tag instanceof Integer) ? (Integer) tag : null;
                if (visibilityTag == null || visibilityTag != visible) {
                    clearAnimation();
                    startAnimation(hideAnimation);
                }
            } else {
                // Values other than VISIBLE and GONE, such as INVISIBLE, are applied at once with
                // no animation.
                clearAnimation();
                setVisibility(visible);
            }
            // A show overwrites a pending hide here. Example: hide, then show 300 ms later: the
            // show gets past the first check through the GONE tag, restarts from hidden and sets
            // the tag to VISIBLE, so the hide's posted runnable leaves the view shown.
            setTag(visible);
            return true;
        }

        return false;
    }
}
