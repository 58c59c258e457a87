package ai.evroza.videochat;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Records the pid of a crashing process in a tag file, so that a later start
 * can tell whether the last crash happened in another process.
 */
public class CrashGuard {
    private static Integer cachedPid = null;

    /**
     * in synchronized block, read pid tag, current implementation based on pid
     */
    private static synchronized int loadPid() {
        // read the tag only once, then delete the file
        if (cachedPid == null) {
            // The file is deleted right after reading, so the cached value describes only the
            // previous run. The lock makes the background preload and any caller share one read.
            cachedPid = readPidTag();
            deletePidTag();
        }
        return cachedPid;
    }

    /**
     * call on app startup; the pid tag is loaded in a background thread
     */
    public static void install() {
        // install crash handler
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured first, so crashes still reach it after the pid is
        // written.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // pre-load from previous file
                loadPid();
            }
        });
    }

    /**
     * check if the previous crash was recorded by another process
     */
    public static boolean isCrashedByOtherProcess() {
        // This blocks on the lock if the preload is still reading. A value below zero means no
        // tag: the file is absent, empty or unparsable, or reset() was called.
        int the_pid = loadPid();
        if (the_pid < 0) {
            return false;
        } else {
            int myPid = android.os.Process.myPid();
            return the_pid != myPid;
        }
    }

    /**
     * set the in-memory cache to -1, meaning no crash tag
     */
    public static synchronized void reset() {
        // Since the cache is no longer null, a later loadPid will not read the file either.
        cachedPid = -1;
    }

    /**
     * crash-safe pid writer
     */
    private static boolean writePidTag() {
        final int my_pid = android.os.Process.myPid();
        final File cacheDir = AppContext.getAppContext().getFilesDir();
        final File file = new File(cacheDir, "crash_tag");
        FileOutputStream fos_ = null;
        OutputStreamWriter osw_ = null;
        BufferedWriter bw_ = null;
        try {
            // Overwrites any earlier tag. The file holds only the pid as decimal text.
            fos_ = new FileOutputStream(file);
            osw_ = new OutputStreamWriter(fos_);
            bw_ = new BufferedWriter(osw_);
            bw_.write(String.valueOf(my_pid));
            bw_.flush();
            return true;
        } catch (final Throwable t_) {
            t_.printStackTrace();
            return false;
        } finally {
            AppContext.closeQuietly(fos_);
            AppContext.closeQuietly(osw_);
            AppContext.closeQuietly(bw_);
        }
    }

    /**
     * crash-safe pid reader
     */
    private static int readPidTag() {
        final File cacheDir = AppContext.getAppContext().getFilesDir();
        if (cacheDir == null || !cacheDir.exists()) {
            return -1;
        }
        final File file = new File(cacheDir, "crash_tag");
        if (file == null || !file.exists()) {
            return -1;
        }
        FileInputStream fis_ = null;
        InputStreamReader isr_ = null;
        BufferedReader br_ = null;
        try {
            fis_ = new FileInputStream(file);
            isr_ = new InputStreamReader(fis_);
            br_ = new BufferedReader(isr_);
            final String line = br_.readLine();
            if (!TextUtils.isEmpty(line)) {
                // Text that is not a decimal number throws, and the catch turns that into -1.
                return Integer.parseInt(line, 10);
            } else {
                return -1;
            }
        } catch (final Throwable t_) {
            t_.printStackTrace();
            return -1;
        } finally {
            AppContext.closeQuietly(fis_);
            AppContext.closeQuietly(isr_);
            AppContext.closeQuietly(br_);
        }
    }

    /**
     * crash-safe file delete, delete the pid tag file
     */
    private static void deletePidTag() {
        final File cacheDir = AppContext.getAppContext().getFilesDir();
        if (cacheDir == null || !cacheDir.exists()) {
            return;
        }
        File file = new File(cacheDir, "crash_tag");
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        }
    }

    private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // record the pid of the crashing process
                writePidTag();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    };

    private static Thread.UncaughtExceptionHandler previousHandler = null;
}
