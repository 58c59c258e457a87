package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * What the app needs to know about the device: API level checks, vendor quirks, SIM and memory.
 */
public class DeviceInfo {

    private static final int SDK = Build.VERSION.SDK_INT;
    private static String description;

    /** Whether the X5 web core, which previews documents, is loaded; it is not part of this build. */
    public boolean isX5Ready() {
        return false;
    }

    public static void ensureLoaded() {
        getDescription();
    }

    public static String getDescription() {
        if (description == null) {
            description = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
                + Build.VERSION.RELEASE + " API " + SDK;
        }
        return description;
    }

    public static String getInfo() {
        return "device: " + getDescription() + "\nbuild: " + Build.FINGERPRINT + "\ncpu: " + getCpuCoreCount()
            + " cores, memory: " + getTotalMemory() + " KB";
    }

    public static String getDeviceInfo() {
        return getInfo();
    }

    public static boolean isHoneycombOrLater() {
        return SDK >= 11;
    }

    public static boolean isJellyBeanOrLater() {
        return SDK >= 16;
    }

    public static boolean isLollipopOrLater() {
        return SDK >= 21;
    }

    public static boolean isMarshmallowOrLater() {
        return SDK >= 23;
    }

    public static boolean supportsRuntimePermissions() {
        return SDK >= 23;
    }

    public static boolean needsRuntimePermission() {
        return supportsRuntimePermissions();
    }

    public static boolean hasRuntimePermissions() {
        return supportsRuntimePermissions();
    }

    public static boolean isPermissionCheckRequired() {
        return supportsRuntimePermissions();
    }

    public static boolean usesNotificationChannels() {
        return SDK >= 26;
    }

    public static boolean useNotificationChannel() {
        return usesNotificationChannels();
    }

    public static boolean supportsNotificationChannels() {
        return usesNotificationChannels();
    }

    public static boolean supportsTranslucentStatus() {
        return SDK >= 19;
    }

    public static boolean hasTranslucentStatusBar() {
        return supportsTranslucentStatus();
    }

    public static boolean isTransparentSupported() {
        return supportsTranslucentStatus();
    }

    public static boolean isStatusBarSupported() {
        return supportsTranslucentStatus();
    }

    public static boolean supportsStatusBarColor() {
        return SDK >= 21;
    }

    public static boolean supportsLightStatusBar() {
        return SDK >= 23;
    }

    public static boolean shouldClearWindowBackground() {
        return SDK >= 21;
    }

    public static boolean supportsViewTranslation() {
        return SDK >= 11;
    }

    public static boolean supportsRenderScriptBlur() {
        return SDK >= 17;
    }

    public static boolean supportsAlertRows() {
        return SDK >= 21;
    }

    public static boolean showsLargeIcon() {
        return SDK < 24;
    }

    public static boolean isDocumentProviderSupported() {
        return SDK >= 19;
    }

    public static boolean usesSystemLineSeparator() {
        return SDK >= 19;
    }

    public static boolean hasLineSeparatorApi() {
        return SDK >= 19;
    }

    public static boolean isRunningTasksRestricted() {
        return SDK >= 21;
    }

    public static boolean canReadActivityThread() {
        return SDK < 28;
    }

    public static boolean isLegacyDevice() {
        return SDK < 16;
    }

    public static boolean needsPixelFormat() {
        return SDK < 14;
    }

    public static boolean shouldUseRingtoneMode() {
        return isXiaomi();
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean useSecondCalendar() {
        return isXiaomi();
    }

    public static boolean isAudioEffectBlocked() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return m.contains("meizu");
    }

    public static boolean isVerified() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return m.equals("samsung") || m.equals("google") || m.equals("huawei") || m.equals("xiaomi");
    }

    public static boolean isRestricted() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return m.equals("vivo") || m.equals("oppo");
    }

    public static boolean isRotationReversed() {
        return "Nexus 5X".equals(Build.MODEL);
    }

    public static boolean shouldHideBottomBar() {
        return false;
    }

    public static boolean hasNotch() {
        return SDK >= 28 && getContext().getResources().getIdentifier("notch_height", "dimen", "android") > 0;
    }

    public static boolean isLargeScreen() {
        int size = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getCpuCoreCount() {
        return DebugFlags.cpuCount;
    }

    /** Total memory in KB. */
    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem / 1024;
    }

    /** 1 on a slow device (single core or under 1 GB), 2 on a normal one, 3 on a fast one. */
    public static int getPerformanceLevel() {
        long mem = getTotalMemory();
        if (getCpuCoreCount() <= 1 || mem < 1024 * 1024) {
            return 1;
        }
        return getCpuCoreCount() >= 8 && mem >= 4L * 1024 * 1024 ? 3 : 2;
    }

    /** Build time in units of 1000 seconds. */
    public static long getBuildAge() {
        return Build.TIME / 1000000L;
    }

    private static Context getContext() {
        return AppContext.getContext();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber() {
        try {
            TelephonyManager tm = telephony();
            return tm == null ? null : tm.getLine1Number();
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei() {
        try {
            TelephonyManager tm = telephony();
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi() {
        try {
            TelephonyManager tm = telephony();
            String id = tm == null ? null : tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getSimCountry() {
        try {
            TelephonyManager tm = telephony();
            String c = tm == null ? null : tm.getSimCountryIso();
            return c == null ? "" : c.toUpperCase(Locale.US);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getSimCountryCode() {
        return getSimCountry();
    }

    /** The SIM's country, else the network's, else the locale's. */
    public static String getRegion() {
        String region = getSimCountry();
        if (TextUtils.isEmpty(region)) {
            try {
                TelephonyManager tm = telephony();
                region = tm == null ? null : tm.getNetworkCountryIso();
            } catch (Throwable ignored) {
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region == null ? "" : region.toUpperCase(Locale.US);
    }

    public static String getSimInfo() {
        try {
            TelephonyManager tm = telephony();
            if (tm == null) {
                return "";
            }
            return tm.getSimOperator() + "|" + tm.getSimOperatorName() + "|" + getSimCountry() + "|" + getImsi();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getPhoneInfo() {
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + getImei();
    }
}
