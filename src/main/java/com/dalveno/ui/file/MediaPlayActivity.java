/*
 * A full-screen activity that plays one message's media file in an ExoPlayer view, launched
 * through start with the file path, media type and message uuid as intent extras. onCreate reads
 * those extras, wires the view's close, full-screen, save and share buttons, and then builds a
 * paused player for the path with an event listener attached. onPause remembers where a playing
 * player stopped and onResume continues from there; onDestroy releases the player and the task
 * queue. Back and close first turn a landscape screen to portrait and finish only from portrait.
 * For audio, the listener fills the hidden artwork with a square placeholder image.
 */
package com.dalveno.ui.file;

import ai.evroza.videochat.AutoRotateListener;
import ai.evroza.videochat.TaskCallback;
import ai.evroza.videochat.BaseMessageCell;
import com.google.android.exoplayer2.Player;
import ai.evroza.videochat.Logger;
import com.google.android.exoplayer2.SimpleExoPlayer;
import ai.evroza.videochat.MimeUtil;
import com.google.android.exoplayer2.ExoPlaybackException;
import ai.evroza.videochat.R;
import ai.evroza.videochat.SupportActivity;
import ai.evroza.videochat.TaskQueue;
import com.google.android.exoplayer2.Timeline;
import ai.evroza.videochat.ToastUtil;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.dalveno.library.entry.MessageEntry;

public class MediaPlayActivity extends SupportActivity implements View.OnClickListener {
    private OverrideSimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Position in milliseconds, saved by onPause and clamped to at least 0; onResume seeks back to
     * it.
     */
    private long resumePosition;
    private int resumeWindow;
    private ProgressBar progressBar;
    private String filePath;
    private String mediaType;
    private AutoRotateListener orientationListener;
    private Resources resources;
    private ImageView shareButton;
    private ImageView saveButton;
    /**
     * The queue through which shareMedia runs its callback; it is released in onDestroy.
     */
    private TaskQueue storagePermissionHelper;
    private String messageUuid;
    /**
     * Set only when onPause actually stopped a playing player, so onResume never starts a player
     * that was paused before leaving.
     */
    private boolean resumePlayback;

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before the setContentView call below, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        storagePermissionHelper = new TaskQueue(this);

        Intent data = getIntent();
        if (null != data) {
            // These keys match the ones that start writes.
            filePath = data.getStringExtra("yc.msg.file.path");
            mediaType = data.getStringExtra("yc.msg.file.type");
            messageUuid = data.getStringExtra("extra.message.uuid");
        }

        if (null == filePath) {
            finish();
        }

        setContentView(R.layout.ed);

        playerView = (OverrideSimpleExoPlayerView) findViewById(R.id.aiq);

        orientationListener = new AutoRotateListener(this);

        // Automatic rotation is enabled only when the device can detect orientation; onResume
        // enables it again and onPause disables it.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }

