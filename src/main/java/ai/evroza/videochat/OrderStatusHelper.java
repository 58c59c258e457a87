/*
 * Maps an order status string to display text for a chat message and decides whether a message's
 * contract counts as acknowledged. getStatusText chooses among string resources by status, by
 * whether the message is the viewer's own, and by whether the order went through arbitration. The
 * balance is formatted into the text only for the acknowledged states and for a completed
 * arbitration. Both methods share the status constants and compare plain strings, so an unknown
 * status yields empty text or false.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;

import com.dalveno.library.entry.MessageEntry;

public class OrderStatusHelper {

    /**
     * Exact, case-sensitive values matched by the switch statements below; a status outside these
     * and the literal cases gets no text.
     */
    public static final String OTCORDERSTATUS_INAPPEAL = "INAPPEAL";
    public static final String OTCORDERSTATUS_ACKNOWLEDGED = "ACKNOWLEDGED";
    public static final String OTCORDERSTATUS_ACKNOWLEDGED_TRANSFERRED = "ACKNOWLEDGED_TRANSFERRED";
    public static final String OTCORDERSTATUS_ARBITRATIONCOMPLETE = "ARBITRATIONCOMPLETE";
    public static final String OTCORDERSTATUS_ACKNOWLEDGED_EXPIRED = "ACKEXPIRED";

    public static final String OTCORDERSTATUS_FULFILLED = "FULFILLED";
    public static final String OTCORDERSTATUS_REFUNDED = "DENIED_REFUNDED";
    public static final String OTCORDERSTATUS_EXPIRED = "EXPIRED";

    public static final String OTCORDERSTATUS_ESTABLISHED = "ESTABLISHED";


    public static String getStatusText(String orderStatus, boolean myMessage, boolean is_arbitration, String xhuBalance, Context context) {
        // Stays empty for a null or empty status, a null context, or any status that no case
        // matches.
        String text = "";
        if (!TextUtils.isEmpty(orderStatus) && context != null) {
            switch (orderStatus) {
                case OTCORDERSTATUS_ESTABLISHED: {
                    if (myMessage) {
                        text = context.getString(R.string.ada);
                    } else {
                        text = context.getString(R.string.adb);
                    }
                    break;
                }
                case OTCORDERSTATUS_EXPIRED:
                // Constant concatenation, so this case matches the string EXPIRED_REFUNDED.
                case OTCORDERSTATUS_EXPIRED+"_REFUNDED" :
                    // Both branches load the same resource, so expired orders show identical text
                    // to either side.
                    if (myMessage) {
                        text = context.getString(R.string.adc);
                    } else {
                        text = context.getString(R.string.adc);
                    }
                    break;
                case "CANCELLED":
                case "DENIED":
                case OTCORDERSTATUS_REFUNDED:
                case "CANCELLED_REFUNDED": {
                    // Arbitration flips the pairing: with arbitration the own message gets ac1,
                    // without it ac0, and the other side gets the remaining one.
                    if (is_arbitration) {
                        if (myMessage) {
                            text = context.getString(R.string.ac1);
                        } else {
                            text = context.getString(R.string.ac0);
                        }
                    } else {
                        if (myMessage) {
                            text = context.getString(R.string.ac0);
                        } else {
                            text = context.getString(R.string.ac1);
                        }

                    }
                    break;
                }
                case OTCORDERSTATUS_ACKNOWLEDGED_EXPIRED:
                case OTCORDERSTATUS_FULFILLED: {
                    if (myMessage) {
                        text = context.getString(R.string.ac2);
                    } else {
                        text = context.getString(R.string.ac3);
                    }
                    break;
                }
                case OTCORDERSTATUS_ACKNOWLEDGED:
                case OTCORDERSTATUS_ACKNOWLEDGED_TRANSFERRED:{
                    if (myMessage) {
                        // xhuBalance fills the format argument of ac4 or ac5.
                        text = context.getString(R.string.ac4, xhuBalance);
                    } else {
                        text = context.getString(R.string.ac5, xhuBalance);
                    }
                    break;
                }
                case OTCORDERSTATUS_INAPPEAL: {
                    // Same flip as the cancelled cases, using aby and abz: with arbitration the
                    // own message gets abz, without it aby.
                    if (is_arbitration) {
                        if (myMessage) {
                            text = context.getString(R.string.abz);
                        } else {
                            text = context.getString(R.string.aby);
                        }
                    } else {
                        if (myMessage) {
                            text = context.getString(R.string.aby);
                        } else {
                            text = context.getString(R.string.abz);
                        }

                    }
                    break;
                }
                case OTCORDERSTATUS_ARBITRATIONCOMPLETE:{
                    // With arbitration this reuses the acknowledged texts together with the
                    // balance; without it, it reuses the cancelled texts in their non-arbitration
                    // pairing. Control then falls into default, which only breaks.
                    if (is_arbitration) {
                        if (myMessage) {
                            text = context.getString(R.string.ac4, xhuBalance);
                        } else {
                            text = context.getString(R.string.ac5, xhuBalance);
                        }
                    } else {
                        if (myMessage) {
                            text = context.getString(R.string.ac0);
                        } else {
                            text = context.getString(R.string.ac1);
                        }
                    }
                }
                default:
                    break;
            }
        }
        return text;
    }

    /**
     * Requires otcContract and its createHid to be non-null; a null trigger just makes isSelf
     * false.
     */
    public static  boolean isAcknowledgeMessage(MessageEntry messageEntry){
        String status = messageEntry.otcContract.state;
        String trigger = messageEntry.otcContract.trigger;
        // Example: createHid "A" with trigger "A" makes isSelf true, so ARBITRATIONCOMPLETE
        // returns true; trigger "B" makes it return false.
        boolean isSelf = messageEntry.otcContract.createHid.equals(trigger);
        boolean isAcknowledge = false;
        // isSelf is computed before this check, so createHid must be non-null even when the status
        // is empty.
        if (TextUtils.isEmpty(status)) return isAcknowledge;
        switch (status) {
            case OTCORDERSTATUS_ACKNOWLEDGED:
            case OTCORDERSTATUS_ACKNOWLEDGED_TRANSFERRED:
                isAcknowledge = true;
                break;
            // Counts as acknowledged only when the contract's creator triggered the event.
            case OTCORDERSTATUS_ARBITRATIONCOMPLETE:
                if (isSelf) {
                    isAcknowledge = true;
                }
        }
        return isAcknowledge;
    }
}
