package com.dalveno.ui.call;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A label that types its text out one character at a time, over and over, e.g. the dots after
 * "Calling".
 */
public class Typewriter extends AppCompatTextView {

    private static final long CHAR_DELAY_MS = 300L;

    private CharSequence typingText = "";
    private int index;
    private boolean typing;

    private final Runnable typer = new Runnable() {
        @Override
        public void run() {
            if (!typing) {
                return;
            }
            index = typingText.length() == 0 ? 0 : (index + 1) % (typingText.length() + 1);
            setText(typingText.subSequence(0, index));
            postDelayed(this, CHAR_DELAY_MS);
        }
    };

    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTypingText(CharSequence text) {
        typingText = text == null ? "" : text;
        index = 0;
        setText("");
    }

    public void startTyping() {
        removeCallbacks(typer);
        typing = true;
        postDelayed(typer, CHAR_DELAY_MS);
    }

    public void stopTyping() {
        typing = false;
        removeCallbacks(typer);
        setText(typingText);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        typing = false;
        removeCallbacks(typer);
    }
}
