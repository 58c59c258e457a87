// Stand-in for ExoPlayer 2 (not served): Cue: one subtitle line. SubtitleView draws its toString().
package com.google.android.exoplayer2.text;

public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text.toString();
    }
}
