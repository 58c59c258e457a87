// Stand-in for android-pdf-viewer's PDFView (not served): renders the pages with android.graphics.pdf.PdfRenderer, stacked and scrolled vertically at the view's width.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class PDFView extends View {

    private File mFile;
    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mDescriptor;
    private int[] mPageWidths = new int[0];
    private int[] mPageHeights = new int[0];
    private int mSpacingPx;
    private float mScrollY;
    private float mLastTouchY;
    private int mCurrentPage = -1;
    private int mDefaultPage;
    private boolean mRenderReported;
    private OnPageChangeListener mPageChangeListener;
    private OnLoadCompleteListener mLoadCompleteListener;
    private OnPageErrorListener mPageErrorListener;
    private OnRenderListener mRenderListener;
    private DefaultScrollHandle mScrollHandle;
    private PdfDocument.Meta mMeta = new PdfDocument.Meta();
    private final LruCache<Integer, Bitmap> mPages = new LruCache<Integer, Bitmap>(4) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            if (oldValue != newValue) {
                oldValue.recycle();
            }
        }
    };

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Load settings; load() loads. */
    public final class Configurator {
        private final File file;
        private int defaultPage;
        private int spacingDp;
        private OnPageChangeListener pageChange;
        private OnLoadCompleteListener loadComplete;
        private OnPageErrorListener pageError;
        private OnRenderListener render;
        private DefaultScrollHandle scrollHandle;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** spacing between pages, in dp. */
        public Configurator spacing(int dp) {
            spacingDp = dp;
            return this;
        }

        /** PdfRenderer always renders for display. */
        public Configurator enableAnnotationRendering(boolean enabled) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadComplete = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            pageError = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            render = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            scrollHandle = handle;
            return this;
        }

        public void load() {
            mPageChangeListener = pageChange;
            mLoadCompleteListener = loadComplete;
            mPageErrorListener = pageError;
            mRenderListener = render;
            mScrollHandle = scrollHandle;
            mSpacingPx = (int) (spacingDp * getResources().getDisplayMetrics().density);
            mDefaultPage = defaultPage;
            PDFView.this.load(file);
        }
    }

    private void load(File file) {
        recycle();
        mFile = file;
        try {
            mDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mDescriptor);
            int count = mRenderer.getPageCount();
            mPageWidths = new int[count];
            mPageHeights = new int[count];
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = mRenderer.openPage(i);
                mPageWidths[i] = page.getWidth();
                mPageHeights[i] = page.getHeight();
                page.close();
            }
        } catch (IOException | RuntimeException e) {
            recycle();
            if (mPageErrorListener != null) {
                mPageErrorListener.onPageError(0, e);
            }
            return;
        }
        mMeta = readMeta(file);
        mRenderReported = false;
        mCurrentPage = -1;
        if (mLoadCompleteListener != null) {
            mLoadCompleteListener.loadComplete(getPageCount());
        }
        if (getWidth() > 0) {
            jumpTo(mDefaultPage);
        }
        invalidate();
    }

    public int getPageCount() {
        return mPageWidths.length;
    }

    public int getCurrentPage() {
        return Math.max(0, mCurrentPage);
    }

    /** Pages are drawn at the view's width. */
    public void fitToWidth() {
        mPages.evictAll();
        invalidate();
    }

    public PdfDocument.Meta getDocumentMeta() {
        return mMeta;
    }

    /** The outline; PdfRenderer does not read it, so it is empty. */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return new ArrayList<>();
    }

    public void jumpTo(int page) {
        if (page < 0 || page >= getPageCount()) {
            return;
        }
        mScrollY = pageTop(page);
        clampScroll();
        updateCurrentPage();
        invalidate();
    }

    private float pageHeight(int i) {
        int w = Math.max(1, mPageWidths[i]);
        return (float) getWidth() * mPageHeights[i] / w;
    }

    private float pageTop(int index) {
        float top = 0;
        for (int i = 0; i < index; i++) {
            top += pageHeight(i) + mSpacingPx;
        }
        return top;
    }

    private float documentHeight() {
        return getPageCount() == 0 ? 0 : pageTop(getPageCount() - 1) + pageHeight(getPageCount() - 1);
    }

    private void clampScroll() {
        mScrollY = Math.max(0, Math.min(mScrollY, Math.max(0, documentHeight() - getHeight())));
    }

    private void updateCurrentPage() {
        float center = mScrollY + getHeight() / 2f;
        int page = 0;
        for (int i = 0; i < getPageCount(); i++) {
            if (pageTop(i) <= center) {
                page = i;
            }
        }
        if (page != mCurrentPage && getPageCount() > 0) {
            mCurrentPage = page;
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(page, getPageCount());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPages.evictAll();
        if (mRenderer != null && oldw == 0) {
            jumpTo(mDefaultPage);
        }
        clampScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer == null || getWidth() == 0) {
            return;
        }
        float top = -mScrollY;
        for (int i = 0; i < getPageCount(); i++) {
            float height = pageHeight(i);
            if (top + height >= 0 && top <= getHeight()) {
                Bitmap bitmap = pageBitmap(i, (int) height);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(0, (int) top, getWidth(), (int) (top + height)), null);
                }
            }
            top += height + mSpacingPx;
        }
        if (!mRenderReported && mRenderListener != null && getPageCount() > 0) {
            mRenderReported = true;
            mRenderListener.onInitiallyRendered(getPageCount(), mPageWidths[0], mPageHeights[0]);
        }
    }

    private Bitmap pageBitmap(int index, int height) {
        Bitmap bitmap = mPages.get(index);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            bitmap = Bitmap.createBitmap(getWidth(), Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page page = mRenderer.openPage(index);
            try {
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally {
                page.close();
            }
            mPages.put(index, bitmap);
            return bitmap;
        } catch (RuntimeException e) {
            if (mPageErrorListener != null) {
                mPageErrorListener.onPageError(index, e);
            }
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRenderer == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mScrollY += mLastTouchY - event.getY();
                mLastTouchY = event.getY();
                clampScroll();
                updateCurrentPage();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    public void recycle() {
        mPages.evictAll();
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mDescriptor != null) {
            try {
                mDescriptor.close();
            } catch (IOException e) {
                // already closed
            }
            mDescriptor = null;
        }
        mPageWidths = new int[0];
        mPageHeights = new int[0];
    }

    // Reads the literal strings of the document information dictionary from the file's text.
    private static PdfDocument.Meta readMeta(File file) {
        String text;
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[(int) Math.min(file.length(), 4L * 1024 * 1024)];
                int n = 0;
                int r;
                while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                    n += r;
                }
                text = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new PdfDocument.Meta();
        }
        return new PdfDocument.Meta(infoField(text, "Title"), infoField(text, "Author"),
                infoField(text, "Subject"), infoField(text, "Keywords"), infoField(text, "Creator"),
                infoField(text, "Producer"), infoField(text, "CreationDate"), infoField(text, "ModDate"));
    }

    private static String infoField(String text, String name) {
        Matcher m = Pattern.compile("/" + name + "\\s*\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(text);
        if (!m.find()) {
            return "";
        }
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }
}
