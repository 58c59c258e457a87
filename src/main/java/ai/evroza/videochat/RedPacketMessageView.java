/*
 * Renders a red-packet chat message cell and runs the flow for opening the packet. bindData fills
 * the name and currency text right away, then reads the grab state and a summary value from the
 * wallet manager on a background thread and posts updateStatus to the main thread to set the
 * background and status. A click either opens the detail fragment directly, when a grab is already
 * known, or fetches the packet state on a PriorityThread. After that fetch it opens the detail
 * screen, shows the grab dialog, or shows an info dialog for wallet errors 900 and 901. Worker
 * threads write the fields hasGrabbed and grabInfo, and later clicks and dialogs read them, so
 * they hold the result of whichever fetch finished last.
 */
package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.WebViewActivity;

/**
 * Serves as its own click listener for the packet container and as the long-click listener for the
 * whole inflated cell.
 */
public class RedPacketMessageView extends ChatCellView implements View.OnClickListener, View.OnLongClickListener {

    private TextView nameView;
    private TextView subtitleView;
    private TextView statusView;
    private ViewGroup container;
    private Bitmap avatarBitmap2 = null;
    private Context context;
    /**
     * A new one is created on each click that starts a fetch; each branch of that fetch that
     * completes posts its dismissal back to the main thread.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Last packet state returned by fetchCoinHistory on a click; the refresh button in the grab
     * dialog passes its state to openChatInfo.
     */
    private YeeWalletApi.RedPacketState grabInfo = null;
    /**
     * Written by the background tasks in bindData, onClick and the dialog refresh, and read by
     * onClick to skip the fetch; it holds whichever of these writes ran last.
     */
    private boolean hasGrabbed = false;

    public RedPacketMessageView(Context context, LayoutInflater inflater, long cellLauncherId) {
        super(context, inflater, 8, cellLauncherId);
        this.context = context;
        // The layout is inflated without a parent and handed to setContentView; only the container
        // reacts to clicks, while a long click anywhere on the view opens the action menu.
        View v = inflater.inflate(R.layout.hp, null);
        container = (ViewGroup) v.findViewById(R.id.ag9);
        nameView = (TextView) v.findViewById(R.id.amr);
        subtitleView = (TextView) v.findViewById(R.id.ts);
        statusView = (TextView) v.findViewById(R.id.oq);
        setContentView(v);
        container.setOnClickListener(this);
        v.setOnLongClickListener(this);
    }

