// Stand-in for the Facebook SDK core (sign-in service, not rebuilt): initialises at once; no Facebook service is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Called once the SDK is initialised. */
    public interface a {
        void a();
    }

    private static volatile boolean sInitialized;
    private static volatile boolean sDebugEnabled;
    private static Context sContext;

    private FacebookSdk() {
    }

    /** Initialises the SDK with the application context. */
    public static synchronized void a(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        sInitialized = true;
    }

    /** Initialises the SDK, then calls back. */
    public static void a(Context context, a callback) {
        a(context);
        if (callback != null) {
            callback.a();
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /** Turns debug logging on or off. */
    public static void a(boolean enabled) {
        sDebugEnabled = enabled;
    }

    /** Adds a logging behaviour; this stand-in logs nothing. */
    public static void a(Object loggingBehavior) {
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
