/*
 * Collects timestamped startup messages in memory, each stamped with the ms of uptime since this
 * class was loaded; the first entry is added during class initialisation.
 */
package ai.evroza.videochat;

import android.os.SystemClock;

import java.util.LinkedList;

public class StartupLog
{
  /**
   * uptimeMillis excludes deep sleep, so elapsedMs measures awake time only.
   */
  static final long startTime = SystemClock.uptimeMillis();
  static LinkedList<LogEntry> entries = new LinkedList<>();

  static
  {
    addEntry("startup log start");
  }

  static class LogEntry
  {
    public String message;
    public long elapsedMs;
  }

  public static void addEntry(final String message)
  {
    final long t = SystemClock.uptimeMillis() - startTime;

    LogEntry entry = new LogEntry();
    entry.message = message;
    entry.elapsedMs = t;

    synchronized (entries) {
      entries.addLast(entry);
    }
  }
}
