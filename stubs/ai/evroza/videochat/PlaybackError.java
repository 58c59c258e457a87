// Stand-in for ExoPlayer 2 (not served): ExoPlaybackException under the name the app uses; afy is its shrunk name.
package ai.evroza.videochat;

public class PlaybackError extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    public PlaybackError(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }
}
