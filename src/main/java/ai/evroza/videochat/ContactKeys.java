package ai.evroza.videochat;

/**
 * The app's own accounts under the names the contact lists use (see AccountUtils).
 */
public class ContactKeys {

    public static String getSelfAccountId() {
        return AccountUtils.getSelfId();
    }

    public static String getSystemHid() {
        return AccountUtils.getSystemAccountId();
    }

    public static String getSystemAccountId() {
        return AccountUtils.getSystemAccountId();
    }

    public static String getSystemAccountKey() {
        return AccountUtils.getSystemAccountId();
    }

    public static String getServiceHid() {
        return AccountUtils.getServiceHid();
    }

    public static String serviceAccountId() {
        return AccountUtils.getServiceHid();
    }

    public static String getServiceAccountKey() {
        return AccountUtils.getServiceHid();
    }

    public static String getNoticeHid() {
        return AccountUtils.getNoticeHid();
    }

    public static String getNotifierAccountKey() {
        return AccountUtils.getNoticeHid();
    }

    public static String getAssistantHid() {
        return AccountUtils.getAssistantAccountId();
    }

    public static String assistantAccountId() {
        return AccountUtils.getAssistantAccountId();
    }

    public static String getAssistantAccountKey() {
        return AccountUtils.getAssistantAccountId();
    }

    public static String getTeamHid() {
        return AccountUtils.getTeamHid();
    }

    public static String teamAccountId() {
        return AccountUtils.getTeamHid();
    }

    public static String getTeamAccountId() {
        return AccountUtils.getTeamHid();
    }

    public static String feedbackAccountId() {
        return AccountUtils.getSupportAccountId();
    }

    public static String getSupportAccountKey() {
        return AccountUtils.getSupportAccountId();
    }

    public static String officialAccountId() {
        return AccountUtils.getOfficialUid();
    }

    public static String getOfficialAccountId() {
        return AccountUtils.getOfficialUid();
    }

    public static String getOfficialAccountKey() {
        return AccountUtils.getOfficialUid();
    }

    public static String newsAccountId() {
        return AccountUtils.getNewsAccountId();
    }

    public static String getTestAccountId() {
        return AccountUtils.getTestAccountId();
    }

    public static String getRedPacketAccountId() {
        return AccountUtils.getRedPacketAccountId();
    }

    public static String getHiddenContactHid() {
        return AccountUtils.getHiddenContactHid();
    }

    public static String getChatRoomEntranceId() {
        return AccountUtils.getChatRoomEntranceId();
    }

    /**
     * The six own accounts that the contact picker leaves out, in the order it removes them.
     */
    public static String sectionKey1() {
        return AccountUtils.getSystemAccountId();
    }

    public static String sectionKey2() {
        return AccountUtils.getServiceHid();
    }

    public static String sectionKey3() {
        return AccountUtils.getOfficialUid();
    }

    public static String sectionKey4() {
        return AccountUtils.getAssistantAccountId();
    }

    public static String sectionKey5() {
        return AccountUtils.getSupportAccountId();
    }

    public static String sectionKey6() {
        return AccountUtils.getNoticeHid();
    }

    /**
     * One of the app's own accounts, shown under the official-account label.
     */
    public static boolean isPublicAccount(String account) {
        return AccountUtils.isOfficialAccount(account);
    }

    public static boolean isKeyContact(String account) {
        return AccountUtils.isOfficialAccount(account);
    }

    public static boolean isCallDisabled(String account) {
        return AccountUtils.isCallDisabled(account);
    }
}
