/*
 * Reads PackageInfo.firstInstallTime and lastUpdateTime through Field objects looked up once,
 * returning -1 for a null PackageInfo. When a field is missing or the read fails, both methods
 * fall back to the last-modified time of the package's source file, so on that path the two return
 * the same value.
 */
package ai.evroza.videochat;

import android.content.pm.PackageInfo;

import java.io.File;
import java.lang.reflect.Field;

public class PackageTimes {

    private static Field firstInstallTimeField;
    private static Field lastUpdateTimeField;

    static {
        firstInstallTimeField = ClassLoaderUtil.findField(PackageInfo.class, "firstInstallTime");
        lastUpdateTimeField = ClassLoaderUtil.findField(PackageInfo.class, "lastUpdateTime");
    }

    public static long getFirstInstallTime(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return -1;
        }

        if (firstInstallTimeField != null) {
            try {
                // The cast unboxes a Long; any exception here drops to the file fallback below.
                return (Long)firstInstallTimeField.get(packageInfo);
            } catch (Exception e) {

            }
        }

        // File.lastModified returns 0 when the file does not exist.
        return new File(packageInfo.applicationInfo.sourceDir).lastModified();
    }


    public static long getLastUpdateTime(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return -1;
        }

        if (lastUpdateTimeField != null) {
            try {
                return (Long)lastUpdateTimeField.get(packageInfo);
            } catch (Exception e) {

            }
        }

        return new File(packageInfo.applicationInfo.sourceDir).lastModified();
    }
}
