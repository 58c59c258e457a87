package ai.evroza.videochat;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

/**
 * Holds the application context for code that has no Context at hand, plus small helpers that
 * need it (close quietly, storage and network readiness).
 */
public class AppContext {

    private static Application application;
    public static String mainProcessName;

    public static void init(Application app) {
        application = app;
        mainProcessName = app.getPackageName();
    }

    public static Context getContext() {
        return application;
    }

    public static Context get() {
        return application;
    }

    public static Context getInstance() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    public static Object getSystemService(String name) {
        return application.getSystemService(name);
    }

    public static String getAppName() {
        return application.getString(R.string.app_name);
    }

    public static String getCacheDir() {
        return application.getCacheDir().getAbsolutePath();
    }

    public static boolean ensureDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isReady() {
        return isStorageReady();
    }

    public static boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void close(AutoCloseable c) {
        closeQuietly(c);
    }

    public static void closeSilently(AutoCloseable c) {
        closeQuietly(c);
    }

    public static void closeStream(AutoCloseable c) {
        closeQuietly(c);
    }

    public static void closeSocket(AutoCloseable c) {
        closeQuietly(c);
    }

    public static void closeCursor(Cursor c) {
        closeQuietly(c);
    }

    public static void logArray(String title, Object[] values) {
        FileLogger.info(title + " " + Arrays.toString(values));
    }

    public static void logValues(String title, Object[] values) {
        logArray(title, values);
    }
}
