package com.dalveno.library.jni;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.NativeLibraryLoader;
import ai.evroza.videochat.ProcessUtils;

public class DalvenoNative {

    static {
        // The system loader is tried first, then the bundled NativeLibraryLoader.
        boolean success = false;
        try {
            System.loadLibrary("dalveno");
            success = true;
        } catch (Throwable t) {
            // fall back to the bundled loader below
        }

        if (!success) {
            try {
                NativeLibraryLoader.load(AppContext.getContext(), "dalveno");
                success = true;
            } catch (Throwable t) {
                FileLogger.errorWithThrowable("unable to load jni library, " +
                        "this might happen during upgrading. " +
                        "kill self silently and wait for relaunch", t);
                // When both loads fail, the process exits. The following assignment only matters
                // if exitProcess returns.
                ProcessUtils.exitProcess();

                success = false;
            }
        }

        // Runs even after a failed load. Any error is logged instead of failing class
        // initialization.
        try {
            nativeSetDebug(FileLogger.keepBackup);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("unable set native debug == ", t);
        }

        // Other classes read this through isLoaded, and calling isLoaded runs this initializer
        // first.
        loaded = success;
    }

    static boolean isLoaded() {
        return loaded;
    }

    public static final boolean loaded;

    private static native void nativeSetDebug(boolean debug);
}
