/*
 * Builds a video player view from an inflated layout. It reads styled attributes, inserts a
 * TextureView or SurfaceView into an aspect-ratio frame, and swaps a placeholder for an
 * OverridePlaybackControlView tied to a controls overlay. setPlayer detaches any previous
 * SimpleExoPlayer and attaches the new one to the surface, and the inner PlayerListener receives
 * video-size, state, cue and track events. Those events drive shared state: the content frame's
 * aspect ratio, the shutter's visibility, the artwork taken from embedded picture metadata, and
 * whether the controller shows with or without a timeout. Setters that need an optional child
 * check for it with StateChecks.checkState first.
 */
package com.dalveno.ui.file;

import ai.evroza.videochat.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import ai.evroza.videochat.PlayerUiResources;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import ai.evroza.videochat.StateChecks;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

@TargetApi(16)
public final class OverrideSimpleExoPlayerView extends FrameLayout {

    /**
     * A single listener instance is registered for video, player and text events, so setPlayer can
     * remove it from the old player by identity.
     */
    private final PlayerListener componentListener;
    private final AspectRatioFrameLayout contentFrame;
    private final View surfaceView;
    private final ImageView artworkView;
    private final SubtitleView subtitleView;
    private final View shutterView;
    private final OverridePlaybackControlView controller;
    private final FrameLayout overlayFrameLayout;
    private final RelativeLayout controlsOverlay;
    private final ImageView closeBtn,fullScreenBtn,saveBtn,shareBtn ;

    /**
     * Null until setPlayer is called; the event and touch handlers return early while it is null.
     */
    private SimpleExoPlayer player;
    /**
     * True only when a controller exists, so code gated by this flag can call controller without a
     * null check.
     */
    private boolean useController;
    private boolean useArtwork;
    /**
     * Zero when there is no controller; otherwise the auto-hide delay given to the controller
     * while playback is running.
     */
    private int controllerShowTimeoutMs;

