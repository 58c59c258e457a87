/*
 * A numeric edit text that paints its own content: codeLength equal-width slots separated by 8dp
 * gaps, each with an underline on the bottom edge and the matching typed character centred above
 * it. Input is limited to one line of numbers at most codeLength long, with long-click disabled.
 * onTextChanged caches the text for onDraw, and the vertical baseline is computed once from the
 * view bounds on the first draw. onDraw does not call super, so only these slots are painted.
 */
package com.dalveno.ui.account;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

public class VerifyCodeTextView extends AppCompatEditText {

    private Paint paint;
    private int baselineY;
    private Rect textBounds = new Rect();
    /**
     * Cached by onTextChanged and read by onDraw to decide which slots get a character.
     */
    private CharSequence text = "";
    private int codeLength = 4;
    private int textColor;

    public VerifyCodeTextView(Context context) {
        super(context);
        initPaint();
    }

    public VerifyCodeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VerifyCodeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Reruns the whole setup so the length filter matches the new count; the paint is recreated as
     * well.
     */
    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
        initPaint();
    }

    private void initPaint() {
        setSingleLine(true);
        // setFilters replaces any filters already on the field.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(codeLength) });
        setInputType(InputType.TYPE_CLASS_NUMBER);
        paint = new Paint();
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTextSize(ScreenUtils.dpToPx(28));
        setLongClickable(false);
        textColor = getResources().getColor(R.color.ew);
    }

    private void computeBaseline() {
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);
        FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Centres the font's height in the bounds. For height 100 with font top -30 and bottom 8,
        // (100 - 8 - 30) / 2 = 31, and 31 + 30 gives baseline 61, so text spans 31 to 69.
        int baseline = textBounds.top + ((textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
        baselineY = baseline;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        this.text = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds stay empty until the first draw with a measured size. After that, later size
        // changes do not recompute the baseline.
        if (textBounds.bottom == 0 || textBounds.right == 0) {
            textBounds.set(0, 0, getWidth(), getHeight());
            computeBaseline();
        }
        paint.setColor(textColor);
        paint.setStrokeWidth(ScreenUtils.dpToPx(2));
        int i = 0;
        int xStart = 0;
        int xEnd = 0;
        // Slot width after padding and the gaps between slots. For example, 400px width, no
        // padding, four slots and an 8dp gap of 24px give (400 - 72) / 4 = 82px; integer division
        // drops any remainder.
        int textWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - (codeLength - 1) * ScreenUtils.dpToPx(8)) / codeLength;
        while (i < codeLength) {
            // xEnd is still 0 only for the first slot, which starts at the left padding.
            if (xEnd == 0) {
                xStart = getPaddingLeft();
            } else {
                xStart = xEnd + ScreenUtils.dpToPx(8);
            }
            xEnd = xStart + textWidth;
            // Slots past the typed length get only their underline.
            if (i < text.length()) {
                canvas.drawText(String.valueOf(text.charAt(i)), xStart + textWidth / 2, baselineY, paint);
            }
            // The underline sits at y = getHeight() with a 2dp stroke, so half the stroke falls
            // below the view's bottom edge.
            canvas.drawLine(xStart, getHeight(), xEnd, getHeight(), paint);
            i++;
        }
    }
}
