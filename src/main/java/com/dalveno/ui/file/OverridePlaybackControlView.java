package com.dalveno.ui.file;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import ai.evroza.videochat.PlayerUiResources;
import com.google.android.exoplayer2.Timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

/**
 * The playback controls of OverrideSimpleExoPlayerView: rewind, play/pause and fast-forward
 * buttons, the position, a seek bar and the duration. It hides itself after the show timeout and
 * hides or shows the player view's button overlay along with itself.
 */
public class OverridePlaybackControlView extends LinearLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /** Performs the seeks the controls ask for; returns whether the seek was dispatched. */
    public interface SeekDispatcher {
        boolean dispatchSeek(SimpleExoPlayer player, int windowIndex, long positionMs);
    }

    public static final SeekDispatcher DEFAULT_SEEK_DISPATCHER = new SeekDispatcher() {
        @Override
        public boolean dispatchSeek(SimpleExoPlayer player, int windowIndex, long positionMs) {
            player.seekTo(windowIndex, positionMs);
            return true;
        }
    };

    private static final int PROGRESS_BAR_MAX = 1000;
    private static final long TIME_UNSET = -9223372036854775807L;

    private final ImageButton rewindButton;
    private final ImageButton playButton;
    private final ImageButton fastForwardButton;
    private final TextView positionView;
    private final TextView durationView;
    private final SeekBar seekBar;
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private final ComponentListener componentListener = new ComponentListener();

    private SimpleExoPlayer player;
    private RelativeLayout controlsOverlay;
    private VisibilityListener visibilityListener;
    private SeekDispatcher seekDispatcher = DEFAULT_SEEK_DISPATCHER;
    private boolean attachedToWindow;
    private boolean dragging;
    private int rewindMs = 5000;
    private int fastForwardMs = 15000;
    private int showTimeoutMs = 5000;
    private long hideAtMs = TIME_UNSET;

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public OverridePlaybackControlView(Context context) {
        this(context, null);
    }

    public OverridePlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    PlayerUiResources.Styleable.SimpleExoPlayerView, 0, 0);
            try {
                fastForwardMs = a.getInt(1, fastForwardMs);
                rewindMs = a.getInt(4, rewindMs);
                showTimeoutMs = a.getInt(5, showTimeoutMs);
            } finally {
                a.recycle();
            }
        }
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        rewindButton = addButton(context, android.R.drawable.ic_media_rew);
        playButton = addButton(context, android.R.drawable.ic_media_play);
        fastForwardButton = addButton(context, android.R.drawable.ic_media_ff);
        positionView = new TextView(context);
        addView(positionView);
        seekBar = new SeekBar(context);
        seekBar.setMax(PROGRESS_BAR_MAX);
        seekBar.setOnSeekBarChangeListener(componentListener);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        durationView = new TextView(context);
        addView(durationView);
        updateAll();
    }

    private ImageButton addButton(Context context, int iconRes) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setOnClickListener(componentListener);
        addView(button);
        return button;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        updateAll();
    }

    /** The player view's button overlay, shown and hidden with the controls. */
    public void setControlsOverlay(RelativeLayout controlsOverlay) {
        this.controlsOverlay = controlsOverlay;
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(getVisibility());
        }
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setSeekDispatcher(SeekDispatcher seekDispatcher) {
        this.seekDispatcher = seekDispatcher == null ? DEFAULT_SEEK_DISPATCHER : seekDispatcher;
    }

    public void setRewindIncrementMs(int rewindMs) {
        this.rewindMs = rewindMs;
        updateNavigation();
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
        updateNavigation();
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /** 0 or less keeps the controls up until hide() is called. */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(VISIBLE);
            }
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
            updateAll();
        }
        hideAfterTimeout();
    }

    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(GONE);
            }
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
            hideAtMs = TIME_UNSET;
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (attachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = TIME_UNSET;
        }
    }

    private void updateAll() {
        updatePlayPauseButton();
        updateNavigation();
        updateProgress();
    }

    private void updatePlayPauseButton() {
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        boolean playing = player != null && player.getPlayWhenReady();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playButton.setContentDescription(playing ? "pause" : "play");
    }

    private void updateNavigation() {
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        boolean seekable = false;
        if (timeline != null && timeline.getWindowCount() > 0) {
            seekable = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window()).isSeekable;
        }
        rewindButton.setEnabled(rewindMs > 0 && seekable);
        fastForwardButton.setEnabled(fastForwardMs > 0 && seekable);
        seekBar.setEnabled(seekable);
    }

    private void updateProgress() {
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
        durationView.setText(formatTime(duration));
        if (!dragging) {
            positionView.setText(formatTime(position));
            seekBar.setProgress(progressBarValue(position));
        }
        seekBar.setSecondaryProgress(progressBarValue(bufferedPosition));
        removeCallbacks(updateProgressAction);
        int playbackState = player == null ? SimpleExoPlayer.STATE_IDLE : player.getPlaybackState();
        if (playbackState != SimpleExoPlayer.STATE_IDLE && playbackState != SimpleExoPlayer.STATE_ENDED) {
            long delayMs;
            if (player.getPlayWhenReady() && playbackState == SimpleExoPlayer.STATE_READY) {
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    private String formatTime(long timeMs) {
        if (timeMs == TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int progressBarValue(long position) {
        long duration = player == null ? TIME_UNSET : player.getDuration();
        return duration == TIME_UNSET || duration == 0 ? 0 : (int) ((position * PROGRESS_BAR_MAX) / duration);
    }

    private long positionValue(int progress) {
        long duration = player == null ? TIME_UNSET : player.getDuration();
        return duration == TIME_UNSET ? 0 : (duration * progress) / PROGRESS_BAR_MAX;
    }

    private void seekTo(long positionMs) {
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        if (duration != TIME_UNSET) {
            positionMs = Math.min(positionMs, duration);
        }
        if (!seekDispatcher.dispatchSeek(player, player.getCurrentWindowIndex(), Math.max(positionMs, 0))) {
            updateProgress();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        if (hideAtMs != TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        updateAll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    private final class ComponentListener implements Player.EventListener,
            SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            removeCallbacks(hideAction);
            dragging = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                positionView.setText(formatTime(positionValue(progress)));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            dragging = false;
            seekTo(positionValue(seekBar.getProgress()));
            hideAfterTimeout();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPauseButton();
            updateProgress();
        }

        @Override
        public void onPositionDiscontinuity() {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onClick(View view) {
            if (player != null) {
                if (view == playButton) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                } else if (view == rewindButton) {
                    seekTo(player.getCurrentPosition() - rewindMs);
                } else if (view == fastForwardButton) {
                    seekTo(player.getCurrentPosition() + fastForwardMs);
                }
            }
            hideAfterTimeout();
        }
    }
}
