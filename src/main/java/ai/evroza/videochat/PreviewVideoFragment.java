/*
 * Shows a preview of a message's video, with a download flow before playback and an ExoPlayer
 * instance for playback. When the view is created, it asks the video manager off the main thread
 * for the clip's state and maps the result code to a VideoStatus. That status decides whether the
 * big play button, the download button and its spinner, or the error icon is visible, and download
 * callbacks later move it on to playable. Player work runs as numbered messages on a private
 * HandlerThread, so the init message must be queued before a play message can take effect, while
 * every view change is posted back to the main thread. The playing and playerReady flags are
 * shared by both threads and guarded by playerLock in the play, pause and stop paths, and
 * releasePlayer keeps the position for the next initPlayer.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.MessageEntry;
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
 * Acts as its own listener for player events, video size changes, download package callbacks,
 * clicks, long clicks and seek bar changes, so every handler below works on the fields of this one
 * instance.
 */
public class PreviewVideoFragment extends BaseContainerFragment implements Player.EventListener, SimpleExoPlayer.VideoListener, FilePackageCallback, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {
    private android.app.Activity hostActivity;
    /**
     * Read from "extra.media_source"; onCreate finishes the page when it is empty. The same string
     * is passed to media source creation, export and sharing.
     */
    private String mediaSource;
    public java.lang.String mediaUuid;
    /**
     * Zero means unknown; applyVideoSize ignores a zero dimension, so the texture view keeps its
     * layout until a real size arrives from the arguments or from onVideoSizeChanged.
     */
    private int mediaWidth = 0;
    private int mediaHeight = 0;
    /**
     * Chooses the media source in initPlayer: 1 uses the video manager, 2 to 5 the shared factory,
     * and -1 or any other value matches no case, so nothing is prepared. updateProgress treats
     * type 1 as fully buffered unless buffering is set.
     */
    private int mediaType = -1;
    private boolean autoPlay = false;
    private MessageEntry mediaEntry;
    private String shareTo = "";
    /**
     * Stays null until initPlayer first reads the player's volume; while it is null, tapping the
     * mute button only shows the controls.
     */
    private java.lang.Boolean muted = null;
    /**
     * True while the user drags the seek bar; updateProgress returns early so it does not
     * overwrite the dragged thumb or the position text.
     */
    private boolean seeking = false;
    /**
     * Handed back to the caller as the result intent in finish, and read by shareMedia for an
     * optional analytics event.
     */
    private android.os.Bundle extraArgs = null;
    private SimpleExoPlayer player;
    /**
     * Set on the player thread by the play, pause and stop messages and read on the main thread,
     * where it stops status callbacks from resetting the UI once playback has begun.
     */
    private boolean playing = false;
    /**
     * Set after the init message creates the player. The play message is ignored until it is true,
     * and pausePlayback or the release message clear it so a later init builds a fresh player.
     */
    private boolean playerReady = false;
    /**
     * Read from "extra.status_buffering". While true, share and save stay hidden and the loading
     * spinner may show; the clip reaching its end clears it and rewinds to the start.
     */
    private boolean buffering = false;
    private boolean readyFlag = false;
    private boolean pausedFlag = false;
    /**
     * Guards the check-and-set of playing and playerReady, because the play and pause messages run
     * on the player thread while stop() can call pausePlayback from the main thread.
     */
    private java.lang.Object playerLock = new java.lang.Object();
    /**
     * Runs player messages 760 to 764 one at a time in the order they were sent.
     */
    private android.os.HandlerThread playerThread;
    private android.os.Handler playerHandler;
    /**
     * Either 0 or 90, set by updateRotation from the screen orientation rather than from the
     * video.
     */
    private int rotation = 0;
    /**
     * Set in onTimelineChanged when the last timeline window is not dynamic; when true, initPlayer
     * seeks to the saved window and position and prepares without resetting them.
     */
    private boolean hasSavedPosition;
    private int savedWindowIndex;
    /**
     * Filled by releasePlayer. The sentinel -9223372036854775807 makes initPlayer seek to the
     * window's default position instead of to a time.
     */
    private long savedPosition;
    /**
     * Both callbacks are invoked on the player thread, inside playerLock.
     */
    public PreviewVideoFragment.PlaybackListener listener = null;

    private android.view.ViewGroup rootView;
    private android.view.TextureView textureView;
    private android.widget.ImageView bigPlayButton;
    private android.view.ViewGroup controlsBar;
    private android.view.ViewGroup touchArea;
    private android.view.ViewGroup overlay;
    private android.widget.ImageView backButton;
    private android.widget.ImageView shareButton;
    private android.widget.ImageView saveButton;
    private android.widget.ImageView playButton;
    private android.widget.TextView positionText;
    private android.widget.TextView durationText;
    private android.widget.SeekBar seekBar;
    private android.widget.ImageView muteButton;
    private CircularProgressView loadingView;
    /**
     * Assigned on a background thread in onCreateView; loadThumbnail only runs after that
     * assignment has been posted back to the main thread.
     */
    private MessageStore thumbnailCache;
    private android.widget.ImageView thumbnailView;

    private android.widget.ImageView downloadButton;
    private android.widget.ImageView downloadLoading;
    private android.widget.TextView statusText;
    /**
     * Lets setupPlayerOnce wire the controls a single time; onConfigurationChanged calls
     * setupPlayer directly and goes around this guard.
     */
    private boolean setupDone = false;


    /**
     * The bar is faded through setAlpha rather than hidden, so its visibility never changes; this
     * flag is the only record of whether it is faded out.
     */
    private boolean controlsHidden = false;
    /**
     * Keeps startSpinning from being called again while the spinner is already running.
     */
    private boolean loadingShown = false;
    /**
     * Null until the first setVideoStatus, so the first call always applies its view changes.
     */
    private VideoStatus videoStatus = null;

    /**
     * Reused by releasePlayer and onTimelineChanged to read window flags without allocating a new
     * window each time.
     */
    private Timeline.Window playerWindow;
    /**
     * formatTime clears this builder before each format, so the returned string holds only the
     * latest value.
     */
    private java.lang.StringBuilder formatBuilder;
    private java.util.Formatter formatter;

