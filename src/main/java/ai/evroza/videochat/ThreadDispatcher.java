package ai.evroza.videochat;

import android.os.Handler;

/**
 * ThreadHelper under the name most callers use, with the other names they give the same threads:
 * "ui"/"main" is the main looper, "background" the work pool, "worker" the worker looper.
 */
public class ThreadDispatcher extends ThreadHelper {

    public static void postToMainDelayed(Runnable runnable, long delayMs) {
        getMainHandler().postDelayed(runnable, delayMs);
    }

    public static void postToInternalDelayed(Runnable runnable, long delayMs) {
        postToInternalDelayed(runnable, (int) Math.min(Integer.MAX_VALUE, Math.max(0, delayMs)));
    }

    public static void executeDelayed(Runnable task, long delayMs) {
        executeDelayed(task, (int) Math.min(Integer.MAX_VALUE, Math.max(0, delayMs)));
    }

    public static void post(Runnable runnable) {
        postToMain(runnable);
    }

    public static void dispatch(Runnable runnable) {
        postToMain(runnable);
    }

    public static void runOnUi(Runnable runnable) {
        postToMain(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        postToMain(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        postToMain(runnable);
    }

    public static void runOnUiDelayed(Runnable runnable, long delayMs) {
        postToMainDelayed(runnable, delayMs);
    }

    public static Handler getUiHandler() {
        return getMainHandler();
    }

    public static void postToBackground(Runnable runnable) {
        execute(runnable);
    }

    public static void runInBackgroundDelayed(Runnable runnable, long delayMs) {
        executeDelayed(runnable, delayMs);
    }

    public static void runOnWorker(Runnable runnable) {
        getWorkerHandler().post(runnable);
    }

    public static void runDelayed(Runnable runnable, long delayMs) {
        getWorkerHandler().postDelayed(runnable, delayMs);
    }
}
