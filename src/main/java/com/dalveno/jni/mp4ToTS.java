/*
 * Exposes MPEG-TS and HLS conversion calls as instance methods, each forwarding to a private
 * static helper of the same shape. convert and convertWithInputMemory store the helper's answer in
 * result before returning it, while the raw-input conversions and the HLS call return the helper's
 * value directly. Every conversion helper answers -1 whatever it is given. Only the rotation
 * lookup does real work, reading the video's rotation tag through Android's
 * MediaMetadataRetriever.
 */
package com.dalveno.jni;

// Remuxing stand-in for libzayhuapp (no MPEG-TS muxer is rebuilt): conversions answer -1, failure;
// the rotation is read from the file's metadata.
public class mp4ToTS {

	/**
	 * Last value returned by convert or convertWithInputMemory; it stays 0.0 until one of them
	 * runs, and the other conversion methods never update it.
	 */
	double result;
	
	static {
		// DalvenoAppNative.isLoaded() runs once, when this class initialises; any Throwable is
		// printed and swallowed, so initialising this class cannot fail here.
		try {
			// touch DalvenoAppNative so the native library gets loaded
			DalvenoAppNative.isLoaded();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	public mp4ToTS () {
		result = 0.0;
	}

	public double convert(final String inputPath, final String outputPath,
			final double milliseconds) {
		result = nativeConvert(inputPath, outputPath, milliseconds);
		return result;
	}

	/**
	 * Answers 0 both for an unreadable file and for a file without a rotation tag, so callers
	 * cannot tell the two apart.
	 */
	public int getRotationDegrees(final String inputPath) {
		return nativeGetRotationDegrees(inputPath);
	}
	
	public double convertWithInputMemory(final byte[] data, final int len,
			final String outputPath, final double milliseconds,final long[] drmInfo) {
		result = nativeConvertWithInputMemory(data, len, outputPath,
				milliseconds, drmInfo);
		return result;
	}

	public int convertToHLSWithGop(final String inputPath, final String outputPath, final int gapInMs) {
		// The test is a case-sensitive suffix match on the whole path, not on a parsed extension.
		// So "clip.flv" gets -10000 without reaching the helper, while "clip.FLV" goes through. A
		// null inputPath throws NullPointerException here.
		if (inputPath.endsWith("flv")) {
			return -10000;
		}
		return nativeConvertToHLSWithGop(inputPath, outputPath, gapInMs);
	}
	
	public double convertWithInputRawToTSFile(final byte[] videodata, final int videolen,
			final byte[] audiodata, final int audiolen, final String outputPath, final double totalTime,
			final double frameTime, final long[] framekeys,
			final int width, final int height, final int fps) {
		return nativeConvertWithInputRawToTSFile(videodata, videolen, audiodata, audiolen, outputPath,
				 totalTime, frameTime, framekeys,
				width, height, fps);
	}
	
	public double convertWithInputRawFileToTSFileWithForceFps(final String videofilePath, final String audiofilePath, final String outputpath,
			final double totalTime, final double frameTime, final long[] framekeys, int width, int height, int fps, int transfrom) {
		return nativeConvertWithInputRawFileToTSFileWithForceFps(videofilePath, audiofilePath, outputpath, totalTime, 
				frameTime, framekeys, width, height, fps, transfrom);
	}
	
	private static double nativeConvert(String inputPath,
			String outputPath, double milliseconds) {
	    return -1;
	}
	private static int nativeGetRotationDegrees(String inputPath) {
	    android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
	    try {
	        retriever.setDataSource(inputPath);
	        String rotation = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
	        // A non-numeric tag makes parseInt throw NumberFormatException, which the catch below
	        // turns into 0; for example "90" gives 90 and "abc" gives 0.
	        return rotation == null ? 0 : Integer.parseInt(rotation);
	    } catch (Throwable t) {
	        return 0;
	    } finally {
	        // release sits in finally so the retriever is freed on every path, including both
	        // returns. Its own failure is ignored so it cannot replace the value already being
	        // returned.
	        try {
	            retriever.release();
	        } catch (Throwable ignored) {
	        }
	    }
	}
	private static double nativeConvertWithInputMemory(final byte[] data,
			final int len, final String outputPath, final double milliseconds, final long[] drmInfo) {
	    return -1;
	}
	private static int nativeConvertToHLSWithGop(String inputPath, String outputPath, int gapInMs) {
	    return -1;
	}
	private static double nativeConvertWithInputRawToTSFile(final byte[] videodata, final int videolen,
			final byte[] audiodata, final int audiolen, final String outputPath, final double totalTime,
			final double frameTime, final long[] framekeys,
			final int width, final int height, final int fps) {
	    return -1;
	}
	private static double nativeConvertWithInputRawFileToTSFileWithForceFps(final String videofilePath, final String audiofilePath, final String outputpath,
			final double totalTime, final double frameTime, final long[] framekeys, int width, int height, int fps, int transfrom) {
	    return -1;
	}
}
