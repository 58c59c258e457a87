/*
 * Renders a chat message that carries arbitration data as one tappable cell, with the formatted
 * amount and currency as the title and the arbitration message as the body. bindData stores the
 * peer contact, conversation id and arbitration data in fields that onClick reads later. A tap
 * opens one of two screens: the arbitration detail when the arbitrator is the peer, otherwise the
 * contract handler with the peer's party role. A long press offers deletion only.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.ArbitrateMsgEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

public class AppealCell extends ChatCellView  implements View.OnClickListener, View.OnLongClickListener {


    private Context context;
    /**
     * Set on each bindData and read by onClick, so a tap acts on the peer of the most recent bind.
     */
    private ContactEntry peerContact;
    private String chatId;
    private ArbitrateMsgEntry arbitrateMsg;
    /**
     * Supplies the coin precision per currency. It is taken from the hosting ConversationActivity,
     * so the constructor only works inside that activity; any other Activity fails the cast with a
     * ClassCastException.
     */
    private DonateConfig messageHelper;
    private LoadingDialog helper = null;
    private ViewGroup container;
    private TextView titleView;
    private TextView bodyView;


    public AppealCell(Activity activity, LayoutInflater inflater, long msg_id) {
        // The constant 32 is passed to the base cell as this cell's type.
        super(activity, inflater, 32, msg_id);
        this.context = activity;
        messageHelper = ((ConversationActivity)activity).getFaceLoader();
        View contentView =  inflater.inflate(R.layout.h_,null);
        container = (ViewGroup) contentView.findViewById(R.id.ag9);
        titleView = (TextView) contentView.findViewById(R.id.amr);
        bodyView = (TextView) contentView.findViewById(R.id.ts);
        setContentView(contentView);
        // Taps are handled only on the inner container, while long presses are handled on the
        // whole content view.
        container.setOnClickListener(this);
        contentView.setOnLongClickListener(this);

    }

    @Override
    protected void setContentView(View contentView) {
        super.setContentView(contentView);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry msg, int position, ContactManager manager,
                             MessageStore store, CircularDeque<MessageEntry> window, ContactEntry peerContact, Bitmap bitmapData, long safeWindow) {
        // The cell is in "right" mode only when a peer is known and it sent the message; with a
        // null peer the mode is always false.
        boolean right = true;
        if (peerContact == null) {
            right = false;
        } else {
            right = msg.senderHid.equals(peerContact.account);
        }

        this.peerContact = peerContact;
        this.setCellMode(right);
        chatId = adapter.conversationId;
        // The base cell is bound before the arbitration fields, so the shared cell parts are
        // filled even when the arbitration data is missing.
        this.bindCell(adapter, msg, position, manager, window, peerContact, bitmapData);
        arbitrateMsg = msg.arbitrate;

        // With no arbitrate data, the views are cleared and clicks do nothing.
        if (arbitrateMsg == null) {
            titleView.setText("");
            bodyView.setText("");
            return true;
        }

        bodyView.setText(arbitrateMsg.message);

        String scale;
        // Without a precision for the currency the amount part is empty, so the title becomes " "
        // followed by the currency.
        Integer precision = messageHelper.getCoinPrecision(arbitrateMsg.currency);
        if (precision!=null) {
            scale = DecimalUtils.scaleDown(arbitrateMsg.amount, precision).toPlainString();
        } else {
            scale = "";
        }

        // Example: a scaled amount of "1.5" with currency "ABC" gives the title "1.5 ABC".
        titleView.setText(scale.concat(" ").concat(arbitrateMsg.currency));

        return true;
    }

    @Override
    public void onClick(final View v) {
        // Runs on every tap, before the null checks that may end the handler early.
        sendPending();
        if (arbitrateMsg == null)
            return;

        if (peerContact == null)
            return;

        // An absent arbitrator id becomes an empty string, so the comparison below needs no null
        // check; ids are formatted before being compared with the peer's account.
        String evidence = !TextUtils.isEmpty(arbitrateMsg.arbitratorHid)? PhoneNumberHelper.formatHid(arbitrateMsg.arbitratorHid) : "";

        if (evidence.equals(peerContact.account)) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_appeal_token", arbitrateMsg.token);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateDetailFragment.class, bundle, 1);
        } else {
            String first = PhoneNumberHelper.formatHid(arbitrateMsg.fromHid);
            String second = PhoneNumberHelper.formatHid(arbitrateMsg.toHid);


            Bundle bundle = new Bundle();

            bundle.putInt("present_flags", 34);
            bundle.putString("extra_token", arbitrateMsg.contractToken);
            // If neither party's formatted id matches the peer, the bundle carries no party type
            // and no peer id.
            if (!TextUtils.isEmpty(first) && first.equals(peerContact.account)){
                bundle.putString("extra.party.type", "contract.first.party");
                bundle.putString("extra.peer.id", second);
            } else if (!TextUtils.isEmpty(second) && second.equals(peerContact.account)) {
                bundle.putString("extra.party.type", "contract.second.party");
                bundle.putString("extra.peer.id", first);
            }

            // The bundle is already built, but with no conversation id the contract screen is not
            // opened.
            if (TextUtils.isEmpty(chatId)) {
                return;
            }

            DalvenoContainerActivity.presentFragmentWithAnim(activity, ContractHandlerFragment.class, bundle, 1);


        }
    }

    @Override
    public boolean onLongClick(View view) {
        showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        return true;
    }

}
