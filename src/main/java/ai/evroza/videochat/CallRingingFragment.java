/*
 * Shows a video call's peer screen: the peer's face, name and certification badge, a pulse
 * animation, and a status line showing elapsed time plus an active-count suffix. Base-class load
 * callbacks fill the name, avatar and call entry. The stats callbacks post their view updates to
 * the main thread and recheck there that the window is still alive. An executor is created in
 * onCreate and shut down in onDestroyView. When the debug flag is set, a long press on the face
 * shows a report panel filled from voice session report broadcasts, and its button opens an audio
 * debug screen. beforeSwitchApp records the last state and reason, which onCreateAnimation uses to
 * choose the exit or enter animation.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

@SuppressLint("InflateParams")
public class CallRingingFragment extends BaseCallFragment {
    ImageView avatarView;
    TextView nameText;
    TextView statusText;
    AlphaImageView pulseView;
    /**
     * Lives from onCreate until onDestroyView, which shuts it down and clears the field.
     */
    private TaskExecutor statusHelper;
    /**
     * Suffix set by onCallEntryLoaded and appended by onMediaStats. It is null until a call entry
     * arrives.
     */
    private String durationText;

    ViewGroup rootView;
    ContactFaceView faceView;

    // views for showing the voice session report
    View reportPanel = null;
    TextView reportText = null;
    Button reportButton = null;
    /**
     * Guards registration so the report listener is registered at most once per view and is
     * unregistered only when it was registered.
     */
    private boolean reportRegistered = false;

    /**
     * Takes the report extra from the broadcast and sets it on the main thread. It reads
     * reportText when the broadcast is received, so a broadcast that arrives while that view is
     * null is dropped.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusHelper = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 5);
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in the debug long press. Clearing the
        // flag lets a new view register again.
        if (reportRegistered) {
            Broadcasts.unregister(reportReceiver);
            reportRegistered = false;
        }
        if (statusHelper != null){
            statusHelper.shutdown();
            statusHelper = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.dn,null);
        faceView = rootView.findViewById(R.id.o1);
        avatarView = rootView.findViewById(R.id.a0m);
        faceView.setDefaultFaceDrawableRes(R.drawable.ajx);
        nameText = rootView.findViewById(R.id.aok);
        statusText = rootView.findViewById(R.id.aoq);
        pulseView = rootView.findViewById(R.id.bn);
        // The end-call view in the shared layout is hidden on this screen.
        rootView.findViewById(R.id.mz).setVisibility(View.GONE);
        reportPanel = rootView.findViewById(R.id.av3);
        reportText = rootView.findViewById(R.id.av4);
        reportButton = rootView.findViewById(R.id.av2);
        // The pulse starts stopped, and onRawStats starts it when stats arrive.
        pulseView.stopAnimation();
        updateStatusBar(R.color.gx);

        if(DalvenoApplication.debugEnabled) {
            faceView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View reportHolder = reportPanel;
                    if(null == reportHolder) return true;
                    reportHolder.setVisibility(View.VISIBLE);
                    if (!reportRegistered) {
                        Broadcasts.register(reportReceiver, "dalveno.actions.VOICE_SESSION_REPORT");
                        reportRegistered = true;
                    }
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
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAvatarLoaded(Bitmap avatar) {
        // An avatar is dropped when there is no host, the window is not alive, the face view is
        // missing or the bitmap is null.
        if (hostActivity == null || !isWindowAlive() || faceView == null ) {
            return;
        }
        if(null==avatar) return;
        faceView.setFaceBitmap(avatar);
    }

    @Override
    protected void onContactLoaded(String peerId, ContactEntry contact) {
        // The update runs on the main thread and rechecks the window there, since the view may be
        // gone by the time it runs.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                final TextView nt = nameText;

                if(!isWindowAlive() || nt == null) return;
                if (contact == null) {
                    nt.setText(IdUtils.formatHid(peerId));
                } else {
                    nt.setText(contact.getMaskedDisplayName());
                }

                // A positive certified value shows the matching badge from
                // ArrayUtils.getOfflineIcon. Zero, a negative value or no contact hides it.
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
    public void onStatusText(int status, String msg){
        // Status messages replace the name line, not the status line.
        if (hostActivity == null || nameText == null) {
            return;
        }
        nameText.setText(msg);
    }

    @Override
    public void onRawStats(long elapsed, double[] stats) {
        // Only the first stats after the pulse has stopped start the animation. Later calls find
        // it already running and do nothing.
        if(!isWindowAlive())return;

        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isRemoving() || !isWindowAlive())return;
                AlphaImageView pv = pulseView;
                if(pv != null && !pv.isAnimating()) {
                    pv.startAnimation();
                }
            }
        });
    }

    @Override
    public void onMediaStats(long elapsed, int totalnet, float netrate) {
        // Negative elapsed values are ignored before the base class sees them.
        if (elapsed < 0) {
            return;
        }
        super.onMediaStats(elapsed, totalnet, netrate);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isRemoving() || !isWindowAlive()) {
                    return;
                }

                final TextView tv = statusText;
                if (tv != null) {
                    String durationText = TimeFormatter.formatElapsed(AppContext.getContext(),elapsed);
                    // The local durationText shadows the field, hence the qualified name. Once a
                    // call entry has loaded, the line reads the elapsed text, then " - ", then the
                    // active-count text. Before that it shows the elapsed text alone.
                    if (!TextUtils.isEmpty(CallRingingFragment.this.durationText)){
                        durationText = durationText.concat(" - ").concat(CallRingingFragment.this.durationText);
                    }
                    tv.setText(durationText);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCallEntryLoaded(String callLegId, final CallRuntimeEntry callEntry){
        if (!isWindowAlive() || callEntry == null){
            return;
        }
        // The active count is formatted into a string resource and kept for onMediaStats to
        // append.
        durationText = getString(R.string.b3c, callEntry.activeCount);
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
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Fading needs a recorded reason that differs from the state. For example, state 4 with
        // reason 1 fades, but state 4 with reason 4, or any state with reason -1, does not.
        boolean fading = (lastState != lastReason) && (lastReason != -1);

        if(!enter && fading) {
            Animation out = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.ac);
            // The exit animation is returned at once. 200 ms later the pulse, face, name and
            // status views are made invisible.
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
                    if(null != tv) tv.setVisibility(View.INVISIBLE);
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
