package ai.evroza.videochat;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in accounts every user has as contacts (the team account and the help account), with
 * the names they are shown under.
 */
public class SystemAccounts {

    public static List<String> getSystemAccounts() {
        List<String> list = new ArrayList<>();
        list.add(AccountUtils.getTeamHid());
        list.add(AccountUtils.getSupportHid());
        return list;
    }

    /**
     * Built-in accounts that are no longer offered and are taken off the contact list.
     */
    public static List<String> getRemovedAccounts() {
        return new ArrayList<>();
    }

    public static String getDefaultAccount() {
        return AccountUtils.getTeamHid();
    }

    public static boolean isBuiltIn(String account) {
        return account != null
                && (getSystemAccounts().contains(account) || AccountUtils.isSystemAccount(account));
    }

    public static boolean isOfficialAccount(String account) {
        return AccountUtils.isOfficialAccount(account);
    }

    public static boolean isHelperAccount(String account) {
        return AccountUtils.isSupportAccount(account) || isAssistant(account);
    }

    private static boolean isAssistant(String account) {
        return account != null && account.equals(AccountUtils.getAssistantUid());
    }

    public static String getDisplayName(String account) {
        if (AccountUtils.isTeamAccount(account)) {
            return "Team";
        } else if (AccountUtils.isSupportAccount(account)) {
            return "Help & Feedback";
        } else if (AccountUtils.isSystemAccount(account)) {
            return "System";
        } else if (isAssistant(account)) {
            return "Assistant";
        } else if (AccountUtils.isServiceAccount(account)) {
            return "Service";
        }
        return PhoneNumberHelper.hidToInternationalNumber(account);
    }
}
