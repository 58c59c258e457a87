/*
 * Draws one list cell: a banner bitmap, cropped to the cell's aspect and clipped to a rounded
 * rectangle, with four corner text views for an icon, a subtitle, the contact name and a status.
 * bind stores the contact and its managers under a lock, shows any images already cached, sets the
 * texts, and starts loadImages on a background thread. That thread fetches the cached, default and
 * loaded banners and the icon thumbnail, then posts them to the UI thread, where results for a
 * contact that is no longer bound are dropped. applyImages picks black or white text from the
 * banner's averaged color, cached per bitmap. dispatchDraw paints the banner, or a fallback,
 * before the children.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;

import java.util.Random;
import java.util.WeakHashMap;

public class ContactBannerView extends FrameLayout {

    static final boolean DEBUG = DebugFlags.DEBUG;

    /**
     * Pixel sizes shared by all instances; each stays -1 until initDimensions converts it from dp
     * on first construction.
     */
    static int textSideMargin = -1;

    static int textVerticalMargin = -1;

    static int textTopMargin = -1;

    static int cellHeight = -1;

    static int cellPadding = -1;

    static int cornerRadius = -1;

    /**
     * Maps a bitmap to a color: dominantColor stores the averaged color, and applyImages then
     * replaces it with the chosen text color. Weak keys let an entry go once its bitmap is no
     * longer referenced elsewhere.
     */
    static final WeakHashMap<Bitmap, Integer> colorCache = new WeakHashMap<>();

    static final Random random = new Random();

    TextView iconView = null;

    TextView subtitleView = null;

    TextView nameView = null;

    TextView statusView = null;

    Path clipPath = null;

    Paint paint = null;

    int backgroundColor = 0;

    int textColor = Color.WHITE;

    /**
     * Banner set by the last applyImages call; dispatchDraw prefers it over defaultBanner.
     */
    Bitmap banner = null;

    /**
     * Written by the background loader and read while drawing on the UI thread, hence volatile.
     */
    volatile Bitmap defaultBanner = null;

    Activity activity = null;

    int position = 0;

    ChatRoomManager groupManager = null;

    ContactStore contactStore = null;

    /**
     * The bound contact; posted image results compare against it by identity to detect a rebind.
     */
    ContactEntry contact = null;

    /**
     * dstRect is the inset drawing area set in onSizeChanged; srcRect is recomputed on each draw
     * to crop the bitmap to the same aspect.
     */
    final Rect srcRect = new Rect();

    final Rect dstRect = new Rect();

    /**
     * Width over height of dstRect; stays 1.0 until a size with non-zero height is known.
     */
    float aspectRatio = 1.0f;

    public ContactBannerView(Context context) {
        super(context);

        initDimensions();

        // Sized as a row of an AbsListView at the fixed cell height.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
        setBackgroundResource(R.drawable.ku);

        iconView = createTextView(context, this, true, true);
        subtitleView = createTextView(context, this, false, true);
        nameView = createTextView(context, this, true, false);
        statusView = createTextView(context, this, false, false);

        backgroundColor = 0xfff0f0f0;
        // Hardware-accelerated drawing only supports canvas.clipPath from Jelly Bean MR2 on, so a
        // software layer is used from Honeycomb up to below that level, and on OPPO devices up to
        // and including it.
        final boolean SHOULD_FIX = ("OPPO".compareToIgnoreCase(Build.MANUFACTURER) == 0) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2);
        if (SHOULD_FIX || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)))
            setLayerType(ViewGroup.LAYER_TYPE_SOFTWARE, null);
    }

    static void initDimensions() {
        // Once textSideMargin is positive the sizes are set, so later constructions skip the work.
        if (textSideMargin > 0)
            return;

        textSideMargin = DisplayUtils.dpToPx(36);
        textVerticalMargin = DisplayUtils.dpToPx(14);
        textTopMargin = DisplayUtils.dpToPx(26);
        cellHeight = DisplayUtils.dpToPx(125);
        cellPadding = DisplayUtils.dpToPx(10);
        cornerRadius = DisplayUtils.dpToPx(8);

        Logger.info("init: text margin: " + textSideMargin
                + ", cell height: " + cellHeight + ", cell margin: " + cellPadding);
    }

    /**
     * Adds a hidden 13sp label in one corner of parent. The top-left label gets the larger top
     * margin and every other corner the vertical margin; the setters below make it visible once it
     * has content.
     */
    static TextView createTextView(Context context, ContactBannerView parent,
                                   boolean isLeft, boolean isTop) {

        TextView textView = new TextView(context);
        textView.setVisibility(View.GONE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (isLeft && isTop)
            layoutParams.setMargins(textSideMargin, textTopMargin, textSideMargin, textTopMargin);
        else
            layoutParams.setMargins(textSideMargin, textVerticalMargin, textSideMargin, textVerticalMargin);
        layoutParams.gravity = (isLeft? Gravity.LEFT : Gravity.RIGHT) | (isTop? Gravity.TOP : Gravity.BOTTOM);

        parent.addView(textView, layoutParams);
        return textView;
    }

    public void bind(final ChatRoomListAdapter adapter, int position, ChatRoomManager groupManager, ContactStore contactStore,
                     ContactEntry contact) {
        if (DEBUG)
            ThreadUtils.ensureUiThread();

        // Fields are written under the lock because loadImages copies them on a background thread.
        synchronized (this) {
            this.activity = adapter.activity;
            this.position = position;
            this.groupManager = groupManager;
            this.contactStore = contactStore;
            this.contact = contact;
        }

        /* apply the images already at hand */
        applyImages(groupManager.getBannerBitmap(this.contact.bannerUrl), contactStore.getCachedRadiusThumb(this.contact.account));

        /* update the contact name, etc. */
        setTextOrHide(nameView, this.contact.getMaskedDisplayName() + " (" + this.contact.description + ")");

        // The name string always contains the parentheses, so the name view is always shown; the
        // status shows a resource string for updated contacts and is hidden otherwise.
        if (this.contact.updated) {
            setTextResOrHide(statusView, R.string.ax4);
        } else {
            setTextOrHide(statusView, "");
        }

        /* load the images in the background */
        ThreadHelper.execute(new Runnable() {

            @Override
            public void run() {
                loadImages();
            }
        });
    }

    /**
     * With no banner the text turns black over the default background. Otherwise the color comes
     * from colorCache, or is computed from the banner's dominant color and stored there.
     */
    private void applyImages(Bitmap banner, Bitmap icon) {
        ThreadUtils.ensureUiThread();

        this.banner = banner;
        /* view color */
        if (this.banner == null)
            setTextColor(Color.BLACK);
        else {
            Integer cached = colorCache.get(banner);
            if (cached != null)
                textColor = cached;
            else {
                textColor = contrastTextColor(dominantColor(banner));
                colorCache.put(banner, textColor);
            }
            setTextColor(textColor);
        }

        /* icon */
        setIconOrHide(iconView, icon);

        /* banner */
        invalidate();
    }

    void loadImages() {
        if (DEBUG)
            ThreadUtils.ensureNonUiThread();

        final ChatRoomManager groupManager;
        final ContactStore contactStore;
        final ContactEntry contact;
        // Copied under the same lock bind uses, so one pass works with a matching contact and
        // manager set even if the view is rebound meanwhile.
        synchronized (this) {
            groupManager = this.groupManager;
            contactStore = this.contactStore;
            contact = this.contact;
        }

        /* cached banner */
        final Bitmap cachedBanner = groupManager.getCachedBanner(contact.bannerUrl);
        // With nothing cached, the default bitmap is shown at once; postInvalidate is used because
        // this code runs off the UI thread.
        if (cachedBanner == null) {
            defaultBanner = groupManager.getDefaultBitmap();
            postInvalidate();
        }

        /* icon */
        final Bitmap radiusThumb = contactStore.getRadiusThumb(contact.account);

        // This first post shows cached results quickly; the load below may replace them.
        if ((cachedBanner != null) || (radiusThumb != null))
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    // Drops the result if the view was rebound to another contact during loading.
                    if (ContactBannerView.this.contact == contact)
                        applyImages(cachedBanner, radiusThumb);
                }
            });

        /* load banner */
        final Bitmap loadedBanner = groupManager.loadBanner(contact.bannerUrl);
        // An error is logged only when both the load and the thumbnail failed. Otherwise the
        // loaded banner wins and the cached one is the fallback. For example, with no cache, a
        // thumbnail found and a failed load, a null banner and the thumbnail are applied: the text
        // is black, the icon shows and the default banner is drawn.
        if ((loadedBanner == null) && (radiusThumb == null))
            Logger.error("failed load banner for: " + contact.getMaskedDisplayName() + ", url=" + contact.bannerUrl);
        else
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (ContactBannerView.this.contact == contact)
                        applyImages(loadedBanner != null ? loadedBanner : cachedBanner, radiusThumb);
                }
            });
    }

    void setTextColor(int color) {
        iconView.setTextColor(color);
        subtitleView.setTextColor(color);
        nameView.setTextColor(color);
        statusView.setTextColor(color);
    }

    /**
     * Null or empty text hides and clears the view; visibility is only set when it changes.
     */
    static void setTextOrHide(TextView textView, String text) {
        if (DEBUG)
            ThreadUtils.ensureUiThread();

        if (TextUtils.isEmpty(text)) {
            if (textView.getVisibility() != View.GONE)
                textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            if (textView.getVisibility() != View.VISIBLE)
                textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Resource id 0 means no text and hides the view.
     */
    static void setTextResOrHide(TextView textView, int resId) {
        if (DEBUG)
            ThreadUtils.ensureUiThread();

        if (resId == 0) {
            if (textView.getVisibility() != View.GONE)
                textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            if (textView.getVisibility() != View.VISIBLE)
                textView.setVisibility(View.VISIBLE);
            textView.setText(resId);
        }
    }

    static void setIconOrHide(TextView textView, Bitmap thumb) {
        if (DEBUG)
            ThreadUtils.ensureUiThread();

        if (thumb == null) {
            if (textView.getVisibility() != View.GONE)
                textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            if (textView.getVisibility() != View.VISIBLE)
                textView.setVisibility(View.VISIBLE);
            // The thumbnail becomes a 30dp-square compound drawable on the left, with empty text.
            final BitmapDrawable icon = new BitmapDrawable(textView.getResources(), thumb);
            final int iconSize = DisplayUtils.dpToPx(30);
            icon.setBounds(0, 0, iconSize, iconSize);
            textView.setCompoundDrawables(icon, null, null, null);
            textView.setText("");
        }
    }

    /**
     * Picks whichever of black or white scores higher against the dominant color. Example: a white
     * dominant color scores 765 * 255 = 195,075 against black and 0 against white, so the text is
     * black.
     */
    static int contrastTextColor(int dominate) {
        final float black = contrastScore(dominate, Color.BLACK);
        final float white = contrastScore(dominate, Color.WHITE);
        return (black > white) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns 0 for a null or recycled bitmap, and answers from colorCache when the bitmap already
     * has an entry there.
     */
    static int dominantColor(final Bitmap bmp) {
        if ((bmp == null) || bmp.isRecycled()) {
            Logger.info("bad bmp: null or recycled");
            return 0;
        }

        final Integer cached;
        synchronized (colorCache) {
            cached = colorCache.get(bmp);
        }
        if (cached != null) {
            Logger.info("dominate color loaded from cache: " + cached + " for " + bmp);
            return cached;
        }

        final int width = bmp.getWidth();
        final int height = bmp.getHeight();

        /* sample one row in the lower part of the bitmap */
        final int row = height - height / 6;
        // The sampled row lies one sixth above the bottom, for example row 100 of a 120-high
        // bitmap. Every 8th column is read when the width is over 20 pixels: a 100-wide bitmap
        // gives columns 0, 8, ..., 96, which is 13 samples.
        final int span = width > 20? 8 : 1;

        float rr = 0.0f; float rg = 0.0f; float rb = 0.0f; float ra = 0.0f;
        int count = 0;
        for (int col = 0; col < width; col += span) {
            final int color = bmp.getPixel(col, row);
            final int alpha = Color.alpha(color);
            final int red = Color.red(color);
            final int green = Color.green(color);
            final int blue = Color.blue(color);

            ra += alpha;
            rr += red;
            rg += green;
            rb += blue;
            ++count;
        }

        // Each channel, alpha included, is averaged and rounded to nearest; a zero-width bitmap
        // yields no samples and gives 0.
        int argb = 0;
        if (count != 0) {
            final int alpha = (int) (ra / count + 0.5f);
            final int red = (int) (rr / count + 0.5f);
            final int green = (int) (rg / count + 0.5f);
            final int blue = (int) (rb / count + 0.5f);
            argb = Color.argb(alpha, red, green, blue);
        }

        synchronized (colorCache) {
            colorCache.put(bmp, argb);
        }

        return argb;
    }

    /**
     * The score is the summed per-channel difference times the brightness difference, where
     * brightness weights red, green and blue by 299, 587 and 114 per thousand; alpha is ignored.
     */
    static float contrastScore(int color1, int color2) {
        final int r1 = Color.red(color1), r2 = Color.red(color2);
        final int g1 = Color.green(color1), g2 = Color.green(color2);
        final int b1 = Color.blue(color1), b2 = Color.blue(color2);

        final int dr = max(r1, r2) - min(r1, r2);
        final int dg = max(g1, g2) - min(g1, g2);
        final int db = max(b1, b2) - min(b1, b2);
        final float dm = dr + dg + db;

        final float l1 = (r1 * 299 + g1 * 587 + b1 * 114) / 1000f;
        final float l2 = (r2 * 299 + g2 * 587 + b2 * 114) / 1000f;
        final float dl = Math.abs(l1 - l2);

        return dm * dl;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // save and restore bracket the clip, so the child text views, drawn after restore by
            // super.dispatchDraw, are not clipped to the rounded shape.
            canvas.save();

            // Built here if drawing happens before onSizeChanged has run.
            if (clipPath == null)
                buildClipPath();
            if (paint == null)
                initPaint();

            canvas.clipPath(clipPath);

            final Bitmap bmp;
            // Prefers the applied banner, then the default banner, and otherwise fills with the
            // light gray background color.
            if (banner != null && !banner.isRecycled())
                bmp = banner;
            else if (defaultBanner != null && !defaultBanner.isRecycled())
                bmp = defaultBanner;
            else
                bmp = null;

            if (bmp != null && !bmp.isRecycled()) {
                final int height = bmp.getHeight();
                final int width = bmp.getWidth();
                // Cuts equal margins left and right, or top and bottom for a narrower bitmap, so
                // the source matches the destination's aspect. Example: bitmap 1000x250 with
                // ratio 3.2 keeps 800 wide, margin 100, source 100..900.
                final int margin = (int) ((width - height * aspectRatio) / 2f + 0.5);

                if (margin >= 0)
                    srcRect.set(margin, 0, width - margin, height);
                else {
                    // Example: a 400x400 bitmap with ratio 3.2 gives a negative margin (-439), so
                    // vMargin = 138 and rows 138..262 are used.
                    final int vMargin = (int) ((height - width / aspectRatio) / 2f + 0.5);
                    srcRect.set(0, vMargin, width, height - vMargin);
                }
                canvas.drawBitmap(bmp, srcRect, dstRect, null);
            } else
                canvas.drawColor(backgroundColor);
        } catch (Throwable e) {
            // drawing failures are ignored
        } finally {
            canvas.restore();
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The drawing area is inset by twice the padding left and right and once top and bottom.
        // Example: 1080x375 with 30-pixel padding gives 60..1020 by 30..345, which is 960x315, a
        // ratio of about 3.05.
        dstRect.set(cellPadding * 2, cellPadding, w - cellPadding * 2, h - cellPadding);
        aspectRatio = (dstRect.height() != 0) ? (dstRect.width() * 1.0f / dstRect.height()) : 1.0f;

        // Rebuilt so the clip matches the new size.
        buildClipPath();
    }

    void buildClipPath() {
        if (clipPath == null) {
            clipPath = new Path();
        } else {
            clipPath.reset();
        }

        // The same inset rectangle as dstRect, taken from the view's current size.
        final RectF rect = new RectF(
                cellPadding * 2,
                cellPadding,
                getWidth() - cellPadding * 2,
                getHeight() - cellPadding);

        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    /**
     * Dithered, anti-aliased paint with centered text alignment, created on first draw.
     */
    void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
    }
}
