/*
 * Builds app directories under external storage, the app's internal cache and its external cache,
 * creating each through AppContext.ensureDir before returning it. The external root is fixed once
 * at class load. appDir, the app-named folder beneath that root, is created lazily on first use.
 */
package ai.evroza.videochat;

import android.os.Environment;

import java.io.File;

public class StorageDirs {
   private static final File externalDir;
    private static File appDir;

    static {
        File external = Environment.getExternalStorageDirectory();

        String emu = System.getenv("EMULATED_STORAGE_TARGET");
        if (emu == null || emu.length() == 0) {
            emu = "/storage/emulated";
        }

        String path = external == null ? null : external.getPath();
        // When the reported path lies under the emulated-storage root, the EXTERNAL_STORAGE
        // environment value is used instead. For example, "/storage/emulated/0" starts with the
        // default "/storage/emulated" and is replaced.
        if (path != null && path.startsWith(emu)) {
            external = new File(System.getenv("EXTERNAL_STORAGE"));
        }

        externalDir = external;
    }

    private static File buildDir(String prefix, String name, boolean sub, boolean proc) {
        if(appDir == null) {
            appDir = new File(externalDir, AppContext.getAppName());
        }

        // The layout is appDir/prefix, then the trimmed name if non-blank, then the short process
        // name when proc is set. For example, getImageDir gives <external>/<app>/evroza_images.
        File dir = new File(appDir, prefix);
        if(name != null) {
            name = name.trim();
            if(name.length() > 0) {
                dir = new File(dir, name);
            }
        }

        if(proc) {
            dir = new File(dir, ProcessUtils.getShortProcessName());
        }

        AppContext.ensureDir(dir.getPath());
        return dir;
    }

    public static File getAppDir() {
        if(appDir == null) {
            appDir = new File(externalDir, AppContext.getAppName());
        }

        return appDir;
    }

    public static File getCacheDir2(String prefix) {
        File dir = new File(AppContext.getContext().getCacheDir(), prefix);
        // Each process gets its own subfolder; for example, getLogDir gives <cache dir>/log/<short
        // process name>.
        File dir2 = new File(dir, ProcessUtils.getShortProcessName());
        AppContext.ensureDir(dir2.getPath());
        return dir2;
    }

    public static File getExternalCacheDir2(String prefix) {
        File dir = new File(AppContext.getContext().getExternalCacheDir(), prefix);
        File dir2 = new File(dir, ProcessUtils.getShortProcessName());
        AppContext.ensureDir(dir2.getPath());
        return dir2;
    }

    public static File getLogDir() {
        return getCacheDir2("log");
    }

    public static File getWallpaperDir() {
        return buildDir("wallpaper", null, false, false);
    }

    public static File getFileDir() {
        return buildDir("file", null, false, false);
    }

    public static File getFilesDir2() {
        return AppContext.getContext().getFilesDir();
    }

    public static File getImageDir() {
        return buildDir("evroza_images", null, false, false);
    }

    public static File getVideoDir() {
        return buildDir("evroza_videos", null, false, false);
    }
}
