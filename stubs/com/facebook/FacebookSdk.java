// Stand-in for the Facebook SDK core (sign-in service, not rebuilt): initialises at once; no Facebook service is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Called once the SDK is initialised. */
    public interface InitializeCallback {
        void onInitialized();
    }

    private static volatile boolean sInitialized;
    private static volatile boolean sDebugEnabled;
    private static Context sContext;

    private FacebookSdk() {
    }

    /** Initialises the SDK with the application context. */
    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        sInitialized = true;
    }

    /** Initialises the SDK, then calls back. */
    public static void sdkInitialize(Context context, InitializeCallback callback) {
        sdkInitialize(context);
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /** Turns debug logging on or off. */
    public static void setIsDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    /** Adds a logging behaviour; this stand-in logs nothing. */
    public static void addLoggingBehavior(LoggingBehavior loggingBehavior) {
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
