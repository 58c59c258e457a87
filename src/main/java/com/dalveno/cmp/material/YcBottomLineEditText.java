/*
 * Draws a 2dp line along the bottom edge of an editable text field, in one color while the field
 * has focus and another otherwise. Focus changes go to an internal listener that redraws the view
 * and then forwards the event to the listener a caller set, so a caller cannot replace the redraw.
 * The line runs from the left padding to the width minus the right padding, or further when the
 * measured text is wider. setLineColors can change either color at runtime.
 */
package com.dalveno.cmp.material;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * 一条贯穿底部的直线，
 *
 */
public class YcBottomLineEditText extends EditText {

    private Paint paint;

    private int focusLineColor;
    private int normalLineColor;

    public YcBottomLineEditText(Context context) {
        super(context);

        init(context);
    }

    public YcBottomLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public YcBottomLineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        paint = new Paint();

        focusLineColor = getResources().getColor(R.color.ew);
        normalLineColor = getResources().getColor(R.color.mb);

        // Registers through super because the override below only stores a caller's listener.
        // internalFocusListener is already set here, since field initializers run after the super
        // constructor returns and before this call.
        super.setOnFocusChangeListener(internalFocusListener);
    }

    private OnFocusChangeListener userFocusListener;
    private OnFocusChangeListener internalFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            invalidate();

            if (userFocusListener != null) {
                userFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        // The internal listener stays registered; it redraws the line and then
        // forwards the event to the listener kept here.

        userFocusListener = onFocusChangeListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasFocus()) {
            paint.setColor(focusLineColor);
        } else {
            paint.setColor(normalLineColor);
        }

        paint.setStrokeWidth(ScreenUtils.dpToPx(2));

        final int textWidth = getWidth() - getPaddingRight();
        float expectWidth = getTextWidth();
        // Example: a width of 300 and right padding of 20 give 280, so text measuring 350 pixels
        // keeps 350 and text measuring 100 pixels is raised to 280.
        if (expectWidth < textWidth) {
            expectWidth = textWidth;
        }

        final float startX = 0 + getPaddingLeft();
        final float endX = expectWidth;
        final float y = getHeight();

        canvas.drawLine(startX, y, endX, getHeight(), paint);
    }

    private float getTextWidth() {
        return getPaint().measureText(getEditableText().toString());
    }

    public void setLineColors(final int focusColor, final int normalColor) {
        // Zero leaves a color unchanged, and a redraw is requested only when the changed color is
        // the one currently shown.
        if (focusColor != 0 && focusLineColor != focusColor) {
            focusLineColor = focusColor;
            if (hasFocus()) {
                invalidate();
            }
        }

        if (normalColor != 0 && normalLineColor != normalColor) {
            normalLineColor = normalColor;
            if (!hasFocus()) {
                invalidate();
            }
        }
    }

}
