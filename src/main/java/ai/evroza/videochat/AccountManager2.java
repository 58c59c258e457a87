package ai.evroza.videochat;

/**
 * The account manager handed out by UserDataManager.getAccountManager(), with the account id
 * checks its callers reach through this name (see AccountUtils).
 */
public class AccountManager2 extends UserProfileManager {

    AccountManager2(CachingPreferences store) {
        super(store);
    }

    public static String getSelfId() {
        return AccountUtils.getSelfId();
    }

    /**
     * The account the app's guide messages come from.
     */
    public static String getAccountId() {
        return AccountUtils.getTeamHid();
    }

    public static String getTeamHid() {
        return AccountUtils.getTeamHid();
    }

    public static String getFeedbackHid() {
        return AccountUtils.getFeedbackHid();
    }

    public static String getFeedbackAccount() {
        return AccountUtils.getFeedbackHid();
    }

    public static boolean isSystemAccount(String account) {
        return AccountUtils.isSystemAccount(account);
    }

    public static boolean isOfficialAccount(String account) {
        return AccountUtils.isOfficialAccount(account);
    }

    public static boolean isReservedAccount(String account) {
        return AccountUtils.isOfficialAccount(account);
    }

    public static boolean isSpecialAccount(String account) {
        return AccountUtils.isSpecialAccount(account);
    }

    public static boolean isRestrictedAccount(String account) {
        return AccountUtils.isRestricted(account);
    }

    public static boolean isCallDisabled(String account) {
        return AccountUtils.isCallDisabled(account);
    }

    /**
     * Group-call numbers (+801) can't be called one to one.
     */
    public static boolean isUnavailable(String account) {
        return ContactTypeChecks.isTypeThree(account);
    }

    /**
     * Chat rooms (+803), which show a fixed avatar.
     */
    public static boolean isTypeTwo(String account) {
        return ContactTypeChecks.isTypeTwo(account);
    }
}
