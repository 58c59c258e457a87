package ai.evroza.videochat;

import com.dalveno.library.entry.WalletBalanceChangeEntry;
import com.dalveno.library.entry.WalletTransactionDetailEntry;

/**
 * The values a transaction's detail rows are built from (TransactionUiHelper.buildDetailItems),
 * taken either from a fetched transaction detail or from a balance-change push. direction is
 * "receive" or "sent".
 */
public class DetailItemBuilder {
    public String type;
    public String direction;
    public String currency;
    public String senderId;
    public String receiverId;
    public String sendAddress;
    public String receiveAddress;
    public String txHash;
    public String remark;
    public String merchant;

    public static DetailItemBuilder from(WalletTransactionDetailEntry entry) {
        DetailItemBuilder b = new DetailItemBuilder();
        if (entry == null) {
            return b;
        }
        b.type = entry.type;
        b.direction = entry.action;
        b.currency = entry.symbol;
        b.senderId = entry.fromHid;
        b.receiverId = entry.toHid;
        b.sendAddress = entry.fromAddress;
        b.receiveAddress = entry.toAddress;
        b.txHash = entry.token;
        b.remark = entry.remarks;
        if (entry.paymentDetail != null) {
            b.merchant = entry.paymentDetail.nickname;
        }
        return b;
    }

    public static DetailItemBuilder fromEntry(WalletBalanceChangeEntry entry) {
        DetailItemBuilder b = new DetailItemBuilder();
        if (entry == null) {
            return b;
        }
        b.type = entry.type;
        b.direction = entry.action;
        b.currency = entry.currency;
        b.senderId = entry.from;
        b.receiverId = entry.to;
        b.sendAddress = entry.fromAddr;
        b.receiveAddress = entry.toAddr;
        b.txHash = entry.token;
        b.remark = entry.message;
        b.merchant = entry.nickname;
        return b;
    }
}
