// Stand-in for the emojicon library (not served): sizes emoji and makes links clickable in a text.
package com.rockerhieu.emojicon;

import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

final class EmojiconSpans {

    private EmojiconSpans() {
    }

    static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000 || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || Character.getType(codePoint) == Character.OTHER_SYMBOL;
    }

    /** Sets every emoji of the text to the given size in pixels (no change for size 0). */
    static void applySize(Spannable text, int size) {
        if (text == null || size <= 0) {
            return;
        }
        for (AbsoluteSizeSpan old : text.getSpans(0, text.length(), AbsoluteSizeSpan.class)) {
            if (old instanceof EmojiSizeSpan) {
                text.removeSpan(old);
            }
        }
        int i = 0;
        while (i < text.length()) {
            int cp = Character.codePointAt(text, i);
            int n = Character.charCount(cp);
            if (isEmoji(cp)) {
                text.setSpan(new EmojiSizeSpan(size), i, i + n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += n;
        }
    }

    static final class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int size) {
            super(size);
        }
    }
}
