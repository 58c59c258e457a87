/*
 * Finds and caches the name of the running process by matching its pid against the system's
 * running-process list. A short hash form and a file-safe form are derived from that name. Only a
 * found name is cached, so "unknown" results are retried on later calls. ensureMainProcess
 * compares the name with AppContext.mainProcessName and throws on a mismatch, and exitProcess
 * flushes the log before killing the process.
 */
package ai.evroza.videochat;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 
 * 与进程相关的控制
 * 
 */
public class ProcessUtils {
	static String processName;
	static String shortProcessName;

	public static void ensureMainProcess() {
		if (!getCurrentProcessName().equals(AppContext.mainProcessName)) {
			throw new IllegalStateException(
					"ensureMainProcess: process environment check failed");
		}
	}
	
	/**
	 * 获取进程名称
	 */
	public static String getProcessName(Context context) {
		// A null process list or no matching pid returns "unknown" without caching it.
		if (processName == null) {
			int pid = android.os.Process.myPid();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
					.getRunningAppProcesses();
			if (runningAppProcesses == null) {
				return "unknown";
			}

			for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
				if (processInfo.pid == pid) {
					processName = processInfo.processName;
					return processName;
				}
			}
		}
		
		return processName == null ? "unknown" : processName;
	}
	
	/**
	 * 获取当前的进程名称
	 */
	public static String getCurrentProcessName() {
		if (processName != null) {
			return processName;
		}

		Context context = AppContext.getContext();
		if (context == null) {
			return "unknown";
		}
		
		return getProcessName(context);
	}

	
	/**
	 * 获取短的进程名称
	 */
	public static String getShortProcessName() {
		if (shortProcessName == null) {
			// Takes the first four characters of DigestUtil.md5 of the name. This is cached even
			// when the name was "unknown".
			shortProcessName = DigestUtil.md5(getCurrentProcessName())
					.substring(0, 4);
		}
		return shortProcessName;
	}
	
	/**
	 * 获取安全的进程名称
	 */
	public static String getSafeProcessName() {
		// For example, "app:remote" becomes "app-remote".
		return getCurrentProcessName().replace(':', '-');
	}

	/**
	 * 退出进程
	 */
	public static void exitProcess() {
		FileLogger.debugWithThrowable(
				"############################# Good bye, world ...",
				new Exception());
		// Flushed before killProcess, which ends this process without returning.
		FileLogger.flushToFile();

		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
