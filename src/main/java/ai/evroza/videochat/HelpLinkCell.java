/*
 * Shows a message cell with one tappable link text. Tapping it opens a web page in
 * WebViewActivity, with a fixed address and a title from a string resource, and then calls
 * sendPending. A long press on the cell offers only delete, and sendEntry is overridden so that
 * resend requests for these messages are logged and dropped.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.webview.WebViewActivity;

public class HelpLinkCell extends BaseMessageCell
		implements View.OnClickListener, View.OnLongClickListener{

	Context context;
	TextView linkView = null;

	public HelpLinkCell(Context context, LayoutInflater inflater, long time) {
		super(context, inflater, 0, time);
		this.context = context;

		View cellView = inflater.inflate(R.layout.hv, null);

		linkView = (TextView) cellView.findViewById(R.id.sd);

		setContentView(cellView);

		linkView.setOnClickListener(this);
		cellView.setOnLongClickListener(this);
	}

	@Override
	public boolean bindData(ConversationAdapter callHelper, MessageEntry msgEntry,
							int action, ContactManager contactStore, MessageStore accountListener,
							CircularDeque<MessageEntry> adapter, ContactEntry contactEntry,
							Bitmap avatar, long time) {
		// A null contact leaves fromMe false; otherwise it is true only when the message sender
		// equals the contact's account.
		final boolean fromMe = contactEntry == null ? false
				: msgEntry.senderHid.equals(contactEntry.account);
		setCellMode(fromMe);
		bindCell(callHelper, msgEntry, action, contactStore, adapter, contactEntry, avatar);
		return true;
	}

	@Override
	public void onClick(View v) {
		// A tap before any message has been bound does nothing, so no page opens and sendPending
		// is not called.
		if (messageEntry == null) {
			return;
		}

		String title = context.getString(R.string.ay6);
		Bundle arg = new Bundle();
		arg.putString("web_url", "https://help.example");
		WebViewActivity.launch(context, WebViewActivity.class, CommonWebFragment.class, title, arg);

		sendPending();
	}

	@Override
	public boolean onLongClick(View v) {
		showActionMenu(getContext(), messageEntry,
				new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.DELETE});
		return true;
	}

	// override to make sure do not resend.
	@Deprecated
	@Override
	protected void sendEntry(MessageEntry msgEntry) {
		// The request is only logged and never handed on, so a resend of this cell's message goes
		// no further.
		Logger.info("ignore user request resend this message: " + msgEntry.uuid + ", " + msgEntry.body);
	}
}
