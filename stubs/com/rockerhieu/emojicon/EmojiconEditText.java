// Stand-in for the emojicon library's edit text (not served): emoji sizing, a paste callback, the IME action switch.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    /** Called after text was pasted. */
    public interface a {
        void a();
    }

    private int mEmojiconSize;
    private boolean mImeOptionsXor;
    private a mOnPasteCallback;
    private boolean mSizing;

    public EmojiconEditText(Context context) {
        super(context);
        init();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mEmojiconSize = (int) getTextSize();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mSizing) {
                    mSizing = true;
                    EmojiconSpans.applySize(s, mEmojiconSize);
                    mSizing = false;
                }
            }
        });
    }

    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        Editable text = getText();
        if (text != null) {
            mSizing = true;
            EmojiconSpans.applySize(text, pixels);
            mSizing = false;
        }
    }

    /**
     * When on, a multi-line input still shows its IME action (e.g. Send): the no-enter-action
     * flag that multi-line text sets is taken off.
     */
    public void setImeOptionsXor(boolean enabled) {
        mImeOptionsXor = enabled;
    }

    public void setmOnPasteCallback(a callback) {
        mOnPasteCallback = callback;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (mImeOptionsXor) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && mOnPasteCallback != null) {
            mOnPasteCallback.a();
        }
        return handled;
    }
}
