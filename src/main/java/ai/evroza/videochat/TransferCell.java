/*
 * Shows a transfer message. bindData sets the status line at once, from the transfer's message or
 * from a default chosen by the cell mode. It then looks up the grab state, summary value and coin
 * precision on a background thread through ThreadHelper and posts the background and the amount
 * title back to the main thread. A tap calls sendPending and opens WalletDetailFragment for the
 * transfer's token, and a long press offers delete. transferEntry, set in bindData, is what the
 * tap handler reads.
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
import com.dalveno.library.entry.TransferEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class TransferCell extends BaseMessageCell
		implements View.OnClickListener, View.OnLongClickListener{

	private Context context;
	private ViewGroup rootView;

	private TextView titleView;
	private TextView statusView;

	private ProgressDialog2 helper = null;
	private TransferEntry transferEntry;

	public TransferCell(Context context, LayoutInflater inflater, long time) {
		super(context, inflater, 8, time);

		this.context = context;

		View cellView = inflater.inflate(R.layout.hu, null);
		rootView = (ViewGroup) cellView.findViewById(R.id.ag9);
		titleView = (TextView) cellView.findViewById(R.id.amr);
		statusView = (TextView) cellView.findViewById(R.id.ts);
		setContentView(cellView);

		rootView.setOnClickListener(this);
		cellView.setOnLongClickListener(this);
	}

	@Override
	public boolean bindData(ConversationAdapter callHelper, MessageEntry msgEntry,
							int action, ContactManager contactStore, MessageStore accountListener,
							CircularDeque<MessageEntry> adapter, ContactEntry contactEntry,
							Bitmap avatar, long time) {
		final boolean fromMe = contactEntry == null ? false
				: msgEntry.senderHid.equals(contactEntry.account);
		setCellMode(fromMe);
		bindCell(callHelper, msgEntry, action, contactStore, adapter, contactEntry, avatar);
		this.transferEntry = msgEntry.transfer;

		String desc = msgEntry.transfer.message;

		// With no message text, the status depends on cellMode: true and false pick two different
		// resources, and a null mode leaves the previous text in place.
		if (TextUtils.isEmpty(desc)) {
			if (cellMode != null) {
				if (cellMode.booleanValue()) {
					statusView.setText(R.string.ap1);
				} else {
					statusView.setText(R.string.ap0);
				}
			}
		} else {
			statusView.setText(desc);
		}
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				// These wallet lookups run off the main thread; only the posted runnable touches
				// views.
				final boolean grabed = ServiceLocator.getWalletManager().getRedPackageGrabState(
						TransferCell.this.messageEntry.transfer.token);
				final String message = ServiceLocator.getWalletManager().getEqBchSummaryValue(
						TransferCell.this.messageEntry.transfer.token);
				final String title;
				Integer precision = ServiceLocator.getWalletManager().getCoinPrecision(TransferCell.this.messageEntry.transfer.currency);
				// An unknown coin precision gives an empty title rather than an unscaled amount.
				if (null == precision) {
					title = "";
				} else {
					// The amount is formatted by DecimalUtils.formatScaled with the coin's
					// precision and followed by a space and the currency code.
					title = DecimalUtils.formatScaled(TransferCell.this.messageEntry.transfer.amount,
							precision) + " " + TransferCell.this.messageEntry.transfer.currency;
				}
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {

						updateBackground(grabed, message);
						titleView.setText(title);
					}
				});
			}
		});
		return true;
	}

	private void updateBackground(boolean grabed, String message) {
		// A grabbed transfer, or one whose summary is ALLTAKEN, REFUND or REFUNDED, gets the cz
		// background; any other summary, including null, gets cw.
		if (grabed) {
			rootView.setBackgroundResource(R.drawable.cz);
		} else {
			if ("ALLTAKEN".equals(message)) {
				rootView.setBackgroundResource(R.drawable.cz);
			} else if ("REFUND".equals(message)
					|| "REFUNDED".equals(message)) {
				rootView.setBackgroundResource(R.drawable.cz);
			} else {
				rootView.setBackgroundResource(R.drawable.cw);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// sendPending runs before the null check, so it is called even when no transfer has been
		// bound.
		sendPending();

		if (transferEntry == null) {
			return; // avoid null pointer.
		}

		Bundle arg = new Bundle();
		// The detail page gets the transfer token and its currency.
		arg.putString("extra_token", transferEntry.token);
		arg.putString("extra_type", "TRANSFER");
		arg.putString("extra_currency", transferEntry.currency);
		DalvenoContainerActivity.presentFragmentWithAnim(activity,
				WalletDetailFragment.class, arg, 1);
	}

	@Override
	public boolean onLongClick(View v) {
		showActionMenu(getContext(), messageEntry,
				new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.DELETE});
		return true;
	}
}
