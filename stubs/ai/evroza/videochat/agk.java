// Stand-in for ExoPlayer 2 (not served; shrunk name): SimpleExoPlayer. No media renderer exists on this host, so preparing a source ends in a renderer error; state, position, volume and listeners work.
package ai.evroza.videochat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.concurrent.CopyOnWriteArrayList;

public class agk implements afz {

    /** VideoListener. */
    public interface b {
        /** onVideoSizeChanged. */
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private static final long TIME_UNSET = -9223372036854775807L;

    private final Context mContext;
    private final aoi mTrackSelector;
    private final agf mLoadControl;
    private final Handler mHandler;
    private final CopyOnWriteArrayList<afz.a> mListeners = new CopyOnWriteArrayList<>();
    private b mVideoListener;
    private Object mVideoOutput;
    private aks mSource;
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private int mWindowIndex;
    private long mPositionMs;
    private float mVolume = 1f;
    private boolean mReleased;

    public agk(Context context, aoi trackSelector, agf loadControl) {
        mContext = context;
        mTrackSelector = trackSelector;
        mLoadControl = loadControl;
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** addListener. */
    public void a(afz.a listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    /** removeListener. */
    public void b(afz.a listener) {
        mListeners.remove(listener);
    }

    /** setVideoListener. */
    public void a(b listener) {
        mVideoListener = listener;
    }

    /** setVideoTextureView. */
    public void a(TextureView view) {
        mVideoOutput = view;
    }

    /** setVideoSurfaceView. */
    public void a(SurfaceView view) {
        mVideoOutput = view;
    }

    /** setVideoSurface. */
    public void a(Surface surface) {
        mVideoOutput = surface;
    }

    /** prepare(source). */
    public void a(aks source) {
        a(source, true, true);
    }

    /**
     * prepare(source, resetPosition, resetState): the player buffers, then reports that no
     * renderer can play the source and goes back to idle.
     */
    public void a(aks source, boolean resetPosition, boolean resetState) {
        if (mReleased) {
            return;
        }
        mSource = source;
        if (resetPosition) {
            mWindowIndex = 0;
            mPositionMs = 0;
        }
        setState(STATE_BUFFERING);
        final aks prepared = source;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased || mSource != prepared || mState != STATE_BUFFERING) {
                    return;
                }
                afy error = new afy(afy.TYPE_RENDERER,
                        "no media renderer is available for " + prepared, null);
                for (afz.a l : mListeners) {
                    l.a(error);
                }
                setState(STATE_IDLE);
            }
        });
    }

    /** setPlayWhenReady. */
    public void a(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            notifyState();
        }
    }

    /** getPlayWhenReady. */
    public boolean b() {
        return mPlayWhenReady;
    }

    /** getPlaybackState. */
    public int a() {
        return mState;
    }

    /** seekTo(positionMs) in the current window. */
    public void a(long positionMs) {
        mPositionMs = Math.max(0L, positionMs);
    }

    /** seekToDefaultPosition(windowIndex). */
    public void a(int windowIndex) {
        mWindowIndex = windowIndex;
        mPositionMs = 0;
    }

    /** seekTo(windowIndex, positionMs). */
    public void a(int windowIndex, long positionMs) {
        mWindowIndex = windowIndex;
        mPositionMs = Math.max(0L, positionMs);
    }

    /** stop: back to idle; a new prepare is needed. */
    public void d() {
        mSource = null;
        setState(STATE_IDLE);
    }

    public void release() {
        mReleased = true;
        mSource = null;
        mListeners.clear();
        mVideoListener = null;
        mVideoOutput = null;
        mState = STATE_IDLE;
    }

    /** getCurrentTimeline. */
    public agl f() {
        return agl.EMPTY;
    }

    /** getCurrentWindowIndex. */
    public int g() {
        return mWindowIndex;
    }

    /** getDuration: unknown, as nothing is loaded. */
    public long h() {
        return TIME_UNSET;
    }

    /** getCurrentPosition. */
    public long i() {
        return mPositionMs;
    }

    /** getBufferedPosition. */
    public long j() {
        return mPositionMs;
    }

    /** getVolume. */
    public float k() {
        return mVolume;
    }

    /** setVolume, 0 to 1. */
    public void a(float volume) {
        mVolume = Math.max(0f, Math.min(1f, volume));
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (afz.a l : mListeners) {
            l.a(mPlayWhenReady, mState);
        }
    }
}
