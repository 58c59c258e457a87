package com.dalveno.jni;

public class DalvenoAppNative {
	
	public static final boolean loaded;
	
	static {
		// The methods of libzayhuapp have Java bodies (or stand-ins) in place, so no library is loaded.
		loaded = true;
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
    
	/**
	 * Both callers pass (frame, offset, length, yPlane, uPlane, vPlane, srcWidth, srcHeight,
	 * dstWidth, dstHeight): the I420 frame is centre-cropped to the destination's aspect ratio and
	 * scaled into the three planes.
	 */
	public static boolean nativeCropI420(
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
		) {
		final int offset = srcWidth;
		final int length = srcHeight;
		final int sw = desX, sh = desY, dw = desWidth, dh = desHeight;
		if (src == null || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0 || length < sw * sh * 3 / 2
				|| offset < 0 || offset + sw * sh * 3 / 2 > src.length
				|| y_crop == null || y_crop.length < dw * dh
				|| u_crop == null || u_crop.length < (dw / 2) * (dh / 2)
				|| v_crop == null || v_crop.length < (dw / 2) * (dh / 2)) {
			return false;
		}
		int cw = sw, ch = sh;
		if ((long) sw * dh > (long) sh * dw) {
			cw = (int) ((long) sh * dw / dh);
		} else {
			ch = (int) ((long) sw * dh / dw);
		}
		final int cx = ((sw - cw) / 2) & ~1;
		final int cy = ((sh - ch) / 2) & ~1;
		scalePlane(src, offset, sw, cx, cy, cw, ch, y_crop, dw, dh);
		final int uOffset = offset + sw * sh;
		final int vOffset = uOffset + (sw / 2) * (sh / 2);
		scalePlane(src, uOffset, sw / 2, cx / 2, cy / 2, cw / 2, ch / 2, u_crop, dw / 2, dh / 2);
		scalePlane(src, vOffset, sw / 2, cx / 2, cy / 2, cw / 2, ch / 2, v_crop, dw / 2, dh / 2);
		return true;
	}

	private static void scalePlane(byte[] src, int offset, int stride, int cx, int cy, int cw, int ch,
			byte[] dst, int dw, int dh) {
		if (cw <= 0 || ch <= 0) {
			return;
		}
		for (int y = 0; y < dh; y++) {
			final int row = offset + (cy + y * ch / dh) * stride + cx;
			final int out = y * dw;
			for (int x = 0; x < dw; x++) {
				dst[out + x] = src[row + x * cw / dw];
			}
		}
	}

	/**
	 * The caller passes (frame, offset, size, srcWidth, srcHeight, out, outWidth, outHeight): an
	 * I420 frame is scaled down into out as an I420 frame of outWidth x outHeight.
	 */
	public static boolean createThumbnailData(
			final byte[] jpegBytes,
			final int w,
			final int h,
			final int max,
			final int q,
			final byte[] out,
			final int x,
			final int y
			) {
		final int outW = x, outH = y;
		if (out == null || outW <= 0 || outH <= 0 || out.length < outW * outH * 3 / 2) {
			return false;
		}
		final int qw = outW / 2, qh = outH / 2;
		final byte[] yPlane = new byte[outW * outH];
		final byte[] uPlane = new byte[qw * qh];
		final byte[] vPlane = new byte[qw * qh];
		if (!nativeCropI420(jpegBytes, w, h, yPlane, uPlane, vPlane, max, q, outW, outH)) {
			return false;
		}
		System.arraycopy(yPlane, 0, out, 0, yPlane.length);
		System.arraycopy(uPlane, 0, out, yPlane.length, uPlane.length);
		System.arraycopy(vPlane, 0, out, yPlane.length + uPlane.length, vPlane.length);
		return true;
	}
} // end of class DalvenoAppNative
