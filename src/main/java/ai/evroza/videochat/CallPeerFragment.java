/*
 * Builds the in-call panel for a peer call on top of InCallBaseFragment. createContentView picks a
 * portrait or landscape layout, binds the face, count, time and thumbnail views, and routes their
 * clicks through onClick. The audio-level and metrics callbacks always post their UI work to the
 * main thread. handleCallEvent does so only when it is called off the UI thread. Each posted task
 * is dropped once the fragment is detached or its activity is no longer alive. isPeerOnline is set
 * once from ContactStore.isSpecialAccount(callKey) during view creation and decides whether the
 * count text and the invite button are shown.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.AlphaImageView;
import com.dalveno.cmp.ContactFaceView;
import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.ui.DalvenoCallActivity;

/**
 * Both layouts are inflated with a null root, which the suppressed lint check would otherwise
 * flag.
 */
@SuppressLint("InflateParams")
public class CallPeerFragment extends InCallBaseFragment{

    ContactFaceView faceView;
    View endButton;
    AlphaImageView alphaImage;

    TextView countText;
    TextView timeText;

    ImageView thumbView;
    View hangupButton;
    private View inviteButton;
    /**
     * Holds the result of ContactStore.isSpecialAccount(callKey), not a live presence state. It is
     * computed only in createContentView and is not refreshed afterwards.
     */
    boolean isPeerOnline = false;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The requested orientation, not the current device orientation, chooses the layout. Only
        // SCREEN_ORIENTATION_PORTRAIT gets f0, and every other value, including unspecified, gets
        // ez.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            contentView = (ViewGroup) inflater.inflate(R.layout.f0, null);
        } else {
            contentView = (ViewGroup) inflater.inflate(R.layout.ez, null);
        }

        faceView = (ContactFaceView) contentView.<View>findViewById(R.id.o1);
        endButton = contentView.<View>findViewById(R.id.yh);

        alphaImage = (AlphaImageView) contentView.<View>findViewById(R.id.bn);
        countText = (TextView) contentView.<View>findViewById(R.id.aoe);
        timeText = (TextView) contentView.<View>findViewById(R.id.ff);

        // callKey has to be set before the view is created, because this one check drives both the
        // count text visibility and the invite button visibility below.
        isPeerOnline = ContactStore.isSpecialAccount(callKey);

        // thumbView is the only view here treated as optional: its listener registration and
        // getThumbRect both null-check it, while the other lookups are used directly.
        thumbView = contentView.<ImageView>findViewById(R.id.fe);
        if(!isPeerOnline) {
            countText.setVisibility(View.GONE);
        }

        // The panel starts with the alpha animation stopped, and onAudioLevels starts it again
        // when audio samples arrive.
        alphaImage.stopAnimation();

        faceView.setOnClickListener(this);
        endButton.setOnClickListener(this);
        alphaImage.setOnClickListener(this);
        if (thumbView != null) {
            thumbView.setOnClickListener(this);
        }

        // In onClick, hangupButton (R.id.mz) starts video share and inviteButton (R.id.e4) opens
        // the group call details, whatever the field names suggest.
        hangupButton = contentView.findViewById(R.id.mz);
        inviteButton = contentView.findViewById(R.id.e4);
        if (isPeerOnline) {
            inviteButton.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.GONE);
        }
        inviteButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);

        contentView.setVisibility(View.VISIBLE);
        return contentView;
    }

    @Override
    protected boolean shouldLoadAvatar() {
        return true;
    }

    @Override
    protected void onMuteStateChanged(boolean isMuted) {
        // muteButton is inherited and may not exist in this layout, so the callback returns early
        // instead of touching a missing view.
        if (muteButton == null) return;

        if (isMuted) {
            muteButton.setImageResource(R.drawable.asz);
        }
        else {
            muteButton.setImageResource(R.drawable.at0);
        }
    }

    @Override
    public void onAudioLevels(final long timestamp, final double[] samples) {
        // Every sample batch posts a task, but the task only starts the animation when it is not
        // already running, so repeated calls do not restart it.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isActivityAlive())
                    return;

                // The field is copied to a local so that the null check and the calls use the same
                // reference.
                AlphaImageView alphaImageView = alphaImage;
                if (alphaImageView != null && !alphaImageView.isAnimating()) {
                    alphaImageView.startAnimation();
                }
            }
        });
    }

    @Override
    public void onMetricsUpdate(final long elapsed, int method, float params) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isActivityAlive())
                    return;

                if (timeText != null) {
                    Context ctx = AppContext.getContext();
                    timeText.setText(TimeFormatter.formatElapsed(ctx, elapsed));
                    timeText.invalidate();
                }
            }
        });
    }

    @Override
    public void onCallStateChanged(boolean isAV, boolean isPeerAV, boolean isCalling) {
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id -1. That id matches none of the branches and falls through to
        // super.onClick.
        int viewId = v != null ? v.getId() : -1;

        // Clicks that arrive after the host activity has died are ignored before any branch runs,
        // including super.onClick.
        if (!isActivityAlive())
            return;

        if(viewId == R.id.mz){
            // The button held in hangupButton starts video share. It does so only when the host is
            // a DalvenoCallActivity.
            if (getActivity() != null && getActivity() instanceof DalvenoCallActivity) {
                ((DalvenoCallActivity)getActivity()).switchToVideo();
            }
        } else if (viewId == R.id.e4) {
            // The trailing arguments are 1, 1 here. CallStatusPanelFragment passes 1, 2.
            GroupCallDetailFragment.showGroupCallDetails(getActivity(), getCallKey(), 1, 1);
        } else if (viewId == R.id.o1) {

        } else if (viewId == R.id.yh) {

        } else if (viewId == R.id.bn) {

        } else if (viewId == R.id.fe) {
            ((DalvenoCallActivity)getActivity()).switchApp(1, true);
        } else {
            // Ids not listed above go to the base class. The face, end and alpha views are
            // consumed by empty branches, so their clicks never reach it.
            super.onClick(v);
        }
    }

    @Override
    protected void onAvatarLoaded(final Bitmap bitmap) {
        // faceView is null until createContentView has run, so an avatar that arrives earlier is
        // not shown.
        if (faceView != null) {
            faceView.setFaceBitmap(bitmap);
        }
    }

    @Override
    protected void handleCallEvent(String key, final CallRuntimeEntry entry) {
        // On the UI thread the count is shown at once, without the detached check that the posted
        // path makes. Other threads hop to the main thread first.
        if (ThreadUtils.isUiThread()) {
            showEntryCount(entry);
        } else {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || !isActivityAlive())
                        return;

                    showEntryCount(entry);
                }
            });
        }
    }

    private void showEntryCount(CallRuntimeEntry entry) {
        // A null entry shows "0" rather than clearing the text. For example, activeCount 3 shows
        // "3".
        int entryCount = entry != null ? entry.activeCount : 0;

        countText.setText(String.valueOf(entryCount));
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Context ctx = AppContext.getContext();
        // Every transition uses a9 when entering and a_ when leaving, whatever the values of
        // transit and nextAnim.
        if (enter) {
            return AnimationUtils.loadAnimation(ctx, R.anim.a9);
        }
        return AnimationUtils.loadAnimation(ctx, R.anim.a_);
    }

    /**
     * The rect is in global coordinates. When there is no thumbView it stays at 0,0,0,0.
     */
    public Rect getThumbRect() {
        Rect outRect = new Rect();
        if(thumbView != null) {
            thumbView.getGlobalVisibleRect(outRect);
        }
        return outRect;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void unbindCall() {
        super.unbindCall();
    }
}