    /**
     * Fades the controls bar from full alpha to zero over 300 ms while the player is set to play.
     * When paused or with no player, it calls toggleControls(false) instead, which fades the bar
     * back in if it was hidden.
     */
    private final java.lang.Runnable hideControlsRunnable = new java.lang.Runnable() {
        @Override
        public void run() {
            boolean isPlaying = PreviewVideoFragment.this.player != null && PreviewVideoFragment.this.player.getPlayWhenReady();
            if ( isPlaying) {
                if (!PreviewVideoFragment.this.controlsHidden) {
                    // A custom Animation sets the view's alpha itself on every frame, so the final
                    // alpha of 0 remains after the animation ends instead of snapping back.
                    android.view.animation.Animation controlsAnim = new android.view.animation.Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
                            PreviewVideoFragment.this.controlsBar.setAlpha(1.0F - interpolatedTime);
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    controlsAnim.setDuration(300L);
                    PreviewVideoFragment.this.controlsBar.startAnimation(controlsAnim);
                    // Marked hidden when the fade starts, not when it ends, so a touch during the
                    // fade already brings the bar back.
                    PreviewVideoFragment.this.controlsHidden = true;
                }
            } else {
                // just toggle to show controls
                PreviewVideoFragment.this.toggleControls(false);
            }
        }
    };

    /**
     * updateProgress posts this on controlsBar and keeps rescheduling it while playback is active,
     * which makes the progress display tick.
     */
    private final java.lang.Runnable progressRunnable = new java.lang.Runnable() {
        @Override
        public void run() {
            PreviewVideoFragment.this.updateProgress();
        }
    };

    /**
     * Each value selects a fixed set of visibilities for the big play button, the download button,
     * its spinner and the status text in setVideoStatus.
     */
    enum VideoStatus {
        VideoStatusReadyToPlay,
        VideoStatusPlaying,
        VideoStatusReadyToDownload,
        VideoStatusDownloading,
        VideoStatusError;
    }

    /**
     * Arguments are read here, so fields are set before onCreate. A null bundle leaves every
     * default in place, and onCreate then finishes the page because the media source is still
     * null.
     */
    public PreviewVideoFragment(Bundle bundle) {
        super();

        readArguments(bundle);
    }

    public PreviewVideoFragment() {
        this((Bundle) null);
    }

    /**
     * Missing keys fall back to the defaults given here: an empty source and uuid, zero size, type
     * -1, no auto-play and an empty share target. "extra.status_buffering" defaults to false, and
     * "extra.extra" and the message entry to null.
     */
    private void readArguments(Bundle bundle) {
        if(bundle != null) {
            mediaSource = bundle.getString("extra.media_source", "");
            mediaUuid = bundle.getString("extra.media_uuid", "");
            mediaWidth = bundle.getInt("extra.media_width", 0);
            mediaHeight = bundle.getInt("extra.media_height", 0);
            autoPlay = bundle.getBoolean("action.auto_play", false);
            mediaType = bundle.getInt("extra.media_type", -1);
            shareTo = bundle.getString("extra.share_to", "");
            extraArgs = bundle.getBundle("extra.extra");
            buffering = bundle.getBoolean("extra.status_buffering");
            // The message entry is deserialized from the bundle; when it is absent,
            // syncVideoStatus returns at once and no status icons are set.
            MessageEntry mediaEntry = (MessageEntry) bundle.getSerializable("extra.message_entry");
            this.mediaEntry = mediaEntry;
        }
    }

