/*
 * Shows a contract message as a bubble with the contract's message text as its name and, once
 * loaded, its amount with its symbol. bindData sets the sent or received side from the sender,
 * keeps the conversation id and the contract, and formats the amount on a background thread using
 * the wallet's precision for that symbol. The formatted text is posted to the main thread and
 * applied only while the activity is alive and the cell still holds the same contract. Tapping the
 * contract area opens a contract-handling screen with the token, the peer id and the local user's
 * role, and a long press offers only deletion.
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

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.ContractEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class ContractCell extends ChatCellView implements
        View.OnClickListener,
        View.OnLongClickListener {

    private Context context;
    private ViewGroup container;
    private TextView detailView;
    private TextView nameView;

    /**
     * Conversation id taken from the adapter at bind time; onClick does nothing when it is empty.
     */
    private String peerId;
    /**
     * Contract of the currently bound message; a background result compares against it to detect
     * reuse.
     */
    private ContractEntry contract;

    public ContractCell(Activity context, LayoutInflater inflater, long chatType) {
        super(context, inflater, 32, chatType);

        this.context = context;

        View contentView = inflater.inflate(R.layout.h_, null);
        container = (ViewGroup) contentView.findViewById(R.id.ag9);
        detailView = (TextView) contentView.findViewById(R.id.amr);
        nameView = (TextView) contentView.findViewById(R.id.ts);

        setContentView(contentView);

        container.setOnClickListener(this);
        contentView.setOnLongClickListener(this);
    }

    @Override
    protected void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public boolean bindData(final ConversationAdapter conversationAdapter, final MessageEntry messageEntry, int position,
                            ContactManager contactManager,
                            MessageStore messageStore,
                            CircularDeque<MessageEntry> odmQueue,
                            final ContactEntry selfContact, Bitmap peerBitmap, long count) {
        if(messageEntry == null) {
            // Returns false for a null entry, before any view or field is touched.
            return false;
        }

        // True when the local user sent the message, and false when selfContact is null; onClick
        // later maps this to the party role.
        setCellMode(selfContact != null ? messageEntry.senderHid.equals(selfContact.account) : false);

        peerId = conversationAdapter.conversationId;

        bindCell(conversationAdapter, messageEntry, position, contactManager, odmQueue, selfContact, peerBitmap);

        contract = messageEntry.contract;

        String cid = contract != null ? contract.message : null;
        nameView.setText(cid);

        // Captured in a final local so the background task works on the contract of this bind even
        // if the field changes meanwhile.
        final ContractEntry boundContract = contract;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // reads the contract captured when this cell was bound
                if(UserDataManager.getWalletManager() == null || boundContract == null) {
                    return;
                }

                Integer tokenType = UserDataManager.getWalletManager().getCoinPrecision(boundContract.symbol);
                // An unknown precision yields an empty detail line instead of an unformatted
                // amount.
                final String price = tokenType != null? (DecimalUtils.formatScaled(boundContract.amount, tokenType) + " " + boundContract.symbol): "";
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update if the activity is finishing or the cell has since been
                        // rebound to another contract.
                        if(activity != null && ! activity.isFinishing() && contract == boundContract) {
                            detailView.setText(price);
                        }
                    }
                });
            }
        });

        return true;
    }

    @Override
    public void onClick(View v) {
        // Called before the checks, so it runs even when no screen is opened.
        sendPending();

        if(contract == null) {
            return;
        }

        if(TextUtils.isEmpty(peerId)) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("present_flags", 34);
        args.putString("extra_token", contract.token);
        args.putString("extra.peer.id", peerId);
        // The sender of the contract message is presented as the first party, the receiver as the
        // second.
        args.putString("extra.party.type", cellMode ? "contract.first.party" : "contract.second.party");
        DalvenoContainerActivity.presentFragmentWithAnim(activity,
                ContractHandlerFragment.class,
                args,
                1);
    }

    @Override
    public boolean onLongClick(View v) {
        // Deletion is the only action offered for contract messages.
        MessageAction[] actions = new MessageAction[] {MessageAction.DELETE};

        showActionMenu(getContext(), messageEntry, actions);
        // Consumes the long press so no click follows it.
        return true;
    }
}
