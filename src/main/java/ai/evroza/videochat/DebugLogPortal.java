/*
 * Collects and forwards diagnostic data. It packs the current or previous file log into a gzip
 * archive, then either uploads it or parks it in a private "debug" directory. It also relays app,
 * page, session, call, message, relation and crash events to the AliveTracker stored in
 * KeyValueStore, looking it up on every call and doing nothing when none is stored. On devices
 * from two manufacturers it chains a default uncaught-exception handler that archives a log when
 * the framework raises RemoteServiceException. The constructor sets the static instance, so the
 * handler always uses the portal created last.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Build;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.LoginEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

public class DebugLogPortal extends CallReporterStub {
    /**
     * Set by the constructor and read by the static handler; while it is null the handler only
     * delegates.
     */
    static DebugLogPortal instance;
    /**
     * Handler that was installed before ours. Every crash is passed on to it so normal crash
     * handling still happens after our logging.
     */
    static Thread.UncaughtExceptionHandler previousHandler;
    static final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        Random random = new Random();

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (e != null && e.getClass().getName().equals("android.app.RemoteServiceException")) {
                FileLogger.errorWithThrowable("ERROR! ERROR! system framework want to kill me", e);
                // Random.nextInt can be negative, but Java's remainder is still 0 for about one
                // crash in three, limiting how often a log is written. With delete false the
                // archive goes to the debug directory rather than the network.
                if (random.nextInt() % 3 == 0 && instance != null) {
                    instance.uploadDebugLog("notification", true, false);
                }
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    };
    final Context context;

    public DebugLogPortal(Context context) {
        instance = this;
        this.context = context;

        boolean enableHook = false;

        {
            // The hook is enabled for only two manufacturer names, compared without regard to
            // case.
            String m = Build.MANUFACTURER;
            if (m.equalsIgnoreCase("Micromax")) {
                enableHook = true;
            } else if (m.equalsIgnoreCase("LENOVO")) {
                enableHook = true;
            }

            // Comparing with our own handler stops a second portal from saving uncaughtHandler as
            // previousHandler, which would make the handler call itself forever.
            if (enableHook && Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
                previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
            }
        }

        // In debug builds, ten seconds after construction, a separate thread archives the previous
        // session's log. Because delete is false, that archive is moved to the debug directory and
        // not sent.
        if (DalvenoApplication.debugEnabled) {
            ThreadDispatcher.postToInternalDelayed(new Runnable() {
                @Override
                public void run() {
                    Runnable command = new Runnable() {
                        @Override
                        public void run() {
                            FileLogger.info("force debug mode: send previous debug log");
                            uploadDebugLog("debug", false, false);
                        }
                    };
                    new PriorityThread(command).start();
                }
            }, 10000);
        }
    }

    @Override
    public void onLog(int type, String line) {
        FileLogger.error(line);
    }

    @Override
    public void onUpload(String stage) {
        // Takes the full path: refresh the tracker records, capture the current log and attempt
        // the upload.
        uploadDebugLog(stage, true, true);
    }

    /**
     * Writes the log to a gzip file in the cache directory, then either uploads it or renames it
     * into the private debug directory. current selects the current log and first asks the tracker
     * to analyze and dump its records. A false delete flag, no connection or no logged-in user
     * each move the file to the debug directory without any network call.
     */
    void uploadDebugLog(String stage, boolean current, boolean delete) {
        FileLogger.debug("prepare to send evbenex svc log ... current: " + current);
        AliveTracker tracker;
        if (current) {
            try {
                tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
                if (tracker != null) {
                    tracker.analyzeAndReport(false, true);
                    tracker.dumpRecords();
                }
            } catch (Throwable t) {
                // do nothing
            }
        }

        // For stage "upload" and version code 57 the name is
        // urgent.debug.upload.<formatNow>.v57.log.gz. The same name is used in both directories,
        // so a rename keeps it unchanged.
        String filename = "urgent.debug." + stage + "." + TimeUtils.formatNow() + ".v" + PackageHelper.getVersionCode() + ".log.gz";
        File ant = new File(context.getCacheDir(), filename);
        File file = new File(context.getDir("debug", Context.MODE_PRIVATE), filename);
        FileOutputStream out = null;
        GZIPOutputStream stream = null;
        try {
            // The archive is written to the cache copy first, so a partial archive never appears
            // in the debug directory.
            out = new FileOutputStream(ant);
            stream = new GZIPOutputStream(out);
            FileLogger.writeFileLog(current, stream);
            stream.flush();
        } catch (FileNotFoundException ex) {
            // On any write failure the partial cache file is deleted and nothing is kept.
            ant.delete();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            ant.delete();
            return;
        } finally {
            // Closing the gzip stream writes its trailer and also closes out, so closing out
            // afterwards has nothing left to do.
            AppContext.closeQuietly(stream);
            AppContext.closeQuietly(out);
        }

        // A missing or empty archive ends the method silently, and an empty file stays in the
        // cache directory.
        if (ant.exists() && ant.length() > 0) {
            FileLogger.info("copy log success. now send to server");
        } else {
            return;
        }

        // upload to server
        PushSessionManager session = (PushSessionManager) ServiceLocator.getConnection();
        if (session == null) {
            ant.renameTo(file);
            return;
        }
        if (!delete) {
            ant.renameTo(file);
            return;
        }

        LoginEntry login = session.getLoginEntry();
        if (login == null || !login.isLoggedIn()) {
            ant.renameTo(file);
            return;
        }
        // The token joins authTs with the last four decimal digits of pid, e.g. pid 1234567 gives
        // 4567.
        String token = login != null ? login.authTs + "_" + (login.pid % 10000) : "unknown";
        String url = HostConfig.getStatUrl("https://logs.example/") + "index.php?pkg=ai.evroza.videochat&tk=" + token;
        LinkedList<File> files = new LinkedList<File>();
        files.add(ant);

        LogUploader uploader = new LogUploader(url, files);
        boolean success = false;
        try {
            // A successful upload returns and leaves the archive in the cache directory. A false
            // result or an exception reaches the finally block, which moves the archive to the
            // debug directory as pending.
            success = uploader.upload();
            if (success) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!success) {
                FileLogger.error("upload debug log failed, move file to pending queue");
                ant.renameTo(file);
            }
        }
    }

    @Override
    public boolean analyzeAndReport(boolean alive, boolean discovery) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                return tracker.analyzeAndReport(alive, discovery);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
        return false;
    }

    @Override
    public void onAppStart() {
        // Counting and the heartbeat sit in separate try blocks, so a tracker failure does not
        // stop the heartbeat.
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.countAppStart();
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
        try {
            FileLogger.info("send extra pulse on push when app start");
            PushManager.getInstance().sendHeartbeat();
        } catch (Exception e) {
            FileLogger.infoWithThrowable("send extra pulse on app start failed", e);
        }
    }

    @Override
    public void onAppPause() {
        // Mirrors onAppStart, but counts a pause instead of a start.
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.countAppPause();
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
        try {
            FileLogger.info("send extra pulse on push when app pause");
            PushManager.getInstance().sendHeartbeat();
        } catch (Exception e) {
            FileLogger.infoWithThrowable("send extra pulse on app pause failed", e);
        }
    }

    @Override
    public void onUserPage(String name, long enter, long exit) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.saveUserPage(name, enter, exit);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }

    @Override
    public void onUserSession(long start, long end, int count) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.saveUserSession(start, end, count);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }

    @Override
    public void onUserPageSession(long start, long end, int count) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.saveUserPageSession(start, end, count);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }

    @Override
    public void onCallSession(long start, long end, long peerId, int currentState, long link, long incoming, int unread, long age, int type, int lastMinute, String pair) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.saveCallSession(start, end, peerId, currentState, link, incoming, unread, age, type, lastMinute, pair);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }

    @Override
    public void onMessageCount(int delta) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.countMessage(delta);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }

    @Override
    public void onRelations(int total, int added, int removed) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.saveRelations(total, added, removed);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }

    @Override
    public void onCrashCount(int delta) {
        try {
            AliveTracker tracker = (AliveTracker) KeyValueStore.getInstance().get("dalveno.alive_tracker");
            if (tracker != null) {
                tracker.countCrash(delta);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("analyze failed", t);
        }
    }
}
