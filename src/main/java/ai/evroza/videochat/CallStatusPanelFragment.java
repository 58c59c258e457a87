/*
 * Builds a compact in-call status panel from one layout, with a status text, a switch view, an
 * invite view and an end view. Their clicks go through onClick, except the end view, which has its
 * own listener. setStatusText lets callers set the status text, its colour and an alert icon, and
 * getThumbRect reports the thumbnail's global bounds. The mute, audio-level, metrics and avatar
 * callbacks leave the panel unchanged. handleCallEvent follows the same UI-thread-or-post pattern
 * as CallPeerFragment.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.ui.DalvenoCallActivity;

@SuppressLint("InflateParams")
public class CallStatusPanelFragment extends InCallBaseFragment {
    TextView statusText;
    View switchView;
    private View endView;
    private ImageView thumbView;
    View inviteView;
    /**
     * Holds ContactStore.isSpecialAccount(callKey), computed once when the view is created. It
     * controls the status text and end view visibility.
     */
    boolean isPeerOnline = false;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One layout, f1, is used whatever the orientation, unlike CallPeerFragment's portrait and
        // landscape pair.
        contentView = (ViewGroup) inflater.inflate(R.layout.f1, null);
        statusText = (TextView) contentView.<View>findViewById(R.id.aoe);

        isPeerOnline = ContactStore.isSpecialAccount(callKey);

        thumbView = contentView.<ImageView>findViewById(R.id.fe);
        inviteView = contentView.<View>findViewById(R.id.kj);
        if(!isPeerOnline) {
            statusText.setVisibility(View.GONE);
        }

        // Clicks on the invite view reach the kj branch of onClick.
        inviteView.setOnClickListener(this);

        switchView = contentView.findViewById(R.id.mz);
        switchView.setOnClickListener(this);

        // The listener set below on endView opens the group call details with the arguments 1, 2,
        // the same call that onClick makes for R.id.e4.
        endView = contentView.findViewById(R.id.e4);
        if (isPeerOnline) {
            endView.setVisibility(View.VISIBLE);
        } else {
            endView.setVisibility(View.GONE);
        }

        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupCallDetailFragment.showGroupCallDetails(
                        getActivity(), callKey, 1, 2);
            }
        });
        return contentView;
    }

    @Override
    protected boolean shouldLoadAvatar() {
        return true;
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
    }

    @Override
    public void onAudioLevels(long timestamp, double[] samples) {
    }

    @Override
    public void onMetricsUpdate(long elapsed, int method, float params) {
    }

    @Override
    public void onCallStateChanged(boolean isAV, boolean isPeerAV, boolean isCalling) {
    }

    @Override
    public void onClick(View v) {
        int viewId = v != null ? v.getId() : -1;

        if (!isActivityAlive())
            return;

        if(viewId == R.id.mz){
            // Video share starts only when the app id is 7 (video) or 4 (drawing).
            final DalvenoCallActivity activity = callActivity;
            int androidStatus = activity.getAppId();
            if (androidStatus == 7 || androidStatus == 4) {
                activity.switchToVideo();
            }
        } else if (viewId == R.id.e4) {
            GroupCallDetailFragment.showGroupCallDetails(getActivity(), getCallKey(), 1, 2);
        } else if (viewId == R.id.o1) {

        } else if (viewId == R.id.yh) {

        } else if (viewId == R.id.bn) {

        } else if (viewId == R.id.kj) {
            // For video (7) or drawing (4) calls, the call drops back to phone mode and the avatar
            // is set for app 1. This happens only when requestRecordAudioForActivity, with request
            // code 101, returns false; a true result makes no switch here.
            final DalvenoCallActivity activity = callActivity;
            int androidStatus = activity.getAppId();
            if (androidStatus == 7 || androidStatus == 4) {
                if (!PermissionHelper.requestRecordAudioForActivity(activity, 101)) {
                    activity.switchToPhone();
                    activity.updateAvatarForApp(1);
                }
            }
        } else {
            // A null view gives id -1 and lands here, as does any id not handled above.
            super.onClick(v);
        }
    }

    @Override
    protected void onAvatarLoaded(final Bitmap bitmap) {

    }

    @Override
    protected void handleCallEvent(String key, final CallRuntimeEntry entry) {
        // On the UI thread the entry is handled at once. Other threads post to the main thread and
        // skip the work once the fragment is detached or its activity is gone.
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

    }

    /**
     * bold selects the colour resource jc over bw rather than a typeface. needAlertImg puts awc as
     * the left compound drawable, and false passes 0, which clears it. Calls made before
     * createContentView do nothing, because statusText is still null.
     */
    public void setStatusText(CharSequence text, boolean bold, boolean needAlertImg) {
        if (statusText != null) {
            statusText.setText(text);
            statusText.setTextColor(getResources().getColor(bold ? R.color.jc : R.color.bw));
            int drawableResId = needAlertImg ? R.drawable.awc : 0;
            statusText.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Context ctx = AppContext.getContext();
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
