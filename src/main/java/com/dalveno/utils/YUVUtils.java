package com.dalveno.utils;

/**
 * I420 frame helpers (Java bodies of libzayhuapp's libyuv calls).
 */
public class YUVUtils {

    private static void scalePlane(byte[] src, int srcOff, int sw, int sh, byte[] dst, int dstOff, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            final int row = srcOff + (y * sh / dh) * sw;
            for (int x = 0; x < dw; x++) {
                dst[dstOff + y * dw + x] = src[row + x * sw / dw];
            }
        }
    }

    /**
     * Scales an I420 frame of width x height to outWidth x outHeight (nearest neighbour). Returns
     * 0, or -1 when the buffers are too small.
     */
    public static int nativeI420Scale(byte[] src, int offset, int length, int width, int height,
                                      byte[] dst, int outWidth, int outHeight, int filterMode) {
        if (src == null || dst == null || length < width * height * 3 / 2 || offset + length > src.length
                || dst.length < outWidth * outHeight * 3 / 2 || width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0) {
            return -1;
        }
        final int ySize = width * height, cw = width / 2, ch = height / 2;
        final int oySize = outWidth * outHeight, ocw = outWidth / 2, och = outHeight / 2;
        scalePlane(src, offset, width, height, dst, 0, outWidth, outHeight);
        scalePlane(src, offset + ySize, cw, ch, dst, oySize, ocw, och);
        scalePlane(src, offset + ySize + cw * ch, cw, ch, dst, oySize + ocw * och, ocw, och);
        return 0;
    }

    /**
     * Writes the I420 frame as NV21 (Y plane, then interleaved V and U). Returns 0, or -1 when the
     * buffers are too small.
     */
    public static int nativeConvertFromI420(byte[] src, int offset, int length, int yStride, int uStride, int vStride,
                                            byte[] dst, int dstStrideY, int width, int height, long fourcc) {
        final int ySize = yStride * height;
        final int cSize = uStride * (height / 2);
        if (src == null || dst == null || offset + ySize + 2 * cSize > src.length || dst.length < width * height * 3 / 2) {
            return -1;
        }
        for (int y = 0; y < height; y++) {
            System.arraycopy(src, offset + y * yStride, dst, y * dstStrideY, width);
        }
        final int uStart = offset + ySize;
        final int vStart = uStart + cSize;
        int out = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                dst[out++] = src[vStart + y * vStride + x];
                dst[out++] = src[uStart + y * uStride + x];
            }
        }
        return 0;
    }
}
