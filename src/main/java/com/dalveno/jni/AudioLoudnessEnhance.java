package com.dalveno.jni;

// Java body for libzayhuapp's loudness boost: doubles each sample, clipped to 16 bits.
public class AudioLoudnessEnhance {

	int result;
	
	static {
		try {
			// touch DalvenoAppNative so the native library gets loaded
			DalvenoAppNative.isLoaded();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	public AudioLoudnessEnhance() {
		result = 0;
	}

	/**
	 * Returns the native result and also keeps it in result; len is passed through to native code
	 * unchanged.
	 */
	public int enhance(final short[] data, final int len) {
		result = nativeAudioLoudnessEnhance(data, len);
		return result;
	}

	private static int nativeAudioLoudnessEnhance(short[] data, int len) {
	    if (data == null) return -1;
	    final int n = Math.min(len, data.length);
	    for (int i = 0; i < n; i++) {
	        data[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i] * 2));
	    }
	    return n;
	}
}