        ImageView closeBtn = playerView.getCloseBtn();
        if (null != closeBtn) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBack();
                }
            });
        }

        ImageView fullScreenBtn = playerView.getFullScreenBtn();
        if (null != fullScreenBtn) {
            fullScreenBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between sensor landscape and sensor portrait based on the current
                    // configuration; any other orientation leaves it unchanged.
                    if (null == resources) {
                        resources = getResources();
                    }

                    if (null != resources) {
                        Configuration config = resources.getConfiguration();
                        if (null != config) {
                            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            }
                        }
                    }
                }
            });
        }

        progressBar = (ProgressBar) findViewById(R.id.ae9);

        saveButton = playerView.getSaveBtn();
        saveButton.setOnClickListener(this);

        shareButton = playerView.getShareBtn();
        shareButton.setOnClickListener(this);

        initPlayer();
    }

    private void initPlayer() {
        player = MimeUtil.getInstance().createPlayer(filePath);
        playerView.setPlayer(player);

        startPlayback();
    }

    private void startPlayback() {
        player.addListener(playerListener);
        // The player starts with play-when-ready off, so the media stays paused after it loads.
        setPlaying(false);
    }

    private void setPlaying(boolean playing) {
        player.setPlayWhenReady(playing);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != orientationListener && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        if (null != player) {
            // Only a player that onPause stopped while it was playing is resumed, at the position
            // onPause saved then.
            if (resumePlayback) {
                resumePlayback = false;
                player.setPlayWhenReady(true);
                player.seekTo(resumePosition);
            }
        }
    }

    @Override
    public void onPause() {
        if (null != orientationListener) {
            orientationListener.disable();
        }

        // Only a player that is playing is recorded; the window index and position are captured
        // before it is paused.
        if (null != player && player.isPlaying()) {
            resumeWindow = player.getCurrentWindowIndex();
            resumePosition = Math.max(0, player.getCurrentPosition());
            resumePlayback = true;
            player.setPlayWhenReady(false);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (null != player) {
            player.release();
            player.stop();
            player = null;
        }
        if (null != storagePermissionHelper) {
            storagePermissionHelper.release();
        }
        super.onDestroy();
    }

    /**
     * From landscape, the first back press only rotates the screen to portrait; from portrait or
     * any other orientation, or when no configuration is available, the activity finishes.
     */
    private void handleBack() {
        if (null == resources) {
            resources = getResources();
        }

        if (null != resources) {
            Configuration config = resources.getConfiguration();
            if (null != config) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    finish();
                }

                return;
            }
        }

        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == saveButton) {
            // Save copies nothing here; it shows a snackbar with a string resource followed by the
            // file path.
            String msg = getResources().getString(R.string.a0c) + filePath;
            ToastUtil.showSnackbar(this, msg, -1);
        } else if(view == shareButton) {
            shareMedia();
        }
    }

    private void shareMedia() {
        storagePermissionHelper.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                // Opens the message by its uuid through the message cell helper, run by the task
                // queue.
                BaseMessageCell.openMessageById(MediaPlayActivity.this, messageUuid, null);
            }
        });
    }

    /**
     * The caller's entry supplies the file path and uuid, and mediaType decides later whether the
     * audio artwork is shown.
     */
    public static void start(Activity context, String mediaType, MessageEntry entry) {
        Intent intent = new Intent(context, MediaPlayActivity.class);
        intent.putExtra("yc.msg.file.path", entry.fileMeta.path);
        intent.putExtra("yc.msg.file.type", mediaType);
        intent.putExtra("extra.message.uuid", entry.uuid);
        context.startActivity(intent);
    }

    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            ImageView artworkView = playerView.getArtworkView();
            // This runs only for audio and only once, because after the artwork becomes visible
            // the INVISIBLE check fails on later track changes.
            if (null != artworkView && !TextUtils.isEmpty(mediaType)
                    && mediaType.equals("audio") && artworkView.getVisibility() == View.INVISIBLE) {

                int w = artworkView.getWidth();
                int h = artworkView.getHeight();
                // The shorter side of the artwork; for example, 1080 by 720 gives 720, so the
                // image becomes a 720 by 720 square inside a frame forced to a 1:1 ratio.
                int shortEdge = w >= h ? h : w;

                AspectRatioFrameLayout contentFrame = playerView.getContentFrame();
                if (null != contentFrame) {
                    contentFrame.setAspectRatio(1.0f);
                }
                artworkView.setBackgroundResource(android.R.color.background_dark);
                artworkView.setImageResource(R.drawable.aba);
                ViewGroup.LayoutParams layoutParams = artworkView.getLayoutParams();
                layoutParams.width = shortEdge;
                layoutParams.height = shortEdge;
                artworkView.setLayoutParams(layoutParams);
                artworkView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case 2: { // buffering
                    // The spinner shows while buffering and hides again when the player reports
                    // ready.
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                }
                case 4: { // ended
                    // At the end the player is paused and rewound, so the next play starts from
                    // the beginning.
                    setPlaying(false);
                    player.seekTo(0);
                    break;
                }
                case 3: { // ready
                    progressBar.setVisibility(View.GONE);
                    setProgress(0);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Errors are only logged and nothing is shown to the user.
            Logger.info("Rowan ExoPlayer onPlaybackError: "+error.getMessage());
        }

        @Override
        public void onSeekProcessed() {
        }
    };
}
