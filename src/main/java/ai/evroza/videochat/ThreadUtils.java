/*
 * Checks and switches threads. The checks compare the calling thread's Looper with the main
 * Looper. A failed check throws IllegalStateException in debug builds and otherwise only logs it,
 * so release callers carry on. The remaining methods forward to those checks or to ThreadHelper,
 * for posting work to the main thread, a background executor or a worker handler.
 */
package ai.evroza.videochat;

import android.os.Looper;

/**
 * 
 * 与线程相关的工具类
 * 
 */
public class ThreadUtils {

	
	/**
	 * 确保当前的线程是UI线程
	 */
	public static void ensureUiThread() {
		if (!ThreadUtils.isUiThread()) {
			IllegalStateException ex = new IllegalStateException(
					"ensureUiThread: thread check failed");
			if (DebugFlags.DEBUG) {
				throw ex;
			} else {
				FileLogger.errorWithThrowable(
						"ensureUiThread: thread check failed", ex);
			}
		}
	}

	
	public static void ensureNonUiThread() {
		if (ThreadUtils.isUiThread()) {
			IllegalStateException ex = new IllegalStateException(
					"ensureNonUiThread: thread check failed");
			if (DebugFlags.DEBUG) {
				throw ex;
			} else {
				FileLogger.errorWithThrowable(
						"ensureNonUiThread: thread check failed", ex);

			}
		}
	}

	/**
	 * A thread without a Looper gets null from myLooper, which never equals the main Looper, so it
	 * counts as a non-UI thread.
	 */
	public static boolean isUiThread() {
		Looper currentLooper = Looper.myLooper();
		Looper mainLooper = Looper.getMainLooper();

		return mainLooper.equals(currentLooper);
	}

	// Other names callers use for the checks above and for the usual threads.
	public static void checkNotMainThread() {
		ensureNonUiThread();
	}

	public static void ensureBackgroundThread() {
		ensureNonUiThread();
	}

	public static void assertWorkerThread() {
		ensureNonUiThread();
	}

	public static void assertMainThread() {
		ensureUiThread();
	}

	public static void runOnUiThread(Runnable task) {
		ThreadHelper.postToMain(task);
	}

	public static void postOnMainThread(Runnable task) {
		ThreadHelper.postToMain(task);
	}

	public static void postOnBackgroundThread(Runnable task) {
		ThreadHelper.execute(task);
	}

	public static void runAsync(Runnable task) {
		ThreadHelper.execute(task);
	}

	public static void runInWorker(Runnable task) {
		ThreadHelper.getWorkerHandler().post(task);
	}
}
