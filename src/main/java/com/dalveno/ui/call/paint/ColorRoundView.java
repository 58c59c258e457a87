/*
 * Draws a color swatch as a rounded rectangle filling the view. In eraser mode it draws a white
 * tile with a centred eraser image instead. When selected, a 2dp outline in a resource color is
 * added on top. setBackgroundColor, setSelected and setEraser only set fields that onDraw reads,
 * and one shared Paint has its style reset at the start of each pass.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorRoundView extends ImageView {
    private Paint paint = new Paint();
    private Bitmap bitmap;
    private Bitmap eraserBitmap;
    private boolean selected = false;
    private boolean eraser = false;

    /**
     * -1 marks no color set; as an ARGB int it is also opaque white, so the swatch fills white
     * until setBackgroundColor runs.
     */
    private int color = -1;
    private RectF rect = new RectF();
    private RectF strokeRect = new RectF();

    private int selectedColor;

    public ColorRoundView(Context context) {
        super(context);

        selectedColor = getResources().getColor(R.color.me);
    }

    public ColorRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectedColor = getResources().getColor(R.color.me);
    }

    public ColorRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        selectedColor = getResources().getColor(R.color.me);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        // Decodes only while no bitmap is held, so the image picked on the first selection is
        // kept: one resource when color is -1, another otherwise.
        if (null == bitmap) {
            if (this.selected) {
                if (color == -1) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avo);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avn);
                }
            }
        }

        invalidate();
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;

        // The image is decoded on every call, whether eraser mode is being turned on or off.
        eraserBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.au6);

        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is stored without calling super or invalidate, so the new fill appears on the
        // next redraw.
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            canvas.drawColor(Color.TRANSPARENT);

            rect.set(0, 0, getWidth(), getHeight());

            if (eraser) {
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(rect, ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(3), paint);

                // Centres the image: in a 60px view, a 24px image starts at (60 - 24) / 2 = 18 on
                // each axis.
                canvas.drawBitmap(eraserBitmap, (getWidth() - eraserBitmap.getWidth()) / 2,
                        (getHeight() - eraserBitmap.getHeight()) / 2, paint);
            } else {
                paint.setColor(color);

                canvas.drawRoundRect(rect, ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(3), paint);
            }

            if (selected) {
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ScreenUtils.dpToPx(2.0f));
                // Inset by 1dp, half the 2dp stroke, so the whole outline lies inside the view
                // edges.
                strokeRect.set(ScreenUtils.dpToPx(1.0f), ScreenUtils.dpToPx(1.0f),
                        getWidth() - ScreenUtils.dpToPx(1.0f), getHeight() - ScreenUtils.dpToPx(1.0f));
                canvas.drawRoundRect(strokeRect, ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(2), paint);
            }
        } catch (Exception e) {

        }
    }
}
