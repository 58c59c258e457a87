package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

/**
 * The logged-in account's id and the app's own accounts. Number ranges (hid = encoded number):
 * +801 group calls, +802 groups, +803 chat rooms, +809 official accounts. The official accounts
 * the app talks to by name are listed below.
 */
public class AccountUtils {
    static final String SYSTEM_NUMBER = "+809100";
    static final String SUPPORT_NUMBER = "+809101";
    static final String TEAM_NUMBER = "+809102";
    static final String SERVICE_NUMBER = "+809103";
    static final String NOTICE_NUMBER = "+809104";
    static final String DEFAULT_NUMBER = "+809105";
    static final String ASSISTANT_NUMBER = "+809106";
    static final String NEWS_NUMBER = "+809107";
    static final String RED_PACKET_NUMBER = "+809108";
    static final String VENDOR_NUMBER = "+809109";
    static final String SMART_NUMBER = "+809110";
    static final String BOT_NUMBER = "+809111";
    static final String TEST_NUMBER = "+809112";
    static final String CHAT_ROOM_ENTRANCE_NUMBER = "+809113";
    static final String HIDDEN_NUMBER = "+809114";
    static final String TBH_NUMBER = "+80900000000";

    static String hid(String number) {
        return PhoneNumberHelper.internationalNumberToHid(number);
    }

    static boolean is(String account, String number) {
        return !TextUtils.isEmpty(account) && account.equals(hid(number));
    }

    // ------------------------------------------------------------------ the logged-in account

    public static LoginEntry currentLogin() {
        return UserDataManager.getAccountManager().getLoginEntry();
    }

    /**
     * The hid of the logged-in account, or "" when nobody is logged in.
     */
    public static String getSelfId() {
        LoginEntry entry = currentLogin();
        return entry == null || entry.hid == null ? "" : entry.hid;
    }

    public static String getSelfAccountId() {
        return getSelfId();
    }

    public static String getSelfAccount() {
        return getSelfId();
    }

    public static String getSelfUid() {
        return getSelfId();
    }

    public static String getCurrentUserId() {
        return getSelfId();
    }

    public static boolean isSelfAccount(String account) {
        return !TextUtils.isEmpty(account) && account.equals(getSelfId());
    }

    public static boolean isCurrentUser(String account) {
        return isSelfAccount(account);
    }

    /**
     * The conversation of the TBH game, whose unread count the TBH home page clears.
     */
    public static String getCurrentUserKey() {
        return getTbhHid();
    }

    // ------------------------------------------------------------------ the app's own accounts

    public static String getSystemAccountId() {
        return hid(SYSTEM_NUMBER);
    }

    public static String getSystemUid() {
        return getSystemAccountId();
    }

    public static String getSupportAccountId() {
        return hid(SUPPORT_NUMBER);
    }

    public static String getSupportHid() {
        return getSupportAccountId();
    }

    public static String getFeedbackHid() {
        return getSupportAccountId();
    }

    public static String getTeamHid() {
        return hid(TEAM_NUMBER);
    }

    public static String getWelcomeHid() {
        return getTeamHid();
    }

    public static String getServiceHid() {
        return hid(SERVICE_NUMBER);
    }

    public static String getServiceUid() {
        return getServiceHid();
    }

    public static String getNoticeHid() {
        return hid(NOTICE_NUMBER);
    }

    public static String getGroupNotificationHid() {
        return getNoticeHid();
    }

    public static String getOfficialUid() {
        return PhoneNumberHelper.getDefaultHid();
    }

    public static String getAssistantAccountId() {
        return hid(ASSISTANT_NUMBER);
    }

    public static String getAssistantUid() {
        return getAssistantAccountId();
    }

    public static String getNewsAccountId() {
        return hid(NEWS_NUMBER);
    }

    public static String getRedPacketAccountId() {
        return hid(RED_PACKET_NUMBER);
    }

    public static String getVendorAccountId() {
        return hid(VENDOR_NUMBER);
    }

    public static String getSmartAccountId() {
        return hid(SMART_NUMBER);
    }

    public static String getBotAccountId() {
        return hid(BOT_NUMBER);
    }

    public static String getTestAccountId() {
        return hid(TEST_NUMBER);
    }

    public static String getChatRoomEntranceId() {
        return hid(CHAT_ROOM_ENTRANCE_NUMBER);
    }

    public static String getHiddenContactHid() {
        return hid(HIDDEN_NUMBER);
    }

    public static String getTbhHid() {
        return hid(TBH_NUMBER);
    }

