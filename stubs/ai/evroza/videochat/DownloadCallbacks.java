// Stand-in for ExoPlayer 2 (not served): the player's event listener (Player.EventListener) under the names the app uses.
package ai.evroza.videochat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public final class DownloadCallbacks {

    private DownloadCallbacks() {
    }

    /** Player.EventListener: every callback is optional. */
    public interface DownloadListener2 {
        default void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity() {
        }

        default void onSeekProcessed() {
        }
    }
}
