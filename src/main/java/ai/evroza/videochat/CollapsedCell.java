/*
 * Renders a message cell whose only interaction is a long-press delete menu, and hides the whole
 * cell when the bound message has type 17 by setting its height to zero and marking it GONE.
 * bindData and updateNameIcon share normalHeight: collapsing saves any non-zero height there, and
 * a later bind of another type restores it, so a recycled cell reappears at its earlier size.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

public class CollapsedCell extends BaseMessageCell implements View.OnLongClickListener {

	Context context;
	/**
	 * Height restored when a collapsed cell is rebound to a non-17 message; it stays WRAP_CONTENT
	 * until a non-zero height is seen.
	 */
	private int normalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	public CollapsedCell(Context context, LayoutInflater inflater, long time) {
		super(context, inflater, 24, time);
		this.context = context;

		View rootView = inflater.inflate(R.layout.hw, null);
		setContentView(rootView);
		rootView.setOnLongClickListener(this);
	}

	@Override
	public boolean bindData(ConversationAdapter callHelper, MessageEntry msgEntry,
							int action, ContactManager contactStore, MessageStore accountListener,
							CircularDeque<MessageEntry> adapter, ContactEntry contactEntry,
							Bitmap avatar, long time) {
		// A null contact leaves fromMe false; otherwise it is true only when the sender equals the
		// contact's account.
		final boolean fromMe = contactEntry == null ? false
				: msgEntry.senderHid.equals(contactEntry.account);
		setCellMode(fromMe);
		bindCell(callHelper, msgEntry, action, contactStore, adapter, contactEntry, avatar);
		if (msgEntry.type == 17) {
			updateNameIcon();
		} else {
			ViewGroup.LayoutParams lp = getLayoutParams();
			// Only a height of exactly zero, as set by updateNameIcon, is undone; any other height
			// is left alone.
			if (null != lp && lp.height == 0) {
				lp.height = normalHeight;
				setLayoutParams(lp);
			}
			ViewUtils.setVisibilityIfChanged(this, VISIBLE);
		}
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		showActionMenu(getContext(), messageEntry,
				new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.DELETE});

		return true;
	}

	private void updateNameIcon() {
		// collapse the cell to zero height
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (null != lp) {
			if (lp.height != 0) {
				normalHeight = lp.height;
			}
			lp.height = 0;
			setLayoutParams(lp);
		}

		ViewUtils.setVisibilityIfChanged(this, GONE);
	}
}
