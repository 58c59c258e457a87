// Stand-in for MPAndroidChart (not served): unit and text measuring helpers.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

public final class Utils {

    private static DisplayMetrics sMetrics;

    private Utils() {
    }

    public static void init(Context context) {
        if (context != null) {
            sMetrics = context.getResources().getDisplayMetrics();
        }
    }

    // Before init, the system metrics; where no Android runtime is there (plain JVM), 1.
    private static float density() {
        DisplayMetrics m = sMetrics;
        if (m == null) {
            try {
                m = Resources.getSystem().getDisplayMetrics();
            } catch (RuntimeException | LinkageError e) {
                return 1f;
            }
        }
        return m == null || m.density <= 0f ? 1f : m.density;
    }

    public static float convertDpToPixel(float dp) {
        return dp * density();
    }

    public static float convertPixelsToDp(float px) {
        return px / density();
    }

    public static int calcTextWidth(Paint paint, String text) {
        return text == null ? 0 : (int) paint.measureText(text);
    }

    public static int calcTextHeight(Paint paint, String text) {
        if (text == null) {
            return 0;
        }
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return r.height();
    }

    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
