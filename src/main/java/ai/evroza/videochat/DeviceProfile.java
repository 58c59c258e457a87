package ai.evroza.videochat;

import android.os.Build;

/** Stand-in for per-device media capability tables: judges by the platform level only. */
public class DeviceProfile {
    public static boolean isPlaybackCapable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isExtendedPlaybackCapable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
