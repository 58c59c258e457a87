// Stand-in for ExoPlayer 2 (not served; shrunk name): the Player interface's states and event listener.
package ai.evroza.videochat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface afz {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Player.EventListener under its shrunk names. */
    interface a extends DownloadCallbacks.DownloadListener2 {
        /** onTimelineChanged. */
        void a(Timeline timeline, Object manifest);

        /** onTracksChanged. */
        void a(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        /** onLoadingChanged. */
        void a(boolean isLoading);

        /** onPlayerStateChanged. */
        void a(boolean playWhenReady, int playbackState);

        /** onPlayerError. */
        void a(ExoPlaybackException error);

        /** onPositionDiscontinuity. */
        default void B_() {
        }

        /** onSeekProcessed. */
        default void C_() {
        }

        @Override
        default void onPositionDiscontinuity() {
            B_();
        }

        @Override
        default void onSeekProcessed() {
            C_();
        }

        @Override
        default void onTimelineChanged(Timeline timeline, Object manifest) {
            a(timeline, manifest);
        }

        @Override
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            a(trackGroups, trackSelections);
        }

        @Override
        default void onLoadingChanged(boolean isLoading) {
            a(isLoading);
        }

        @Override
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            a(playWhenReady, playbackState);
        }

        @Override
        default void onPlayerError(ExoPlaybackException error) {
            a(error);
        }
    }
}
