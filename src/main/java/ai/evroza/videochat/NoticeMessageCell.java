/*
 * Renders a centered notice line whose text names the message's sender. bindData resolves the
 * sender from the contact store. A contact already at hand gives the text at once. Otherwise the
 * text is cleared, the contact is fetched on the activity's face-load executor, and the result is
 * posted back to the main thread. It is applied only if the cell is still bound to the same
 * message.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

public class NoticeMessageCell extends BaseMessageCell implements View.OnClickListener,View.OnLongClickListener {

	TextView textView = null;

	public NoticeMessageCell(Context context, LayoutInflater inflater,
							 long maxBubbleWidth) {
		super(context, inflater, 18, maxBubbleWidth);

		View v = inflater.inflate(R.layout.i2, null);
		textView = (TextView) v.findViewById(R.id.se);

		this.setContentView(v);
		v.setOnLongClickListener(this);
	}

	/**
	 * A null sender gives string a7f with an empty name, and a sender whose account equals
	 * selfAccount gives a7g. Anyone else gives a7f with the sender's masked name, masked against
	 * the peer contact when peerAccount is non-empty and against null otherwise.
	 */
	public static String buildTipText(Context context, ContactEntry senderContact, String selfAccount, String peerAccount) {

		if (senderContact == null) {
			return context.getString(R.string.a7f, "");
		}

		if (senderContact.account.equals(selfAccount)) {
			return context.getString(R.string.a7g);
		}

		ContactEntry contact = null;
		if (!TextUtils.isEmpty(peerAccount)) {
			contact = ServiceLocator.getContactManager().getContact(peerAccount);
		}

		return context.getString(R.string.a7f, null != senderContact ? senderContact.getMaskedName(contact) : "");
	}

	@Override
	protected void setContentView(final View v) {
		super.setContentView(v);

		FrameLayout.LayoutParams bubbleParams = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
		bubbleParams.setMargins(0, 0, 0, 0);
		bubbleParams.gravity = Gravity.CENTER;
		bubbleLayout.setLayoutParams(bubbleParams);
	}

	@Override
	public boolean bindData(final ConversationAdapter callHelper, final MessageEntry e, final int position, final ContactManager contactStore, final MessageStore faceLoader, final CircularDeque<MessageEntry> cellAdapter, final ContactEntry contact, final Bitmap bmp, long maxWidth) {

		setCellMode(null);
		bindCell(callHelper, e, position, contactStore, cellAdapter, contact, bmp);

		ContactEntry senderContact = contactStore.getContactDirect(e.senderHid);

		// buildTipText treats the contact argument's account as self; a null contact gives an
		// empty account.
		String selfAccount = contact == null ? "" : contact.account;

		if (null != senderContact) {
			String text = buildTipText(activity, senderContact, selfAccount, conversationData.conversationId);
			textView.setText(text);
		} else {
			// Cleared first so a recycled cell does not keep the previous message's text while the
			// lookup runs.
			textView.setText("");

			final String account = selfAccount;
			this.activity.mFaceLoadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ContactEntry contact = contactStore.getContact(e.senderHid);
					final String text = buildTipText(activity, contact, account, conversationData.conversationId);
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							// Applied only while bindedUuid still equals this message's uuid, so a
							// result for a message the cell no longer shows is dropped.
							if (textView != null && e.uuid.equals(bindedUuid)) {
								textView.setText(text);
							}
						}
					});
				}
			});
		}
		setVisibilityIfChanged(textView, View.VISIBLE);

		setWithdrawSpec(e);
		return true;
	}
	
	@Override
	protected boolean shouldShowStatus(MessageEntry e) {
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
