/*
 * Records how long each process run and each network connection lasted, plus daily usage counters,
 * in a key-value store, and once a day turns yesterday's history into a JSON report that is
 * uploaded. The constructor starts a background task. That task closes out the previous run in
 * trackAlive, registers for broadcast and network events, then sets ready and wakes any waiters.
 * Most public and event methods block in waitUntilReady until that point. Run and network spans
 * live in 200-slot ring buffers, each addressed by a key suffix and a NEXT_ID counter. The analyze
 * methods walk those rings from newest to oldest and clip each span to the local-midnight bounds
 * of the day being analyzed. analyzeAndReport caches the built report per day and uploads it once
 * a randomized time of day has passed, sometimes followed by a gzipped log file.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.PushStatEntry;
import com.dalveno.svc.AliveRecord;
import com.dalveno.svc.NetworkRecord;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AliveTracker {
    /**
     * Size of each ring buffer of history records. Slot ids wrap modulo this value, so slot 199 is
     * followed by slot 0, and the oldest record is overwritten once 200 have been written.
     */
    static final int ALIVE_DURATION_HISTORY_RECORDS_COUNT = 200;

    final Context context;
    /**
     * Fetched lazily. Many methods check for null and fetch it themselves, because they can run
     * before the constructor's background task has assigned it.
     */
    Preferences store;

    /**
     * Monitor for the startup handshake: the background task calls notifyAll on it after setting
     * ready, and waitUntilReady waits on it.
     */
    final Object lock = new Object();
    /**
     * Set to true once the startup task has registered its listeners, even if trackAlive threw. It
     * is never reset.
     */
    boolean ready = false;
    /**
     * Drives the sampling decisions: a 20-in-1000 draw in buildAnalysis and a 100-in-1000 draw in
     * uploadReport.
     */
    final Random random = new Random();

    /**
     * Milliseconds after local midnight before which a non-forced report is held back. It is
     * static, so constructing another tracker redraws it for every instance.
     */
    static long reportTimeMillis;

    /**
     * A shutdown broadcast records the restart state. Every other registered action (time tick,
     * screen on or off, connectivity, keep alive) only refreshes the current run's alive record
     * through onTick. Any exception is logged here so it never propagates into broadcast dispatch.
     */
    Broadcasts.BroadcastListener eventListener = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent event) {
            String action = event.getAction();
            try {
                if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    onShutdown();
                } else {
                    onTick();
                }
            } catch (Throwable error) {
                Logger.errorWithThrowable("error processing event", error);
            }
        }
    };

    /**
     * A null NetworkInfo is dropped here because recordNetwork dereferences it without a check.
     */
    NetworkChecker.NetworkListener networkListener = new NetworkChecker.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkInfo networkInfo) {
            if (networkInfo != null) {
                AliveTracker.this.onNetworkChanged(networkInfo);
            }
        }
    };

    public AliveTracker(Context context) {
        this.context = context;
        // initial random report time
        Random r = new Random();
        // 15 hours is 54,000,000 ms, and nextInt adds 0 to 10,799,999 ms. The report time
        // therefore falls between 15:00 and just before 18:00 local time; 16:30 would be
        // 59,400,000.
        reportTimeMillis = (1000 * 3600 * 15) + r.nextInt(1000 * 3600 * 3);

        // trackAlive runs off the calling thread, so the constructor returns at once. The
        // registrations sit in the finally block, so events are wired up and ready is set even
        // when trackAlive throws.
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    if (store == null) {
                        store = StorageFactory.getAliveTrackerStorage();
                    }
                    trackAlive();
                } catch (Throwable error) {
                    Logger.errorWithThrowable("error tracking alive", error);
                } finally {
                    NetworkChecker.addListener(networkListener);

                    Broadcasts.register(eventListener, Intent.ACTION_TIME_TICK);
                    Broadcasts.register(eventListener, Intent.ACTION_SHUTDOWN);
                    Broadcasts.register(eventListener, Intent.ACTION_SCREEN_OFF);
                    Broadcasts.register(eventListener, Intent.ACTION_SCREEN_ON);
                    Broadcasts.register(eventListener, ConnectivityManager.CONNECTIVITY_ACTION);
                    Broadcasts.register(eventListener, "dalveno.actions.ACTION_KEEP_ALIVE");

                    // ready is set only after every listener is registered, so callers released by
                    // waitUntilReady see a fully started tracker.
                    ready = true;
                }
                // Wakes every thread blocked in waitUntilReady instead of leaving it to its 300 ms
                // poll.
                synchronized (lock) {
                    lock.notifyAll();
                }

                // Delays the health log by three seconds. The log only reads stored analysis and
                // has no effect on readiness.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Logger.info("is push available - yesterday: " + AliveTracker.this.isYesterdayHealthy() +
                        ", today: " + AliveTracker.this.isTodayHealthy());
            }
        }).start();
    }

    /**
     * Blocks until the startup task has finished. Called on the UI thread before readiness, it
     * logs a warning with a stack trace but still waits. The 300 ms timed wait inside a loop means
     * a missed notify costs at most one extra poll, and interrupts are swallowed so the loop keeps
     * waiting.
     */
    void waitUntilReady() {
        if (!ready && ThreadUtils.isUiThread()) {
            Logger.infoWithThrowable("ERROR! ERROR! this could not be executed on ui thread, or program would be dead locked.", new Throwable());
        }
        synchronized (lock) {
            while (!ready) {
                try {
                    lock.wait(300);
                } catch (InterruptedException error) {
                    //ignore
                }
            }
        }
    }

    /**
     * Closes out the previous process run and starts recording the current one. The fixed keys
     * hold the previous run's startup and last-alive times as elapsedRealtime values (ms since
     * boot). They are turned into wall-clock times by adding the offset currentTime minus uptime,
     * then stored as an AliveRecord in the ring. The fixed keys are then reset for the current
     * run, and any network span the previous run left open is closed the same way.
     */
    void trackAlive() {
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        // gather previous information
        long aliveTime = SystemClock.elapsedRealtime();
        long currentTime = System.currentTimeMillis();

        AliveRecord record = new AliveRecord();

        record.systemRestart = store.get("dalveno.svc.alive_tracker.SYSTEM_RESTART", false);
        record.startupTime = store.get("dalveno.svc.alive_tracker.STARTUP_TIME", 0L);
        record.aliveTime = store.get("dalveno.svc.alive_tracker.ALIVE_TIME", 0L);
        record.lastUpdateTime = store.get("dalveno.svc.alive_tracker.LAST_UPDATE_TIME", 0L);
        record.versionCode = store.get("dalveno.svc.alive_tracker.LAST_VERSION_CODE", 0);
        record.processId = store.get("dalveno.svc.alive_tracker.PROCESS_ID", 0);

        // All five stored values at their zero fallbacks means this is the first run on this
        // install, so there is no previous run to append.
        boolean isFirstStartup = false;
        if (record.startupTime == 0 &&
                record.aliveTime == 0 &&
                record.lastUpdateTime == 0 &&
                record.versionCode == 0 &&
                record.processId == 0) {
            isFirstStartup = true;
            Logger.info("initial startup for installation, do not create alive record");
        }

        // After a shutdown, onShutdown stored the wall time of the shutdown and the uptime at that
        // moment, so restartTime minus the old aliveTime is the previous boot's start. Example:
        // stored startup uptime 1,000,000, uptime at shutdown 5,000,000, shutdown wall time W.
        // Then startupTime becomes W - 4,000,000 and aliveTime becomes exactly W. If the restart
        // time is missing, the current time is used.
        if (record.systemRestart) {
            long restartTime = store.get("dalveno.svc.alive_tracker.SYSTEM_RESTART_TIME", currentTime);
            record.startupTime = record.startupTime + restartTime - record.aliveTime;
            record.aliveTime = record.aliveTime + restartTime - record.aliveTime;
        } else {
            record.startupTime = record.startupTime + currentTime - aliveTime;
            record.aliveTime = record.aliveTime + currentTime - aliveTime;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        } catch (Throwable error) {
            // ignore
        }
        // Without package info the method returns before anything is stored. The previous run's
        // keys stay in place and are closed out again on the next start.
        if (packageInfo == null) {
            return;
        }

        // The previous run's last error is marked ignorable when the device restarted or when the
        // APK's last update time differs from the one stored for that run.
        boolean checkLastError = true;
        if (record.systemRestart) {
            checkLastError = false;
            Logger.info("system is restarted, ignore last error check");
        }
        if (checkLastError) {
            if (record.lastUpdateTime != PackageTimes.getLastUpdateTime(packageInfo)) {
                checkLastError = false;
                Logger.info("apk is updated, ignore last error check");
            }
        }

        boolean isDebugBuild = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        record.ignoreLastError = !checkLastError;

        // Appends to slot NEXT_ID and advances the counter modulo 200. Example: NEXT_ID 199 writes
        // slot 199 and sets NEXT_ID to 0.
        if (!isFirstStartup) {
            int nextId = store.get("dalveno.svc.alive_tracker.ALIVE_DURATION_NEXT_ID", 0);
            store.put("dalveno.svc.alive_tracker.ALIVE_DURATION-" + nextId,
                    record);
            store.put("dalveno.svc.alive_tracker.ALIVE_DURATION_NEXT_ID",
                    (nextId + 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT);
        }

        // now generate a new record
        store.remove("dalveno.svc.alive_tracker.SYSTEM_RESTART");
        // Removing the restart keys makes the next start take the same-boot branch unless
        // onShutdown runs again.
        store.remove("dalveno.svc.alive_tracker.SYSTEM_RESTART_TIME");

        // Stores the identity of the current run: its version code, pid, APK update time, and its
        // startup and alive uptimes, both set to now.
        store.put("dalveno.svc.alive_tracker.LAST_VERSION_CODE", AppInfo.getVersionCode());
        store.put("dalveno.svc.alive_tracker.PROCESS_ID", android.os.Process.myPid());
        store.put("dalveno.svc.alive_tracker.LAST_UPDATE_TIME",
                PackageTimes.getLastUpdateTime(packageInfo));
        store.put("dalveno.svc.alive_tracker.STARTUP_TIME", aliveTime);
        store.put("dalveno.svc.alive_tracker.ALIVE_TIME", aliveTime);
        // Commits the new run keys before saveAliveDuration writes the current run's record into
        // slot NEXT_ID. That slot is the one just advanced to, and the record in it is rewritten
        // on every tick until the next trackAlive moves past it.
        store.commit();
        saveAliveDuration();

        // save last network connect record
        long networkConnected = store.get("dalveno.svc.alive_tracker.NETWORK_CONNECTED_TIME", -1L);
        if (networkConnected != -1L) {
            NetworkRecord networkRecord = new NetworkRecord();
            networkRecord.connectedTime = networkConnected;
            networkRecord.disconnectedTime = record.aliveTime;
            networkRecord.accessPoint = store.get("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT", "");
            networkRecord.processId = record.processId;

            // On the first startup the span is not stored, matching the alive record above.
            if (!isFirstStartup) {
                int nextId = store.get("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID", 0);
                store.put("dalveno.svc.alive_tracker.NETWORK_DURATION-" + nextId,
                        networkRecord);
                store.put("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID",
                        (nextId + 1) % 200);
                Logger.info("previous is network connected: " +
                        networkRecord + ", next: " + nextId);
            }
        }

        // The open-span keys are cleared in every case, so the current run starts with no open
        // network span.
        store.remove("dalveno.svc.alive_tracker.NETWORK_CONNECTED_TIME");
        store.remove("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT");

        // if network is connected now, then set start time
        if (NetworkChecker.isConnected()) {
            NetworkInfo activeNetwork = NetworkChecker.getCachedNetworkInfo();
            Logger.info("Process is started with network connected: " + activeNetwork);
            recordNetwork(activeNetwork);
        }

        // Persists the network ring update, the new open span and the record written by
        // saveAliveDuration, since saveAliveDuration does not commit.
        store.commit();
    }

    /**
     * Runs on every registered broadcast other than shutdown, including the once-a-minute time
     * tick. This keeps the current run's recorded end time at most about a minute stale.
     */
    void onTick() {
        waitUntilReady();

        saveAliveDuration();
    }

    /**
     * Extends the current run's record to now. It writes ALIVE_TIME first, then rebuilds the
     * record from the fixed keys and stores it in slot NEXT_ID without advancing the counter.
     * Nothing is committed here.
     */
    void saveAliveDuration() {
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        // Written before the read at the record lines, so the record's alive time reflects this
        // call rather than the previous one.
        store.put("dalveno.svc.alive_tracker.ALIVE_TIME", SystemClock.elapsedRealtime());

        // gather previous information
        long aliveTime = SystemClock.elapsedRealtime();
        long currentTime = System.currentTimeMillis();

        int nextId = store.get("dalveno.svc.alive_tracker.ALIVE_DURATION_NEXT_ID", 0);

        AliveRecord record = new AliveRecord();

        record.systemRestart = false;
        record.startupTime = store.get("dalveno.svc.alive_tracker.STARTUP_TIME", 0L);
        record.aliveTime = store.get("dalveno.svc.alive_tracker.ALIVE_TIME", 0L);
        record.lastUpdateTime = store.get("dalveno.svc.alive_tracker.LAST_UPDATE_TIME", 0L);
        record.versionCode = store.get("dalveno.svc.alive_tracker.LAST_VERSION_CODE", 0);
        record.processId = store.get("dalveno.svc.alive_tracker.PROCESS_ID", 0);

        // Because ALIVE_TIME was just set to the current uptime, aliveTime comes out at about the
        // current wall time. Example: startup uptime 200,000 and uptime now 260,000 at wall time T
        // give startupTime T - 60,000 and aliveTime of about T.
        record.startupTime = record.startupTime + currentTime - aliveTime;
        record.aliveTime = record.aliveTime + currentTime - aliveTime;

        record.ignoreLastError = false;

        store.put("dalveno.svc.alive_tracker.ALIVE_DURATION-" + nextId,
                record);
    }

    /**
     * Called from the network listener with non-null info, once startup has completed.
     */
    void onNetworkChanged(NetworkInfo networkInfo) {
        waitUntilReady();
        recordNetwork(networkInfo);
    }

    /**
     * A state machine over two keys: NETWORK_CONNECTED_TIME (wall ms, -1 meaning no span is open)
     * and NETWORK_ACCESS_POINT. Disconnected to connected opens a span. Connected to connected on
     * a different key closes the old span into the ring and opens a new one. The same key keeps
     * the span open. Connected to disconnected closes the span. Disconnected to disconnected is
     * ignored. Nothing is committed here.
     */
    void recordNetwork(NetworkInfo networkInfo) {
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        String newAccessPoint = networkKey(networkInfo);
        // A connecting network counts as connected, so a span opens before the link is fully up.
        boolean currentNetworkConnected = networkInfo.isConnectedOrConnecting();
        long lastNetworkConnected = store.get("dalveno.svc.alive_tracker.NETWORK_CONNECTED_TIME", -1L);
        Logger.info("Net events - previous: " + (lastNetworkConnected != -1L) +
                " --> " + currentNetworkConnected +
                ", " + newAccessPoint);
        if (currentNetworkConnected) {
            // current = connect
            if (lastNetworkConnected != -1L) {
                // previous = connect --> con --> con
                String lastAccessPoint = store.get("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT",
                        "");
                // A changed access point closes the old span and opens a new one at the same
                // instant, so the two spans are contiguous.
                if (!newAccessPoint.equals(lastAccessPoint)) {
                    // add network record
                    NetworkRecord record = new NetworkRecord();
                    record.connectedTime = lastNetworkConnected;
                    record.disconnectedTime = System.currentTimeMillis();
                    record.accessPoint = store.get("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT", "");
                    record.processId = android.os.Process.myPid();

                    // Same ring scheme as the alive history, using its own
                    // NETWORK_DURATION_NEXT_ID counter.
                    int nextId = store.get("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID", 0);
                    store.put("dalveno.svc.alive_tracker.NETWORK_DURATION-" + nextId,
                            record);
                    store.put("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID",
                            (nextId + 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT);

                    // The new span starts now under the new access point key.
                    store.put("dalveno.svc.alive_tracker.NETWORK_CONNECTED_TIME",
                            System.currentTimeMillis());
                    store.put("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT",
                            newAccessPoint);

                    Logger.info("add network record: " + record + ", next: " + nextId);
                } else {
                    // Same network as before, so the original connect time is kept and the span
                    // simply continues.
                    Logger.info("network not changed: previous connect - " +
                            TimeZoneInfo.formatTimestamp(lastNetworkConnected));
                }
            } else {
                // dis --> con
                store.put("dalveno.svc.alive_tracker.NETWORK_CONNECTED_TIME",
                        System.currentTimeMillis());
                store.put("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT",
                        newAccessPoint);
            }
        } else {
            // current = disconnect
            if (lastNetworkConnected != -1L) {
                // previous = connect --> con --> dis
                // add network record
                NetworkRecord record = new NetworkRecord();
                record.connectedTime = lastNetworkConnected;
                record.disconnectedTime = System.currentTimeMillis();
                record.accessPoint = store.get("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT", "");
                record.processId = android.os.Process.myPid();

                int nextId = store.get("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID", 0);
                store.put("dalveno.svc.alive_tracker.NETWORK_DURATION-" + nextId,
                        record);
                store.put("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID",
                        (nextId + 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT);

                Logger.info("add network record: " + record + ", next: " + nextId);
            } else {
                // previous = disconnect: dis --> dis
                // ignored
                Logger.info("dis --> dis, ignored");
            }

            // Cleared in both disconnected branches, so the -1 fallback marks that no span is
            // open.
            store.remove("dalveno.svc.alive_tracker.NETWORK_CONNECTED_TIME");
            store.remove("dalveno.svc.alive_tracker.NETWORK_ACCESS_POINT");
        }
    }

    /**
     * Marks a pending restart so the next trackAlive uses the shutdown wall time as the time
     * offset. It commits immediately because the process may be killed right after.
     */
    void onShutdown() {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        store.put("dalveno.svc.alive_tracker.SYSTEM_RESTART", true);
        store.put("dalveno.svc.alive_tracker.ALIVE_TIME", SystemClock.elapsedRealtime());
        store.put("dalveno.svc.alive_tracker.SYSTEM_RESTART_TIME", System.currentTimeMillis());
        Logger.info("system is about to shutdown ...");

        store.commit();
    }

    /**
     * Writes the three ring histories to the log, newest first, and flushes the log to its file.
     * uploadReport calls this just before packaging the file log.
     */
    public void dumpRecords() {
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        dumpAliveRecords();
        Logger.info("");
        dumpNetworkRecords();
        Logger.info("");
        dumpPushRecords();
        Logger.flushToFile();
    }

    private void dumpAliveRecords() {
        int nextId = store.get("dalveno.svc.alive_tracker.ALIVE_DURATION_NEXT_ID", 0);
        long startTime = store.get("dalveno.svc.alive_tracker.STARTUP_TIME", 0L);
        // The current uptime and wall time give the current run's start as a wall time, printed as
        // month-day and time with milliseconds.
        final long nowFloat = SystemClock.elapsedRealtime();
        long nowTime = System.currentTimeMillis();
        final long proc_start = startTime + nowTime - nowFloat;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(proc_start);
        Logger.info("dump last alive record - Begin - Proc: " +
                String.format("%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal) +
                ", duration: " + (nowFloat - startTime) + " ms");
        // Walks slots from NEXT_ID - 1 backwards and wraps around. Example: NEXT_ID 5 visits 4, 3,
        // 2, 1, 0, 199, …, 5. The walk stops at the first empty slot.
        for (int i = 0; i < ALIVE_DURATION_HISTORY_RECORDS_COUNT; i++) {
            int day = (nextId + ALIVE_DURATION_HISTORY_RECORDS_COUNT - i - 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT;
            AliveRecord record = null;
            try {
                record = (AliveRecord) store.get("dalveno.svc.alive_tracker.ALIVE_DURATION-" + day,
                        (Externalizable) null);
            } catch (Exception e) {
                // An unreadable slot is deleted. The record stays null, so the walk ends here.
                store.remove("dalveno.svc.alive_tracker.ALIVE_DURATION-" + day);
            }
            if (record == null) {
                break;
            }
            // With the application debug flag set, the line goes through Logger.info; otherwise it
            // goes to the file log only.
            if (DalvenoApplication.debugEnabled) {
                Logger.info(i + ", " + record.toString());
            } else {
                Logger.fileOnly(i + ", " + record.toString());
            }
        }
        Logger.info("dump last alive record - END");
    }

    /**
     * Push statistics come from a separate settings store whose LAST_INDEX plays the role of
     * NEXT_ID. A missing store logs only the BEGIN and END lines. Unreadable entries are logged
     * but not removed here.
     */
    private void dumpPushRecords() {
        Logger.info("dump push connection record - BEGIN");
        Preferences prefs = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");
        if (prefs != null) {
            int nextId = prefs.get("key.push.statstics.LAST_INDEX", 0);
            for (int i = 0; i < ALIVE_DURATION_HISTORY_RECORDS_COUNT; i++) {
                int day = (nextId + ALIVE_DURATION_HISTORY_RECORDS_COUNT - i - 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT;
                PushStatEntry record = null;
                try {
                    record = (PushStatEntry) prefs.get("key.push.statstics.ENTRY-" + day, (Externalizable) null);
                } catch (Throwable e) {
                    Logger.info("unable to load push stat entry: " + day);
                }
                if (record == null) {
                    break;
                }
                if (DalvenoApplication.debugEnabled) {
                    Logger.info(i + ", " + record.toString());
                } else {
                    Logger.fileOnly(i + ", " + record.toString());
                }
            }
        }
        Logger.info("dump push connection record - END");
    }

    /**
     * Same newest-first walk over the network ring, stopping at the first empty or unreadable
     * slot.
     */
    private void dumpNetworkRecords() {
        int nextId = store.get("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID", 0);
        Logger.info("dump network record - BEGIN - " + nextId);
        for (int i = 0; i < ALIVE_DURATION_HISTORY_RECORDS_COUNT; i++) {
            int day = (nextId + ALIVE_DURATION_HISTORY_RECORDS_COUNT - i - 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT;
            NetworkRecord record = null;
            try {
                record = (NetworkRecord) store.get("dalveno.svc.alive_tracker.NETWORK_DURATION-" + day,
                        (Externalizable) null);
            } catch (Throwable e) {
                Logger.info("unable to load network stat entry: " + day);
            }
            if (record == null) {
                break;
            }
            if (DalvenoApplication.debugEnabled) {
                Logger.info(i + ", " + record.toString());
            } else {
                Logger.fileOnly(i + ", " + record.toString());
            }
        }
        Logger.info("dump network record - END");
    }

    /**
     * Returns true at once if today's date is already marked as sent. Otherwise it loads the
     * report cached under today's date or builds and caches it. Unless forced, it holds the report
     * back until reportTimeMillis. The upload happens only when checkTime is true; when it is
     * false the method returns true without uploading or marking anything sent. The cache key is
     * today's date even though the report covers yesterday.
     */
    public boolean analyzeAndReport(boolean checkTime, boolean forceReport) {
        waitUntilReady();

        // check if already analyzed
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final String todayStr = String.format("%tY-%tm-%td", cal, cal, cal);

        // Holds the date string of the last successful upload, written by uploadReport.
        String analysisSendDay = store.get("dalveno.svc.alive_tracker.analysis_data_send", "");
        if (todayStr.equals(analysisSendDay)) {
            Logger.info("push data is already analyzed & send: " + todayStr);
            return true;
        }

        JSONObject jsonData = null;
        try {
            // A cached report lets a retry later the same day reuse the same JSON instead of
            // rebuilding it.
            jsonData = readJson("dalveno.svc.alive_tracker.HISTORY_DATA_JSON." + todayStr);
        } catch (Throwable t) {
            // ignore this
        }

        if (jsonData == null) {
            jsonData = buildAnalysis(forceReport);
            if (jsonData != null) {
                Logger.info("save processed data: " + todayStr);
                store.put("dalveno.svc.alive_tracker.HISTORY_DATA_JSON." + todayStr, jsonData.toString());
                // The marker cannot name today here, because the early return above handled that
                // case, so it only drops an older date.
                store.remove("dalveno.svc.alive_tracker.analysis_data_send");
            }
        } else {
            Logger.info("push data is already analyzed, but not send: " + todayStr);
        }

        // buildAnalysis returns null when none of the three histories reaches yesterday, so there
        // is nothing to send.
        if (jsonData == null) {
            Logger.info("failed load / process data, abort analysis");
            return false;
        }

        Logger.info("load yesterday data: " + jsonData);

        if (!forceReport) {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            int second = now.get(Calendar.SECOND);
            // Milliseconds since local midnight. Example: 16:30:00 gives (16 × 60 + 30) × 60 ×
            // 1000 = 59,400,000. Against a report time of 60,000,000 the call returns false, and a
            // later call retries with the cached JSON.
            long curTime = ((hour * 60L + minute) * 60 + second) * 1000L;

            Logger.info("check for force report: current=" + curTime + ", expected=" + reportTimeMillis);
            // today: curTime < reportTimeMillis
            // --> abort
            if (curTime < reportTimeMillis) {
                return false;
            }
        }

        // send to REMOTE Server
        boolean sendResult = true;
        if (checkTime) {
            try {
                // Overwrites the cached flag so it reflects the forceReport value of this call
                // rather than the one used when the report was built.
                jsonData.put("connected", forceReport ? 1 : 0);
            } catch (Throwable t) {
                // ignore this
            }
            sendResult = uploadReport(jsonData, todayStr, forceReport);
        }

        return sendResult;
    }

    /**
     * Builds the report for yesterday, covering local midnight yesterday up to local midnight
     * today. It reads the per-day counters stored under yesterday's date key and runs the three
     * span analyses. It returns null when none of them finds data. Otherwise it sets two
     * service-level flags on the connection, assembles the JSON and forwards the message and call
     * counts to a service. The push_connected argument only sets the connected field.
     */
    public JSONObject buildAnalysis(boolean push_connected) {
        // gather yesterday's alive history from preference and build server report
        SlidingAverage sa = new SlidingAverage(1);
        sa.start(0);
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        final long endTime = cal.getTimeInMillis();

        // Stepping the calendar back one day handles month and year boundaries. Across a
        // daylight-saving change the range is 23 or 25 hours.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        final long beginTime = cal.getTimeInMillis();
        // Locale.ENGLISH matches the key format used by the count and save methods, so yesterday's
        // counters are found.
        final String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);

        long startCount = store.get("dalveno.svc.alive_tracker.APP_START_COUNT-" + key, 0L);
        long pauseCount = store.get("dalveno.svc.alive_tracker.APP_PAUSE_COUNT-" + key, 0L);
        String userSession = store.get("dalveno.svc.alive_tracker.USER_SESSION-" + key, "");
        String callSession = store.get("dalveno.svc.alive_tracker.CALL_SESSION-" + key, "");
        long sendMessageCount = store.get("dalveno.svc.alive_tracker.MESSAGE_SEND-" + key, 0L);
        long recvMessageCount = store.get("dalveno.svc.alive_tracker.MESSAGE_RECV-" + key, 0L);
        long reSendMessageCount = store.get("dalveno.svc.alive_tracker.MESSAGE_RE_SEND-" + key, 0L);
        long crashCount = store.get("dalveno.svc.alive_tracker.APP_CRASH_COUNT-" + key, 0L);
        // The relation counts are not per day; they hold whatever saveRelations stored last.
        long contactsCount = store.get("dalveno.svc.alive_tracker.RELATIONS_CONTACTS_COUNT", 0L);
        long groupsCount = store.get("dalveno.svc.alive_tracker.RELATIONS_GROUPS_COUNT", 0L);
        long chatroomsCount = store.get("dalveno.svc.alive_tracker.RELATIONS_CHATROOMS_COUNT", 0L);
        String pageSession = store.get("dalveno.svc.alive_tracker.USER_PAGE_SESSION-" + key, "");

        Logger.info("anaylyze data in range: " + key + " " + beginTime + " --> " + endTime +
                ", duration=" + (endTime - beginTime) +
                ", start=" + startCount + " , pause=" + pauseCount);

        // we are checking alive time
        AliveStat stats = new AliveStat();
        boolean aliveValid = analyzeAliveStats(beginTime, endTime, stats);
        AliveStat netStats = new AliveStat();
        boolean netValid = analyzeNetworkStats(beginTime, endTime, netStats);
        AliveStat pushStats = new AliveStat();
        boolean pushValid = analyzePushStats(beginTime, endTime, pushStats);

        Logger.info("A: " + stats);
        Logger.info("N: " + netStats);
        Logger.info("P: " + pushStats);

        if (!aliveValid && !netValid && !pushValid) {
            // data invalid
            Logger.info("no alive data, ignored");
            return null;
        }

        JSONObject resultJSON = new JSONObject();
        LoginEntry loginEntry = SessionManager.getInstance().getLoginEntry();

        boolean sendDetail = false;
        // Suspicious means more than 180 restarts in any category, or any alive percentage under
        // 10.
        boolean suspiciousAlive = (stats.restart > 180 || netStats.restart > 180 || pushStats.restart > 180 ||
                stats.percent() < 10 || netStats.percent() < 10 || pushStats.percent() < 10);
        if (suspiciousAlive) {
            double deservedRate = 1;
            // The push-to-network ratio is taken only when the network percentage is above 0.2, so
            // a near-zero divisor is skipped. Example: push 5 % and network 80 % give 0.0625,
            // which is under 0.1, and then there is a 20-in-1000 chance of asking for detail.
            if (Math.abs(netStats.percent()) > 0.2) {
                deservedRate = pushStats.percent() / netStats.percent();
            }
            int sendAliveLog = random.nextInt(1000);
            if (deservedRate < 0.1 && sendAliveLog < 20) {
                sendDetail = true;
            }
        }

        // some processing over statstics
        try {
            RemoteConnectionService conn = ServiceLocator.getConnection();
            if (conn != null) {
                // service level flag 4: bad push
                boolean badPush_alive = stats.restart > 100 && stats.valid > 21600000L && stats.total > 21600000L;
                conn.setStreamMuted(4, badPush_alive);
                // service level flag 8: bad alive environment
                boolean badAliveEnv = (stats.valid > 21600000L && stats.total < 21600000L && stats.percent() < 30.0);
                conn.setStreamMuted(8, badAliveEnv);
            }
        } catch (Throwable error) {
            Logger.infoWithThrowable("failed to update service level statstics", error);
        }

        try {
            resultJSON.put("clientVer", AppInfo.getVersionName());
            // Without a login entry the hid field is sent as an empty string.
            String hid = loginEntry != null ? loginEntry.hid : "";
            resultJSON.put("hid", hid);
            // The report's date is the start of yesterday in epoch milliseconds.
            resultJSON.put("date", beginTime);
            resultJSON.put("manufacturer", Build.MANUFACTURER);
            resultJSON.put("device", Build.DEVICE);
            resultJSON.put("model", Build.MODEL);
            resultJSON.put("os", "android");
            resultJSON.put("ch", DeviceId.getChannel());
            resultJSON.put("tk", DeviceId.getDeviceId());
            resultJSON.put("osver", Build.VERSION.SDK_INT);
            resultJSON.put("start", startCount);

            JSONObject aliveStat = stats.toJson();
            JSONObject priStat = netStats.toJson();
            JSONObject tcpStat = pushStats.toJson();

            resultJSON.put("proc", aliveStat);
            resultJSON.put("net", priStat);
            resultJSON.put("push", tcpStat);

            // Each session string is included only when something was recorded for yesterday.
            if (!TextUtils.isEmpty(userSession)) {
                resultJSON.put("session", userSession);
            }
            if (!TextUtils.isEmpty(pageSession)) {
                resultJSON.put("pageSession", pageSession);
            }
            if (!TextUtils.isEmpty(callSession)) {
                resultJSON.put("call", callSession);
            }

            resultJSON.put("appInstall", AppInfo.getInstallTime());
            resultJSON.put("appUpdate", AppInfo.getUpdateTime());
            if (push_connected) {
                resultJSON.put("connected", 1);
            } else {
                resultJSON.put("connected", 0);
            }
            JSONObject messageResult = new JSONObject();
            messageResult.put("send", sendMessageCount);
            messageResult.put("recv", recvMessageCount);
            messageResult.put("reSend", reSendMessageCount);
            resultJSON.put("message", messageResult);

            // contacts & group count
            JSONObject relationResult = new JSONObject();
            relationResult.put("friends", contactsCount);
            relationResult.put("groups", groupsCount);
            relationResult.put("chatroom", chatroomsCount);
            resultJSON.put("relation", relationResult);

            // for server to pull alive detail
            resultJSON.put("sendDetail", sendDetail ? 1 : 0);
            resultJSON.put("crash", crashCount);
        } catch (Throwable error) {
            Logger.infoWithThrowable("generate analyze result failed", error);
        }

        Logger.info("analyze yesterday's data in " + sa.elapsed(0) + " ms: " + resultJSON);

        try {
            Intent intentMessagePerDay = new Intent(context, DalvenoUiService.class);
            intentMessagePerDay.setAction("dalveno.actions.report_MESSAGE_COUNT_per_day");
            intentMessagePerDay.putExtra("msgRec", recvMessageCount);
            intentMessagePerDay.putExtra("msgSend", sendMessageCount);

            Logger.info("yesterdayMessageRecv:" + recvMessageCount + ", yesterdayMessageSend:" + sendMessageCount + ", messageAll:");

            // Sessions whose third field has bit 0 set are sent as callSend; all others are sent
            // as callRec.
            CallCounter counter = parseSessions(callSession);
            long outcount = counter.onCount;
            long incomingCount = counter.offCount;

            intentMessagePerDay.putExtra("callRec", incomingCount);
            intentMessagePerDay.putExtra("callSend", outcount);
            Logger.info("outcount:" + outcount + ", incomingCount:" + incomingCount + ", allCount:" + (outcount + incomingCount));

            // Only when the plain service start fails on Android O or later is the same action and
            // extras enqueued as job work. Below O a failure is not retried.
            boolean ok = ServiceUtils.startServiceSafely(context, intentMessagePerDay);

            if (!ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.info("[startService] failed, try JobIntentService");
                final Intent jobIntent = new Intent(context, DalvenoUiJobIntentService.class);
                jobIntent.setAction("dalveno.actions.report_MESSAGE_COUNT_per_day");
                jobIntent.putExtra("msgRec", recvMessageCount);
                jobIntent.putExtra("msgSend", sendMessageCount);
                jobIntent.putExtra("callRec", incomingCount);
                jobIntent.putExtra("callSend", outcount);
                DalvenoUiJobIntentService.enqueueWork(context, jobIntent);
            }
        } catch (Throwable error) {
            Logger.infoWithThrowable("report message/call send/recv failed", error);
        }

        return resultJSON;
    }

    /**
     * Two tallies produced by parseSessions, one per value of bit 0 of a session's third field.
     */
    static class CallCounter {
        public long onCount = 0L;
        public long offCount = 0L;
    }

    /**
     * Parses the call-session string built by saveCallSession: an optional "1|" prefix, then
     * sessions separated by '|'. Example: "1|a|b" strips the prefix, counts session a, then
     * session b with an empty rest, and stops. An empty string yields one empty piece, so no
     * session is counted.
     */
    CallCounter parseSessions(String callSession) {
        CallCounter counter = new CallCounter();
        String remain = callSession;
        if (remain != null && remain.startsWith("1|")) {
            remain = remain.substring(2);
        }
        and:
        while (true) {
            int idx = remain.indexOf('|');
            String sessionData, theRest;
            if (idx >= 0) {
                sessionData = remain.substring(0, idx);
                theRest = remain.substring(idx + 1);
            } else {
                sessionData = remain;
                theRest = "";
            }
            // Empty pieces, such as those between two adjacent separators, are skipped.
            if (sessionData.length() > 0) {
                // process one session
                countSession(counter, sessionData);
            }
            if (theRest.length() <= 0) {
                // finished
                break and;
            }
            remain = theRest;
        }
        return counter;
    }

    /**
     * Scratch holder that parseField refills on each call and countSession reuses for every field.
     */
    static class FieldParts {
        public int separatorIndex = -1;
        public String rest = "";
        public String head = "";
        public long number = 0L;
    }

    /**
     * Reads the first three comma fields of one session. The first field, the begin offset, is
     * skipped. The second, which saveCallSession fills from openTime, must be 0 to 86,400,000 or
     * the session is not counted. Bit 0 of the third, filled from minflow, picks the counter.
     * Example: "3600000,120000,1,..." passes the range check and increments onCount.
     */
    void countSession(CallCounter counter, String sessionData) {
        long sessionOnTime = 0L;
        String info;
        FieldParts parts = new FieldParts();
        {
            // skip the begin time offset
            if (parseField(sessionData, parts)) {
                info = parts.rest;
            } else {
                info = sessionData;
            }
        }
        {
            // on time
            if (parseField(info, parts)) {
                info = parts.rest;
                sessionOnTime = parts.number;
            }
        }
        // An unparsable or missing second field stays 0, so that session is still counted.
        if (sessionOnTime < 0 || sessionOnTime > 86400000) {
            return;
        }
        {
            // bit 0 of the flags field decides which counter is increased
            long sessionFlags = 0L;
            if (parseField(info, parts)) {
                info = parts.rest;
                sessionFlags = parts.number;
            }
            if ((sessionFlags & 1L) == 1L) {
                counter.onCount++;
            } else {
                counter.offCount++;
            }
        }
    }

    // splits source at the first ',' into head and rest, and parses head as a number
    private boolean parseField(String source, FieldParts parts) {
        // Returns false only for null parts or a null or empty source. A non-numeric head still
        // returns true, with number set to 0. Example: "12,ab" gives head "12", rest "ab" and
        // number 12.
        if (parts == null) {
            return false;
        }
        if (source == null || source.isEmpty()) {
            return false;
        }
        parts.separatorIndex = source.indexOf(',');
        if (parts.separatorIndex >= 0) {
            parts.head = source.substring(0, parts.separatorIndex);
            parts.rest = source.substring(parts.separatorIndex + 1);
        } else {
            parts.head = source;
            parts.rest = "";
        }
        try {
            parts.number = Long.parseLong(parts.head);
        } catch (NumberFormatException e) {
            parts.number = 0L;
        }
        return true;
    }

    /**
     * Walks push connection entries from LAST_INDEX - 1 backwards and accumulates into stats. Each
     * entry's end is first clipped to the start of the next newer entry. An entry overlapping
     * [from, till) adds a restart, its clipped length and a possible gap. An entry ending before
     * from marks the window as covered back to from, and the walk stops there. The result is valid
     * when any entry overlaps or precedes the range.
     */
    private boolean analyzePushStats(long from, long till, AliveStat stats) {
        boolean valid = false;

        final Preferences prefs = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");


        if (prefs != null) {
            int nextId = prefs.get("key.push.statstics.LAST_INDEX", 0);
            PushStatEntry previousEntry = null;
            for (int i = 0; i < ALIVE_DURATION_HISTORY_RECORDS_COUNT; i++) {
                int day = (nextId + ALIVE_DURATION_HISTORY_RECORDS_COUNT - i - 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT;
                PushStatEntry entry = null;
                try {
                    entry = (PushStatEntry) prefs.get("key.push.statstics.ENTRY-" + day,
                            (Externalizable) null);
                } catch (Throwable e) {
                    Logger.info("unable to load push stat entry: " + day);
                    prefs.remove("key.push.statstics.ENTRY-" + day);
                }
                if (entry == null) {
                    break;
                }
                if (previousEntry != null) {
                    // limit previous number
                    if (previousEntry.connectedTime < entry.disconnectedTime) {
                        // Clipping keeps overlapping entries from being counted twice. Example: an
                        // entry from 10,000,000 to 60,000,000 followed by a newer one starting at
                        // 50,000,000 is cut to end at 50,000,000.
                        entry.disconnectedTime = previousEntry.connectedTime;
                    }
                }
                // Worked example, with times given as offsets after from and till at 86,400,000.
                // The newest entry, 50,000,000 to 90,000,000, overlaps, so restart becomes 1 and
                // the earliest start becomes 50,000,000.
                if (entry.connectedTime < till && from < entry.disconnectedTime) {
                    valid = true;
                    Logger.fileOnly(i + " analyze: = " + entry.connectedTime + " --> " + entry.disconnectedTime + ", " + entry);
                    stats.restart++;
                    // stats.valid starts at Long.MAX_VALUE and tracks the earliest clipped start
                    // seen. At the end it becomes till minus that value.
                    stats.valid = Math.min(
                            Math.max(entry.connectedTime, from),
                            stats.valid
                    );
                    // An entry starting inside the range and running past till resets total to 0
                    // and restart to 1 before its piece is added. In the example this leaves total
                    // at 36,400,000.
                    if (entry.connectedTime >= from && entry.disconnectedTime > till) {
                        // alive beyond till, still have valid alive time
                        stats.total = 0;
                        stats.restart = 1;
                    }

                    // The part of the entry that lies inside [from, till). For the next entry,
                    // 10,000,000 to 60,000,000 clipped to 50,000,000, this is 40,000,000, bringing
                    // total to 76,400,000.
                    long pieceLive = Math.min(entry.disconnectedTime, till) - Math.max(entry.connectedTime, from);
                    stats.maxAlive = Math.max(stats.maxAlive, pieceLive);

                    // add alive time
                    stats.total += (pieceLive);

                    // calc died time
                    if (previousEntry != null) {
                        // The gap between this entry's end and the newer entry's start, clipped to
                        // the range. It counts only if positive and under 30 days (2,592,000,000
                        // ms). In the example the gap is 0 and is ignored.
                        long maxDied = Math.min(previousEntry.connectedTime, till)
                                - Math.max(entry.disconnectedTime, from);
                        if (0L < maxDied && maxDied < 2592000000L) {
                            stats.maxDied = Math.max(stats.maxDied, maxDied);
                        }
                    }
                } else if (entry.disconnectedTime < from) {
                    // The entry ended before the range, so the window is treated as covered from
                    // from onwards, with the gap up to the newer in-range entry as dead time.
                    valid = true;
                    // entry is out of analysis range
                    // try adjusting DIED period
                    stats.valid = Math.min(
                            Math.max(entry.connectedTime, from),
                            stats.valid
                    );
                    // try adjust DIED period
                    if (previousEntry != null && previousEntry.connectedTime < till && from < previousEntry.disconnectedTime) {
                        long maxDied = Math.min(previousEntry.connectedTime, till)
                                - Math.max(entry.disconnectedTime, from);
                        if (0L < maxDied && maxDied < 2592000000L) {
                            stats.maxDied = Math.max(stats.maxDied, maxDied);
                        }
                    }

                    // Guarantees that at least one restart is counted, so the final step keeps the
                    // covered window instead of zeroing it.
                    if (stats.restart <= 0) {
                        stats.restart = 1;
                    }
                }

                // The walk stops once an entry reaches or precedes from. In the example, an entry
                // from -5,000,000 to 8,000,000 adds 8,000,000 and a 2,000,000 gap, then stops the
                // walk.
                if (entry.disconnectedTime < from ||
                        entry.connectedTime < from ||
                        (previousEntry != null && previousEntry.connectedTime < from)) {
                    break;
                }

                previousEntry = entry;
            }

            // Converts the earliest start into the covered length. In the example it is till -
            // from = 86,400,000, giving 84,400,000 / 86,400,000 ≈ 97.7 %. With no restarts the
            // length is 0.
            if (stats.restart > 0 && stats.valid > 0) {
                stats.valid = till - stats.valid;
            } else {
                stats.valid = 0;
            }
        }
        return valid;
    }

    /**
     * Same clipping and accumulation as analyzePushStats, applied to the network ring from
     * NETWORK_DURATION_NEXT_ID - 1 backwards, using connected and disconnected times. Unreadable
     * slots are deleted and end the walk.
     */
    private boolean analyzeNetworkStats(long from, long till, AliveStat stats) {
        int nextId = store.get("dalveno.svc.alive_tracker.NETWORK_DURATION_NEXT_ID", 0);
        NetworkRecord previousRecord = null;
        boolean valid = false;
        for (int i = 0; i < ALIVE_DURATION_HISTORY_RECORDS_COUNT; i++) {
            int day = (nextId + ALIVE_DURATION_HISTORY_RECORDS_COUNT - i - 1) % ALIVE_DURATION_HISTORY_RECORDS_COUNT;
            NetworkRecord record = null;
            try {
                record = (NetworkRecord) store.get("dalveno.svc.alive_tracker.NETWORK_DURATION-" + day,
                        (Externalizable) null);
            } catch (Throwable e) {
                Logger.info("unable to load network stat entry: " + day);
                store.remove("dalveno.svc.alive_tracker.NETWORK_DURATION-" + day);
            }
            if (record == null) {
                break;
            }
            if (previousRecord != null) {
                // limit previous number
                if (previousRecord.connectedTime < record.disconnectedTime) {
                    // Cuts the end of this older span at the start of the newer one, so
                    // overlapping time is counted once.
                    record.disconnectedTime = previousRecord.connectedTime;
                }
            }
            // An overlapping span adds one connection, its clipped length and, against the newer
            // span, a gap under 30 days.
            if (record.connectedTime < till && from < record.disconnectedTime) {
                valid = true;
                Logger.fileOnly(i + " analyze: = " + record.connectedTime + " --> " + record.disconnectedTime + ", " + record);
                stats.restart++;
                stats.valid = Math.min(
                        Math.max(record.connectedTime, from),
                        stats.valid
                );
                // As in the push analysis, a span starting inside the range and ending after till
                // restarts the tally at this span.
                if (record.connectedTime >= from && record.disconnectedTime > till) {
                    // alive beyond till, still have valid alive time
                    stats.total = 0;
                    stats.restart = 1;
                }

                long pieceLive = Math.min(record.disconnectedTime, till) - Math.max(record.connectedTime, from);
                stats.maxAlive = Math.max(stats.maxAlive, pieceLive);

                // add alive time
                stats.total += (pieceLive);

                // calc died time
                if (previousRecord != null) {
                    long maxDied = Math.min(previousRecord.connectedTime, till)
                            - Math.max(record.disconnectedTime, from);
                    if (0L < maxDied && maxDied < 2592000000L) {
                        stats.maxDied = Math.max(stats.maxDied, maxDied);
                    }
                }
            } else if (record.disconnectedTime < from) {
                // A span ending before from means the history reaches past the start of the range,
                // so the window counts as covered from from onwards.
                valid = true;
                // record is out of analysis range
                // try adjusting DIED period
                stats.valid = Math.min(
                        Math.max(record.connectedTime, from),
                        stats.valid
                );
                // try adjust DIED period
                if (previousRecord != null && previousRecord.connectedTime < till && from < previousRecord.disconnectedTime) {
                    long maxDied = Math.min(previousRecord.connectedTime, till)
                            - Math.max(record.disconnectedTime, from);
                    if (0L < maxDied && maxDied < 2592000000L) {
                        stats.maxDied = Math.max(stats.maxDied, maxDied);
                    }
                }

                if (stats.restart <= 0) {
                    stats.restart = 1;
                }
            }

            // Stops the walk once a span reaches or precedes from, because older slots cannot fall
            // inside the range.
            if (record.disconnectedTime < from ||
                    record.connectedTime < from ||
                    (previousRecord != null && previousRecord.connectedTime < from)) {
                // alive time is out of analysis range
                break;
            }

            previousRecord = record;
        }
        // Converts the earliest clipped start into the length of time covered up to till, or 0
        // when nothing was counted.
        if (stats.restart > 0 && stats.valid > 0) {
            stats.valid = till - stats.valid;
        } else {
            stats.valid = 0;
        }
        return valid;
    }

    /**
     * Same algorithm over the process-run ring, using startup and alive times. Unlike the other
     * two walks, it starts at slot NEXT_ID itself, which holds the current run written by
     * saveAliveDuration. Example: NEXT_ID 5 visits 5, 4, 3, 2, 1, 0, 199, …, 6.
     */
    private boolean analyzeAliveStats(long from, long till, AliveStat stats) {
        int nextId = store.get("dalveno.svc.alive_tracker.ALIVE_DURATION_NEXT_ID", 0);
        AliveRecord previousRecord = null;
        boolean valid = false;
        for (int i = 0; i < ALIVE_DURATION_HISTORY_RECORDS_COUNT; i++) {
            int day = (nextId + ALIVE_DURATION_HISTORY_RECORDS_COUNT - i) % ALIVE_DURATION_HISTORY_RECORDS_COUNT;
            AliveRecord record = null;
            try {
                record = (AliveRecord) store.get("dalveno.svc.alive_tracker.ALIVE_DURATION-" + day,
                        (Externalizable) null);
            } catch (Exception e) {
                // An unreadable slot is deleted, and the null record then ends the walk.
                store.remove("dalveno.svc.alive_tracker.ALIVE_DURATION-" + day);
            }
            if (record == null) {
                break;
            }
            if (previousRecord != null) {
                // limit previous number
                if (previousRecord.startupTime < record.aliveTime) {
                    // A run cannot outlast the start of the next newer run, so its alive time is
                    // cut there.
                    record.aliveTime = previousRecord.startupTime;
                }
            }
            // Each run overlapping the range counts as one restart, adds its clipped length, and
            // may set maxAlive and maxDied.
            if (record.startupTime < till && from < record.aliveTime) {
                // record is in analysis range
                valid = true;
                Logger.fileOnly(i + " analyze: = " + record.startupTime + " --> " + record.aliveTime + ", " + record);
                stats.restart++;
                stats.valid = Math.min(
                        Math.max(record.startupTime, from),
                        stats.valid
                );
                // A run starting inside the range and still alive after till resets total to 0 and
                // restart to 1 before its piece is added.
                if (record.startupTime >= from && record.aliveTime > till) {
                    // alive beyond till, still have valid alive time
                    stats.total = 0;
                    stats.restart = 1;
                }

                long pieceLive = Math.min(record.aliveTime, till) - Math.max(record.startupTime, from);
                stats.maxAlive = Math.max(stats.maxAlive, pieceLive);

                // add alive time
                stats.total += (pieceLive);

                // calc died time
                if (previousRecord != null) {
                    long maxDied = Math.min(previousRecord.startupTime, till)
                            - Math.max(record.aliveTime, from);
                    if (0L < maxDied && maxDied < 2592000000L) {
                        stats.maxDied = Math.max(stats.maxDied, maxDied);
                    }
                }
            } else if (record.aliveTime < from) {
                // A run that ended before the range sets coverage back to from and contributes the
                // gap up to the newer run that lies inside the range.
                valid = true;
                // record is out of analysis range
                // try adjusting DIED period
                stats.valid = Math.min(
                        Math.max(record.startupTime, from),
                        stats.valid
                );
                // try adjust DIED period
                if (previousRecord != null && previousRecord.startupTime < till && from < previousRecord.aliveTime) {
                    long maxDied = Math.min(previousRecord.startupTime, till)
                            - Math.max(record.aliveTime, from);
                    if (0L < maxDied && maxDied < 2592000000L) {
                        stats.maxDied = Math.max(stats.maxDied, maxDied);
                    }
                }

                if (stats.restart <= 0) {
                    stats.restart = 1;
                }
            }

            // Ends the walk at the first run reaching or preceding from.
            if (record.aliveTime < from ||
                    record.startupTime < from ||
                    (previousRecord != null && previousRecord.startupTime < from)) {
                // alive time is out of analysis range
                break;
            }

            previousRecord = record;
        }
        // For runs that stay within the range, the covered length runs from the earliest startup
        // to till. With no restart it is 0, and percent then returns 100.
        if (stats.restart > 0 && stats.valid > 0) {
            stats.valid = till - stats.valid;
        } else {
            stats.valid = 0;
        }
        return valid;
    }

    /**
     * Reads the service level from the connection's getVersion, stamps serviceLevel and proxy into
     * the report, and reports the level to a service. It then posts the URL-encoded report through
     * LoginAnalytics.checkLegal. Separately, and at most once per date string, it may dump and
     * upload the file log when the report asked for detail, bit 0 of the service level is set, or
     * a 10 % draw fires while push is not connected. Returns the outcome of the main upload.
     */
    boolean uploadReport(JSONObject resultJSON, String dateString, boolean pushConnected) {
        int serviceLevel = 0;
        // Any failure in this block, including a missing connection, leaves serviceLevel at 0,
        // logs the error and skips the remaining steps of the block.
        try {
            serviceLevel = ServiceLocator.getConnection().getVersion();
            final Context appContext = AppContext.get();
            // Stays "__DIRECT__" unless the config enables a proxy with a non-empty host and a
            // positive port, in which case it becomes "host:port".
            String proxy = "__DIRECT__";
            IdcConfig idcConfig = IdcConfig.getInstance();
            if (idcConfig != null) {
                if (idcConfig.proxy && !TextUtils.isEmpty(idcConfig.host) && idcConfig.port > 0) {
                    proxy = idcConfig.host + ":" + idcConfig.port;
                }
            } else {
                Logger.info("Error: idc config not found. this is an error");
            }
            if (resultJSON != null) {
                resultJSON.put("serviceLevel", serviceLevel);
                resultJSON.put("proxy", proxy);
            }

            final Intent intent = new Intent(appContext, DalvenoUiService.class);
            intent.setAction("dalveno.actions.REPORT_SERVICE_LEVEL");
            intent.putExtra("serviceLevel", serviceLevel);

            boolean started = ServiceUtils.startServiceSafely(appContext, intent);

            // The same Android O fallback to job work as in buildAnalysis.
            if (!started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.info("[startService] failed, try JobIntentService");
                final Intent jobIntent = new Intent(appContext, DalvenoUiJobIntentService.class);
                jobIntent.setAction("dalveno.actions.REPORT_SERVICE_LEVEL");
                jobIntent.putExtra("serviceLevel", serviceLevel);
                DalvenoUiJobIntentService.enqueueWork(appContext, jobIntent);
            }
        } catch (Throwable error) {
            Logger.infoWithThrowable("failed to report bad service state", error);
        }

        // The whole report travels as one URL-encoded body parameter.
        String body = URLEncoder.encode(resultJSON.toString());
        boolean ok;
        try {
            ok = LoginAnalytics.checkLegal("alive", "body=" + body);
            // Marking the date sent makes analyzeAndReport return early for the rest of the day.
            // An ApiException leaves the marker unset, so a later call retries with the cached
            // report.
            if (ok) {
                store.put("dalveno.svc.alive_tracker.analysis_data_send", dateString);
            }
        } catch (ApiException ae) {
            Logger.infoWithThrowable("failed to upload alive data", ae);
            ok = false;
        }

        String detailedSend = store.get("dalveno.svc.alive_tracker.detailed_log_data_send", "");
        // Detail logs go at most once per date, but the date is recorded only when a trigger
        // fired, so later calls the same day can still trigger one.
        if (detailedSend == null || !detailedSend.equals(dateString)) {
            // if not connected, try upload detail anyway
            boolean noPushConnChancedToSend = false;
            if (!pushConnected) {
                // A 100-in-1000 draw, a 10 % chance, of sending detail when push is not connected.
                if (random.nextInt(1000) < 100) {
                    Logger.info("report to server while push not connected. we got the chance to upload detail");
                    noPushConnChancedToSend = true;
                }
            }
            // check bit 0, service level
            boolean badPush = (serviceLevel & 1) == 1;
            if (resultJSON.optInt("sendDetail", 0) == 1 ||
                    badPush || noPushConnChancedToSend) {
                try {
                    // dump record
                    dumpRecords();
                    sendAliveLog(badPush || noPushConnChancedToSend);
                } catch (Throwable t) {
                    Logger.infoWithThrowable("failed to upload detailed data", t);
                } finally {
                    // Recorded in finally, so a failed dump or upload still counts as this date's
                    // one attempt.
                    store.put("dalveno.svc.alive_tracker.detailed_log_data_send", dateString);
                }
            }
        }
        return ok;
    }

    /**
     * Synchronized, so two calls cannot write and move log files at the same time. The full file
     * log is gzipped into the cache directory. The file is then uploaded now, moved to the private
     * debug directory as pending, or deleted, depending on size, login state, network type and
     * upload result.
     */
    synchronized void sendAliveLog(boolean badPush) {
        String fileName = "evbenex.alive." + (badPush ? "badPush." : "") + TimeZoneInfo.formatNow() + ".v" + AppInfo.getVersionCode() + ".log.gz";
        File file = new File(context.getCacheDir(), fileName);
        File pendingFile = new File(context.getDir("debug", Context.MODE_PRIVATE), fileName);
        FileOutputStream fos = null;
        GZIPOutputStream gzip = null;
        try {
            fos = new FileOutputStream(file);
            gzip = new GZIPOutputStream(fos);
            Logger.writeFileLog(true, gzip);
            gzip.flush();
        } catch (FileNotFoundException e) {
            // The partial file is deleted on any write failure, and nothing further is attempted.
            file.delete();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return;
        } finally {
            // The streams are closed before any size check, so file.length() includes the complete
            // gzip output.
            AppContext.closeQuietly(gzip);
            AppContext.closeQuietly(fos);
        }

        // marked means under 2 MiB (2,097,152 bytes): small enough to keep as pending when it
        // cannot be uploaded now. accepted means between 1 MiB and 2 MiB. Example: 1.5 MiB on
        // mobile data is moved to pending; 500 KiB on mobile is uploaded now; 3 MiB is uploaded
        // now on mobile but deleted if it cannot be uploaded.
        boolean marked = file.length() < 1024L * 1024L * 2;
        // larger files wait for wifi
        boolean accepted = file.length() > 1024L * 1024L * 1 && marked;

        if (file.exists() && file.length() > 0) {
            Logger.info("copy log success. now send to server");
            PushSessionManager pushManager = (PushSessionManager) ServiceLocator.getConnection();
            // Without a connection object the file is kept as pending whatever its size.
            if (pushManager == null) {
                file.renameTo(pendingFile);
                return;
            }
            LoginEntry loginEntry = pushManager.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                Logger.info("not login: move file to pending queue:  " + marked + "/" + accepted);
                if (marked) {
                    file.renameTo(pendingFile);
                } else {
                    file.delete();
                }
                return;
            }
            // Off Wi-Fi, only the 1 to 2 MiB files wait. Smaller files and files over 2 MiB fall
            // through to an immediate upload.
            if (!NetworkChecker.isWifi()) {
                Logger.info("wait for wifi: " + marked + "/" + accepted);
                if (accepted) {
                    file.renameTo(pendingFile);
                    return;
                }
            }
            // loginEntry is non-null here, so the token is authTs, an underscore and the last four
            // digits of pid. Example: pid 1234567 gives 4567.
            String url = HostConfig.getStatUrl("https://logs.example/") + "index.php?pkg=ai.evroza.videochat&tk=" +
                    (loginEntry != null ? (loginEntry.authTs + "_" + (loginEntry.pid % 10000L)) : "unknown");
            LinkedList<File> files = new LinkedList<File>();
            files.add(file);
            LogUploader uploader = new LogUploader(url, files);
            boolean uploadSuccess = false;
            try {
                uploadSuccess = uploader.upload();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A failed or throwing upload keeps files under 2 MiB as pending and deletes
                // larger ones.
                if (!uploadSuccess) {
                    Logger.error("upload alive log failed, move file to pending queue:  " + marked);
                    if (marked) {
                        file.renameTo(pendingFile);
                    } else {
                        file.delete();
                    }
                }
            }
        } else {
            // A missing or empty output file is removed without an upload.
            file.delete();
        }
    }

    /**
     * Builds the access point key that recordNetwork compares. Wi-Fi uses only the type name;
     * other types add the subtype name. The extra info is appended and the result lowercased.
     * Example: type MOBILE, subtype LTE and extra info internet give mobile.lte.internet. A null
     * extra info becomes the text "null" through concatenation.
     */
    static String networkKey(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            // unknown
            return "";
        }
        String type = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ?
                networkInfo.getTypeName() : networkInfo.getTypeName() + "." + networkInfo.getSubtypeName();
        String extra = networkInfo.getExtraInfo() + "";
        return (type + "." + extra).toLowerCase();
    }

    /**
     * Increments today's start counter, keyed by the local date in yyyy-mm-dd form. buildAnalysis
     * reads yesterday's key the next day. Nothing is committed here.
     */
    public void countAppStart() {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);
        long count = store.get("dalveno.svc.alive_tracker.APP_START_COUNT-" + key, 0L);
        count++;
        store.put("dalveno.svc.alive_tracker.APP_START_COUNT-" + key, count);
    }

    /**
     * Same per-day counter scheme as countAppStart, for pauses.
     */
    public void countAppPause() {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);
        long count = store.get("dalveno.svc.alive_tracker.APP_PAUSE_COUNT-" + key, 0L);
        count++;
        store.put("dalveno.svc.alive_tracker.APP_PAUSE_COUNT-" + key, count);
    }

    /**
     * Appends one page visit to a single JSON object that maps each date key to a '|'-separated
     * list, stored under one fixed key for all days. Example: page Home at midnight + 3,600,000
     * lasting 5000 becomes Home,3600000,5000, and the first entry of the day is prefixed with
     * "1|". Any parse or write failure clears the whole stored object.
     */
    public void saveUserPage(String pageName, long time, long duration) {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);

        long proc_start = cal.getTimeInMillis();
        // The visit time becomes milliseconds since today's local midnight.
        time = time - proc_start;

        String pageStr = pageName + "," + time + "," + duration;
        String sessionStr = store.get("yc.svc.alive_tracker.USER_PAGE-", "");

        try {
            JSONObject jsonObject;
            // An empty stored string starts a fresh object; otherwise the stored text is parsed.
            // Unparsable text lands in the catch, which resets it.
            if (TextUtils.isEmpty(sessionStr))
                jsonObject = new JSONObject();
            else
                jsonObject = new JSONObject(sessionStr);
            String pages = jsonObject.optString(key, "");
            if (TextUtils.isEmpty(pages)) {
                pages = "1|" + pageStr;
            } else {
                pages = pages + "|" + pageStr;
            }
            jsonObject.put(key, pages);
            store.put("yc.svc.alive_tracker.USER_PAGE-", jsonObject.toString());

            if (DalvenoApplication.debugEnabled) {
                Logger.info("UserPageDetail : " + jsonObject);
            }
        } catch (Throwable t) {
            Logger.fileOnlyWithThrowable("User page report error", t);
            store.put("yc.svc.alive_tracker.USER_PAGE-", "");
        }
    }

    /**
     * Appends "offset,wallTime,waitSeconds" to today's user-session string. The first entry of the
     * day starts with "1|" and later ones are joined with '|'. buildAnalysis sends yesterday's
     * string as the session field.
     */
    public void saveUserSession(long beginTime, long wallTime, int waitSeconds) {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);

        long proc_start = cal.getTimeInMillis();
        // The offset from today's local midnight; a beginTime before midnight gives a negative
        // offset.
        beginTime = beginTime - proc_start;

        String sessionStr = beginTime + "," + wallTime + "," + waitSeconds;
        String sessions = store.get("dalveno.svc.alive_tracker.USER_SESSION-" + key, "");
        if (TextUtils.isEmpty(sessions)) {
            sessions = "1|" + sessionStr;
        } else {
            sessions = sessions + "|" + sessionStr;
        }
        Logger.fileOnly("save user session for report: " + key + " [" + sessions + "]");
        store.put("dalveno.svc.alive_tracker.USER_SESSION-" + key, sessions);
    }

    /**
     * Same format as saveUserSession, stored under the key that buildAnalysis sends as
     * pageSession.
     */
    public void saveUserPageSession(long beginTime, long wallTime, int waitSeconds) {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);

        long proc_start = cal.getTimeInMillis();
        beginTime = beginTime - proc_start;

        String sessionStr = beginTime + "," + wallTime + "," + waitSeconds;
        String sessions = store.get("dalveno.svc.alive_tracker.USER_PAGE_SESSION-" + key, "");
        if (TextUtils.isEmpty(sessions)) {
            sessions = "1|" + sessionStr;
        } else {
            sessions = sessions + "|" + sessionStr;
        }
        Logger.fileOnly("save user page session for report: " + key + " [" + sessions + "]");
        store.put("dalveno.svc.alive_tracker.USER_PAGE_SESSION-" + key, sessions);
    }

    /**
     * Appends one call as eleven comma fields to today's call-session string in the "1|…|…" form.
     * parseSessions and countSession read it back the next day, using only the second and third
     * fields: openTime for the range check and bit 0 of minflow for the counter.
     */
    public void saveCallSession(long beginTime, long openTime, long minflow,
                                long maxTwice, long inBytes, long outBytes, int webCallSession, long openTwice,
                                int closeFail, int closeFailReason, String reason) {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Reason goes last. Line breaks are removed from it; commas inside it only add fields
        // beyond the three that countSession reads.
        if (TextUtils.isEmpty(reason)) {
            reason = "";
        } else {
            // keep the reason on one line
            reason = reason.replace("\n", "");
            reason = reason.replace("\r", "");
        }
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);

        long proc_start = cal.getTimeInMillis();
        // A call that began before midnight gets a negative offset. countSession skips this first
        // field.
        beginTime = beginTime - proc_start;

        String sessionStr = beginTime + "," + openTime + "," + minflow + "," + maxTwice + "," +
                inBytes + "," + outBytes + "," + webCallSession + "," + openTwice + "," + closeFail + "," +
                closeFailReason + "," + reason;
        String sessions = store.get("dalveno.svc.alive_tracker.CALL_SESSION-" + key, "");
        if (TextUtils.isEmpty(sessions)) {
            sessions = "1|" + sessionStr;
        } else {
            sessions = sessions + "|" + sessionStr;
        }
        Logger.fileOnly("save call session for report: " + key + " [" + sessions + "]");

        if (BuildInfo.isDebugBuild()) {
            Logger.info("add call session: " + sessionStr);
        }

        store.put("dalveno.svc.alive_tracker.CALL_SESSION-" + key, sessions);
    }

    /**
     * Type 0 counts a sent message, 1 a received one and 2 a resent one, each in today's counter.
     * Any other type is ignored.
     */
    public void countMessage(int type) {
        waitUntilReady();
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);
        long count;
        switch (type) {
            case 0:
                count = store.get("dalveno.svc.alive_tracker.MESSAGE_SEND-" + key, 0L);
                count++;
                store.put("dalveno.svc.alive_tracker.MESSAGE_SEND-" + key, count);
                break;
            case 1:
                count = store.get("dalveno.svc.alive_tracker.MESSAGE_RECV-" + key, 0L);
                count++;
                store.put("dalveno.svc.alive_tracker.MESSAGE_RECV-" + key, count);
                break;
            case 2:
                count = store.get("dalveno.svc.alive_tracker.MESSAGE_RE_SEND-" + key, 0L);
                count++;
                store.put("dalveno.svc.alive_tracker.MESSAGE_RE_SEND-" + key, count);
                break;
        }
    }

    /**
     * Overwrites the three relation totals, which are not per day. Unlike the counters, it does
     * not wait for startup to finish.
     */
    public void saveRelations(int friends, int groups, int chats) {
        if (store == null) {
            store = StorageFactory.getAliveTrackerStorage();
        }
        store.put("dalveno.svc.alive_tracker.RELATIONS_CONTACTS_COUNT", (long) friends);
        store.put("dalveno.svc.alive_tracker.RELATIONS_GROUPS_COUNT", (long) groups);
        store.put("dalveno.svc.alive_tracker.RELATIONS_CHATROOMS_COUNT", (long) chats);
        Logger.fileOnly("relations: friends=" + (long) friends + ", groups=" + (long) groups + ", chatrooms=" + (long) chats);
    }

    // count every crash and report in alivetracker daily
    public void countCrash(int crashCount) {
        // Only counts from 1 to 65,536 (0x00010000) are added. Any other value returns at once,
        // without waiting for startup.
        if (crashCount > 0 && crashCount <= 0x00010000) {
            waitUntilReady();
            if (store == null) {
                store = StorageFactory.getAliveTrackerStorage();
            }

            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            String key = String.format(Locale.ENGLISH, "%tY-%tm-%td", cal, cal, cal);
            long count = store.get("dalveno.svc.alive_tracker.APP_CRASH_COUNT-" + key, 0L);
            count += crashCount;
            store.put("dalveno.svc.alive_tracker.APP_CRASH_COUNT-" + key, count);
        }
    }

    // check push health from the saved analysis
    public boolean isYesterdayHealthy() {

        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String key = "";
        try {
            key = String.format("%tY-%tm-%td", cal, cal, cal);
        } catch (Exception e) {
            return true;
        }
        // get data
        JSONObject jsonData = null;
        jsonData = readJson("dalveno.svc.alive_tracker.HISTORY_DATA_JSON." + key);

        if (jsonData == null) return true;

        JSONObject priObj = jsonData.optJSONObject("net");
        JSONObject tcpObj = jsonData.optJSONObject("push");

        AliveStat netStats = AliveStat.fromJson(priObj);
        AliveStat pushStats = AliveStat.fromJson(tcpObj);

        if (netStats == null || pushStats == null) {
            Logger.info("net: " + netStats + ", push: " + pushStats + ", treat as if ok");
            return true;
        }

        if (netStats.total > 3600000L) {
            // Example: network total 36,000,000 and push total 8,000,000 give 8,000,000 × 1000 /
            // 36,000,000 = 222, which is under 250, so the method returns false.
            long ratio_1000 = pushStats.total * 1000L / netStats.total;
            if (ratio_1000 < 250L) {
                Logger.info("network: " + netStats.total + ", push: " + pushStats.total +
                        ", percent: " + ((float) ratio_1000 / 10f) + " %");
                return false;
            }
        }

        return true;
    }

    /**
     * Runs the network and push analyses live for today, from local midnight to the next midnight,
     * and applies the same 25 %-of-an-hour-plus rule as isYesterdayHealthy. If either analysis
     * finds no data, the result is healthy.
     */
    public boolean isTodayHealthy() {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        final long beginTime = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_MONTH, 1);
        final long endTime = cal.getTimeInMillis();

        // we are checking alive time
        AliveStat netStats = new AliveStat();
        if (!analyzeNetworkStats(beginTime, endTime, netStats)) {
            return true;
        }
        AliveStat pushStats = new AliveStat();
        if (!analyzePushStats(beginTime, endTime, pushStats)) {
            return true;
        }

        if (netStats.total > 3600000L) {
            long ratio_1000 = pushStats.total * 1000L / netStats.total;
            if (ratio_1000 < 250L) {
                Logger.info("network: " + netStats.total + ", push: " + pushStats.total +
                        ", percent: " + ((float) ratio_1000 / 10f) + " %");
                return false;
            }
        }

        return true;
    }

    /**
     * Accumulator filled by the three analyze methods. total is the alive time inside the range.
     * valid starts as a Long.MAX_VALUE minimum sentinel and ends as the covered window length.
     * restart counts spans. maxAlive is the longest piece and maxDied the longest gap under 30
     * days.
     */
    public static class AliveStat {
        long total = 0;
        long valid = Long.MAX_VALUE;
        int restart = 0;
        long maxAlive = 0;
        long maxDied = 0;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Stat [");
            sb.append("t=").append(total);
            sb.append(", vR=").append(valid);
            sb.append(", rC=").append(restart);
            sb.append(", mA=").append(maxAlive);
            sb.append(", mD=").append(maxDied);
            // The percentage is printed only for a nonzero window, although percent itself returns
            // 100 in that case.
            if (valid != 0L) {
                sb.append(", percent=").append(percent());
                sb.append("%");
            }
            sb.append(']');
            sb.append(' ');
            return sb.toString();
        }

        public JSONObject toJson() {
            JSONObject aliveStat = new JSONObject();
            try {
                aliveStat.put("total", total);
                aliveStat.put("valid", valid);
                aliveStat.put("restart", restart);
                aliveStat.put("maxAlive", maxAlive);
                aliveStat.put("maxDied", maxDied);
            } catch (Throwable error) {
                Logger.errorWithThrowable("unable to create json: " + aliveStat, error);
            }
            return aliveStat;
        }

        /**
         * Returns null for a null object. Missing keys read as 0, so a stat restored from JSON
         * without a window has valid 0.
         */
        public static AliveStat fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            AliveStat stat = new AliveStat();
            stat.total = json.optLong("total");
            stat.valid = json.optLong("valid");
            stat.restart = json.optInt("restart");
            stat.maxAlive = json.optLong("maxAlive");
            stat.maxDied = json.optLong("maxDied");
            return stat;
        }

        /**
         * Alive time as a share of the covered window. Example: total 84,400,000 over valid
         * 86,400,000 gives about 97.7. A zero window counts as 100.
         */
        public double percent() {
            if (valid != 0L) {
                return total * 100.0f / valid;
            }
            return 100.0;
        }
    }


    // the analysis is stored as JSON text; null when absent or unreadable
    private JSONObject readJson(String key) {
        // The String-typed null fallback yields null when the key is absent, and text that does
        // not parse as a JSON object also gives null.
        String text = store.get(key, (String) null);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
