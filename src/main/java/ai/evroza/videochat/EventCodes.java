/*
 * Turns numeric call event codes into readable constant names for logging, and tells whether a
 * number falls in the event code range. Both methods are static and keep no state.
 */
package ai.evroza.videochat;

/** event code and other utilities */
public final class EventCodes {
    public static String describe(int eventCode) {
        // Codes 10001 to 10032 have names, except 10014 and 10026, which have no case. Those two
        // and any other value fall to the default branch, so 10014 returns "unknown: 10014".
        switch (eventCode) {
            case 10001:
                return "EVENT_OUTGOING_CALL";
            case 10002:
                return "EVENT_BE_CALLED";
            case 10003:
                return "EVENT_ACCEPTED_BY_PEER";
            case 10004:
                return "EVENT_ACCEPTED_BY_SELF";
            case 10005:
                return "EVENT_REJECTED_BY_PEER";
            case 10006:
                return "EVENT_REJECTED_BY_SELF";
            case 10007:
                return "EVENT_CANCELLED_BY_PEER";
            case 10008:
                return "EVENT_CANCELLED_BY_SELF";
            case 10009:
                return "EVENT_CALLING_TIMEOUT_BY_PEER";
            case 10010:
                return "EVENT_CALLING_TIMEOUT_BY_SELF";
            case 10011:
                return "EVENT_END_BY_PEER";
            case 10012:
                return "EVENT_END_BY_SELF";
            case 10013:
                return "EVENT_CALLING_RESPONSE_FROM_SERVER_PEER_RINGING";
            case 10015:
                return "EVENT_CALLING_TIMEOUT_SERVER_RESPONSE";
            case 10016:
                return "EVENT_CALLING_TIMEOUT_PEER_RESPONSE";
            case 10017:
                return "EVENT_INCALL_TIMEOUT_NO_TRAFFIC";
            case 10018:
                return "EVENT_BUSY_BY_PEER";
            case 10019:
                return "EVENT_BUSY_BY_SELF";
            case 10020:
                return "EVENT_APP_MISS_BY_PEER";
            case 10021:
                return "EVENT_APP_MISS_BY_SELF";
            case 10022:
                return "EVENT_FAIL_UNKNOWN_ERROR";
            case 10023:
                return "EVENT_CALLING_RESPONSE_FROM_SERVER_PEER_OFFLINE";
            case 10024:
                return "EVENT_UPDATE_PEER_ADDRESS";
            case 10025:
                return "EVENT_NETWORK_DISCONNECTED";
            case 10027:
                return "EVENT_CANCELLED_BY_PROGRAM_ABORT";
            case 10028:
                return "EVENT_CANCELLED_BY_UNABLE_RECORD";
            case 10029:
                return "EVENT_CANCELLED_BY_UNABLE_PLAY";
            case 10030:
                return "EVENT_CLIENT_HOLD_ENTER";
            case 10031:
                return "EVENT_CLIENT_HOLD_LEAVE";
            case 10032:
                return "EVENT_PEER_REQUEST_TRANSPORT_RESET";
            default:
                return "unknown: " + eventCode;
        }
    }

    /** test if the number specified is a event code */
    public static boolean isEventCode(int code) {
        // This range is wider than the set of named codes. 10000 and 10033 through 19999 pass this
        // test, yet describe still returns the unknown text for them.
        return code >= 10000 && code <= 19999;
    }
}
