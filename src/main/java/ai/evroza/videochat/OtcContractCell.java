/*
 * Shows an OTC contract message: a fiat price with currency, a buy or sell icon, and a coin amount
 * as its title. The price and icon are set during bind. The title needs the coin precision from
 * the wallet manager, so it is computed on a worker thread and posted to the main thread. The
 * posted update is applied only while the cell still holds the same contract object, so late
 * results from earlier binds are discarded. Clicking opens the deal operation screen for the
 * contract.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.OtcContractEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class OtcContractCell extends BaseMessageCell implements View.OnClickListener, View.OnLongClickListener {

    private Context context;

    private ViewGroup container;

    private TextView titleView;

    private TextView detailView;

    /**
     * Replaced on every bind. The posted title update checks this field to tell whether the cell
     * has been rebound.
     */
    private OtcContractEntry contractEntry;

    private String conversationId;

    private ImageView statusIcon3;

    public OtcContractCell(Context context, LayoutInflater inflater, long leftTime) {
        super(context, inflater, 34, leftTime);
        this.context = context;
        View theView = inflater.inflate(R.layout.hm, null);
        container = (ViewGroup) theView.findViewById(R.id.ag9);

        titleView = (TextView) theView.findViewById(R.id.amr);
        detailView = (TextView) theView.findViewById(R.id.ts);

        statusIcon3 = (ImageView) theView.findViewById(R.id.a1z);

        setContentView(theView);
        container.setOnClickListener(this);
        theView.setOnLongClickListener(this);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry entry, int rawPosition, ContactManager contactMgr,
                            MessageStore messageStore, CircularDeque<MessageEntry> messageQ,
                            ContactEntry contactEntry, Bitmap circleThumb, long timeNow) {
        if (null == entry) {
            return false;
        }

        boolean isMyCell = false;
        if (null != contactEntry) {
            isMyCell = entry.senderHid.equals(contactEntry.account);
        }
        setCellMode(isMyCell);
        conversationId = adapter.conversationId;
        bindCell(adapter, entry, rawPosition, contactMgr, messageQ, contactEntry, circleThumb);

        contractEntry = entry.otcContract;
        // Without a contract the bind reports failure, and the views keep their earlier contents.
        if (contractEntry == null) {
            return false;
        }
        // The final copy lets the worker and main-thread tasks refer to this bind's contract, even
        // after contractEntry is replaced by a later bind.
        final OtcContractEntry boundContract = contractEntry;
        // The contract counts as a sell when the user's account equals the contract's action
        // field; a null contactEntry always counts as a buy.
        boolean isSell = contactEntry != null && TextUtils.equals(contactEntry.account, contractEntry.action);
        // A missing fiat amount leaves the price empty, so the detail shows a space followed by
        // the currency.
        String price = contractEntry.currencyAmount == null ? "" :
                DecimalUtils.formatAmount(contractEntry.currencyAmount);
        detailView.setText(price.concat(" ").concat(contractEntry.currency));
        if (!isSell) {
            statusIcon3.setImageResource(R.drawable.ag4);
        } else {
            statusIcon3.setImageResource(R.drawable.ag1);
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // This reads the contract captured by this bind, not the cell's current entry.
                if (UserDataManager.getWalletManager() == null) {
                    return;
                }
                Integer coinPrecision = UserDataManager.getWalletManager().
                        getCoinPrecision(boundContract.symbol);

                // amount is formatted with scale 8 and the coin's precision. An unknown
                // precision gives an empty title, with no symbol shown.
                final String amountDes = coinPrecision == null ? "" :
                        DecimalUtils.formatScaledDecimal(boundContract.amount,
                                8, coinPrecision)
                                + " "+ boundContract.symbol;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (null == activity || activity.isFinishing()) {
                            return;
                        }
                        // This is a reference comparison. Any later bind, even one for equal
                        // contract data, replaces contractEntry with another object and makes this
                        // stale result skip.
                        if (contractEntry != boundContract) {
                            return;
                        }
                        titleView.setText(amountDes);
                    }
                });
            }
        });

        return true;
    }

    @Override
    public void onClick(View v) {
        sendPending();
        if (contractEntry == null) {
            return;
        }
        // conversationId is set by bindData, so a click before any bind, or a bind with no
        // conversation id, does nothing more.
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("present_flags", 34);
        // The contract's name is passed as the token that the deal screen opens.
        bundle.putString("extra_token", contractEntry.name);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcDealOperateFragment.class,
                bundle, 1);
    }

    @Override
    public boolean onLongClick(View v) {
        showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        return true;
    }
}
