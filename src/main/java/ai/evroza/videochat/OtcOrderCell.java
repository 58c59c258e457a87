/*
 * Shows an order notice as a full-width card. bindData fills a fixed title and a detail line built
 * from the message's order entry. Tapping the card opens OtcPendingOrderFragment for that order,
 * and a long press offers delete. bindData stores the message and its order in entry and
 * orderEntry, which both click handlers read later, so each handler returns early until a bind has
 * set them. The constructor casts the host to ConversationActivity, so the cell can only be built
 * inside that activity.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.OTCMsgOrderEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

public class OtcOrderCell extends BaseMessageCell
		implements View.OnClickListener, View.OnLongClickListener{

	private final View cardView;
	private final TextView titleView;
	private final TextView detailView;
	/**
	 * Taken from the host ConversationActivity through getFaceLoader during construction.
	 */
	private DonateConfig conversationController;
	private OTCMsgOrderEntry orderEntry;
	Activity hostActivity;
	private MessageEntry entry;


	public OtcOrderCell(Activity activity, LayoutInflater inflater, long time) {
		super(activity, inflater, 31, time);


		this.hostActivity = activity;
		conversationController = ((ConversationActivity) activity).getFaceLoader();

		View cellView = inflater.inflate(R.layout.hy, null);
		cardView = cellView.findViewById(R.id.a7i);
		titleView = (TextView) cellView.findViewById(R.id.at7);
		detailView = (TextView) cellView.findViewById(R.id.ap3);

		// The size is given in pixels from a 20 dp conversion, so the detail text does not follow
		// the user's font scale.
		detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPxInt(20f));
		setContentView(cellView);

		cardView.setOnLongClickListener(this);
		cardView.setOnClickListener(this);
	}


	@Override
	protected void setContentView(View contentView) {
		super.setContentView(contentView);

		// bubble is full-parent-width
		ViewGroup.LayoutParams ccl = contentView.getLayoutParams();
		// Stretches the content, then the bubble, to the parent's width and gives the bubble 8 dp
		// side margins; the bubble step runs only when its params are FrameLayout params.
		ccl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		contentView.setLayoutParams(ccl);

		ViewGroup.LayoutParams bll = bubbleLayout.getLayoutParams();
		if (bll instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) bll;
			bl.width = LayoutParams.MATCH_PARENT;
			int padding = DisplayUtils.dpToPx(8);
			bl.setMargins(padding, 0, padding, 0);
			bubbleLayout.setLayoutParams(bl);
		}
	}

	@Override
	public boolean bindData(ConversationAdapter callHelper, MessageEntry msgEntry, int action, ContactManager contactStore, MessageStore accountListener, CircularDeque<MessageEntry> adapter, ContactEntry contactEntry, Bitmap avatar, long time) {
		// Without a contact the bind returns false before any field or view is touched, so entry
		// and orderEntry keep their values from the previous bind.
		if(contactEntry == null)
			return false;

		entry = msgEntry;

		setCellMode(null);
		bindCell(callHelper, msgEntry, action, contactStore, adapter, contactEntry, avatar);


		titleView.setText(hostActivity.getString(R.string.af6));

		// A message without an order still binds successfully, but it clears orderEntry so that a
		// later tap does nothing.
		if(msgEntry == null|| msgEntry.otcOrder == null){
			this.orderEntry = null;
			detailView.setText("");
			return true;
		}

		this.orderEntry = msgEntry.otcOrder;

		//订单文案
		if(entry.otcOrder != null){
			String tempString = "";

			// dropReason picks the format string: 1 and 2 map to two different resources, and any
			// other value leaves an empty template, so the detail line comes out empty.
			if(1 == orderEntry.dropReason){
				tempString = hostActivity.getString(R.string.af4);
			}else if(2 == orderEntry.dropReason){
				tempString = hostActivity.getString(R.string.af5);
			}


			//买卖
			String sideString = "";
			// The side is read from type. Values other than these two leave the side text
			// empty.
			if("OTC_BUY".equals(this.entry.otcOrder.type)){
				sideString = hostActivity.getString(R.string.abk);
			}else if("OTC_SELL".equals(this.entry.otcOrder.type)){
				sideString = hostActivity.getString(R.string.ah_);
			}

			// The template receives one argument: currency, side text and symbol joined by single
			// spaces. For example, currency X, a buy side and symbol Y give "X <buy text> Y".
			tempString = String.format(tempString,this.entry.otcOrder.currency+" "+sideString+" "+this.entry.otcOrder.symbol);

			detailView.setText(tempString);
		}



		return true;
	}

	@Override
	public void onClick(View v) {
		if(v == cardView){
			//点击事件 跳转交易订单详情页

            if (entry == null || orderEntry == null) {
                return; // avoid null pointer.
            }

			Bundle arg = new Bundle();
			arg.putInt("present_flags",
					34);
			// Only token, symbol and currency are copied into a new pending-order entry, which the
			// detail page receives under key_detail_entry together with page type 2 and the
			// present flags.
			OTCPendingOrderEntry otcPendingOrderEntry = new OTCPendingOrderEntry();
			otcPendingOrderEntry.token = orderEntry.token;
			otcPendingOrderEntry.symbol = orderEntry.symbol;
			otcPendingOrderEntry.currency = orderEntry.currency;
			arg.putSerializable("key_detail_entry", otcPendingOrderEntry);
			arg.putInt("key_page_type",2);

			DalvenoContainerActivity.presentFragmentWithAnim(hostActivity,
					OtcPendingOrderFragment.class, arg, 1);

		}
	}

	@Override
	public boolean onLongClick(View v) {
		if(v == cardView){
			//长按事件 删除

			if (entry == null) {
                return false; // avoid null pointer.
            }

			showActionMenu(getContext(), entry,
					new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.DELETE});

			return true;
		}
		return false;
	}
}
