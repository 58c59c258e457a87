/*
 * Builds and drives the call page of a video call. It shows the peer's number in groups of three
 * digits, the avatar, and the call duration followed by a status line built from the call entry's
 * active count. The host calls the avatar, contact, stats and call-entry callbacks, which may
 * arrive off the UI thread, so each one posts its view changes to the main thread and checks again
 * that the window is still alive. beforeSwitchApp stores the previous and next page indexes, and
 * onCreateAnimation then uses them to choose an exit or entry animation. In debug builds, a long
 * press on the avatar shows a report panel that is filled from a broadcast.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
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

public class CallPageFragment extends BaseCallFragment {
    // the worker
    private WorkerPool taskQueue;

    /**
     * Inflated without a parent in onCreateView. Every view field below comes from this tree.
     */
    private ViewGroup rootView;

    private TextView nameView;
    private ImageView hintIcon;
    private ContactFaceView faceView;

    private AlphaImageView avatarOverlay;
    private TextView durationView;
    /**
     * Set by onCallEntryLoaded and appended to the duration on the next onMediaStats.
     */
    private String statusText;

    private View reportPanel;
    private TextView reportText;
    private Button reportButton;

    /**
     * Stay at -1 until beforeSwitchApp runs. A next index of -1 makes onCreateAnimation skip the
     * closing animation.
     */
    int lastFragmentIndex = -1;
    int nextFragmentIndex = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created for the fragment's lifetime, then shut down and cleared in onDestroy.
        taskQueue = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.dn, null);

        faceView = (ContactFaceView) rootView.findViewById(R.id.o1);
        hintIcon = (ImageView) rootView.findViewById(R.id.a0m);
        faceView.setDefaultFaceDrawableRes(R.drawable.amu);

        nameView = (TextView) rootView.findViewById(R.id.aok);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        durationView = (TextView) rootView.findViewById(R.id.aoq);

        avatarOverlay = (AlphaImageView) rootView.findViewById(R.id.bn);

        rootView.findViewById(R.id.mz).setVisibility(View.GONE);

        reportPanel = rootView.findViewById(R.id.av3);
        reportText = (TextView) rootView.findViewById(R.id.av4);
        reportButton = (Button) rootView.findViewById(R.id.av2);

        // The overlay starts still. onRawStats starts its animation when stats arrive.
        avatarOverlay.stopAnimation();

        updateStatusBar(R.color.gx);

        if (DalvenoApplication.debugEnabled) {
            faceView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null == reportPanel) {
                        return true;
                    }

                    reportPanel.setVisibility(View.VISIBLE);
                    // Unregistering first keeps repeated long presses from registering the same
                    // receiver more than once.
                    BroadcastHelper.unregisterListener(reportReceiver);
                    BroadcastHelper.registerListener(reportReceiver, "dalveno.actions.VOICE_SESSION_REPORT");

                    return true;
                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DalvenoContainerActivity.presentFragment(getActivity(),
                            AudioDebugFragment.class,
                            null);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (DebugFlags.enabled) {
            FileLogger.info("SwitchApp: CLASS name:" + getClass().getName());
        }
    }

    @Override
    public void onAvatarLoaded(Bitmap bitmap) {
        // Ignores the bitmap once the host or window is gone, or when either the view or the
        // bitmap is null.
        if (null == hostActivity
                || !isWindowAlive()
                || null == faceView
                || null == bitmap) {
            return;
        }

        faceView.setFaceBitmap(bitmap);
    }

    @Override
    protected void onContactLoaded(final String peerHid, final ContactEntry ce) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isWindowAlive() || null == nameView) {
                    return;
                }

                // Uses getPeerId() rather than the loaded contact entry, so the label always shows
                // the grouped number.
                final String result = formatPhoneNumber(getPeerId());

                if (TextUtils.isEmpty(result)) {
                    nameView.setText(R.string.kk);
                } else {
                    nameView.setText(CallPageFragment.this.getString(R.string.kk, result));
                }
                hintIcon.setVisibility(View.GONE);
            }
        });
    }

    // splits the number into groups of three digits
    private String formatPhoneNumber(String peerNumber) {
        // Example: "1234567" has length 7, so size is 3, and the loop builds "123", " 456", " 7",
        // giving "123 456 7". "123456" gives "123 456". A null, empty or three-digit input comes
        // back unchanged.
        if (TextUtils.isEmpty(peerNumber) || peerNumber.length() <= 3) {
            return peerNumber;
        }

        String result = "";
        int size;
        if (peerNumber.length() % 3 == 0) {
            size = peerNumber.length() / 3;
        } else {
            size = peerNumber.length() / 3 + 1;
        }

        for (int i = 0; i < size; i++) {
            int end = (i + 1) * 3;
            // The last group runs to the end of the string, so a short tail of one or two digits
            // still forms its own group.
            if (i + 1 == size) {
                end = peerNumber.length();
            }
            if (i == 0) {
                result += peerNumber.substring(i, end);
            } else {
                result += " " + peerNumber.substring(i * 3, end);
            }
        }

        return result.trim();
    }

    @Override
    public void onRawStats(final long timestamp, final double[] stats) {
        if (!isWindowAlive()) {
            return;
        }

        // The animation is started once. Later stats leave a running animation alone.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isVideoMode() || !isWindowAlive()) {
                    return;
                }

                if (null != avatarOverlay && !avatarOverlay.isAnimating()) {
                    avatarOverlay.startAnimation();
                }
            }
        });
    }

    @Override
    public void onMediaStats(final long duration, final int quality, final float quilityRatio) {
        // A negative duration is dropped before the base class sees it.
        if (duration < 0L) {
            return;
        }

        super.onMediaStats(duration, quality, quilityRatio);

        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isVideoMode() || !isWindowAlive()) {
                    return;
                }

                if (null != durationView) {
                    String timeStr = FormatUtils.formatElapsed(AppContext.getContext(), duration);
                    if (!TextUtils.isEmpty(statusText)) {
                        // Joins as "<elapsed> - <status>". Without status text, only the elapsed
                        // time is shown.
                        timeStr = timeStr.concat(" - ").concat(statusText);
                    }
                    durationView.setText(timeStr);
                    durationView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCallEntryLoaded(final String peerHid, final CallRuntimeEntry cre) {
        if (!isWindowAlive() || null == cre) {
            return;
        }

        final int count = cre.activeCount;
        // Only stores the text. It becomes visible with the next media stats update.
        statusText = hostActivity.getResources().
                getString(R.string.b3c, String.valueOf(count));
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        final Context ctx = AppContext.getContext();
        // No closing animation runs when the page switches to itself or the target index is
        // unknown.
        boolean skipAnim = (lastFragmentIndex == nextFragmentIndex)
                || (nextFragmentIndex == -1);
        if (!enter && !skipAnim) {
            // closing
            Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.ac);
            // The views are hidden 200 ms into the closing animation, while the animation itself
            // continues.
            ThreadHelper.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != avatarOverlay) {
                        avatarOverlay.setVisibility(View.INVISIBLE);
                    }
                    if (null != faceView) {
                        faceView.setVisibility(View.INVISIBLE);
                    }
                    if (null != nameView) {
                        nameView.setVisibility(View.INVISIBLE);
                    }
                    if (null != durationView) {
                        durationView.setVisibility(View.INVISIBLE);
                    }
                }
            }, 200);
            return anim;
        }

        // The entry animation is used only when moving from index 4 to index 1. Every other case
        // falls through to the base class.
        boolean mediaPage = lastFragmentIndex == 4 &&
                nextFragmentIndex == 1;

        if (enter && mediaPage) {
            return AnimationUtils.loadAnimation(ctx, R.anim.ab);
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void beforeSwitchApp(int lastAppIndex, int nextAppIndex) {
        super.beforeSwitchApp(lastAppIndex, nextAppIndex);

        if (DebugFlags.enabled) {
            FileLogger.info("SwitchApp: going to unregister CLASS name:" + getClass().getName());
        }

        // These must be stored before the fragment transaction asks for animations, because
        // onCreateAnimation reads them.
        lastFragmentIndex = lastAppIndex;
        nextFragmentIndex = nextAppIndex;
    }

    @Override
    public void onDestroy() {
        // Called even when the receiver was never registered, that is, when the debug long press
        // was never used.
        BroadcastHelper.unregisterListener(reportReceiver);
        if (null != taskQueue) {
            taskQueue.shutdown();
            taskQueue = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean isVideoMode() {
        return true;
    }

    /**
     * Registered only from the debug long press. Receives the report text and sets it on the main
     * thread.
     */
    BroadcastHelper.IntentListener reportReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(final Intent intent) {
            if (null == reportText) {
                return;
            }
            final String report = intent.getStringExtra("report");

            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    reportText.setText(report);
                }
            });
        }
    };
}
