/*
 * An ImageView that draws its content rotated about the view centre, using the set bitmap if there
 * is one and the inherited image drawing otherwise. The angle is the time elapsed since startTime
 * multiplied by speed, mirrored when not clockwise, and each frame requests the next while
 * rotating is set.
 */
package com.dalveno.cmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateView extends ImageView {


    private Bitmap bitmap;
    private boolean rotating;
    private boolean clockwise;
    private long startTime;
    private float speed;
    private int width;
    private int height;

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public void setBitmapResource(int resId){
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rotation;
        if(rotating){
            // Degrees are elapsed milliseconds times speed, e.g. 500 ms at 0.36 gives 180;
            // counter-clockwise uses 360 minus that value.
            rotation = (int)(System.currentTimeMillis() - startTime) * speed;
            if(!clockwise){
                rotation = 360 - rotation;
            }
        }else{
            rotation = 0;
        }

        final int save = canvas.save();
        // Moves the origin to the centre and rotates there, then shifts back by half the bitmap's
        // size so the bitmap's centre lands on the view centre, or by half the view's size for the
        // inherited drawing.
        canvas.translate(width / 2, height / 2);
        canvas.rotate((rotation + 360) % 360);

        if(bitmap != null) {
            canvas.translate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
        }else {
            canvas.translate(-width / 2, -height / 2);
        }

        if(bitmap != null){
            canvas.drawBitmap(bitmap, 0, 0, null);
        }else{
            super.onDraw(canvas);
        }

        canvas.restoreToCount(save);

        if(rotating){
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }
}
