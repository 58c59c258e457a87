package ai.evroza.videochat;

/**
 * Account-kind checks under the names some callers use; AccountUtils knows the accounts.
 */
public class ContactKindCheckAlt {

    /** The system account that sends configuration messages. */
    public static String getConfigAccountId() {
        return AccountUtils.getSystemAccountId();
    }

    public static String getFeedbackConversationId() {
        return AccountUtils.getFeedbackHid();
    }

    public static boolean isSpecialAccount(String account) {
        return AccountUtils.isSpecialAccount(account);
    }

    public static boolean isCallRestricted(String account) {
        return AccountUtils.isRestricted(account);
    }

    public static boolean isKindCheck(String account) {
        return AccountUtils.isOfficialAccount(account);
    }
}
