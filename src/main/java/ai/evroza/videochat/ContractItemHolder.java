/*
 * Binds one OweOrder row. bind sets the update time and a coloured status label straight away,
 * then queues a task on the listener's taskRunner. That task works out the signed amount, the
 * counterparty name and the avatar, and posts each result back through runOnUiThread. The task
 * also sets isSelf, which onClick later reads together with order to open ContractHandlerFragment
 * with the matching peer and party type and to log a click event.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class ContractItemHolder extends ContractViewHolder {

    private ImageView avatarView;
    private TextView nameView;
    private TextView amountView;
    private TextView balanceView;
    /**
     * True when the logged-in hid equals the order's fromAccount. Only the task in loadContactInfo
     * writes it, so it keeps its previous value until that task has run for the current order.
     */
    private boolean isSelf;

    private WorkerPool contactCache;
    private OweOrder order;
    private TextView statusView;

    public ContractItemHolder(ViewGroup parent, Activity activity, ContractRecordFragment listener, WalletContractAdapter adapter,
                              LayoutInflater inflater, DonateConfig manager, int layoutResId, WorkerPool contactCache) {
        super(parent, activity, listener, adapter, inflater, manager, layoutResId);
        this.contactCache = contactCache;

        avatarView = (ImageView) itemView.findViewById(R.id.a4f);
        nameView = (TextView) itemView.findViewById(R.id.atc);
        amountView = (TextView) itemView.findViewById(R.id.asv);
        balanceView = (TextView) itemView.findViewById(R.id.ap3);
        statusView = (TextView) itemView.findViewById(R.id.asf);

        itemView.setOnClickListener(this);
    }

    /**
     * Returns before touching any view when order is null, or when the listener is missing or
     * reports its activity gone; in that case a recycled row keeps the previous order's text.
     */
    @Override
    public void bind(OweOrder order, final int position) {
        if (null == order) {
            return;
        }

        if (null == listener || listener.isActivityGone()) {
            return;
        }

        this.order = order;

        // The formatted updateTime goes into amountView. The amount itself is shown in balanceView
        // by the background task.
        String formatTime = FormatUtils.formatChatTime(AppContext.getContext(), order.updateTime);
        amountView.setText(formatTime);

        StringBuffer statusStr = new StringBuffer();
        // Colour g2 is used when status is INAPPEAL or subStatus is INIT, and colour lv otherwise.
        // An INIT subStatus also appends the tq string in parentheses. Example: subStatus INIT
        // gives label(status) + "(" + tq + ")" in g2, while INAPPEAL with any other subStatus
        // gives the plain label in g2. Both fields must be non-null, because equals is called on
        // them.
        if (order.status.equals("INAPPEAL") || order.subStatus.equals("INIT")) {
            statusView.setTextColor(activity.getResources().getColor(R.color.g2));
            if (order.subStatus.equals("INIT")) {
                statusStr.append(ArbitrationChecker.getStatusLabel(order.status, activity));
                statusStr.append("(");
                statusStr.append(activity.getString(R.string.tq));
                statusStr.append(")");
            } else {
                statusStr.append(ArbitrationChecker.getStatusLabel(order.status, activity));
            }
        } else {
            statusView.setTextColor(activity.getResources().getColor(R.color.lv));
            statusStr.append(ArbitrationChecker.getStatusLabel(order.status, activity));
        }
        statusView.setText(statusStr.toString());

        refresh();
    }

    private void refresh() {
        loadContactInfo();
    }

    /**
     * Skipped when the listener or its taskRunner is null. Results are posted one at a time, so
     * the amount can appear even if a later early return leaves the name and avatar as they were.
     */
    private void loadContactInfo() {
        if (null == listener) {
            return;
        }
        if (null == listener.taskRunner) {
            return;
        }
        // The order is copied into a final local so the task works on the order it was queued for,
        // even if bind runs again for another order before the task starts.
        final OweOrder order = this.order;

        listener.taskRunner.execute(new TaskCallback() {
            @Override
            public void onExecute() {
                UserProfileManager up = UserDataManager.getAccountManager();
                if (up == null) {
                    return;
                }

                LoginEntry loginEntry = up.getLoginEntry();
                if (loginEntry == null) {
                    return;
                }
                // isSelf decides both the sign of the amount and the counterparty: toAccount for
                // the user's own order, fromAccount otherwise.
                final boolean self = loginEntry.hid.equals(order.fromAccount);
                isSelf = self;

                String amountStr = "";
                // When no precision is known for the currency, amountStr stays empty and only the
                // sign is shown. Otherwise formatScaledDecimal formats the amount with the fixed
                // argument 8 and that precision, and the currency code is appended.
                Integer exponent = UserDataManager.getWalletManager().getCoinPrecision(order.currency);
                if (exponent != null) {
                    String amount = DecimalUtils.formatScaledDecimal(order.amount, 8, exponent);
                    amountStr = amount + " " + order.currency;
                }
                final String finalAmountStr = amountStr;

                listener.taskRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An order from another account shows "+ " in colour f3; the user's own
                        // order shows "- " in colour g2.
                        if (!self) {
                            balanceView.setText("+ " + finalAmountStr);
                            balanceView.setTextColor(activity.getResources().getColor(R.color.f3));
                        } else {
                            balanceView.setText("- " + finalAmountStr);
                            balanceView.setTextColor(activity.getResources().getColor(R.color.g2));
                        }
                    }
                });

                // The balance has already been posted, so an empty account here only leaves the
                // name and avatar unset.
                if (TextUtils.isEmpty(order.fromAccount) || TextUtils.isEmpty(order.toAccount)) {
                    return;
                }

                String contractor;
                if (self) {
                    contractor = order.toAccount;
                } else {
                    contractor = order.fromAccount;
                }
                final String finalContractor = contractor;

                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }

                // getContactDirect is tried first and getContact is the fallback. If neither
                // returns a contact, the name and avatar are not updated.
                ContactEntry contactEntry = contactManager.getContactDirect(finalContractor);
                if (null == contactEntry) {
                    contactEntry = contactManager.getContact(finalContractor);
                }
                if (null == contactEntry) {
                    return;
                }

                final String displayName = ContactHelper.maskContactName(finalContractor, contactEntry);
                if (!TextUtils.isEmpty(displayName)) {
                    listener.taskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The task can finish after the screen is gone, so the name is written
                            // only while the activity is still alive.
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }
                            nameView.setText(displayName);
                        }
                    });
                }

                // The cached thumbnail is tried first, then getRadiusThumb. If both are null, the
                // av2 placeholder is posted and the task ends.
                Bitmap interThumb = contactManager.getCachedRadiusThumb(finalContractor);
                if (interThumb == null) {
                    interThumb = contactManager.getRadiusThumb(finalContractor);
                }

                final Bitmap thumb = interThumb;

                if (thumb == null) {
                    listener.taskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setImageResource(R.drawable.av2);
                        }
                    });
                    return;
                }

                listener.taskRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(activity)) {
                            return;
                        }

                        if (thumb != null) {
                            avatarView.setImageBitmap(thumb);
                        } else {
                            avatarView.setImageResource(R.drawable.av2);
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing when either account is empty. Otherwise it opens ContractHandlerFragment with
     * present_flags 34 and the order id as extra_token.
     */
    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(order.fromAccount) || TextUtils.isEmpty(order.toAccount)) {
            return;
        }

        Bundle presentArgs = new Bundle();
        presentArgs.putInt("present_flags", 34);
        presentArgs.putString("extra_token", order.orderId);
        // For the user's own order the peer is toAccount and the party type is
        // contract.first.party; otherwise they are fromAccount and contract.second.party. Both
        // follow isSelf as last set by the background task.
        presentArgs.putString("extra.peer.id", isSelf ? order.toAccount : order.fromAccount);
        presentArgs.putString("extra.party.type", isSelf ? "contract.first.party" : "contract.second.party");

        DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ContractHandlerFragment.class, presentArgs,
                1, 1);

        // The event name depends on isOwedList. Without a listener the fragment is still opened,
        // but nothing is logged.
        if (null != listener) {
            if (listener.isOwedList()) {
                ContractTransferTracker.logEvent("item_owe_list_click", "item_owe_list_click");
            } else {
                ContractTransferTracker.logEvent("item_list_click", "item_list_click");
            }
        }
    }

}
