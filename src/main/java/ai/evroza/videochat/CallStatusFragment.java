/*
 * Shows a video call's peer screen: face, name, certification badge, pulse, and a status line that
 * types animated dots while the host call activity is in state 2 or 3, then switches to elapsed
 * time. onCreateView reads the host's current state and app id to choose the starting status text.
 * The dots run until the first raw stats, the first media stats or a special-account notice stops
 * them; after that the typewriter field is null. Contact and avatar callbacks fill the name, badge
 * and face on the main thread. beforeSwitchApp stores the state and reason that choose the exit
 * and enter animations. When the debug flag is set, a long press on the face shows a report panel
 * filled from voice session report broadcasts.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.AlphaImageView;
import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.call.Typewriter;

@SuppressLint("InflateParams")
public class CallStatusFragment extends BaseCallFragment {
    ImageView avatarView;
    TextView nameText;
    TextView statusText;
    Typewriter typewriter;
    AlphaImageView pulseView;
    View endCallView;
    /**
     * Read from the host call activity in onCreateView. callReason holds that activity's app id.
     */
    private int callState;
    private int callReason;

    ViewGroup rootView;
    ContactFaceView faceView;

    // views for showing the voice session report
    View reportPanel = null;
    TextView reportText = null;
    Button reportButton = null;

    /**
     * Sets the report extra on the main thread. It reads reportText when the broadcast is
     * received, so a broadcast that arrives while that view is null is dropped.
     */
    Broadcasts.BroadcastListener reportReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(final Intent intent) {
            final TextView tv = reportText;
            if(null == tv) return;
            final String content = intent.getStringExtra("report");
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    tv.setText(content);
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.dn,null);
        faceView = rootView.findViewById(R.id.o1);
        avatarView = rootView.findViewById(R.id.a0m);
        nameText = rootView.findViewById(R.id.aok);
        statusText = rootView.findViewById(R.id.aoq);
        typewriter = rootView.findViewById(R.id.aor);
        pulseView = rootView.findViewById(R.id.bn);
        pulseView.stopAnimation();
        reportPanel = rootView.findViewById(R.id.av3);
        reportText = rootView.findViewById(R.id.av4);
        reportButton = rootView.findViewById(R.id.av2);
        // Must come after statusText and typewriter are found above, because updateStatusForCall
        // writes to both.
        updateStatusForCall();
        endCallView = rootView.findViewById(R.id.mz);
        // Closes the call page only when the host is the call activity. The view starts hidden,
        // and onCreateView only hides it again.
        endCallView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof DalvenoCallActivity){
                    ((DalvenoCallActivity)getActivity()).closeCallPage();
                }
            }
        });
        endCallView.setVisibility(View.GONE);

        if(DalvenoApplication.debugEnabled) {
            faceView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View reportHolder = reportPanel;
                    if(null == reportHolder) return true;
                    reportHolder.setVisibility(View.VISIBLE);
                    // Unregistering first keeps repeated long presses from registering the same
                    // listener twice.
                    Broadcasts.unregister(reportReceiver);
                    Broadcasts.register(reportReceiver, "dalveno.actions.VOICE_SESSION_REPORT");
                    return true;
                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DalvenoContainerActivity.presentFragment(getActivity(), AudioDebugFragment.class, null);
                }
            });
        }

        // This runs only when hosted by DalvenoCallActivity with a live window. The state comes from
        // getCurrentState and the reason from getAppId (7: the video app).
        if ((hostActivity instanceof DalvenoCallActivity) && isWindowAlive()) {
            DalvenoCallActivity cac = (DalvenoCallActivity) hostActivity;
            callState = cac.getCurrentState();
            callReason = cac.getAppId();
            updateStatusBar(R.color.gx);

            // Only state 3 with app id 7 replaces the status with a fixed text and icon. This
            // overrides the text that updateStatusForCall set for state 3.
            if (callState == 3
                    && callReason == 7){
                endCallView.setVisibility(View.GONE);
                int callState = cac.getCurrentState();
                if (3 == callState){
                    statusText.setText(R.string.t0);
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ail, 0, 0, 0);
                }
            }
        }

        return rootView;
    }

    private void updateStatusForCall() {
        // Returns without changes when the host is not the call activity or is finishing.
        if (!(getActivity() instanceof DalvenoCallActivity)) {
            return;
        }
        DalvenoCallActivity zc = (DalvenoCallActivity) getActivity();
        if (zc == null || zc.isFinishing()){
            return;
        }

        int callState = zc.getCurrentState();
        // States 2 and 3 each get their own text, the same typed "..." and the same left icon. Any
        // other state leaves the status as inflated.
        if (2 == callState){
            statusText.setText(R.string.b0c);
            typewriter.setTypingText("...");
            typewriter.startTyping();
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ail, 0, 0, 0);
        }
        else if (3 == callState){
            statusText.setText(R.string.b0b);
            typewriter.setTypingText("...");
            typewriter.startTyping();
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ail, 0, 0, 0);
        }
    }

    /**
     * Idempotent: after the first call typewriter is null, so later calls leave the status and its
     * icon untouched.
     */
    private void stopTypewriter() {
        if (typewriter != null) {
            typewriter.stopTyping();
            typewriter.setVisibility(View.GONE);
            typewriter = null;
            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void onStatusText(int status, String msg){
        // Status messages replace the name line, not the status line.
        if (hostActivity == null || nameText == null) {
            return;
        }
        nameText.setText(msg);
    }

    @Override
    protected void onContactLoaded(String peerId, ContactEntry contact) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                final TextView nt = nameText;

                if(!isWindowAlive() || nt == null) return;
                if (contact != null) {
                    nt.setText(contact.getMaskedDisplayName());
                } else {
                    nameText.setText(IdUtils.formatHid(peerId));
                }

                // A positive certified value shows the matching badge. Zero, a negative value or
                // no contact hides it.
                if (contact != null && contact.certified > 0) {
                    avatarView.setImageResource(ArrayUtils.getOfflineIcon(contact.certified));
                    avatarView.setVisibility(View.VISIBLE);
                } else {
                    avatarView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onAvatarLoaded(Bitmap avatar) {
        if (hostActivity == null || !isWindowAlive() || faceView == null ) {
            return;
        }
        if(null==avatar) return;
        faceView.setFaceBitmap(avatar);
    }

    @Override
    protected void onContactEntryLoaded(String peerId, ContactEntry entry) {
        // Runs only for a special account, as judged by ContactStore.isSpecialAccount on the
        // current peer id, and only while the window and status view exist.
        if (!isWindowAlive() || statusText == null || !ContactStore.isSpecialAccount(getPeerId())){
            return;
        }
        if (entry == null){
            statusText.setText(getString(R.string.b39, IdUtils.formatHid(peerId)));
        }
        else{
            final String novalidTxt = getString(R.string.b39, entry.getMaskedDisplayName());
            statusText.setText(novalidTxt);
        }
        // The typewriter is stopped first because that clears the left icon. The icon is then set
        // again so it stays next to the notice.
        stopTypewriter();
        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ail, 0, 0, 0);
    }

    @Override
    public void onRawStats(long elapsed, double[] stats) {
        if(!isWindowAlive())return;

        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isRemoving() || !isWindowAlive())return;
                // The first raw stats end the dots and start the pulse. Later calls find both
                // already done.
                stopTypewriter();
                AlphaImageView pv = pulseView;
                if(pv != null && !pv.isAnimating()) {
                    pv.startAnimation();
                }
            }
        });
    }

    @Override
    public void onMediaStats(final long duration, final int totalnet, final float netrate) {
        // Negative durations are ignored before the base class sees them.
        if (duration < 0) {
            return;
        }
        super.onMediaStats(duration, totalnet, netrate);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isRemoving() || !isWindowAlive()) {
                    return;
                }

                final TextView tv = statusText;
                if (tv != null) {
                    String durationText = TimeFormatter.formatElapsed(AppContext.getContext(),
                                                                      duration);
                    tv.setText(durationText);
                    tv.setVisibility(View.VISIBLE);
                    // Each update stops the dots. After the first update this does nothing.
                    stopTypewriter();
                }
            }
        });
    }

    int lastState = -1;
    int lastReason = -1;

    @Override
    public void beforeSwitchApp(int state, int reason) {
        super.beforeSwitchApp(state, reason);
        // Stores the pair that onCreateAnimation uses to pick its transition.
        lastState = state;
        lastReason = reason;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregisters without a check, matching the long press, which also unregisters before it
        // registers.
        Broadcasts.unregister(reportReceiver);
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Fading needs a recorded reason that differs from the state. For example, state 3 with
        // reason 7 fades, but reason -1 never does.
        boolean fading = (lastState != lastReason) && (lastReason != -1);

        if(!enter && fading) {
            Animation out = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.ac);
            // 200 ms after the exit animation starts, the views are made invisible and the status
            // icon is cleared with them.
            ThreadHelper.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaImageView aiv = pulseView;
                    if(null != aiv) aiv.setVisibility(View.INVISIBLE);
                    ContactFaceView fv = faceView;
                    if(null != fv) fv.setVisibility(View.INVISIBLE);
                    TextView tv = nameText;
                    if(null != tv) tv.setVisibility(View.INVISIBLE);
                    tv = statusText;
                    if(null != tv) {
                        tv.setVisibility(View.INVISIBLE);
                        tv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    }
                }
            }, 200);
            return out;
        }

        // Expanded needs exactly state 4 and reason 1. Only then does an entering fragment get the
        // enter animation; in every other case the base class decides.
        boolean expanded = (lastState == 4)
                && (lastReason == 1);

        if(enter && expanded) {
            Animation in = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.ab);
            return in;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public boolean isVideoMode() {
        return true;
    }
}
