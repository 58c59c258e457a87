/*
 * Plays one video full screen with ExoPlayer under an overlay of play/pause, seek, mute, share and
 * export controls. Player work runs on a private HandlerThread: lifecycle callbacks, taps and
 * player events send message codes 760 (prepare, then fall into play), 761 (play), 762 (pause) and
 * 763 (release) to handleMessage, and view updates are posted back through views or
 * ThreadDispatcher.postToMain. Both sides share player, playWhenReady, initialized, muted,
 * seekable and the resume fields. releasePlayer records where to resume, and preparePlayer seeks
 * there when the last timeline was seekable. progressRunnable repeatedly refreshes the seek bar
 * and time labels, and hideControlsRunnable dims the controls three seconds after the last
 * interaction while playing.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import java.util.Formatter;
import java.util.Locale;

/**
 * Registers itself as the player's event and video listener, as click and long-click listener for
 * the controls, and as the seek bar listener, so every callback below routes through this one
 * instance.
 */
public class FullScreenVideoFragment extends BaseFragment implements Player.EventListener, SimpleExoPlayer.VideoListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    private HandlerThread playerThread;
    private Handler playerHandler;
    private Timeline.Window playerWindow;

    private TextureView textureView;
    private ImageView centerPlayButton;

    private ViewGroup controlsView;
    private ViewGroup topOverlay;
    private ViewGroup bottomOverlay;

    private ImageView backButton;
    private ImageView shareButton;
    private ImageView exportButton;

    private ImageView playPauseButton;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView muteButton;
    private CircularProgressView loadingView;

    private StringBuilder formatBuilder;
    private Formatter formatter;

    private SimpleExoPlayer player;
    private String mediaSource;
    private int mediaWidth;
    private int mediaHeight;
    /**
     * preparePlayer builds a media source only for types 1 to 5, so the default of -1 leaves the
     * player created but never prepared.
     */
    private int mediaType = -1;
    /**
     * When empty, the share button opens the share page instead of forwarding, and onCreateView
     * swaps its icon.
     */
    private String shareTo = "";
    private boolean seekable;
    private boolean autoPlay = false;
    /**
     * True from handling message 760 until message 763, which gates play and pause in
     * handleMessage.
     */
    private boolean initialized = false;
    /**
     * Mirrors the last value handleMessage passed to player.setPlayWhenReady, so repeated play or
     * pause messages are ignored.
     */
    private boolean playWhenReady = false;
    /**
     * Set by releasePlayer and consumed by the next preparePlayer when seekable is true.
     */
    private int resumeWindowIndex;
    private long resumePosition;
    private Bundle extraBundle = null;
    private ViewGroup rootView;
    /**
     * Null until the first preparePlayer reads the player volume; mute taps are ignored while it
     * is null, and the value then survives release and re-prepare.
     */
    private Boolean muted = null;
    /**
     * True while the controls sit at reduced opacity; keeps the fade and the restore from running
     * twice.
     */
    private boolean controlsFaded = false;
    /**
     * True while the user drags the seek bar; updateProgress returns early so the drag position is
     * not overwritten.
     */
    private boolean seeking = false;
    /**
     * Comes from the arguments; while true, share and export stay hidden until the buffered
     * position reaches the end or playback ends, and the spinner may show.
     */
    private boolean buffering = false;
    private boolean released = false;
    /**
     * Tracks whether the spinner animation was started, so setLoadingVisible starts it only once
     * per showing.
     */
    private boolean loadingShown = false;

    /**
     * Posted by scheduleHideControls; when playback has stopped it restores full controls instead
     * of fading them.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isPlaying = player != null && player.isPlaying();
            if (!isPlaying) {
                showControls(false);
                return;
            }

            if (controlsFaded) {
                return;
            }

            // Alpha runs from 1.0 at interpolatedTime 0 to 0.3 at 1, so the controls fade to 30%
            // over the 300 ms duration without being hidden.
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    controlsView.setAlpha((1.0f - interpolatedTime) * 0.7f + 0.3f);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            anim.setDuration(300);
            controlsView.startAnimation(anim);
            controlsFaded = true;
        }
    };

    /**
     * Re-posted by updateProgress itself, giving a self-rescheduling progress loop that stops when
     * the player is idle, ended or absent.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All handleMessage work, including creating and releasing the player, runs on this
        // thread's looper, so messages are handled one at a time in send order.
        this.playerThread = new HandlerThread("yc_player");
        this.playerThread.start();
        this.playerHandler = new Handler(playerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FullScreenVideoFragment.this.handleMessage(msg);
            }
        };

        this.playerWindow = new Timeline.Window();
        this.formatBuilder = new StringBuilder();
        this.formatter = new Formatter(formatBuilder, Locale.getDefault());

        // Missing keys fall back to the defaults shown, so an empty source or type -1 is possible.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.mediaSource = bundle.getString("extra.media_source", "");
            this.mediaWidth = bundle.getInt("extra.media_width", 0);
            this.mediaHeight = bundle.getInt("extra.media_height", 0);
            this.autoPlay = bundle.getBoolean("action.auto_play", false);
            this.mediaType = bundle.getInt("extra.media_type", -1);
            this.shareTo = bundle.getString("extra.share_to", "");
            this.extraBundle = bundle.getBundle("extra.extra");
            this.buffering = bundle.getBoolean("extra.status_buffering");
        }
        // Without a media source there is nothing to play, so the page closes at once.
        if (TextUtils.isEmpty(mediaSource)) {
            this.presentDefault();
        }
    }

    @Override
    protected void attachPage(DalvenoContainerActivity a, AppBarLayout p, YCTitleBar t) {
        setTitleBarColor(R.color.gx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup)inflater.inflate(R.layout.ok, container, false);
        this.textureView = (TextureView)rootView.findViewById(R.id.adr);
        this.textureView.requestFocus();
        this.centerPlayButton = (ImageView)rootView.findViewById(R.id.ade);

        this.controlsView = (ViewGroup)rootView.findViewById(R.id.adi);
        this.topOverlay = (ViewGroup)rootView.findViewById(R.id.adq);
        this.bottomOverlay = (ViewGroup)rootView.findViewById(R.id.adg);

        this.backButton = (ImageView)rootView.findViewById(R.id.adh);
        this.shareButton = (ImageView)rootView.findViewById(R.id.adm);
        this.exportButton = (ImageView)rootView.findViewById(R.id.adk);

        this.playPauseButton = (ImageView)rootView.findViewById(R.id.adn);
        this.positionText = (TextView)rootView.findViewById(R.id.adp);
        this.durationText = (TextView)rootView.findViewById(R.id.ado);
        this.seekBar = (SeekBar)rootView.findViewById(R.id.adl);
        this.muteButton = (ImageView)rootView.findViewById(R.id.adj);
        this.loadingView = (CircularProgressView)rootView.findViewById(R.id.m6);

        this.seekBar.setOnSeekBarChangeListener(this);
        // Progress is in thousandths of the duration; positionToProgress and progressToPosition
        // convert using this 1000 scale.
        this.seekBar.setMax(1000);
        this.backButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.exportButton.setOnClickListener(this);
        this.playPauseButton.setOnClickListener(this);
        this.muteButton.setOnClickListener(this);
        this.centerPlayButton.setOnClickListener(this);
        this.rootView.setOnLongClickListener(this);

        // Sharing and exporting stay unavailable until buffering finishes; updateProgress and
        // onPlayerStateChanged make them visible again.
        if (buffering) {
            setVisibilityIfChanged(shareButton, View.GONE);
            setVisibilityIfChanged(exportButton, View.GONE);
        }

        if (TextUtils.isEmpty(shareTo)) {
            this.shareButton.setImageResource(R.drawable.aoe);
        }

        // Sizes the texture view from the size passed in the arguments before the player reports
        // one; a zero width or height skips this.
        applyVideoSize(mediaWidth, mediaHeight, 0);
        refreshInfo();
        updateProgress();
        bindOverlayTouch();

        // A short tap without movement closes the page
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private float startX = 0;
            private float startY = 0;
            private long startTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        startTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        float endX = event.getX();
                        float endY = event.getY();
                        float moveX = Math.abs(startX - endX);
                        float moveY = Math.abs(startY - endY);
                        long time = System.currentTimeMillis() - this.startTime;
                        // A move over 50 px on either axis or a press over 500 ms counts as a drag
                        // or hold and is ignored; for example a 30 px move lasting 200 ms closes
                        // the page.
                        if (moveX > 50 || moveY > 50 || time > 500) {
                            break;
                        }
                        presentDefault();
                }
                return true;
            }
        });
        return rootView;
    }

    /**
     * Fits the texture view into rootView while keeping the video's aspect ratio, and applies a
     * matrix transform when the video is rotated or the fitted width overflows.
     */
    private void applyVideoSize(final int mediaWidth, final int mediaHeight, final int rotation) {
        // A zero dimension would divide by zero in the ratios below, so sizing waits for a real
        // size from onVideoSizeChanged.
        if (mediaWidth == 0 || mediaHeight == 0) {
            return;
        }
        // Runs later on the view's queue and reads rootView's width and height at that time,
        // returning if the activity is gone.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }

                int availableWidth = rootView.getWidth();
                int availableHeight = rootView.getHeight();

                // For a quarter turn the displayed width is the video height; for example a
                // 1920x1080 video at 90 degrees is laid out as 1080x1920.
                boolean swapSides = (rotation == 90 || rotation == 270);
                int srcMediaWidth = swapSides ? mediaHeight : mediaWidth;
                int srcMediaHeight = swapSides ? mediaWidth : mediaHeight;

                // Starts from the larger of the available and video widths, then derives the
                // height from the ratio; a 640x360 video in a 1080x1920 root gives 1080x607, which
                // fits and needs no transform.
                int dstWidth = availableWidth > srcMediaWidth ? availableWidth : srcMediaWidth;
                int dstHeight = (int)(dstWidth * (1.0f * srcMediaHeight / srcMediaWidth));
                // If the height overflows, height is capped and width is recomputed from the
                // ratio, so a tall video is limited by the screen height.
                if (dstHeight > availableHeight) {
                    dstHeight = availableHeight;
                    dstWidth = (int)(dstHeight * (1.0f * srcMediaWidth / srcMediaHeight));
                }

                // rotated videos always need the transform
                boolean applyTransform = swapSides;
                // When the width still exceeds the available width, both sides are rescaled using
                // the root's width-to-height ratio and the matrix transform is forced on.
                if (dstWidth > availableWidth) {
                    dstHeight = dstHeight * availableWidth / availableHeight;
                    dstWidth = availableWidth;
                    applyTransform = true;
                }

                ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
                layoutParams.width = dstWidth;
                layoutParams.height = dstHeight;
                textureView.setLayoutParams(layoutParams);

                // The transform is computed from the unswapped video size and the final box, so
                // applyTransform handles the rotation itself.
                if (applyTransform) {
                    applyTransform(mediaWidth, mediaHeight, dstWidth, dstHeight, rotation);
                }

                if (DebugFlags.enabled) {
                    FileLogger.info("SrcMediaWidth : " + mediaWidth + " ,srcMediaHeight : " + mediaHeight
                            + " ,dstWidth : " + dstWidth + " ,dstHeight : " + dstHeight + " ,degrees : " + rotation);
                }
            }
        });
    }

    /**
     * Builds a matrix that rotates the view box around its centre to find its rotated bounds, fits
     * the video centred inside them, maps the unrotated box onto that fitted rectangle and finally
     * rotates it back, so the frame shows upright and letterboxed.
     */
    private void applyTransform(int srcMediaWidth, int srcMediaHeight, int dstWidth, int dstHeight, int rotation) {
        Matrix matrix = new Matrix();
        RectF src = new RectF(0f, 0f, srcMediaWidth, srcMediaHeight);
        RectF dst = new RectF(0f, 0f, dstWidth, dstHeight);
        RectF rotated = new RectF(dst);
        matrix.postRotate(rotation, rotated.centerX(), rotated.centerY());
        matrix.mapRect(dst);

        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(src);
        matrix.setRectToRect(rotated, src, Matrix.ScaleToFit.FILL);
        matrix.postRotate(rotation, rotated.centerX(), rotated.centerY());
        textureView.setTransform(matrix);
    }

    /**
     * Touching either overlay brings the controls back to full opacity and, while playing,
     * schedules the next fade; returning true consumes the gesture on the overlay.
     */
    private void bindOverlayTouch() {
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showControls(true);
                }
                return true;
            }
        };
        topOverlay.setOnTouchListener(listener);
        bottomOverlay.setOnTouchListener(listener);
    }

    /**
     * Restores full opacity when the controls are faded and either a hide is wanted or playback is
     * not running, refreshes the play/pause icons, and schedules a fade only while playing.
     */
    private void showControls(boolean scheduleHide) {
        final SimpleExoPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        int state = currentPlayer.getPlaybackState();
        // Playback states 1 and 4 are ExoPlayer's idle and ended states, in which the player
        // counts as not playing whatever it reports.
        boolean isIdle = (state == 1 || state == 4);
        boolean isPlaying = !isIdle && currentPlayer.isPlaying();
        if ((scheduleHide || !isPlaying) && controlsFaded) {
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    controlsView.setAlpha(0.3f + interpolatedTime * 0.7f);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            anim.setDuration(300);
            controlsView.startAnimation(anim);
            controlsFaded = false;
        }
        updatePlayPauseButton();
        // Reads the field again and null-checks it, so a player released between these steps just
        // skips the scheduled fade.
        final SimpleExoPlayer latestPlayer = player;
        isPlaying = latestPlayer != null && latestPlayer.isPlaying();
        if (isPlaying) {
            scheduleHideControls();
        }
    }

    private void scheduleHideControls() {
        // Removing first keeps at most one fade pending, so each interaction restarts the
        // three-second countdown.
        controlsView.removeCallbacks(hideControlsRunnable);
        controlsView.postDelayed(hideControlsRunnable, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both messages queue on the same looper in this order, so any existing player is
        // released, saving its resume point, before a new one is prepared.
        playerHandler.sendEmptyMessage(763);
        playerHandler.sendEmptyMessage(760);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause and on stop frees the decoder and audio focus; onResume prepares
        // again from the saved position.
        playerHandler.sendEmptyMessage(763);
    }

    @Override
    public void onStop() {
        super.onStop();
        playerHandler.sendEmptyMessage(763);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player here, then drops pending messages and quits the looper so no queued
        // message reaches a released player; any failure during teardown is swallowed.
        try {
            releasePlayer();
            playerHandler.removeCallbacksAndMessages(null);
            playerHandler.getLooper().quit();
            playerThread.interrupt();
            playerThread.stop();
        } catch (Throwable t) {}
    }

    @Override
    public String getPageName() {
        return "fullScreenVideo";
    }

    @Override
    public void presentDefault() {
        // Passes the caller's extra bundle back as an OK result before closing, so the opener gets
        // its own extras back.
        if (extraBundle != null) {
            Intent intent = new Intent();
            intent.putExtras(extraBundle);
            this.setResultWithIntent(Activity.RESULT_OK, intent);
        }
        // Pausing first stops audio and drops the keep-screen-on flag before the page closes.
        playerHandler.sendEmptyMessage(762);
        super.presentDefault();
    }

    @Override
    protected int getPresentType() {
        return 4;
    }

    /**
     * Runs on the player thread and ignores every message once the activity is gone.
     */
    private void handleMessage(Message msg) {
        if (isActivityGone()) {
            return;
        }
        switch (msg.what) {
            case 760:
                // A second prepare request while a player exists is ignored until message 763
                // resets initialized.
                if (initialized) {
                    return;
                }
                preparePlayer();
                // Seeding playWhenReady from the current state lets the fall-through into 761
                // start playback only if the player is not already playing; messages preparePlayer
                // just sent are handled only after this case finishes.
                this.playWhenReady = player.isPlaying();
                initialized = true;
                // falls through to start playback
            case 761:
                if (playWhenReady) {
                    return;
                }
                if (!initialized) {
                    return;
                }
                playWhenReady = true;
                player.setPlayWhenReady(playWhenReady);
                // Audio focus is taken as transient gain on the music stream whenever playback
                // starts and given up on pause or release.
                AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService("audio");
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                setKeepScreenOn(true);
                break;
            case 762:
                // Pausing needs a prepared player that was set to play; otherwise there is nothing
                // to undo.
                if (!playWhenReady || !initialized || player == null) {
                    return;
                }
                playWhenReady = false;
                player.setPlayWhenReady(playWhenReady);
                AudioManager audioManager2 = (AudioManager) AppContext.getContext().getSystemService("audio");
                audioManager2.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) null);
                setKeepScreenOn(false);
                break;
            case 763:
                // Resets both flags so a later 760 prepares a new player and 761 is allowed to
                // start it.
                releasePlayer();
                initialized = false;
                playWhenReady = false;
                setKeepScreenOn(false);
                break;
        }
    }

    /**
     * Called from the player thread, so the window flag change is handed to
     * ThreadDispatcher.postToMain and skipped when the activity or its window is null.
     */
    private void setKeepScreenOn(final boolean keep) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = FullScreenVideoFragment.this.activity;
                if (activity != null) {
                    final Window window = activity.getWindow();
                    if (window != null) {
                        if (keep) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            }
        });
    }

    private void preparePlayer() {
        // Returns early when a player exists, so a repeated prepare never creates a second
        // instance.
        if (player != null) {
            return;
        }
        AdaptiveTrackSelection.Factory cb = new AdaptiveTrackSelection.Factory(MediaSourceFactory2.sharedFactory);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(cb);
        player = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, new DefaultLoadControl());
        player.addListener(this);
        player.setVideoListener(this);

        player.setVideoTextureView(textureView);

        // seekable comes from the last timeline seen, so a fresh page never seeks and a re-prepare
        // after release resumes only where the stream allowed seeking.
        final boolean haveResumePosition = seekable;
        if (haveResumePosition) {
            // This sentinel is stored by releasePlayer when the window was not seekable, so only
            // the window's default position is restored.
            if (resumePosition == -9223372036854775807L) {
                player.seekToDefaultPosition(resumeWindowIndex);
            } else {
                player.seekTo(resumeWindowIndex, resumePosition);
            }
        }

        MediaSource mediaSource = null;
        // Type 1 sources come from the user data video manager; types 2 to 5 come from
        // MediaSourceFactory2 with the player handler for events; any other type leaves
        // mediaSource null.
        switch (mediaType) {
            case 1:
                mediaSource = UserDataManager.getVideoManager().createMediaSource(this.mediaSource, (MediaSourceEventListener) null);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mediaSource = MediaSourceFactory2.createMediaSource(activity, playerHandler, this.mediaSource);
                break;
            default:
                break;
        }

        if (mediaSource != null) {
            boolean resetPosition = !haveResumePosition;
            // When resuming, both flags are false so the seek done above is kept instead of being
            // reset to the start.
            player.prepare(mediaSource, !haveResumePosition, resetPosition);
        }

        // The first prepare derives the mute state from the player's volume; later prepares
        // reapply the user's last choice.
        if (muted == null) {
            muted = player.getVolume() <= 0;
        }
        if (muted) {
            player.setVolume(0f);
        } else {
            player.setVolume(1.0f);
        }

        // Playback starts on its own only when autoPlay is set, no in-app call is active and the
        // phone is idle; otherwise a pause is queued.
        String activeCallPeer = CallHelper.getActivePeer();
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService("phone");
        int state = telephonyManager.getCallState();
        if (TextUtils.isEmpty(activeCallPeer) && state == TelephonyManager.CALL_STATE_IDLE) {
            if (autoPlay) {
                playerHandler.sendEmptyMessage(761);
            } else {
                playerHandler.sendEmptyMessage(762);
            }
        } else {
            playerHandler.sendEmptyMessage(762);
        }
        // View updates here go through postToMain, because this method runs on the player thread.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (muted) {
                    muteButton.setImageResource(R.drawable.asv);
                } else {
                    muteButton.setImageResource(R.drawable.asw);
                }
                showControls(false);
            }
        });
        // Focus is requested even when a pause is queued above; message 762 releases it only if
        // playback had started.
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService("audio");
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Saves the window index, and also the position when timeline.getWindow(...).isSeekable is set, so the next
     * preparePlayer can resume there. autoPlay is cleared, so a re-prepared player starts paused
     * unless asked to play.
     */
    private void releasePlayer() {
        try {
            if (player != null) {
                // Cleared here so onResume's re-prepare queues a pause instead of playing again.
                autoPlay = false;
                resumeWindowIndex = player.getCurrentWindowIndex();
                // The sentinel means no saved position; it is replaced below only when the current
                // window is seekable.
                resumePosition = -9223372036854775807L;
                Timeline timeline = player.getCurrentTimeline();
                if (timeline != null && timeline.getWindow(resumeWindowIndex, playerWindow).isSeekable) {
                    resumePosition = player.getCurrentPosition();
                }
                // Stops playback and detaches both listeners before release, so no callback
                // reaches this fragment from a released player.
                player.setPlayWhenReady(false);
                player.removeListener(this);
                player.setVideoListener(null);
                player.release();
                try {
                    player.setVideoSurfaceView(null);
                } catch (Throwable t) {}
                try {
                    player.setVideoSurface(null);
                } catch (Throwable t) {}
                player = null;
            }
        } catch (Throwable th) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("Release Player error", th);
            }
            resumeWindowIndex = 0;
            resumePosition = 0;
            if (player != null) {
                player.release();
                player = null;
            }
        } finally {
            // Whatever happened above, the field ends up null and audio focus is abandoned, so the
            // next prepare always builds a new player.
            player = null;
            AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService("audio");
            audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) null);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException errType) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Player callbacks are moved off the player thread with postToMain before they touch
        // views.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                // At state 4, playback has ended: share and export come back if buffering had
                // hidden them, the player rewinds to the start, and a pause is queued with the
                // controls shown.
                if (playbackState == 4) {
                    if (buffering) {
                        setVisibilityIfChanged(shareButton, View.VISIBLE);
                        setVisibilityIfChanged(exportButton, View.VISIBLE);
                    }
                    buffering = false;
                    if (player != null) {
                        player.seekTo(0L);
                        if (playerHandler != null) {
                            playerHandler.sendEmptyMessage(762);
                            showControls(true);
                        }
                    }
                } else {
                    // When ready and set to play, a fade is scheduled; showControls(false) keeps
                    // the controls visible when playback stops.
                    if (playbackState == 3 && playWhenReady) {
                        scheduleHideControls();
                    }
                    showControls(false);
                    updateProgress();
                }

                // The spinner shows only in state 2 while the buffering flag is set and playback
                // is wanted, and hides in every other combination.
                boolean showLoading = buffering && playWhenReady && playbackState == 2;
                setLoadingVisible(showLoading);
            }
        });
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            setVisibilityIfChanged(loadingView, View.VISIBLE);
            // start runs only on the hidden-to-shown change, so repeated calls while buffering do
            // not restart the animation.
            if (!loadingShown) {
                loadingView.start();
            }
            loadingShown = true;
        } else {
            setVisibilityIfChanged(loadingView, View.GONE);
            loadingView.stop();
            loadingShown = false;
        }
    }

    /**
     * Skips null views and unchanged values, so repeated calls do not set the same visibility
     * again.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Non-empty timeline whose last window is not dynamic. releasePlayer and
        // preparePlayer use this to decide whether to resume.
        seekable = timeline != null && timeline.getWindowCount() > 0 && !timeline.getWindow(timeline.getWindowCount() - 1, playerWindow).isDynamic;
        // Posted through controlsView because the callback may arrive off the UI thread, while
        // seekable is updated right away for releasePlayer.
        controlsView.post(new Runnable() {
            @Override
            public void run() {
                refreshInfo();
                updateProgress();
            }
        });
    }

    @Override
    public void onPositionDiscontinuity() {
        controlsView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshInfo();
                    updateProgress();
                } catch (Throwable th) {
                    // If refreshing fails, a release is queued instead of letting the error escape
                    // the posted task.
                    playerHandler.sendEmptyMessage(763);
                }
            }
        });
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The unapplied rotation is passed through, so applyVideoSize swaps sides and applies the
        // matrix for 90 or 270 degree videos.
        final int degrees = unappliedRotationDegrees;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                applyVideoSize(width, height, degrees);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
        controlsView.post(new Runnable() {
            @Override
            public void run() {
                // Only user drags update the position label, showing the target time while
                // updateProgress is paused by seeking.
                if (fromUser) {
                    positionText.setText(formatTime(progressToPosition(progress)));
                }
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlsView.post(new Runnable() {
            @Override
            public void run() {
                // Setting seeking first stops updateProgress from moving the thumb under the
                // user's finger.
                seeking = true;
                showControls(true);
            }
        });
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        controlsView.post(new Runnable() {
            @Override
            public void run() {
                seeking = false;
                if (player != null) {
                    // Converts the thousandths progress back to milliseconds; for example 250 of a
                    // 120,000 ms video seeks to 30,000 ms.
                    player.seekTo(progressToPosition(seekBar.getProgress()));
                }
                showControls(true);
            }
        });
    }

    @Override
    public boolean onLongClick(View view) {
        // Consuming long presses stops them from also counting as a click on the root view.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == exportButton) {
            // A true result returns early; the reply arrives in onRequestPermissionsResult with
            // the same request code 4, which exports then.
            boolean result = PermissionHelper.requestWriteExternalStorageForActivity(getActivity(), 4);
            if (result) {
                return;
            }
            exportVideo();
        } else if (view == centerPlayButton) {
            requestPlayback(true);
        } else if (view == backButton || view == rootView) {
            presentDefault();
        } else if (view == shareButton) {
            share();
            showControls(true);
        } else if (view == playPauseButton) {
            // Pausing goes straight to the player thread, while playing goes through
            // requestPlayback so an active call can block it.
            if (player != null) {
                boolean playing = player.isPlaying();
                if (playing) {
                    playerHandler.sendEmptyMessage(762);
                } else {
                    requestPlayback(true);
                }
            }
            showControls(true);
        } else if (view == muteButton) {
            // Does nothing until preparePlayer has set muted; the icon and volume then flip
            // together, and the value is kept across re-prepares.
            if (muted != null) {
                muted = !muted;
                if (muted) {
                    muteButton.setImageResource(R.drawable.asv);
                    if (player != null) {
                        player.setVolume(0f);
                    }
                } else {
                    muteButton.setImageResource(R.drawable.asw);
                    if (player != null) {
                        player.setVolume(1.0f);
                    }
                }
            }
            showControls(true);
        }
    }

    private void exportVideo() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Export runs through ThreadDispatcher.execute and is skipped when the video manager is
        // null.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                VideoManager videoManager = UserDataManager.getVideoManager();
                if (videoManager != null) {
                    videoManager.exportVideoToFile(activity, mediaSource);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4: {
                // Exports only when the first result equals PackageManager.PERMISSION_GRANTED,
                // which is 0; a denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    exportVideo();
                }
            }
        }
    }

    /**
     * Checks for an in-app call and then the phone call state off the UI thread, shows a snackbar
     * when either blocks playback and toast is set, and otherwise sends the play message.
     */
    private void requestPlayback(final boolean toast) {
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                String activeCallPeer = CallHelper.getActivePeer();
                if (!TextUtils.isEmpty(activeCallPeer)) {
                    if (toast) {
                        ToastUtil.showSnackbar(rootView, R.string.a_m, 0);
                    }
                    return;
                }
                TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService("phone");
                int state = telephonyManager.getCallState();
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    if (toast) {
                        ToastUtil.showSnackbar(rootView, R.string.a_m, -1);
                    }
                    return;
                }
                playerHandler.sendEmptyMessage(761);
            }
        });
    }


    /**
     * Shows the centre play button only while not playing, and swaps the bar button icon to match.
     */
    private void updatePlayPauseButton() {
        boolean isPlaying = player != null && player.isPlaying();
        if (isPlaying) {
            centerPlayButton.setVisibility(View.GONE);
            playPauseButton.setImageResource(R.drawable.amr);
        } else {
            playPauseButton.setImageResource(R.drawable.ams);
            centerPlayButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateProgress() {
        // Skipped while the user drags the seek bar or after the activity is gone; the loop
        // restarts on the next state or timeline callback.
        if (isActivityGone() || seeking) {
            return;
        }
        final SimpleExoPlayer currentPlayer = player;
        long duration = currentPlayer == null ? 0 : currentPlayer.getDuration();
        long position = currentPlayer == null ? 0 : currentPlayer.getCurrentPosition();
        durationText.setText(formatTime(duration));
        positionText.setText(formatTime(position));
        seekBar.setProgress(positionToProgress(position));
        final long bufferedPosition = currentPlayer == null ? 0 : currentPlayer.getBufferedPosition();
        // Type 1 media that is not buffering shows as fully loaded; other media shows the buffered
        // fraction.
        if (mediaType == 1 && !buffering) {
            seekBar.setSecondaryProgress(1000);
        } else {
            int secondaryProgress = positionToProgress(bufferedPosition);
            // Reaching 1000 means the whole video is buffered, so a page opened in buffering mode
            // gets share and export back.
            if (buffering && secondaryProgress == 1000) {
                setVisibilityIfChanged(shareButton, View.VISIBLE);
                setVisibilityIfChanged(exportButton, View.VISIBLE);
            }
            seekBar.setSecondaryProgress(secondaryProgress);
        }

        // Removing the pending run first keeps only one progress loop alive.
        controlsView.removeCallbacks(progressRunnable);
        int playbackState = currentPlayer == null ? 1 : currentPlayer.getPlaybackState();
        if (playbackState != 1 && playbackState != 4) {
            long delayMs;
            // playbackState is 1 when the player is null, so reaching here implies currentPlayer
            // is non-null.
            if (currentPlayer.isPlaying() && playbackState == 3) {
                delayMs = 200;
                // Aligns ticks to 200 ms position boundaries: at 1234 ms the delay is 200 - 34 =
                // 166 ms; at 1190 ms it is 10, under 40, so it becomes 210 ms.
                long mod = position % 200;
                delayMs = delayMs - mod;
                if (delayMs < 40) {
                    delayMs += 200;
                }
            } else {
                delayMs = 200;
            }
            controlsView.postDelayed(progressRunnable, delayMs);
        }
    }

    private String formatTime(long timeMs) {
        // The unset-time sentinel, as in positionToProgress, is shown as zero.
        timeMs = timeMs == -9223372036854775807L ? 0 : timeMs;
        // Rounds to the nearest second: 59,600 ms becomes 60 s and prints 01:00, and 3,725,400 ms
        // becomes 3725 s and prints 1:02:05.
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The shared formatter appends to formatBuilder, so it is cleared before each use; this
        // also makes the method unsafe to call concurrently.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int positionToProgress(long position) {
        long duration = player == null ? -9223372036854775807L : player.getDuration();
        // An unknown or zero duration maps to 0, so no division by zero happens before the player
        // knows the length.
        if (duration == -9223372036854775807L || duration == 0) {
            return 0;
        }
        // Scales to the seek bar's 1000 steps: 30,000 ms of 120,000 ms gives 250.
        return (int)((position * 1000L) / duration);
    }

    private long progressToPosition(int progress) {
        long duration = player == null ? -9223372036854775807L : player.getDuration();
        if (duration == -9223372036854775807L) {
            return 0;
        }
        // A zero duration is not special-cased here and simply yields 0.
        return (duration * progress) / 1000L;
    }

    private void refreshInfo() {

    }

    private void share() {
        // Without a target the video id goes to the share page; with one it is forwarded directly
        // to shareTo.
        if (TextUtils.isEmpty(shareTo)) {
            Bundle forAddMoreBundle = new Bundle();
            forAddMoreBundle.putStringArray("extra_video_uuid", new String[]{ mediaSource });
            DalvenoContainerActivity.presentFragment(getActivity(), ShareActivity.class, forAddMoreBundle);
            ActivityTransition.pageStart(getActivity());
        } else {
            MessageForwarder.forwardVideos(getActivity(), shareTo, new String[]{ mediaSource });
        }
        // Analytics are logged only when the extras set report to true and carry all three of
        // event, key and value.
        if (extraBundle != null && extraBundle.getBoolean("report", false)) {
            if (extraBundle.containsKey("event") && extraBundle.containsKey("key")
                    && extraBundle.containsKey("value")) {
                String event = extraBundle.getString("event");
                String key = extraBundle.getString("key");
                String value = extraBundle.getString("value");
                Analytics.logEventWithParam(AppContext.getContext(), event,key, value);
            }
        }
    }

    public static void launch(Activity activity, String mediaSource, int mediaType, Bundle extras) {
        Bundle bundle;
        // A given bundle is written into directly, so the caller's extras also receive the source,
        // type and present flags.
        if (extras == null) {
            bundle = new Bundle();
        } else {
            bundle = extras;
        }
        bundle.putString("extra.media_source", mediaSource);
        bundle.putInt("extra.media_type", mediaType);
        bundle.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, FullScreenVideoFragment.class, bundle, 1);
    }
}
