/*
 * Sends log lines to logcat and, while file logging is on, also queues them in memory and writes
 * them to a per-process log file. writeLog builds each line in the shared logChars array under its
 * lock. It prints the line by level, then wraps it with a timestamp and tag and appends it to
 * logBuffer. flushTask drains logBuffer into logWriter on a 60 second schedule, once the buffer
 * passes 1024 entries, on demand, and on a crash. setFileLogEnabled creates or closes the writer
 * and buffer, either inline or on ThreadDispatcher's internal thread. Until that setup has run,
 * logBuffer is null and nothing reaches the file.
 */
package ai.evroza.videochat;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FileLogger {

  public static boolean enabled = true;
  public static boolean keepBackup = false;

  public static String tagPrefix = "[EVROZA]";

  // lowest level that is written: -1 or 0 info, 1 debug, 2 error
  public static int logLevel = DebugFlags.debug ? -1 : 2;

  /**
   * Set to false once a cleanup scan finds nothing to delete; within this class nothing sets it
   * back to true.
   */
  static boolean cleanupPending = true;
  static String deviceInfo = "unknown";

  private static int logCounter = 0;
  private static File currentLogFile, backupLogFile;
  private static PrintWriter logWriter;
  private static CircularDeque<String> logBuffer;
  private static ScheduledFuture<?> flushFuture;
  private static ScheduledFuture<?> cleanupFuture;

  /**
   * Scratch buffer shared by both formatting passes in writeLog; it also serves as their lock, so
   * every line is at most 4096 chars.
   */
  static char[] logChars = new char[4096];

  /**
   * Copies s into dest at startOffset and returns the new end offset, cut to the space left. For
   * example, with length 4096, start 4090 and a 10-char string, 6 chars are copied and 4096 is
   * returned. A negative offset returns -1, and a null argument returns the offset unchanged.
   */
  private static int appendChars(char[] dest, int startOffset, String s)
  {
    if (startOffset < 0)
      return -1;

    if (dest == null || s == null)
      return startOffset;

    int count = -1;
    if (s != null)
      count = s.length();

    // Once the array is full, count becomes 0 and each later append returns the offset untouched.
    if (dest.length < (startOffset + count))
      count = dest.length - startOffset;

    if (count <= 0)
      return startOffset;

    s.getChars(0, count , dest, startOffset);
    return startOffset + count;
  }

  // level: 0 info, 1 debug, 2 error, 3 file only
  private static void writeLog(final int level, String data)
  {
    // The stack is only captured in debug builds; otherwise the class and method are "N/A".
    Throwable throwable = DebugFlags.debug ? new Throwable() : null;
    StackTraceElement[] elements = throwable != null ? throwable.getStackTrace() : null;

    // Frame 0 is writeLog and frame 1 is the level method, so frame 2 is its caller; through a
    // wrapper such as log or warn, that frame is the wrapper itself.
    String callerClassName   = elements != null && elements.length > 2 ? elements[2].getClassName() : "N/A";
    String callerMethodName  = elements != null && elements.length > 2 ? elements[2].getMethodName() : "N/A";

    if (DebugFlags.debug) {
      // Keeps only the simple class name, e.g. "ai.evroza.videochat.Foo" becomes "Foo", so the tag
      // is "Foo[EVROZA]".
      int pos = callerClassName.lastIndexOf('.');
      if (pos >= 0)
        callerClassName = callerClassName.substring(pos + 1);
    }

    final String tag = callerClassName + tagPrefix;
    // The counter is read and bumped under the same lock, so each line gets its own number, e.g.
    // "[12][bar] msg".
    synchronized (logChars) {
      int offset = appendChars(logChars, 0, "[");
      offset = appendChars(logChars, offset, Integer.toString(logCounter));
      offset = appendChars(logChars, offset, "][");
      offset = appendChars(logChars, offset, callerMethodName);
      offset = appendChars(logChars, offset, "] ");
      offset = appendChars(logChars, offset, data);
      data = new String(logChars, 0, offset);
      logCounter++;
    }

    // print to logcat ...
    if (enabled) {
      // Level 3 matches no case, which is how fileOnly skips logcat while still reaching the
      // buffer below.
      switch (level) {
        case 0:
          Log.i(tag, data);
          break;
        case 1:
          Log.d(tag, data);
          break;
        case 2:
          Log.e(tag, data);
          break;
      }
    }

    // Read once into a local because the disable path sets logBuffer to null from another thread.
    final CircularDeque<String> buffer = logBuffer;
    if (buffer != null) {
      try {
        // to file ...
        synchronized (logChars) {
          // The file line wraps the logcat line, e.g. "[1700000000000][Foo[EVROZA]] [12][bar] msg".
          // It is cut again at 4096 chars.
          int offset = appendChars(logChars, 0, "[");
          offset = appendChars(logChars, offset, Long.toString(System.currentTimeMillis()));
          offset = appendChars(logChars, offset, "][");
          offset = appendChars(logChars, offset, tag);
          offset = appendChars(logChars, offset, "] ");
          offset = appendChars(logChars, offset, data);
          data = new String(logChars, 0, offset);
        }

        // append to buffer ...
        synchronized (buffer) {
          // Caps the queue: beyond 5120 entries the oldest are dropped until 4096 remain, before
          // the new line is added.
          if (buffer.size() > 5 * 1024) {
            Log.i("LOG" + tagPrefix, "ERROR! too many logs, drop ....");
            while (buffer.size() > 4 * 1024)
              buffer.pollFirst();
          }
          buffer.addLast(data);
        }

        // flush to file if necessary ...
        if (buffer.size() > 1024)
          ThreadDispatcher.executeScheduled(flushTask);

      }
      catch (Throwable ignored) {
      }
    }
  }

  /**
   * Written when logLevel is -1 or 0.
   */
  public static void info(String message)
  {
    switch (logLevel) {
      case -1:
      case 0:
        writeLog(0, message);
        break;
    }
  }

  /**
   * Written when logLevel is -1, 0 or 1.
   */
  public static void debug(String message)
  {
    switch (logLevel) {
      case -1:
      case 0:
      case 1:
        writeLog(1, message);
        break;
    }
  }

  /**
   * Written for any logLevel from -1 to 2.
   */
  public static void error(String message)
  {
    switch (logLevel) {
      case -1:
      case 0:
      case 1:
      case 2:
        writeLog(2, message);
        break;
    }
  }

  /**
   * Ignores logLevel and enabled; it writes only to the buffer, and only while file logging is set
   * up.
   */
  public static void fileOnly(String data) {
    if (logBuffer != null) {
      writeLog(3, data);
    }
  }

  public static void infoWithThrowable(String message, Throwable e)
  {
    switch (logLevel) {
      case -1:
      case 0:
        // When the throwable is null or network-related, the trace is empty and the message just
        // ends in a newline.
        writeLog(0, message + "\n" + stackTraceToString(e));
        break;
    }
  }

  public static void debugWithThrowable(String message, Throwable e)
  {
    switch (logLevel) {
      case -1:
      case 0:
      case 1:
        writeLog(1, message + "\n" + stackTraceToString(e));
        break;
    }
  }

  public static void errorWithThrowable(String message, Throwable e)
  {
    switch (logLevel) {
      case -1:
      case 0:
      case 1:
      case 2:
        writeLog(2, message + "\n" + stackTraceToString(e));
        break;
    }
  }

  public static void fileOnlyWithThrowable(String message, Throwable e)
  {
    if (logBuffer != null) {
      writeLog(3, message + "\n" + stackTraceToString(e));
    }
  }

  // Other names callers use for the levels above.
  public static void info(String message, Throwable e) {
    infoWithThrowable(message, e);
  }

  public static void debug(String message, Throwable e) {
    debugWithThrowable(message, e);
  }

  public static void error(String message, Throwable e) {
    errorWithThrowable(message, e);
  }

  public static void log(String message) {
    info(message);
  }

  public static void logDebug(String message) {
    debug(message);
  }

  public static void logWithThrowable(String message, Throwable e) {
    infoWithThrowable(message, e);
  }

  public static void logError(String message, Throwable e) {
    errorWithThrowable(message, e);
  }

  public static void fixme(String message, Throwable e) {
    errorWithThrowable(message, e);
  }

  public static void warn(String message) {
    info(message);
  }

  public static void warn(String message, Throwable e) {
    infoWithThrowable(message, e);
  }

  public static void warnWithThrowable(String message, Throwable e) {
    infoWithThrowable(message, e);
  }

  /**
   * Returns "" for null, or when any exception in the cause chain is an UnknownHostException;
   * otherwise it returns the full printed trace.
   */
  public static String stackTraceToString(Throwable throwable)
  {
    if (throwable == null)
      return "";

    Throwable t = throwable;
    while (t != null) {
      // suppress stack traces caused by UnknownHostException ...
      if (t instanceof UnknownHostException) {
        return "";
      }
      t = t.getCause();
    }

    final StringWriter sw = new StringWriter();

    // If printing fails, the failure goes to stderr and whatever was written so far is still
    // returned.
    try {
      final PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
    }
    catch (final Throwable failure) {
      failure.printStackTrace();
    }

    return sw.toString();
  }

  /**
   * Always deferred: the enable or disable work is posted to the internal thread.
   */
  public static void enableFileLog(boolean enabled)
  {
    setFileLogEnabled(enabled, false);
  }

  public static void setFileLogEnabled(boolean enabled, boolean immediate)
  {
    final String state = Environment.getExternalStorageState();
    // A request to enable while external storage is not mounted is turned into a disable.
    if (enabled && !android.os.Environment.MEDIA_MOUNTED.equals(state)) {
      enabled = false;
      Log.e("LOG", "ERROR: sdcard not available, could not create log file -- disable it");
    }

    if (enabled) {
      Log.e("LOG", " ");
      Log.e("LOG", "#######################################################################################");
      Log.e("LOG", "#  WARNING! WARNING! enabling file based log - this would degrade app performance!!!  #");
      Log.e("LOG", "#######################################################################################");
      Log.e("LOG", " ");

      // The file is named after the process, so each process writes its own "<name>.log" in the
      // files directory.
      Runnable runnable = new Runnable()
      {
        public void run()
        {
          String packageName = PackageHelper.getPackageName2();
          String processName = ProcessUtils.getSafeProcessName();
          String procName = ProcessUtils.getCurrentProcessName();

          int pid = Process.myPid();
          int uid = Process.myUid();

          String startTime = TimeUtils.formatNow();
          String buildTime = PackageHelper.getBuildTime();

          String logFileName = processName + ".log";
          File logFile = new File(StorageDirs.getFilesDir2(), logFileName);
          File backupLogFile = new File(StorageDirs.getFilesDir2(), logFileName + ".bak");

          // PrintWriter(File) truncates the file, so the previous run is renamed to .bak first
          // when keepBackup is set.
          if (FileLogger.keepBackup) {
            logFile.renameTo(backupLogFile);
            FileLogger.backupLogFile = backupLogFile;
          } else {
            FileLogger.backupLogFile = null;
          }

          try {
            // Closes any writer from an earlier enable before replacing it.
            PrintWriter oldWriter = logWriter;
            if (oldWriter != null)
              oldWriter.close();
            currentLogFile = logFile;
            logWriter = new PrintWriter(logFile);
            // Setting logBuffer is what makes writeLog start queuing file lines.
            logBuffer = new CircularDeque<>(1024);

            logWriter.println("+++ LOG start @ " + startTime);
            logWriter.println("+++ packageName: " + packageName);
            logWriter.println("+++ processName: " + procName);
            logWriter.println("+++ processID: "   + pid);
            logWriter.println("+++ userID: "      + uid);
            logWriter.println("+++ logFileName: " + logFile.getPath());
            logWriter.println("+++ compile at: "  + buildTime);
            logWriter.println();
            logWriter.println(DeviceInfo.getInfo());
            logWriter.println();

            // Cancels any earlier schedule so only one periodic flush runs, first after 60 s and
            // then every 60 s.
            ScheduledFuture<?> future = flushFuture;
            if (future != null) {
              future.cancel(false);
            }
            flushFuture = ThreadDispatcher.scheduleAtFixedRate(flushTask, 60, 60, TimeUnit.SECONDS);

            Log.e("LOG", "enable file log success @ " + logFile.getCanonicalPath());
            Log.e("LOG", " ");

          } catch (Exception e) {
            // On failure the fields are cleared and a deferred disable is posted, so logging falls
            // back to logcat only.
            currentLogFile = null;
            logWriter = null;
            logBuffer = null;
            enableFileLog(false);
            Log.e("LOG", "Unable to create file log @ " + logFileName, e);
          }
        }
      };

      // Cleanup is rescheduled whether or not the file opens: first after 5 minutes, then every
      // 10.
      ScheduledFuture<?> oldCleanup = cleanupFuture;
      if (oldCleanup != null)
        oldCleanup.cancel(false);
      cleanupFuture = ThreadDispatcher.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          // clear old logs ...
          cleanOldLogs();
        }
      }, 5 * 60L, 10 * 60L, TimeUnit.SECONDS);

      // immediate runs the setup on the calling thread; otherwise it is posted.
      if (immediate)
        runnable.run();
      else
        ThreadDispatcher.postToInternal(runnable);
    }
    else {
      ScheduledFuture<?> oldCleanup = cleanupFuture;
      cleanupFuture = null;
      if (oldCleanup != null)
        oldCleanup.cancel(false);
      Runnable runnable = new Runnable()
      {
        public void run()
        {
          // Flushes first, while logWriter is still set, so queued lines are written before the
          // buffer is dropped.
          try { flushTask.run(); } catch (Exception ignored) {}
          logBuffer = null;
          ScheduledFuture<?> future = flushFuture; flushFuture = null;
          if (future != null)
            future.cancel(false);

          try {
            // Clears the field before writing the footer, so a concurrent flushTask finds no
            // writer and returns.
            PrintWriter pw = logWriter; logWriter = null;
            if (pw != null)
            {
              String packageName = PackageHelper.getPackageName2();
              String procName = ProcessUtils.getCurrentProcessName();

              int pid = Process.myPid();
              int uid = Process.myUid();

              pw.println("--- LOG stop @ " + TimeUtils.formatNow());
              pw.println("--- packageName: " + packageName);
              pw.println("--- processName: " + procName);
              pw.println("--- processID: "   + pid);
              pw.println("--- userID: "      + uid);
              pw.println();
              pw.flush();
              pw.close();
            }
          } catch (Exception ignored) {
          } finally {
            logWriter = null;
            logBuffer = null;
          }
        }
      };

      if (immediate)
        runnable.run();
      else
        ThreadDispatcher.postToInternal(runnable);
    }
  }

  /**
   * Deletes old or future-dated .log files in the log directory, at most 20 per scan, and stops
   * rescanning after a scan that finds none.
   */
  static void cleanOldLogs()
  {
    if (!cleanupPending)
      return;

    final StopwatchGroup s = new StopwatchGroup(1);
    s.start(0);

    final File dir = StorageDirs.getLogDir();
    final String[] files = dir.list(new FilenameFilter() {
      // 3 days is 259,200,000 ms, which still fits in an int before widening.
      final long maxAge = 3 * 24 * 60 * 60 * 1000;  // 3 days
      final long now = System.currentTimeMillis();
      int maxDel = 20;

      @Override
      public boolean accept(File dir, String filename) {

        if (maxDel <= 0) {
          // do not delete too many files
          return false;
        }

        if (!filename.endsWith(".log"))
          return false;

        File file = new File(dir, filename);
        long t = file.lastModified();
        // Grouped as (regular file modified more than 1 s in the future) or (older than 3 days);
        // e.g. a file last changed 4 days ago is accepted.
        if (file.isFile() && t > now + 1000L || now - t > maxAge)
        {
          maxDel--;
          return true;
        }

        return false;
      }
    });

    // dir.list returns null when the directory is missing or unreadable; that counts as nothing to
    // clean.
    if (files == null || files.length == 0) {
      // do not need scan again...
      cleanupPending = false;
      return;
    }

    for (String s1 : files) {
      File file = new File(dir, s1);
      if (file.isFile()) {
        try { file.delete(); } catch (Exception ignored) {}
      }
    }

    // With one stopwatch and one sample, the "average" is just this scan's duration in ms.
    s.elapsed(0);
    FileLogger.info("clear: " + s.getAverage(0));
  }

  /**
   * Must be called on the UI thread, since it wraps that thread's current handler. The wrapper
   * logs a banner and the trace at error level, flushes synchronously so the crash reaches the
   * file before the process dies, and then passes the exception on to the previous handler.
   */
  public static void installCrashHandler()
  {
    ThreadUtils.ensureUiThread();

    Thread thread = Thread.currentThread();
    final Thread.UncaughtExceptionHandler old = thread.getUncaughtExceptionHandler();

    thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        FileLogger.error("############# [BEGIN] ####################################");
        FileLogger.error(deviceInfo);
        FileLogger.error("----------------------------------------------------------" + DeviceInfo.getInfo());
        FileLogger.error("----------------------------------------------------------");
        FileLogger.errorWithThrowable("!!!!!! Uncaught Exception from main thread: " + e.getClass().getName(), e);
        FileLogger.error("############# [END] ######################################");

        if (flushTask != null)
          flushTask.run();

        old.uncaughtException(t, e);
      }
    });
  }

  /**
   * The "flush" line is queued before flushTask runs, so it is written out in the same pass.
   */
  public static void flushToFile()
  {
    info("flush log to file ...");
    if (flushTask != null)
      flushTask.run();
  }

  /**
   * Copies the current log file (true) or the .bak file (false) to outputStream, flushing the
   * queue first; the stream is not closed here. It throws FileNotFoundException if the chosen file
   * is gone, and only logs an error when none is set.
   */
  public static void writeFileLog(boolean useCurrentOrBackup, OutputStream outputStream) throws IOException
  {
    if (useCurrentOrBackup) {
      // These header lines go through info, so logLevel can drop them.
      info("----------------------------------------------------------");
      info(deviceInfo);
      info("----------------------------------------------------------" + DeviceInfo.getInfo());
      info("----------------------------------------------------------");
    }

    File src = useCurrentOrBackup ? currentLogFile : backupLogFile;

    if (src != null) {
      if (!src.exists())
        throw new FileNotFoundException(src.toString());

      flushToFile();
      byte[] buf = new byte[4096];
      int len = 0;
      FileInputStream inp = new FileInputStream(src);
      try {
        do {
          // read returns -1 at end of file, which ends the loop.
          len = inp.read(buf, 0, buf.length);
          if (len > 0)
            outputStream.write(buf, 0, len);
        }
        while (len > 0);
      } finally {
        AppContext.closeQuietly(inp);
      }
    }
    else {
      Log.e("LOG", "error: file log not enabled");
    }
  }

  /**
   * Writes every queued line to logWriter and flushes; it does nothing while no writer is open.
   */
  static Runnable flushTask = new Runnable()
  {
    @Override
    public void run()
    {
      PrintWriter pw = logWriter;
      if (pw == null)
        return;

      boolean ok = true;

      try {
        final CircularDeque<String> buffer = FileLogger.logBuffer;
        if (buffer != null) {
          if (buffer.size() > 10) {
            // This info call queues its own line before the drain below, so that line is written
            // in this pass.
            FileLogger.info("flush file log to disk ... " + buffer.size());
          }
          // Holds the buffer lock for the whole drain, so writeLog callers block until the write
          // finishes.
          synchronized (buffer) {
            while (!buffer.isEmpty()) {
              String s = buffer.pollFirst();
              pw.println(s);
            }
          }
          pw.flush();
        }
      } catch (Throwable t) {
        Log.e("LOG" + tagPrefix, "failed to flush", t);
        ok = false;
      }

      if (!ok) {
        Log.e("LOG", "Unable to flush file log to disk, now disable it");
        // Any failure turns file logging off through the deferred disable path.
        setFileLogEnabled(false, false);
      }
    }
  };

}
