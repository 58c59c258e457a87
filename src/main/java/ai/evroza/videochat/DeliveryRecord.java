package ai.evroza.videochat;

/**
 * One entry of the conversation's "+" action grid: icon, label, action and whether its badge
 * shows.
 */
public class DeliveryRecord {
    /** Icon drawable resource. */
    public int retryCount;
    /** Label string resource. */
    public int sequence;
    public ChatActionsFragment.ActionType pushInfo;
    /** Whether the badge shows. */
    public boolean ackReceived;
}
