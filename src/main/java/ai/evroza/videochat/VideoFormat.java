/*
 * Describes a video stream's size, color format, orientation, mirroring and frame rate, with
 * defaults of zero size, YUV420 planar color and one frame per second, all of which reset
 * restores.
 */
package ai.evroza.videochat;

import android.media.MediaCodecInfo;

public class VideoFormat {
    public int width = 0;
    public int height = 0;
    public int orientation = 0;
    public int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    public boolean verticalMirror = false;
    public boolean horizontalMirror = false;
    public int frameRate = 1;

    public void reset() {
        width = 0;
        height = 0;
        colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        verticalMirror = false;
        horizontalMirror = false;
        orientation = 0;
        frameRate = 1;
    }

    @Override
    public String toString() {
        return "VideoFormat: {" +
                "height:" + height +
                ", width:" + width +
                ", color_format:" + colorFormat +
                ", verticalMirror:" + verticalMirror +
                ", horizontalMirror:" + horizontalMirror +
                ",orientation:" + orientation +
                "}";
    }

    /**
     * Orientation is not compared, so formats that differ only in rotation are equal; frameRate is
     * compared even though toString does not print it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VideoFormat)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        VideoFormat format = (VideoFormat) obj;
        return (format.width == this.width) && (format.height == this.height) && (format.colorFormat == this.colorFormat) &&
               (format.verticalMirror == this.verticalMirror) && (format.horizontalMirror == this.horizontalMirror) &&
               (format.frameRate == this.frameRate);
    }

    /**
     * Only facing 1 and orientation 90 are singled out: facing 1 with 90 mirrors horizontally
     * only, facing 1 otherwise vertically only; any other facing with 90 clears both flags,
     * otherwise sets both. For example facing 0 with orientation 270 sets both. The orientation
     * field itself is left unchanged.
     */
    public void setMirror(int orientation, int facing){
        if(facing == 1) {
            if (orientation == 90) {
                horizontalMirror = true;
                verticalMirror = false;
            } else {
                verticalMirror = true;
                horizontalMirror = false;
            }
        } else{
            if (orientation == 90) {
                horizontalMirror = false;
                verticalMirror = false;
            } else {
                verticalMirror = true;
                horizontalMirror = true;
            }
        }
    }
}
