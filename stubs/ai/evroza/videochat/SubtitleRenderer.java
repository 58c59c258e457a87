// Stand-in for ExoPlayer 2 (not served): TextRenderer under the name the app uses; its Output receives the cues to show.
package ai.evroza.videochat;

import com.google.android.exoplayer2.text.Cue;
import java.util.List;

public final class SubtitleRenderer {

    private SubtitleRenderer() {
    }

    /** TextRenderer.Output. */
    public interface Output {
        void onCues(List<Cue> cues);
    }
}
