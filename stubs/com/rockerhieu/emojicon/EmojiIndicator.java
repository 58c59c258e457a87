// Stand-in for the emojicon library's page indicator (not served): a row of dots, the current page's filled.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class EmojiIndicator extends View {

    private int mCount;
    private int mCurrent;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EmojiIndicator(Context context) {
        super(context);
    }

    public EmojiIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows count pages with the given one current. */
    public void a(int count, int current) {
        mCount = Math.max(0, count);
        setCurrentScreen(current);
    }

    public void setCurrentScreen(int current) {
        mCurrent = Math.max(0, Math.min(current, mCount - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (12 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCount <= 1) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float gap = 10 * density;
        float total = (mCount - 1) * gap;
        float x = (getWidth() - total) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrent ? Color.rgb(90, 90, 90) : Color.rgb(200, 200, 200));
            canvas.drawCircle(x + i * gap, y, radius, mPaint);
        }
    }
}
