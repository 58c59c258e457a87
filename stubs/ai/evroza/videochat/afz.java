// Stand-in for ExoPlayer 2 (not served; shrunk name): the Player interface's states and event listener.
package ai.evroza.videochat;

public interface afz {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Player.EventListener. */
    interface a {
        /** onTimelineChanged. */
        void a(agl timeline, Object manifest);

        /** onTracksChanged. */
        void a(akx trackGroups, aoh trackSelections);

        /** onLoadingChanged. */
        void a(boolean isLoading);

        /** onPlayerStateChanged. */
        void a(boolean playWhenReady, int playbackState);

        /** onPlayerError. */
        void a(afy error);
    }
}
