// Stand-in for ExoPlayer 2 (not served; shrunk name): ExoPlaybackException (PlaybackError).
package ai.evroza.videochat;

public final class afy extends PlaybackError {

    public afy(int type, String message, Throwable cause) {
        super(type, message, cause);
    }
}
