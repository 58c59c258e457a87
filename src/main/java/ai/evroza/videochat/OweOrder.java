/*
 * Mutable record of one order: its accounts, BigInteger amounts, status pair and times. Identity
 * is defined by orderId. equals returns true when the other object's orderId matches by
 * TextUtils.equals, so two null ids also match; otherwise it defers to Object.equals. hashCode is
 * 0 for a null orderId, so equal orders always share a hash.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.math.BigInteger;

public class OweOrder {

    /**
     * Set by the only constructor; nothing in this class reads it.
     */
    public int kind;
    public String orderId;
    public String fromAccount;
    public String toAccount;
    public String contactId;
    public String title;
    public BigInteger total;
    /**
     * ContractItemHolder formats this value with formatScaledDecimal, using the precision of
     * currency.
     */
    public BigInteger amount;
    public String payMethod;
    public String remark;
    public String payAccount;
    public String tag;
    public String status;
    public String note;
    public long expireTime;

    public BigInteger fee;
    public String currency;
    public long createTime;
    public long updateTime;
    public long finishTime;
    public String subStatus;
    public String reason;
    public String receiveAccount;
    public String extra;

    public static String TYPE_BUY = "BUY";
    public static String TYPE_SELL = "SELL";

    public OweOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o || !TextUtils.equals(((OweOrder) o).orderId, orderId)) {
            return super.equals(o);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return orderId == null ? 0 : orderId.hashCode();
    }
}
