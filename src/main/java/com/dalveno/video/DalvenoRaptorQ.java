package com.dalveno.video;

import com.dalveno.jni.DalvenoAppNative;

/**
 * Thin JNI binding whose methods are implemented in native code; arguments named with Ptr carry
 * native handles as long values.
 */
// Stand-in for libzayhuapp's RaptorQ FEC (no RaptorQ codec is served): no encoder or decoder is
// ever made, so every handle is 0 and FEC packets are not produced or recovered.
public class DalvenoRaptorQ {


    // RaptorQ native methods
    public long[] nativeRaptorQEnc(int maxMemory, byte[] data, long dataOffset, long dataLen, int symbolSize, int repairSymbols, int sourceBlockNumber) {
        return null;
    }

    public long nativeRaptorQEncode(long encoderPtr, byte[] data, long dataOffset, long dataLen, int symbolSize, int repairSymbols, int sourceBlockNumber) {
        return 0;
    }

    public int nativeRaptorQId(int sourceBlockNumber, int encodingSymbolId) {
        return 0;
    }

    public long nativeRaptorQDec(int endianness, long converterPtr, long symbolSize) {
        return 0;
    }

    public long nativeRaptorQMaxRepair(long converterPtr, int symbolSize) {
        return 0;
    }

    public int nativeRaptorQSymbols(long converterPtr, int symbolSize) {
        return 0;
    }

    public int nativeRaptorQSymbolSize(long converterPtr) {
        return 0;
    }

    public long nativeRaptorQBytes(long zfec_padding_ptr) {
        return 0;
    }

    public void nativeRaptorQFree(long converterPtr, long zfec_padding_ptr, byte[] packetData) {
    }

    public long nativeRaptorQDecode(long decoderPtr, byte[] padding, long paddingOffset, long converterPtr, int symbolSize) {
        return 0;
    }

    public boolean nativeRaptorQAddSymbolId(long converterPtr, byte[] packetData, long packetDataOffset, long packetDataLen, int sourceBlockNumber, int encodingSymbolId) {
        return false;
    }

    public int nativeRaptorQPrecompute(long maxMemory, int concurrency, boolean foreground) {
        return 0;
    }

    static {
        // Calling a static method of DalvenoAppNative forces that class to initialize before this
        // class finishes its own setup, so its static work runs before any native call here.
        DalvenoAppNative.isLoaded();
    }
}
