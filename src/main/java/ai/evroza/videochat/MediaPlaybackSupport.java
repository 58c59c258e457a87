package ai.evroza.videochat;

import android.os.Build;

/**
 * Whether this device can play audio and video files in the in-app player.
 */
public final class MediaPlaybackSupport {
    private MediaPlaybackSupport() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
