/*
 * Resamples frames through a handle created from the input size, output size, rotation and crop.
 * Each result goes into outputBuffer, and an I420 copy goes into i420Buffer. When a caller sets
 * needsUpdate, the next resample with a positive result turns the I420 copy into an RGB_565
 * Bitmap, publishes it through the bitmap field and clears the flag. With a zero handle, resample
 * touches nothing and returns 0.
 */
package com.dalveno.video.record.encoder;

import ai.evroza.videochat.FileLogger;

import android.graphics.Bitmap;

import com.dalveno.jni.DalvenoAppNative;
import com.dalveno.utils.YUVUtils;

import java.util.Arrays;

/**
 * Wraps a native resampler for scaling, rotating and cropping frames. On request it also builds a
 * preview Bitmap from the I420 copy of a frame.
 */
// Stand-in for libzayhuapp's software resampler (unused): creation gives the 0 handle.
public class MediaSWCodecResample {

    private static boolean logEnabled;
    private static final boolean soLoaded;
    static {
        soLoaded = DalvenoAppNative.isLoaded();
    }
    private long nativeHandle = 0;
    /**
     * Sized width*height*3/2 in the constructor, which is the I420 frame size: 640x480 gives
     * 460800 bytes.
     */
    private byte[] i420Buffer;
    private int width;
    private int height;
    /**
     * Volatile, so a thread reading the preview sees the latest Bitmap that resample assigned.
     */
    public volatile Bitmap bitmap;
    public byte [] outputBuffer = new byte[50240];
    private long nativeCreateResampler(int width, int height, int outputWidth,
                                                          int outputHeight,int outputRotateDegree,
                                                          int cropSizeHalf) {
        return 0;
    }
    private int nativeReleaseResampler(long codecHandle) {
        return 0;
    }
    private int nativeResampleFrame(long codecHandle, byte[] inputFrame,
                                                     int inputFrameLength, byte[] outputFrame, int outputFrameMaxLength,
                                                     byte [] i420Frame,int i420FrameMaxLength) {
        return -1;
    }
    private void YUVtoARBG(byte[] nv12DataBuffer,int width,int height,int outputARGBbyte[]) {
    }
    public MediaSWCodecResample(
            int width, int height, int outputWidth, int outputHeight,int outputRotateDegree,int cropSize) {
        nativeHandle = nativeCreateResampler(width, height, outputWidth, outputHeight,outputRotateDegree,cropSize);
        i420Buffer = new byte[width*height*3/2];
        this.width  = width;
        this.height = height;

    }

    public void release() {
        FileLogger.info("release codec");
        if (nativeHandle != 0) {
            nativeReleaseResampler(nativeHandle);
        } else {
            if (logEnabled) {
                FileLogger.info("release codec while codec addr is 0!");
            }
        }
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
        outputBuffer = null;
    }
    /**
     * A one-shot request: a caller sets it, and resample clears it after building a new bitmap. It
     * is acted on only when a frame resamples with a positive result.
     */
    public boolean needsUpdate;

    public int resample(byte[] inputBuffer, int offset, int inputByteSize) {

        int headerLength = 0;
        if (nativeHandle != 0) {
            // Zeroing first means bytes past this frame's result never hold data from an earlier
            // frame.
            Arrays.fill(outputBuffer, (byte)0);
            headerLength = nativeResampleFrame(nativeHandle, inputBuffer, inputByteSize,
                    outputBuffer, outputBuffer.length,i420Buffer,i420Buffer.length);
            // A positive return counts the bytes written to outputBuffer and is returned
            // unchanged. Zero or a negative value skips the preview.
            if (headerLength > 0) {
                byte packetType =  outputBuffer[4];
                if (needsUpdate) {
                    // Dividing by 1 keeps the preview at the input size, so the scale step copies
                    // at the same dimensions.
                    int outWidth = width / 1;
                    int outHeight = height / 1;
                    // FourCC "NV21"
                    long type = 825382478L;
                    int nv21DataLen = outWidth * outHeight * 3 / 2;
                    byte[] nv21Data = new byte[nv21DataLen];

                    YUVUtils.nativeI420Scale(i420Buffer, 0, i420Buffer.length, width, height, nv21Data, outWidth, outHeight, 1);
                    byte[] rotateData = new byte[nv21DataLen];
                    // Converts with a stride of outWidth for Y and outWidth/2 for each chroma
                    // plane, writing into rotateData in the format given by type.
                    YUVUtils.nativeConvertFromI420(nv21Data, 0, nv21Data.length, outWidth, outWidth/2,outWidth/2, rotateData, outWidth, outWidth, outHeight, type);
                    int[] outARBG = new int[outWidth * outHeight];
                    // Fills one packed ARGB int per pixel, and createBitmap then stores the pixels
                    // as RGB_565.
                    YUVtoARBG(rotateData, outWidth, outHeight, outARBG);
                    final Bitmap toSetBitmap = Bitmap.createBitmap(outARBG, outWidth, outHeight, Bitmap.Config.RGB_565);
                    // The previous preview is recycled before the field is replaced, so anyone
                    // holding the old reference must not draw it afterwards.
                    if(bitmap!=null)
                        bitmap.recycle();
                    bitmap = toSetBitmap;
                    needsUpdate = false;
                }
            }
        }
        return headerLength;
    }
}
