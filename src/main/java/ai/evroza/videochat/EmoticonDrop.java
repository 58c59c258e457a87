package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * One emoticon of an emoticon rain: placed at a random spot above the layout, it falls to the
 * bottom and then removes itself.
 */
public class EmoticonDrop extends ImageView {

    private static final Random random = new Random();

    public EmoticonDrop(Context context, final ViewGroup layout, Drawable drawable, boolean mirrored) {
        super(context);
        setImageDrawable(drawable);
        if (mirrored) {
            setScaleX(-1f);
        }
        int size = ScreenUtils.dpToPx(36);
        layout.addView(this, new FrameLayout.LayoutParams(size, size));
        int width = Math.max(layout.getWidth() - size, 1);
        int height = Math.max(layout.getHeight(), size);
        setTranslationX(random.nextInt(width));
        setTranslationY(-size - random.nextInt(height / 2 + 1));
        setRotation(random.nextInt(60) - 30);
        animate()
            .translationY(height)
            .setDuration(2500 + random.nextInt(2000))
            .setInterpolator(new LinearInterpolator())
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layout.removeView(EmoticonDrop.this);
                }
            })
            .start();
    }
}
