/*
 * Shrinks the font of a single-line text view until its text fits the width between the paddings.
 * The bounds come from two styled attributes, read once in the constructor, and each size change
 * and each draw recomputes the size by stepping down from the maximum one pixel at a time.
 */
package com.dalveno.ui.otc.widget;

import ai.evroza.videochat.AttributeResources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class AutoAlignTextView extends TextView{

    /**
     * Lower and upper bounds in pixels for the computed text size; the attribute defaults are 8
     * and 48.
     */
    private float minTextSize;
    private float maxTextSize;

    /**
     * Last width passed to onSizeChanged; zero until the first layout.
     */
    private float viewWidth;

    private boolean attributesRead = false;
    private TextPaint textPaint;

    public AutoAlignTextView(Context context) {
        this(context, null);
    }

    public AutoAlignTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoAlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaxLines(1);
        readAttributes(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        // Recomputes only once the bounds are known, since the search starts from maxTextSize.
        if (attributesRead) {
            adjustTextSize();
        }
    }

    /**
     * 获取自定义属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (!attributesRead) {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.AutoAlignTextView);
            maxTextSize = (float) attributes.getDimensionPixelSize(0, 48);
            minTextSize = (float) attributes.getDimensionPixelSize(1, 8);
            attributes.recycle();
            attributesRead = true;
        }
    }

    /**
     * 触发字符串大小改变，当textView宽度小于内容宽度时从maxTextSize递减到minTextSize
     */
    private void adjustTextSize() {
        String newText = getText().toString();
        // Example: a width of 200 with 10 px padding on each side leaves 180 px for the text; a
        // negative result keeps the current size.
        float availableSpace = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
        if (availableSpace < 0.0F) {
            return;
        } else {
            float textSize = this.maxTextSize;
            // Measures on a copy of the view's paint so trial sizes don't touch the view until the
            // final setTextSize.
            TextPaint textPaint = new TextPaint(getPaint());
            this.textPaint = textPaint;
            textPaint.setTextSize(textSize);
            // Stops at the first size whose measured width fits, or once minTextSize is reached,
            // so long text can still overflow at the minimum. If the text measures 178 px at 40
            // px, the loop runs eight steps from 48 down to 40.
            while (textPaint.measureText(newText) > availableSpace && textSize > minTextSize) {
                textSize -= 1;
                textPaint.setTextSize(textSize);
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        adjustTextSize();
    }
}
