/*
 * Builds the picture shown for a doodle message by compositing three layers onto one bitmap whose
 * sides both equal the screen width. The base is a sketch bitmap from the message store, then
 * strokes read as gzipped bytes from system storage, then an optional text overlay parsed from the
 * message body. openChatInfo builds that overlay as an off-screen text view placed by translation;
 * drawDoodle reads the translation back, renders the view into its own bitmap and draws it at that
 * offset. saveDoodle stores the result as a JPEG in the original cache slot and a scaled copy in
 * the thumbnail slot, which loadThumbnail then returns.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.call.paint.Stroke;
import com.dalveno.ui.odm.paint.MessagePaintView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class DoodleCell extends PictureMessageCell {

    public DoodleCell(Context context, LayoutInflater inflater, long chatType) {
        super(context, inflater, 3, chatType, 2, 3);
    }

    @Override
    public Bitmap loadThumbnail(MessageStore messageStore, MessageEntry messageEntry) {
        // No sketch at cache type 0 means nothing can be composed, so null is returned; otherwise
        // the full composition reruns and the thumbnail it saved is read back.
        Bitmap sketch = messageStore.getBitmap(0, messageEntry);
        if(sketch != null) {
            drawDoodle(sketch);

            return messageStore.getBitmap(thumbnailCacheType, messageEntry);
        } else {
            return null;
        }
    }

    /**
     * Synchronized on the cell so two compositions cannot interleave; this.messageEntry is read
     * once so one entry is used throughout.
     */
    synchronized void drawDoodle(Bitmap sketch) {
        MessageEntry messageEntry = this.messageEntry;

        int sxw = ScreenUtils.getScreenWidth();
        // Both sides use the screen width, so the canvas is square and matches openChatInfo, which
        // scales both axes by the screen width.
        int sxh = ScreenUtils.getScreenWidth();
        Bitmap doodle = Bitmap.createBitmap(sxw, sxh, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(doodle);

        //------draw sketch in previous step-----
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The whole sketch is stretched to fill the canvas whatever its own aspect ratio.
        canvas.drawBitmap(sketch, new Rect(0, 0, sketch.getWidth(), sketch.getHeight()),
                new Rect(0, 0, sxw, sxh), paint);
        //------draw paint message---------
        byte[] paintMessage = null;
        Bitmap frame = null;

        SimpleVoiceMessageStorage tmp = UserDataManager.getSystemOnlyAdapter();
        // At most 64 KiB of stroke data is read in one call.
        byte[] doodleBytes = new byte[64*1024];
        int read = tmp.read(messageEntry.uuid, doodleBytes, 0, doodleBytes.length);
        if(read > 0) {
            // Copies exactly the bytes read so the gzip stream sees no trailing zeros from the
            // buffer.
            paintMessage = new byte[read];
            System.arraycopy(doodleBytes, 0, paintMessage, 0, paintMessage.length);
            byte[] content = gunzip(paintMessage);

            // Transparent ARGB layer, so only stroke pixels cover the sketch; if the data fails to
            // unzip it stays blank and drawing it changes nothing.
            Bitmap onlyDoodle = Bitmap.createBitmap(sxw, sxh, Bitmap.Config.ARGB_8888);
            Canvas frameCanvas = new Canvas(onlyDoodle);
            if(content != null) {
                MessagePaintView frameView = new MessagePaintView(AppContext.getContext());
                frameView.strokes = Stroke.unpackStrokes(content);

                frameView.drawStrokes(frameCanvas);
            }

            frame = onlyDoodle;
        }

        if(frame != null) {
            canvas.drawBitmap(frame, 0, 0, paint);
            // Freed right after drawing since it is used only in this pass.
            frame.recycle();
        }
        //------draw text-----
        if(messageEntry.body != null && messageEntry.body.length() > 0) {
            float l = 0;
            float t = 0;
            EmojiconTextView textView = openChatInfo(messageEntry.body);
            if (textView != null) {
                // The view is about to be laid out at the origin and drawn into a bitmap only as
                // large as its measured size, so its translation is read out and zeroed here; left
                // in place, it would shift the text out of that bitmap.
                if (DeviceInfo.supportsViewTranslation()) {
                    l = textView.getTranslationX() + textView.getLeft();
                    t = textView.getTranslationY() + textView.getTop();
                    textView.setTranslationX(0);
                    textView.setTranslationY(0);
                } else {
                    l = View3dAnimation.forView(textView).getTranslationX() + textView.getLeft();
                    t = View3dAnimation.forView(textView).getTranslationY() + textView.getTop();
                    View3dAnimation.forView(textView).setTranslationX(0);
                    View3dAnimation.forView(textView).setTranslationY(0);
                }
                // Measured size comes from openChatInfo's exact measure, so it equals the width
                // and height computed there.
                Bitmap textCache = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas cachecanvas = new Canvas(textCache);
                LinearLayout linearLayout = new LinearLayout(AppContext.getContext());
                textView.setVisibility(View.VISIBLE);
                linearLayout.addView(textView);
                linearLayout.measure(canvas.getWidth(), canvas.getHeight());
                linearLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
                linearLayout.draw(cachecanvas);
                // The offset removed above is applied here, placing the text where its translation
                // put it.
                canvas.drawBitmap(textCache, l, t, paint);
            }
            saveDoodle(doodle);
        }else { saveDoodle(doodle); }
        return;
    }

    void saveDoodle(Bitmap bitmap) {
        if(messageStore == null) {
            MessageEntry messageEntry = this.messageEntry;
            if(messageEntry != null) { return; }
        }

        // JPEG at quality 75 into the original slot; the thumbnail below is scaled from this
        // compressed copy, limited to maxCellSize.
        byte[] content = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 75);
        messageStore.putBitmap(originalCacheType, messageEntry, content);

        bitmap = messageStore.getBitmapScaled(originalCacheType, messageEntry, maxCellSize);
        content = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 75);
        messageStore.putBitmap(thumbnailCacheType, messageEntry, content);

        return;
    }

    /**
     * Returns null for null or empty input and on any read or format error, since content is
     * assigned only after the whole stream decodes; both streams are closed quietly either way.
     */
    static byte[] gunzip(byte[] data) {
        if(data == null || data.length == 0) {
            FileLogger.info("no doodle data, return null");
            return null;
        }

        byte[] content = null;

        ByteArrayInputStream in = new ByteArrayInputStream(data);

        ByteArrayOutputStream out = new ByteArrayOutputStream(1024*4);
        GZIPInputStream gzip = null;
        try {
            gzip = new GZIPInputStream(in);
            byte[] buf = new byte[1024*4];
            int num = -1;
            while ((num = gzip.read(buf)) != -1) {
                out.write(buf, 0, num);
            }
            content = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CursorUtils.closeQuietly(in);
            CursorUtils.closeQuietly(gzip);
        }

        return content;
    }

    EmojiconTextView openChatInfo(String textInfosString) {
        // Only the first parsed entry is used.
        TextInfo[] textInfos = TextInfo.parse(textInfosString);
        if (textInfos == null) {
            FileLogger.info("Fatal error! textInfos is null, textInfosString:" + textInfosString);
            return null;
        }

        float textSize = 0.0f;
        if(0 != textInfos[0].relativeTextSize) {
            // A relative size scales with screen width over density; for example 0.05 × 1080 / 3 =
            // 18.
            textSize = textInfos[0].relativeTextSize * ScreenUtils.getScreenWidth() / ScreenUtils.getDensity();
        } else {
            textSize = textInfos[0].textSize;
        }
        float textSizeLimitValue = TextInfo.maxTextScale;
        // Caps the size at 27 times maxTextScale; with a scale of 2, a size of 60 gives 60 / 27 ≈
        // 2.2 > 2, so it becomes 54.
        if(textSize / 27.0f > textSizeLimitValue){
            textSize= 27.0f * textSizeLimitValue;
        }
        float textWidth = textInfos[0].widthRatio * ScreenUtils.getScreenWidth();
        float textHeight = textInfos[0].heightRatio * ScreenUtils.getScreenWidth();
        // Converts the centre and size ratios to a top-left corner; centerX 0.5, widthRatio 0.4
        // and width 1080 give (0.5 − 0.2) × 1080 = 324.
        float left = (textInfos[0].centerX - (textInfos[0].widthRatio / 2.0f)) * ScreenUtils.getScreenWidth();
        float top = (textInfos[0].centerY - (textInfos[0].heightRatio / 2.0f)) * ScreenUtils.getScreenWidth();
        if (textInfos[0].backgroundColor != 0) {
            // a text with background spans the full width
            left = 0.0f;
            textWidth = ScreenUtils.getScreenWidth();
            // Also changes widthRatio on the parsed object, which only lives inside this method.
            textInfos[0].widthRatio = 1.0f;
        }
        EmojiconTextView textView = new EmojiconTextView(AppContext.getContext());
        // The box is never taller than it is wide.
        float limitedHeight = Math.min(textHeight, textWidth);
        int w = (int) textWidth;
        int h = (int) limitedHeight;
        textView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        // The one-argument setTextSize takes scaled pixels, while the emoji size is converted from
        // dp to pixels.
        textView.setTextSize(textSize);
        textView.setEmojiconSize(ScreenUtils.dpToPxInt(textSize));
        textView.setText(textInfos[0].text);
        if (DeviceInfo.supportsViewTranslation()) {
            textView.setTranslationX(left);
            textView.setTranslationY(top);
        } else {
            View3dAnimation.forView(textView).setTranslationX(left);
            View3dAnimation.forView(textView).setTranslationY(top);
        }
        textView.setGravity(Gravity.CENTER);
        if (textInfos[0].backgroundColor != 0) {
            textView.setBackgroundColor(textInfos[0].backgroundColor);
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        textView.setTextColor(textInfos[0].textColor);
        textView.requestLayout();
        // Exact measure specs fix the measured size at w by h, which drawDoodle relies on to size
        // its text bitmap.
        textView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return textView;
    }


}
