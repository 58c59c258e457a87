/*
 * Plays one video in a fragment using ExoPlayer, which renders into a TextureView under an overlay
 * of back, share, play/pause and mute buttons and a seek bar; the overlay fades to partial opacity
 * while playing. Player work runs on a dedicated HandlerThread, driven by integer messages: 760
 * opens, 761 starts, 762 stops and releases, 763 releases while saving the position, and 764
 * pauses. Player and view callbacks post their UI work back to the main thread. The flags playing
 * and prepared are shared between those threads and gate which messages take effect. An album mode
 * shows a frame taken from a local file; a message mode shows a stored message's thumbnail and
 * duration.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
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
import java.io.File;
import java.util.Formatter;
import java.util.Locale;

/**
 * The fragment is its own player event listener, video size listener, click, long-click and seek
 * bar listener, so each callback below compares the view or state it gets with the fields to
 * decide what to do.
 */
public class VideoPlayFragment extends BaseContainerFragment implements Player.EventListener, SimpleExoPlayer.VideoListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {
    private TextureView textureView;
    private ImageView thumbnailView;
    private ImageView playButton;
    private ViewGroup controlsContainer;
    private ViewGroup topBar;
    private ViewGroup bottomBar;
    private ImageView backButton;
    private ImageView shareButton;
    private ImageView playPauseButton;
    private TextView currentTimeText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView muteButton;
    private CircularProgressView loadingView;
    private StringBuilder formatBuilder;
    private Formatter timeFormatter;
    /**
     * Stays -1 unless the arguments supply it; openMedia builds a source for 1 and for 2 to 5, and
     * any other value leaves the player without a prepared source.
     */
    private int mediaType = -1;
    private String mediaSource;
    private String mediaUuid;
    private int mediaWidth;
    private int mediaHeight;
    private boolean autoPlay = false;
    private boolean prepared = false;
    private boolean playing = false;
    /**
     * Null means not yet decided; the first openMedia sets it from the player's volume and later
     * reopens keep it, and the mute button only toggles once it is non-null.
     */
    private Boolean muted = null;
    private ViewGroup rootView;
    private SimpleExoPlayer player;
    private BitmapCache bitmapCache;
    /**
     * True after the hide animation has dimmed the overlay to 0.3 alpha; the controls are only
     * faded, never removed, so they still receive touches.
     */
    private boolean controlsHidden = false;
    /**
     * Scratch window reused for timeline lookups in releasePlayer and onTimelineChanged, so no
     * window object is allocated per call.
     */
    private Timeline.Window playerWindow;
    private HandlerThread playerThread;
    private Handler playerHandler;
    private String shareTo = "";
    /**
     * True while the user drags the seek bar; updateProgress returns early so the periodic refresh
     * doesn't move the thumb out from under the finger.
     */
    private boolean seeking = false;
    private Bundle extraBundle = null;
    /**
     * Set for a preview that is still downloading: share stays hidden until the buffered fraction
     * reaches the end or playback ends, and the loading spinner only appears while this is true.
     */
    private boolean buffering = false;
    /**
     * Set by onTimelineChanged; openMedia uses these three fields to seek before preparing, and
     * releasePlayer fills the index and position.
     */
    private boolean hasSavedPosition;
    private long savedPosition;
    private int savedWindowIndex;
    private boolean extraFlag1 = false;
    private boolean extraFlag2 = false;
    public enum ExtraUsage {
        ExtraOfUsedForAlbum,
        ExtraOfUsedForMsgFlow
    }
    /**
     * Public and read in onCreateView and onStart, so it has to be assigned before the view is
     * created.
     */
    public ExtraUsage usage = ExtraUsage.ExtraOfUsedForMsgFlow;
    public interface PlayStateListener {
        void onPlayStop();
        void onPlayStart();
    }
    /**
     * Called from handleMessage2, which runs on the player thread, so implementations get
     * onPlayStart and onPlayStop off the main thread.
     */
    public PlayStateListener listener = null;
    private WorkerPool taskRunner = null;
    /**
     * Posted 3 seconds after playback or a touch. If nothing is playing it calls
     * showControls(false), which brings a dimmed overlay back. Otherwise it fades alpha from 1.0
     * to 0.3 over 300 ms; halfway, (1 - 0.5) * 0.7 + 0.3 gives 0.65.
     */
    private final Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
            if (((player != null && player.isPlaying()) ? true : false) != true) {
                showControls(false);
                return;
            }

