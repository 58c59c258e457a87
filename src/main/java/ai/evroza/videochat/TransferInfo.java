package ai.evroza.videochat;

/**
 * A transfer about to be sent: the formatted amount and the coin symbol.
 */
public class TransferInfo {
    public String amount;
    public String symbol;
}
