package com.dalveno.library.jni;

import ai.evroza.videochat.FileLogger;

public class DalvenoNative {

    static {
        // The methods of libdalveno have Java bodies in this package, so no library is loaded.
        try {
            nativeSetDebug(FileLogger.keepBackup);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("unable set native debug == ", t);
        }
        loaded = true;
    }

    static boolean isLoaded() {
        return loaded;
    }

    public static final boolean loaded;

    static volatile boolean debug;

    private static void nativeSetDebug(boolean debug) {
        DalvenoNative.debug = debug;
    }
}
