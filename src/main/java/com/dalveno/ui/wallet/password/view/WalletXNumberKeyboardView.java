/*
 * Shows a numeric keyboard loaded from R.xml.g and reports each key to a KeyInputListener. Code -5
 * is reported as a backspace, code -10 is ignored, and any other code is sent as the character it
 * encodes. onDraw runs after the standard drawing and paints a background colour over the -10 and
 * -5 keys, then draws a scaled icon on the -5 key. shuffleDigits randomly reassigns the digits 0
 * to 9 to the remaining keys and refreshes the view.
 */
package com.dalveno.ui.wallet.password.view;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WalletXNumberKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener{

    private int keyBackgroundColor;
    private Drawable iconDrawable;
    private int keyIconWidth;
    private int keyIconHeight;
    private Rect iconBounds;

    private KeyInputListener keyListener;

    public WalletXNumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    public WalletXNumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Styled attributes are read by index: 1 is the icon, 0 the key colour, 3 the icon width
        // and 2 the icon height. A value of -1 means the size was not set.
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.WalletXNumberKeyboardView, defStyle, 0);
        iconDrawable = a.getDrawable(1);
        keyBackgroundColor = a.getColor(0, 0);
        keyIconWidth = a.getDimensionPixelOffset(3, -1);
        keyIconHeight = a.getDimensionPixelOffset(2, -1);
        a.recycle();
        Keyboard keyboard = new Keyboard(context, R.xml.g);
        setKeyboard(keyboard);
        setEnabled(true);
        setPreviewEnabled(false);
        setOnKeyboardActionListener(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            // Only codes -10 and -5 are repainted; the other keys keep the default look drawn by
            // super.onDraw.
            if (key.codes[0] == -10) {
                // EMPTY
                fillKey(key, canvas, keyBackgroundColor);
            } else if (key.codes[0] == -5) {
                // BACK
                fillKey(key, canvas, keyBackgroundColor);
                drawIcon(key, canvas);
            }
        }
    }

    /**
     * Covers the whole key rectangle with a solid colour on top of what KeyboardView already drew.
     */
    private void fillKey(Keyboard.Key key, Canvas canvas, int color) {
        ColorDrawable colorDrawable = new ColorDrawable(color);
        colorDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
        colorDrawable.draw(canvas);
    }

    private void drawIcon(Keyboard.Key key, Canvas canvas) {
        if (iconDrawable == null) {
            return;
        }
        // Bounds are computed once, from the first -5 key drawn, and are reused on later draws.
        if (iconBounds == null || iconBounds.isEmpty()) {
            // With neither size set, the intrinsic size is kept. Setting only the width derives
            // the height from the aspect ratio: for a 48x32 icon at width 24, the height is
            // 24*32/48 = 16.
            int iconWidth = iconDrawable.getIntrinsicWidth(), iconHeight = iconDrawable.getIntrinsicHeight();
            if (keyIconWidth > 0 && keyIconHeight > 0){
                iconWidth = keyIconWidth;
                iconHeight = keyIconHeight;
            }else if (keyIconWidth > 0 && keyIconHeight <= 0) {
                iconWidth = keyIconWidth;
                iconHeight = iconWidth * iconDrawable.getIntrinsicHeight()/ iconDrawable.getIntrinsicWidth();
            } else if (keyIconWidth <= 0 && keyIconHeight > 0) {
                iconHeight = keyIconHeight;
                iconWidth = iconHeight * iconDrawable.getIntrinsicWidth()/ iconDrawable.getIntrinsicHeight();
            }
            // The icon is clamped to fit the key while keeping its ratio. For example, a
            // 20-pixel-wide key turns 24x16 into 20x13, and the icon is then centred inside the
            // key.
            if (iconWidth > key.width) {
                iconWidth = key.width;
                iconHeight = iconWidth * iconDrawable.getIntrinsicHeight() / iconDrawable.getIntrinsicWidth();
            }
            if (iconHeight > key.height) {
                iconHeight = key.height;
                iconWidth = iconHeight * iconDrawable.getIntrinsicWidth() / iconDrawable.getIntrinsicHeight();
            }
            int x = key.x + (key.width - iconWidth) / 2;
            int y = key.y + (key.height - iconHeight) / 2;
            iconBounds = new Rect(x, y, x + iconWidth, y + iconHeight);
        }
        if (iconBounds != null && !iconBounds.isEmpty()) {
            iconDrawable.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
            iconDrawable.draw(canvas);
        }
    }

    @Override
    public void onKey(int keyCode, int[] keyCodes) {

        if(keyCode == -5){
            if (keyListener != null) {
                keyListener.onBackspace();
            }

        }else if(keyCode == -10){

        }else {
            if(keyListener != null) {
                // The key code is used as a character code, so digit keys carry character values
                // such as '0' rather than 0 to 9.
                keyListener.onDigit(Character.toString((char) keyCode));
            }
        }
    }

    /**
     * Shuffled in place on every call. Arrays.asList gives a fixed-size list, which
     * Collections.shuffle can still reorder.
     */
    private final List<Character> digits = Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9');
    public void shuffleDigits() {
        Keyboard keyboard = getKeyboard();
        if (keyboard == null || keyboard.getKeys() == null || keyboard.getKeys().size() <= 0) {
            return;
        }

        // Digits are assigned in key order to every key other than -10 and -5, which assumes there
        // are at most ten such keys.
        Collections.shuffle(digits);
        int pos = 0;
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            if (key.codes[0] == -10 || key.codes[0] == -5) {
                continue;
            }
            key.codes[0] = digits.get(pos++);
            key.label = Character.toString((char)key.codes[0]);
        }
        // Setting the keyboard again makes the view pick up the new codes and labels.
        setKeyboard(keyboard);
    }

    public void setIOnKeyboardListener(KeyInputListener keyListener) {
        this.keyListener = keyListener;
    }

    public interface KeyInputListener {
        void onDigit(String digit);
        void onBackspace();
    }

    /**
     * Required by OnKeyboardActionListener; only onKey acts on input.
     */
    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }
    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }
}
