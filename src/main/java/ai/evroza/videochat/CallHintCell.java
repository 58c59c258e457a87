/*
 * Shows one call-record entry in the chat with an icon, a title and an optional subtitle, and lets
 * the user call the sender back. A lazily cached check on the user's own hid, returned by
 * updateNameIcon, chooses between two layouts. One is a centered fixed-width card with separate
 * title and subtitle views; the other is a compact bubble with a single summary line.
 * setContentView sizes the views, bindData maps entry types 1 to 4 to an icon and strings, and
 * bindTip fills them in. A tap runs login, contact and readiness checks, looks the contact up off
 * the main thread, then shows a confirmation whose accept path can add a busy prompt before
 * launching DalvenoCallActivity from an I/O thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoCallActivity;

/**
 * chat cell showing a call record
 */
public class CallHintCell
        extends     ChatCellView
        implements  View.OnClickListener, View.OnLongClickListener {
    /**
     * Root view of the cell, inflated in the constructor. The setContentView override reads its
     * layout params, so it must be assigned before setContentView is called.
     */
    private LinearLayout    root        = null;
    private LinearLayout    bodyLayout   = null;
    TextView           titleText   = null;
    TextView           subtitleText = null;
    ImageView iconView = null;
    TextView summaryText = null;
    /**
     * Kept so that opening a new dialog dismisses the previous one first, leaving at most one of
     * each kind open.
     */
    private Dialog          confirmDialog2 = null;
    private Dialog          callDialog  = null;
    /**
     * Cache for updateNameIcon. It is null until first asked, then holds the PhoneNumberHelper
     * result for the life of the cell.
     */
    private Boolean isTablet = null;

    public CallHintCell(Context context,
                                LayoutInflater layoutInflater,
                                long conversationId) {
        // Passes view type 1 to the base cell. The layout is inflated against bubbleLayout, so it
        // gets layout params for that parent, but it is not attached here.
        super(context, layoutInflater, 1, conversationId);
        root = (LinearLayout)layoutInflater.inflate(R.layout.br, bubbleLayout, false);
        bodyLayout = root.findViewById(R.id.mm);
        iconView = root.findViewById(R.id.n6);
        titleText = root.findViewById(R.id.mw);
        subtitleText = root.findViewById(R.id.mv);
        summaryText = root.findViewById(R.id.mj);
        // Called only after root and bodyLayout are resolved, because the override below reads
        // both.
        setContentView(root);
        root.setOnLongClickListener(this);
    }

    /**
     * Returns the cached flag, computing it once from activity.selfHid. The Boolean is unboxed on
     * return.
     */
    private boolean updateNameIcon() {
        if (isTablet == null) {
            isTablet = PhoneNumberHelper.isNumber802Or803(activity.selfHid);
        }
        return isTablet;
    }

    @Override
    protected void setContentView(View view) {
        // When the flag is true, the bubble is stretched to full width and centered, and the card
        // gets a fixed width. When it is false, the card wraps its content, with its margins,
        // paddings and minimum height all set to zero.
        super.setContentView(view);
        if (updateNameIcon()) {
            FrameLayout.LayoutParams bubbleViewParams = (FrameLayout.LayoutParams)bubbleLayout.getLayoutParams();
            bubbleViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            bubbleViewParams.setMargins(0, 0, 0, 0);
            bubbleViewParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            bubbleLayout.setLayoutParams(bubbleViewParams);
        }
        LinearLayout.LayoutParams rootViewParams = (LinearLayout.LayoutParams) root.getLayoutParams();
        if (!updateNameIcon()) {
            rootViewParams.setMargins(0, 0, 0, 0);
            rootViewParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            int padding = 0;
            root.setPadding(padding, padding, padding, padding);
            root.setMinimumHeight(padding);
            bodyLayout.setPadding(padding, padding, padding, padding);
        } else {
            // The width is the shorter screen side minus 72 dp on each side. On a 1080 x 2340 px
            // screen at 3 px per dp that is 1080 - 2 * 216 = 648 px. The result is the same in
            // landscape, because the shorter side is used.
            int x = ScreenUtils.getScreenWidth() > ScreenUtils.getScreenHeight()
                    ? ScreenUtils.getScreenHeight()
                    : ScreenUtils.getScreenWidth();
            x -= (ScreenUtils.dpToPx(72) * 2);
            rootViewParams.width = x;
            rootViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            rootViewParams.setMargins(ScreenUtils.dpToPx(72), 0, ScreenUtils.dpToPx(72), 0);
        }
        root.setLayoutParams(rootViewParams);
    }

    /**
     * Sets the icon, then fills either the title and subtitle views or the single summary line,
     * depending on the layout flag. In the compact layout, title A with subtitle B shows "A, B",
     * and an empty or null subtitle shows just A.
     */
    private void bindTip(int drawableId, String title, String subtitle) {
        Drawable tempDraw = AppContext.getContext().getResources().getDrawable(drawableId);
        iconView.setImageDrawable(tempDraw);
        if (updateNameIcon()) {
            titleText.setText(title);
            if (TextUtils.isEmpty(subtitle)) {
                subtitleText.setVisibility(View.GONE);
            } else {
                subtitleText.setText(subtitle);
                subtitleText.setVisibility(View.VISIBLE);
            }
            setVisibilityIfChanged(bodyLayout, View.VISIBLE);
            setVisibilityIfChanged(summaryText, View.GONE);
        } else {
            setVisibilityIfChanged(summaryText, View.VISIBLE);
            setVisibilityIfChanged(bodyLayout, View.GONE);
            String text = title + (TextUtils.isEmpty(subtitle) ? "" : ", " + subtitle);
            summaryText.setText(text);
        }
    }

    @Override
    public boolean bindData(final ConversationAdapter conversationAdapter,
                            final MessageEntry messageEntry,
                            int                         position,
                            ContactManager contactManager,
                            MessageStore encoder,
                            CircularDeque<MessageEntry> conversationDeque,
                            ContactEntry contactEntry,
                            Bitmap selfThumb,
                            long                        editModeMask) {
        // In the centered layout no direction is set. In the compact layout, types 1 and 2 get
        // cellMode true with the bx background, and every other type gets false with bw.
        if (updateNameIcon()) {
            setCellMode(null);
        } else {
            boolean cellMode = (messageEntry.type == 1)
                    || (messageEntry.type == 2);
            if (cellMode) {
                // Rewrites the entry's senderHid in place to match the chosen side. A true cell
                // whose sender is the user is reassigned to the contact's account, and a false
                // cell whose sender is the contact is reassigned to the user. Nothing changes when
                // contactEntry is null. bindCell runs afterwards, so it sees the rewritten value.
                if (contactEntry != null && messageEntry.senderHid.equals(activity.selfHid)) {
                    messageEntry.senderHid = contactEntry.account;
                }
                root.setBackgroundResource(R.drawable.bx);
            } else {
                if (contactEntry != null && messageEntry.senderHid.equals(contactEntry.account)) {
                    messageEntry.senderHid = activity.selfHid;
                }
                root.setBackgroundResource(R.drawable.bw);
            }
            setCellMode(cellMode);
        }
        bindCell(conversationAdapter,
                messageEntry,
                position,
                contactManager,
                conversationDeque,
                contactEntry,
                selfThumb);
        // showClock only records whether the sender is a special account, and it picks between
        // alternate title strings below.
        boolean showClock = ContactManager.isSpecialAccount(messageEntry.senderId);
        // Types 1 and 3 use the duration formatted by TimeFormatter as the subtitle, while types 2
        // and 4 have none. Any other type skips bindTip, leaving the icon and texts from the
        // previous binding in place.
        if (messageEntry.type == 3) {
            bindTip(R.drawable.atw,
                    AppContext.getContext().getResources().
                            getString(showClock ? R.string.b4: R.string.b7),
                    TimeFormatter.formatClock(AppContext.getContext(),
                            messageEntry.duration));
        } else if (messageEntry.type == 1) {
            bindTip(R.drawable.au_,
                    AppContext.getContext().getString(showClock ? R.string.b3 : R.string.b6),
                    TimeFormatter.formatClock(AppContext.getContext(),
                            messageEntry.duration));
        } else if (messageEntry.type == 4) {
            // For a special account the text reads callLog.peer, so callLog must be set on
            // those entries.
            bindTip(R.drawable.aui,
                    ContactManager.isSpecialAccount(messageEntry.senderId)
                            ? AppContext.getContext().getString(R.string.b2, messageEntry.callLog.peer)
                            : AppContext.getContext().getString(R.string.b5),
                    "");
        } else if (messageEntry.type == 2) {
            bindTip(R.drawable.au9,
                    AppContext.getContext().getString(R.string.b8),
                    "");
        }
        return true;
    }

    @Override
    protected boolean shouldShowStatus(MessageEntry messageEntry) {
        // Call records never show a send-status indicator.
        return false;
    }

    /**
     * Ignored when logged out or when the sender is a special account. A sender who is not a main
     * contact gets the informational jx dialog instead of a call. Otherwise, unless the adapter
     * blocks this cell, the call confirmation is prepared off the main thread.
     */
    @Override
    public void onClick(View view) {
        if (!conversationAdapter.isLoggedIn()) {
            return;
        }
        if (ContactManager.isSpecialAccount(messageEntry.senderId)) {
            return;
        }
        if (!ContactManager.isSpecialAccount(messageEntry.senderId)
                && !ServiceLocator.getContactManager().isMainContact(messageEntry.senderId)) {
            DialogUtils.dismissDialog(confirmDialog2);
            confirmDialog2 = DialogHelper.createMessageDialog(activity,
                    activity.getString(R.string.jx),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            confirmDialog2.show();
            return;
        }
        if (conversationAdapter.shouldBlock(this)) {
            return;
        }
        // Copied from the bound entry now, so the background work uses the tapped entry even if
        // this cell is rebound meanwhile.
        final String title = getContext().getString(R.string.jt);
        final String peerId = messageEntry.senderId;
        final String peerHid = messageEntry.senderHid;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Only a startup code of 1 allows calling. Any other value shows the b08 snackbar
                // on the main thread.
                boolean available = CallHelper.getStartupCode() == 1;
                if (!available) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarUtils.showSnackbar(contentView, R.string.b08, -1);
                        }
                    });
                } else{
                    // The direct lookup is tried first. Only when it finds nothing does getContact
                    // run, in a further background task.
                    final ContactEntry contactEntry = ServiceLocator.getContactManager().getContactDirect(peerId);
                    if (contactEntry != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have finished while the lookup ran, and then no
                                // dialog is shown.
                                if (!isContextAlive(activity)) {
                                    return;
                                }
                                DialogUtils.dismissDialog(callDialog);
                                callDialog = showCallConfirm(activity, "type.phone",
                                        title, peerId, contactEntry.getMaskedDisplayName());
                            }
                        });
                    } else {
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                final ContactEntry fallback = ServiceLocator.getContactManager().getContact(peerId);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isContextAlive(activity)) {
                                            return;
                                        }
                                        DialogUtils.dismissDialog(callDialog);
                                        // With no contact record at all, the sender hid is shown
                                        // in place of a display name.
                                        if (fallback == null) {
                                            callDialog = showCallConfirm(activity, "type.phone",
                                                    title, peerId, peerHid);
                                        } else {
                                            callDialog = showCallConfirm(activity, "type.phone",
                                                    title, peerId, fallback.getMaskedDisplayName());
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        // When logged out, returns false so the press is not consumed. Otherwise it opens a menu
        // that offers only DELETE.
        if (!conversationAdapter.isLoggedIn()) {
            return false;
        }
        showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        return true;
    }

    @Override
    @Deprecated
    protected void sendEntry(MessageEntry messageEntry) {
        // Resending is not supported for call records. The request is only logged with the entry's
        // uuid and body.
        FileLogger.info("ignore user request resend this message: " + messageEntry.uuid + ", " + messageEntry.body);
    }

    /**
     * Builds and shows a confirmation that names peerDisplayName. Accepting dismisses it and
     * continues in promptAndStartCall, and declining only dismisses. The parameter named peerHid
     * receives the sender id from onClick. The dialog is returned so onClick can dismiss it before
     * opening another.
     */
    private Dialog showCallConfirm(final Context context,
                                   final String type,
                                   final String title,
                                   final String peerHid,
                                   String peerDisplayName) {
        final String content = context.getResources().getString(R.string.js, peerDisplayName);
        ConfirmDialog dialog = new ConfirmDialog(context, content);
        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                promptAndStartCall(context, peerHid, type);
            }
        });
        dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    private void promptAndStartCall(final Context context,
                                    final String  peerHid,
                                    final String  type) {
        // When CallReadiness reports busy and the adapter says the midnight-call prompt applies to
        // this peer, the extra sn/sm dialog is shown first. Both of its buttons record the prompt
        // for the peer, but only the positive one goes on to start the call.
        if (CallReadiness.isCallBusy()
                && ConversationAdapter.shouldShowMidnightCall(context, peerHid)) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(context.getResources().getString(R.string.sn));
            dialog.setMessage(context.getResources().getString(R.string.sm));
            dialog.setStyle(1, 2);
            dialog.setNegativeButton(context.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ConversationAdapter.recordMidnightCall(context,
                            peerHid, true);
                }
            });
            dialog.setPositiveButton(context.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ConversationAdapter.recordMidnightCall(context,
                            peerHid, true);
                    ThreadDispatcher.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            // context is cast to Activity, so it must be one. A failed readiness
                            // check returns without launching.
                            if (!CallReadiness.checkCallReady((Activity)context)) {
                                return;
                            }
                            // The extras carry the peer id, the calling startup type, the call
                            // type and an elapsedRealtime timestamp taken just before launch.
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing call activity in the task
                            // to the front and finishes the activities above it.
                            Intent intent = new Intent(context, DalvenoCallActivity.class);
                            intent.putExtra("intent.extra.peer_hid", peerHid);
                            intent.putExtra("intent.extra.startup_type", "intent.extra.startup.calling");
                            intent.putExtra("intent.extra.type", type);
                            intent.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
                            intent.putExtra("intent.extra.speed_type", "sTCalling");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    });
                }
            });
            dialog.show();
        } else {
            // Same launch as the positive button above, without the extra prompt.
            ThreadDispatcher.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (!CallReadiness.checkCallReady((Activity)context)) {
                        return;
                    }
                    Intent intent = new Intent(context, DalvenoCallActivity.class);
                    intent.putExtra("intent.extra.peer_hid", peerHid);
                    intent.putExtra("intent.extra.startup_type", "intent.extra.startup.calling");
                    intent.putExtra("intent.extra.type", type);
                    intent.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
                    intent.putExtra("intent.extra.speed_type", "sTCalling");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Null counts as not alive. A non-Activity context always counts as alive, and an Activity
     * counts as alive until it is finishing.
     */
    protected boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }

        return !(context instanceof Activity) || !(((Activity)context).isFinishing());
    }

    /**
     * start a voice call to the sender
     */
    public void startPhoneCall(final int reason) {
        // Skips the dialogs and the busy prompt. It reads the sender id now, then on an I/O thread
        // checks readiness and launches a type.phone call with the same extras as
        // promptAndStartCall.
        final String peerId = messageEntry.senderId;
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                if (!CallReadiness.checkCallReady(activity)) {
                    return;
                }
                Intent intent = new Intent(activity, DalvenoCallActivity.class);
                intent.putExtra("intent.extra.peer_hid", peerId);
                intent.putExtra("intent.extra.startup_type", "intent.extra.startup.calling");
                intent.putExtra("intent.extra.type", "type.phone");
                intent.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
                intent.putExtra("intent.extra.speed_type", "sTCalling");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });
    }
}
