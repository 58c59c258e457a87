/*
 * Shows a four-slot passcode in place of normal EditText text: typed characters are drawn as text
 * in the leading slots and a filled dot marks each empty slot. Layout computes a horizontal start
 * so the slots are centred, and drawing reads the current text on each pass. Each text change sets
 * the completion flag and, once four or more characters are present, passes the first four to the
 * password listener. A back key press before the input method sees it is reported to the back
 * listener. Normal input type and cursor are turned off.
 */
package com.dalveno.ui.group.view;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class InstantGroupPasswordEditText extends AppCompatEditText{
    /**
     * Slot spacing is charWidth plus twice dotRadius, so 24dp + 8dp = 32dp between slot centres;
     * both baselines are measured upward from the bottom edge.
     */
    private static final int dotRadius = ScreenUtils.dpToPx(4);
    private static final int charWidth = ScreenUtils.dpToPx(24);
    private static final int strokeSize = ScreenUtils.dpToPx(3);
    private static final int textBaseline = ScreenUtils.dpToPx(28);
    private static final int dotBaseline = ScreenUtils.dpToPx(38);
    private PasswordListener passwordListener;
    private BackListener backListener;
    private Paint dotPaint;
    private Paint textPaint;
    private int viewHeight;
    private int startX;

    /**
     * True whenever the text holds at least four characters.
     */
    private boolean complete = false;

    public InstantGroupPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        // The input type is TYPE_NULL, so the text changes through code rather than normal typed
        // entry.
        setInputType(InputType.TYPE_NULL);
        setCursorVisible(false);
    }

    public InstantGroupPasswordEditText(Context context) {
        this(context, null);
    }

    private void initPaints() {
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setDither(true);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.fy));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(ScreenUtils.dpToPxInt(30.0F));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.f9));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Three gaps separate four slot centres. For a 200dp-wide view this is (200 - 3 × 32) / 2
        // = 52dp, giving centres at 52, 84, 116 and 148dp, symmetric about 100dp.
        startX = (getWidth() - ((charWidth + dotRadius * 2) * 3)) / 2;
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so the stock text rendering is replaced entirely by
        // drawPasscode.
        int i = getText().length();
        // Clamping keeps both loops within the four slots and avoids drawing characters past the
        // fourth.
        if (i > 4) {i = 4;}
        drawPasscode(canvas, i);
    }

    // Typed characters first, then a placeholder dot for each remaining slot of the 4-digit code
    private void drawPasscode(Canvas canvas, int passwordLength) {
        for (int i = 0; i < passwordLength; i++) {
            // This local shadows the field and holds the slot centre; the glyph is centre-aligned,
            // then nudged 3dp left.
            int startX = this.startX + (charWidth + (dotRadius * 2)) * i;
            String ch = String.valueOf(getText().charAt(i));
            canvas.drawText(ch, startX - ScreenUtils.dpToPx(3), viewHeight - textBaseline, textPaint);
        }
        for (int i = passwordLength; i < 4; i++) {
            int cx = this.startX + ((charWidth + (dotRadius * 2)) * i);
            canvas.drawCircle(cx, viewHeight - dotBaseline, dotRadius, dotPaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // This fires again on every later change while the length stays at four or more, so the
        // listener can receive the same code more than once.
        complete = text.length() >= 4;
        if (complete && passwordListener != null) {
            passwordListener.onPasswordComplete(text.subSequence(0, 4).toString());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning false afterwards lets normal back handling continue after the listener runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backListener != null) {
                backListener.onBack();
            }
        }
        return false;
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    public interface PasswordListener {
        void onPasswordComplete(String password);
    }

    public interface BackListener {
        void onBack();
    }

}