    /**
     * Shows a cached thumbnail right away or, failing that, clears the image and decodes one on a
     * background thread. The decoded bitmap is applied only if the activity is still alive and the
     * view's tag still matches this entry's uuid.
     */
    private void loadThumbnail() {
        final MessageStore messageStore = thumbnailCache;
        final MessageEntry entry = mediaEntry;
        final Bitmap bitmap = messageStore.getCachedThumbnail(1, entry);
        
        if (entry != null) {
            // Tagging before the asynchronous decode lets the posted result check that the view
            // still belongs to this entry before it sets the bitmap.
            thumbnailView.setTag(entry.uuid);
        }
        
        if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
        } else {
            // Cleared so that an earlier bitmap is not shown while the decode runs.
            thumbnailView.setImageBitmap(null);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = messageStore.decodeThumbnail(1, entry);
                    if (bitmap != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Activity activityRef = getActivity();
                                if (activityRef != null && !activityRef.isFinishing()) {
                                    Object tag = thumbnailView.getTag();
                                    if (tag != null && tag instanceof String &&  ((String) tag).equals(entry.uuid)) {
                                        thumbnailView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                    } else if (entry != null) {
                        FileLogger.info("no thumbnail found for message: " + entry.uuid + ", video: " + entry.video.videoUUID);
                    }
                }
            });
        }
    }
    
    /**
     * Starts the dedicated player thread, whose handler forwards every message to
     * handlePlayerMessage; onDestroy quits its looper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerThread = new HandlerThread("yc_player");
        playerThread.start();
        playerHandler = new Handler(this.playerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                PreviewVideoFragment.this.handlePlayerMessage(msg);
            }
        };
        // Created here because releasePlayer and onTimelineChanged reuse this window object.
        this.playerWindow = new Timeline.Window();
        this.formatBuilder = new StringBuilder();
        // The formatter writes into formatBuilder using the default locale.
        this.formatter = new Formatter(PreviewVideoFragment.this.formatBuilder, Locale.getDefault());
        // finish when no media source was given
        if (TextUtils.isEmpty(mediaSource)) {
            finish();
        }
    }


    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        setTitleBarColor(ai.evroza.videochat.R.color.gx);
    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // After binding the views, it loads the chat manager off the main thread and posts
        // loadThumbnail back once it is set, then starts syncVideoStatus, which decides whether
        // the player controls are set up.
        FileLogger.info("ViewPagerTest on create uuid " + mediaUuid);
        this.rootView = (ViewGroup) inflater.inflate(ai.evroza.videochat.R.layout.q3, container, false);
        textureView = (TextureView) this.rootView.findViewById(ai.evroza.videochat.R.id.adr);
        this.textureView.requestFocus();
        this.bigPlayButton = (ImageView) this.rootView.findViewById(ai.evroza.videochat.R.id.ade);
        this.controlsBar = (ViewGroup) this.rootView.findViewById(ai.evroza.videochat.R.id.adi);
        this.touchArea = (ViewGroup) this.rootView.findViewById(ai.evroza.videochat.R.id.adq);
        this.overlay = (ViewGroup) this.rootView.findViewById(ai.evroza.videochat.R.id.adg);
        this.backButton = (ImageView) this.rootView.findViewById(ai.evroza.videochat.R.id.adh);
        this.shareButton = (ImageView) this.rootView.findViewById(ai.evroza.videochat.R.id.adm);
        this.saveButton = (ImageView) this.rootView.findViewById(ai.evroza.videochat.R.id.adk);
        this.playButton = (ImageView) this.rootView.findViewById(ai.evroza.videochat.R.id.adn);
        this.positionText = (TextView) this.rootView.findViewById(ai.evroza.videochat.R.id.adp);
        this.durationText = (TextView) this.rootView.findViewById(ai.evroza.videochat.R.id.ado);
        this.seekBar = (SeekBar) this.rootView.findViewById(ai.evroza.videochat.R.id.adl);
        this.muteButton = (ImageView) this.rootView.findViewById(ai.evroza.videochat.R.id.adj);
        this.loadingView = (CircularProgressView) this.rootView.findViewById(ai.evroza.videochat.R.id.m6);
        thumbnailView = (ImageView) this.rootView.findViewById(R.id.amh);

        downloadButton = (ImageView) this.rootView.findViewById(R.id.aei);
        downloadLoading = (ImageView) this.rootView.findViewById(R.id.aeh);
        statusText = (TextView) this.rootView.findViewById(R.id.aej);
        // Kept for string lookups, orientation checks, export and snackbars made later from
        // callbacks.
        hostActivity = this.getActivity();

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                thumbnailCache = UserDataManager.getChatManager();
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have gone away while the background lookup was running.
                        if (!isActivityAlive()) {
                            return;
                        }
                        loadThumbnail();
                    }
                });
            }
        });

        this.setClickListeners();
        syncVideoStatus();
        return rootView;
    }

    /**
     * The play, mute and big play buttons only get their listeners later in setupPlayer, so they
     * do nothing until the video is known to be playable.
     */
    private void setClickListeners() {
        this.backButton.setOnClickListener(PreviewVideoFragment.this);
        this.rootView.setOnClickListener(PreviewVideoFragment.this);
        this.rootView.setOnLongClickListener(PreviewVideoFragment.this);
        this.downloadButton.setOnClickListener(PreviewVideoFragment.this);
        this.shareButton.setOnClickListener(PreviewVideoFragment.this);
        this.saveButton.setOnClickListener(PreviewVideoFragment.this);
        // With no share target the share button shows a different icon; shareMedia then opens the
        // conversation picker instead of forwarding.
        if (TextUtils.isEmpty(this.shareTo)) {
            this.shareButton.setImageResource(ai.evroza.videochat.R.drawable.aoe);
        }
    }

    /**
     * Several callbacks can report the video as playable; this guard makes only the first of them
     * wire the controls.
     */
    private void setupPlayerOnce() {
        if (setupDone) {
            return;
        }
        setupPlayer();
        setupDone = true;
    }

    /**
     * Prepares the views for playback only: it wires the playback controls, sizes the texture view
     * and shows the overlay. The player itself is created later by the init message.
     */
    private void setupPlayer() {
        FileLogger.info("ViewPagerTest setup player uuid " + mediaUuid);
        this.seekBar.setOnSeekBarChangeListener(PreviewVideoFragment.this);
        // The bar runs from 0 to 1000, and toProgress and toPosition convert between that range
        // and milliseconds, so one step is a thousandth of the duration.
        this.seekBar.setMax(1000);
        playButton.setOnClickListener(PreviewVideoFragment.this);
        muteButton.setOnClickListener(PreviewVideoFragment.this);
        bigPlayButton.setOnClickListener(PreviewVideoFragment.this);

        // While buffering, share and save stay hidden until the clip ends or is fully buffered.
        if(buffering) {
            setVisibilityIfChanged(shareButton, View.GONE);
            setVisibilityIfChanged(saveButton, View.GONE);
        }

        // Uses the size from the arguments first; onVideoSizeChanged calls applyVideoSize again
        // with the decoded size.
        applyVideoSize(mediaWidth, mediaHeight, rotation);
        refreshTimeline();
        updateProgress();
        this.setupTouchListeners();
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Simulates a tap on the big play button when autoPlay is set, so it goes through the same
     * hardware-decode check and the same init and play messages as a real tap.
     */
    private void startIfAutoPlay() {
        if (!setupDone) {
            setupPlayerOnce();
        }
        if (!autoPlay) {
            return;
        }
        onClick(bigPlayButton);
    }

    /**
     * Setting the current status again does nothing. The download button's tag holds the drawable
     * id it shows, and onClick reads that tag to decide whether a tap starts a download, stops it
     * or reports a failure.
     */
    private void setVideoStatus(VideoStatus status) {
        if (videoStatus != null && status == videoStatus) {
            return;
        }

        switch (status) {
            case VideoStatusReadyToPlay:
                bigPlayButton.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                downloadLoading.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                downloadLoading.clearAnimation();
                break;
            case VideoStatusReadyToDownload:
                bigPlayButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadLoading.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                downloadLoading.clearAnimation();
                // The icon is reset only when it differs, which avoids reloading the same image.
                if (downloadButton.getTag() == null
                    || ((Integer)downloadButton.getTag()) != R.drawable.amq) {
                    downloadButton.setImageResource(R.drawable.amq);
                    downloadButton.setTag(R.drawable.amq);
                }
                // Reads the message entry's video; this case is reached from syncVideoStatus or
                // after a stopped download, and both of those paths use the entry.
                String duration = DateTimeUtils.formatDuration(mediaEntry.video.duration);
                String size = FileUtils.formatSize(mediaEntry.video.size);
                String text = duration + " - " + size;
                statusText.setText(text);
                break;
            case VideoStatusDownloading:
                bigPlayButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadLoading.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                // The spinner is restarted only when none is running, so repeated Downloading
                // updates do not restart its rotation.
                Animation animation = downloadLoading.getAnimation();
                if (animation == null || animation.hasEnded()) {
                    downloadLoading.clearAnimation();
                    startRotation(downloadLoading);
                }
                if (downloadButton.getTag() != null &&
                    ((Integer)downloadButton.getTag()) == R.drawable.aml) {
                    break;
                }
                downloadButton.setImageResource(R.drawable.aml);
                downloadButton.setTag(R.drawable.aml);
                break;

            case VideoStatusPlaying:
                // INVISIBLE rather than GONE keeps the big play button's space in the layout.
                bigPlayButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.GONE);
                downloadLoading.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                downloadLoading.clearAnimation();
                break;
            case VideoStatusError:
                bigPlayButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadLoading.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                downloadLoading.clearAnimation();

                if (downloadButton.getTag() != null &&
                    ((Integer)downloadButton.getTag()) == R.drawable.amm) {
                    break;
                }
                downloadButton.setImageResource(R.drawable.amm);
                downloadButton.setTag(R.drawable.amm);
                break;

            default:
                break;
        }
        videoStatus = status;
    }

    /**
     * Registers the video with the video manager on a background thread and maps the returned code
     * to a status on the main thread. Codes -6, -5, 3 and 4 make the video playable, show save and
     * share and start auto-play; 1 and 2 show the download states; -4, -2 and -1 show the error
     * icon; any other code except -3 shows the play button without auto-play.
     */
    private void syncVideoStatus() {
        FileLogger.info("ViewPagerTest syncVideoStatus uuid " + mediaUuid);
        final MessageEntry mediaEntry = this.mediaEntry;
        if (mediaEntry == null) {
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // This fragment is passed as the callback argument, together with the sender's ids
                // from the entry.
                final int code = UserDataManager.getVideoManager().registerVideo(mediaEntry.video.videoUUID,
                        mediaEntry.video.videoFID, PreviewVideoFragment.this, mediaEntry.senderHid, mediaEntry.senderId, false);
                FileLogger.info("ViewPagerTest syncVideoStatus code " + code);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        switch (code) {
                            case 1:
                                setVideoStatus(VideoStatus.VideoStatusReadyToDownload);
                                break;
                            case 2:
                                setVideoStatus(VideoStatus.VideoStatusDownloading);
                                break;
                            case -6:
                            case -5:
                            case 3:
                            case 4:
                                setVideoStatus(VideoStatus.VideoStatusReadyToPlay);
                                saveButton.setVisibility(View.VISIBLE);
                                shareButton.setVisibility(View.VISIBLE);
                                setupPlayerOnce();
                                startIfAutoPlay();
                                break;
                            case -4:
                            case -2:
                            case -1:
                                setVideoStatus(VideoStatus.VideoStatusError);
                                break;
                            case -3:
                                // keep the current status
                                break;
                            default:
                                setVideoStatus(VideoStatus.VideoStatusReadyToPlay);
                                setupPlayerOnce();
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPackageProgress(String guid, final FilePackageEntry fpe, int status, final long downloaded) {
        // Read on the calling thread so the posted runnable only captures the number.
        final long totalSize = fpe.size;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                String text = hostActivity.getString(R.string.apg, (int)((100L * downloaded) / totalSize));
                statusText.setText(text);
            }
        });
    }

    @Override
    public void onPackageUpdate(String guid, FilePackageEntry fpe, int status, long downloaded) {

    }

    /**
     * Whatever isSuccess and cancelled say, share and save become visible; unless playback is
     * already running, the play button is shown and auto-play is started.
     */
    @Override
    public void onPackageChanged(String file, FilePackageEntry fpe, boolean isSuccess, boolean cancelled) {
        FileLogger.info("Downloading onVideoFinished uuid " + file + " fpe " + fpe.toString()
                + " isSuccess " + isSuccess + " isCancelled " + cancelled);
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                shareButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                // Avoids resetting the status icons and starting auto-play again once playback is
                // under way.
                if (playing) {
                    return;
                }
                setVideoStatus(VideoStatus.VideoStatusReadyToPlay);
                setupPlayerOnce();
                startIfAutoPlay();
            }
        });
    }

    /**
     * Only statuses 3 and 4 are acted on, the same codes syncVideoStatus treats as playable; any
     * other status returns before anything is posted to the main thread.
     */
    @Override
    public void onPackageStatus(String guid, FilePackageEntry fpe, final int status, final int sdkReserve) {
        FileLogger.info("Downloading onPlayableStatusChanged uuid " + guid + " fpe " + fpe.toString()
                + " downloaded count " + sdkReserve + " new status " + status);
        if (status != 4 && status != 3) {
            return;
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (playing) {
                    return;
                }
                setVideoStatus(VideoStatus.VideoStatusReadyToPlay);
                setupPlayerOnce();
                startIfAutoPlay();
            }
        });
    }


    /**
     * The rotation covers 3579139 full turns over 3579139 × 600 ms with a linear interpolator, so
     * each turn takes 600 ms and the spin keeps going until clearAnimation is called.
     */
    private void startRotation(View view) {
        if (view != null) {
            view.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0, 3579139 * 360f, Animation
                .RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(2147483400L);
            view.startAnimation(rotateAnimation);
        }
    }

    /**
     * A zero width or height is ignored, which also keeps updateVideoLayout from dividing by zero.
     * The resize is posted to the texture view so that it runs on the main thread, and the
     * orientation it uses comes from the screen configuration through updateRotation.
     */
    private void applyVideoSize(final int width, final int height, final int rotationDegrees) {
        if (width == 0 || height == 0) {
            return;
        }
        this.mediaWidth = width;
        this.mediaHeight = height;
        this.textureView.post(new Runnable() {
            @Override
            public void run() {
                if (PreviewVideoFragment.this.isActivityGone()) {
                    return;
                }
                PreviewVideoFragment.this.updateRotation();
                // A landscape screen sets rotation to 90, so updateVideoLayout is passed false and
                // takes its landscape branch.
                boolean isRotated = PreviewVideoFragment.this.rotation == 90 || PreviewVideoFragment.this.rotation == 270;
                PreviewVideoFragment.this.updateVideoLayout(!isRotated);
            }
        });
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. Portrait example: a
     * 1080×1920 screen and a 1280×720 video give a media ratio of 1.78 against a screen ratio of
     * 0.5625, so the width is 1080 and the height is 1080 × 720 / 1280 = 607.
     */
    private void updateVideoLayout(boolean isPortrait) {
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();
        // Swaps the sides so that screenWidth is always the shorter one, whatever the current
        // orientation.
        if (screenWidth > screenHeight) {
          int temp = screenWidth;
          screenWidth = screenHeight;
          screenHeight = temp;
       }

        // The ratio is a float, while the integer products below are multiplied before they are
        // divided to keep precision.
        float mediaScale = (mediaWidth * 1.0f) / mediaHeight;
        int newWidth = 0;
        int newHeight = 0;
        if (isPortrait) {
            float screenScale = (screenWidth *1.0f) / screenHeight;
            if (mediaScale > screenScale) {
                newHeight = (screenWidth * mediaHeight) / mediaWidth;
                newWidth = screenWidth;
            } else {
                newWidth = (mediaWidth * screenHeight) / mediaHeight;
                newHeight = screenHeight;
            }
        } else {
            // In landscape the long side is horizontal. Example: with a 1920 by 1080 screen and a
            // 1280×720 video the ratios are equal, so the else branch gives width 1280 × 1080 /
            // 720 = 1920 and height 1080; a wider 2560×1080 video gives width 1920 and height 1080
            // × 1920 / 2560 = 810.
            float screenScale = (screenHeight *1.0f) / screenWidth;
            if (mediaScale > screenScale) {
                newHeight = (mediaHeight * screenHeight) / mediaWidth;
                newWidth = screenHeight;
            } else {
                newWidth = (mediaWidth * screenWidth) / mediaHeight;
                newHeight = screenWidth;
            }
        }
        // Setting the layout params again makes the texture view lay out at the new size.
        android.view.ViewGroup.LayoutParams params = this.textureView.getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        this.textureView.setLayoutParams(params);
    }

    private void updateRotation() {
        Configuration info = this.hostActivity.getResources().getConfiguration();
        // Landscape counts as 90, so updateVideoLayout
        // takes its landscape branch.
        if (info.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            this.rotation = 0;
        } else {
            this.rotation = 90;
        }

    }

    /**
     * Runs setupPlayer again from a posted runnable, which resizes the texture view for the new
     * orientation and sets the listeners again without going through the setupDone guard.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.rootView.post(new java.lang.Runnable() {
            @Override
            public void run() {
                PreviewVideoFragment.this.setupPlayer();
            }
        });
    }

    /**
     * Every touch-down on the touch area or the overlay shows the controls with animation.
     */
    private void setupTouchListeners() {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    PreviewVideoFragment.this.toggleControls(true);
                }

                // Returning true consumes every event, so the root view's click and long-click
                // handlers do not see touches that land on these areas.
                return true;
            }
        };
        this.touchArea.setOnTouchListener(touchListener);
        this.overlay.setOnTouchListener(touchListener);
    }

    /**
     * Never hides the bar: it fades the bar in when it is hidden and either withAnime is set or
     * the player is idle, ended or not set to play. It then refreshes the play icons and, while
     * the player is set to play, schedules the bar to hide after 3 seconds. It does nothing before
     * a player exists.
     */
    private void toggleControls(boolean withAnime) {
        if (this.player == null) {
            return;
        }
        int playbackState = this.player.getPlaybackState();
        boolean ended = playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !this.player.getPlayWhenReady();
        if ((withAnime || ended) && this.controlsHidden) {
            android.view.animation.Animation controlsAnim = new android.view.animation.Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
                    PreviewVideoFragment.this.controlsBar.setAlpha(0.3F + 0.7F * interpolatedTime);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            controlsAnim.setDuration(300L);
            this.controlsBar.startAnimation(controlsAnim);
            this.controlsHidden = false;
        }

        this.updateButtonIcons();
        boolean isPlaying = this.player != null && this.player.getPlayWhenReady();
        if (isPlaying) {
            this.scheduleHideControls();
        }

    }

    /**
     * Removing the pending runnable first keeps at most one hide scheduled, so each touch restarts
     * the 3-second countdown.
     */
    private void scheduleHideControls() {
        this.controlsBar.removeCallbacks(this.hideControlsRunnable);
        this.controlsBar.postDelayed(this.hideControlsRunnable, 3000L);
    }

    /**
     * Runs the hide on the next main-loop pass; while paused, that runnable shows the bar instead.
     */
    private void hideControlsNow() {
        this.controlsBar.removeCallbacks(this.hideControlsRunnable);
        this.controlsBar.post(this.hideControlsRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        FileLogger.info("Preview video on resume");
        boolean setupDone = this.setupDone;
    }

    /**
     * Releases the player first, then drops pending player messages and stops the player thread's
     * looper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // A throwable from any of these steps ends the sequence and is caught here.
        try {
            releasePlayer();
            playerHandler.removeCallbacksAndMessages(null);
            playerHandler.getLooper().quit();
            playerThread.interrupt();
            playerThread.stop();
        } catch (Throwable e) {
        }
    }

    /**
     * Leaving the screen stops playback through pausePlayback, which clears playerReady, so
     * playing again needs a new init message.
     */
    @Override
    public void onStop() {
        super.onStop();
        stop();
    }

    /**
     * When extra arguments were passed in, they go back to the caller as an OK result before the
     * page closes.
     */
    @Override
    public void finish() {
        FileLogger.info("PlayRelease finish");
        if (extraArgs != null) {
            Intent intent = new Intent();
            intent.putExtras(extraArgs);
            setResultWithIntent(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Runs on the player thread. 760 creates the player once, 761 starts playback when the player
     * is ready and not already playing, 762 stops through pausePlayback, 763 clears both flags
     * without touching the player, and 764 pauses without stopping. Any other value falls through
     * the switch without effect.
     */
    private void handlePlayerMessage(Message msg) {
        // player message
        if (isActivityGone()) {
            return;
        }
        switch (msg.what) {
            case 760:
                // init
                if (playerReady) {
                    return;
                }
                FileLogger.info("player init");
                // initPlayer itself queues a stop or play message, depending on calls and
                // autoPlay, so those run after this message has finished.
                initPlayer();
                // Read right after the player is built; a new player starts with playWhenReady
                // false, so this is normally false until a play message arrives.
                playing = player != null && player.getPlayWhenReady();
                playerReady = true;
                break;
            case 761:
                // play
                FileLogger.info("player start play");
                // The check and the update happen under the lock, so a stop made from the main
                // thread cannot interleave with them.
                synchronized (playerLock) {
                if (!playing && playerReady) {
                    playing = true;
                    player.setPlayWhenReady(playing);
                    ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (listener != null) {
                        listener.onPlaying();
                    }
                    break;
                } else {
                    return;
                }
                }
            case 762:
                // stop
                FileLogger.info("player release stop");
                pausePlayback();
                break;
            case 763:
                // release
                FileLogger.info("player release");
                // Only the flags are cleared; the player object stays and is released later by the
                // next initPlayer or by releasePlayer.
                playerReady = false;
                playing = false;
                break;
            case 764:
                // pause
                FileLogger.info("player pause");
                // Unlike stop, a pause keeps the player prepared and playerReady true, so a later
                // play message continues from the same position.
                synchronized (playerLock) {
                if (!playing || !playerReady || player == null) {
                    return;
                }
                playing = false;
                player.setPlayWhenReady(playing);
                ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
                if (listener != null) {
                    listener.onPaused();
                }
                }
                break;
        }
    }

    /**
     * Stops the player and clears playerReady, so the next init message builds a new player and
     * prepares the source again. It does nothing when playback is not running, so a paused player
     * stays prepared.
     */
    private void pausePlayback() {
        synchronized (playerLock) {
            if (!playing|| !playerReady || player == null) {
                return;
            }

            playing = false;
            player.setPlayWhenReady(playing);
            // stop() discards the prepared media, which is why playerReady is cleared below.
            player.stop();
            ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
            if (listener != null) {
                listener.onPaused();
            }
            playerReady = false;
        }
    }

    /**
     * Runs on the player thread. It builds a new player, attaches this fragment as listener and
     * the texture view as output, restores a saved position, prepares the source chosen by
     * mediaType and applies the mute state. It then queues a stop when a call is active, or a play
     * when autoPlay is set.
     */
    private void initPlayer() {
        if (playerReady) {
            return;
        }
        final android.app.Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AdaptiveTrackSelection.Factory builder = new AdaptiveTrackSelection.Factory(MediaSourceFactory2.sharedFactory);
        // A player left over from an earlier stop or release message is released before it is
        // replaced.
        if (player != null) {
            player.release();
        }
        player = ExoPlayerFactory.newSimpleInstance(activity, new DefaultTrackSelector(builder), new DefaultLoadControl());
        // View changes are posted to the main thread because this method runs on the player
        // thread.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                textureView.setVisibility(View.VISIBLE);
            }
        });
        this.player.addListener(this);
        this.player.setVideoListener(this);
        this.player.setVideoTextureView(this.textureView);

        // The saved position comes from releasePlayer; the sentinel value means the window's
        // default position rather than a time.
        if (hasSavedPosition) {
            if (savedPosition == -9223372036854775807L) {
                    player.seekToDefaultPosition(savedWindowIndex);
                } else {
                    player.seekTo(savedWindowIndex, savedPosition);
                }
        }

        // A type outside 1 to 5 leaves the source null, so the player is created but never
        // prepared.
        MediaSource mediaSource = null;
        switch (this.mediaType) {
            case 1:
                mediaSource = UserDataManager.getVideoManager().createMediaSource(this.mediaSource, (MediaSourceEventListener) null);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mediaSource = MediaSourceFactory2.createMediaSource(hostActivity, this.playerHandler, this.mediaSource);
                break;
        }

        if (mediaSource != null) {
            FileLogger.info("PreviewVideo init media source " + mediaSource.toString());
            // The reset flags are the inverse of hasSavedPosition: with a saved position, prepare
            // keeps the seek made above instead of resetting to the start.
            player.prepare(mediaSource, !hasSavedPosition, !hasSavedPosition);
        }

        // The first init takes the mute state from the player's volume; later inits keep the
        // user's choice.
        if (this.muted == null) {
            this.muted = this.player.getVolume() <= 0.0F;
        }

        if (this.muted) {
            this.player.setVolume(0.0F);
        } else {
            this.player.setVolume(1.0F);
        }

        String callingUuid = CallHelper.getActivePeer();
        int state = ((TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        // An active in-app call peer or any phone call state other than idle (0) blocks playback.
        boolean noRigntToPlay = !TextUtils.isEmpty(callingUuid) || state != 0;
        if (noRigntToPlay) {
            // This stop only has an effect if playing is already true, since pausePlayback returns
            // early otherwise.
            playerHandler.sendEmptyMessage(762);
        } else {
            if (this.autoPlay) {
                playerHandler.sendEmptyMessage(761);
            }
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (muted) {
                    muteButton.setImageResource(ai.evroza.videochat.R.drawable.asv);
                } else {
                    muteButton.setImageResource(ai.evroza.videochat.R.drawable.asw);
                }
                PreviewVideoFragment.this.toggleControls(false);
            }
        });

        ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Saves the window index and position before detaching and releasing the player, for
     * initPlayer to restore. The position stays at the sentinel unless the current window's d flag
     * is set.
     */
    private void releasePlayer() {
            // Runs on the main thread from onDestroy, and returns straight away when there is no
            // player.
            FileLogger.info("PlayTest call release");
            try {
                try {
                    if (player == null) {
                        return;
                    }
                    FileLogger.info("PlayTest do release");
                    // The current position is kept only when the window is seekable; otherwise the
                    // sentinel stays, and initPlayer later seeks to the window's default position.
                    savedWindowIndex = player.getCurrentWindowIndex();
                    savedPosition = -9223372036854775807L;
                    Timeline timeline = player.getCurrentTimeline();
                    if (timeline != null && timeline.getWindow(savedWindowIndex, this.playerWindow).isSeekable) {
                        savedPosition = player.getCurrentPosition();
                    }
                    player.setPlayWhenReady(false);
                    player.removeListener(this);
                    player.setVideoListener(null);
                } catch (Throwable e) {
                    if (DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Release Player error", e);
                    }
                    savedWindowIndex = 0;
                    savedPosition = 0;
                    return;
                }

                // Each teardown step has its own catch, so a failure in one does not skip the
                // next.
                try {
                    player.setVideoSurfaceView(null);
                } catch (Throwable e) {
                }

                try {
                    player.setVideoSurface(null);
                } catch (Throwable e) {
                }

                // The finally block around all of this abandons audio focus on every path,
                // including the early return when there is no player.
                try {
                    player.release();
                } catch (Throwable e) {
                }
            } finally {
                ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
            }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    /**
     * Posted to the main thread. When playback ends, a buffering session shows share and save,
     * clears buffering and rewinds to 0; otherwise the icons are refreshed and the progress is
     * reset 300 ms later. In both cases the stop message follows, so the next play needs a new
     * init. Other states refresh the controls and the progress.
     */
    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (playbackState == Player.STATE_ENDED) {
                    if (buffering) {
                        setVisibilityIfChanged(shareButton, View.VISIBLE);
                        setVisibilityIfChanged(saveButton, View.VISIBLE);
                        buffering = false;
                        if (player != null) {
                            player.seekTo(0L);
                        }
                    } else {
                        updateButtonIcons();
                        controlsBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetProgress();
                            }
                        }, 300L);
                    }
                    // The stop goes through pausePlayback, which only acts while playing is still
                    // true.
                    playerHandler.sendEmptyMessage(762);
                } else {
                    if (playbackState == Player.STATE_READY && playWhenReady) {
                        scheduleHideControls();
                    }
                    toggleControls(false);
                    updateProgress();
                }
                // The spinner shows only for a buffering session that wants to play and is in the
                // BUFFERING state; any other combination hides it.
                setLoading(buffering && playWhenReady && playbackState == Player.STATE_BUFFERING);
            }
        });
    }

    /**
     * Hides the video surface and resets the position text and the seek bar; the duration text is
     * left as it is.
     */
    private void resetProgress() {
        textureView.setVisibility(View.INVISIBLE);
        positionText.setText("00:00");
        seekBar.setProgress(0);
    }

    /**
     * Shows and spins the loading view, or hides and stops it, while loadingShown prevents a
     * second startSpinning call.
     */
    private void setLoading(boolean state) {
        if (state) {
            setVisibilityIfChanged(loadingView, View.VISIBLE);
            if (!loadingShown) {
                loadingView.startSpinning();
            }
            loadingShown = true;
        } else {
            setVisibilityIfChanged(loadingView, View.GONE);
            loadingView.stopSpinning();
            loadingShown = false;
        }
    }

    /**
     * Null views are ignored, and an unchanged visibility is not set again.
     */
    private void setVisibilityIfChanged(final View view, final int visibility) {
        if (view == null || view.getVisibility() == visibility) {
            return;
        }
        view.setVisibility(visibility);
    }

    /**
     * A position is worth restoring only when the last window is not dynamic; an empty or null
     * timeline clears the flag.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        hasSavedPosition = false;
        if (timeline != null && timeline.getWindowCount() > 0) {
            hasSavedPosition = !timeline.getWindow(timeline.getWindowCount() - 1, this.playerWindow).isDynamic;
        }

        // The view refresh is posted to the main thread because player callbacks arrive on the
        // thread the player was created on.
        controlsBar.post(new Runnable() {
            @Override
            public void run() {
                refreshTimeline();
                updateProgress();
            }
        });
    }

    @Override
    public void onPositionDiscontinuity() {
        controlsBar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshTimeline();
                    updateProgress();
                } catch (Throwable t) {
                    // If the refresh throws, the release message clears playerReady and playing so
                    // that the next init rebuilds the player.
                    playerHandler.sendEmptyMessage(763);
                }
            }
        });
    }
    private void refreshTimeline() {}

    /**
     * Applies the decoded size on the main thread, replacing the size taken from the arguments.
     */
    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                applyVideoSize(width, height, unappliedRotationDegrees);
            }
        });
    }

    /**
     * Only user drags update the position text; setProgress calls from updateProgress are ignored.
     * Example: progress 250 on a 60,000 ms clip gives 60,000 × 250 / 1000 = 15,000 ms, shown as
     * 00:15.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
        controlsBar.post(new Runnable() {
            @Override
            public void run() {
                if (fromUser) {
                    long newPosition = PreviewVideoFragment.this.toPosition(progress);
                    PreviewVideoFragment.this.positionText.setText(formatTime(newPosition));
                }
            }
        });
    }

    /**
     * Setting seeking stops updateProgress from moving the thumb while the user is dragging it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlsBar.post(new Runnable() {
            @Override
            public void run() {
                seeking = true;
                toggleControls(true);
            }
        });
    }

    /**
     * Clears seeking and seeks to the dropped position; the posted runnable reads the progress
     * only when it runs.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        controlsBar.post(new Runnable() {
            @Override
            public void run() {
                seeking = false;
                if (player != null) {
                    player.seekTo(toPosition(seekBar.getProgress()));
                }
                toggleControls(true);
            }
        });
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Dispatches on the tapped view. Play requests first send the init message, which returns at
     * once if the player is already ready, so the init is always ahead of the play message that
     * requestPlay queues later.
     */
    @Override
    public void onClick(View v) {
        if (v == bigPlayButton) {
            // When hardware decoding is not allowed, a snackbar is shown and nothing is sent to
            // the player thread.
            if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                SnackbarUtils.showSnackbar(getActivity(), R.string.a_n, 0);
                return;
            }
            playerHandler.sendEmptyMessage(760);
            requestPlay(true);
        } else if(v == this.rootView) {
            // Tapping the root toggles the bar: a hidden bar fades in, and a visible one starts
            // hiding now.
            if(this.controlsHidden) {
                this.toggleControls(true);
            } else {
                this.hideControlsNow();
            }
        } else if(v == this.backButton) {
            finish();
        } else if (v == saveButton) {
            // A true result returns without exporting; for request code 4,
            // onRequestPermissionsResult starts the export once permission is granted.
            if (PermissionChecker3.requestWriteExternalStorage(getActivity(), PreviewVideoFragment.this, 4, true)) {
                return;
            } else {
                downloadMedia();
            }
        } else  if(v == shareButton) {
            shareMedia();
        } else if (v == playButton) {
            if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                SnackbarUtils.showSnackbar(getActivity(), R.string.a_n, 0);
                return;
            }
            playerHandler.sendEmptyMessage(760);
            if (this.player != null) {
                // getPlayWhenReady is read on the main thread to choose between pause and play;
                // the actual change happens later on the player thread.
                if (player.getPlayWhenReady()) {
                    this.playerHandler.sendEmptyMessage(764);
                } else {
                    this.requestPlay(true);
                }
            }
            this.toggleControls(true);
        } else if(v == this.muteButton) {
            // Mute cannot be toggled until the first initPlayer has set muted.
            if (this.muted != null) {
                this.muted = !this.muted;
                if (this.muted) {
                    this.muteButton.setImageResource(ai.evroza.videochat.R.drawable.asv);
                    if (this.player != null) {
                        this.player.setVolume(0.0F);
                    }
                } else {
                    this.muteButton.setImageResource(ai.evroza.videochat.R.drawable.asw);
                    if (this.player != null) {
                        this.player.setVolume(1.0F);
                    }
                }
            }

            this.toggleControls(true);
        } else if (v == downloadButton) {
            // The tag is the drawable id set by setVideoStatus; with no tag, no download state has
            // been shown yet.
            if (downloadButton.getTag() == null) {
                return;
            }
            int tag = (Integer) downloadButton.getTag();

            // Starts a download: code 2 shows the downloading state, -1 and -2 show the error
            // icon, 4 makes the video playable without auto-play, and any other code leaves the
            // status unchanged.
            if (tag == R.drawable.amq) {
                if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                    if (hostActivity != null && !isActivityGone()) {
                        SnackbarUtils.showSnackbar(hostActivity, R.string.a_n, 0);
                    }
                    return;
                }
                FileLogger.info("Start to download");
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        final int code = UserDataManager.getVideoManager().downloadVideo(mediaEntry.video.videoUUID, mediaEntry.video.videoFID,
                                PreviewVideoFragment.this, mediaEntry.senderHid, mediaEntry.senderId);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                switch (code) {
                                    case 2:
                                        setVideoStatus(VideoStatus.VideoStatusDownloading);
                                        break;
                                    case -2:
                                    case -1:
                                        setVideoStatus(VideoStatus.VideoStatusError);
                                        break;
                                    case 4:
                                        setVideoStatus(VideoStatus.VideoStatusReadyToPlay);
                                        setupPlayerOnce();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });
            } else if (tag == R.drawable.aml) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        final int code =  UserDataManager.getVideoManager().stopDownload(mediaEntry.video.videoUUID, mediaEntry.video.videoFID, PreviewVideoFragment.this);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                if (code != 4) {
                                    setVideoStatus(VideoStatus.VideoStatusReadyToDownload);
                                } else {
                                    setVideoStatus(VideoStatus.VideoStatusReadyToPlay);
                                }
                            }
                        });
                    }
                });
            } else if (tag == R.drawable.amm) {
                // The error icon only shows a message; it does not try the download again.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        SnackbarUtils.showSnackbar(activity, R.string.aa3, 0);
                    }
                });
            }
        }
    }

    /**
     * Returning true marks the long press as handled, so the root view's click handler does not
     * also fire when the finger lifts.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 4:
                // Only a granted first result for request code 4 starts the export; any other
                // request code does nothing here.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadMedia();
                }
            default:
        }
    }

    /**
     * Exports the source file through the video manager on a background thread; nothing happens
     * when the host activity is gone or the manager is null.
     */
    private void downloadMedia() {
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                VideoManager vm = UserDataManager.getVideoManager();
                if(vm != null) {
                    vm.exportVideoToFile(PreviewVideoFragment.this.hostActivity, mediaSource);
                }
            }
        });
    }

    /**
     * Runs pausePlayback directly on the calling thread rather than through the player handler;
     * playerLock inside it guards the shared flags.
     */
    public void stop() {
        pausePlayback();
    }

    /**
     * On an IO thread it checks for an active in-app call peer, then the phone call state, and
     * queues the play message only when neither is active. isClick decides whether a blocked
     * request shows a snackbar.
     */
    private void requestPlay(final boolean isClick) {
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(CallHelper.getActivePeer())) {
                    if (isClick) {
                        SnackbarUtils.showSnackbar(rootView, R.string.a_m,
                                0);
                    }
                } else {
                    int state = ((TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
                    if (state != 0) {
                        if (isClick) {
                            SnackbarUtils.showSnackbar(rootView, R.string.a_m, -1);
                        }
                    } else {
                        playerHandler.sendEmptyMessage(761);
                    }
                }
            }
        });
    }


    /**
     * Follows the player's playWhenReady rather than the playing field, and shows the big play
     * button whenever the player is not set to play.
     */
    private void updateButtonIcons() {
        boolean playing = this.player != null && this.player.getPlayWhenReady();
        if (playing) {
            bigPlayButton.setVisibility(View.GONE);
            this.playButton.setImageResource(ai.evroza.videochat.R.drawable.amr);
        } else {
            this.playButton.setImageResource(ai.evroza.videochat.R.drawable.ams);
            bigPlayButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Refreshes the time labels and the seek bar, then schedules the next tick. For media type 1
     * without buffering the secondary progress is full; otherwise it follows the buffered
     * position, and reaching 1000 while buffering reveals the share button.
     */
    private void updateProgress() {
        if (isActivityGone() || seeking) {
            return;
        }
        // With no player both values are 0, and formatTime shows 00:00.
        long duration = player == null ? 0L : player.getDuration();
        long position = player == null ? 0L : player.getCurrentPosition();
        durationText.setText(formatTime(duration));
        positionText.setText(formatTime(position));
        seekBar.setProgress(toProgress(position));
        long bufferedPosition = player == null ? 0L : player.getBufferedPosition();
        if (mediaType == 1 && !buffering) {
            seekBar.setSecondaryProgress(1000);
        } else {
            int secondPos = toProgress(bufferedPosition);
            if (buffering && secondPos == 1000) {
                setVisibilityIfChanged(shareButton, View.VISIBLE);
            }
            seekBar.setSecondaryProgress(secondPos);
        }

        // Any pending tick is removed first, so repeated calls never leave several timers running.
        controlsBar.removeCallbacks(progressRunnable);
        int playbackState = this.player == null ? Player.STATE_IDLE : this.player.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playing) {
            long delayMs;
            // While the player is playing, the next tick lands on the next 200 ms boundary of the
            // position. Example: at 1,130 ms the delay is 200 − 130 = 70 ms; at 1,170 ms it would
            // be 30, which is under 40, so 230 ms is used instead.
            if (this.player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                delayMs = 200L - (position % 200L);
                if (delayMs < 40) {
                    delayMs += 200L;
                }
            } else {
                // Buffering, or a player that is not set to play while the playing flag is true,
                // polls every 200 ms.
                delayMs = 200L;
            }
            controlsBar.postDelayed(progressRunnable, delayMs);
        }
    }

    /**
     * Rounds to the nearest second and shows mm:ss, adding an hours field from one hour on.
     * Examples: 65,499 ms becomes 65 s and 01:05; 3,723,600 ms becomes 3,724 s and 1:02:04. The
     * unset sentinel is shown as 00:00.
     */
    private String formatTime(long timeMs) {
        if (timeMs == -9223372036854775807L) {
            timeMs = 0L;
        }

        long totalSeconds = (timeMs + 500L) / 1000L;
        long seconds = totalSeconds%60;
        long minutes = (totalSeconds/60)%60;
        long hours = totalSeconds/3600;
        this.formatBuilder.setLength(0);
        return hours > 0L ? this.formatter.format("%d:%02d:%02d", new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)}).toString() : this.formatter.format("%02d:%02d", new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)}).toString();
    }

    /**
     * Maps milliseconds onto 0 to 1000 of the duration; an unknown or zero duration gives 0.
     * Example: 15,000 ms of a 60,000 ms clip gives 15,000 × 1000 / 60,000 = 250.
     */
    private int toProgress(long timeMs) {
        long duration = player == null ? -9223372036854775807L : player.getDuration();
        return duration != -9223372036854775807L && duration != 0L ? (int) (timeMs * 1000L / duration) : 0;
    }

    /**
     * The inverse of toProgress; an unknown duration gives 0. Example: progress 500 of a 60,000 ms
     * clip gives 30,000 ms.
     */
    private long toPosition(int progress) {
        long duration = player == null ? -9223372036854775807L : player.getDuration();
        return duration == -9223372036854775807L ? 0L : (duration * (long) progress) / 1000L;
    }


    @Override
    public String getPageName() {
        return "previewVideo";
    }

    /**
     * Without a share target it opens the conversation picker with the source; with one, it
     * forwards the video straight to that target. Afterwards, if extraArgs sets "report" and holds
     * event, key and value, those are logged as one analytics event.
     */
    private void shareMedia() {
        if (TextUtils.isEmpty(shareTo)) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("extra_video_uuid", new String[]{mediaSource});
            DalvenoContainerActivity.presentFragment(getActivity(), ConversationShareFragment.class, bundle);
            PageAnimation.pageStart(getActivity());
        } else {
            MessageForwarder.forwardVideos(getActivity(), shareTo, new String[]{mediaSource});
        }
        if (extraArgs != null && extraArgs.getBoolean("report", false)
            && extraArgs.containsKey("event") && extraArgs.containsKey("key") && extraArgs.containsKey("value")) {
            String event = extraArgs.getString("event");
            String key = extraArgs.getString("key");
            String value = extraArgs.getString("value");
            Analytics.logEventWithParam(AppContext.getContext(), event, key, value);
        }
    }

    @Override
    protected int getPresentType() {
        return 4;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }


    public static interface PlaybackListener {
        void onPlaying();
        void onPaused();
    }
}
