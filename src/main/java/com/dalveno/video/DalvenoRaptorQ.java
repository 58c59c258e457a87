package com.dalveno.video;

import com.dalveno.jni.DalvenoAppNative;

/**
 * Thin JNI binding whose methods are implemented in native code; arguments named with Ptr carry
 * native handles as long values.
 */
public class DalvenoRaptorQ {


    // RaptorQ native methods
    public native long[] nativeRaptorQEnc(int maxMemory, byte[] data, long dataOffset, long dataLen, int symbolSize, int repairSymbols, int sourceBlockNumber);

    public native long   nativeRaptorQEncode(long encoderPtr, byte[] data, long dataOffset, long dataLen, int symbolSize, int repairSymbols, int sourceBlockNumber);

    public native int    nativeRaptorQId(int sourceBlockNumber, int encodingSymbolId);

    public native long   nativeRaptorQDec(int endianness, long converterPtr, long symbolSize);

    public native long   nativeRaptorQMaxRepair(long converterPtr, int symbolSize);

    public native int    nativeRaptorQSymbols(long converterPtr, int symbolSize);

    public native int    nativeRaptorQSymbolSize(long converterPtr);

    public native long   nativeRaptorQBytes(long zfec_padding_ptr);

    public native void   nativeRaptorQFree(long converterPtr, long zfec_padding_ptr, byte[] packetData);

    public native long   nativeRaptorQDecode(long decoderPtr, byte[] padding, long paddingOffset, long converterPtr, int symbolSize);

    public native boolean nativeRaptorQAddSymbolId(long converterPtr, byte[] packetData, long packetDataOffset, long packetDataLen, int sourceBlockNumber, int encodingSymbolId);

    public native int nativeRaptorQPrecompute(long maxMemory, int concurrency, boolean foreground);

    static {
        // Calling a static method of DalvenoAppNative forces that class to initialize before this
        // class finishes its own setup, so its static work runs before any native call here.
        DalvenoAppNative.isLoaded();
    }
}
