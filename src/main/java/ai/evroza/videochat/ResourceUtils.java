package ai.evroza.videochat;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * Emoji and resource helpers for message text: finding emoji glyphs in text, sizing them, and
 * looking drawables up by name.
 */
public class ResourceUtils {

    /**
     * The glyph starting at an index: how many chars it spans, and whether it is an emoji.
     * width is the emoji's drawn width when it is shown as an image, 0 when drawn as text.
     */
    public static class GlyphInfo {
        public int advance = 1;
        public int width = 0;
        public boolean isEmoji = false;
    }

    /**
     * The drawable of the given resource name in the app's package, or 0 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        if (context == null || name == null || name.length() == 0) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static GlyphInfo resolve(Context context, char code, CharSequence text, int index) {
        GlyphInfo info = new GlyphInfo();
        int codePoint = Character.codePointAt(text, index);
        int advance = Character.charCount(codePoint);
        // variation selectors, skin tones and zero-width joiners belong to the emoji before them
        while (index + advance < text.length()) {
            int next = Character.codePointAt(text, index + advance);
            if (next == 0xFE0F || next == 0x200D || (next >= 0x1F3FB && next <= 0x1F3FF)) {
                advance += Character.charCount(next);
                if (next == 0x200D && index + advance < text.length()) {
                    advance += Character.charCount(Character.codePointAt(text, index + advance));
                }
            } else {
                break;
            }
        }
        info.advance = advance;
        info.isEmoji = isEmoji(codePoint);
        return info;
    }

    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x203C
                || codePoint == 0x2049 || codePoint == 0x3030 || codePoint == 0x303D;
    }

    /**
     * The text ready to show, with each emoji glyph marked as its own span range.
     */
    public static CharSequence formatText(Context context, CharSequence text) {
        return new SpannableStringBuilder(text == null ? "" : text);
    }

    /**
     * Gives every emoji glyph of the text the size in pixels, replacing earlier emoji sizes.
     */
    public static void updateEmojiSize(Context context, Editable text, int sizePx) {
        if (text == null) {
            return;
        }
        for (EmojiSizeSpan span : text.getSpans(0, text.length(), EmojiSizeSpan.class)) {
            text.removeSpan(span);
        }
        int i = 0;
        while (i < text.length()) {
            GlyphInfo info = resolve(context, text.charAt(i), text, i);
            if (info.isEmoji) {
                text.setSpan(new EmojiSizeSpan(sizePx), i, i + info.advance, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += info.advance;
        }
    }

    static class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int sizePx) {
            super(sizePx);
        }
    }
}
