// Stand-in for the emojicon library's text view (not served): emoji sizing, link spans with a click listener, a layout callback.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

public class EmojiconTextView extends TextView {

    /** Link click callback: the view, the link's url and the text it covers. */
    public interface e {
        void a(View view, String url, String text);
    }

    /** Called after each layout with the text's line count and gravity. */
    public interface b {
        void a(EmojiconTextView view, boolean hasFormat, int selStart, int selEnd, int lines, int gravity);
    }

    /** The movement method that lets link spans take clicks. */
    public static class a extends LinkMovementMethod {
        private static a sInstance;

        public static MovementMethod a() {
            if (sInstance == null) {
                sInstance = new a();
            }
            return sInstance;
        }
    }

    private static final Pattern APP_LINK = Pattern.compile("evbenex://\\S+");

    private int mEmojiconSize;
    private int mMaxAutoLinkMatchLength;
    private e mUrlSpanClickListener;
    private b mOnLayoutListener;

    public EmojiconTextView(Context context) {
        super(context);
        mEmojiconSize = (int) getTextSize();
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEmojiconSize = (int) getTextSize();
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEmojiconSize = (int) getTextSize();
    }

    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        setText(getText());
    }

    /** Texts longer than this get no automatic links (0: no limit). */
    public void setMaxAutoLinkMatchLength(int length) {
        mMaxAutoLinkMatchLength = length;
    }

    public void setUrlSpanClickListener(e listener) {
        mUrlSpanClickListener = listener;
        setText(getText());
    }

    public void setOnLayoutListener(b listener) {
        mOnLayoutListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null) {
            text = "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        EmojiconSpans.applySize(builder, mEmojiconSize);
        if (mUrlSpanClickListener != null) {
            addLinks(builder);
        }
        super.setText(builder, type == BufferType.NORMAL ? BufferType.SPANNABLE : type);
    }

    // Web, mail and phone links (and the app's own links) become spans that report to the listener.
    private void addLinks(Spannable text) {
        if (mMaxAutoLinkMatchLength > 0 && text.length() > mMaxAutoLinkMatchLength) {
            return;
        }
        int mask = getAutoLinkMask() != 0 ? getAutoLinkMask()
                : Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;
        for (LinkSpan old : text.getSpans(0, text.length(), LinkSpan.class)) {
            text.removeSpan(old);
        }
        Linkify.addLinks(text, mask);
        Linkify.addLinks(text, APP_LINK, null);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new LinkSpan(span.getURL(), text.subSequence(start, end).toString()), start, end, flags);
        }
    }

    private final class LinkSpan extends ClickableSpan {
        private final String url;
        private final String content;

        LinkSpan(String url, String content) {
            this.url = url;
            this.content = content;
        }

        @Override
        public void onClick(View widget) {
            if (mUrlSpanClickListener != null) {
                mUrlSpanClickListener.a(widget, url, content);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOnLayoutListener != null) {
            CharSequence text = getText();
            boolean hasFormat = text instanceof Spannable
                    && ((Spannable) text).getSpans(0, text.length(), Object.class).length > 0;
            mOnLayoutListener.a(this, hasFormat, getSelectionStart(), getSelectionEnd(), getLineCount(), getGravity());
        }
    }
}
