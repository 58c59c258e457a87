// Stand-in for ExoPlayer 2 (not served): SimpleExoPlayer. No media is decoded and no frame is drawn: an HLS source's playlist is read through its data source for the duration, then the player is ready, its position moves with the clock while it plays, and it ends at the duration; any other source ends in a renderer error. State, position, volume and listeners work.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    /** The renderers' track types: video, audio, text, metadata. */
    private static final int[] RENDERER_TYPES = {2, 1, 3, 4};

    private static final long TIME_UNSET = -9223372036854775807L;

    /** VideoListener. */
    public interface VideoListener {
        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        default void onRenderedFirstFrame() {
        }
    }

    private final Context mContext;
    private final TrackSelector mTrackSelector;
    private final LoadControl mLoadControl;
    private final Handler mHandler;
    private final CopyOnWriteArrayList<Player.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private VideoListener mVideoListener;
    private TextRenderer.Output mTextOutput;
    private Object mVideoOutput;
    private MediaSource mSource;
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private int mWindowIndex;
    private long mPositionMs;
    private float mVolume = 1f;
    private long mDurationMs = TIME_UNSET;
    private long mLastTick;
    private boolean mReleased;
    final Timeline mTimeline = Timeline.EMPTY;
    private final TrackSelectionArray mTrackSelections = new TrackSelectionArray(new TrackSelection[RENDERER_TYPES.length]);

    public SimpleExoPlayer(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        mContext = context;
        mTrackSelector = trackSelector;
        mLoadControl = loadControl;
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void removeListener(Player.EventListener listener) {
        mListeners.remove(listener);
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    public void setTextOutput(TextRenderer.Output output) {
        mTextOutput = output;
    }

    public void setVideoTextureView(TextureView view) {
        mVideoOutput = view;
    }

    public void setVideoSurfaceView(SurfaceView view) {
        mVideoOutput = view;
    }

    public void setVideoSurface(Surface surface) {
        mVideoOutput = surface;
    }

    public void prepare(MediaSource source) {
        prepare(source, true, true);
    }

    /**
     * The player buffers while it reads the playlist, then is ready; a source without a playlist
     * reports that no renderer can play it and goes back to idle.
     */
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        if (mReleased) {
            return;
        }
        mSource = source;
        if (resetPosition) {
            mWindowIndex = 0;
            mPositionMs = 0;
        }
        setState(STATE_BUFFERING);
        final MediaSource prepared = source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long duration = playlistDuration(prepared);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased || mSource != prepared || mState != STATE_BUFFERING) {
                            return;
                        }
                        if (duration < 0) {
                            ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER,
                                    "no media renderer is available for " + prepared, null);
                            for (Player.EventListener l : mListeners) {
                                l.onPlayerError(error);
                            }
                            setState(STATE_IDLE);
                            return;
                        }
                        mDurationMs = duration;
                        mLastTick = android.os.SystemClock.elapsedRealtime();
                        setState(STATE_READY);
                        mHandler.postDelayed(mTick, 100);
                    }
                });
            }
        }).start();
    }

    /** The sum of an HLS playlist's #EXTINF durations, read through the source's data source; -1 without one. */
    private static long playlistDuration(MediaSource source) {
        if (!(source instanceof HlsMediaSource) || ((BaseMediaSource) source).dataSourceFactory == null) {
            return -1;
        }
        try {
            DataSource in = ((BaseMediaSource) source).dataSourceFactory.createDataSource();
            in.open(new DataSpec(source.getUri()));
            java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
                text.write(buf, 0, n);
            }
            in.close();
            double seconds = -1;
            for (String line : text.toString("UTF-8").split("\n")) {
                if (line.startsWith("#EXTINF:")) {
                    seconds = Math.max(seconds, 0) + Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
            }
            return seconds < 0 ? -1 : (long) (seconds * 1000);
        } catch (Exception e) {
            return -1;
        }
    }

    /** While ready and wanted, the position follows the clock; at the duration the player ends. */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mReleased || mSource == null || mState != STATE_READY) {
                return;
            }
            long now = android.os.SystemClock.elapsedRealtime();
            if (mPlayWhenReady) {
                mPositionMs = Math.min(mDurationMs, mPositionMs + (now - mLastTick));
            }
            mLastTick = now;
            if (mPositionMs >= mDurationMs) {
                setState(STATE_ENDED);
                return;
            }
            mHandler.postDelayed(this, 100);
        }
    };

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            notifyState();
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mState;
    }

    /** Playing: wanted and neither idle nor ended. */
    public boolean isPlaying() {
        return mPlayWhenReady && mState != STATE_IDLE && mState != STATE_ENDED;
    }

    /** Seeks in the current window. */
    public void seekTo(long positionMs) {
        seekTo(mWindowIndex, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        mWindowIndex = windowIndex;
        mPositionMs = Math.max(0L, positionMs);
        for (Player.EventListener l : mListeners) {
            l.onPositionDiscontinuity();
            l.onSeekProcessed();
        }
    }

    /** Seeks to the default position (the start) of a window. */
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, 0L);
    }

    /** Back to idle; a new prepare is needed. */
    public void stop() {
        mSource = null;
        mDurationMs = TIME_UNSET;
        setState(STATE_IDLE);
    }

    public void release() {
        mReleased = true;
        mSource = null;
        mListeners.clear();
        mVideoListener = null;
        mTextOutput = null;
        mVideoOutput = null;
        mState = STATE_IDLE;
    }

    public Timeline getCurrentTimeline() {
        return mTimeline;
    }

    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    /** The playlist's duration once prepared; unknown before. */
    public long getDuration() {
        return mDurationMs;
    }

    public long getCurrentPosition() {
        return mPositionMs;
    }

    public long getBufferedPosition() {
        return mPositionMs;
    }

    public float getVolume() {
        return mVolume;
    }

    /** 0 to 1. */
    public void setVolume(float volume) {
        mVolume = Math.max(0f, Math.min(1f, volume));
    }

    /** One selection (null: no track) per renderer. */
    public TrackSelectionArray getCurrentTrackSelections() {
        return mTrackSelections;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Player.EventListener l : mListeners) {
            l.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }
}
