// Stand-in for ExoPlayer 2 (not served): Cue under the name the app uses: one subtitle line. SubtitleView draws its toString().
package ai.evroza.videochat;

public class SubtitleCue {

    public final CharSequence text;

    public SubtitleCue(CharSequence text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text.toString();
    }
}
