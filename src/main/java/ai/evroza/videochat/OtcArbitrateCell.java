/*
 * Shows an OTC arbitration message as a coin amount with its symbol and a fiat amount with its
 * currency. Clicking it opens a screen chosen by who the user is in the arbitration. The
 * constructor gets a coin precision source from the hosting ConversationActivity. bindData stores
 * the arbitration entry and the user's contact, and onClick later uses both. If the local account
 * is the arbitrator, the appeal detail opens with the appeal token; otherwise the deal screen
 * opens in appeal mode with the contract token.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.OTCMsgArbitrateEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

public class OtcArbitrateCell extends BaseMessageCell implements View.OnClickListener, View.OnLongClickListener {

    private Context context;

    private ViewGroup container;

    private TextView titleView;

    private TextView detailView;

    /**
     * Set on each bind; onClick compares its account with the arbitrator.
     */
    private ContactEntry contact;

    private String conversationId;
    private OTCMsgArbitrateEntry arbitrateEntry;

    private final DonateConfig arbitrateHelper;

    public OtcArbitrateCell(Context context, LayoutInflater inflater, long leftTime) {
        super(context, inflater, 34, leftTime);

        this.context = context;
        View theView = inflater.inflate(R.layout.hm, null);

        container = (ViewGroup) theView.findViewById(R.id.ag9);

        titleView = (TextView) theView.findViewById(R.id.amr);
        detailView = (TextView) theView.findViewById(R.id.ts);

        setContentView(theView);

        // The cast requires this cell to be created with a ConversationActivity as context; any
        // other context throws here.
        arbitrateHelper = ((ConversationActivity) context).getFaceLoader();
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
        this.contact = contactEntry;
        setCellMode(isMyCell);
        conversationId = adapter.conversationId;
        bindCell(adapter, entry, rawPosition, contactMgr, messageQ, contactEntry, circleThumb);
        arbitrateEntry = entry.otcArbitrate;
        // Both texts are cleared first, so a recycled cell never keeps the previous message's
        // amounts when this entry lacks data.
        titleView.setText("");
        detailView.setText("");
        if (arbitrateEntry == null) {
            return true;
        }
        if (null != arbitrateHelper) {
            // With no precision known for the symbol, the title stays empty rather than showing an
            // unscaled amount.
            Integer precision = arbitrateHelper.getCoinPrecision(arbitrateEntry.symbol);
            if (precision != null) {
                String text = DecimalUtils.scaleDown(arbitrateEntry.amount, precision).toPlainString();
                if (!TextUtils.isEmpty(text)) {
                    titleView.setText(text.concat(" ").concat(arbitrateEntry.symbol));
                }
            }
        }
        // The fiat line is filled only when currencyAmount is present.
        if (arbitrateEntry.currencyAmount != null) {
            detailView.setText(arbitrateEntry.currencyAmount.toString().concat(" ").concat(arbitrateEntry.currency));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // sendPending runs before the checks, so it happens even when the click opens nothing.
        sendPending();
        if (arbitrateEntry == null) {
            return;
        }
        if (contact == null) {
            return;
        }
        // The arbitrator hid is formatted before comparing it with the account. A missing hid
        // gives an empty string to compare.
        String arbitrateUser = !TextUtils.isEmpty(arbitrateEntry.arbitratorHid) ?
                IdUtils.formatHid(arbitrateEntry.arbitratorHid) : "";
        if (arbitrateUser.equals(contact.account)) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_appeal_token", arbitrateEntry.token);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateDetailFragment.class,
                    bundle, 1);
        } else {
            Bundle bundle = new Bundle();
            // The deal screen is opened with flag 34 and extra_appeal_enter set, which tells it
            // the user came from the appeal message.
            bundle.putInt("present_flags", 34);
            bundle.putString("extra_token", arbitrateEntry.contractToken);
            bundle.putBoolean("extra_appeal_enter", true);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcDealOperateFragment.class,
                    bundle, 1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        return true;
    }
}
