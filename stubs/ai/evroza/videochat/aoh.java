// Stand-in for ExoPlayer 2 (not served; shrunk name): TrackSelectionArray.
package ai.evroza.videochat;

public final class aoh {

    public static final aoh EMPTY = new aoh();

    public final int length = 0;
}
