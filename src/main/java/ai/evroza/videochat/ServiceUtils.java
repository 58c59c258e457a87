/*
 * Starts an Android service but catches any Throwable from the start call, logs it, and returns
 * false instead of letting the app crash.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;

public class ServiceUtils {

    /**
     * 包一层，start service 有可能会报错，不能让app崩溃
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            context.startService(intent);
            return true;
        } catch (Throwable e) {
            Logger.infoWithThrowable("start service failed! Is oreoDevices : " + BuildChecker.isOreoDevice(), e);
        }
        // Reached only when startService threw, so callers must check this result.
        return false;
    }
}
