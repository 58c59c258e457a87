package com.dalveno.jni;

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

	private static native int nativeAudioLoudnessEnhance(short[] data, int len);
}
