/*
 * Sends info messages, optionally with a throwable, to the Android log only while
 * DebugConfig.enabled is true.
 */
package ai.evroza.videochat;

import android.util.Log;

public class EvrozaLog {
	public static void logInfo(String s) {
		if (DebugConfig.enabled)
			Log.i("SS[EVROZA]", s);
	}

	public static void logInfoWithError(String s, Throwable e) {
		if (DebugConfig.enabled)
			Log.i("SS[EVROZA]", s, e);
	}
}
