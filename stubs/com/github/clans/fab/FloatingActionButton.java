// Stand-in for the clans FloatingActionButton (served 1.6.4 lacks the shrunk names): an image button shown and hidden with a scale animation.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** show(animate). */
    public void a(boolean animate) {
        if (getVisibility() == View.VISIBLE && getScaleX() == 1f) {
            return;
        }
        animate().cancel();
        setVisibility(View.VISIBLE);
        if (animate) {
            setScaleX(0f);
            setScaleY(0f);
            animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        } else {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    /** hide(animate): the button ends invisible. */
    public void b(boolean animate) {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        animate().cancel();
        if (animate) {
            animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            }).start();
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    /** The height the button takes, measured now if it has not been laid out (56dp at least). */
    public int b() {
        int height = getMeasuredHeight();
        if (height <= 0) {
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = getMeasuredHeight();
        }
        int normal = (int) (56 * getResources().getDisplayMetrics().density);
        return Math.max(height, normal);
    }
}
