/*
 * Static color helpers. blendColors composites a possibly translucent color over another.
 * getLuminance and RGBToXYZ convert sRGB to CIE XYZ and take Y as relative luminance.
 * contrastRatio combines the two: it first flattens a translucent foreground onto an opaque
 * background, then compares their luminances. A per-thread scratch array keeps luminance lookups
 * from allocating.
 */
package ai.evroza.videochat;

import android.graphics.Color;

/**
 * a series of color mix or transform functions
 */
public final class ColorUtils {

    /**
     * Each thread gets its own three-element array, so concurrent getLuminance calls never
     * overwrite each other's intermediate XYZ values.
     */
    private static final ThreadLocal<double[]> xyzBuffer = new ThreadLocal<>();

    /**
     * Source-over compositing of topColor onto backColor in integer math. The result's alpha is at
     * least the larger of the two input alphas.
     */
    public static int blendColors(int topColor, int backColor) {
        int ba = Color.alpha(backColor), fa = Color.alpha(topColor);
        int afo = combineAlpha(fa, ba);
        return Color.argb(afo,
                blendChannel(Color.red(topColor), fa, Color.red(backColor), ba, afo),
                blendChannel(Color.green(topColor), fa, Color.green(backColor), ba, afo),
                blendChannel(Color.blue(topColor), fa, Color.blue(backColor), ba, afo));
    }

    private static int combineAlpha(int fa, int ba) {
        // Integer form of 1 - (1-a)(1-b). For example, fa=128 and ba=128 give 255 - 127*127/255 =
        // 255 - 63 = 192.
        return 255 - (255 - ba) * (255 - fa) / 255;
    }

    private static int blendChannel(int fc, int fa, int bc, int ba, int afo) {
        // With both inputs fully transparent, the result alpha is 0, and this avoids dividing by
        // zero.
        if (afo == 0) {
            return 0;
        }
        // Alpha-weighted average of the two channels. For example, a white top at fa=128 over a
        // black, opaque back gives (255*255*128 + 0)/(255*255) = 128.
        return (fc * 255 * fa + bc * ba * (255 - fa)) / (afo * 255);
    }

    public static double getLuminance(int color) {
        double[] xyz = getXyzBuffer();
        toXyz(color, xyz);
        // Y is on a 0 to 100 scale, so dividing by 100 gives luminance from 0 for black to 1 for
        // white.
        return xyz[1] / 100;
    }


    /**
     * Uses the WCAG contrast ratio (L1 + 0.05) / (L2 + 0.05) with the lighter color on top, so the
     * result runs from 1 to 21. Black on white gives 1.05 / 0.05 = 21.
     */
    public static double contrastRatio(int foreground, int background) {
        if (Color.alpha(background) != 255) {
            throw new IllegalArgumentException( "background can not be translucent: #" + Integer.toHexString(background));
        }
        if (Color.alpha(foreground) < 255) {
            foreground = blendColors(foreground, background);
        }
        double luminance1 = getLuminance(foreground) + 0.05;
        double luminance2 = getLuminance(background) + 0.05;
        return Math.max(luminance1, luminance2) / Math.min(luminance1, luminance2);
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits. For example, withAlpha(0xFF112233, 0x80)
     * gives 0x80112233.
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static void toXyz(int color, double[] outXyz) {
        RGBToXYZ(Color.red(color), Color.green(color), Color.blue(color), outXyz);
    }

    public static void RGBToXYZ(
            int r, int g, int b, double[] outXyz) {
        // The caller supplies the output array. Its length must be exactly 3.
        if (outXyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double sr = r / 255.0;
        // sRGB gamma decoding. Values below 0.04045 are linear and divided by 12.92, and larger
        // values use the 2.4 power curve.
        sr = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
        double sg = g / 255.0;
        sg = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
        double sb = b / 255.0;
        sb = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);

        // Standard sRGB-to-XYZ matrix for the D65 white point, scaled to 0 to 100. White yields Y
        // = 100.
        outXyz[0] = 100 * (0.4124 * sr + 0.3576 * sg + 0.1805 * sb);
        outXyz[1] = 100 * (0.2126 * sr + 0.7152 * sg + 0.0722 * sb);
        outXyz[2] = 100 * (0.0193 * sr + 0.1192 * sg + 0.9505 * sb);
    }


    private static double[] getXyzBuffer() {
        double[] result = xyzBuffer.get();
        if (result == null) {
            result = new double[3];
            xyzBuffer.set(result);
        }
        return result;
    }
}
