/*
 * Creates the state for one falling sprite: position, speed, rotation, tilt and a bitmap scaled to
 * the sprite's pixel size. create gives a 20dp sprite with random start values spread over the
 * width. createSized gives a centered sprite of a given size with fixed values. Both reuse scaled
 * bitmaps through a static map keyed by the source bitmap's hashCode.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public class FallingBitmap {
    /**
     * 坐标x
     */
    float x;
    /**
     * 坐标y
     */
    float y;
    /**
     * 图片
     */
    Bitmap bitmap;
    /**
     * 旋转角度
     */
    float rotation;
    /**
     * 倾斜角度
     */
    float tilt;
    /**
     * 移动速度
     */
    float speed;
    /**
     * 图片宽
     */
    int width;
    /**
     * 图片高
     */
    int height;

    /**
     * Both screen-width branches end up with the same 20dp square size, so the result does not
     * depend on screen width. The source width must be non-zero because it is used as a divisor.
     */
    static FallingBitmap create(Context context, float maxX, float maxY, Bitmap source) {
        FallingBitmap fb = new FallingBitmap();
        int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
        if (screenWidthPx >= 1080) {
            fb.width = dpToPx(context, 20);
            int scale = source.getHeight() / source.getWidth();
            fb.height = dpToPx(context, 20);
        }  else {
            fb.width = dpToPx(context, 20);
            int scale = source.getHeight() / source.getWidth();
            fb.height = dpToPx(context, 20);
        }
        // A random x in [0, maxX - width), which keeps the whole sprite within maxX.
        fb.x = (float) Math.random() * (maxX - fb.width);
        // Starts fully above the top edge, between -2*height and -height, so sprites enter
        // staggered.
        fb.y =  0f - (fb.height + (float) Math.random() * fb.height);
        // A random speed in [0, maxY/2). Some sprites can be almost still.
        fb.speed = (float) Math.random() * (maxY) / 2;
        // Rotation is random in [-90, 90) degrees and tilt in [-45, 45).
        fb.rotation = (float) Math.random() * 180f - 90f;
        fb.tilt = (float) Math.random() * 90f - 45f;
        fb.bitmap = bitmapCache.get(source.hashCode());
        // The cached bitmap is reused only when its size already matches. Otherwise a new scaled
        // copy replaces the cache entry.
        if (fb.bitmap == null || fb.bitmap.getWidth() != fb.width || fb.bitmap.getHeight() != fb.height) {
            fb.bitmap = Bitmap.createScaledBitmap(
                    source, fb.width,
                    fb.height, true
            );
            bitmapCache.put(source.hashCode(), fb.bitmap);
        }
        return fb;
    }

    /**
     * Deterministic variant: centered on x, starting just above the top edge, with no rotation or
     * tilt. For example, maxY 2000 and a height of 60px give a speed of (400 + 60) * 3 = 1380.
     */
    static FallingBitmap createSized(Context context, float maxX, float maxY, Bitmap source, float sizeDp) {
        FallingBitmap fb = new FallingBitmap();
        fb.width = dpToPx(context, sizeDp);
        fb.height = dpToPx(context, sizeDp);
        fb.x = (maxX - fb.width) / 2;
        fb.y = -fb.height;
        fb.speed = (maxY / 5 + fb.height) * 3;
        fb.rotation = 0;
        fb.tilt =  0;
        fb.bitmap = bitmapCache.get(source.hashCode());
        if (fb.bitmap == null || fb.bitmap.getWidth() != fb.width || fb.bitmap.getHeight() != fb.height) {
            fb.bitmap = Bitmap.createScaledBitmap(
                    source, fb.width,
                    fb.height, true
            );
            // Unlike create, this keeps an existing cache entry of another size. A size mismatch
            // therefore rescales again on every call rather than overwriting the entry.
            if (!bitmapCache.containsKey(source.hashCode())) {
                bitmapCache.put(source.hashCode(), fb.bitmap);
            }
        }
        return fb;
    }

    /**
     * A static map shared by all callers and threads. Entries are never removed, so scaled bitmaps
     * stay referenced for the life of the process.
     */
    static HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    private static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 20dp at density 2.75 gives 55.5, which becomes
        // 55 after the cast.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
