// Stand-in for ExoPlayer 2 (not served; shrunk name): Util.getUserAgent.
package ai.evroza.videochat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class apx {

    private apx() {
    }

    /** The user agent: "app/version (Linux;Android release) ExoPlayerLib". */
    public static String a(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
