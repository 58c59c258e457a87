/*
 * Shows a voice message as a chat bubble whose width grows with the clip length, and plays it on
 * tap through the shared VoiceMessageManager. bindData stores the adapter, entry and MessageStore
 * that the click handler, sendEntry and playback read later, so it must run before any of them. A
 * tap either stops whatever is playing, or checks the call state and recording state on an I/O
 * thread, reads the audio bytes and hands them to the player tagged with the message uuid. Player
 * callbacks refresh the matching cell's icon through the adapter, toggle the keep-screen-on flag
 * and can chain into playing another stored entry. Their icon and window changes are posted to the
 * main thread.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class AudioMessageCell
        extends ChatCellView
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Bubble views are resolved once in the constructor. bindData resizes container, and both
     * click handlers are attached to container.
     */
    RelativeLayout container           = null;
    ImageView      bubble              = null;
    /**
     * Shows one of four drawables, which updateNameIcon picks from cellMode and from whether this
     * message is the one playing.
     */
    GifImageView   callStatusIcon      = null;
    TextView       durationText        = null;
    /**
     * Visible only while the bound entry has subType 5 and deliverStartTime -1. bindData and
     * updateSendState both recompute it.
     */
    ImageView      unplayedDot         = null;
    /**
     * Adapter saved by bindData. It stays null until the first bind, so openChatInfo and the
     * completion callback check it before use.
     */
    ConversationAdapter cellManager = null;
    /**
     * Entry from the last bind. A runnable posted by updateNameIcon reads it when the runnable
     * runs, so it sees the current binding rather than the binding at post time.
     */
    MessageEntry          message     = null;
    /**
     * Supplies the raw audio bytes through readPicture to both sendEntry and playback.
     */
    MessageStore encoder         = null;
    /**
     * Used to refuse playback unless the phone call state is idle.
     */
    TelephonyManager telephonyManager = null;

    /**
     * Passes view type 5 to the base cell, inflates the bubble layout without a parent and caches
     * its child views, so bindData never looks them up again.
     */
    public AudioMessageCell(Context context, LayoutInflater layoutInflater, long conversationId) {
        super(context, layoutInflater, 5, conversationId);
        setContentView(layoutInflater.inflate(R.layout.h8, null));
        container = findViewById(R.id.dc);
        bubble = findViewById(R.id.db);
        callStatusIcon = findViewById(R.id.a2e);
        durationText = findViewById(R.id.asc);
        unplayedDot = findViewById(R.id.dl);
        telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    /**
     * Binds one voice entry. It picks the direction, lets the base class bind the shared parts,
     * then sizes and decorates the bubble. It always returns true.
     */
    @Override
    public boolean bindData(ConversationAdapter conversationAdapter,
                            final MessageEntry       messageEntry,
                            int                          position,
                            ContactManager contactManager,
                            MessageStore encoder,
                            CircularDeque<MessageEntry>  conversationDeque,
                            ContactEntry contactEntry,
                            Bitmap                       selfThumb,
                            long                         editModeMask) {
        // With a null contact, every entry is treated as not incoming.
        boolean incoming = contactEntry != null && messageEntry.senderHid.equals(contactEntry.account);
        setCellMode(incoming);
        bindCell(conversationAdapter,
                messageEntry,
                position,
                contactManager,
                conversationDeque,
                contactEntry,
                selfThumb);
        // These three are kept for the click, send and playback paths, which run after binding
        // returns.
        cellManager = conversationAdapter;
        message = messageEntry;
        this.encoder = encoder;
        // bubble width grows with the duration, up to 30 seconds
        int minMinWidth    = (int)(ScreenUtils.getScreenWidth() * 0.26);
        int maxMaxWidth     = (int)(ScreenUtils.getScreenWidth() * 0.62);
        int minMaxWidth     = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(130);
        int maxSpanMaxWidth = maxMaxWidth - minMinWidth;
        // On narrow screens, where the screen width minus 130 dp is not above 62 percent of the
        // width, that smaller bound limits the span instead.
        int minSpanMaxWidth = minMaxWidth > maxMaxWidth ? maxSpanMaxWidth : minMaxWidth - minMinWidth;
        long maxDuration = 30 * 1000;
        long duration = messageEntry.voice.duration;
        // Math.min returns a long, so the product is computed in long arithmetic before the
        // division and the cast back to int. This keeps the int product from overflowing.
        int spanAllWidth = (int)((minSpanMaxWidth) * Math.min(duration, maxDuration) / maxDuration);
        int targetWidth = minMinWidth + spanAllWidth;
        container.getLayoutParams().width = targetWidth;
        container.setOnLongClickListener(this);
        container.setOnClickListener(this);
        int margin = getContext().getResources().getDimensionPixelOffset(R.dimen.hq);
        // Both branches apply the same margin to the icon's left and the duration's right. Only
        // the bubble background drawable depends on direction.
        if (incoming) {
            bubble.setBackgroundResource(R.drawable.bx);
            ((RelativeLayout.LayoutParams)callStatusIcon.getLayoutParams()).leftMargin = margin;
            ((RelativeLayout.LayoutParams)durationText.getLayoutParams()).rightMargin = margin;
        } else {
            bubble.setBackgroundResource(R.drawable.bw);
            ((RelativeLayout.LayoutParams)callStatusIcon.getLayoutParams()).leftMargin = margin;
            ((RelativeLayout.LayoutParams)durationText.getLayoutParams()).rightMargin = margin;
        }
        String timeText = DateTimeUtils.formatElapsed(duration);
        durationText.setText(timeText);
        // Needs message to be set above, because the posted runnable compares its uuid with the
        // current play tag.
        updateNameIcon();
        unplayedDot.setVisibility(
                (messageEntry.subType == 5 && messageEntry.deliverStartTime == -1)
                        ? View.VISIBLE
                        : View.GONE);
        // While the dot shows, rewardIcon is pushed 18 dp in from the right. updateSendState
        // resets that margin to 0 once the dot is hidden.
        if (unplayedDot.getVisibility() == View.VISIBLE) {
            ((FrameLayout.LayoutParams)rewardIcon.getLayoutParams()).rightMargin = ScreenUtils.dpToPx(18);
        }
        // A visible rewardIcon gives the duration text 8 dp of right padding and keeps its other
        // paddings.
        if (rewardIcon.getVisibility() == View.VISIBLE) {
            durationText.setPadding(durationText.getPaddingLeft(), durationText.getPaddingTop(), ScreenUtils.dpToPx(8), durationText.getPaddingBottom());
        }
        setBindPosition(position);
        return true;
    }

    /**
     * Static, so every audio cell shares it. A tap on any audio bubble within 200 ms of a tap on
     * another one is also dropped.
     */
    static long lastClickTime = 0;
    @Override
    public void onClick(View view) {
        // filter for double-click
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 200) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        final MessageEntry messageEntry = this.message;
        // There is nothing to play until bindData has stored an entry.
        if (messageEntry == null) {
            return;
        }
        VoiceMessageManager messageManager = VoiceMessageManager.getInstance();
        // A tap while anything plays acts as stop, and the previously tagged cell is refreshed.
        // Playback of the tapped message starts only when it differs from the one that was
        // playing, so tapping the playing message just stops it.
        if (messageManager.isPlaying()) {
            String previous = messageManager.getPlayTag();
            messageManager.getPlayer().stop();
            // notify refresh previously
            openChatInfo(previous);
            if (!previous.equals(messageEntry.uuid)) {
                copyMessageDebugInfo(messageEntry);
            }
            return;
        }
        // When nothing is playing, the call-state gate runs on an I/O thread. copyMessageDebugInfo
        // repeats the same gate itself, which also covers the switch path above.
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                // Continues only when CallHelper.getStartupCode() returns 1 and the telephony call
                // state is idle. Otherwise the t2 toast is shown.
                if (!(CallHelper.getStartupCode() == 1
                        && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                    conversationAdapter.showToast(R.string.t2, 0);
                    return;
                }
                copyMessageDebugInfo(messageEntry);
            }
        });
    }

    /**
     * When logged out, returns false so the press is not consumed. Otherwise it opens the action
     * menu and lists DONATE before DELETE when rewardIcon is visible.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!conversationAdapter.isLoggedIn()) {
            return false;
        }
        if (rewardIcon.getVisibility() == View.VISIBLE) {
            showActionMenu(getContext(), messageEntry, MessageAction.DONATE, MessageAction.DELETE);
        } else {
            showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        }
        return true;
    }

    /**
     * Resends the entry by loading its audio into a 64 KiB buffer and passing an exact-length copy
     * to MessageSender. Analytics are logged only when the send call reports success.
     */
    @Override
    protected void sendEntry(MessageEntry messageEntry) {
        // read audio file!!
        EncodedPacket message = EncodedPacket.wrap(new byte[1024 * 64]);
        // readPicture fills the buffer and returns a byte count. A negative count ends the resend
        // silently.
        message.length = encoder.readPicture(messageEntry, message.data);
        if (message.length < 0) {
            return;
        }
        // Trims to the returned length, so the sender gets only the audio bytes and not the unused
        // tail of the 65536-byte buffer.
        byte[] rawBytes = new byte[message.length];
        System.arraycopy(message.data, 0, rawBytes, 0, message.length);
        if (MessageSender.getInstance().sendMessageWithExtra(true, messageEntry, rawBytes, false)) {
            final HashMap<String, String> eventData = new HashMap<String, String>();
            eventData.put("audioDuration", DateTimeUtils.toSecondsText(messageEntry.duration));
            Analytics.logEventWithDurationAndMap(activity,
                    "audioDuration",
                    DateTimeUtils.toRoundedSeconds(messageEntry.duration),
                    eventData);
        }
    }

    /**
     * Starts playback of message. On an I/O thread it checks the call state and recording state,
     * reads the audio into a 64 KiB buffer and passes it to VoiceMessageManager tagged with the
     * message uuid.
     */
    private void copyMessageDebugInfo(final MessageEntry message) {
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                if (!(CallHelper.getStartupCode() == 1
                        && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                    conversationAdapter.showToast(R.string.t2, 0);
                    return;
                }
                // Refuses to play while VoiceMessageManager reports a recording in progress, and
                // shows the h6 toast.
                if (VoiceMessageManager.getInstance().isRecording()) {
                    conversationAdapter.showToast(R.string.h6, 0);
                    return;
                }
                EncodedPacket temp = EncodedPacket.wrap(new byte[65536]);
                temp.length = encoder.readPicture(message, temp.data);
                // A byte count of zero or less shows the h3 toast and plays nothing.
                if (temp != null && temp.length <= 0) {
                    conversationAdapter.showToast(R.string.h3, 0);
                    return;
                }
                ServiceLocator.getUserSettings().recordEvent("yc_v_invalid", "yc_v_invalid");
                // The uuid becomes the play tag. updateNameIcon, restoreMessageState and
                // onEntryUpdated compare against it to recognise this message's playback.
                VoiceMessageManager.getInstance().playWithTag(
                        message.uuid,
                        temp.data,
                        0,
                        temp.length,
                        new VoiceMessageManager.PlayCallback() {
                            // Error and cancel end the same way: the cell for this uuid is
                            // refreshed, showNoAccessToast closes registered pages, and the
                            // keep-screen-on flag is cleared.
                            @Override
                            public void onError() {
                                openChatInfo(message.uuid);
                                showNoAccessToast();
                                setKeepScreenOn(false);
                            }

                            @Override
                            public void onCancel() {
                                openChatInfo(message.uuid);
                                showNoAccessToast();
                                setKeepScreenOn(false);
                            }

                            @Override
                            public void onStart() {
                                // For an entry still at deliverStartTime -1, sendPendingEntry is
                                // called when playback starts. The screen is then kept on until
                                // playback ends.
                                if (message.deliverStartTime == -1) {
                                    sendPendingEntry(message, (String) null);
                                }
                                openChatInfo(message.uuid);
                                isSelfAdmin();
                                setKeepScreenOn(true);
                            }

                            // After a clip finishes, the entry that loadStoredMessage returns for
                            // this conversation is played next when all of these hold: both
                            // entries have subType 5, the loaded one has voice data and
                            // deliverStartTime -1, and this entry is not the adapter's headerUuid.
                            // Each chained clip checks again on completion.
                            @Override
                            public void onComplete() {
                                openChatInfo(message.uuid);
                                showNoAccessToast();
                                MessageEntry update = ServiceLocator.getChatManager().loadStoredMessage(message.conversationId);
                                if (cellManager != null) {
                                    if (message.subType == 5
                                            && update != null && update.voice != null
                                            && update.subType == 5
                                            && update.deliverStartTime == -1
                                            && !message.uuid.equals(cellManager.headerUuid)) {
                                        // The recursive call only queues a new I/O task, so this
                                        // callback returns before the next clip starts.
                                        copyMessageDebugInfo(update);
                                    }
                                }
                                // Cleared after the chaining check. A chained clip's own onStart
                                // posts true again.
                                setKeepScreenOn(false);
                            }
                        }, activity.speakerOn);
            }
        });
    }

    /**
     * Asks the adapter to find and notify the cell showing msgId, then refreshes its play icon if
     * that cell is an AudioMessageCell. With DebugFlags.enabled, any other result, null included,
     * throws ClassCastException; otherwise it is ignored. Does nothing before bindData has set
     * cellManager.
     */
    void openChatInfo(String msgId){
        if (cellManager != null) {
            ChatCellView actionCell = cellManager.matchAndNotify(msgId);
            if (actionCell != null && actionCell instanceof AudioMessageCell) {
                AudioMessageCell audioCell = (AudioMessageCell)actionCell;
                audioCell.updateNameIcon();
            } else {
                if (DebugFlags.enabled) {
                    throw new ClassCastException(actionCell + " cannot be cast to " + AudioMessageCell.class);
                }
            }
        }
    }

    /**
     * Posts to the main thread and sets one of four icons. The playing pair is used when the
     * current play tag equals this cell's uuid, and the idle pair otherwise; each pair is split by
     * cellMode.
     */
    void updateNameIcon() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                String playTag = VoiceMessageManager.getInstance().getPlayTag();
                if (!playTag.equals(message.uuid)) {
                    if (cellMode) {
                        callStatusIcon.setImageResource(R.drawable.ac1);
                    } else {
                        callStatusIcon.setImageResource(R.drawable.ac0);
                    }
                } else {
                    if (cellMode) {
                        callStatusIcon.setImageResource(R.drawable.ac3);
                    } else {
                        callStatusIcon.setImageResource(R.drawable.ac2);
                    }
                }
            }
        });
    }

    @Override
    public boolean updateSendState(MessageEntry messageEntry, boolean animated) {
        // Recomputed from the bound message, not from the messageEntry argument. The null checks
        // cover a call made before bindData.
        if (unplayedDot != null && message != null) {
            unplayedDot.setVisibility(
                    (message.subType == 5
                            && message.deliverStartTime == -1) ? View.VISIBLE : View.GONE);
        }
        // Undoes the 18 dp rewardIcon margin that bindData set, once the dot is hidden.
        if (unplayedDot.getVisibility() == View.GONE) {
            ((FrameLayout.LayoutParams)rewardIcon.getLayoutParams()).rightMargin = 0;
        }
        return super.updateSendState(messageEntry, animated);
    }

    /**
     * Posts activity.clearNotifications() to the main thread. It is called when playback starts.
     */
    void isSelfAdmin() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                activity.clearNotifications();
            }
        });
    }

    /**
     * Posts activity.closeRegisteredPages() to the main thread. It is called on playback error,
     * cancel and completion, and from onStart2.
     */
    void showNoAccessToast() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                activity.closeRegisteredPages();
            }
        });
    }

    /**
     * The window flag is changed inside a main-thread post, so callers on any thread, such as
     * player callbacks, can toggle it.
     */
    @Override
    public void setKeepScreenOn(final boolean enable) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    activity.getWindow().addFlags(
                            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(
                            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @Override
    public void restoreMessageState(MessageEntry messageEntry) {
        // If this entry is the one playing, playback stops before the base class restores its
        // state.
        if (VoiceMessageManager.getInstance().getPlayTag().equals(messageEntry.uuid)) {
            // stop playback of this message
            VoiceMessageManager.getInstance().getPlayer().stop();
        }
        super.restoreMessageState(messageEntry);
    }

    @Override
    public void onEntryUpdated(MessageEntry messageEntry) {
        // Same guard as restoreMessageState: an update to the playing entry stops playback first.
        if (VoiceMessageManager.getInstance().getPlayTag().equals(messageEntry.uuid)) {
            // stop playback of this message
            VoiceMessageManager.getInstance().getPlayer().stop();
        }
        super.onEntryUpdated(messageEntry);
    }

    /**
     * After the base start, refreshes this cell's icon and closes registered pages. The bound
     * message must exist, because its uuid is read directly.
     */
    @Override
    public void onStart2() {
        super.onStart2();
        openChatInfo(message.uuid);
        showNoAccessToast();
    }
}
