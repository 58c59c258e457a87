/*
 * Mutable data holder for one payment order, built either by copying fields from a wallet order
 * record in fromProto or as a bare status carrier in withStatus, and printed in short form for
 * logs.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;

import java.math.BigInteger;

public class PayInfoEntry {
	public String id;
	public String orderId;
	public String title;
	public BigInteger amount;
	public String type;
	public Bitmap image;
	public String description;
	public String remark;
	public String note;
	public int status;
	public long createTime;


	public static PayInfoEntry fromProto(YeeWalletApi.OrderInfo orderInfo) {
		if (orderInfo == null)
			return null;

		PayInfoEntry entry = new PayInfoEntry();
		entry.id = orderInfo.state;
		entry.orderId = orderInfo.orderId;
		entry.title = orderInfo.symbol;
		entry.amount = new BigInteger(orderInfo.amount);
		entry.type = orderInfo.nickname;
		// Every entry converted from an order gets status 200; withStatus is the way to carry any
		// other code, with all other fields left at their defaults.
		entry.status = 200;
		entry.createTime = orderInfo.payToVuid;
		entry.description = orderInfo.payToHid;
		entry.remark = orderInfo.subject;
		entry.note = orderInfo.body;
		return entry;
	}

	public static PayInfoEntry withStatus(int status) {
		PayInfoEntry entry = new PayInfoEntry();
		entry.status = status;
		return entry;
	}

	@Override
	public String toString() {
		return "PayInfoEntry:[amount:" + amount + "  status:" + status + " orderID:" + orderId + "]";
	}
}
