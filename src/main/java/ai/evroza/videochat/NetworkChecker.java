package ai.evroza.videochat;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * NetworkMonitor under the name most callers use.
 */
public class NetworkChecker extends NetworkMonitor {

    /** Starts watching connectivity; the application calls this once at start. */
    public static void init(Context context) {
        NetworkMonitor.init(context);
    }

    public static NetworkInfo getActiveNetworkInfo() {
        return getNetworkInfo();
    }
}
