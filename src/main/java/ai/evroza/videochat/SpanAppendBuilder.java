package ai.evroza.videochat;

import android.text.SpannableStringBuilder;

/**
 * Builder whose appends ignore null text and can attach a span to the appended part.
 */
public class SpanAppendBuilder extends SpannableStringBuilder {

    public SpanAppendBuilder() {
        super("");
    }

    public SpanAppendBuilder(CharSequence text) {
        super(text, 0, text.length());
    }

    @Override
    public SpannableStringBuilder append(CharSequence text) {
        if (text == null) {
            return this;
        }

        int length = this.length();
        // Inserting at the end keeps the spans already set.
        return replace(length, length, text, 0, text.length());
    }

    public SpanAppendBuilder appendSpan(CharSequence text, Object span, int flags) {
        if (text == null) {
            return this;
        }

        int length = this.length();
        this.append(text);
        // The span covers exactly the appended text, from the old length to the new one.
        this.setSpan(span, length, this.length(), flags);
        return this;
    }

    @Override
    public SpannableStringBuilder append(CharSequence text, Object what,
                                         int flags) {
        return appendSpan(text, what, flags);
    }
}
