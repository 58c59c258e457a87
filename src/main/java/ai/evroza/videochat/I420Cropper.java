/*
 * Produces a downscaled I420 copy of a frame by passing it to a native crop routine that writes
 * separate Y, U and V planes. The planes and their wrapping ByteBuffers are kept between calls and
 * reallocated only when the output size changes.
 */
package ai.evroza.videochat;

import com.dalveno.jni.DalvenoAppNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class I420Cropper {
    VideoEffect cropRect;
    boolean mirrored;
    boolean flipped;
    byte[] yPlane;
    byte[] uPlane;
    byte[] vPlane;
    ByteBuffer yBuffer;
    ByteBuffer uBuffer;
    ByteBuffer vBuffer;
    int width;
    int height;
    private boolean useHalfSize;

    public I420Cropper() {
        this.width = 0;
        this.height = 0;
        this.cropRect = new VideoEffect();
        this.useHalfSize = VideoSupportUtils.hasEnoughResources();
    }

    /**
     * Returns false, leaving the previous plane contents in place, if the input is null, shorter
     * than offset + length, or smaller than one outWidth x outHeight I420 frame. A 640x480 frame,
     * for example, needs 640*480*3/2 = 460800 bytes.
     */
    public boolean crop(byte[] data, int offset, int length, int outWidth, int outHeight, VideoEffect rect, boolean mirrored, boolean flipped) {
        if (data == null) {
            return false;
        }
        if (data.length < offset + length) {
            return false;
        }
        if (length < outWidth * outHeight * 3 / 2) {
            return false;
        }
        this.flipped = flipped;
        this.mirrored = mirrored;
        this.cropRect.copyFrom(rect);
        this.width = outWidth;
        this.height = outHeight;
        // The two halvings can stack. With useHalfSize set, 1920x1080 becomes 960x540 here and
        // stays there. Without it, 1280x720 is halved only by the next check, to 640x360.
        if (this.useHalfSize && (this.width >= 640 || this.height >= 640)) {
            this.width /= 2;
            this.height /= 2;
        }
        if (this.width >= 1280 || this.height >= 1280) {
            this.width /= 2;
            this.height /= 2;
        }
        // Y is full size and U and V are quarter size, matching I420. Reusing the arrays avoids an
        // allocation per frame while the size stays the same.
        if (this.yPlane == null || this.yPlane.length != this.width * this.height) {
            this.yPlane = new byte[this.width * this.height];
            this.yBuffer = ByteBuffer.wrap(this.yPlane);
        }
        if (this.uPlane == null || this.uPlane.length != this.width * this.height / 4) {
            this.uPlane = new byte[this.width * this.height / 4];
            this.uBuffer = ByteBuffer.wrap(this.uPlane);
        }
        if (this.vPlane == null || this.vPlane.length != this.width * this.height / 4) {
            this.vPlane = new byte[this.width * this.height / 4];
            this.vBuffer = ByteBuffer.wrap(this.vPlane);
        }
        if (!DalvenoAppNative.nativeCropI420(data, offset, length, this.yPlane, this.uPlane, this.vPlane, outWidth, outHeight, this.width, this.height)) {
            return false;
        }
        ((Buffer) this.yBuffer).position(0);
        ((Buffer) this.uBuffer).position(0);
        ((Buffer) this.vBuffer).position(0);
        return true;
    }
}
