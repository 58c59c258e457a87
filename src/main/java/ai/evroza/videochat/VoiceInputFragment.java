/*
 * Drives push-to-talk voice messages for a conversation screen by answering the VoiceInputPanelUI
 * callbacks. A press starts recording through VoiceMessageManager once audio focus, call state and
 * a cached microphone permission status pass; that status is -1 until checked, then 0 or 1. The
 * recorder delivers the finished clip to onFrame. onFrame drops clips under one second, sends a
 * clip at once when sendEnabled holds, and otherwise keeps it in pendingVoice until onSend.
 * sendVoiceMessage builds the MessageEntry and hands it to MessageSender inside a
 * ThreadHelper.executeIo task. The fragment also shows a two-step tutorial hint while a user
 * preference is set.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.VoiceEntry;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.panels.VoiceInputPanelUI;

import java.util.HashMap;
import java.util.UUID;

public class VoiceInputFragment extends Fragment implements VoiceInputPanelUI.Listener {

    /**
     * 30 * 1000 = 30000 ms, passed to VoiceMessageManager.record for every recording.
     */
    private final int recordTimeoutMs = 30 * 1000;
    VoiceInputPanelUI inputPanel;
    /**
     * Replaced from the audio.key.HID argument in onCreateView, and used as the senderId of each
     * sent message.
     */
    String hid = "";
    /**
     * A finished clip waiting for an explicit send. It is set in onFrame and cleared by onSend, by
     * onCancel or when the clip is too short.
     */
    VoiceMessage pendingVoice = null;

    /**
     * Whether onFrame sends a clip at once. It is set to true on press, to canSend on stop and to
     * false on pause.
     */
    boolean sendEnabled;
    /**
     * Whether onFrame starts the next recording after an auto-send. It is reset to true when each
     * recording starts and cleared on pause.
     */
    boolean continueRecording;
    TelephonyManager telephonyManager;
    Context context;

    /**
     * Tutorial step: 0 shows the first hint and 1 the second. It stays 1 after the hint is hidden.
     */
    int hintPhase;
    TextView statusText;
    ImageView statusIcon;
    FrameLayout hintContainer;
    FrameLayout tipContainer;

    /**
     * Only one is kept, because showPermissionDialog dismisses the previous dialog before building
     * a new one.
     */
    AppDialog permissionDialog = null;

    public VoiceInputFragment() {
        super();
        this.sendEnabled = true;
        this.continueRecording = true;
        this.hintPhase = 0;
    }

    public VoiceInputPanelUI getInputPanel() {
        return inputPanel;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The preference event is recorded through ThreadHelper.executeIo rather than inside
        // onCreate.
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getUserSettings().recordEvent("yc_v_invalid", "yc_v_invalid");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without this argument, hid stays empty.
            if (arguments.containsKey("audio.key.HID")) {
                this.hid = arguments.getString("audio.key.HID");
            }
        }
        final View view = inflater.inflate(R.layout.gi, container, false);
        inputPanel = (VoiceInputPanelUI) view.findViewById(R.id.av6);
        inputPanel.setVoiceInputListener(this);

        // The preference is read inside ThreadHelper.execute. Views are touched only in the
        // postToMain runnable, and only if the activity is still alive.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final UserPreferences settings = ServiceLocator.getUserSettings();
                if(settings != null && settings.isConversationVoiceInputTutorial()) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            final Activity activity = getActivity();
                            if(activity == null || activity.isFinishing()) {
                                return;
                            }

                            // The hint views are looked up only in this branch, so they stay null
                            // when the tutorial is off.
                            statusText = (TextView) view.findViewById(R.id.aoa);
                            statusIcon = (ImageView) view.findViewById(R.id.ao_);
                            hintContainer = (FrameLayout) view.findViewById(R.id.ao9);
                            tipContainer = (FrameLayout) view.findViewById(R.id.rc);
                            statusIcon.setImageResource(R.drawable.ael);
                            statusText.setText(buildHintText(R.string.qr, R.string.bs));
                            hintContainer.setVisibility(View.VISIBLE);
                            hintContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Phase 0 switches to the second text and icon and swaps the
                                    // icon's left and right margins, which mirrors its position.
                                    // Phase 1 hides the hint and clears the preference so the hint
                                    // is not shown again.
                                    if (hintPhase == 0) {
                                        hintPhase = 1;
                                        statusText.setText(buildHintText(R.string.qq, R.string.kt));
                                        statusIcon.setImageResource(R.drawable.aem);
                                        int iconMarginLeft = ((FrameLayout.LayoutParams) statusIcon.getLayoutParams()).leftMargin;
                                        int iconMarginRight = ((FrameLayout.LayoutParams) statusIcon.getLayoutParams()).rightMargin;
                                        ((FrameLayout.LayoutParams) statusIcon.getLayoutParams()).leftMargin = iconMarginRight;
                                        ((FrameLayout.LayoutParams) statusIcon.getLayoutParams()).rightMargin = iconMarginLeft;

                                    } else if (hintPhase == 1) {
                                        hintContainer.setVisibility(View.GONE);
                                        settings.setConversationVoiceInputTutorial(false);
                                    }
                                }
                            });

                            // The listener removes itself on its first call, so the tip is placed
                            // only once after layout. Its top margin is 10% of the panel height,
                            // for example 40 px for a 400 px panel.
                            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                            if (viewTreeObserver.isAlive()) {
                                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tipContainer.getLayoutParams();
                                        int marginTop = (int) (inputPanel.getHeight() * 0.1);
                                        layoutParams.topMargin = marginTop;
                                        tipContainer.requestLayout();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // Add analytics event
        Analytics.logEventWithParam(AppContext.getContext(), "message", "message_ui_actions", "voice_input_pageview");

        return view;
    }

    /**
     * Builds "first <u>second</u>" HTML, with the second string drawn in R.color.jc. %X prints the
     * ARGB int as hex and substring(2) drops the alpha byte, so opaque 0xFF3366CC prints as
     * FF3366CC and becomes 3366CC.
     */
    Spanned buildHintText(int firstStringResId, int secondStringResId) {
        int color = this.getResources().getColor(R.color.jc);
        String firstString = this.getResources().getString(firstStringResId);
        String secondString = this.getResources().getString(secondStringResId);
        return Html.fromHtml(String.format("%s <u><font color=\"#%s\">%s</font></u>",
                firstString, String.format("%X", color).substring(2), secondString));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission is checked here only while no call is active and the status is still -1.
        if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                && VoiceMessageManager.getInstance().getStatus() == -1) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // The status is read again under a class lock, so two resumes racing past the
                    // outer check test permission only once.
                    synchronized (VoiceInputFragment.class) {
                        if (VoiceMessageManager.getInstance().getStatus() == -1) {
                            boolean micPermissionCheck = PermissionHelper.checkRecordAudio((Activity) context);
                            VoiceMessageManager.getInstance().setStatus(micPermissionCheck ? 1 : 0);

                            // A denial shows the dialog only when the audio focus startup code is
                            // 1.
                            if(!micPermissionCheck && AudioFocusState.getStartupCode() == 1) {
                                showPermissionDialog();
                            }
                        }
                    }
                }
            });
        }

        // A clip held from before the pause is offered again in the unlocked panel, together with
        // its duration.
        if(pendingVoice != null) {
            inputPanel.showUnlocked(pendingVoice.duration * 1000 / 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop recording without sending
        if(VoiceMessageManager.getInstance().isRecording()) {
            // With both flags false, the finished clip still reaches onFrame. If it is at least
            // one second long, it is kept in pendingVoice for onResume to show.
            sendEnabled = false;
            continueRecording = false;

            VoiceMessageManager.getInstance().getRecorder().finish();
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.context = ctx;
        // onResume and startVoiceRecord both use this service, so the fragment must be attached
        // before either runs.
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing the dialog here and nulling context makes later sendVoiceMessage calls return
        // false.
        if(permissionDialog != null) {
            DialogUtil.dismissDialog(permissionDialog);
        }
        context = null;
    }

    private void resetPanel() {
        // Wrapped in postToMain, because this is called from inside ThreadHelper.executeIo tasks
        // and recorder callbacks.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                inputPanel.reset();
            }
        });
    }

    @Override
    public void onPress() {
        // Reset so that a false value left by a pause or stop does not suppress sending the new
        // recording.
        sendEnabled = true;
        startVoiceRecord();
    }

    @Override
    public void onCancel() {
        if(VoiceMessageManager.getInstance().isRecording()) {
            VoiceMessageManager.getInstance().getRecorder().cancel();
        }
        // Dropping the held clip means an onSend after a cancel sends nothing.
        pendingVoice = null;
    }

    @Override
    public void onRecordStop(boolean canSend) {
        // canSend decides whether the clip that finish() delivers to onFrame is sent or held in
        // pendingVoice.
        this.sendEnabled = canSend;
        if(VoiceMessageManager.getInstance().isRecording()) {
            VoiceMessageManager.getInstance().getRecorder().finish();
        }
    }

    @Override
    public void onSend() {
        if(pendingVoice != null) {
            // Cleared after sending, so a repeated onSend cannot send the same clip twice.
            sendVoiceMessage(pendingVoice);
            pendingVoice = null;
        }
    }

    private void startVoiceRecord(){

        //Stop playing audio when start recording
        if(VoiceMessageManager.getInstance().isPlaying()) {
            VoiceMessageManager.getInstance().getPlayer().stop();
        }

        // The checks run inside ThreadHelper.executeIo in this order: audio focus and call state,
        // then a known denial, then recording when permission is granted, and otherwise a fresh
        // permission check.
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                // A startup code other than 1, or any call state other than idle, resets the panel
                // and shows a snackbar instead of recording.
                if(AudioFocusState.getStartupCode() != 1 || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE){
                    resetPanel();
                    ToastUtil.showSnackbar(inputPanel, R.string.h2, -1);
                    return;
                }

                if(VoiceMessageManager.getInstance().getStatus() == 0) {
                    showPermissionDialog();
                    return;
                }

                // Status 1 means permission was granted, so recording starts with recordTimeoutMs.
                if(VoiceMessageManager.getInstance().getStatus() == 1) {
                    VoiceMessageManager.getInstance().record(recordTimeoutMs, new VoiceMessageManager.RecordCallback() {

                        @Override
                        public void onStart() {

                            Logger.info("onRecordStarted");
                            // Each recording start re-arms continueRecording, sets the remote
                            // audio flag and keeps the screen on until the clip ends.
                            continueRecording = true;
                            setAudioFlag(true);
                            setKeepScreenOn(true);
                            inputPanel.beginRecording();
                        }

                        @Override
                        public void onVolume(long recordDuration, double[] samples) {

                            Logger.info("onRecordProgress: " + System.currentTimeMillis());
                            // Averages the absolute value of every fourth sample, and the *100 and
                            // /100 cancel out. For 8 samples with 0.2 at index 0 and 0.6 at index
                            // 4, the mean is 0.4; anything above 1 is shown as 1.
                            double sumVolume = 0.0f ;
                            int count = 0;
                            for(int i = 0 ; i < samples.length; i+= 4) {
                                sumVolume += Math.abs(samples[i]) * 100;
                                count++;
                            }

                            double avgVolume = sumVolume / count / 100;
                            final float showVolume = (float) (avgVolume > 1 ? 1 : avgVolume);

                            // Elapsed time is cut to whole seconds before display, so 2750 ms
                            // shows as 2000.
                            final long timerNumber = recordDuration / 1000;
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    inputPanel.animateLockTo(showVolume);
                                    inputPanel.setTimerText(timerNumber * 1000);                        }
                            });
                        }

                        @Override
                        public void onFrame(VoiceMessage voiceMessage, long duration, byte[] packet, int offset, int length) {

                            Logger.info("onRecordDone -- duration:" + duration + " -- size:" + length);
                            setAudioFlag(false);
                            setKeepScreenOn(false);

                            // Copies only the slice that starts at offset into a new array, so the
                            // clip does not depend on later contents of packet.
                            EncodedPacket encodedPacket = EncodedPacket.wrap(new byte[length]);
                            System.arraycopy(packet, offset, encodedPacket.data, 0, length);
                            encodedPacket.length = length;

                            //validate audio content
                            pendingVoice = voiceMessage;
                            pendingVoice.audioData = encodedPacket;
                            // Clips under 1000 ms, such as one of 800 ms, are discarded with a
                            // snackbar instead of being sent or held.
                            if (duration < 1000) {
                                pendingVoice = null;
                                resetPanel();
                                ToastUtil.showSnackbar(inputPanel, R.string.h7, -1);
                            } else {
                                // When sending is off, the clip stays in pendingVoice for onSend
                                // or for the next onResume.
                                if (sendEnabled) {
                                    sendVoiceMessage(pendingVoice);
                                    pendingVoice = null;
                                    // After an auto-send, recording restarts at once while
                                    // continueRecording holds and the panel is still in LOCKED,
                                    // HOLD, CANCEL or LOCK.
                                    if (continueRecording && (inputPanel.getStatus() == VoiceInputPanelUI.State.LOCKED
                                            || inputPanel.getStatus() == VoiceInputPanelUI.State.HOLD
                                            || inputPanel.getStatus() == VoiceInputPanelUI.State.CANCEL
                                            || inputPanel.getStatus() == VoiceInputPanelUI.State.LOCK)) {
                                        startVoiceRecord();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            Logger.info("onRecordStopped");
                            // This path clears only keep-screen-on and leaves the audio flag as it
                            // was.
                            setKeepScreenOn(false);
                        }

                        @Override
                        public void onFinish() {

                            Logger.info("onRecordCancelled");
                            // Clears the audio flag and the screen flag, then resets the panel
                            // through postToMain.
                            setAudioFlag(false);
                            setKeepScreenOn(false);
                            ThreadHelper.postToMain(new Runnable() {

                                @Override
                                public void run() {
                                    inputPanel.reset();
                                }
                            });
                        }
                    });
                } else {
                    // Any other status, such as -1 before the first check, is resolved now and
                    // stored.
                    int permissionStatus = PermissionHelper.checkRecordAudio((Activity) context) ? 1 : 0;
                    VoiceMessageManager.getInstance().setStatus(permissionStatus);
                    if(permissionStatus == 0) {
                        //pop up permission dialog
                        showPermissionDialog();
                    }
                    // If permission is granted while the panel is not NORMAL, recording is started
                    // again. The status is now 1, so this recursion happens only once.
                    if(permissionStatus == 1 && inputPanel.getStatus() != VoiceInputPanelUI.State.NORMAL) {
                        startVoiceRecord();
                    }
                }
            }
        });
    }

    protected boolean sendVoiceMessage(final VoiceMessage voice) {

        final EncodedPacket encodedPacket = voice.audioData;
        // Returns false without sending when the fragment is detached or the clip is empty. A true
        // result only means the send was queued.
        if(context == null || voice == null || encodedPacket == null || encodedPacket.data == null || encodedPacket.length <= 0 || voice.duration <= 0){
            Logger.error("Try to send the null Voice Message.");
            return false;
        }

        // Copied to a local because onDetach may null the field before the executeIo task runs.
        final Context sendContext = context;
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                // The host activity must be a ConversationActivity. Its self contact supplies the
                // sender hid, and the device clock supplies the timestamp. Without that contact,
                // the login entry supplies both, using server time.
                ContactEntry contact = ((ConversationActivity) sendContext).mSelfContact;
                long nowTime = System.currentTimeMillis();
                String hid = null;
                if (contact != null) {
                    hid = contact.account;
                }
                if (TextUtils.isEmpty(hid)) {
                    LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                    if (loginEntry == null) {
                        // Without a login entry nothing is sent, even though the caller has
                        // already received true.
                        return;
                    } else {
                        hid = loginEntry.hid;
                        nowTime = loginEntry.getServerTime();
                    }
                }
                MessageSender sender = MessageSender.getInstance();
                MessageEntry entry = new MessageEntry();
                entry.uuid = UUID.randomUUID().toString();
                entry.type = 20;
                entry.mimeType = "audio/voice-msg";
                entry.senderHid = hid;
                entry.timestamp = nowTime;
                entry.subType = 1;
                entry.direction = 5;
                // senderId is the fragment's hid argument, not the sender hid set above.
                entry.senderId = VoiceInputFragment.this.hid;
                VoiceEntry voiceEntry = new VoiceEntry();
                voiceEntry.duration = voice.duration;
                voiceEntry.codec = voice.codec;
                entry.voice = voiceEntry;

                // The audio bytes are stored through the chat manager before sending. The duration
                // analytics event is logged only when sendMessageWithExtra reports success.
                ServiceLocator.getChatManager().putPictureRange(entry, encodedPacket.data, 0, encodedPacket.length);
                if (sender.sendMessageWithExtra(false, entry, encodedPacket.data, false)) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("audioDuration", FileFormatter.toSecondsText(entry.duration));
                    Analytics.logEventWithDurationAndMap(getContext(), "audioDuration", FileFormatter.toRoundedSeconds(entry.duration), param);
                }
            }
        });

        return true;
    }

    void setAudioFlag(boolean on) {
        // Failures setting the remote flag are swallowed, so recording carries on even when the
        // call throws.
        try {
            PushDispatcher.getRemoteService().setFlag(32L, on);
        } catch (Exception ignored) {
        }
    }

    /**
     * The analytics event below is logged on the calling thread on every call, even when the
     * dialog ends up not being shown.
     */
    private void showPermissionDialog() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // Skipped when the fragment is detached or the activity is finishing.
                final Activity activity = getActivity();
                if(activity == null || activity.isFinishing()) {
                    return;
                }

                // Component must be initialized and used in MainThread
                DialogUtil.dismissDialog(permissionDialog);
                permissionDialog = new AppDialog(activity);
                permissionDialog.setTitle(R.string.h4);
                permissionDialog.setMessage(R.string.h5);
                permissionDialog.setPositiveButton(R.string.nl, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nulling the field lets onDetach skip a dialog the user has already
                        // closed.
                        DialogUtil.dismissDialog(permissionDialog);
                        permissionDialog = null;
                    }
                });
                permissionDialog.show();
            }
        });

        // Add analytics event
        Analytics.logEventWithParam(AppContext.getContext(), "yc_permission", "voice_input", "voice_input_per_error");
    }

    public void setKeepScreenOn(final boolean on) {
        // Window flags are changed inside a postToMain runnable, and only while the host activity
        // is alive.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (on) {
                    ((ConversationActivity) activity).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ((ConversationActivity) activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

}
