package ai.evroza.videochat;

import android.os.Build;

/**
 * DeviceInfo under the name some callers use, with their own names for the same checks.
 */
public class BuildChecker extends DeviceInfo {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastLollipop() {
        return isLollipopOrLater();
    }

    public static boolean isAtLeastMarshmallow() {
        return isMarshmallowOrLater();
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isOreoOrLater() {
        return isAtLeastOreo();
    }

    public static boolean isOreoDevice() {
        return isAtLeastOreo();
    }

    public static boolean isLowEndDevice() {
        return getPerformanceLevel() == 1;
    }

    public static boolean isHighPerformance() {
        return isLowEndDevice();
    }

    /** 1 for a high-end device, else 0. */
    public static int getDeviceClass() {
        return getPerformanceLevel() == 3 ? 1 : 0;
    }

    public static long getTotalRam() {
        return getTotalMemory();
    }

    public static boolean isLargeLayout() {
        return isLargeScreen();
    }

    public static String getCountry() {
        return getRegion();
    }

    public static String getDeviceCountryCode() {
        return getRegion();
    }

    public static boolean isFrontFlipDevice() {
        return isRotationReversed();
    }

    public static boolean needsInCallMode() {
        return false;
    }

    public static boolean supportsSpeakerSwitch() {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean canPlayMedia() {
        return true;
    }

    public static boolean isPlayStoreRestricted() {
        return false;
    }
}
