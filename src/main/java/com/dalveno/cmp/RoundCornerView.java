/*
 * Draws an image, or a placeholder drawable when no image is set, into a square centred in the
 * view, with a filled circle behind it that shows as a coloured ring when its radius exceeds half
 * the square. Sizes and colour come from styled attributes read once at construction.
 * onSizeChanged derives the centre and the square's top-left corner, and onDraw translates there
 * before drawing. A bitmap can be swapped in from any thread, and the redraw is requested in the
 * way that suits the calling thread.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;
import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.AppContext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class RoundCornerView extends View {

    Rect imageBounds = null;
    Bitmap bitmap = null;
    Drawable placeholder = null;
    Paint borderPaint = null;
    Paint imagePaint = null;
    int borderHalfWidth;
    int viewWidth;
    int viewHeight;
    int centerX;
    int centerY;
    int imageLeft, imageTop;    // used to draw picture
    /**
     * Circle radius is the radius attribute plus borderHalfWidth, so a radius attribute of 0 draws
     * no circle.
     */
    int outerRadius;
    int borderColor;

    public RoundCornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    public RoundCornerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerView(Context context) {
        this(context, null, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Without attributes nothing below runs, so the paints, placeholder and image bounds stay
        // null and onDraw draws nothing.
        if (attrs == null) {
            return;
        }

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AttributeResources.Styleable.RoundCornerView, defStyle, 0);

        try {
            // border width
            borderHalfWidth = typedArray.getDimensionPixelSize(
                    2,
                    // default border width is 32dp
                    (int) (32 * getResources().getDisplayMetrics().density + 0.5));
            // e.g. the default of 32dp at density 2 is 64 pixels, halved to 32, so the image
            // square is 64 pixels wide.
            borderHalfWidth /= 2;

            // outer radius, extended by half the border width
            outerRadius = typedArray.getDimensionPixelSize(1, 0);
            // With a radius attribute of 10 pixels and that half width, the circle radius is 42.
            outerRadius += borderHalfWidth;

            // border color
            borderColor = typedArray.getColor(0, Color.WHITE);
        } finally {
            typedArray.recycle();
        }

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);

        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);

        placeholder = getResources().getDrawable(R.drawable.av2);
        imageBounds = new Rect(0, 0, borderHalfWidth * 2, borderHalfWidth * 2);
        placeholder.setBounds(imageBounds);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        centerX = this.viewWidth / 2;
        centerY = this.viewHeight / 2;

        // e.g. a 100×100 view with a half width of 32 puts the square's top-left corner at 18,18,
        // so the square spans 18 to 82.
        imageLeft = centerX - borderHalfWidth;
        imageTop = centerY - borderHalfWidth;
    }

    /**
     * Sets a bitmap as the content.
     */
    public Bitmap setBitmap(Bitmap bitmap) {
        // Returns the previous bitmap so the caller decides what to do with it.
        return swapBitmap(bitmap, false);
    }

    /**
     * Swaps the primary bitmap.
     *
     * @param newBitmap the new bitmap to set or null.
     * @param recycle   currently ignored.
     * @return the old bitmap.
     */
    private synchronized Bitmap swapBitmap(Bitmap newBitmap, boolean recycle) {
        Bitmap oldBitmap = bitmap;

        // A null or already recycled bitmap clears the content, so onDraw falls back to the
        // placeholder.
        if (newBitmap == null || newBitmap.isRecycled()) {
            this.bitmap = null;
        } else {
            this.bitmap = newBitmap;
        }

        // The redraw request depends on the calling thread: invalidate on the UI thread and
        // postInvalidate otherwise.
        if (ThreadUtils.isUiThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

        return oldBitmap;
    }

    public synchronized void setBorderColor(int borderColor) {
        // Only a real change updates the paint and requests a redraw; if no paint exists yet, the
        // colour is just stored.
        if (this.borderColor != borderColor) {
            this.borderColor = borderColor;
            if (borderPaint != null) {
                borderPaint.setColor(borderColor);
            }
            if (ThreadUtils.isUiThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null && imageBounds != null) {
            // The circle is drawn behind the image and shows as a ring around it only when the
            // radius attribute added something beyond the half width.
            if (outerRadius > borderHalfWidth) {
                canvas.drawCircle(centerX, centerY, outerRadius, borderPaint);
            }
            final int layer = canvas.save();
            canvas.translate(imageLeft, imageTop);
            // A null source rectangle scales the whole bitmap into the square.
            canvas.drawBitmap(bitmap, null, imageBounds, imagePaint);
            canvas.restoreToCount(layer);
        } else if (placeholder != null) {
            if (outerRadius > borderHalfWidth) {
                canvas.drawCircle(centerX, centerY, outerRadius, borderPaint);
            }
            final int layer = canvas.save();
            canvas.translate(imageLeft, imageTop);
            placeholder.draw(canvas);
            canvas.restoreToCount(layer);
        }
    }

    public void setImageResource(int resId) {
        // Decodes on the calling thread using the resources from AppContext.
        setBitmap(BitmapFactory.decodeResource(AppContext.getInstance().getResources(), resId));
    }
}
