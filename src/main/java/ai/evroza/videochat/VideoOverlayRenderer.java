/*
 * Rasterizes a fixed set of overlay images into shared ARGB_4444 bitmaps and turns each into a
 * texture id through TextRenderer.loadTexture, caching the id per slot so each image is drawn only
 * once. One process-wide instance is created lazily; its constructor only measures the screen and
 * scales the dp sizes. allocate must run, through getInstance with allocate set, before any draw,
 * since every drawer returns null while its bitmap is absent. All main-bitmap drawers erase and
 * reuse one bitmap, so the synchronized getters upload it right after drawing, before another
 * drawer can overwrite it. clearCache zeroes the ids so later calls redraw and reload.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.video.newrender.VideoSurfaceView;

public class VideoOverlayRenderer {
    private int screenWidth;
    private int screenHeight;
    private int itemWidth;
    private int itemHeight;
    private int iconSize;
    private int ringSize;
    private int textSize;
    private int gap;
    /**
     * Reference size divided by screen size, taking the larger axis ratio. It sizes the main
     * bitmap and every scaled dimension.
     */
    private float scale = 1.0f;
    private boolean ready = false;
    private Context context;
    private int baseline;
    private Paint.FontMetricsInt fontMetrics;
    private Paint.FontMetricsInt textMetrics;
    private Rect textBounds;
    private Rect boundsRect;
    private Bitmap mainBitmap;
    private Bitmap sideBitmap;
    private Bitmap smallBitmap;
    private Canvas mainCanvas;
    private Canvas rotateCanvas;
    private Canvas sideCanvas;
    private Canvas smallCanvas;
    private Paint alphaPaint;
    private Paint textPaint;
    private Drawable footerIcon;
    private Drawable centerIcon;
    private Drawable rotatingIcon;
    private Drawable spinnerIcon;
    private Drawable rightIconA;
    private Drawable rightIconB;
    /**
     * Texture id caches indexed by slot, where 0 means not yet loaded. textCache holds the twelve
     * fixed images of getTextureId, iconCacheA the rotated ring frames and iconCacheB the spinner
     * frames.
     */
    private int[] textCache;
    private int[] iconCacheA;
    private int[] iconCacheB;
    private int[] iconCacheC;
    private int[] slotCache;
    private static volatile VideoOverlayRenderer instance;

    private VideoOverlayRenderer() {
        this.textCache = new int[12];
        this.iconCacheA = new int[32];
        this.iconCacheB = new int[32];
        this.iconCacheC = new int[32];
        this.slotCache = new int[20];
        this.boundsRect = new Rect();
        this.context = DalvenoApplication.getAppContext();
        this.computeLayout();
    }

    public boolean isReady() {
        return this.ready;
    }

    public static VideoOverlayRenderer getInstance() {
        return getInstance(false);
    }

    public static VideoOverlayRenderer getInstance(boolean recycle) {
        return getInstance(false, recycle);
    }

    /**
     * Double-checked locking on the volatile field creates at most one instance. allocate runs
     * only while the instance is not ready, so repeated calls do not replace the bitmaps.
     */
    public static VideoOverlayRenderer getInstance(boolean allocate, boolean recycle) {
        if (instance == null) {
            synchronized (VideoOverlayRenderer.class) {
                if (instance == null) {
                    instance = new VideoOverlayRenderer();
                }
            }
        }
        if (allocate && !instance.isReady()) {
            instance.allocate();
        }
        if (recycle) {
            instance.recycle();
        }
        return instance;
    }

    /**
     * Derives the reference size and the scale from the screen. For a 1080x1920 screen, 720x960
     * fits, so the reference is not shrunk. Its ratio of 0.75 exceeds the device ratio of 0.5625,
     * so the width becomes 960*0.5625 = 540. Both axis ratios are then 0.5, and the scale is 0.5.
     */
    private void computeLayout() {
        this.screenWidth = ScreenUtils.getScreenWidth();
        this.screenHeight = ScreenUtils.getScreenHeight();
        int referenceWidth = 720;
        int referenceHeight = 960;
        // When the screen is smaller than 720x960, the width falls back to the screen width and
        // the height to four thirds of the screen height.
        if (referenceWidth > this.screenWidth || referenceHeight > this.screenHeight) {
            referenceWidth = this.screenWidth;
            referenceHeight = (int)(this.screenHeight * 4.0f / 3.0f);
        }
        try {
            int i;
            double ratioDevice = this.screenWidth * 1.0 / this.screenHeight;
            double ratioReference = referenceWidth * 1.0 / referenceHeight;
            // Fit the reference size to the device ratio, rounding the adjusted side up to an even value
            if (ratioReference < ratioDevice) {
                referenceHeight = i = (int)(referenceWidth / ratioDevice + 0.5);
                if (referenceHeight % 2 != 0) {
                    referenceHeight = i + 1;
                }
            } else {
                referenceWidth = i = (int)(referenceHeight * ratioDevice + 0.5);
                if (referenceWidth % 2 != 0) {
                    referenceWidth = i + 1;
                }
            }
        }
        catch (Exception exception) {
        }
        float screenScaleX = referenceWidth * 1.0f / this.screenWidth;
        float screenScaleY = referenceHeight * 1.0f / this.screenHeight;
        this.itemWidth = ScreenUtils.dpToPx(170);
        this.itemHeight = ScreenUtils.dpToPx(40);
        this.iconSize = ScreenUtils.dpToPx(24);
        this.ringSize = ScreenUtils.dpToPx(30);
        this.gap = ScreenUtils.dpToPx(20);
        this.textSize = ScreenUtils.dpToPx(14);
        // The bounds rectangle is built from the unscaled dp sizes, before the scaling below. It
        // centers an itemWidth-wide box horizontally and places it below the screen center by half
        // of iconSize plus gap. Its top is set to the larger y value.
        int clipLeft = (this.screenWidth - this.itemWidth) / 2;
        int clipTop = (this.screenHeight + this.iconSize + this.gap - this.itemHeight) / 2;
        this.boundsRect.set(clipLeft, clipTop + this.itemHeight, clipLeft + this.itemWidth, clipTop);
        // From here on, every size is in the scaled bitmap space used by the drawers.
        this.scale = screenScaleY > screenScaleX ? screenScaleY : screenScaleX;
        this.gap = (int)(this.gap * this.scale);
        this.textSize = (int)(this.textSize * this.scale);
        this.itemHeight = (int)(this.itemHeight * this.scale);
        this.itemWidth = (int)(this.itemWidth * this.scale);
        this.iconSize = (int)(this.iconSize * this.scale);
        this.ringSize = (int)(this.ringSize * this.scale);
    }

    /**
     * clearCache runs first so that any ids from earlier bitmaps are reloaded against the new
     * ones. The main bitmap is the screen size times the scale. The side bitmap is the screen
     * width divided by VideoSurfaceView.aspectRatio wide and 30dp tall. The small bitmap is 30dp
     * square.
     */
    private synchronized void allocate() {
        this.clearCache();
        this.mainBitmap = Bitmap.createBitmap((int)(this.screenWidth * this.scale), (int)(this.screenHeight * this.scale), Bitmap.Config.ARGB_4444);
        this.sideBitmap = Bitmap.createBitmap((int)(this.screenWidth / VideoSurfaceView.aspectRatio), ScreenUtils.dpToPx(30), Bitmap.Config.ARGB_4444);
        this.smallBitmap = Bitmap.createBitmap(ScreenUtils.dpToPx(30), ScreenUtils.dpToPx(30), Bitmap.Config.ARGB_4444);
        this.textPaint = new Paint();
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setColor(this.context.getResources().getColor(R.color.bw));
        this.textPaint.setFilterBitmap(true);
        this.textPaint.setAntiAlias(true);
        this.alphaPaint = new Paint();
        this.alphaPaint.setFilterBitmap(true);
        this.alphaPaint.setAntiAlias(true);
        this.alphaPaint.setTextSize(ScreenUtils.dpToPx(14));
        this.fontMetrics = this.textPaint.getFontMetricsInt();
        // Baseline that vertically centers one text line in the main bitmap: (height - (bottom -
        // top)) / 2 - top. With a height of 480, top -30 and bottom 8, the baseline is 251.
        this.baseline = (this.mainBitmap.getHeight() - this.fontMetrics.bottom + this.fontMetrics.top) / 2 - this.fontMetrics.top;
        this.mainCanvas = new Canvas(this.mainBitmap);
        // A second canvas on the same bitmap carries rotations, so mainCanvas keeps an identity
        // matrix for the backgrounds drawn through it.
        this.rotateCanvas = new Canvas(this.mainBitmap);
        this.sideCanvas = new Canvas(this.sideBitmap);
        this.smallCanvas = new Canvas(this.smallBitmap);
        this.ready = true;
        this.textBounds = new Rect();
        this.centerIcon = this.context.getResources().getDrawable(R.drawable.aw0);
        this.rotatingIcon = this.context.getResources().getDrawable(R.drawable.awf);
        this.spinnerIcon = this.context.getResources().getDrawable(R.drawable.awf);
        this.rightIconA = this.context.getResources().getDrawable(R.drawable.awc);
        this.rightIconB = this.context.getResources().getDrawable(R.drawable.asz);
        this.footerIcon = this.context.getResources().getDrawable(R.drawable.e_);
        this.centerIcon.setFilterBitmap(true);
        this.rotatingIcon.setFilterBitmap(true);
        this.spinnerIcon.setFilterBitmap(true);
        this.rightIconA.setFilterBitmap(true);
        this.rightIconB.setFilterBitmap(true);
        this.footerIcon.setFilterBitmap(true);
    }

    /**
     * Slot n draws the ring rotated by n*11 degrees. The 32 cache entries cover slots 0 to 31, or
     * 0 to 341 degrees, and any other slot throws an index exception.
     */
    public synchronized int getIconTextureId(int slot) {
        if (this.iconCacheA[slot] == 0) {
            this.iconCacheA[slot] = TextRenderer.loadTexture(this.drawRotatedIconWithText(slot * 11));
        }
        return this.iconCacheA[slot];
    }

    /**
     * Same slot-to-angle rule and range as getIconTextureId, but draws the plain spinner frame.
     */
    public synchronized int getSpinnerTextureId(int slot) {
        if (this.iconCacheB[slot] == 0) {
            this.iconCacheB[slot] = TextRenderer.loadTexture(this.drawSpinner(slot * 11));
        }
        return this.iconCacheB[slot];
    }

    /**
     * Each of slots 0 to 11 maps to one fixed image, drawn and uploaded on first request. Slots 3
     * and 4 draw the same text but cache separate ids. Any slot outside 0 to 11 throws when the
     * cache is read.
     */
    public synchronized int getTextureId(int slot) {
        switch (slot) {
            case 0: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawTextCentered());
                }
                break;
            }
            case 1: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawFooter());
                }
                break;
            }
            case 2: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawCenteredIcon());
                }
                break;
            }
            case 3: {
                if (this.textCache[slot] == 0) {
                    String label = this.context.getResources().getString(R.string.b_s);
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawTextLayouts(null, label, false));
                }
                break;
            }
            case 4: {
                if (this.textCache[slot] == 0) {
                    String label = this.context.getResources().getString(R.string.b_s);
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawTextLayouts(null, label, false));
                }
                break;
            }
            case 5: {
                if (this.textCache[slot] == 0) {
                    String label = this.context.getResources().getString(R.string.b_q);
                    String text = this.context.getResources().getString(R.string.b_r);
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawTextLayouts(text, label, false));
                }
                break;
            }
            case 6: {
                if (this.textCache[slot] == 0) {
                    String label = this.context.getResources().getString(R.string.b_p);
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawTextLayouts(null, label, true));
                }
                break;
            }
            case 7: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawSideIcon());
                }
                break;
            }
            case 8: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawHighlightBackground());
                }
                break;
            }
            case 9: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawDefaultBackground());
                }
                break;
            }
            case 10: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawSideIconAlt());
                }
                break;
            }
            case 11: {
                if (this.textCache[slot] == 0) {
                    this.textCache[slot] = TextRenderer.loadTexture(this.drawCenteredText());
                }
                break;
            }
            default:
                break;
        }
        return this.textCache[slot];
    }

    /**
     * Only forgets the ids; the bitmaps stay allocated, so the next getter call redraws into them
     * and loads a new texture.
     */
    public void clearCache() {
        this.textCache[0] = 0;
        this.textCache[1] = 0;
        this.textCache[2] = 0;
        this.textCache[3] = 0;
        this.textCache[4] = 0;
        this.textCache[5] = 0;
        this.textCache[6] = 0;
        this.textCache[8] = 0;
        this.textCache[9] = 0;
        this.textCache[7] = 0;
        this.textCache[10] = 0;
        this.textCache[11] = 0;
        for (int i = 0; i < 32; ++i) {
            this.iconCacheA[i] = 0;
            this.iconCacheB[i] = 0;
            this.iconCacheC[i] = 0;
        }
        for (int i = 0; i < 20; ++i) {
            this.slotCache[i] = 0;
        }
    }

    private void recycle() {
        if (this.mainBitmap == null) {
            return;
        }
    }

    /**
     * Every main-bitmap drawer starts with eraseColor(0) because the bitmap still holds the
     * previous image.
     */
    private Bitmap drawHighlightBackground() {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.h4));
        return this.mainBitmap;
    }

    private Bitmap drawDefaultBackground() {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.b8));
        return this.mainBitmap;
    }

    private Bitmap drawCenteredIcon() {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.h4));
        // The icon edge is iconSize scaled by VideoSurfaceView.aspectRatio, and it is centered in
        // both directions.
        float left = (this.mainBitmap.getWidth() - this.iconSize * VideoSurfaceView.aspectRatio) / 2.0f;
        float top = (this.mainBitmap.getHeight() - this.iconSize * VideoSurfaceView.aspectRatio) / 2.0f;
        this.centerIcon.setBounds((int)left, (int)top, (int)(left + this.iconSize * VideoSurfaceView.aspectRatio), (int)(top + this.iconSize * VideoSurfaceView.aspectRatio));
        this.centerIcon.draw(this.mainCanvas);
        return this.mainBitmap;
    }

    /**
     * The text is centered horizontally by its measured advance width and placed on the
     * precomputed centered baseline.
     */
    private Bitmap drawTextCentered() {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.b8));
        String text = this.context.getResources().getString(R.string.b1q);
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        int width = (int)this.textPaint.measureText(text, 0, text.length());
        int offsetX = (this.mainBitmap.getWidth() - width) / 2;
        int offsetY = this.baseline;
        this.mainCanvas.drawText(text, offsetX, offsetY, this.textPaint);
        return this.mainBitmap;
    }

    /**
     * The background goes through the unrotated mainCanvas. The icon is drawn through
     * rotateCanvas, turned by the given degrees about the bitmap center. The restore removes the
     * rotation; without it, rotations would accumulate across calls, because the canvas is reused.
     */
    private Bitmap drawSpinner(int slot) {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.rotateCanvas.save();
        int size = ScreenUtils.dpToPx(30);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.h4));
        float offsetX = (this.mainBitmap.getWidth() - size) / 2;
        float offsetY = (this.mainBitmap.getHeight() - size) / 2;
        this.rotateCanvas.rotate(slot, this.mainBitmap.getWidth() / 2, this.mainBitmap.getHeight() / 2);
        this.spinnerIcon.setBounds((int)offsetX, (int)offsetY, (int)(offsetX + size), (int)(offsetY + size));
        this.spinnerIcon.draw(this.rotateCanvas);
        this.rotateCanvas.restore();
        return this.mainBitmap;
    }

    /**
     * The ring, a 15dp spacing and one text line are stacked as a group centered vertically.
     * textTop is the text baseline, one text-bounds height below the ring bottom plus the spacing.
     */
    private Bitmap drawRotatedIconWithText(int slot) {
        if (this.mainBitmap == null) {
            return null;
        }
        int spacing = (int)(ScreenUtils.dpToPx(15) * this.scale);
        this.mainBitmap.eraseColor(0);
        this.rotateCanvas.save();
        this.rotateCanvas.drawColor(this.context.getResources().getColor(R.color.b8));
        String text = this.context.getResources().getString(R.string.b_o);
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        int textWidth = (int)this.textPaint.measureText(text, 0, text.length());
        int iconLeft = (this.mainBitmap.getWidth() - this.ringSize) / 2;
        int iconTop = (this.mainBitmap.getHeight() - this.ringSize - spacing - this.textBounds.height()) / 2;
        int textLeft = (this.mainBitmap.getWidth() - textWidth) / 2;
        int textTop = iconTop + this.ringSize + spacing + this.textBounds.height();
        // The text is drawn before the rotate call, so only the ring turns; the pivot is the ring
        // center.
        this.rotateCanvas.drawText(text, textLeft, textTop, this.textPaint);
        this.rotateCanvas.rotate(slot, this.ringSize / 2 + iconLeft, this.ringSize / 2 + iconTop);
        this.rotatingIcon.setBounds(iconLeft, iconTop, iconLeft + this.ringSize, iconTop + this.ringSize);
        this.rotatingIcon.draw(this.rotateCanvas);
        this.rotateCanvas.restore();
        return this.mainBitmap;
    }

    public Rect getBounds() {
        return this.boundsRect;
    }

    public void release() {
    }

    /**
     * Places a 24dp icon 8dp from the right edge. Its top is computed as (height - icon - 8dp) /
     * 2, which sits 4dp above true vertical centering.
     */
    public Bitmap drawSideIcon() {
        if (this.sideBitmap == null) {
            return null;
        }
        this.sideBitmap.eraseColor(0);
        this.sideCanvas.save();
        this.sideCanvas.drawColor(Color.TRANSPARENT);
        int iconSizePx = ScreenUtils.dpToPx(24);
        int left = this.sideBitmap.getWidth() - ScreenUtils.dpToPx(8) - iconSizePx;
        int top = (this.sideBitmap.getHeight() - iconSizePx - ScreenUtils.dpToPx(8)) / 2;
        this.rightIconB.setBounds(left, top, left + iconSizePx, top + iconSizePx);
        this.rightIconB.draw(this.sideCanvas);
        this.sideCanvas.restore();
        return this.sideBitmap;
    }

    /**
     * Identical layout to drawSideIcon, with the other right-hand drawable.
     */
    public Bitmap drawSideIconAlt() {
        if (this.sideBitmap == null) {
            return null;
        }
        this.sideBitmap.eraseColor(0);
        this.sideCanvas.save();
        this.sideCanvas.drawColor(Color.TRANSPARENT);
        int iconSizePx = ScreenUtils.dpToPx(24);
        int left = this.sideBitmap.getWidth() - ScreenUtils.dpToPx(8) - iconSizePx;
        int top = (this.sideBitmap.getHeight() - iconSizePx - ScreenUtils.dpToPx(8)) / 2;
        this.rightIconA.setBounds(left, top, left + iconSizePx, top + iconSizePx);
        this.rightIconA.draw(this.sideCanvas);
        this.sideCanvas.restore();
        return this.sideBitmap;
    }

    /**
     * The alpha, from 0 to 1, is scaled to 0 to 255 after setColor, because setColor would
     * otherwise reset it. The color depends on hasAlert. This method is not synchronized, unlike
     * the texture getters.
     */
    public Bitmap drawAlphaText(String text, float alpha, boolean debug, boolean hasAlert) {
        if (this.sideBitmap == null) {
            return null;
        }
        this.sideBitmap.eraseColor(0);
        this.sideCanvas.save();
        this.sideCanvas.drawColor(Color.TRANSPARENT);
        this.alphaPaint.setColor(this.context.getResources().getColor(hasAlert ? R.color.jc : R.color.bw));
        this.alphaPaint.setAlpha((int)(alpha * 255.0f));
        this.textMetrics = this.alphaPaint.getFontMetricsInt();
        int textWidth = (int)this.alphaPaint.measureText(text, 0, text.length()) + 0;
        int remaining = text.length() - 1;
        // Shorten the text with an ellipsis until it fits the bitmap width
        while (this.sideBitmap.getWidth() < textWidth && remaining >= 0) {
            text = text.substring(0, remaining) + "...";
            textWidth = (int)this.alphaPaint.measureText(text, 0, text.length()) + 0;
            --remaining;
        }
        // (height - top - bottom) / 2 centers the span from ascent to descent of the font metrics
        // within the side bitmap. The text starts at x = 0.
        int offsetY = (this.sideBitmap.getHeight() - this.textMetrics.top - this.textMetrics.bottom) / 2;
        int offsetX = ScreenUtils.dpToPx(0);
        this.sideCanvas.drawText(text, offsetX, offsetY, this.alphaPaint);
        this.sideCanvas.restore();
        return this.sideBitmap;
    }

    /**
     * The layout is a title row iconSize tall, the gap, then the footer drawable at itemWidth x
     * itemHeight, stacked as a group centered vertically. Each text baseline is centered in its
     * row by subtracting (top + bottom) / 2 from the row's middle, so the subtitle sits over the
     * middle of the drawable.
     */
    private Bitmap drawFooter() {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.b8));
        String title = this.context.getResources().getString(R.string.b1q);
        this.textPaint.getTextBounds(title, 0, title.length(), this.textBounds);
        int titleWidth = (int)this.textPaint.measureText(title, 0, title.length());
        int titleLeft = (this.mainBitmap.getWidth() - titleWidth) / 2;
        int groupTop = (this.mainBitmap.getHeight() - this.iconSize - this.gap - this.itemHeight) / 2;
        int titleTop = groupTop + this.iconSize / 2 - (this.fontMetrics.top + this.fontMetrics.bottom) / 2;
        this.mainCanvas.drawText(title, titleLeft, titleTop, this.textPaint);
        int iconLeft = (this.mainBitmap.getWidth() - this.itemWidth) / 2;
        int iconTop = groupTop + this.iconSize + this.gap;
        this.footerIcon.setBounds(iconLeft, iconTop, iconLeft + this.itemWidth, iconTop + this.itemHeight);
        this.footerIcon.draw(this.mainCanvas);
        String subtitle = this.context.getResources().getString(R.string.b1t);
        this.textPaint.getTextBounds(subtitle, 0, subtitle.length(), this.textBounds);
        int subtitleWidth = (int)this.textPaint.measureText(subtitle, 0, subtitle.length());
        int subtitleLeft = (this.mainBitmap.getWidth() - subtitleWidth) / 2;
        int subtitleTop = iconTop + this.itemHeight / 2 - (this.fontMetrics.top + this.fontMetrics.bottom) / 2;
        this.mainCanvas.drawText(subtitle, subtitleLeft, subtitleTop, this.textPaint);
        return this.mainBitmap;
    }

    private Bitmap drawCenteredText() {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.b8));
        String text = this.context.getResources().getString(R.string.apf);
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        int width = (int)this.textPaint.measureText(text, 0, text.length());
        int offsetX = (this.mainBitmap.getWidth() - width) / 2;
        int offsetY = this.baseline;
        this.mainCanvas.drawText(text, offsetX, offsetY, this.textPaint);
        return this.mainBitmap;
    }

    /**
     * Two StaticLayouts, each as wide as the bitmap minus 20dp*scale of padding on each side. The
     * title is always centered; the body is centered only when the flag says so. A null title
     * becomes an empty layout, and the padding between the two blocks is dropped. The pair is then
     * centered vertically.
     */
    private Bitmap drawTextLayouts(String title, String body, boolean centered) {
        if (this.mainBitmap == null) {
            return null;
        }
        this.mainBitmap.eraseColor(0);
        this.mainCanvas.drawColor(this.context.getResources().getColor(R.color.b8));
        TextPaint bodyPaint = new TextPaint();
        bodyPaint.setAntiAlias(true);
        bodyPaint.setTextSize(ScreenUtils.dpToPx(13) * this.scale);
        bodyPaint.setColor(this.context.getResources().getColor(R.color.bw));
        bodyPaint.setFilterBitmap(true);
        TextPaint titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(ScreenUtils.dpToPx(13) * this.scale);
        titlePaint.setColor(this.context.getResources().getColor(R.color.bw));
        titlePaint.setFilterBitmap(true);
        int textPadding = (int)(ScreenUtils.dpToPx(20) * this.scale);
        int textWidth = this.mainBitmap.getWidth() - textPadding * 2;
        StaticLayout bodyLayout = new StaticLayout(body, bodyPaint, textWidth, centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        StaticLayout titleLayout = new StaticLayout(title != null ? title : "", titlePaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        // Because both layouts are exactly textWidth wide, titleLeft and bodyLeft both equal the
        // padding. Alignment inside each layout is what positions the lines.
        int groupTop = (this.mainBitmap.getHeight() - bodyLayout.getHeight() - titleLayout.getHeight() - (title != null ? textPadding : 0)) / 2;
        int titleLeft = (this.mainBitmap.getWidth() - titleLayout.getWidth()) / 2;
        int titleTop = groupTop;
        int bodyLeft = (this.mainBitmap.getWidth() - bodyLayout.getWidth()) / 2;
        int bodyTop = titleTop + titleLayout.getHeight() + (title != null ? textPadding : 0);
        // Each translate is wrapped in save and restore, so the body offset is not added to the
        // title offset.
        this.mainCanvas.save();
        this.mainCanvas.translate(titleLeft, titleTop);
        titleLayout.draw(this.mainCanvas);
        this.mainCanvas.restore();
        this.mainCanvas.save();
        this.mainCanvas.translate(bodyLeft, bodyTop);
        bodyLayout.draw(this.mainCanvas);
        this.mainCanvas.restore();
        return this.mainBitmap;
    }
}
