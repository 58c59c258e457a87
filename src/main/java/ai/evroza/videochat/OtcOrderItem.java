package ai.evroza.videochat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * One offer row of the OTC market lists, filled from an OTCOrderItemEntry. viewType is 1 for a
 * buy offer and 2 for a sell offer; expireTime is an absolute time in epoch milliseconds.
 */
public class OtcOrderItem extends PositionHolder {
    public int viewType;
    public String orderType;
    public String orderId;
    public String currency;
    public String tokenSymbol;
    public String createTime;
    public String makerHid;
    public String tradeCount;
    public String completionRate;
    public String leftExpireTime;
    public long expireTime;
    public BigInteger amount;
    public BigInteger amountRemain;
    public BigDecimal price;
    public BigDecimal minLimit;
    public BigDecimal maxLimit;
    public List<String> paymentMethods;

    public OtcOrderItem(int viewType) {
        super(0);
        this.viewType = viewType;
    }
}
