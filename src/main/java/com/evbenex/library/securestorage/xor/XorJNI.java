package com.evbenex.library.securestorage.xor;

import android.os.Process;
import android.util.Log;

public class XorJNI {
    private static final boolean libraryLoaded;

    static {
        boolean loaded;
        try {
            System.loadLibrary("ss");
            loaded = true;
        } catch (Throwable e) {
            Log.e("ERR", "unable to load jni library, this might happen during upgrading." +
                    "kill self silently and wait for relaunch", e);
            // On a load failure the process kills itself; the flag below is only reached if
            // killProcess returns.
            Process.killProcess(Process.myPid());
            loaded = false;
        }
        libraryLoaded = loaded;
    }

    public native static int xor(byte[] buffer, int offset, int length, byte[] key, long keyId, int flag);
}
