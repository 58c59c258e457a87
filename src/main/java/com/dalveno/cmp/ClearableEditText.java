/*
 * Shows a clear icon in the right compound-drawable slot while the field has focus and holds text,
 * and empties the field when a press both starts and ends inside the icon's touch area.
 * onFinishInflate registers an internal text watcher and focus listener with the superclass; they
 * recompute icon visibility and then forward each event to the single caller-supplied watcher or
 * focus listener, which the overridden setters only store. onSizeChanged records the size that
 * both the touch hit-test and the icon placement depend on, and clearVisible is the shared flag
 * that gates touch handling.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * {@link android.widget.EditText} that shows a clear button when text is
 * present and focused. Otherwise, hide the clear button.
 * <p>
 * This implementation, besides the basic requirements, also handle the cases when:
 * <ul>
 *     <li>Some one call {@link #addTextChangedListener(android.text.TextWatcher)}</li>
 *     <li>Some one call {@link #setOnFocusChangeListener(android.view.View.OnFocusChangeListener)}</li>
 * </ul>
 *
 */
public class ClearableEditText extends EditText {

    /**
     * Last size from onSizeChanged, or -1 before the first layout; updateClearIcon checks for a
     * positive size before attaching the icon.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    // the calculated width of clear button
    private int clearWidth = -1;

    /**
     * Set on ACTION_DOWN inside the icon area and reset on every ACTION_UP, so a clear needs both
     * the press and the release to land on the icon.
     */
    private boolean clearPressed = false;
    /**
     * True while the icon sits in the right slot; onTouchEvent skips the hit-test while it is
     * false, and updateClearIcon uses it to change the drawables only on transitions.
     */
    private boolean clearVisible = false;
    private Drawable clearIcon = null;

    /**
     * Only one caller watcher is held, so a second addTextChangedListener replaces the first
     * instead of adding to it.
     */
    TextWatcher userTextWatcher;
    /**
     * userFocusListener is the caller's listener; focusListener is the internal one registered
     * with the superclass, which forwards to it.
     */
    OnFocusChangeListener userFocusListener, focusListener;

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: a height of 48 px gives 48 * 0.85 + 0.5 = 41.3, truncated to a 41 px touch
        // width.
        if (w != oldw || h != oldh) {
            viewWidth = w;
            viewHeight = h;
            // icon touchable width is defined as 85% of the view height
            clearWidth = (int) (viewHeight * 0.85f + 0.5);
            // Reattaches the icon when it is meant to be visible, which also covers an icon that
            // updateClearIcon marked visible before the view had a size.
            if (clearVisible) {
                Drawable[] drawables = getCompoundDrawables();
                setCompoundDrawables(drawables[0], drawables[1], clearIcon, drawables[3]);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        clearIcon = getResources().getDrawable(R.drawable.apl);
        int clearWidth = clearIcon.getIntrinsicWidth();
        int clearHeight = clearIcon.getIntrinsicHeight();
        // setCompoundDrawables needs bounds already set on the drawable, so the icon is given its
        // intrinsic size once here.
        clearIcon.setBounds(0, 0, clearWidth, clearHeight);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userTextWatcher != null)
                    userTextWatcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (userTextWatcher != null)
                    userTextWatcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility is updated before the caller's afterTextChanged runs, so the caller
                // sees the icon state that matches the new text.
                updateClearIcon(s);
                if (userTextWatcher != null)
                    userTextWatcher.afterTextChanged(s);
            }
        };
        // Goes through super because this class's addTextChangedListener only stores the caller's
        // watcher.
        super.addTextChangedListener(watcher);

        focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Drawable[] drawables = getCompoundDrawables();
                // The icon is shown only when focus arrives with non-empty text; losing focus
                // always removes it.
                if (hasFocus && !TextUtils.isEmpty(ClearableEditText.this.getEditableText())) {
                    setCompoundDrawables(drawables[0], drawables[1], clearIcon, drawables[3]);
                    clearVisible = true;
                } else {
                    setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
                    clearVisible = false;
                }
                if (userFocusListener != null)
                    userFocusListener.onFocusChange(view, hasFocus);
            }
        };
        // Registered through super for the same reason as the watcher: the override only stores
        // the caller's listener.
        super.setOnFocusChangeListener(focusListener);
        // Sets the initial icon state for any text already present when inflation finishes.
        updateClearIcon(getEditableText());
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        this.userTextWatcher = watcher;
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        // Only the stored caller watcher is cleared here; any other watcher is passed on to the
        // superclass.
        if (watcher != null && watcher == userTextWatcher) {
            this.userTextWatcher = null;
        } else {
            super.removeTextChangedListener(watcher);
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        this.userFocusListener = l;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no icon showing, every event goes straight to the base class.
        if (!clearVisible)
            return super.onTouchEvent(event);

        if (handleClearTouch(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean handleClearTouch(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                // Example: with a width of 400 and a touch width of 41, a press at x = 380 hits,
                // because 400 - 380 = 20 is at most 41, while x = 300 misses.
                clearPressed = x >= 0 && viewWidth - x <= clearWidth
                        && y >= 0 && y <= viewHeight;
                handled = clearPressed;
                break;

            case MotionEvent.ACTION_UP:
                x = event.getX();
                y = event.getY();
                boolean inRange = x >= 0 && viewWidth - x <= clearWidth
                        && y >= 0 && y <= viewHeight;
                // setText triggers the internal watcher, which hides the icon because the text is
                // now empty.
                if (clearPressed && inRange) {
                    // clear the text
                    setText(null);
                }
                // Reports the up event as handled only when the press began on the icon; otherwise
                // the up still reaches the base class.
                handled = clearPressed;
                // Runs for every release, so the next press starts unarmed and the field asks for
                // focus again.
                clearPressed = false;
                // keep in edit mode
                this.requestFocus();
                break;

            default:
                break;
        }
        return handled;
    }

    private void updateClearIcon(Editable text) {
        // Three cases: becoming visible attaches the icon, staying in the same state does nothing,
        // and becoming hidden detaches it.
        boolean visible = !TextUtils.isEmpty(text) && hasFocus();
        if (visible || !clearVisible) {
            if (visible && !clearVisible) {
                // Before the first layout the icon is not attached, but clearVisible is still set
                // so that onSizeChanged attaches it once a size arrives.
                if (viewWidth > 0 && viewHeight > 0) {
                    Drawable[] drawables = getCompoundDrawables();
                    setCompoundDrawables(drawables[0], drawables[1], clearIcon,
                            drawables[3]);
                }
                clearVisible = true;
            }
        } else {
            Drawable[] drawables = getCompoundDrawables();
            setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            clearVisible = false;
        }
    }

    /**
     * Touch width in pixels from the last size change, or -1 before the first one.
     */
    public int getClearWidth() {
        return clearWidth;
    }
}
