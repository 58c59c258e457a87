package ai.evroza.videochat;

/**
 * One row of the deposit history list, filled from a RechargeHistoryEntry. viewType is the row's
 * view type.
 */
public class RechargeItem extends PositionHolder {
    public int viewType;
    public String currency;
    public String token;
    public String amount;
    public String fee;
    public String status;
    public long time;
    public long modifyTime;
    public int confirmations;
    public int requiredConfirmations;
    public Integer decimals;

    public RechargeItem(int viewType) {
        super(0);
        this.viewType = viewType;
    }
}
