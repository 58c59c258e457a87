package com.dalveno.video;

import ai.evroza.videochat.FileLogger;

import com.dalveno.jni.DalvenoAppNative;

// Stand-in for libzayhuapp's RaptorQ self-test: no RaptorQ codec exists here, so the test fails.
public class RaptorQTest {
    static {
        DalvenoAppNative.isLoaded();
    }

    public boolean runTest(){
        // Zero means success. Any other value is treated as a failure.
        int kRet = nativeRunRaptorQTest();
        if (kRet != 0)
        {
            FileLogger.info("run RaptorQ test FAILED!");
        }
        else
        {
            FileLogger.info("run RaptorQ test SUCCESS");
        }
        return (kRet == 0);
    }

    private int nativeRunRaptorQTest() {
        return -1;
    }
}