    /**
     * The own accounts that stay in the main contact list of a new user.
     */
    public static String[] getContactKeys() {
        return new String[]{getTeamHid(), getSupportAccountId()};
    }

    /**
     * The other own accounts a new user's contact list may hold.
     */
    public static String[] getOtherContactKeys() {
        return new String[]{getSystemAccountId(), getServiceHid(), getNoticeHid(), getAssistantAccountId(),
                PhoneNumberHelper.getDefaultHid()};
    }

    // ------------------------------------------------------------------ checks

    /**
     * A group (+802) or chat room (+803).
     */
    public static boolean isSpecialAccount(String account) {
        return PhoneNumberHelper.isNumber802Or803(account);
    }

    public static boolean isGroupAccount(String account) {
        return PhoneNumberHelper.isNumber802(account);
    }

    /**
     * The app's own official accounts: the short +809 numbers (+809 and three digits). Longer
     * +809 numbers are subscriptions.
     */
    public static boolean isOfficialAccount(String account) {
        if (!PhoneNumberHelper.isNumber809(account)) {
            return false;
        }
        return PhoneNumberHelper.hidToInternationalNumber(account).length() == SYSTEM_NUMBER.length();
    }

    public static boolean isSystemAccount(String account) {
        return is(account, SYSTEM_NUMBER);
    }

    public static boolean isServiceAccount(String account) {
        return is(account, SERVICE_NUMBER);
    }

    public static boolean isSupportAccount(String account) {
        return is(account, SUPPORT_NUMBER);
    }

    public static boolean isFeedbackAccount(String account) {
        return isSupportAccount(account);
    }

    public static boolean isTeamAccount(String account) {
        return is(account, TEAM_NUMBER);
    }

    public static boolean isEvbenexTeamAccount(String account) {
        return isTeamAccount(account);
    }

    public static boolean isTeamMember(String account) {
        return isTeamAccount(account);
    }

    public static boolean isNoticeAccount(String account) {
        return is(account, NOTICE_NUMBER);
    }

    public static boolean isGroupNotificationAccount(String account) {
        return isNoticeAccount(account);
    }

    public static boolean isGroupNotification(String account) {
        return isNoticeAccount(account);
    }

    public static boolean isBotAccount(String account) {
        return is(account, BOT_NUMBER);
    }

    public static boolean isTbhAccount(String account) {
        return is(account, TBH_NUMBER);
    }

    public static boolean isTbhThread(String thread) {
        return isTbhAccount(thread);
    }

    public static boolean isHiddenUid(String account) {
        return is(account, HIDDEN_NUMBER);
    }

    /**
     * Conversations of the app's service accounts, which are not counted as chats.
     */
    public static boolean isSystemThread(String thread) {
        return isSystemAccount(thread) || isServiceAccount(thread) || isNoticeAccount(thread)
                || isHiddenUid(thread);
    }

    public static boolean isSystemConversation(String thread) {
        return isSystemThread(thread);
    }

    /**
     * Conversations of subscriptions (the long +809 numbers).
     */
    public static boolean isChannelThread(String thread) {
        return PhoneNumberHelper.isNumber809(thread) && !isOfficialAccount(thread);
    }

    /**
     * Official accounts and subscriptions (+809) can't be called.
     */
    public static boolean isRestricted(String account) {
        return PhoneNumberHelper.isNumber809(account);
    }

    public static boolean isCallDisabled(String account) {
        return isRestricted(account) || PhoneNumberHelper.isNumber803(account);
    }

    /**
     * An official account or subscription, or one on the blacklist (kept in the own profile's
     * labels).
     */
    public static boolean isBlockedAccount(String account) {
        if (PhoneNumberHelper.isNumber809(account)) {
            return true;
        }
        ContactEntry profile = UserDataManager.getAccountManager().getProfile();
        return profile != null && profile.labels != null && profile.labels.contains(account);
    }

    /**
     * Empty, undecodable, or the logged-in account itself.
     */
    public static boolean isInvalidAccount(String account) {
        return TextUtils.isEmpty(account) || PhoneNumberHelper.parseHid(account) < 0 || isSelfAccount(account);
    }

    /**
     * Notifications of the conversation are switched off (no-disturb).
     */
    public static boolean isSilenced(String account) {
        ContactManager contacts = UserDataManager.getContactManager();
        if (contacts == null || TextUtils.isEmpty(account)) {
            return false;
        }
        ContactEntry entry = contacts.getContact(account);
        return entry != null && entry.pinned;
    }
}
