/*
 * Shows a wallet balance-change message as a full-width card with a title, a signed amount and a
 * list of detail rows. A tap opens the wallet detail screen and a long press opens a delete menu.
 * The constructor inflates the views, takes the coin-precision source from the hosting
 * ConversationActivity, and fetches the account and wallet managers on a background thread.
 * bindData fills the card from e.walletBalanceChange and uses the wallet manager to build the
 * detail rows. The bound message is kept so the click handlers can read its token, type and
 * currency.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class TransferMessageCell extends BaseMessageCell implements View.OnClickListener,View.OnLongClickListener {

    /**
     * Gives coin precision per currency; taken from the host activity, so the host must be a
     * ConversationActivity or the cast in the constructor fails.
     */
    private DonateConfig currencyRates;
    /**
     * Wallet manager, set on the background thread in the constructor and passed to the detail-row
     * builder on each bind.
     */
    private DonateConfig contactStore2;


    private LoginEntry loginEntry;
    private AccountManager2 session;
    private MessageEntry message;

    private final TextView titleView;
    private final TextView amountView;
    private final View clickArea;
    Activity hostActivity;

    private RecyclerView recyclerView;

    /**
     * Replaced by a fresh list on each bind and handed to adapter.
     */
    private List<DetailItem> items = new ArrayList<>();
    private TransactionSubAdapter adapter;

    public TransferMessageCell(Activity activity, LayoutInflater inflater, long maxBubbleWidth) {
        super(activity, inflater, 31, maxBubbleWidth);
        this.hostActivity = activity;

        currencyRates = ((ConversationActivity)activity).getFaceLoader();

        View v = inflater.inflate(R.layout.hy, null);
        this.clickArea = v.findViewById(R.id.a7i);
        this.titleView = (TextView) v.findViewById(R.id.at7);
        this.amountView = (TextView) v.findViewById(R.id.ap3);

        recyclerView = (RecyclerView) v.findViewById(R.id.b41);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TransactionSubAdapter(hostActivity, null);
        recyclerView.setAdapter(adapter);

        this.setContentView(v);

        clickArea.setOnLongClickListener(this);
        clickArea.setOnClickListener(this);

        // Manager lookups run off the UI thread and fill the session, login and wallet fields.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                session = ServiceLocator.getAccountManager();
                loginEntry = session.getLoginEntry();

                contactStore2 = ServiceLocator.getWalletManager();
            }
        });
    }

    @Override
    protected void setContentView(final View v) {
        super.setContentView(v);

        // The inflated view and the bubble both span the parent width. The bubble gets 8 dp side
        // margins only when its params are FrameLayout.LayoutParams.
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams bubbleParams = bubbleLayout.getLayoutParams();
        if (bubbleParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams bubbleLayoutParams = (FrameLayout.LayoutParams) bubbleParams;
            bubbleLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            int marginPx = DisplayUtils.dpToPx(8);
            bubbleLayoutParams.setMargins(marginPx, 0, marginPx, 0);
            bubbleLayout.setLayoutParams(bubbleLayoutParams);
        }
    }

    @Override
    public boolean bindData(final ConversationAdapter callHelper, final MessageEntry e, final int position, final ContactManager contactStore, final MessageStore faceLoader, final CircularDeque<MessageEntry> cellAdapter, final ContactEntry contact, final Bitmap bmp, long space) {

        // Returns false without binding anything when contact is null.
        if (contact == null) {
            return false;
        }

        this.message = e;

        setCellMode(null);
        bindCell(callHelper, e, position, contactStore, cellAdapter, contact, bmp);

        if (e != null && e.walletBalanceChange != null) {
            String title = "";
            // Title order: the change's own message first, then a string resource for its type and
            // action (-1 means none). Next comes the receive or sent string with an empty
            // argument, and otherwise the title stays empty.
            if (!TextUtils.isEmpty(e.walletBalanceChange.message)) {
                title = e.walletBalanceChange.message;
            } else {
                int res = TransactionUiHelper.getTransactionTitleRes(e.walletBalanceChange.type, e.walletBalanceChange.action);
                if (res != -1) {
                    title = hostActivity.getString(res);
                } else if("receive".equals(e.walletBalanceChange.action)) {
                    title = ContextProvider.getAppContext().getString(R.string.aou, "");
                } else if("sent".equals(e.walletBalanceChange.action)) {
                    title = ContextProvider.getAppContext().getString(R.string.aov, "");
                }
            }
            titleView.setText(title);


            if (currencyRates != null) {
                // Only "sent" gets a minus sign; any other action shows plus. When no precision is
                // known the amount is empty, so only the sign goes in front of the currency
                // suffix, which is drawn at size 30.
                String prefix = "sent".equals(e.walletBalanceChange.action) ? " -" : " +";
                Integer precision = currencyRates.getCoinPrecision(e.walletBalanceChange.currency);
                String amount = precision == null ? "" : DecimalUtils.formatScaledDecimal(e.walletBalanceChange.amount, 8, precision);
                TransactionUiHelper.setTextWithSuffixSize(amountView, prefix + amount, e.walletBalanceChange.currency, 30.0f);
            }

            items.clear();
            // Detail rows are rebuilt from the change on every bind and the adapter is fully
            // refreshed.
            items = TransactionUiHelper.buildDetailItems(hostActivity,DetailItemBuilder.fromEntry(e.walletBalanceChange), contactStore2);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens WalletDetailFragment with the change's token, type and currency; nothing happens
        // until a message with a change is bound.
        if (v == clickArea) {
            if (message == null || message.walletBalanceChange == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("extra_token", message.walletBalanceChange.token);
            bundle.putString("extra_type", message.walletBalanceChange.type);
            bundle.putString("extra_currency", message.walletBalanceChange.currency);
            DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, WalletDetailFragment.class, bundle, 1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the card offers only DELETE and consumes the event; any other view
        // returns false.
        if (v == clickArea && message != null) {
            showActionMenu(getContext(), message, new ChatCellView.MessageAction[]{ChatCellView.MessageAction.DELETE});
            return true;
        }
        return false;
    }
}
