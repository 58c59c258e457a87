package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A drawing board background: a fill colour and a picture drawn by displayMode: 10 tiles the
 * pattern, 20 fits the picture inside, 30 crops it to fill, 50 is the fill colour alone and 80 a
 * full-size pattern. Presets name their pattern by drawable name (label).
 */
public class BackgroundStyle {

    public String label;
    public int patternResId;
    public int patternWidth = -1;
    public int patternHeight = -1;
    public int fillColor = -1;
    public int displayMode = 50;

    public static BackgroundStyle empty() {
        return new BackgroundStyle();
    }

    /**
     * Null when the app has no drawable named label.
     */
    public static BackgroundStyle of(String label, int patternWidth, int patternHeight, int fillColor, int displayMode) {
        final Context context = AppContext.getContext();
        final int resId = context.getResources().getIdentifier(label, "drawable", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        final BackgroundStyle style = new BackgroundStyle();
        style.label = label;
        style.patternResId = resId;
        style.patternWidth = patternWidth;
        style.patternHeight = patternHeight;
        style.fillColor = fillColor;
        style.displayMode = displayMode;
        return style;
    }

    /**
     * Paints this background over the whole canvas; picture, when given, stands in for the
     * pattern.
     */
    public void drawInto(Context context, Bitmap picture, Canvas canvas) {
        canvas.drawColor(fillColor);
        Bitmap source = picture;
        if (source == null && patternResId != 0 && displayMode != 50) {
            source = BitmapFactory.decodeResource(context.getResources(), patternResId);
        }
        if (source == null) {
            return;
        }
        final int cw = canvas.getWidth();
        final int ch = canvas.getHeight();
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        switch (displayMode) {
            case 10: {
                paint.setShader(new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawRect(0, 0, cw, ch, paint);
                break;
            }
            case 20: {
                final float scale = Math.min((float) cw / source.getWidth(), (float) ch / source.getHeight());
                final float w = source.getWidth() * scale, h = source.getHeight() * scale;
                canvas.drawBitmap(source, null, new RectF((cw - w) / 2, (ch - h) / 2, (cw + w) / 2, (ch + h) / 2), paint);
                break;
            }
            case 30: {
                final float scale = Math.max((float) cw / source.getWidth(), (float) ch / source.getHeight());
                final int w = Math.round(cw / scale), h = Math.round(ch / scale);
                final int x = (source.getWidth() - w) / 2, y = (source.getHeight() - h) / 2;
                canvas.drawBitmap(source, new Rect(x, y, x + w, y + h), new Rect(0, 0, cw, ch), paint);
                break;
            }
            default:
                canvas.drawBitmap(source, null, new Rect(0, 0, cw, ch), paint);
                break;
        }
    }

    /**
     * A width x height preview of this background, for the picker.
     */
    public Drawable toDrawable(Context context, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        drawInto(context, null, new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
