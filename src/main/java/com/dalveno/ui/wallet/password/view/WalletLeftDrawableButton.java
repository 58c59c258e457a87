/*
 * Button that centres its left compound drawable together with its text. On each layout it
 * measures icon, gap and text, then pushes that content against the right edge with left padding.
 * onDraw then shifts the canvas left by half the unused width, so the pair ends up centred.
 */
package com.dalveno.ui.wallet.password.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

public class WalletLeftDrawableButton extends AppCompatButton {
    /**
     * Captured once in the constructors; index 0 is the left drawable. Drawables set later are not
     * seen here.
     */
    private Drawable[] compoundDrawables;
    private float textWidth;
    private float contentWidth;

    public WalletLeftDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public WalletLeftDrawableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables();
    }

    private void initDrawables() {
        //拿到所有可能的图标，位置分别为：左、上、右、下
        compoundDrawables = getCompoundDrawables();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //文字宽度
        textWidth = getPaint().measureText(getText().toString());

        Drawable leftDrawable = compoundDrawables[0];
        //当前视图宽度
        int measuredWidth = getWidth();
        if (leftDrawable != null) {
            //图标宽度
            int drawableWidth = leftDrawable.getIntrinsicWidth();
            //图标与文本的间距
            int compoundDrawablePadding = getCompoundDrawablePadding();
            //文字和图标加起来的宽度
            contentWidth = textWidth + drawableWidth + compoundDrawablePadding;
            //设置左边距相当于间接的把内容向中心平移
            setPadding((int) (measuredWidth - contentWidth), 0, 0, 0);
        }
    }

    public void setText(String text) {
        // The same non-empty text skips the relayout; empty text is always set again.
        if (!TextUtils.isEmpty(text) && text.equals(getText().toString())) {
            return;
        }
        super.setText(text);
        // A relayout is needed because the padding depends on the text width measured in onLayout.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw 时让其往左移动剩余空间的一半
        canvas.translate(-(getWidth() - contentWidth) / 2, 0);
        super.onDraw(canvas);
    }
}
