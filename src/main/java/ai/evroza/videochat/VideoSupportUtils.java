/*
 * Decides whether video calling can run here, based on the OS level and the codec named in the
 * session's call options. It also keeps a per-app-version force-open flag in the video settings
 * store. The checks return int codes in which 0 means supported.
 */
package ai.evroza.videochat;

import android.os.Build;
import android.text.TextUtils;

public class VideoSupportUtils {

    private static final int UNSUPPORTED_REASON_NONE = 0;
    private static final int UNSUPPORTED_REASON_OS = 3;

    private static final int VIDEO_COMPAT_SUPPORTED = 0;
    private static final int VIDEO_COMPAT_UNSUPPORTED = 1;

    private static final String VIDEO_CODEC_NOT_SUPPORTED = "video-not-supported";

    private static final String VIDEO_CONFIG = "video.video";

    public static boolean isSupported() {
        return getUnsupportedReason() == UNSUPPORTED_REASON_NONE;
    }

    /**
     * Only the OS level is checked: below Jelly Bean it returns 3, otherwise 0.
     */
    public static int getUnsupportedReason() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return UNSUPPORTED_REASON_OS;
        }
        return UNSUPPORTED_REASON_NONE;
    }

    /**
     * Returns 1 for a null reporter, an empty codec name or the "video-not-supported" marker, and
     * 0 otherwise.
     */
    public static int checkVideoCompat(SessionManager reporter) {
        if (reporter == null) {
            return VIDEO_COMPAT_UNSUPPORTED;
        }
        CallOptions deviceFlags = reporter.getCallOptions();
        if (TextUtils.isEmpty(deviceFlags.videoCodec) || VIDEO_CODEC_NOT_SUPPORTED.equals(deviceFlags.videoCodec)) {
            return VIDEO_COMPAT_UNSUPPORTED;
        }
        return VIDEO_COMPAT_SUPPORTED;
    }

    private static final String PREF_KEY_PROG_FORCE_OPEN_VIDEO = "key.prog.force_open_video";

    /**
     * The key joins the fixed prefix and the app version name with no separator, so a flag set
     * under one version reads as false after the version changes. If there is no settings store,
     * the call does nothing.
     */
    public static void setForceOpenVideo(boolean value) {
        Preferences p = ServiceLocator.getServiceSettings(VIDEO_CONFIG);
        if (p != null) {
            p.putBoolean(PREF_KEY_PROG_FORCE_OPEN_VIDEO + AppInfo.getVersionName(), value);
        }
    }

    /**
     * Defaults to false when the store is missing or the key is unset.
     */
    public static boolean isForceOpenVideo() {
        Preferences p = ServiceLocator.getServiceSettings(VIDEO_CONFIG);
        if (p != null) {
            return p.getBoolean(PREF_KEY_PROG_FORCE_OPEN_VIDEO + AppInfo.getVersionName(), false);
        }
        return false;
    }

    public static boolean hasEnoughResources() {
       if(BuildChecker.getDeviceClass() == 1) {
           return true;
       }

       final long mb = 1024 * 1024;
       long totalRam = BuildChecker.getTotalRam();
       return totalRam < mb;
    }
}
