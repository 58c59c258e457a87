/*
 * Drives an encoder, reached through a long handle, that is created from the bitmap's size, the
 * frame rate, the gop length and the duration. The encoder is called once per frame, each encoded
 * chunk is appended to a .h264 file, and that file is then handed to an mp4ToTS converter to
 * produce a .ts file. The constructor fixes both paths and loads the bitmap into the encoder.
 * convertToTs triggers fps*duration frames before converting. release frees the handle, drops
 * frameBuffer and deletes the .h264 file, so it has to come after convertToTs.
 */
package com.dalveno.video.player;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.StorageDirs;

import android.graphics.Bitmap;
import android.os.Environment;

import com.dalveno.jni.DalvenoAppNative;
import com.dalveno.jni.mp4ToTS;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Encodes frames from a bitmap with a native encoder, appends each encoded frame to a raw .h264
 * file in a cache directory, then converts that file to a .ts file.
 */
// Stand-in for libzayhuapp's H.264 watermark encoder: creation gives the 0 handle (no encoder).
public class MediaWaterMark {

    private static boolean logEnabled;
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    private static final boolean soLoaded;
    static {
        soLoaded = DalvenoAppNative.isLoaded();
    }
    /**
     * Zero means no encoder. release frees only a nonzero handle and then resets it to zero, so a
     * second release frees nothing.
     */
    private long nativeHandle = 0;

    private long nativeCreateWaterMark(int wid, int hei, int bitrate, int fps, int totalFrame, int gop) {
        return 0;
    }
    private int width;
    private int height;
    private int fps;
    private int duration;
    private int nativeTirgger(long waterMarkCodecHandle, byte buffer [], int offset) {
        return -1;
    }
    private int nativeReleaseWaterMark(long waterMarkCodecHandle) {
        return 0;
    }
    private int nativeSetBitMap(long waterMarkCodecHandle,Bitmap bitmap) {
        return -1;
    }
    private String h264path ="";
    private String mp4path = "";
    private mp4ToTS   tsconverter = new mp4ToTS();
    /**
     * Receives each encoded chunk. trigger writes out only the first n bytes, where n is the
     * positive count returned by nativeTirgger.
     */
    public byte[] frameBuffer = new byte[50240];
    public MediaWaterMark(Bitmap bitmap, int fps, int gop, int duration) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The bitrate is 2% of width*height*4, multiplied by fps. A 320x240 bitmap at 15 fps gives
        // (int)(307200*0.02)=6144, times 15 = 92160.
        int bitrate = (int)(width*height*4*0.02)*fps;
        // The encoder is told fps*(duration+1) frames, one second more than the fps*duration that
        // convertToTs triggers. At 15 fps over 3 seconds that is 60 here against 45 triggers.
        nativeHandle = nativeCreateWaterMark(width, height, bitrate, fps, fps*(duration+1), gop);
        this.width  = width;
        this.height = height;
        this.fps    = fps;
        this.duration = duration;
        Environment.getExternalStorageDirectory();
        StorageDirs.getCacheDir2("videomessage");
        File cacheDir1 = new File("/sdcard/", "evbenex/.yc_vrc");
        if (!cacheDir1.isDirectory()) {
            cacheDir1.mkdirs();
        }
        final String nowName = formatNow();
        long time = System.currentTimeMillis();
        // The formatted time plus the milliseconds gives one stem that the .h264 and .ts paths
        // share, so the two outputs of one instance can be matched.
        File file = new File(cacheDir1.getAbsolutePath(), nowName + "_" + time+".h264");
        h264path = file.getAbsolutePath();
        file = new File(cacheDir1.getAbsolutePath(), nowName + "_" + time+".ts");
        mp4path = file.getAbsolutePath();
        setBitmap(bitmap);

    }

    private static final String formatNow() {
        GregorianCalendar c = new GregorianCalendar();
        return fileNameFormat.format(c.getTime());
    }
    /**
     * Returns true when the path named an existing regular file, whatever delete returned.
     * Directories and missing paths give false.
     */
    private boolean deleteFile(String path) {
        boolean bflag = false;
        File file = new File(path);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists())
        {
            file.delete();
            bflag = true;
        }
        return bflag;
    }
    public void release() {
        FileLogger.info("release codec");
        if (nativeHandle != 0) {
            nativeReleaseWaterMark(nativeHandle);
            nativeHandle = 0;
        } else {
            if (logEnabled) {
                FileLogger.info("release codec while codec addr is 0!");
            }
        }
        // After this, trigger and convertToTs throw NullPointerException on frameBuffer.length, so
        // the instance cannot be reused.
        frameBuffer = null;
        // Only the raw .h264 file is deleted. The .ts file at mp4path is left for the caller.
        if(h264path!=null)
            deleteFile(h264path);
    }
    public int setBitmap(Bitmap bitmap) {
        nativeSetBitMap(nativeHandle,bitmap);
        return 0;
    }
    public int trigger() {

        // A positive return is taken as the count of encoded bytes at the start of frameBuffer.
        // Zero or a negative value writes nothing and is passed back to the caller.
        int headerLength = nativeTirgger(nativeHandle, frameBuffer, frameBuffer.length);
        if (headerLength > 0) {
            ByteBuffer headerBuffer = ByteBuffer.wrap(frameBuffer, 0, headerLength);
            writeToFile(headerBuffer);
        }
        return headerLength;
    }
    public String convertToTs(int width,int height)
    {
        for (int i = 0; i < fps*duration; i ++ ) {
            trigger();
        }
        long[] offset = new long[1];
        FileLogger.error("dev: start call rawfile to ts file, h264file="
        + h264path + ", tsfile=" + mp4path);
        // The returned double is only logged. The method returns the .ts path either way.
        double lenght = tsconverter.convertWithInputRawFileToTSFileWithForceFps(h264path,null,mp4path,0,0,offset, width, height,44100,fps);
        FileLogger.error("dev: end call rawfile to ts file, duration=" + lenght);
        return mp4path;
    }
    /**
     * Opens the .h264 file in append mode for each chunk and closes the channel afterwards.
     * Returns 1 on success, or -1 after logging any exception.
     */
    private int writeToFile(ByteBuffer dataBuffer) {
        File f = new File(h264path);
        int size = 1;
        try {
            FileOutputStream outStream = new FileOutputStream(f, true);
            FileChannel fc = outStream.getChannel();
            // Rewinding makes the write start at the buffer's first byte. The limit set by wrap
            // stops it at the chunk length.
            dataBuffer.position(0);
            fc.write(dataBuffer, 0);
            fc.close();
            return size;
        } catch (Exception e) {
            FileLogger.error("dev: write raw file failed, h264file=" + h264path + ", " + e);
        }
        return -1;
    }
}
