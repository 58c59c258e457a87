// Stand-in for ExoPlayer 2's SubtitleView (not served): draws each cue's text at the bottom centre.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SubtitleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> cues = Collections.emptyList();

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, getResources().getDisplayMetrics()));
    }

    /** setUserDefaultStyle: the system's caption colours are not read here, so white text stays. */
    public void a() {
        invalidate();
    }

    /** setUserDefaultTextSize: 1/20 of the view's height, as captions usually are. */
    public void b() {
        float fraction = 0.0533f;
        if (getHeight() > 0) {
            paint.setTextSize(getHeight() * fraction);
        }
        invalidate();
    }

    /** setCues: each cue is shown by its text (its string form). */
    public void a(List<?> cues) {
        this.cues = cues == null ? Collections.emptyList() : new ArrayList<>(cues);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineHeight = paint.getFontSpacing();
        float y = getHeight() - getPaddingBottom() - lineHeight * (cues.size() - 1) - paint.descent();
        for (Object cue : cues) {
            canvas.drawText(String.valueOf(cue), getWidth() / 2f, y, paint);
            y += lineHeight;
        }
    }
}
