package ai.evroza.videochat;

/**
 * PhoneNumberHelper under the name most callers use, with the account-kind checks: 802 and 803
 * numbers are groups (803 the multi-call rooms); the +809 accounts are told apart by AccountUtils.
 */
public class IdUtils extends PhoneNumberHelper {

    public static PhoneNumberParser getPhoneNumberParser() {
        return getPhoneNumberUtil();
    }

    /** Any hid form (padded or url-safe base64, or "+number") in the url-safe form. */
    public static String normalizeId(String id) {
        if (id != null && id.startsWith("+")) {
            return internationalNumberToHid(id);
        }
        return formatHid(id);
    }

    public static String toDisplayId(String hid) {
        long pid = parseHid(hid);
        return pid > 0 ? toInternationalNumber(pid) : "";
    }

    public static boolean isGroupHid(String hid) {
        return isNumber802Or803(hid);
    }

    public static boolean isGroup(String hid) {
        return isGroupHid(hid);
    }

    public static boolean isRoomHid(String hid) {
        return isNumber803(hid);
    }

    public static boolean isMultiCall(String hid) {
        return isNumber803(hid);
    }

    public static boolean isServiceHid(String hid) {
        return AccountUtils.isServiceAccount(hid);
    }

    public static boolean isServiceAccount(String hid) {
        return AccountUtils.isServiceAccount(hid);
    }

    public static boolean isSubscription(String hid) {
        return AccountUtils.isChannelThread(hid);
    }

    public static boolean isSystemAccount(String hid) {
        return AccountUtils.isSystemAccount(hid);
    }

    public static boolean isOfficialHid(String hid) {
        return AccountUtils.isOfficialAccount(hid);
    }

    public static boolean isOfficialAccount(String hid) {
        return AccountUtils.isOfficialAccount(hid);
    }

    public static boolean isBotHid(String hid) {
        return AccountUtils.isBotAccount(hid);
    }

    /** Mail-only peers have no phone number: their hid decodes to no valid number. */
    public static boolean isGlomail(String hid) {
        return hid != null && !hid.isEmpty() && parseHid(hid) <= 0;
    }

    public static VoipService getRemoteService() {
        return BaseDispatcher.getPushService();
    }

    public static boolean sendRemotePacket(String typeName, int cmd, int appId, String payload, byte[] extra) {
        VoipService service = getRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.sendMessage(typeName, cmd, appId, payload, extra);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("send remote packet failed", e);
            return false;
        }
    }
}
