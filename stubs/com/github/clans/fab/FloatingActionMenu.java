// Stand-in for the clans FloatingActionMenu (kept a stand-in beside FloatingActionButton): a frame with a menu button that opens and closes its other children.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class FloatingActionMenu extends FrameLayout {

    private final ImageButton mMenuButton;
    private boolean mOpened;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMenuButton = new ImageButton(context);
        mMenuButton.setImageResource(android.R.drawable.ic_input_add);
        mMenuButton.setContentDescription("menu");
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mMenuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        showItems(false);
    }

    public void setOnMenuButtonClickListener(OnClickListener listener) {
        mMenuButton.setOnClickListener(listener);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void toggle() {
        mOpened = !mOpened;
        showItems(mOpened);
    }

    private void showItems(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mMenuButton) {
                child.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