            if (controlsHidden) return;
            Animation anim = new Animation(){
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    controlsContainer.setAlpha((1 - interpolatedTime) * 0.7f + 0.3f);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }

            };
            anim.setDuration(300);
            controlsContainer.startAnimation(anim);
            controlsHidden = true;
        }

    };
    /**
     * The album frame job; it is flagged stopped and removed from the pool both when the fragment
     * is hidden and when it is destroyed.
     */
    private StoppableRunnable currentTask = null;
    /**
     * Keeps loadingView.start() from being called again while the spinner is already showing.
     */
    private boolean loadingShown = false;
    /**
     * updateProgress reposts this itself while playback is active, so one post keeps the time text
     * and seek bar moving.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            updateProgress();
        }

    };

    /**
     * Arguments are read here, before onCreate, because onCreate checks the media source to decide
     * whether to leave the page at once.
     */
    public VideoPlayFragment(Bundle args, WorkerPool taskRunner) {
        readArguments(args);
        this.taskRunner = taskRunner;
    }

    /**
     * A null bundle keeps every default, including a null media source, and TextUtils.isEmpty
     * treats that as empty in onCreate.
     */
    private void readArguments(Bundle args) {
        if (args == null) return;

        mediaSource = args.getString("extra.media_source", "");
        mediaUuid = args.getString("extra.media_uuid", "");
        mediaWidth = args.getInt("extra.media_width", 0);
        mediaHeight = args.getInt("extra.media_height", 0);
        autoPlay = args.getBoolean("action.auto_play", false);
        mediaType = args.getInt("extra.media_type", -1);
        shareTo = args.getString("extra.share_to", "");
        extraBundle = args.getBundle("extra.extra");
        buffering = args.getBoolean("extra.status_buffering");
    }

    /**
     * A cached bitmap is shown at once; otherwise the view is cleared and the pool decodes it. The
     * message uuid is stored as the view's tag so a late result is applied only if the tag still
     * matches. The stored message must exist, because its uuid is read without a null check.
     */
    private void loadThumbnail() {
        final MessageStore store = ServiceLocator.getChatManager();
        final MessageEntry entry = store.loadStoredMessage(mediaUuid);

        Bitmap thumbnail = store.getBitmapFromCache(1, entry);
        thumbnailView.setTag(entry.uuid);
        if (thumbnail != null) {
            thumbnailView.setImageBitmap(thumbnail);
        } else {
            thumbnailView.setImageBitmap(null);
            taskRunner.enqueue(new Runnable() {

                @Override
                public void run() {
                    final Bitmap thumbnail = store.getBitmap(1, entry);

                    if (thumbnail != null) {
                        ThreadHelper.postToMain(new Runnable() {

                            @Override
                            public void run() {
                                if (isActivityGone()) return;

                                Object o = thumbnailView.getTag();
                                if (o == null || ((o instanceof String) == false) || (o.equals(entry.uuid) == false)) return;

                                thumbnailView.setImageBitmap(thumbnail);
                            }

                        });
                    } else {
                        FileLogger.info("no thumbnail found for message: " + entry.uuid + ", video: " + entry.video.videoUUID);
                    }
                }

            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before presentDefault below runs, because presentDefault sends
        // 762 to it; its single looper runs the player messages one at a time in send order.
        playerThread = new HandlerThread("yc_player");
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                handleMessage2(msg);
            }

        };
        playerWindow = new Timeline.Window();
        formatBuilder = new StringBuilder();
        timeFormatter = new Formatter(formatBuilder, Locale.getDefault());

        bitmapCache = ServiceLocator.getPhotoPickerCache();
        if (TextUtils.isEmpty(mediaSource)) {
            presentDefault();
        }
    }

    @Override
    public String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected void attachPage(DalvenoContainerActivity pRef, AppBarLayout pAppbar, YCTitleBar pTitlebar) {
        setTitleBarColor(R.color.gx);
    }

    @Override
    public View onCreateView(LayoutInflater flater, ViewGroup container, Bundle savedInstanceState) {
        // The seek bar's range is set to 1000, so every progress value below means thousandths of
        // the duration.
        rootView = (ViewGroup) (flater.inflate(R.layout.q3, container, false));
        textureView = rootView.findViewById(R.id.adr);
        textureView.requestFocus();
        playButton = rootView.findViewById(R.id.ade);
        controlsContainer = rootView.findViewById(R.id.adi);
        topBar = rootView.findViewById(R.id.adq);
        bottomBar = rootView.findViewById(R.id.adg);
        backButton = rootView.findViewById(R.id.adh);
        shareButton = rootView.findViewById(R.id.adm);
        playPauseButton = rootView.findViewById(R.id.adn);
        currentTimeText = rootView.findViewById(R.id.adp);
        durationText = rootView.findViewById(R.id.ado);
        seekBar = rootView.findViewById(R.id.adl);
        muteButton = rootView.findViewById(R.id.adj);
        loadingView = rootView.findViewById(R.id.m6);
        thumbnailView = rootView.findViewById(R.id.amh);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(1000);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        rootView.setOnClickListener(this);

        // A still-downloading preview starts with share hidden; updateProgress or the ended state
        // shows it again.
        if (buffering) {
            setVisibilityIfChanged(shareButton, View.GONE);
        }
        // With no forward target the share button shows a different icon, and openShare opens a
        // share page instead of forwarding.
        if (TextUtils.isEmpty(shareTo)) {
            shareButton.setImageResource(R.drawable.aoe);
        }

        // Uses the size from the arguments so the surface has the right shape before the player
        // reports one; a zero width or height is skipped.
        updateVideoLayout(mediaWidth, mediaHeight, 0);
        resetUi();
        updateProgress();
        setupTouchListeners();

        // Album mode hides back, share and the bottom bar and gets its frame in onStart; message
        // mode loads the stored thumbnail here.
        switch (usage) {
            case ExtraOfUsedForAlbum: {
                backButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
            break;
            case ExtraOfUsedForMsgFlow: {
                loadThumbnail();
            }
            break;
        }

        return rootView;
    }

    /**
     * The work is posted to the TextureView so the root view has been measured. For a 1080x1920
     * parent, a 1920x1080 video at 0 degrees gives a ratio of 1.78 against 0.56, so the width is
     * fitted: 1080 wide and 1080*1080/1920 = 607 high. At 90 degrees the sides swap to 1080x1920,
     * the ratios tie, and the result is 1080x1920.
     */
    private void updateVideoLayout(final int width, final int height, final int degrees) {
        if (width == 0 || height == 0) return;

        textureView.post(new Runnable() {

            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }

                int parentWidth = rootView.getWidth();
                int parentHeight = rootView.getHeight();
                boolean needRotate = (degrees == 90 || degrees == 270);

                int srcMediaWidth = needRotate ? height : width;
                int srcMediaHeight = needRotate ? width : height;

                // This first size is used only for its ratio, which picks whether width or height
                // is fitted to the parent.
                int dstWidth = parentWidth > srcMediaWidth ? parentWidth : srcMediaWidth;
                int dstHeight = (int) (dstWidth * (srcMediaHeight * 1f / srcMediaWidth));

                float dstRadio = dstWidth * 1f / dstHeight;
                float parentRatio = parentWidth * 1f / parentHeight;

                if (dstRadio >= parentRatio) {
                    dstHeight = srcMediaHeight * parentWidth / srcMediaWidth;
                    dstWidth = parentWidth;
                } else {
                    dstWidth = srcMediaWidth * parentHeight / srcMediaHeight;
                    dstHeight = parentHeight;
                }

                // If the height-fitted width still exceeds the parent, the width is clamped to the
                // parent and the height scaled by parentWidth/parentHeight.
                if (dstWidth > parentWidth) {
                    dstHeight = dstHeight * parentWidth / parentHeight;
                    dstWidth = parentWidth;
                }

                // 更新视图布局
                ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
                layoutParams.width = dstWidth;
                layoutParams.height = dstHeight;
                textureView.setLayoutParams(layoutParams);

                // 更新内容布局
                applyTransform(width, height, dstWidth, dstHeight, degrees);

                if (DebugFlags.debugEnabled) {
                    String info = "SrcMediaWidth : " + width + " ,srcMediaHeight : " + height + " ,dstWidth : " + dstWidth + " ,dstHeight : " + dstHeight + " ,degrees : " + degrees;
                    FileLogger.info(info);
                }
            }

        });
    }

    /**
     * 填充内容
     *
     * @param srcMediaWidth  不处理方向的源视频宽
     * @param srcMediaHeight 不处理方向的源视频高
     * @param dstWidth       处理方向之后的目标宽
     * @param dstHeight      处理方向之后的目标高
     * @param degrees        显示方向
     */
    private void applyTransform(int srcMediaWidth, int srcMediaHeight, int dstWidth, int dstHeight, int degrees) {
        // 未转换之源视频尺寸 x:0,y:0,w:srcMediaWidth,h:srcMediaHeight
        float mediaWidth = srcMediaWidth;
        float mediaHeight = srcMediaHeight;

        // 目标尺寸 x:0,y:0,w:dstWidth,h:dstHeight 若degrees非0，表示viewport中图像需按degrees方向旋转，否则无需转换
        float viewportWidth = dstWidth;
        float viewportHeight = dstHeight;

        // The viewport is rotated about its centre to find its rotated bounds, and the media is
        // fitted centred inside those bounds. The matrix is then rebuilt to map the view's own
        // rectangle onto that fitted area and rotated back, so the TextureView shows the frame
        // rotated and letterboxed. At 0 degrees with a view already at the video's ratio, the
        // result is close to identity.
        Matrix matrix = new Matrix();
        RectF mediaRect = new RectF(0f, 0f, mediaWidth, mediaHeight);
        RectF viewRect = new RectF(0f, 0f, viewportWidth, viewportHeight);

        // 调用者（textureView）理解的目标越界区域
        RectF rectF = new RectF(viewRect);
        matrix.postRotate(degrees, rectF.centerX(), rectF.centerY());
        matrix.mapRect(viewRect);

        // 参考view与源视频为同比缩放
        matrix.setRectToRect(mediaRect, viewRect, Matrix.ScaleToFit.CENTER);

        // 具体内容（源视频）实际映射区域
        matrix.mapRect(mediaRect);

        // 反向映射源视频为目标尺寸（textureView的显示方向依旧是上下左右）
        // 转换到实际的渲染区域
        matrix.setRectToRect(rectF, mediaRect, Matrix.ScaleToFit.FILL);

        // This second rotation uses the centre of the unrotated view, the same pivot as the first,
        // so the content turns in place.
        matrix.postRotate(degrees, rectF.centerX(), rectF.centerY());
        textureView.setTransform(matrix);
    }

    /**
     * Returning true makes the top and bottom bars consume touches, so a tap on a bar only reveals
     * the controls and doesn't reach the root view's click handler.
     */
    private void setupTouchListeners() {
        View.OnTouchListener onTouch = new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showControls(true);
                }

                return true;
            }

        };

        topBar.setOnTouchListener(onTouch);
        bottomBar.setOnTouchListener(onTouch);
    }

    /**
     * Nothing happens without a player. The overlay fades back to full alpha when it is hidden and
     * either a show was asked for or playback is idle, ended or not playing. While playing, the
     * hide timer is restarted each time.
     */
    private void showControls(boolean show) {
        if (player == null) return;

        int state = player.getPlaybackState();
        // 1: 空闲, 4: 播放结束
        boolean needControl = (state == 1 || state == 4 || !player.isPlaying());
        if ((show || needControl) && controlsHidden) {
            Animation anim = new Animation(){
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    controlsContainer.setAlpha(interpolatedTime * 0.7f + 0.3f);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }

            };
            anim.setDuration(300);
            controlsContainer.startAnimation(anim);
            controlsHidden = false;
        }

        updatePlayPauseIcon();
        if ((player != null && player.isPlaying())) {
            scheduleHideControls();
        }
    }

    /**
     * Removing the pending task first means only one hide is queued, so each call restarts the
     * 3-second countdown.
     */
    private void scheduleHideControls() {
        controlsContainer.removeCallbacks(hideControlsTask);
        controlsContainer.postDelayed(hideControlsTask, 3000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sending 763 first releases any player left from an earlier start and records its
        // position, so a later 760 opens a fresh instance at that point.
        playerHandler.sendEmptyMessage(763);
        switch (usage) {
            case ExtraOfUsedForAlbum: {
                File file = new File(mediaSource);
                final int width = DisplayUtils.getScreenWidth();
                // The key combines the path, modification time, length, a fixed number and the
                // screen width, so a changed file or screen gives a new entry.
                final String cacheKey = mediaSource + file.lastModified() + file.length() + "16843031" + width;
                currentTask = new StoppableRunnable() {
                    @Override
                    public void run() {
                        // The stopped flag is checked before and after the slow frame extraction,
                        // so a job cancelled by onVisibilityChanged or onDestroy neither caches
                        // nor shows its result.
                        if (this.getStopped()) return;

                        Bitmap bitmap = bitmapCache.getBitmap(cacheKey);
                        if (bitmap == null) {
                            bitmap = BitmapUtil.getVideoFrame(mediaSource);
                            if (this.getStopped()) return;

                            if (bitmap != null) {
                                int bw = bitmap.getWidth();
                                int bh = bitmap.getHeight();
                                if ((bw > 16843031 && bh > 16843031)) {
                                    bitmap = BitmapUtil.zoom(bitmap, true, android.R.attr.columnWidth, android.R.attr.columnWidth, 4);
                                }
                                bitmapCache.putBitmap(cacheKey, bitmap);
                            }
                        }
                        if (this.getStopped()) return;

                        final Bitmap result = bitmap;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                thumbnailView.setImageBitmap(result);
                            }
                        });
                    }
                };
                taskRunner.enqueue(currentTask);
            }
            break;
            case ExtraOfUsedForMsgFlow: {
                MessageEntry local = ServiceLocator.getChatManager().loadStoredMessage(mediaUuid);
                // The stored message must exist, since its video duration is read directly.
                durationText.setText(FileFormatter.formatDuration(local.video.duration));
                if (autoPlay) {
                    // 760 is queued before startPlayback runs its call checks on an IO thread, so
                    // the handler opens the media before the resulting 761 can arrive. With
                    // autoPlay, openMedia also sends 761 itself, and the second one is ignored
                    // because playing is already true.
                    playerHandler.sendEmptyMessage(760);
                    startPlayback(true);
                }
                // Hidden here; openMedia posts it visible once a player is bound to it.
                textureView.setVisibility(View.INVISIBLE);
                currentTimeText.setText("00:00");
                seekBar.setProgress(0);
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released on its own thread, after any open in progress. If any step
        // throws, the rest are skipped and the exception is swallowed.
        try {
            // The stopped flag covers a job already running; removal covers one still queued in
            // the pool.
            if (currentTask != null) {
                currentTask.setStopped(true);
                taskRunner.remove(currentTask);
            }
            // Queued start or pause messages are dropped, so the release posted next is the last
            // player work done on this thread.
            playerHandler.removeCallbacksAndMessages(null);
            playerHandler.post(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                    playerThread.quit();
                }
            });
            playerThread.interrupt();
            playerThread.stop();
        } catch (Throwable tr) {
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Only the frame job is cancelled when the fragment is hidden; playback itself is left to
        // stopPlayback or the listener's owner.
        if (visible == false && currentTask != null) {
            currentTask.setStopped(true);
            taskRunner.remove(currentTask);
        }
    }

    @Override
    public void presentDefault() {
        // The extra bundle from the arguments is returned as an OK result, and 762 stops playback
        // before the page is dismissed.
        if (extraBundle != null) {
            Intent result = new Intent();
            result.putExtras(extraBundle);
            setResultWithIntent(Activity.RESULT_OK, result);
        }
        playerHandler.sendEmptyMessage(762);
        super.presentDefault();
    }

    // 760: 初始化, 761: 开始播放, 762: 停止, 763: 释放, 764: 暂停
    private void handleMessage2(Message msg) {
        // Runs on the player thread; once the activity is gone, every message is dropped.
        if (isActivityGone()) return;

        switch (msg.what) {
            case 760:
                FileLogger.info("player init");
                openMedia();
                // prepared becomes true even when no media source was built, so 761 can still
                // start an unprepared player.
                playing = player.isPlaying();
                prepared = true;
                break;
            case 761:
                FileLogger.info("player start play");
                // A start before 760 has run, or while already playing, is ignored.
                if (playing || prepared == false) {
                    return;
                }

                playing = true;
                player.setPlayWhenReady(playing);
                AudioManager am = ((AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE));
                // Transient focus is requested with no focus listener, so other apps pause briefly
                // but this player isn't told of focus loss.
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (listener != null) {
                    listener.onPlayStart();
                }
                break;
            case 762:
                FileLogger.info("player stop");
                // Stop only acts on a prepared, playing player; a paused or never-started player
                // is left as it is.
                if (playing == false || prepared == false || player == null) {
                    return;
                }

                playing = false;
                player.setPlayWhenReady(playing);
                // The player is released directly here rather than through releasePlayer, so no
                // position is recorded, and clearing prepared makes the next 760 build a new
                // instance.
                player.release();

                am = ((AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE));
                am.abandonAudioFocus(null);
                // The view reset is posted because this code runs on the player thread.
                ThreadHelper.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        textureView.setVisibility(View.INVISIBLE);
                        currentTimeText.setText("00:00");
                        seekBar.setProgress(0);
                    }

                });
                if (listener != null) {
                    listener.onPlayStop();
                }
                prepared = false;
                break;
            case 763:
                FileLogger.info("player release");
                // releasePlayer records the position first, so the next openMedia seeks back to it
                // when the timeline allowed it.
                releasePlayer();
                prepared = false;
                playing = false;
                break;
            case 764:
                FileLogger.info("player pause");
                if (playing == false || prepared == false || player == null) {
                    return;
                }

                // Pause keeps the player prepared, so a following 761 resumes the same instance
                // without reopening it.
                playing = false;
                player.setPlayWhenReady(playing);

                am = ((AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE));
                am.abandonAudioFocus(null);
                if (listener != null) {
                    listener.onPlayStop();
                }
                break;
        }
    }

    private void openMedia() {
        // A new player is built on each open after a stop or release; a second 760 while prepared
        // does nothing.
        if (prepared) return;
        // 独立实例化 player(render)
        AdaptiveTrackSelection.Factory builder = new AdaptiveTrackSelection.Factory(MediaSourceFactory2.sharedFactory);
        DefaultTrackSelector lc = new DefaultTrackSelector(builder);
        player = ExoPlayerFactory.newSimpleInstance(getActivity(), lc, new DefaultLoadControl());

        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                textureView.setVisibility(View.VISIBLE);
            }
        });

        player.addListener(this);

        // 播放器状态监听
        player.setVideoListener(this);

        // textureView 渲染
        player.setVideoTextureView(textureView);

        // The saved position must be applied before prepare; the sentinel value means seek to the
        // window's default position.
        if (hasSavedPosition) {
            if (savedPosition == -9223372036854775807L) {
                player.seekToDefaultPosition(savedWindowIndex);
            } else {
                player.seekTo(savedWindowIndex, savedPosition);
            }
        }

        MediaSource mediaSource = null;
        switch (mediaType) {
            case 1: {
                mediaSource = ServiceLocator.getVideoManager().createMediaSource(VideoPlayFragment.this.mediaSource, (MediaSourceEventListener) null);
            }
            break;
            case 2:
            case 3:
            case 4:
            case 5: {
                mediaSource = MediaSourceFactory2.createMediaSource(VideoPlayFragment.this.activity, playerHandler, VideoPlayFragment.this.mediaSource);
            }
            break;
        }
        if (mediaSource != null) {
            // With a saved position, prepare is told not to reset position or state, so the
            // earlier seek holds; otherwise playback starts from the default.
            player.prepare(mediaSource, !hasSavedPosition, !hasSavedPosition);
        }

        if (muted == null)
            muted = player.getVolume() <= 0 ? true : false;

        if (muted) {
            player.setVolume(0.0f);
        } else {
            player.setVolume(1.0f);
        }

        // 通话中不播放
        String localPeer = CallHelper.getActivePeer();
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int callState = tm.getCallState();
        // Playback starts automatically only when no app call has an active peer and the phone is
        // idle; otherwise 762 is sent, which does nothing unless something is already playing.
        if ((TextUtils.isEmpty(localPeer)) && (callState == TelephonyManager.CALL_STATE_IDLE)) {
            if (autoPlay)
                playerHandler.sendEmptyMessage(761);
        } else {
            playerHandler.sendEmptyMessage(762);
        }

        // The mute icon and overlay are updated on the main thread because this method runs on the
        // player thread.
        ThreadHelper.postToMain(new Runnable() {

            @Override
            public void run() {
                if (isActivityGone()) return;

                if (muted == true) {
                    muteButton.setImageResource(R.drawable.asv);
                } else {
                    muteButton.setImageResource(R.drawable.asw);
                }
                showControls(false);
            }

        });

        // 请求音频焦点
        AudioManager am = ((AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE));
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * The window index and, if that window is seekable, the position are recorded before release;
     * otherwise the position stays at the sentinel. On failure both reset to 0. The finally block
     * abandons audio focus on every path, including when there is no player. The player field
     * keeps pointing at the released instance.
     */
    private void releasePlayer() {
        try {
            try {
                if (player == null) return;

                savedWindowIndex = player.getCurrentWindowIndex();
                savedPosition = -9223372036854775807L;
                Timeline timeline = player.getCurrentTimeline();
                if (timeline != null && timeline.getWindow(savedWindowIndex, playerWindow).isSeekable) {
                    savedPosition = player.getCurrentPosition();
                }

                player.setPlayWhenReady(false);
                player.removeListener(this);
                player.setVideoListener(null);
                player.release();
            } catch (Throwable tr) {
                if (DebugFlags.debugEnabled) FileLogger.infoWithThrowable("Release Player error", tr);
                savedWindowIndex = 0;
                savedPosition = 0;
                if (player != null) player.release();
                return;
            }
            try {
                player.setVideoSurfaceView(null);
            } catch (Throwable tr) {}
            try {
                player.setVideoSurface(null);
            } catch (Throwable tr) {}
        } finally {
            // 放弃音频焦点
            AudioManager am = ((AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE));
            am.abandonAudioFocus(null);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {
        final boolean _playWhenReady = playWhenReady;

        // Player callbacks may arrive off the main thread, so all view work is posted there and
        // skipped if the activity is gone.
        ThreadHelper.postToMain(new Runnable() {

            @Override
            public void run() {
                if (isActivityGone()) return;

                // 2: 缓冲中, 3: 就绪, 4: 播放结束
                if ((playbackState == 4)) {
                    // A preview that played to its end counts as fully downloaded, so share
                    // appears, the buffering mode ends and playback rewinds to 0. Either branch
                    // then sends 762 to stop and release.
                    if (buffering == true) {
                        setVisibilityIfChanged(shareButton, View.VISIBLE);
                        buffering = false;
                        if (player != null) player.seekTo(0L);
                    } else {
                        updatePlayPauseIcon();
                    }
                    playerHandler.sendEmptyMessage(762);
                    // Stop playing
                } else {
                    // The hide countdown starts only once the player is ready and wants to play;
                    // showControls(false) then brings back the overlay if playback paused.
                    if ((playbackState == 3) && _playWhenReady) {
                        scheduleHideControls();
                    }
                    showControls(false);
                    updateProgress();
                }
                // The spinner shows only for a downloading preview that wants to play and is
                // buffering.
                setLoadingVisible(buffering && _playWhenReady && (playbackState == 2));
            }

        });
    }

    /**
     * Hiding always calls stop() and resets the flag, so a later show starts the spinner again.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            setVisibilityIfChanged(loadingView, View.VISIBLE);
            if (loadingShown == false) {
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
     * Null views are ignored, and visibility is set only when it differs, which avoids needless
     * layout passes.
     */
    private void setVisibilityIfChanged(View v, int visibility) {
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // hasSavedPosition is recomputed on every timeline change. It is true only when the
        // timeline has a window and the last one is not dynamic.
        hasSavedPosition = timeline != null && timeline.getWindowCount() > 0 && !timeline.getWindow(timeline.getWindowCount() - 1, playerWindow).isDynamic;

        // The UI refresh is posted to the controls container so it runs on the main thread.
        controlsContainer.post(new Runnable() {

            @Override
            public void run() {
                resetUi();
                updateProgress();
            }

        });
    }

    @Override
    public void onPositionDiscontinuity() {
        controlsContainer.post(new Runnable() {

            @Override
            public void run() {
                // If refreshing the UI after a position jump throws, 763 releases the player
                // instead of letting the exception escape.
                try {
                    resetUi();
                    updateProgress();
                } catch (Throwable e) {
                    // 播放异常，则需释放播放器
                    playerHandler.sendEmptyMessage(763);
                }
            }

        });
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        ThreadHelper.postToMain(new Runnable() {

            @Override
            public void run() {
                if (isActivityGone()) return;

                // The rotation the player did not apply is passed on, so updateVideoLayout swaps
                // the sides and applyTransform rotates the content.
                updateVideoLayout(width, height, unappliedRotationDegrees);
            }

        });
    }

    /**
     * Loading, error, track and seek events are not acted on; state handling comes only through
     * onPlayerStateChanged and the position callbacks.
     */
    @Override
    public void onLoadingChanged(boolean isLoading){}

    @Override
    public void onPlayerError(ExoPlaybackException e){}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections){}

    @Override
    public void onSeekProcessed(){}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        controlsContainer.post(new Runnable() {

            @Override
            public void run() {
                // Only user drags update the time label, and they don't seek yet. With a 120000 ms
                // duration, progress 250 maps to 30000 ms and shows "00:30".
                if (fromUser) {
                    currentTimeText.setText(formatTime(toPosition(progress)));
                }
            }

        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlsContainer.post(new Runnable() {

            @Override
            public void run() {
                // Setting seeking stops updateProgress from moving the thumb while it is dragged.
                seeking = true;
                showControls(true);
            }

        });
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        controlsContainer.post(new Runnable() {

            @Override
            public void run() {
                // The seek happens once on release, at the thumb's fraction of the duration, and
                // clearing seeking lets the periodic refresh resume.
                seeking = false;
                if (player != null) {
                    player.seekTo(toPosition(seekBar.getProgress()));
                }
                showControls(true);
            }

        });
    }

    @Override
    public void onClick(View view) {
        // If hardware decoding is not allowed, a snackbar is shown and nothing is sent.
        if (view == playButton) {
            if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                ToastUtil.showSnackbar(getActivity(), R.string.a_n, 0);
                return;
            }
            playerHandler.sendEmptyMessage(760);
            startPlayback(true);
        } else if (view == backButton || view == rootView) {
            // In album mode a tap on the root view toggles pause and play, because the back button
            // is hidden; in message mode back or a tap leaves the page through presentDefault.
            switch (usage) {
                case ExtraOfUsedForAlbum: {
                    // 若播放中则点击事件表示暂停
                    if (playing) {
                        playerHandler.sendEmptyMessage(764);
                    } else {
                        if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                            ToastUtil.showSnackbar(getActivity(), R.string.a_n, 0);
                            return;
                        }
                        playerHandler.sendEmptyMessage(760);
                        startPlayback(true);
                    }
                }
                break;
                default: {
                    presentDefault();
                }
            }
        } else if (view == shareButton) {
            openShare();
            showControls(true);
        } else if (view == playPauseButton) {
            if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                ToastUtil.showSnackbar(getActivity(), R.string.a_n, 0);
                return;
            }
            // 760 is sent on every tap; openMedia does nothing when already prepared. The
            // pause-or-start choice reads the player here on the main thread before the handler
            // runs.
            playerHandler.sendEmptyMessage(760);
            if (player != null && player.isPlaying()) {
                playerHandler.sendEmptyMessage(764);
            } else {
                startPlayback(true);
            }
            showControls(true);
        } else if (view == muteButton) {
            // Before the first open muted is null, so the mute button only refreshes the controls.
            if (muted != null) {
                muted = !muted.booleanValue();
                if (muted.booleanValue()) {
                    muteButton.setImageResource(R.drawable.asv);
                    if (player != null) player.setVolume(0.0f);
                } else {
                    muteButton.setImageResource(R.drawable.asw);
                    if (player != null) player.setVolume(1.0f);
                }
            }
            showControls(true);
        }
    }

    // 停止
    public void stopPlayback() {
        // Public way to stop from outside; it sends 762 only when a player exists and is marked
        // playing, and swallows any exception.
        try {
            if (player != null && this.playing) {
                playerHandler.sendEmptyMessage(762);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The checks run on an IO thread: an active app call or a non-idle phone cancels the start,
     * and only taps show a snackbar. Otherwise 761 goes to the player thread, which still ignores
     * it unless 760 has prepared a player.
     */
    private void startPlayback(final boolean isTap) {
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                String canalPeer = CallHelper.getActivePeer();
                if (!TextUtils.isEmpty(canalPeer)) {
                    if (isTap) {
                        ToastUtil.showSnackbar(rootView, R.string.a_m,
                                0);
                    }
                    return;
                }

                TelephonyManager tm = (TelephonyManager) AppContext
                        .getContext().getSystemService(
                                Context.TELEPHONY_SERVICE);
                if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    if (isTap) {
                        ToastUtil.showSnackbar(rootView, R.string.a_m,
                                -1);
                    }
                    return;
                }
                playerHandler.sendEmptyMessage(761);
            }
        });
    }

    /**
     * With no player, or one that isn't playing, the center play button is shown along with the
     * play icon; while playing both switch.
     */
    private void updatePlayPauseIcon() {
        if ((player == null) || (player.isPlaying() == false)) {
            playPauseButton.setImageResource(R.drawable.ams);
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
            playPauseButton.setImageResource(R.drawable.amr);
        }
    }

    private void updateProgress() {
        // Skipped while dragging so the user's thumb position wins.
        if (isActivityGone()) return;
        if (seeking) return;

        long duration = (player == null) ? -9223372036854775807L : player.getDuration();
        long currentPosition = (player == null) ? 0 : player.getCurrentPosition();
        currentTimeText.setText(formatTime(currentPosition));
        seekBar.setProgress(toProgress(currentPosition));

        long bufferedPosition = (player == null) ? 0 : player.getBufferedPosition();
        // A local file that isn't a buffering preview always shows a full secondary bar; otherwise
        // the buffered fraction is shown, and reaching 1000 reveals share for a preview.
        if ((mediaType == 1) && (buffering == false)) { // 本地视频不显示缓冲
            seekBar.setSecondaryProgress(1000);
        } else {
            int progress = toProgress(bufferedPosition);
            // 预览视频并播放到了尾部，认为是正常下载到了末尾，显示分享按钮
            if (buffering && progress == 1000) {
                setVisibilityIfChanged(shareButton, View.VISIBLE);
            }
            seekBar.setSecondaryProgress(progress);
        }

        // Removing the pending update first keeps a single refresh chain running.
        controlsContainer.removeCallbacks(progressUpdater);
        // 1: 空闲, 3: 就绪, 4: 播放结束
        int playbackState = player == null ? 1 : player.getPlaybackState();
        // The chain stops when idle, ended or not marked playing; later state changes call
        // updateProgress again to restart it.
        if (playbackState == 1 || playbackState == 4 || playing == false) {
        } else {
            long delayMs;
            if (player.isPlaying() && playbackState == 3) {
                // While playing, the next refresh is aligned to the next 200 ms mark: position
                // 12345 leaves 145, so the delay is 55 ms. Position 12190 would give 10, which is
                // under 40, so it becomes 210 ms to avoid back-to-back refreshes.
                delayMs = 200L - (currentPosition % 200L);
                if (delayMs < 40L) {
                    delayMs += 200L;
                }
            } else {
                delayMs = 200L;
            }

            controlsContainer.postDelayed(progressUpdater, delayMs);
        }
    }

    /**
     * The sentinel counts as zero, and the time is rounded to the nearest second. For example,
     * 3725400 ms becomes 3725 s and shows "1:02:05", and 59600 ms rounds to "01:00"; under an hour
     * the hours field is dropped.
     */
    private String formatTime(long timeMs) {
        if (timeMs == -9223372036854775807L) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The shared builder is cleared each time because the Formatter appends to it.
        formatBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Maps a position to thousandths of the duration, so 30000 ms of 120000 ms gives 250; an
     * unknown or zero duration gives 0 rather than dividing.
     */
    private int toProgress(long position) {
        long duration = (player == null) ? -9223372036854775807L : player.getDuration();
        return (duration == -9223372036854775807L || duration == 0) ? 0 : (int) ((position * 1000L) / duration);
    }

    /**
     * The inverse of toProgress: progress 250 of a 120000 ms duration gives 30000 ms, and an
     * unknown duration gives 0.
     */
    private long toPosition(int progress) {
        long duration = (player == null) ? -9223372036854775807L : player.getDuration();
        return duration == -9223372036854775807L ? 0 : (duration * progress) / 1000L;
    }

    private void openShare()
    {
        // With no target, a share page is opened with the media source; with one, the video is
        // forwarded straight to it.
        if (TextUtils.isEmpty(shareTo)) {
            Bundle args = new Bundle();
            args.putStringArray("extra_video_uuid", new String[]{mediaSource});
            DalvenoContainerActivity.presentFragment(getActivity(),  ShareActivity.class, args);
            ActivityTransition.pageStart(getActivity());
        } else {
            MessageForwarder.forwardVideos(getActivity(), shareTo, new String[]{mediaSource});
        }

        // A share event is logged only when the extras set report to true and carry event, key and
        // value.
        if ((extraBundle != null) && extraBundle.getBoolean("report", false)
                && extraBundle.containsKey("event") && extraBundle.containsKey("key") && extraBundle.containsKey("value")) {
            String event = extraBundle.getString("event");
            String key = extraBundle.getString("key");
            String value = extraBundle.getString("value");
            // 统计预览视频分享
            Analytics.logEventWithParam(AppContext.getContext(), event, key, value);
        }
    }

    private void resetUi() {
    }

    @Override
    protected int getPresentType() {
        return 4;
    }

    /**
     * Returning true consumes the long press, so releasing the finger afterwards doesn't also fire
     * the root view's click.
     */
    @Override
    public boolean onLongClick(View view) {
        // 长按不分享
        return true;
    }
}
