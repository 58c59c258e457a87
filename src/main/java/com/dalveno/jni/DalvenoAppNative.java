package com.dalveno.jni;

import ai.evroza.videochat.AppContextHolder;
import ai.evroza.videochat.AppLog;
import ai.evroza.videochat.NativeLibraryLoader;

public class DalvenoAppNative {
	
	public static final boolean loaded;
	
	static { // in order to load the native c++ library in jni
		boolean loaded1 = false;
		try {
			System.loadLibrary("zayhuapp");
			loaded1 = true;
		} catch (final Throwable e) {
			AppLog.errorWithThrowable("unable to load jni library", e);
		}
		// The fallback loader runs only when System.loadLibrary failed; a first-try success is
		// carried over as is.
		boolean loaded2 = loaded1;
		if (!loaded1) {
			try {
				NativeLibraryLoader.loadLibrary(AppContextHolder.getContext(), "zayhuapp");
				loaded2 = true;
			} catch (final Throwable e) {
				AppLog.errorWithThrowable("unable to load jni library, this might happen during upgrading. kill self silently and wait for relaunch", e);
			}
		}
		// Both load failures are caught and logged, not thrown, so callers check loaded before
		// calling any native method here.
		loaded = loaded2;
	}
	
	/**
	 * Calling this also forces the static loader above to run.
	 */
	public static boolean isLoaded() {
		return loaded;
	}
    
	public DalvenoAppNative() {
		super();
	}
    
	public static native boolean nativeCropI420(
		        final byte[] src,
		        final int srcWidth,
		        final int srcHeight,
		        final byte[] y_crop,
		        final byte[] u_crop,
		        final byte[] v_crop,
		        final int desX,
		        final int desY,
		        final int desWidth,
		        final int desHeight
		);
    
    public static native boolean createThumbnailData(
            final byte[] jpegBytes,
            final int w,
            final int h,
            final int max,
            final int q,
            final byte[] out,
            final int x,
            final int y
            );
} // end of class DalvenoAppNative
