package ai.evroza.videochat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio mode forced from the debug menu, kept across restarts: 0 follows the device
 * configuration, 1 is the AudioTrack mode, 2 the OpenSL mode.
 */
public class AudioModeConfig {
    private static final String PREFS = "audio_mode_config";
    private static final String KEY_MODE = "mode";

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getMode() {
        return prefs().getInt(KEY_MODE, 0);
    }

    public static void setMode(int mode) {
        prefs().edit().putInt(KEY_MODE, mode).apply();
    }
}
