// Stand-in for ExoPlayer 2 (not served): TextRenderer; its Output receives the cues to show.
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {

    private TextRenderer() {
    }

    /** TextRenderer.Output. */
    public interface Output {
        void onCues(List<Cue> cues);
    }
}
