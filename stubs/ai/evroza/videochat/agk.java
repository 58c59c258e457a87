// Stand-in for ExoPlayer 2 (not served; shrunk name): SimpleExoPlayer, the shrunk names over MediaPlayer2.
package ai.evroza.videochat;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public class agk extends MediaPlayer2 implements Player {

    /** VideoListener. */
    public interface b extends MediaPlayer2.MediaPlayerListener {
        /** onVideoSizeChanged. */
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        @Override
        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            a(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    public agk(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        super(context, trackSelector, loadControl);
    }

    /** addListener. */
    public void a(Player.EventListener listener) {
        addListener(listener);
    }

    /** removeListener. */
    public void b(Player.EventListener listener) {
        removeListener(listener);
    }

    /** setVideoListener. */
    public void a(b listener) {
        setVideoListener(listener);
    }

    /** setVideoTextureView. */
    public void a(TextureView view) {
        setVideoTextureView(view);
    }

    /** setVideoSurfaceView. */
    public void a(SurfaceView view) {
        setVideoSurfaceView(view);
    }

    /** setVideoSurface. */
    public void a(Surface surface) {
        setVideoSurface(surface);
    }

    /** prepare(source). */
    public void a(MediaSource source) {
        prepare(source);
    }

    /** prepare(source, resetPosition, resetState). */
    public void a(MediaSource source, boolean resetPosition, boolean resetState) {
        prepare(source, resetPosition, resetState);
    }

    /** setPlayWhenReady. */
    public void a(boolean playWhenReady) {
        setPlayWhenReady(playWhenReady);
    }

    /** getPlayWhenReady. */
    public boolean b() {
        return getPlayWhenReady();
    }

    /** getPlaybackState. */
    public int a() {
        return getPlaybackState();
    }

    /** seekTo(positionMs) in the current window. */
    public void a(long positionMs) {
        seekTo(positionMs);
    }

    /** seekToDefaultPosition(windowIndex). */
    public void a(int windowIndex) {
        seekToWindow(windowIndex);
    }

    /** seekTo(windowIndex, positionMs). */
    public void a(int windowIndex, long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    /** stop. */
    public void d() {
        stop();
    }

    /** getCurrentTimeline. */
    public Timeline f() {
        return mTimeline;
    }

    /** getCurrentWindowIndex. */
    public int g() {
        return getCurrentWindowIndex();
    }

    /** getDuration. */
    public long h() {
        return getDuration();
    }

    /** getCurrentPosition. */
    public long i() {
        return getCurrentPosition();
    }

    /** getBufferedPosition. */
    public long j() {
        return getBufferedPosition();
    }

    /** getVolume. */
    public float k() {
        return getVolume();
    }

    /** setVolume, 0 to 1. */
    public void a(float volume) {
        setVolume(volume);
    }
}