    public OverrideSimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public OverrideSimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverrideSimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults used when no attributes are given or an attribute is absent: a 5000 ms timeout,
        // surface type 1 (a SurfaceView) and resize mode 0.
        int playerLayoutId = R.layout.j9;
        boolean useArtwork = true;
        boolean useController = true;
        int surfaceType = 1;
        int resizeMode = 0;
        int controllerShowTimeoutMs = 5000;
        if (attrs != null) {
            // Attributes are read by index within the styleable array, and each read keeps the
            // default above when that index is unset.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, PlayerUiResources.Styleable.SimpleExoPlayerView
                , 0, 0);
            try {
                playerLayoutId = a.getResourceId(2, playerLayoutId);
                useArtwork = a.getBoolean(7, useArtwork);
                useController = a.getBoolean(8, useController);
                surfaceType = a.getInt(6, surfaceType);
                resizeMode = a.getInt(3, resizeMode);
                controllerShowTimeoutMs = a.getInt(5, controllerShowTimeoutMs);
            } finally {
                // recycle runs in finally so the TypedArray is released even if one of the reads
                // throws.
                a.recycle();
            }
        }


        // Inflating with this view as root attaches the layout's children directly to this frame,
        // so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(playerLayoutId, this);
        componentListener = new PlayerListener();
        // Descendants are offered focus first; this view takes focus only if none of them wants
        // it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // Content frame.
        contentFrame = (AspectRatioFrameLayout) findViewById(R.id.x3);
        // The content frame is optional; without one, no video surface is created and aspect-ratio
        // updates are skipped.
        if (contentFrame != null) {
            applyResizeMode(contentFrame, resizeMode);
        }
        // Shutter view.
        shutterView = findViewById(R.id.xe);
        // Create a surface view and insert it into the content frame, if there is one.
        // Surface type 0 means no surface, 2 a texture view, anything else a surface view.
        if (contentFrame != null && surfaceType != 0) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Example: surfaceType 2 gives a TextureView, while 1 or 3 give a SurfaceView.
            surfaceView = surfaceType == 2 ? new TextureView(context)
                : new SurfaceView(context);
            surfaceView.setLayoutParams(params);
            // Index 0 places the surface below any views already in the content frame in drawing
            // order.
            contentFrame.addView(surfaceView, 0);
        } else {
            surfaceView = null;
        }

        overlayFrameLayout = (FrameLayout) findViewById(R.id.x8);
        artworkView = (ImageView) findViewById(R.id.x2);
        // Artwork is enabled only if the layout has an artwork ImageView, so
        // setArtworkFromMetadata can use artworkView without a null check.
        this.useArtwork = useArtwork && artworkView != null;

        subtitleView = (SubtitleView) findViewById(R.id.xf);
        if (subtitleView != null) {
            subtitleView.b();
            subtitleView.a();
        }
        
        controlsOverlay = (RelativeLayout) findViewById(R.id.an8);
        closeBtn = (ImageView) findViewById(R.id.adh);
        fullScreenBtn=(ImageView) findViewById(R.id.zn);
        saveBtn=(ImageView) findViewById(R.id.a_d);
        shareBtn=(ImageView) findViewById(R.id.a_b);

        final View controllerPlaceholder = findViewById(R.id.x4);
        if (controllerPlaceholder != null) {
            // The controller is built from the same attributes as this view.
            this.controller = new OverridePlaybackControlView(context, attrs);
            controller.setControlsOverlay(controlsOverlay);
            // Copying the placeholder's layout params and child index puts the controller exactly
            // where the layout placed the placeholder.
            controller.setLayoutParams(controllerPlaceholder.getLayoutParams());

            // Replace the placeholder with the controller at the same position.
            ViewGroup parent = ((ViewGroup) controllerPlaceholder.getParent());
            int controllerIndex = parent.indexOfChild(controllerPlaceholder);
            parent.removeView(controllerPlaceholder);
            parent.addView(controller, controllerIndex);
        } else {
            this.controller = null;
        }
        this.controllerShowTimeoutMs = controller != null ? controllerShowTimeoutMs : 0;
        this.useController = useController && controller != null;
        // The controller starts hidden; a touch, a trackball event or a playback state change
        // shows it later.
        hideController();
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Returns early for the same player so listeners are not registered twice. The old player's
     * text output, video listener, event listener and surface are cleared first, so it stops
     * drawing into or calling back this view.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.setTextOutput((TextRenderer.Output) null);
            this.player.setVideoListener((SimpleExoPlayer.VideoListener) null);
            this.player.removeListener(componentListener);
            this.player.setVideoSurface((Surface) null);
        }
        this.player = player;
        if (useController) {
            // Passing null here also detaches the controller from the old player.
            controller.setPlayer(player);
        }
        if (shutterView != null) {
            // The shutter covers the surface until onRenderedFirstFrame hides it for the new
            // player.
            shutterView.setVisibility(VISIBLE);
        }
        if (player != null) {
            // Binds whichever surface kind was created. With no surface, video is not drawn, but
            // the listeners are still attached.
            if (surfaceView instanceof TextureView) {
                player.setVideoTextureView((TextureView) surfaceView);
            } else if (surfaceView instanceof SurfaceView) {
                player.setVideoSurfaceView((SurfaceView) surfaceView);
            }
            player.setVideoListener((SimpleExoPlayer.VideoListener) componentListener);
            player.addListener((Player.EventListener) componentListener);
            player.setTextOutput((TextRenderer.Output) componentListener);
            // The call is not forced, so the controller appears only if playback is idle, ended or
            // paused, or if it was already showing without a timeout.
            maybeShowController(false);
            // Shows artwork from the new player's current track selection, or hides it.
            updateForTracks();
        } else {
            hideController();
            hideArtwork();
        }
    }

    public void setResizeMode(int resizeMode) {
        // Fails the state check when the layout has no content frame.
        StateChecks.checkState(contentFrame != null);
        contentFrame.setResizeMode(resizeMode);
    }

    public boolean getUseArtwork() {
        return useArtwork;
    }

    public void setUseArtwork(boolean useArtwork) {
        // Enabling requires an artwork view. Any change re-runs updateForTracks, so artwork is
        // shown or cleared at once.
        StateChecks.checkState(!useArtwork || artworkView != null);
        if (this.useArtwork != useArtwork) {
            this.useArtwork = useArtwork;
            updateForTracks();
        }
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        // Enabling requires a controller. Turning the controller off hides it and detaches its
        // player so it stops reacting to playback.
        StateChecks.checkState(!useController || controller != null);
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (useController) {
            controller.setPlayer(player);
        } else if (controller != null) {
            controller.hide();
            controller.setPlayer(null);
        }
    }

    public void hideController() {
        if (controller != null) {
            controller.hide();
        }
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        StateChecks.checkState(controller != null);
        // Takes effect the next time maybeShowController runs; that method treats a controller
        // timeout of zero or less as showing indefinitely.
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(OverridePlaybackControlView.VisibilityListener listener) {
        StateChecks.checkState(controller != null);
        controller.setVisibilityListener(listener);
    }

    public void setSeekDispatcher(OverridePlaybackControlView.SeekDispatcher seekDispatcher) {
        StateChecks.checkState(controller != null);
        controller.setSeekDispatcher(seekDispatcher);
    }

    public void setRewindIncrementMs(int rewindMs) {
        StateChecks.checkState(controller != null);
        controller.setRewindIncrementMs(rewindMs);
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        StateChecks.checkState(controller != null);
        controller.setFastForwardIncrementMs(fastForwardMs);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getArtworkView() {
        return artworkView;
    }

    public ImageView getCloseBtn(){
        return closeBtn;
    }

    public ImageView getFullScreenBtn(){
        return fullScreenBtn;
    }

    public ImageView getSaveBtn(){
        return saveBtn;
    }

    public ImageView getShareBtn(){
        return shareBtn;
    }

    public AspectRatioFrameLayout getContentFrame() {
        return contentFrame;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles the controller. Other actions, and touches with no controller
        // or no player, return false so the event is not consumed.
        if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controller.isVisible()) {
            controller.hide();
        } else {
            maybeShowController(true);
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (!useController || player == null) {
            return false;
        }
        // A trackball event always forces the controller to show; unlike touch, it never hides it.
        maybeShowController(true);
        return true;
    }

    /**
     * Example: while playing with playWhenReady true, the controller timeout is set to
     * controllerShowTimeoutMs, but the controller is shown only if forced or if it was already
     * visible with no timeout. When paused, idle or ended, the timeout becomes 0 and the
     * controller always shows.
     */
    private void maybeShowController(boolean isForced) {
        if (!useController || player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        // Playback states 1 and 4 are idle and ended.
        boolean showIndefinitely = playbackState == 1
            || playbackState == 4 || !player.getPlayWhenReady();
        // Read before setShowTimeoutMs overwrites the controller's timeout, so it reflects the
        // previous mode.
        boolean wasShowingIndefinitely = controller.isVisible()
            && controller.getShowTimeoutMs() <= 0;
        controller.setShowTimeoutMs(showIndefinitely ? 0 : controllerShowTimeoutMs);
        if (isForced || showIndefinitely || wasShowingIndefinitely) {
            controller.show();
        }
    }

    /**
     * Artwork is considered only when no video renderer has a selected track; otherwise artwork is
     * hidden and the shutter is left as it is.
     */
    private void updateForTracks() {
        if (player == null) {
            return;
        }

        TrackSelectionArray selections = player.getCurrentTrackSelections();
        // Index i of the selection array corresponds to renderer i, so getRendererType(i) tells
        // what kind of track each selection is for.
        for (int i = 0; i < selections.length; i++) {
            // Renderer type 2 is video.
            if (player.getRendererType(i) == 2) {
                if (selections.get(i) != null) {
                    hideArtwork();
                    return; // A video track is selected, so no artwork is shown.
                }
            }
        }
        // Reached only when no video renderer has a selection.
        if (shutterView != null) {
            shutterView.setVisibility(VISIBLE);
        }
        // Searches every format of every selected track in order. The first format whose metadata
        // yields a usable picture wins, and later ones are not checked.
        if (useArtwork) {
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null) {
                    for (int j = 0; j < selection.length(); j++) {
                        Metadata metadata = selection.getFormat(j).metadata;
                        if (metadata != null && setArtworkFromMetadata(metadata)) {
                            return;
                        }
                    }
                }
            }
        }
        // Reached when artwork is off or no metadata held a usable picture.
        hideArtwork();
    }

    /**
     * Returns true on the first ApicFrame whose bytes decode to a bitmap with positive width and
     * height; frames that fail to decode are skipped. The content frame takes the picture's ratio,
     * so 600x300 gives 2.0.
     */
    private boolean setArtworkFromMetadata(Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry metadataEntry = metadata.get(i);
            if (metadataEntry instanceof ApicFrame) {
                byte[] bitmapData = ((ApicFrame) metadataEntry).pictureData;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                if (bitmap != null) {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    if (bitmapWidth > 0 && bitmapHeight > 0) {
                        if (contentFrame != null) {
                            contentFrame.setAspectRatio((float) bitmapWidth / bitmapHeight);
                        }
                        artworkView.setImageBitmap(bitmap);
                        artworkView.setVisibility(VISIBLE);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void hideArtwork() {
        if (artworkView != null) {
            artworkView.setImageResource(android.R.color.transparent); // Clears any bitmap reference.
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            artworkView.setVisibility(INVISIBLE);
        }
    }

    private static void applyResizeMode(AspectRatioFrameLayout contentFrame,
        int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * Routes player callbacks to this view. The empty overrides ignore position discontinuities,
     * loading changes, timeline changes and errors.
     */
    final class PlayerListener implements SimpleExoPlayer.VideoListener, Player.EventListener,
        TextRenderer.Output {

        private PlayerListener() {}

        @Override
        public void onPositionDiscontinuity() {
            
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Re-evaluates the controller timeout on each state or playWhenReady change, so
            // pausing keeps the controller shown.
            maybeShowController(false);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }


        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleView != null) {
                subtitleView.a(cues);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
            if (contentFrame != null) {
                // Width is scaled by the pixel ratio: 1280x720 with ratio 1.0 gives about 1.78. A
                // height of 0 falls back to 1 rather than dividing by zero.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                contentFrame.setAspectRatio(aspectRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (shutterView != null) {
                // Hides the shutter once video has actually been drawn, which reveals the surface
                // beneath it.
                shutterView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray tracks, TrackSelectionArray selections) {
            // A track change can switch the view between video and artwork.
            updateForTracks();
        }
    }
}