    @Override
    public boolean bindData(final ConversationAdapter data, final MessageEntry entry, int position, ContactManager contactStore, MessageStore messageStore, CircularDeque<MessageEntry> messageDeque, ContactEntry currentContact, Bitmap contactAvatar, long cellLauncherId) {
        // The cell is in sender mode when the message's sender hid equals the current contact's
        // account; a null currentContact always gives false.
        boolean isMsgSender = currentContact != null && entry.senderHid.equals(currentContact.account);
        this.setCellMode(isMsgSender);
        bindCell(data, entry, position, contactStore, messageDeque, currentContact, contactAvatar);
        // The title and subtitle come straight from the packet, but the status waits for the
        // background lookup below.
        String redPackageName = entry.redPackage.message;
        nameView.setText(redPackageName);
        subtitleView.setText(entry.redPackage.currency + " " + context.getResources().getString(R.string.alc));
        // Grab state and summary value are read off the main thread, and updateStatus is posted
        // back because it touches views. bindData returns true before these values arrive, so the
        // status appears later. This task reads the messageEntry field rather than the entry
        // parameter.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final boolean hasGrab = UserDataManager.getWalletManager().getRedPackageGrabState(messageEntry.redPackage.token);
                final String estimateResult = UserDataManager.getWalletManager().getEqBchSummaryValue(messageEntry.redPackage.token);
                hasGrabbed = hasGrab;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        RedPacketMessageView.this.updateStatus(hasGrab, estimateResult);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Picks background and status text in order of priority. A grabbed packet wins over any
     * summary value. Otherwise ALLTAKEN, then REFUND or REFUNDED, each get the ct background with
     * their own text, and any other value, null included, gets the cq background. Example: hasGrab
     * false with "REFUNDED" gives ct and alw.
     */
    private void updateStatus(boolean hasGrab, String estimateResult) {
        if (hasGrab) {
            container.setBackgroundResource(R.drawable.ct);
            statusView.setText(R.string.avv);
        } else {
            if ("ALLTAKEN".equals(estimateResult)) {
                container.setBackgroundResource(R.drawable.ct);
                statusView.setText(R.string.alv);
            } else if ("REFUND".equals(estimateResult) || "REFUNDED".equals(estimateResult)) {
                container.setBackgroundResource(R.drawable.ct);
                statusView.setText(R.string.alw);
            } else {
                container.setBackgroundResource(R.drawable.cq);
                statusView.setText(R.string.alb);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Blocks further clicks on this view for 2000 ms so a double tap cannot start two fetches
        // or open two screens.
        ViewUtils.disableClickFor(v, 2000L);
        // Once a grab is known, the detail screen opens at once with state INIT and no network
        // call.
        if (hasGrabbed) {
            openChatInfo("INIT");
        } else {
            // The loading dialog is shown on the main thread before the worker starts; the worker
            // closes it by posting dismissals.
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    // Group membership is checked by contactEntry.account and counts as false when
                    // contactEntry is null.
                    isTargetAdmin = contactEntry == null ? false : isGroupMember(contactEntry.account);
                    if (DebugFlags.enabled) {
                        FileLogger.info("Red package click self info : " + contactEntry + " ,is null : " + (contactEntry == null) + " ,is in group : " + isTargetAdmin);
                    }
                    // For a sender id accepted by isNumber802Or803, a click from a non-member only
                    // shows a snackbar and closes the loading dialog, with no fetch.
                    if (PhoneNumberHelper.isNumber802Or803(messageEntry.senderId) && !isTargetAdmin) {
                        SnackbarUtils.showSnackbar(activity.getContentView(), R.string.b3p, 0);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(loadingDialog);
                            }
                        });
                        return;
                    }
                    // Only a logged-in account fetches; otherwise the loading dialog is simply
                    // dismissed.
                    LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                    if (accountEntry != null && accountEntry.isLoggedIn()) {
                        try {
                            // A null packet state does nothing beyond the dismissal below. A
                            // non-null one causes the grab state and summary to be read again, so
                            // the cell status refreshes as well as the dialog being routed.
                            final YeeWalletApi.RedPacketState grabResult = UserDataManager.getWalletManager().fetchCoinHistory(messageEntry.redPackage.token);
                            grabInfo = grabResult;
                            if (grabResult != null) {
                                hasGrabbed = UserDataManager.getWalletManager().getRedPackageGrabState(messageEntry.redPackage.token);
                                final String estimateResult = UserDataManager.getWalletManager().getEqBchSummaryValue(messageEntry.redPackage.token);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        RedPacketMessageView.this.updateStatus(hasGrabbed, estimateResult);
                                    }
                                });
                                // The sender of a SINGLE packet always goes to the detail screen.
                                // The sender of a RANDOM packet goes there only after grabbing it
                                // or once it is ALLTAKEN, and everyone else gets the grab dialog.
                                // Example: a RANDOM packet sent by this account, not yet grabbed,
                                // in state INIT shows the dialog.
                                if ("SINGLE".equals(messageEntry.redPackage.type) && messageEntry.senderHid.equals(accountEntry.hid)) {
                                    openChatInfo(grabResult.state);
                                } else if ("RANDOM".equals(messageEntry.redPackage.type) && messageEntry.senderHid.equals(accountEntry.hid)
                                        && (hasGrabbed || "ALLTAKEN".equals(grabResult.state))
                                        ) {
                                    openChatInfo(grabResult.state);
                                } else {
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            showGrabDialog(grabResult);
                                        }
                                    });
                                }

                            }

                        } catch (ApiException exception) {
                            // Only response codes 900 and 901 are handled here. Their detail
                            // message is parsed into a PendingRecord, and a record with a
                            // non-empty label shows the info dialog and reports
                            // RPWalletUnavailable. Other ApiException codes show nothing.
                            if (exception.responseCode == 900 || exception.responseCode == 901) {
                                final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(exception.getDetailMessage());
                                if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label) && activity != null) {
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            showInfoDialog(pendingRecord);
                                        }
                                    });
                                    WalletReporter.reportSimple("RPWalletUnavailable", "RPWalletUnavailable");
                                }
                            }
                        }
                        // Runs after both success and a caught ApiException, so the loading dialog
                        // closes in either case.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(loadingDialog);
                            }
                        });
                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(loadingDialog);
                            }
                        });
                    }
                }
            }).start();

        }
        // Called on every click, on both branches, right after any fetch is started and without
        // waiting for it.
        sendPending();
    }

    /**
     * Opens the detail fragment for a result with request code 4. It passes the given state,
     * whether this cell is in sender mode, the whole serializable redPackage and the sender hid
     * under the extra.* keys.
     */
    private void openChatInfo(String rpState) {
        Bundle bundle = new Bundle();
        bundle.putString("extra.state", rpState);
        bundle.putBoolean("extra.is.self", cellMode);
        bundle.putSerializable("extra.token", messageEntry.redPackage);
        bundle.putString("extra.sender", messageEntry.senderHid);
        DalvenoContainerActivity.presentFragmentForResult(activity, RedPacketDetailFragment.class, bundle, 4);
    }

    @Override
    public boolean onLongClick(View v) {
        // DONATE is offered only while the reward icon is visible, and DELETE always; returning
        // true consumes the long click.
        if (rewardIcon.getVisibility() == View.VISIBLE) {
            showActionMenu(getContext(), messageEntry, MessageAction.DONATE, MessageAction.DELETE);
        } else {
            showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        }
        return true;
    }

    /**
     * Builds the grab dialog from a fetched packet state, or returns at once for null. The state
     * sets one of three flags: REFUND or REFUNDED sets refunded, ALLTAKEN sets allTaken, and any
     * other state counts as opened.
     */
    private void showGrabDialog(final YeeWalletApi.RedPacketState coinAssets) {
        if (coinAssets == null) {
            return;
        }
        final CustomDialog dialog = new CustomDialog(activity);
        boolean isOpened = false;
        boolean refunded = false;
        boolean allTaken = false;
        if ("REFUND".equals(coinAssets.state) || "REFUNDED".equals(coinAssets.state)) {
            refunded = true;
        } else if ("ALLTAKEN".equals(coinAssets.state)) {
            allTaken = true;
        } else {
            isOpened = true;
        }
        // The conversation counts as a group when its id passes isNumber802Or803; only groups can
        // show the open button.
        boolean isGroup = PhoneNumberHelper.isNumber802Or803(conversationData.conversationId);
        final FrameLayout root = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.pt, null);
        int screenWidth = DisplayUtils.getScreenWidth();
        int highScreenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        FileLogger.info("screenWidth 0 = " + screenWidth + " screenWidth = " + highScreenWidth);
        // The dialog is three quarters of the display width wide and as tall as the display width
        // is wide; a display 1080 pixels wide gives 810 by 1080. These params take effect only
        // when applied after show, at the end.
        int width = highScreenWidth * 3 / 4;
        int height = highScreenWidth;
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        // Without a window the dialog cannot be sized, so it is dropped before being shown.
        if (null == window) {
            return;
        }
        window.setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.CENTER;

        final ContactManager contactStore = this.contactStore;
        final ImageView avatar = (ImageView) dialog.findViewById(R.id.xl);
        final TextView nameAlias = (TextView) dialog.findViewById(R.id.aag);
        final TextView titleView = (TextView) dialog.findViewById(R.id.amr);
        final TextView refreshView = (TextView) dialog.findViewById(R.id.l_);
        final ImageView closeButton = (ImageView) dialog.findViewById(R.id.ox);
        final TextView openButton = (TextView) dialog.findViewById(R.id.aum);
        View info = dialog.findViewById(R.id.ug);
        TextView coin = (TextView) info;
        final ImageView loadingIcon = (ImageView) dialog.findViewById(R.id.a7m);

        final TextView refreshViewAlias = refreshView;

        // One listener serves the refresh, close and open views, told apart by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.l_) {
                    // Refresh needs a network connection; when offline it only shows a snackbar.
                    if (!NetworkMonitor.isConnected()) {
                        SnackbarUtils.showSnackbar(avatar, R.string.n1, -1);
                        return;
                    }
                    // The loading icon spins endlessly at a steady speed and the refresh text is
                    // cleared; the final post below stops the spin and restores the text on
                    // failure.
                    final RotateAnimation rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(AppContext.get(), R.anim.a1);
                    rotateAnim.setFillAfter(true);
                    rotateAnim.setRepeatCount(Animation.INFINITE);
                    rotateAnim.setRepeatMode(Animation.RESTART);
                    rotateAnim.setInterpolator(new LinearInterpolator());
                    loadingIcon.startAnimation(rotateAnim);
                    loadingIcon.setVisibility(View.VISIBLE);
                    refreshViewAlias.setText("");
                    new PriorityThread(new Runnable() {
                        @Override
                        public void run() {
                            final long startTime = System.currentTimeMillis();
                            // A one-element array lets the runnable posted at the end read the
                            // success flag this thread sets.
                            final boolean[] result = new boolean[]{false};
                            try {
                                // A non-null fetchGasHistory result counts as success, after which
                                // the grab state and summary are read again for the cell and the
                                // dialog.
                                if (UserDataManager.getWalletManager().fetchGasHistory(messageEntry.redPackage.token) != null) {
                                    result[0] = true;
                                    final boolean hasGrab = UserDataManager.getWalletManager().getRedPackageGrabState(messageEntry.redPackage.token);
                                    hasGrabbed = hasGrab;
                                    final String estimateResult = UserDataManager.getWalletManager().getEqBchSummaryValue(messageEntry.redPackage.token);
                                    ThreadDispatcher.postToMain(new Runnable() {

                                        @Override
                                        public void run() {
                                            updateStatus(hasGrab, estimateResult);
                                            FileLogger.info("hasGrab:" + hasGrab);
                                            // When the refresh finds the packet grabbed, the
                                            // dialog root fades out over 300 ms and is dismissed
                                            // when the fade ends, while the detail screen opens at
                                            // once with grabInfo's state.
                                            if (hasGrab) {
                                                ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(root,
                                                        PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
                                                oa.setDuration(300);
                                                oa.addListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        DialogUtils.dismissDialog(dialog);
                                                    }
                                                });
                                                oa.start();
                                                openChatInfo(grabInfo.state);
                                            } else {
                                                titleView.setText(R.string.akf);
                                                refreshView.setVisibility(View.GONE);
                                                openButton.setVisibility(View.GONE);
                                                openButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            } catch (ApiException e) {
                                // Status 604 has its own snackbar; 900 and 901 show the parsed
                                // record's label as a snackbar instead of the info dialog used on
                                // click.
                                if (e.statusNo == 604) {
                                    SnackbarUtils.showSnackbar(avatar, R.string.akx, 0);
                                } else if (e.statusNo == 900 || e.statusNo == 901) {
                                    final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                                    if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label) && activity != null) {
                                        SnackbarUtils.showSnackbar(activity.getContentView(), pendingRecord.label, -1);
                                    }
                                }
                            }
                            // The spinner stays up for at least one second: a refresh that took
                            // 300 ms sleeps another 700 ms before stopping it. An interrupt just
                            // ends the wait early.
                            long costTime = System.currentTimeMillis() - startTime;
                            if (costTime < 1000) {
                                try {
                                    Thread.sleep(1000 - costTime);
                                } catch (InterruptedException e) {
                                }
                            }
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    loadingIcon.clearAnimation();
                                    rotateAnim.cancel();
                                    loadingIcon.setVisibility(View.GONE);
                                    // On any failure, whether a null result or a caught exception,
                                    // the refresh text is restored and a snackbar is shown.
                                    if (!result[0]) {
                                        refreshView.setText(R.string.ald);
                                        SnackbarUtils.showSnackbar(avatar, R.string.n1, 0);
                                    }
                                }
                            });
                        }
                    }).start();
                } else if (v.getId() == R.id.ox) {
                    DialogUtils.dismissDialog(dialog);
                } else if (v.getId() == R.id.aum) {
                    // Opens the detail screen with state INIT and closes the dialog.
                    openChatInfo("INIT");
                    DialogUtils.dismissDialog(dialog);
                }
            }
        };

        refreshView.setOnClickListener(onClickListener);
        closeButton.setOnClickListener(onClickListener);
        openButton.setOnClickListener(onClickListener);

        // Whether the current user sent the packet decides the avatar source and, in groups, the
        // open button; it is false when conversationData or the static selfContact is null.
        final String senderId = messageEntry.senderHid;
        final boolean isCurrentContactSender = (conversationData == null || ConversationAdapter.selfContact == null)
                ? false : ConversationAdapter.selfContact.account.equals(senderId);

        // Refunded and all-taken packets get a fixed title with refresh and open hidden; any other
        // state uses the packet's message as title and offers refresh.
        if (refunded) {
            titleView.setText(R.string.al8);
            refreshViewAlias.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);
        } else if (allTaken) {
            titleView.setText(R.string.akf);
            refreshViewAlias.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);
        } else {
            titleView.setText(messageEntry.redPackage.message);
            refreshViewAlias.setVisibility(View.VISIBLE);
        }

        // The coin line shows the packet currency through a formatted string resource, whatever
        // the state.
        coin.setText(AppContext.get().getString(R.string.alf, messageEntry.redPackage.currency));

        // In a group the open button shows for an all-taken packet or for the sender, and stays
        // hidden otherwise; outside groups it is always hidden.
        if (isGroup) {
            if (allTaken) {
                openButton.setVisibility(View.VISIBLE);
            } else {
                if (isCurrentContactSender) {
                    openButton.setVisibility(View.VISIBLE);
                } else {
                    if (isOpened) {
                        openButton.setVisibility(View.GONE);
                    } else {
                        openButton.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            openButton.setVisibility(View.GONE);
        }

        // Name and avatar first come from cached lookups; the user's own avatar is
        // conversationData.selfAvatar instead of a contact thumbnail.
        final ContactEntry contact = contactStore.getContactDirect(senderId);
        Bitmap avatarBitmap;
        if (isCurrentContactSender) {
            avatarBitmap = conversationData.selfAvatar;
            avatar.setImageBitmap(conversationData.selfAvatar);
        } else {
            avatarBitmap = contactStore.getCachedRadiusThumb(senderId);
            if (avatarBitmap != null) {
                avatar.setImageBitmap(avatarBitmap);
            }
        }
        if (contact != null) {
            nameAlias.setText(contact.getMaskedDisplayName());
        }
        // If the cache lacks the contact or the avatar, a background lookup fetches both and posts
        // them to the dialog views; if that lookup finds no contact either, nothing changes.
        if (contact == null || avatarBitmap == null) {
            final boolean currentContactSender = isCurrentContactSender;
            final TextView nameAlias2 = nameAlias;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry contact2 = contactStore.getContact(senderId);
                    if (contact2 != null) {
                        final String maskedDisplayName = contact2.getMaskedDisplayName();
                        final Bitmap b = currentContactSender ? conversationData.selfAvatar : contactStore.getRadiusThumb(senderId);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (b != null) {
                                    avatar.setImageBitmap(b);
                                }
                                nameAlias2.setText(maskedDisplayName);
                            }
                        });
                    }
                }
            });
        }

        // The dialog is shown only while the activity is alive, and the size and gravity are
        // applied right after show.
        if (activity != null && !activity.isFinishing()) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            window.setAttributes(lp);
        } else {
            return;
        }

    }

    /**
     * Shows a dialog for a PendingRecord parsed from a 900 or 901 wallet error, with its label as
     * the title. It is sized like the grab dialog but from DisplayUtils' screen width, and its
     * attributes are set before show.
     */
    private void showInfoDialog(final YeeWalletApi.PendingRecord pendingRecord) {
        if (pendingRecord == null) {
            return;
        }
        final CustomDialog dialog = new CustomDialog(activity);
        FrameLayout root = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.ps, null);
        int screenWidth = DisplayUtils.getScreenWidth();
        int width = screenWidth * 3 / 4;
        int height = screenWidth;
        dialog.setContentView(root);

        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        TextView titleView = (TextView) dialog.findViewById(R.id.amr);
        final ImageView closeButton = (ImageView) dialog.findViewById(R.id.ox);
        View info = dialog.findViewById(R.id.ug);
        TextView linkText = (TextView) info;


        titleView.setText(pendingRecord.label);
        // The web link span covers the whole text, from 0 to its length; without both text and url
        // the link view is left unchanged.
        if (!TextUtils.isEmpty(pendingRecord.text) && !TextUtils.isEmpty(pendingRecord.url)) {
            int lastLen = pendingRecord.text.length();
            SpannableString spannableText = new SpannableString(pendingRecord.text);
            spannableText
                    .setSpan(new TransactionUiHelper.WebLinkSpan(pendingRecord.url), 0, lastLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            linkText.setText(spannableText);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.ox) {
                    DialogUtils.dismissDialog(dialog);
                } else if (id == R.id.ug && !TextUtils.isEmpty(pendingRecord.text) && !TextUtils.isEmpty(pendingRecord.url)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", pendingRecord.url);
                    bundle.putBoolean("web_enable_title", true);
                    WebViewActivity.presentFragment(activity, WebViewActivity.class, CommonWebFragment.class, "", bundle);
                }
            }
        };

        closeButton.setOnClickListener(onClickListener);
        linkText.setOnClickListener(onClickListener);

        final String senderId = messageEntry.senderHid;
        final boolean isCurrentContactSender = (conversationData == null || ConversationAdapter.selfContact == null)
                ? false : ConversationAdapter.selfContact.account.equals(senderId);

        // A finishing or missing activity skips showing the dialog.
        if (activity != null && !activity.isFinishing()) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            return;
        }

    }
}
