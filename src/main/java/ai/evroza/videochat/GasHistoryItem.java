package ai.evroza.videochat;

import java.math.BigInteger;

/**
 * One row of the fee ("gas") history list, filled from a GasHistoryEntry. viewType is the row's
 * view type; the other fields are the entry's values under the names the card reads.
 */
public class GasHistoryItem extends PositionHolder {
    public static final String DIRECTION_IN = "IN";
    public static final String DIRECTION_OUT = "OUT";

    public int viewType;
    public String direction;
    public long time;
    public String rawAmount;
    public String currency;
    public String type;
    public String token;
    public String description;
    public String iconUrl;
    public Integer scale;
    public String status;
    public int confirmCurrent;
    public int confirmTotal;
    public String toAddress;
    public String feeSymbol;
    public String counterparty;
    public BigInteger fee;
    public String orderId;
    public long associatedTime;

    public GasHistoryItem(int viewType) {
        super(0);
        this.viewType = viewType;
    }
}
