package ai.evroza.videochat;

/**
 * Each check delegates to IdUtils, except isStatus801, which compares a status code rather than an
 * id.
 */
public class ContactTypeChecks
{

    public static boolean isTypeOne(String userNumId) {

        return IdUtils.isNumber802Or803(userNumId);
    }

    /**
     * The same test by country code: the +802 and +803 number ranges.
     */
    public static boolean isTypeOne(int countryCode) {
        return countryCode == 802 || countryCode == 803;
    }

    public static boolean isTypeTwo(String userNumId) {

        return IdUtils.isNumber803(userNumId);
    }

    public static boolean isTypeOneOrTwo(String userNumId) {

        return isTypeOne(userNumId) || isTypeTwo(userNumId);
    }

    public static boolean isTypeThree(String userNumId) {
        return IdUtils.isNumber801(userNumId);
    }

    /**
     * Groups and chat rooms (+802/+803): their cached entry drops the group description once the
     * user has left.
     */
    public static boolean shouldResetOnQuit(String userNumId) {
        return isTypeOne(userNumId);
    }

    public static boolean isStatus801(int status) {
        return status == 801;
    }
}
