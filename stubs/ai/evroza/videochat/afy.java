// Stand-in for ExoPlayer 2 (not served; shrunk name): ExoPlaybackException.
package ai.evroza.videochat;

public final class afy extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    public afy(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }
}
