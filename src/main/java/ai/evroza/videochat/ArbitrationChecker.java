/*
 * Maps contract status strings and group-event fields to localized text for the chat, choosing the
 * wording by the viewer's role. The status methods pick strings by status, then by whether the
 * viewer is the first party and, for some statuses, whether the viewer is an arbitrator. The
 * message methods build sentences from a MessageEntry's groupEvent and the viewer's peer id. Every
 * method is static and keeps no state. Unmatched inputs fall back to an empty string or to the
 * caller-supplied text.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;

import com.dalveno.library.entry.MessageEntry;

public class ArbitrationChecker {
    /**
     * Gives the full status sentence. The same status can read differently for the first party,
     * the other party and an arbitrator. For example, "CANCELLED" seen by an arbitrator who is not
     * the first party yields R.string.xm.
     */
    public static String getStatusText(String status, boolean firstParty, boolean arbitrator, Context context) {
        if (TextUtils.isEmpty(status) || context == null) {
            // if you see any empty error, check your caller and contract update type
            return "";
        }
        // Statuses with no case, such as "INIT" or "OFFERED", fall through the switch and return
        // this empty string.
        String text = "";
        switch (status) {
            case "ESTABLISHED":
                if (firstParty) {
                    text = context.getString(R.string.xr);
                } else {
                    text = context.getString(R.string.xs);
                }
                break;
            case "DENIED":
            case "DENIED_REFUNDED":
                if (firstParty) {
                    text = context.getString(R.string.xp);
                } else {
                    text = context.getString(R.string.xq);
                }
                break;
            case "EXPIRED":
            case "EXPIRED_REFUNDED":
                if (firstParty) {
                    // For the expired statuses both branches load R.string.xv, so every viewer
                    // gets the same text.
                    text = context.getString(R.string.xv);
                } else {
                    text = context.getString(R.string.xv);
                }
                break;
            case "FULFILLED":
                if (firstParty) {
                    text = context.getString(R.string.xt);
                } else {
                    text = context.getString(R.string.xu);
                }
                break;
            case "ACKNOWLEDGED":
            case "ACKNOWLEDGED_TRANSFERRED":
                if (firstParty) {
                    text = context.getString(R.string.xh);
                } else {
                    text = context.getString(R.string.xi);
                }
                break;
            case "CANCELLED":
            case "CANCELLED_REFUNDED":
                // Cancelled statuses are the first case where the arbitrator flag matters.
                // Arbitrators get xl or xm, and everyone else gets xn or xo.
                if (arbitrator) {
                    if (firstParty) {
                        text = context.getString(R.string.xl);
                    } else {
                        text = context.getString(R.string.xm);
                    }
                } else {
                    if (firstParty) {
                        text = context.getString(R.string.xn);
                    } else {
                        text = context.getString(R.string.xo);
                    }
                }
                break;
            case "INAPPEAL":
                // In appeal, the non-arbitrator mapping is the reverse of the arbitrator one. A
                // first party who is not an arbitrator sees xk, while a first-party arbitrator
                // sees xj.
                if (arbitrator) {
                    if (firstParty) {
                        text = context.getString(R.string.xj);
                    } else {
                        text = context.getString(R.string.xk);
                    }
                } else {
                    if (firstParty) {
                        text = context.getString(R.string.xk);
                    } else {
                        text = context.getString(R.string.xj);
                    }
                }
                break;
            case "ARBITRATIONCOMPLETE":
                // After arbitration completes, arbitrators see the same strings as "ACKNOWLEDGED"
                // (xh or xi), and others see the same strings as "CANCELLED" for non-arbitrators
                // (xn or xo).
                if (arbitrator) {
                    if (firstParty) {
                        text = context.getString(R.string.xh);
                    } else {
                        text = context.getString(R.string.xi);
                    }
                } else {
                    if (firstParty) {
                        text = context.getString(R.string.xn);
                    } else {
                        text = context.getString(R.string.xo);
                    }
                }
                break;
        }
        return text;
    }


    /**
     * Short form of getStatusText for the same statuses. Many role combinations are left empty, so
     * callers must handle "" as "show nothing". For example, "ACKNOWLEDGED" for the first party
     * returns "", and "ARBITRATIONCOMPLETE" has no case at all.
     */
    public static String getShortStatusText(String status, boolean firstParty, boolean arbitrator, Context context) {
        if (TextUtils.isEmpty(status) || context == null) {
            // if you see any empty error, check your caller and contract update type
            return "";
        }
        String text = "";
        switch (status) {
            case "ESTABLISHED":
                if (firstParty) {
                    text = context.getString(R.string.xr);
                }
                break;
            case "DENIED_REFUNDED":
            case "DENIED":
                if (firstParty) {
                    text = context.getString(R.string.xp);
                }
                break;
            case "EXPIRED_REFUNDED":
            case "EXPIRED":
                if (firstParty) {
                    text = context.getString(R.string.xv);
                } else {
                    text = context.getString(R.string.xv);
                }
                break;
            case "FULFILLED":
                if (firstParty) {
                    text = context.getString(R.string.xt);
                }
                break;
            case "ACKNOWLEDGED_TRANSFERRED":
            case "ACKNOWLEDGED":
                // The first party gets no short text for acknowledged statuses. Only the other
                // party sees R.string.xi.
                if (firstParty) {

                } else {
                    text = context.getString(R.string.xi);
                }
                break;
            case "CANCELLED_REFUNDED":
            case "CANCELLED":
                // A first-party arbitrator gets nothing here, and a non-arbitrator second party
                // also gets nothing, because that inner branch has no else.
                if (arbitrator) {
                    if (firstParty) {

                    } else {
                        text = context.getString(R.string.xm);
                    }
                } else {
                    if (firstParty) {
                        text = context.getString(R.string.xn);
                    }
                }
                break;
            case "INAPPEAL":
                if (arbitrator) {
                    if (firstParty) {

                    } else {
                        text = context.getString(R.string.xk);
                    }
                } else {
                    if (firstParty) {
                        text = context.getString(R.string.xk);
                    }
                }
                break;
        }
        return text;
    }

    // 状态变更消息中正文
    public static String getMessageText(Context context, MessageEntry msgEntry, String myPeerId, String text) {
        // A missing context, entry or groupEvent returns "" rather than the caller's text.
        if (context == null || msgEntry == null || msgEntry.groupEvent == null) {
            return "";
        }
        String status = msgEntry.groupEvent.status;
        String action = msgEntry.groupEvent.action;
        String firstPartyPeerId = msgEntry.groupEvent.firstPartyPeerId;
        // groupEvent.state holds the contract type. It only decides which subject noun starts the
        // sentence.
        String contractType = msgEntry.groupEvent.state;

        String contractSubject;
        // myPeerId must be non-null because it is the receiver of equals. For example, myPeerId
        // "p1" with firstPartyPeerId "p1" makes firstParty true and selects R.string.ve below.
        boolean firstParty = myPeerId.equals(firstPartyPeerId);

        if ("OTCCONTRACT".equals(contractType)) {
            contractSubject = context.getString(R.string.add);
        } else {
            contractSubject = context.getString(R.string.yz);
        }
        // Re-arbitration is announced only when the status is "ARBITERREADY" and the action is
        // "RE_ARBITRATE" together. Either value alone matches no branch.
        if ("ARBITERREADY".equals(status) && "RE_ARBITRATE".equals(action)) {
            text = contractSubject + context.getString(R.string.vj);
        } else if ("DECIDED".equals(status)) {
            // An action other than "FULFILL" or "CANCEL_CONTRACT" leaves this empty, so the
            // sentence ends with a trailing space.
            String colloquial = "";
            if ("FULFILL".equals(action)) {
                colloquial = context.getString(R.string.yn);
            } else if ("CANCEL_CONTRACT".equals(action)) {
                colloquial = context.getString(R.string.wj);
            }
            if (firstParty) {
                text = contractSubject + context.getString(R.string.ve) + " " + colloquial;
            } else {
                text = contractSubject + context.getString(R.string.vd) + " " + colloquial;
            }
        } else if ("AUTO_EXECUTED".equals(status)) {
            String colloquial = "";
            if ("FULFILL".equals(action)) {
                colloquial = context.getString(R.string.yn);
            } else if ("CANCEL_CONTRACT".equals(action)) {
                colloquial = context.getString(R.string.wj);
            }
            // For auto-executed contracts the wording does not depend on the viewer's role.
            text = contractSubject + context.getString(R.string.vg) + " " + colloquial;
        }
        // When no status branch matched, the text argument comes back unchanged, which gives
        // callers a fallback.
        return text;
    }

    /**
     * Builds the arbitration notice. Either arbitrator gets R.string.vh, the first party gets
     * R.string.vi, and anyone else gets the caller's text. The arbitrator check comes first, so a
     * peer who is both an arbitrator and the first party gets vh.
     */
    public static String getArbitrationText(Context context, MessageEntry msgEntry, String myPeerId, String text) {
        if (context == null || msgEntry == null || msgEntry.groupEvent == null) {
            return "";
        }
        String contractSubject = context.getString(R.string.yz);
        String firstPartyPeerId = msgEntry.groupEvent.firstPartyPeerId;
        String arbitratorPeerId = msgEntry.groupEvent.arbitratorPeerId;
        String arbitator2PeerId = msgEntry.groupEvent.secondArbitratorPeerId;
        if (myPeerId.equals(arbitratorPeerId) || myPeerId.equals(arbitator2PeerId)) {
            text = contractSubject + context.getString(R.string.vh);
        } else if (myPeerId.equals(firstPartyPeerId)) {
            text = contractSubject + context.getString(R.string.vi);
        }
        return text;
    }

    /**
     * Short label for a status badge. Unlike the other methods, there is no empty or null guard. A
     * null status throws NullPointerException in the String switch, and unknown statuses return
     * "".
     */
    public static String getStatusLabel(String status, Context context) {
        String statusText = "";
        switch (status) {
            case "INIT":
            case "OFFERED":
                statusText = context.getString(R.string.z6);
                break;
            case "ESTABLISHED":
                statusText = context.getString(R.string.z2);
                break;
            case "DENIED":
            case "DENIED_REFUNDED":
                statusText = context.getString(R.string.wx);
                break;
            case "EXPIRED":
            case "EXPIRED_REFUNDED":
            case "CANCELLED":
            case "CANCELLED_REFUNDED":
                statusText = context.getString(R.string.wn);
                break;
            case "FULFILLED":
            case "ACKEXPIRED":
                statusText = context.getString(R.string.z4);
                break;
            case "ACKNOWLEDGED":
            case "ACKNOWLEDGED_TRANSFERRED":
                statusText = context.getString(R.string.z0);
                break;
            case "INAPPEAL":
                statusText = context.getString(R.string.uk);
                break;
            case "ARBITRATIONCOMPLETE":
                statusText = context.getString(R.string.tv);
                break;
        }
        return statusText;
    }

    /**
     * Requires a non-null entry and groupEvent, because both are dereferenced without checks. It
     * is true only for the "AUTO_EXECUTED" status together with the "FULFILL" action.
     */
    public static boolean isAutoFulfilled(MessageEntry msgEntry) {
        String status = msgEntry.groupEvent.status;
        String action = msgEntry.groupEvent.action;

        return "AUTO_EXECUTED".equals(status) && "FULFILL".equals(action);
    }
}
