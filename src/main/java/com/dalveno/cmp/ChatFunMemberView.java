/*
 * Square member tile for a chat grid, drawn on top of the image. It shows a gender badge, a
 * pulsing border while talking, a gradient band with the shortened name, and a flower, like or
 * liked overlay, or just a plain fill when the slot is empty. Setters only change fields; onDraw
 * invalidates itself on every pass, so changes appear on the next frame and the talking pulse
 * animates. Both sides measure a third of the screen width less a 16 dp margin. Icons are loaded
 * lazily from resources and cached in fields.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ChatFunMemberView extends ImageView {

    /**
     * Phase origin of the talking pulse; each alpha cycle is measured from this time.
     */
    long animStartTime;
    private String displayName;
    private Paint paint = new Paint();
    private boolean talking = false;
    private Bitmap maleBitmap;
    private Bitmap femaleBitmap;
    /**
     * Points at the cached male or female bitmap, or null when no badge is drawn.
     */
    private Bitmap genderBitmap = null;
    private RectF rect = new RectF();
    // 0==no,1==male,2==female
    private int gender = 0;
    /**
     * Starts true, so a new tile shows only the empty fill colour until setEmpty(false) is called.
     */
    private boolean empty = true;
    private String name = "";
    private boolean flowerMode = false;
    private boolean likeMode = false;
    private boolean likedMode = false;

    private Drawable gradientDrawable;
    private Bitmap likedBitmap;

    private boolean extraFlag = false;
    /**
     * Defaults used when no attributes are given; with attributes the AlphaImageView styleable
     * value replaces them, defaulting to 3000.
     */
    long duration = 1000;
    long halfDuration = 500;
    private Bitmap likeBitmap;
    private Bitmap flowerBitmap;

    public ChatFunMemberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    AttributeResources.Styleable.AlphaImageView);
            duration = a.getInteger(0, 3000);
            halfDuration = duration / 2;
            a.recycle();
        }
    }

    /**
     * Setters are synchronized on the view and none requests a redraw; they rely on the continuous
     * invalidate in onDraw.
     */
    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized void setTalking(boolean isTalking) {
        this.talking = isTalking;
    }

    /**
     * 2 selects the female badge, 1 the male badge, and any other value clears it.
     */
    public synchronized void setFemale(int gender) {
        this.gender = gender;
        if (this.gender == 2) {
            if (femaleBitmap == null) {
                // Each badge bitmap is loaded once and kept for later switches.
                femaleBitmap = loadBitmap(R.drawable.atc);
            }
            genderBitmap = femaleBitmap;
        } else if (this.gender == 1) {
            if (maleBitmap == null) {
                maleBitmap = loadBitmap(R.drawable.at8);
            }
            genderBitmap = maleBitmap;
        } else {
            genderBitmap = null;
        }
    }

    private Bitmap loadBitmap(int id) {
        Drawable base = AppContext.getInstance().getResources().getDrawable(id);
        // Only bitmap resources can be used; any other drawable type yields null, and a null badge
        // bitmap just means no badge is drawn.
        if (base != null && base instanceof BitmapDrawable) {
            return ((BitmapDrawable) base).getBitmap();
        }
        return null;
    }

    public synchronized void setEmpty(boolean isEmpty) {
        this.empty = isEmpty;
    }

    /**
     * 测量出给定文本的字体的像素点宽度
     */
    private int measureTextWidth(String str, Paint paint) {
        if (str == null || "".equals(str)) {
            return 0;
        }

        // The width is truncated to whole pixels.
        int w = (int) paint.measureText(str);
        return (w);
    }

    /** 截断名字并在末尾加 "..."，使其宽度不超过 viewWidth */
    private String ellipsizeText(int viewWidth, Paint paint) {
        String text = name;
        String ellipsis = "...";

        // Chops one character at a time off the end and measures again with "..." appended, until
        // the result fits. A 120 px name in 100 px of room first tries the name minus its last
        // character plus "...", then minus two, and so on.
        int px = measureTextWidth(text, paint);
        displayName = text;
        int i = 1;
        while (px > viewWidth) {
            displayName = text.substring(0, text.length() - i);
            px = measureTextWidth(displayName + ellipsis, paint);
            i++;
        }

        // When no character was removed the name already fits and is returned without an ellipsis.
        if (displayName.equals(name)) {
            return name;
        } else {
            return displayName + ellipsis;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so every decoration below sits on top of it.
        super.onDraw(canvas);

        try {

            if (!empty) {
                // paint is shared by all the decorations and keeps whatever the previous step set,
                // so each step sets the alpha, colour and style it needs.
                paint.setAlpha(255);

                if (genderBitmap != null) {
                    // The badge sits in the bottom-right corner, inset 8 dp from both edges.
                    float px = getWidth() - genderBitmap.getWidth()
                            - ScreenUtils.dpToPxFloat(8);
                    float py = getHeight() - genderBitmap.getHeight()
                            - ScreenUtils.dpToPxFloat(8);
                    canvas.drawBitmap(genderBitmap, px, py, paint);
                }

                if (talking) {
                    long nowTime = SystemClock.elapsedRealtime();
                    // Same triangle pulse as AlphaImageView: alpha runs from 255 at the start of
                    // each period down to 25 at its half, so with duration 1000 an offset of 500
                    // gives 25. It is applied to a 2 dp stroke inset 1 dp so the border stays
                    // inside the bounds.
                    long timeOffset = (nowTime - animStartTime) % duration;
                    int alpha = Math.abs((int) (timeOffset - halfDuration));
                    alpha = (int) (alpha * 230L / halfDuration) + 25;

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(getResources().getColor(R.color.jc));
                    paint.setAlpha(alpha);
                    paint.setStrokeWidth(ScreenUtils.dpToPxFloat(2));
                    rect.set(ScreenUtils.dpToPxFloat(1), ScreenUtils.dpToPxFloat(1),
                            getWidth() - ScreenUtils.dpToPxFloat(1),
                            getHeight() - ScreenUtils.dpToPxFloat(1));
                    canvas.drawRect(rect, paint);
                }

                if (!TextUtils.isEmpty(name)) {
                    // save and restore stop the shift to the bottom band from also moving the name
                    // text drawn afterwards.
                    canvas.save();

                    if (gradientDrawable == null) {
                        gradientDrawable = AppContext.getInstance()
                                .getResources()
                                .getDrawable(R.drawable.fc);
                    }
                    // The gradient band spans the full width and is 32 dp tall at the bottom edge.
                    gradientDrawable
                            .setBounds(0, 0, getWidth(), ScreenUtils.dpToPx(32));
                    canvas.translate(0, getHeight() - ScreenUtils.dpToPx(32));
                    gradientDrawable.draw(canvas);

                    canvas.restore();

                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(getResources().getDimension(R.dimen.l3));

                    int swidth = genderBitmap != null ? genderBitmap.getWidth()
                            : 0;
                    int sheight = genderBitmap != null ? genderBitmap.getHeight()
                            : ScreenUtils.dpToPx(18);
                    // The room for text is the width less three 8 dp gaps and the badge width. For
                    // example, a 344 px tile at density 3 with a 36 px badge leaves 344 - 72 - 36
                    // = 236 px.
                    int cmpWidth = (int) (getWidth() - ScreenUtils
                            .dpToPxFloat(8) * 3.0F - swidth);
                    displayName = ellipsizeText(cmpWidth, paint);
                    // The baseline sits half the badge height (18 dp without a badge) plus 8 dp
                    // above the bottom, lowered by half the text size, so the name lines up
                    // roughly with the badge's centre.
                    canvas.drawText(
                            displayName,
                            ScreenUtils.dpToPxFloat(8),
                            getHeight() - sheight
                                    / 2
                                    - ScreenUtils.dpToPxFloat(8)
                                    + getResources().getDimension(
                                    R.dimen.l3)
                                    / 2, paint);
                }

                // Flower mode wins over like mode, and within like mode likedMode chooses the
                // liked icon. The tint is filled over the whole tile before the centred icon is
                // drawn.
                if (flowerMode || likeMode) {
                    canvas.drawColor(getResources().getColor(R.color.h0));
                    paint.setAlpha(255);
                    if (flowerMode) {
                        if (flowerBitmap == null) {
                            flowerBitmap = loadBitmap(R.drawable.atb);
                        }
                        canvas.drawBitmap(
                                flowerBitmap,
                                (getWidth() - flowerBitmap.getWidth()) / 2,
                                (getHeight() - flowerBitmap.getHeight()) / 2,
                                paint);
                    } else if (likeMode) {
                        if (likedMode) {
                            if (likedBitmap == null) {
                                likedBitmap = loadBitmap(R.drawable.at9);
                            }
                            canvas.drawBitmap(
                                    likedBitmap,
                                    (getWidth() - likedBitmap.getWidth()) / 2,
                                    (getHeight() - likedBitmap.getHeight()) / 2,
                                    paint);
                        } else {
                            if (likeBitmap == null) {
                                likeBitmap = loadBitmap(R.drawable.at_);
                            }
                            canvas.drawBitmap(
                                    likeBitmap,
                                    (getWidth() - likeBitmap.getWidth()) / 2,
                                    (getHeight() - likeBitmap.getHeight()) / 2,
                                    paint);
                        }
                    }
                }
            } else {
                // An empty slot shows only a flat colour over the image, with no badge, name or
                // overlay.
                canvas.drawColor(getResources().getColor(R.color.hv));
            }
        // Invalidating on every draw keeps the tile redrawing each frame; an exception thrown
        // before this line stops that loop until something else invalidates the view.
        invalidate();

        } catch (Exception e) {
            // Drawing errors are logged and dropped rather than thrown out of onDraw.
            FileLogger.error("Error:" + e.getMessage());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Passing 0 means mode UNSPECIFIED, so both sizes come from the screen width rather
            // than the incoming specs; the catch path falls back to an exact 288 px square.
            int width = measureWidth(0);
            int height = measureHeight(0);
            setMeasuredDimension(width, height);
        } catch (Exception ex) {
            int width = measureWidth(MeasureSpec.EXACTLY | 288);
            int height = measureHeight(MeasureSpec.EXACTLY | 288);
            setMeasuredDimension(width, height);
            FileLogger.error("Error: " + ex.getMessage());

        }
    }

    private int measureWidth(int size) {
        int specMode = MeasureSpec.getMode(size);
        int specSize = MeasureSpec.getSize(size);
        if (specMode != MeasureSpec.EXACTLY) {
            // (screen width - 16 dp) / 3: on a 1080 px screen at density 3 this is (1080 - 48) / 3
            // = 344 px. The zero terms add nothing.
            int w = (ScreenUtils.getScreenWidth()
                    - (int) (16 * ScreenUtils.getDensity())
                    - (int) (0 * ScreenUtils.getDensity()) + 0) / 3;
            // AT_MOST caps the computed size at the spec size, and EXACTLY returns the spec size
            // unchanged.
            if (specMode == MeasureSpec.AT_MOST) {
                specSize = Math.min(w, specSize);
            } else {
                specSize = w;
            }
        }
        return specSize;
    }

    private int measureHeight(int size) {
        int specMode = MeasureSpec.getMode(size);
        int specSize = MeasureSpec.getSize(size);
        if (specMode != MeasureSpec.EXACTLY) {
            // Height uses the same width-based formula, which keeps the tile square.
            int w = (ScreenUtils.getScreenWidth()
                    - (int) (16 * ScreenUtils.getDensity())
                    - (int) (0 * ScreenUtils.getDensity()) + 0) / 3;
            if (specMode == MeasureSpec.AT_MOST) {
                specSize = Math.min(w, specSize);
            } else {
                specSize = w;
            }
        }
        return specSize;
    }

    /**
     * Like and liked are separate flags: liked only matters while like mode is on and flower mode
     * is off.
     */
    public void setIsLikeMode(boolean mode) {
        this.likeMode = mode;
    }

    public void setIsFlowerMode(boolean mode) {
        this.flowerMode = mode;
    }

    public void setIsLikedMode(boolean mode) {
        this.likedMode = mode;
    }

}
