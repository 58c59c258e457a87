/*
 * Renders a sticker message as a chat cell and provides a full-screen viewer for it.
 * StickerMessageView.bindData first peeks at drawables that are already decoded and sizes the
 * image and its overlay. For an incomplete image it starts a StickerLoadTask on the adapter's
 * worker pool; that task loads drawables off the UI thread, posts the result back, and may start a
 * StickerMessageLoader whose progress reaches the cell through updateProgress. Cells showing the
 * same sticker id share one loader, found through StickerMessageLoader.findLoader and tracked in
 * the weak boundViews map, so a retry on one cell moves all of them onto the new load. The overlay
 * switches between hidden, progress and download-prompt modes in setOverlayMode, driven by load
 * state, network state and send state; StickerViewerFragment, opened from updateNameIcon, loads
 * package details and pricing in the background and drives purchase, download, favorite and
 * forward actions.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.camera.ScaleImageView;
import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.data.entry.StoreDownloadEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.sticker.StickerProgressButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONException;

public class StickerMessageView extends ChatCellView implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Global switch read by updateRewardVisibility: when true, any sticker over 100 KB makes that
     * method return true, which changes how applyOverlay and StickerLoadTask treat the sticker.
     */
    public static boolean largeImageAllowed = false;

    static final int screenSize = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth());
    /**
     * Largest side in pixels a sticker image or overlay may take: half of the shorter screen side,
     * so 540 on a 1080 x 1920 screen.
     */
    static final int maxImageSize = (int)(Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) * 0.5);
    /**
     * Smallest side kept when a very wide or very tall sticker is scaled down: a tenth of the
     * shorter screen side, 108 on a 1080 x 1920 screen; below it the side is clamped and the image
     * cropped.
     */
    static final int minImageSize = (int)(Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) * 0.1);

    /**
     * Guards the boundViews and loader-listener updates made in bindData.
     */
    static final Object cacheLock = new Object();
    /**
     * Maps each bound cell to the loader it listens to, or to null when it listens to none. Weak
     * keys let recycled cells drop out once they are collected; onClick walks the keys to move
     * every cell that shows the same sticker onto a retried loader.
     */
    static final WeakHashMap<StickerMessageView, StickerMessageLoader> boundViews = new WeakHashMap<StickerMessageView, StickerMessageLoader>();

    /**
     * Adapter from the last bindData; it supplies the worker pool, the UI handler and the shared
     * StickerManager used by the load paths.
     */
    protected ConversationAdapter chatSession;
    /**
     * The StickerLoadTask started for the current binding; bindData stops it when the cell is
     * rebound so a stale task cannot write into the reused cell.
     */
    protected StickerLoadTask pendingLoadTask = null;
    /**
     * Shared loader this cell listens to, set by StickerLoadTask or by a retry in onClick;
     * applyOverlay reads its forceReload flag.
     */
    protected StickerMessageLoader imageLoader = null;

    /**
     * What the image view currently shows: loaded means the final image is in place, failed means
     * the download prompt is active and a tap on the overlay retries. applyLoadResult replaces it
     * with each new result.
     */
    protected DrawableState displayState = new DrawableState();
    protected WeakReference<Bitmap> cachedBitmap = null;
    /**
     * Taken from the adapter in bindData; every lookup of sticker type, stored bytes, drawables,
     * packages and favorites goes through it.
     */
    protected StickerManager stickerStore = null;

    RoundCornerFrameLayout rootLayout2 = null;
    ImageView imageView = null;
    LinearLayout overlayLayout = null;
    CircularProgressView progressView = null;
    TextView progressText = null;
    ImageView stateIcon = null;
    /**
     * Scale type chosen by copyMessageDebugInfo for the computed size and applied when
     * applyLoadResult sets a drawable.
     */
    ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER;

    /**
     * Kept so onDetachedFromWindow can dismiss both dialogs when the cell leaves the window.
     */
    private ConfirmDialog alertDialog = null;
    private ProgressDialog progressDialog3 = null;
    /**
     * Last percentage shown by updateProgress; -1 lets the first update, even 0, through, and
     * bindData resets it for each sticker.
     */
    int lastProgress = -1;
    /**
     * Id of the sticker the cell is bound to; load tasks and loaders compare against it to detect
     * that the cell was rebound.
     */
    String stickerId = "";

    public StickerMessageView(Activity activity, LayoutInflater inflater, long layoutResId) {
        super(activity, inflater, 15, layoutResId);
        initLayout(inflater, R.layout.hr);
    }

    /**
     * Inflates the rounded frame holding the image, the overlay with its spinner and text, and the
     * state icon, then routes image and overlay clicks and long clicks to this cell. The overlay
     * and state icon start hidden; setOverlayMode shows them later.
     */
    private void initLayout(LayoutInflater inflater, int layoutResId) {
        rootLayout2 = (RoundCornerFrameLayout) inflater.inflate(layoutResId, this, false);
        rootLayout2.setRoundCornerInDP(6);
        imageView = (ImageView) rootLayout2.findViewById(R.id.ama);
        overlayLayout = (LinearLayout) rootLayout2.findViewById(R.id.amc);
        progressView = (CircularProgressView) rootLayout2.findViewById(R.id.amd);
        progressText = (TextView) rootLayout2.findViewById(R.id.ame);
        stateIcon = (ImageView) rootLayout2.findViewById(R.id.amf);
        // Caps the image view at maxImageSize on both sides, the same limit copyMessageDebugInfo
        // sizes against.
        imageView.setMaxHeight(maxImageSize);
        imageView.setMaxWidth(maxImageSize);
        if (this instanceof View.OnClickListener) {
            imageView.setOnClickListener(this);
        }
        if (this instanceof View.OnLongClickListener) {
            imageView.setOnLongClickListener(this);
        }
        setVisibilityIfChanged(overlayLayout, View.GONE);
        setVisibilityIfChanged(stateIcon, View.GONE);
        if (this instanceof View.OnClickListener) {
            overlayLayout.setOnClickListener(this);
        }
        if (this instanceof View.OnLongClickListener) {
            overlayLayout.setOnLongClickListener(this);
        }
        setContentView(rootLayout2);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing here keeps a dialog opened from this cell from outliving the window the cell
        // was attached to.
        DialogUtils.dismissDialog(alertDialog);
        DialogUtils.dismissDialog(progressDialog3);
        super.onDetachedFromWindow();
    }

    /**
     * Builds the action menu for a long press and returns false, showing nothing, while the
     * overlay is visible. For sticker type 1, save needs the sticker not to be a favorite and
     * either notifyFlag off or the package downloaded; forward needs only the latter. Donate
     * appears when rewardIcon is visible, and delete always. Any type other than 1 or 2 gets
     * delete alone.
     */
    @Override
    public boolean onLongClick(View view) {
        if(overlayLayout.getVisibility() == View.VISIBLE) {
            FileLogger.info("progress frame is visible, do not allow long click");
            return false;
        }
        int stickerType = stickerStore.getStickerType(messageEntry.sticker.stickerId);
        switch (stickerType) {
            case 1:
                List<MessageAction> list1 = new ArrayList<MessageAction>();
                boolean isFavorite = stickerStore.isFavorite(messageEntry.sticker.stickerId);
                String packageID = stickerStore.getPackageIdOf(messageEntry.sticker.stickerId);
                StoreDetailEntry packageDetail = stickerStore.getPackageDetail(packageID);
                StoreDownloadEntry downloadEntry = stickerStore.getDownloadEntry(packageID);
                // A package counts as downloaded when its store detail is free or its download
                // entry has status 4. Example: a paid package with status 4 is downloaded; a paid
                // one with status 2 is not.
                boolean downloadedSticker = (packageDetail != null && !packageDetail.needPay) || (downloadEntry != null && downloadEntry.status == 4);
                // With notifyFlag set and no downloaded package, neither save nor forward is
                // offered.
                if (!isFavorite && (!messageEntry.notifyFlag || downloadedSticker)) {
                    list1.add(MessageAction.SAVESTICKER);
                }
                if (!messageEntry.notifyFlag || downloadedSticker) {
                    list1.add(MessageAction.FORWARD);
                }
                if (rewardIcon.getVisibility() == View.VISIBLE) {
                    list1.add(MessageAction.DONATE);
                }
                list1.add(MessageAction.DELETE);
                MessageAction[] actionList1 = new MessageAction[list1.size()];
                list1.toArray(actionList1);
                showActionMenu(getContext(), messageEntry, actionList1);
                break;
            case 2:
                List<MessageAction> list2 = new ArrayList<MessageAction>();
                boolean isFavorite2 = stickerStore.isFavorite(messageEntry.sticker.stickerId);
                // Type 2 offers save whenever the sticker is not already a favorite, with no
                // download check.
                if (!isFavorite2) {
                    list2.add(MessageAction.SAVESTICKER);
                }
                if(stickerType == 1 && stickerStore.isPackageActive(messageEntry.sticker.stickerId)) {
                    list2.add(MessageAction.FORWARD);
                } else {
                    if(!messageEntry.notifyFlag) {
                        list2.add(MessageAction.FORWARD);
                    }
                }
                if (rewardIcon.getVisibility() == View.VISIBLE) {
                    list2.add(MessageAction.DONATE);
                }
                list2.add(MessageAction.DELETE);
                MessageAction[] actionList2 = new MessageAction[list2.size()];
                list2.toArray(actionList2);
                showActionMenu(getContext(), messageEntry, actionList2);
                break;
            default:
                showActionMenu(getContext(), messageEntry, new MessageAction[] { MessageAction.DELETE });
        }
        return true;
    }

    /**
     * A tap on the overlay retries a failed download; a tap on the image opens the viewer once the
     * image is loaded. Other states ignore the tap, for example a tap on the overlay while the
     * progress spinner shows.
     */
    @Override
    public void onClick(View view) {
        if (view == overlayLayout) {
            if (displayState.failed) {
                // A retry needs a connection; offline it only shows a snackbar.
                if (NetworkMonitor.isCachedConnected()) {
                    // Stops the loader this cell listened to, then joins the loader already
                    // tracked for this sticker id or creates one with false as its third argument.
                    StickerMessageLoader oldLoader = this.imageLoader;
                    this.imageLoader = null;
                    if (oldLoader != null) {
                        oldLoader.setStopped(true);
                    }
                    StickerMessageLoader loader = StickerMessageLoader.findLoader(stickerId);
                    if (loader == null) {
                        loader = new StickerMessageLoader(stickerStore, stickerId, false);
                    }
                    // sync state for all same sticker view
                    for (StickerMessageView cellView : boundViews.keySet()) {
                        // Every bound cell showing this sticker, this one included, is reset to
                        // the progress state and subscribed, so all copies of the sticker in the
                        // list show the same retry.
                        if (cellView.openChatInfo(stickerId)) {
                            cellView.imageLoader = loader;
                            cellView.displayState.failed = false;
                            cellView.displayState.loaded = false;
                            cellView.setVisibilityIfChanged(cellView.overlayLayout, View.VISIBLE);
                            cellView.progressText.setText("");
                            cellView.progressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            cellView.progressText.setVisibility(View.GONE);
                            cellView.progressView.setVisibility(View.VISIBLE);
                            loader.addListener(cellView);
                        }
                    }
                    // The chosen loader is then run on the adapter's worker pool.
                    this.chatSession.workerPool.execute(loader);
                } else {
                    SnackbarUtils.showSnackbar(overlayLayout, R.string.k4, Snackbar.LENGTH_SHORT);
                }
            }
        } else {
            if(displayState.loaded) {
                // updateNameIcon opens the full-screen viewer; sendPending is called after it.
                updateNameIcon();
                sendPending();
            }
        }
    }

    /**
     * Returns whether this cell is bound to the given sticker id; a cell whose id is null matches
     * any id. Load tasks call it to drop results for a cell that was rebound in the meantime.
     */
    public boolean openChatInfo(String stickerId) {
        if (this.stickerId == null) {
            return true;
        }
        return this.stickerId.equals(stickerId);
    }

    /**
     * Binds a message to the recycled cell, or returns false when the entry has no sticker id.
     * Before rebinding it stops the previous load task and unsubscribes from the previous loader
     * and, under cacheLock, from the loader of the old id, so no earlier download can update this
     * cell. It then resets state, sizes the views, shows a cached drawable or the placeholder,
     * sets the overlay and, for an incomplete image, starts a StickerLoadTask with forceLoad true.
     */
    @Override
    public boolean bindData(ConversationAdapter chatSession,
                            MessageEntry itemEntry,
                            int position,
                            ContactManager contactManager,
                            MessageStore database,
                            CircularDeque<MessageEntry> messageList,
                            ContactEntry peerEntry,
                            Bitmap portraitMap,
                            long firstUnreadId) {
        if (itemEntry == null || itemEntry.sticker == null || TextUtils.isEmpty(itemEntry.sticker.stickerId)) {
            return false;
        }
        String newStickerId = itemEntry.sticker.stickerId;

        StickerLoadTask oldLoadTask = this.pendingLoadTask;
        this.pendingLoadTask = null;
        if (oldLoadTask != null) {
            oldLoadTask.setStopped(true);
            // Also removes the task from chatSession.uiHandler in case it was posted there.
            this.chatSession.uiHandler.removeCallbacks(oldLoadTask);
        }

        StickerMessageLoader oldLoader = this.imageLoader;
        this.imageLoader = null;
        if (oldLoader != null) {
            oldLoader.removeListener(this);
        }

        synchronized (cacheLock) {
            if (!newStickerId.equals(stickerId)) {
                StickerMessageLoader boundTask = StickerMessageLoader.findLoader(stickerId);
                if (boundTask != null) {
                    boundTask.removeListener(this);
                }
            }
            // Registers the cell with no loader; StickerLoadTask records the loader once it
            // subscribes.
            boundViews.put(this, null);
        }

        if(itemEntry != null && itemEntry.sticker != null) {

            this.stickerId = newStickerId;
            // A fresh DrawableState clears loaded and failed, so applyLoadResult will set the new
            // drawable and a prompt from the previous sticker does not carry over.
            this.displayState = new DrawableState();
            this.cachedBitmap = null;
            this.lastProgress = -1;
            // Restores overlay taps, which setOverlayMode removes when it shows the prompt for a
            // type 1 sticker.
            overlayLayout.setOnClickListener(this);

            this.chatSession = chatSession;

            // The StickerManager is fetched once and cached on the adapter, so all cells share it.
            if (chatSession.stickerManager == null) {
                chatSession.stickerManager = UserDataManager.getStickerManager();
            }
            this.stickerStore = chatSession.stickerManager;

            boolean isSendCell = false;
            if (peerEntry != null) {
                // True when the message's senderHid equals the peer's account; without a peer
                // entry the cell is laid out with false.
                isSendCell = itemEntry.senderHid.equals(peerEntry.account);
            }

            setCellMode(isSendCell);

            bindCell(chatSession, itemEntry, position, contactManager, messageList, peerEntry, portraitMap);

            // Views are sized before any drawable is shown, so the placeholder and overlay start
            // at the sticker's final size.
            this.copyMessageDebugInfo(itemEntry);

            // A synchronous peek at drawables that are already decoded, so a cached sticker
            // appears in the same frame without waiting for the worker pool.
            DrawableState drawState = peekStickerState(this.stickerStore, newStickerId);

            if (drawState.drawable != null) {
                applyLoadResult(drawState);
            } else {
                // Without a drawable the placeholder is centered at its own size instead of being
                // stretched to the computed layout.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.bv);
            }

            // No loader exists yet, so applyOverlay decides from stored bytes, the gate and the
            // network state alone.
            applyOverlay(drawState, null);

            // Only a complete (animated) result skips the background load; a static preview still
            // starts one.
            if (!drawState.loaded) {
                this.pendingLoadTask = new StickerLoadTask(newStickerId, true);
                chatSession.workerPool.execute(this.pendingLoadTask);
            }

            return true;
        }

        return false;
    }

    /**
     * True only for sticker type 2; peekStickerState and loadStickerState try the kind 2 and kind
     * 1 drawables only for such stickers.
     */
    static boolean isStickerReady(StickerManager stickerStore, String stickerId) {
        int stickerType = stickerStore.getStickerType(stickerId);
        return stickerType == 2;
    }

    /** Whether this cell still shows the sticker a loader was started for. */
    boolean isBoundTo(String key) {
        return key != null && key.equals(stickerId);
    }

    /**
     * Chooses the overlay mode and returns true only when drawState is loaded. A loaded image or
     * stored kind 3 bytes clear the failed flag and hide the overlay for subType 5. Otherwise,
     * when updateRewardVisibility returns true, no loader, a forceReload loader or no connection
     * means prompt mode, else progress. Otherwise, with neither kind 3 nor kind 4 bytes, it is
     * progress when online and prompt when offline. Example: nothing stored, gate false, online
     * gives mode 1.
     */
    boolean applyOverlay(DrawableState drawState, StickerMessageLoader imageLoader) {
        String stickerId = this.stickerId;
        stickerStore.hasBytes(1, stickerId);
        stickerStore.hasBytes(2, stickerId);
        boolean hasLarge = stickerStore.hasBytes(3, stickerId);
        boolean hasAvatar = stickerStore.hasBytes(4, stickerId);
        // This local shadows the static field of the same name and holds the result of
        // updateRewardVisibility.
        boolean largeImageAllowed = updateRewardVisibility(this.messageEntry);

        // A loaded image wins over everything below: the prompt flag is cleared whatever the gate
        // or the network says.
        if (drawState.loaded) {
            displayState.failed = false;
            if (messageEntry.subType == 5) {
                setOverlayMode(0);
            }
            return true;
        }

        if (hasLarge) {
            displayState.failed = false;
            if (messageEntry.subType == 5) {
                setOverlayMode(0);
            }
        } else if (largeImageAllowed) {
            if (imageLoader != null) {
                // failed follows the loader's forceReload flag, so with forceReload set a tap on
                // the overlay retries.
                displayState.failed = imageLoader.forceReload;
                if (!imageLoader.forceReload && NetworkMonitor.isCachedConnected()) {
                    setOverlayMode(1);
                } else {
                    setOverlayMode(2);
                }
            } else {
                // With no loader the cell is marked failed, so an overlay tap in onClick starts
                // one.
                displayState.failed = true;
                setOverlayMode(2);
            }
        } else if (!hasAvatar && !hasLarge) {
            // Offline the prompt appears instead of a spinner that could not advance.
            if (NetworkMonitor.isCachedConnected()) {
                setOverlayMode(1);
            } else {
                setOverlayMode(2);
            }
        } else if (messageEntry.subType == 5) {
            setOverlayMode(0);
        }

        return false;
    }

    /**
     * Sizes the image view and overlay for the bound message's sticker and picks imageScaleType.
     * Width and height come from this.messageEntry in dp, halved for type 1 stickers, with 100 dp
     * replacing a zero side, and are converted to pixels. Sizes within maxImageSize are used as
     * they are with FIT_XY. Larger ones are scaled so the long side is maxImageSize; if the short
     * side then falls below minImageSize it is clamped there and CENTER_CROP crops the excess.
     */
    protected void copyMessageDebugInfo(MessageEntry mBindedData) {
        int _stickerDefaultSize=100;
        int stickerWidth = _stickerDefaultSize;
        int stickerHeight = _stickerDefaultSize;

        if (this.messageEntry != null && this.messageEntry.sticker != null) {

            int type = this.stickerStore.getStickerType(this.messageEntry.sticker.stickerId);
            if (type == 1) {
                stickerWidth = messageEntry.sticker.width != 0 ? messageEntry.sticker.width / 2 : _stickerDefaultSize;
                stickerHeight = messageEntry.sticker.height != 0 ? messageEntry.sticker.height / 2 : _stickerDefaultSize;
            } else {
                stickerWidth = messageEntry.sticker.width != 0 ? messageEntry.sticker.width : _stickerDefaultSize;
                stickerHeight = messageEntry.sticker.height != 0 ? messageEntry.sticker.height : _stickerDefaultSize;
            }
        }

        int width = ScreenUtils.dpToPx(stickerWidth);
        int height = ScreenUtils.dpToPx(stickerHeight);
        // Both sides must fit; if either is over, the else branch rescales. Example with max 540:
        // 300 x 800 px gives ratio 0.375, so a height of 540 and a width of 202.
        if (width <= maxImageSize && height <= maxImageSize) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = height;
            params.width = width;
            imageView.setLayoutParams(params);
            imageScaleType = ImageView.ScaleType.FIT_XY;

            // The overlay always gets the same size as the image, so the spinner or prompt covers
            // exactly the sticker.
            ViewGroup.LayoutParams overlayParams = overlayLayout.getLayoutParams();
            overlayParams.height = height;
            overlayParams.width = width;
            overlayLayout.setLayoutParams(overlayParams);
        } else {
            float ratio = 1.0f * width / height;
            float minSideLen = maxImageSize;
            float maxSideLen = maxImageSize;
            // Landscape: width becomes maxImageSize and height maxImageSize / ratio. Example with
            // max 540 and min 108: 800 x 200 px gives ratio 4 and 540 x 135 with FIT_XY; 2000 x
            // 200 px gives ratio 10 and 54, clamped to 540 x 108 with CENTER_CROP.
            if (ratio > 1) {
                maxSideLen = maxImageSize;
                minSideLen = maxSideLen / ratio;
                if (minSideLen < minImageSize) {
                    maxSideLen = maxImageSize;
                    minSideLen = minImageSize;
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = (int) minSideLen;
                    params.width = (int) maxSideLen;
                    imageView.setLayoutParams(params);
                    imageScaleType = ImageView.ScaleType.CENTER_CROP;

                    ViewGroup.LayoutParams overlayParams = overlayLayout.getLayoutParams();
                    overlayParams.height = (int) minSideLen;
                    overlayParams.width = (int) maxSideLen;
                    overlayLayout.setLayoutParams(overlayParams);
                } else {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = (int) minSideLen;
                    params.width = (int) maxSideLen;
                    imageView.setLayoutParams(params);
                    imageScaleType = ImageView.ScaleType.FIT_XY;

                    ViewGroup.LayoutParams overlayParams = overlayLayout.getLayoutParams();
                    overlayParams.height = (int) minSideLen;
                    overlayParams.width = (int) maxSideLen;
                    overlayLayout.setLayoutParams(overlayParams);
                }
            } else {
                // Portrait or square (ratio at most 1): height becomes maxImageSize and width
                // maxImageSize * ratio, clamped to minImageSize the same way. Example: 200 x 2000
                // px gives 54, so 108 wide by 540 high with CENTER_CROP.
                maxSideLen = maxImageSize;
                minSideLen = maxSideLen * ratio;
                if (minSideLen < minImageSize) {
                    minSideLen = minImageSize;
                    maxSideLen = maxImageSize;

                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = (int) maxSideLen;
                    params.width = (int) minSideLen;
                    imageView.setLayoutParams(params);
                    imageScaleType = ImageView.ScaleType.CENTER_CROP;

                    ViewGroup.LayoutParams overlayParams = overlayLayout.getLayoutParams();
                    overlayParams.height = (int) maxSideLen;
                    overlayParams.width = (int) minSideLen;
                    overlayLayout.setLayoutParams(overlayParams);
                } else {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = (int) maxSideLen;
                    params.width = (int) minSideLen;
                    imageView.setLayoutParams(params);
                    imageScaleType = ImageView.ScaleType.FIT_XY;

                    ViewGroup.LayoutParams overlayParams = overlayLayout.getLayoutParams();
                    overlayParams.height = (int) maxSideLen;
                    overlayParams.width = (int) minSideLen;
                    overlayLayout.setLayoutParams(overlayParams);
                }
            }
        }
    }

    /**
     * Receives download progress on the UI thread. It is ignored while the prompt is active
     * (failed); an unloaded cell is switched to progress mode when online.
     */
    public void updateProgress(boolean sending, long progress, long total) {
        ThreadUtils.ensureUiThread();
        if (displayState.failed) {
            return;
        }
        if (!displayState.loaded) {
            if (NetworkMonitor.isCachedConnected()) {
                setOverlayMode(1);
            }
        }
        // The percentage is computed in long arithmetic before narrowing. Example: 512 of 2048
        // bytes gives 25.
        int iprogress = (int)(progress * 100 / total);
        // Progress only moves forward: a repeated or lower value, such as a late callback, is
        // dropped, which also avoids redrawing the same number.
        if(lastProgress >= iprogress) {
            return;
        }
        lastProgress = iprogress;
        progressView.setProgress(iprogress);

        String percent = iprogress + " %";
        progressText.setText(percent);
    }

    /**
     * Runs on the worker pool with forceLoad false. The task then only refreshes the image and
     * overlay from stored bytes and never starts a loader. Dispatching can throw once the activity
     * is gone; that case is logged and ignored.
     */
    public void startLoadTask(boolean forceLoad) {
        // No new task is dispatched once the activity is finishing.
        if (activity.isFinishing()) { return; }
        try {
            this.pendingLoadTask = new StickerLoadTask(stickerId, false);
            this.chatSession.workerPool.execute(pendingLoadTask);
        } catch (Throwable e) {
            FileLogger.info("failed to dispatch task for post download sticker, activity might closed");
            return;
        }
    }

    /**
     * Reconciles the message's send state (subType) with its age and the sender queue, then
     * updates the resend button and overlay. It returns true for the sending (1) and failed (3)
     * states and false otherwise. Example: a message in state 1, 10 seconds old, not immediate,
     * with isVisibleToLogin false and not pending in MessageSender becomes 3 and shows the resend
     * button.
     */
    @Override
    public boolean updateSendState(MessageEntry entry, boolean immediate) {
        ThreadUtils.ensureUiThread();
        long time = System.currentTimeMillis();
        long cost = time - entry.timestamp;
        // && binds tighter than ||, so this branch runs when the message's age is not between zero
        // and three minutes and the call is not immediate, or whenever
        // ContactHelper.isVisibleToLogin is true; a sending message is then marked failed.
        if (!(cost > 0 && cost < 3 * 60 * 1000) && !immediate ||
                ContactHelper.isVisibleToLogin(activity.mPeerContact, activity.mLoginInfo)) {
            if (entry.subType == 1) {
                entry.subType = 3;
            }
        } else {
            MessageSender sender = MessageSender.getInstance();
            // After five seconds a message must still be pending in MessageSender to count as
            // sending.
            if (cost >= 5 * 1000 && (sender == null || !sender.isPending(entry.uuid))) {
                if (entry.subType == 1) {
                    FileLogger.info("message not in sending queue, mark as send failed - " + entry.uuid);
                    entry.subType = 3;
                }
            } else {
                // An immediate call moves a failed message back to sending and restamps it with
                // the current time, which restarts the three-minute window.
                if (entry.subType == 3 || immediate) {
                    entry.subType = 1;
                }
                if (immediate) {
                    entry.timestamp = time;
                }
            }
        }

        switch (entry.subType) {
            case 1:
                setVisibilityIfChanged(resendButton, View.GONE);
                setOverlayMode(1);
                FileLogger.debug("start rotating when begin sending: " + immediate);
                // scheduleSendTimeout runs only for state 1, while the progress overlay is shown.
                scheduleSendTimeout();
                return true;
            case 2:
            // States 2 and 5 show the status icon and then leave the switch to hide the overlay
            // and resend controls below.
            case 5:
                showSendStatusIcon(entry);
                break;
            // State 3 shows the resend button with its failed icon and hides the send spinner and
            // overlay.
            case 3:
                setVisibilityIfChanged(resendButton, View.VISIBLE);
                setVisibilityIfChanged(sendProgress, View.GONE);
                resendButton.setImageResource(R.drawable.acy);
                setOverlayMode(0);
                FileLogger.debug("stop rotating when send failed: " + immediate);
                return true;
            default:
                break;
        }

        // Every state other than 1 and 3 ends here with overlay, resend button and send spinner
        // hidden.
        setOverlayMode(0);
        setVisibilityIfChanged(resendButton, View.GONE);
        setVisibilityIfChanged(sendProgress, View.GONE);
        return false;
    }

    // 0: overlay hidden, 1: progress shown, 2: download prompt shown
    int overlayMode = 0;

    /**
     * Switches the overlay among hidden (0 or any other value), progress (1) and download prompt
     * (2). Setting the current mode again does nothing, so frequent calls from progress and
     * send-state updates do not reset the views. The state icon is shown only for the prompt of a
     * sticker that is not type 1.
     */
    void setOverlayMode(int mode) {
        ThreadUtils.ensureUiThread();

        if (overlayMode == mode) {
            return;
        }
        overlayMode = mode;
        boolean visible = true;

        FileLogger.info("set overlay mode - " + mode + ", " + stickerId + ", " + hashCode());

        switch (mode) {
            case 1:
                // The spinner is reset only when setVisibilityIfChanged reports a change, keeping
                // any percentage already shown.
                if (setVisibilityIfChanged(overlayLayout, View.VISIBLE)) {
                    progressText.setText("");
                    progressText.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                }
                visible = false;
                break;
            case 2:
                setVisibilityIfChanged(overlayLayout, View.VISIBLE);

                // Marks the cell failed and not loaded, which makes the next overlay tap in
                // onClick start a retry.
                displayState.failed = true;
                displayState.loaded = false;
                // Type 1 stickers get a fixed 120 dp square with an icon-only prompt; their
                // overlay tap listener is removed here and only bindData sets it again.
                if (stickerStore.getStickerType(messageEntry.sticker.stickerId) == 1) {
                    progressView.setVisibility(View.GONE);

                    ViewGroup.LayoutParams overlayParams = overlayLayout.getLayoutParams();
                    int textDownloadBtn = ScreenUtils.dpToPx(120);
                    overlayParams.height = textDownloadBtn;
                    overlayParams.width = textDownloadBtn;
                    overlayLayout.setLayoutParams(overlayParams);

                    // The root frame shrinks to the same square so the cell does not keep the
                    // sticker's size.
                    ViewGroup.LayoutParams rootParams = rootLayout2.getLayoutParams();
                    rootParams.height = textDownloadBtn;
                    rootParams.width = textDownloadBtn;
                    rootLayout2.setLayoutParams(rootParams);

                    overlayLayout.setBackgroundResource(R.color.ec);
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText("");
                    progressText.setBackgroundResource(0);
                    progressText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ae6, 0, 0, 0);

                    overlayLayout.setOnClickListener(null);
                    visible = false;
                } else {
                    // Other types are resized back to the sticker's own size and the prompt shows
                    // the download size.
                    copyMessageDebugInfo(messageEntry);

                    ViewGroup.LayoutParams params = rootLayout2.getLayoutParams();
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    params.width = FrameLayout.LayoutParams.WRAP_CONTENT;

                    progressText.setVisibility(View.VISIBLE);
                    // The size in bytes is shown only above 1 KB, as whole KB below 1024 KB and as
                    // MB with one decimal above. Example: 600000 gives 585 KB; 3500000 gives 3417
                    // KB, shown as 3.3 MB.
                    if (messageEntry.sticker.size > 1024) {
                        int ksize = messageEntry.sticker.size / 1024;
                        String ssize = ksize < 1024
                                ? (ksize + " KB")
                                : String.format("%.01f MB", ksize / 1024.0f);
                        progressText.setText(ssize);
                    } else {
                        progressText.setText("");
                    }

                    overlayLayout.setBackgroundResource(R.color.kw);

                    progressView.setVisibility(View.GONE);
                    progressText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.acz, 0, 0, 0);
                }
                break;
            default:
                visible = false;
                // Restores the spinner layout when hiding, so the next progress mode starts clean.
                if (setVisibilityIfChanged(overlayLayout, View.GONE)) {
                    progressText.setText("");
                    progressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    progressText.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
        }

        setVisibilityIfChanged(stateIcon, visible ? View.VISIBLE : View.GONE);
        if (visible) {
            stateIcon.setImageResource(R.drawable.ad8);
        } else {
            stateIcon.setImageDrawable(null);
        }
    }
    /**
     * Applies a load result on the UI thread; null is ignored. A drawable is set, with the size
     * and scale type from copyMessageDebugInfo, only if the cell does not already show a loaded
     * image. A result without a drawable is forced to not loaded. A failed flag already on the
     * cell carries over into the new state, so a late result does not clear an active prompt. The
     * result then becomes displayState.
     */
    public void applyLoadResult(DrawableState drawState) {
        ThreadUtils.ensureUiThread();

        if (drawState == null) {
            return;
        }

        if (drawState.drawable != null) {
            if (!displayState.loaded) {
                copyMessageDebugInfo(messageEntry);
                imageView.setScaleType(imageScaleType);
                imageView.setImageDrawable(drawState.drawable);
                imageView.setBackgroundResource(0);
            }
        } else {
            drawState.loaded = false;
        }

        if (displayState.failed) {
            drawState.failed = true;
        }
        displayState = drawState;
    }

    /**
     * Loads one sticker's drawables on the worker pool for the cell that created it. The sticker
     * id is captured at creation, and both the worker step and the main-thread step check that the
     * cell is still bound to it and that the task was not stopped, since the cell may be rebound
     * while loading. With forceLoad true and an incomplete result it may also subscribe the cell
     * to a shared StickerMessageLoader.
     */
    final class StickerLoadTask extends StoppableRunnable {
        private final String stickerId;
        private final boolean forceLoad;

        StickerLoadTask(String stickerId, boolean forceLoad) {
            this.stickerId = stickerId;
            this.forceLoad = forceLoad;
        }

        /**
         * Exceptions are logged here so a failed load does not escape into the worker pool.
         */
        @Override
        public void run() {
            try {
                loadSticker();
            } catch (Exception e) {
                FileLogger.debugWithThrowable("failed to load sticker data", e);
            }
        }
        public void loadSticker() {
            // A stopped task or a rebound cell ends here without loading anything.
            if (!openChatInfo(stickerId) || getStopped()) {
                FileLogger.info(StickerMessageView.this.hashCode() + " not binded to " + stickerId + ", cancelled: " + getStopped());
                return;
            }
            // The gate and the stored-bytes check are read here on the worker thread, before the
            // blocking load.
            boolean largeImageAllowed = updateRewardVisibility(messageEntry);
            stickerStore.hasBytes(1, StickerMessageView.this.stickerId);
            boolean hasSmall = stickerStore.hasBytes(2, StickerMessageView.this.stickerId);
            // May block while data is fetched, which is why this runs off the UI thread.
            DrawableState drawState = loadStickerState(stickerStore, stickerId);

            // Views are touched only on the main thread; the posted step checks the binding again
            // because the cell can be rebound between the load and the post.
            ThreadDispatcher.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!openChatInfo(stickerId) || getStopped()) {
                        return;
                    }

                    // An image already loaded is kept rather than replaced by the placeholder when
                    // nothing was found.
                    if (drawState.drawable != null) {
                        applyLoadResult(drawState);
                    } else if (!displayState.loaded) {
                        // nothing to show yet, use the placeholder
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setImageResource(R.drawable.bv);
                    }

                    // imageLoader is read when this step runs, not when it was posted.
                    applyOverlay(drawState, imageLoader);
                }
            });

            // ignore loaded files
            if (drawState.loaded || !forceLoad) {
                // With forceLoad false the task only refreshes the view, as startLoadTask relies
                // on.
                return;
            }

            // When the gate is on, stored kind 2 bytes and a drawable are enough and no loader is
            // started.
            if (largeImageAllowed && hasSmall && drawState.drawable != null) {
                return;
            }

            // There is one StickerMessageLoader per sticker id. Only the cell that creates it executes
            // it; other cells just listen.
            boolean created = false;
            StickerMessageLoader loader = StickerMessageLoader.findLoader(StickerMessageView.this.stickerId);
            if (loader == null) {
                // The loader receives the gate value as its third argument.
                loader = new StickerMessageLoader(stickerStore, StickerMessageView.this.stickerId, largeImageAllowed);
                created = true;
            }
            loader.addListener(StickerMessageView.this);
            // boundViews now maps this cell to the loader it listens to.
            boundViews.put(StickerMessageView.this, loader);

            imageLoader = loader;
            if (created) {
                chatSession.workerPool.execute(imageLoader);
            }
        }
    }

    /**
     * Returns true in three cases: the static largeImageAllowed flag is set and the sticker
     * exceeds 100 KB; there is no cached connection; or the sticker exceeds 512 KB off Wi-Fi while
     * auto-download on mobile is off. A null entry gives false. Example: 600 KB on mobile with
     * auto-download off gives true; the same sticker on Wi-Fi gives false.
     */
    static boolean updateRewardVisibility(MessageEntry mBindedData) {
        if (mBindedData == null) {
            return false;
        }
        if(StickerMessageView.largeImageAllowed && mBindedData.sticker.size > 100 * 1024) {
            return true;
        }
        if (!NetworkMonitor.isCachedConnected()) {
            return true;
        } else {
            if (mBindedData.sticker.size > 512 * 1024 && !NetworkMonitor.isCachedWifi()) {
                return !UserDataManager.getUserSettings().isAutoDownloadOnMobile();
            }
        }
        return false;
    }

    /**
     * Looks up drawables that are already available, without downloading: kind 2 then kind 1 (type
     * 2 stickers only), then kind 3, then kind 4. The state is loaded only when the drawable
     * counts as animated: kind 4 always, kind 3 only when no kind 4 bytes exist. rotation holds
     * the kind found, or -1. Example: a type 2 sticker with only kind 2 cached gives loaded false
     * and rotation 2, so bindData starts a load.
     */
    static DrawableState peekStickerState(StickerManager stickerStore, String stickerId) {
        boolean drawAnimated = false;
        boolean hasAnimated2 = stickerStore.hasBytes(4, stickerId);

        Drawable drawable = null;
        int drawType = -1;
        if (isStickerReady(stickerStore, stickerId)) {
            drawType = 2;
            drawable = stickerStore.getDrawable(2, stickerId);
            if (drawable == null) {
                drawType = -1;
            }
            if (drawable == null) {
                drawable = stickerStore.getDrawable(1, stickerId);
                if (drawable != null) {
                    drawType = 1;
                }
            }
        }
        if (drawable == null) {
            drawable = stickerStore.getDrawable(3, stickerId);
            if (drawable != null) {
                drawAnimated = !hasAnimated2;
                drawType = 3;
            }
        }
        if (drawable == null) {
            drawable = stickerStore.getDrawable(4, stickerId);
            if (drawable != null) {
                drawAnimated = true;
                drawType = 4;
            }
        }

        DrawableState state = new DrawableState();
        state.loaded = drawAnimated && drawable != null;
        state.drawable = drawable;
        state.rotation = drawType;
        return state;
    }

    /**
     * Worker-thread load using getDrawableWithDownload, which may fetch data. It tries kind 4
     * first when its bytes are stored, then kind 3, and only then kind 2 and kind 1 for type 2
     * stickers. Kind 4 and kind 3 results count as loaded, static ones do not; rotation holds the
     * kind found, or -1 when nothing loads.
     */
    static DrawableState loadStickerState(StickerManager stickerStore,
                                          String stickerId) {
        ThreadUtils.ensureNonUiThread();
        boolean drawAnimated = false;
        boolean hasAnimated = stickerStore.hasBytes(4, stickerId);

        Drawable drawable = null;
        int drawType = -1;

        if (drawable == null && hasAnimated) {
            drawable = stickerStore.getDrawableWithDownload(4, stickerId);
            if (drawable != null) {
                // also warm up the static or preview image
                if (isStickerReady(stickerStore, stickerId)) {
                    if (stickerStore.hasBytes(2, stickerId)) {
                        stickerStore.getDrawableWithDownload(2, stickerId);
                    } else if (stickerStore.hasBytes(1, stickerId)) {
                        stickerStore.getDrawableWithDownload(1, stickerId);
                    }
                }
                drawType = 4;
                drawAnimated = true;
            }
        }

        // Unlike peekStickerState, a kind 3 drawable counts as loaded here even when kind 4 bytes
        // exist.
        if (drawable == null) {
            drawable = stickerStore.getDrawableWithDownload(3, stickerId);
            if (drawable != null) {
                drawType = 3;
                drawAnimated = true;
            }
        }

        if (isStickerReady(stickerStore, stickerId)) {
            if (drawable == null) {
                drawable = stickerStore.getDrawableWithDownload(2, stickerId);
                if(drawable != null) {
                    drawType = 2;
                }
            }

            if (drawable == null) {
                drawable = stickerStore.getDrawableWithDownload(1, stickerId);
                if (drawable != null) {
                    drawType = 1;
                }
            }
        }

        DrawableState state = new DrawableState();
        state.loaded = drawAnimated && drawable != null;
        state.drawable = drawable;
        state.rotation = drawType;
        return state;
    }

    /**
     * Adds the message's sticker to favorites. A non-cancelable loading dialog is shown on the
     * main thread and addFavorite runs on a background thread; its code selects the feedback. 200
     * broadcasts the change, confirms and logs an event; 642 offers to open the favorites page and
     * also shows the generic failure snackbar; 640 and 644 have their own messages; any other code
     * shows the generic failure.
     */
    @Override
    public void openMessageEntry(final MessageEntry entry, Bundle optionsIn) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished before this posted step runs.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ProgressDialog processDialog = new LoadingDialog(activity);
                processDialog.setCancelable(false);
                processDialog.setMessage(activity.getString(R.string.b8e));
                processDialog.show();
                // Stored so onDetachedFromWindow and the result handling can dismiss it.
                progressDialog3 = processDialog;

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        int code = stickerStore.addFavorite(entry.sticker.stickerId);
                        boolean success = (code == 200);
                        if (success) {
                            Broadcasts.send("action.sticker_favorite_changed");
                            SnackbarUtils.showSnackbar(contentView, R.string.j1, Snackbar.LENGTH_SHORT);
                            Analytics.logEventWithParam(AppContext.getContext(), "sticker", "sticker_collect", "conversation_list");
                        } else {
                            // For 642 the loading dialog is dismissed on the main thread before
                            // the confirm dialog appears.
                            if (code == 642) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Activity activity = StickerMessageView.this.activity;
                                        if ( activity == null || activity.isFinishing() ) {
                                            return;
                                        }
                                        DialogUtils.dismissDialog(progressDialog3);
                                        ConfirmDialog dialog = new ConfirmDialog(activity);
                                        dialog.setMessage(R.string.p_);
                                        dialog.setNegativeButton(R.string.bb, null);
                                        dialog.setPositiveButton(R.string.pb, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerFavoriteFragment.class, null, 1);
                                            }
                                        });
                                        dialog.show();
                                        alertDialog = dialog;
                                    }
                                });
                                SnackbarUtils.showSnackbar(contentView, R.string.j0, Snackbar.LENGTH_SHORT);
                            } else if (code == 640) {
                                SnackbarUtils.showSnackbar(contentView, R.string.pr, Snackbar.LENGTH_SHORT);
                            } else if (code == 644) {
                                SnackbarUtils.showSnackbar(contentView, R.string.pf, Snackbar.LENGTH_SHORT);
                            }
                            else {
                                SnackbarUtils.showSnackbar(contentView, R.string.j0, Snackbar.LENGTH_SHORT);
                            }
                        }
                        // Dismissal is dispatched as a further task after every outcome.
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(progressDialog3);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens StickerViewerFragment for the bound message and returns true, or returns false without
     * a message or with a finishing activity. Long press in the viewer requires a friend
     * conversation, notifyFlag off or a downloaded package, and sticker type 1 or 2. Adding to
     * favorites requires the sticker not to be a favorite already. The hide flag comes from the
     * activity's mShowGiphyEntrance.
     */
    public boolean updateNameIcon(){
        if(messageEntry == null)
            return false;

        ConversationActivity activity = this.activity;
        if (activity == null || activity.isFinishing() ) {
            return false;
        }

        int type = stickerStore.getStickerType(messageEntry.sticker.stickerId);

        String packageID = stickerStore.getPackageIdOf(messageEntry.sticker.stickerId);
        StoreDetailEntry packageDetail = stickerStore.getPackageDetail(packageID);
        StoreDownloadEntry downloadEntry = stickerStore.getDownloadEntry(packageID);
        boolean downloadedSticker = (packageDetail != null && !packageDetail.needPay) || (downloadEntry != null && downloadEntry.status == 4);

        Bundle args = new Bundle();
        args.putString("intent_message_uuid", messageEntry.uuid);
        args.putString("intent_conversation_id", messageEntry.senderId);
        args.putString(StickerViewerFragment.messageUuidKey, messageEntry.uuid);
        args.putString(StickerViewerFragment.stickerIdKey, messageEntry.sticker.stickerId);
        args.putBoolean(StickerViewerFragment.canLongClickKey,
                    conversationAdapter.isFriend()
                    && (!messageEntry.notifyFlag || downloadedSticker)
                    && (type == 2 || type == 1));
        // Checks favorites by this cell's stickerId field, which bindData set from the same
        // message.
        args.putBoolean(StickerViewerFragment.canAddFavoriteKey, !stickerStore.isFavorite(stickerId));
        args.putBoolean(StickerViewerFragment.canHideGiphyKey, this.activity.mShowGiphyEntrance);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerViewerFragment.class, args, 1);
        return true;
    }

    /**
     * Full-screen viewer for one sticker message, built from the message uuid and sticker id in
     * its arguments. Type 1 stickers use the animated image view with package details, price and a
     * download button filled in by loadStickerInfo. Type 2 stickers use the zoomable static view
     * and an entry to GiffySearchFragment. As a StickerCallback it gets package download progress
     * and completion to update the button; long press offers save and forward.
     */
    public static class StickerViewerFragment extends AbstractConversationFragment implements StickerManager.StickerCallback, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public static String messageUuidKey = "key.message_uuid";
        public static String stickerIdKey = "key.sticker_id";
        public static String canLongClickKey = "key.can_long_click";
        public static String canAddFavoriteKey = "key.can_add_favorite";
        public static String canHideGiphyKey = "key.can_hide_giphy_entrance";
        /**
         * Largest texture side from queryMaxTextureSize, computed on the first loadImage and
         * shared by later viewers; -1 means not yet queried.
         */
        static int maxTextureSize = -1;
        public static final HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();
        /**
         * Message and sticker ids from the arguments; onCreateView leaves the fragment when either
         * is empty.
         */
        String messageUuid2 = null;
        String stickerId = null;
        boolean longClickEnabled = true;
        boolean canAddFavorite = true;
        boolean hideGiphyEntrance = false;
        FrameLayout contentFrame = null;
        ScaleImageView staticImageView = null;
        ImageView animatedImageView = null;
        MessageEntry messageEntry = null;
        LinearLayout giffyEntry = null;
        private int stickerType = -1;
        /**
         * Download entries by package id, filled by startDownload and the StickerCallback methods
         * so progress updates find the entry.
         */
        protected Map<String, StoreDownloadEntry> downloadEntries = new HashMap<>();
        protected Map<String, Boolean> downloadPaused = new HashMap<>();
        StickerProgressButton downloadButton;
        ImageView typeIcon,moreIcon;
        TextView titleView,sizeView,descView,priceHintView,priceView;
        View infoRow,purchaseLayout;
        private StickerManager stickerStoreRef;
        /**
         * Holds the billing inventory from loadStickerInfo and answers ownership and price lookups
         * by package id.
         */
        private StickerCatalog downloadTracker = new StickerCatalog();
        private BillingManager purchaseHelper;
        private String detailStickerId;
        /**
         * Store detail and download entry of the sticker's package, written on a background thread
         * by loadStickerInfo; onLongClick copies them into locals before checking them.
         */
        private StoreDetailEntry storeDetail;
        private StoreDownloadEntry downloadEntry;
        /**
         * The image view in use: animatedImageView for type 1 stickers, staticImageView for every
         * other type.
         */
        ImageView activeImageView;
        /**
         * Paints the window black, then obtains the StickerManager on a background thread and
         * registers as its listener on the main thread.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            Activity act = (Activity) context;
            Window w = act.getWindow();
            w.getDecorView().setBackgroundResource(android.R.color.black);

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final StickerManager manager = UserDataManager.getStickerManager();
                    stickerStoreRef = manager;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Registration is skipped when the fragment has already lost its
                            // activity.
                            if (getActivity() != null) {
                                manager.addListener(StickerViewerFragment.this);
                            }
                        }
                    });
                }
            });

        }

        /**
         * Unregisters from the StickerManager so no more callbacks reach this fragment; nothing is
         * done if the manager was never obtained.
         */
        @Override
        public void onDetach() {
            super.onDetach();

            if (stickerStoreRef != null) {
                stickerStoreRef.removeListener(this);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            purchaseHelper = BillingManager.getInstance();
        }

        /**
         * Navigation back leaves through presentDefault, which also plays the page-finish
         * animation.
         */
        @Override
        protected void setupTitleBar(DalvenoContainerActivity container, AppBarLayout appBar, YCTitleBar titleBar) {
            titleBar.setTitle(R.string.p9);
            titleBar.setNavigationIcon(R.drawable.ah1);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StickerViewerFragment.this.presentDefault();
                }
            });
        }

        /**
         * Reads the arguments, inflates the layout and collects the views, then obtains the
         * StickerManager on a background thread. Back on the main thread, and only while the
         * activity is alive, the sticker type picks the active image view and the visible rows,
         * and the image is loaded on an IO thread. loadStickerInfo is called in either case but
         * acts only when the type was set to 1. Missing ids end the fragment and return no view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();

            // A missing uuid becomes an empty string, which the check below treats like an empty
            // one.
            this.messageUuid2 = args.getString(messageUuidKey, "").trim();
            this.stickerId = args.getString(stickerIdKey);
            if (TextUtils.isEmpty(messageUuid2) || TextUtils.isEmpty(stickerId)) {
                this.presentDefault();
                return null;
            }

            this.longClickEnabled = args.getBoolean(canLongClickKey);
            this.canAddFavorite = args.getBoolean(canAddFavoriteKey);
            this.hideGiphyEntrance = args.getBoolean(canHideGiphyKey, false);

            FrameLayout contentFrame = (FrameLayout) inflater.inflate(R.layout.ef, container, false) ;
            this.contentFrame = contentFrame;
            contentFrame.setOnClickListener(this);
            contentFrame.setOnLongClickListener(this);

            this.staticImageView = (ScaleImageView) contentFrame.findViewById(R.id.ama);
            this.staticImageView.setOnClickListener(this);
            this.staticImageView.setZoomEnabled(false);

            this.animatedImageView = (ImageView) contentFrame.findViewById(R.id.amg);
            this.animatedImageView.setOnClickListener(this);
            this.animatedImageView.setOnLongClickListener(this);
            this.giffyEntry = (LinearLayout) contentFrame.findViewById(R.id.ajt);
            this.typeIcon = (ImageView) contentFrame.findViewById(R.id.a26);
            this.infoRow = contentFrame.findViewById(R.id.amx);
            this.titleView = (TextView) contentFrame.findViewById(R.id.amr);
            this.sizeView = (TextView) contentFrame.findViewById(R.id.air);
            this.descView = (TextView) contentFrame.findViewById(R.id.ug);
            this.purchaseLayout = contentFrame.findViewById(R.id.ae6);
            this.priceHintView = (TextView) contentFrame.findViewById(R.id.ae5);
            this.priceView = (TextView) contentFrame.findViewById(R.id.tu);
            this.downloadButton = (StickerProgressButton) contentFrame.findViewById(R.id.vq);
            this.moreIcon = (ImageView) contentFrame.findViewById(R.id.aye);

            // The button starts in state 1 before any download entry is known.
            downloadButton.setDrawCircle(true);
            downloadButton.setState(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    stickerStoreRef = UserDataManager.getStickerManager();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Views are updated only while the activity is alive and the manager
                            // was obtained.
                            if(isActivityAlive() && stickerStoreRef != null) {
                                stickerType = stickerStoreRef.getStickerType(stickerId);
                                activeImageView = staticImageView;
                                if(stickerType == 1) {
                                    staticImageView.setVisibility(View.GONE);
                                    animatedImageView.setVisibility(View.VISIBLE);
                                    activeImageView = animatedImageView;
                                    // A type 1 sticker is shown at its natural size, centered,
                                    // until setImageSize computes a layout size.
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activeImageView.getLayoutParams();
                                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    lp.gravity = Gravity.CENTER;
                                    activeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    activeImageView.setLayoutParams(lp);

                                    giffyEntry.setVisibility(View.GONE);
                                    moreIcon.setVisibility(View.GONE);
                                    downloadButton.setVisibility(View.VISIBLE);
                                    titleView.setText(R.string.h0);
                                } else if (stickerType == 2) {
                                    animatedImageView.setVisibility(View.GONE);
                                    staticImageView.setVisibility(View.VISIBLE);
                                    // The giffyEntry row is hidden when the caller passed the hide
                                    // flag.
                                    giffyEntry.setVisibility(hideGiphyEntrance ? View.GONE : View.VISIBLE);
                                    moreIcon.setVisibility(View.VISIBLE);
                                    titleView.setText(R.string.h0);
                                    descView.setText(R.string.gz);
                                    typeIcon.setImageResource(R.drawable.ad2);
                                    giffyEntry.setOnClickListener(StickerViewerFragment.this);
                                } else {
                                    giffyEntry.setVisibility(View.GONE);
                                }
                                // The image loads on an IO thread once activeImageView is set.
                                ThreadDispatcher.executeIo(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadImage();
                                    }
                                });
                            }

                            loadStickerInfo();
                        }
                    });
                }
            });
            return contentFrame;
        }

        /**
         * Releases the billing helper whenever the fragment pauses.
         */
        @Override
        public void onPause() {
            super.onPause();
            if(purchaseHelper != null) {
                purchaseHelper.dispose();
            }
        }

        /**
         * Loads package details and pricing for a type 1 sticker and fills the info row and
         * download button. On a background thread it queries the inventory and resolves the
         * package. Title, description, size and preview come from the installed package when it is
         * active, else from the stored store detail, else from fetchPackageDetail when the preview
         * or title is still missing. The UI is filled only when title, preview and description all
         * exist and the package is for sale; otherwise the rows and button stay unwired.
         */
        private void loadStickerInfo(){
            if(stickerType != 1) {
                return;
            }
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // The inventory is stored first so the ownership and price lookups in the
                    // click handler below can use it.
                    Inventory inventory = purchaseHelper.queryInventory(downloadTracker.getStickerIds(), 3500L);
                    downloadTracker.setInventory(inventory);

                    if (stickerType == 1) {
                        StickerManager stickerManager = UserDataManager.getStickerManager();
                        String packageId = stickerManager.getPackageIdOf(stickerId);
                        StoreDetailEntry detailEntry = null;

                        detailStickerId = packageId;
                        detailEntry = UserDataManager.getStickerManager().getPackageDetail(detailStickerId);
                        storeDetail = detailEntry;

                        // With no package id, storeDetail keeps the lookup result but nothing is
                        // shown.
                        if (TextUtils.isEmpty(packageId)) {
                            return;
                        }

                        boolean exist = false;
                        // The package counts as installed only if it is in the active package
                        // list.
                        String[] packages = stickerManager.getActivePackageIds();
                        if (packages != null && packages.length > 0) {
                            for (String pk : packages) {
                                if (packageId.equals(pk)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }

                        String title = null;
                        int size = 0;
                        String description = null;
                        boolean isOnlineForSale = true;
                        Bitmap localPreview = null, previewBitmap = null;

                        if (exist && detailEntry != null) {
                            // The installed package is read at the store detail's version; its
                            // item count is the size shown.
                            StickerPackage packageInfo = stickerManager.getPackageInfo(packageId, detailEntry.version);
                            if (packageInfo != null) {
                                previewBitmap = stickerManager.loadPackagePreview(
                                        packageInfo.packageId, detailEntry.version,
                                        packageInfo.packageId, packageInfo.avatarName);
                                try {
                                    title = TimeFormatter.getLocalizedJsonValue(packageInfo.title);
                                    description = TimeFormatter.getLocalizedJsonValue(packageInfo.description);
                                    size = packageInfo.itemCount;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                localPreview = previewBitmap;
                            } else {
                                StoreDetailEntry detail = stickerManager.getPackageDetail(packageId);
                                if (detail != null) {
                                    previewBitmap = stickerManager.getAvatarPreview(packageId, detail.avatarUrl);
                                    // A package is for sale only when its status is ONLINE, in any
                                    // letter case.
                                    isOnlineForSale = "ONLINE".equalsIgnoreCase(detail.status);
                                    try {
                                        title = TimeFormatter.getLocalizedJsonValue(detail.title);
                                        description = TimeFormatter.getLocalizedJsonValue(detail.description);
                                        size = detail.size;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    localPreview = previewBitmap;
                                }
                                storeDetail = detail;
                            }
                        }
                        // fetchPackageDetail replaces preview, title, description, size, sale
                        // status and storeDetail together.
                        if (localPreview == null || title == null) {
                            String fallbackPackageId = stickerManager.getPackageIdOf(stickerId);
                            StoreDetailEntry detail = stickerManager.fetchPackageDetail(fallbackPackageId);
                            if (detail != null) {
                                previewBitmap = stickerManager.getAvatarPreview(fallbackPackageId, detail.avatarUrl);
                                isOnlineForSale = "ONLINE".equalsIgnoreCase(detail.status);
                                try {
                                    title = TimeFormatter.getLocalizedJsonValue(detail.title);
                                    description = TimeFormatter.getLocalizedJsonValue(detail.description);
                                    size = detail.size;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                storeDetail = detail;
                            }
                        }

                        // Stored for onLongClick and for the button state set below.
                        StoreDownloadEntry downloadEntry = UserDataManager.getStickerManager().getDownloadEntry(packageId);
                        StickerViewerFragment.this.downloadEntry = downloadEntry;
                        // Effectively final copies so the main-thread runnable below can read the
                        // values.
                        Bitmap previewBitmap1 = previewBitmap;
                        boolean isOnlineForSale1 = isOnlineForSale;
                        int size1 = size;
                        String title1 = title;
                        String description1 = description;

                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (title1 != null && previewBitmap1 != null && description1 != null && isOnlineForSale1) {
                                    giffyEntry.setVisibility(View.VISIBLE);
                                    if(typeIcon != null){
                                        typeIcon.setImageBitmap(previewBitmap1);
                                    }
                                    giffyEntry.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle args = new Bundle();
                                            args.putString("extra.package.id", packageId);
                                            args.putBoolean("extra.judge.guide", true);
                                            args.putBoolean("extra.show.back", true);
                                            DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerPreviewFragment.class, args, 1);
                                        }
                                    });

                                    downloadButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Paid packages go through billing. An owned package
                                            // only needs confirmation. Otherwise, with a non-empty
                                            // name from resolveStickerName, the purchase dialog is
                                            // shown and a successful purchase starts the download;
                                            // with an empty name, a dialog built here points to
                                            // the app's store page. Free packages download at
                                            // once.
                                            if (v instanceof StickerProgressButton && storeDetail != null) {
                                                if (storeDetail.needPay) {
                                                    final String itemPrice = downloadTracker.resolveStickerName(storeDetail.packageId);
                                                    boolean ownsSticker = downloadTracker.ownsSticker(storeDetail.packageId);
                                                    if (ownsSticker) {
                                                        purchaseHelper.showConfirmDialog(
                                                                getActivity(),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        startDownload(storeDetail);
                                                                    }
                                                                });
                                                    } else {
                                                        if (!TextUtils.isEmpty(itemPrice)) {
                                                            // A pending purchase shows a progress dialog; a
                                                            // failed one leaves the button as it is.
                                                            purchaseHelper.setCallback(new BillingListener() {
                                                                @Override
                                                                public void onPurchaseSucceeded(String productId) {
                                                                    startDownload(storeDetail);
                                                                }

                                                                @Override
                                                                public void onPurchasePending(String productId) {
                                                                    purchaseHelper.showProgressDialog(getActivity(), productId);
                                                                }

                                                                @Override
                                                                public void onPurchaseFailed(String productId) {
                                                                }
                                                            });
                                                            String price = downloadTracker.getStickerTitle(storeDetail.packageId);
                                                            purchaseHelper.showPurchaseDialog(getActivity(), itemPrice, title1, price);
                                                        } else {
                                                            ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                                            dialog.setMessage(R.string.pl);
                                                            dialog.setPositiveButton(R.string.pm, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    Intent intent = new Intent();
                                                                    // Targets the store app's package when it is
                                                                    // installed; otherwise any handler of the market
                                                                    // link may open it.
                                                                    intent.setData(Uri.parse("market://details?id=" + AppContext.getContext().getPackageName()));
                                                                    if (PackageHelper.isPackageInstalled(AppContext.getContext(), "com.android.vending")) {
                                                                        intent.setPackage("com.android.vending");
                                                                    }
                                                                    try {
                                                                        // NEW_TASK is needed because the activity is started
                                                                        // from the application context.
                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        AppContext.getContext().startActivity(intent);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        Intent intent1 = new Intent();
                                                                        intent1.setAction(Intent.ACTION_VIEW);
                                                                        intent1.setData(Uri.parse("https://videochat-app.example"));
                                                                        try {
                                                                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                            AppContext.getContext().startActivity(intent1);
                                                                        } catch (Exception ex) {
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            dialog.setNegativeButton(R.string.bb, null);
                                                        }
                                                    }
                                                } else {
                                                    startDownload(storeDetail);
                                                }
                                            }
                                        }
                                    });

                                    if (titleView != null) {
                                        titleView.setText(title1);
                                    }
                                    if (size1 > 0) {
                                        String ssize;
                                        // Same KB and MB formatting as the cell's prompt. Example:
                                        // 2500000 bytes gives 2441 KB, shown as (2.4 MB).
                                        int ksize = size1 / 1024;
                                        if (ksize < 1024) {
                                            ssize = ksize + " KB";
                                        } else {
                                            ssize = String.format("%.01f MB", ksize / 1024.0f);
                                        }
                                        sizeView.setText("(" + ssize + ")");
                                        // Runs after layout so both widths are measured, then caps
                                        // the title width so the size label stays inside the row.
                                        sizeView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                int infoRowW = infoRow.getWidth();
                                                int sizeWidth = sizeView.getWidth();
                                                titleView.setMaxWidth(infoRowW - sizeWidth);
                                            }
                                        }, 20);
                                    }
                                    if (descView != null) {
                                        descView.setText(description1);
                                    }
                                    // Without a store detail the package is treated as free, with
                                    // an empty package id.
                                    boolean needPay = storeDetail == null ? false : storeDetail.needPay;
                                    String itemPrice = storeDetail == null ? "" : storeDetail.packageId;
                                    if (needPay) {
                                        if (descView != null) {
                                            descView.setVisibility(View.GONE);
                                        }
                                        purchaseLayout.setVisibility(View.VISIBLE);
                                        priceHintView.setVisibility(View.GONE);
                                        priceView.setText(downloadTracker.getStickerTitle(itemPrice));
                                        priceView.setVisibility(View.VISIBLE);
                                    } else {
                                        if (descView != null) {
                                            descView.setVisibility(View.VISIBLE);
                                        }
                                        purchaseLayout.setVisibility(View.GONE);
                                    }
                                    downloadButton.setNeedPay(needPay);

                                    // The button reflects the stored download entry: status 1
                                    // ready, status 2 in progress, status 4 finished and disabled;
                                    // no entry leaves the initial state.
                                    if(downloadEntry != null){
                                        downloadButton.setEnabled(true);
                                        if (downloadEntry.status == 1) {
                                            downloadButton.setProgress(0);
                                            downloadButton.setState(1);
                                        } else if (downloadEntry.status == 2) {
                                            // The long cast keeps downloaded * 100 from
                                            // overflowing int for large packages; a total of 0
                                            // gives 0. Example: 3000000 of 6000000 bytes gives 50.
                                            int progress = downloadEntry.total == 0 ? 0 : (int) ((long) downloadEntry.downloaded * 100 / downloadEntry.total);
                                            // Status 2 at 100 percent is shown as finished and
                                            // disabled, the same as status 4.
                                            if (progress == 100) {
                                                downloadButton.setProgress(100);
                                                downloadButton.setState(3);
                                                downloadButton.setEnabled(false);
                                                downloadButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                                            } else {
                                                downloadButton.setProgress(progress);
                                            }
                                        } else if (downloadEntry.status == 4) {
                                            downloadButton.setProgress(100);
                                            downloadButton.setEnabled(false);
                                            downloadButton.setState(3);
                                            downloadButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Sizes activeImageView with the same rules as copyMessageDebugInfo, halving type 1 sizes
         * and clamping to maxImageSize and minImageSize, but with FIT_CENTER instead of FIT_XY and
         * with no overlay. Example with max 540 and min 108: 2000 x 200 px becomes 540 x 108 with
         * CENTER_CROP.
         */
        protected void setImageSize(MessageEntry mBindedData) {

            int _stickerDefaultSize=100;
            int stickerWidth = _stickerDefaultSize;
            int stickerHeight = _stickerDefaultSize;
            if (mBindedData != null && mBindedData.sticker != null) {
                int type = UserDataManager.getStickerManager().getStickerType(mBindedData.sticker.stickerId);
                FileLogger.info("mBindedData.sticker.type:"+type+", stickerId:"+mBindedData.sticker.stickerId);
                if (type == 1) {
                    stickerWidth = mBindedData.sticker.width != 0 ? mBindedData.sticker.width / 2 : _stickerDefaultSize;
                    stickerHeight = mBindedData.sticker.height != 0 ? mBindedData.sticker.height / 2 : _stickerDefaultSize;
                } else {
                    stickerWidth = mBindedData.sticker.width != 0 ? mBindedData.sticker.width : _stickerDefaultSize;
                    stickerHeight = mBindedData.sticker.height != 0 ? mBindedData.sticker.height : _stickerDefaultSize;
                }
            }

            int width = ScreenUtils.dpToPx(stickerWidth);
            int height = ScreenUtils.dpToPx(stickerHeight);

            if (width <= StickerMessageView.maxImageSize && height <= StickerMessageView.maxImageSize) {
                ViewGroup.LayoutParams params = activeImageView.getLayoutParams();
                params.height = height;
                params.width = width;
                activeImageView.setLayoutParams(params);
                activeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                float ratio = 1.0f * width / height;
                float minSideLen = StickerMessageView.maxImageSize;
                float maxSideLen = StickerMessageView.maxImageSize;
                if (ratio > 1) {
                    maxSideLen = StickerMessageView.maxImageSize;
                    minSideLen = maxSideLen / ratio;
                    if (minSideLen < StickerMessageView.minImageSize) {
                        maxSideLen = StickerMessageView.maxImageSize;
                        minSideLen = StickerMessageView.minImageSize;
                        activeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ViewGroup.LayoutParams params = activeImageView.getLayoutParams();
                        params.height = (int) minSideLen;
                        params.width = (int) maxSideLen;
                        activeImageView.setLayoutParams(params);
                    } else {
                        activeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ViewGroup.LayoutParams params = activeImageView.getLayoutParams();
                        params.height = (int) minSideLen;
                        params.width = (int) maxSideLen;
                        activeImageView.setLayoutParams(params);
                    }
                } else {
                    maxSideLen = StickerMessageView.maxImageSize;
                    minSideLen = maxSideLen * ratio;
                    if (minSideLen < StickerMessageView.minImageSize) {
                        minSideLen = StickerMessageView.minImageSize;
                        maxSideLen = StickerMessageView.maxImageSize;

                        ViewGroup.LayoutParams params = activeImageView.getLayoutParams();
                        params.height = (int) maxSideLen;
                        params.width = (int) minSideLen;
                        activeImageView.setLayoutParams(params);
                        activeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        ViewGroup.LayoutParams params = activeImageView.getLayoutParams();
                        params.height = (int) maxSideLen;
                        params.width = (int) minSideLen;
                        activeImageView.setLayoutParams(params);
                        activeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
            }
        }

        /**
         * Starts or refreshes a package download. The entry comes from downloadEntries, then from
         * the StickerManager, else a new entry is made at status 1 with the store version. Its
         * url, total and downloaded are reset from the store detail and saved. Status 1 starts the
         * download; status 4 downloads again only when the store version is newer and a connection
         * exists; any other status keeps only the saved reset. Example: status 4 at version 3 with
         * store version 4 downloads again.
         */
        private void startDownload(StoreDetailEntry b) {
            if (b == null) {
                return;
            }
            final String packageId = b.packageId;
            final StoreDownloadEntry current = downloadEntries.get(packageId);
            final StickerManager stickerManager = UserDataManager.getStickerManager();
            StoreDownloadEntry entry = current;
            if (current == null) {
                entry = stickerManager.getDownloadEntry(packageId);
                if (entry != null) {
                    downloadEntries.put(packageId, entry);
                }
            }
            // A new entry starts at status 1, so the first click always starts a download.
            if (entry == null) {
                entry = new StoreDownloadEntry();
                entry.packageId = b.packageId;
                entry.status = 1;
                entry.version = b.version;
            }
            entry.url = b.url;
            entry.total = b.size;   // total size
            entry.downloaded = 0;     // nothing finished yet
            stickerManager.saveDownloadEntry(entry.packageId, entry);
            downloadEntries.put(entry.packageId, entry);
            if (entry.status == 1) {
                final StoreDownloadEntry entry1 = entry;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // downloadPackage runs on a background thread and gets the button along
                        // with the entry.
                        stickerManager.downloadPackage(downloadButton, b.packageId, entry1, 3);
                    }
                });
                // Status 2 is set on the same entry object after the download has been dispatched.
                entry.status = 2;
                downloadEntries.put(entry.packageId, entry);
                downloadPaused.put(entry.packageId, false);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the button to a 0 percent progress state on the main thread.
                        downloadButton.setProgress(0);
                        downloadButton.setState(2);
                    }
                });
            } else if (entry.status == 4 && b.version > entry.version) {
                // A re-download needs a live connection; otherwise a snackbar is shown and nothing
                // is dispatched.
                if (!NetworkMonitor.isConnected()) {
                    SnackbarUtils.showSnackbar(downloadButton, R.string.n1, Snackbar.LENGTH_SHORT);
                    return;
                }
                final StoreDownloadEntry entry1 = entry;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        stickerManager.downloadPackage(downloadButton, b.packageId, entry1, 3);
                    }
                });
                entry.status = 2;
                downloadEntries.put(entry.packageId, entry);
                downloadPaused.put(entry1.packageId, false);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        downloadButton.setProgress(0);
                        downloadButton.setState(2);
                    }
                });
            }
        }
        /**
         * Loads the viewer image on an IO thread. It reads the message by uuid and stores it in
         * messageEntry, which onLongClick needs before it shows a menu. Kind 4 is used when its
         * bytes are stored and it loads, else kind 3, else kind 1. Each drawable goes to the main
         * thread: to activeImageView for type 1 stickers, to the zoomable static view otherwise.
         */
        protected void loadImage() {
            ThreadUtils.ensureNonUiThread();
            // The texture limit is queried once and kept in the static field for later viewers.
            if(maxTextureSize<0) {
                maxTextureSize = queryMaxTextureSize();
                FileLogger.info("this device support max texture size: "+maxTextureSize);
            }
            StickerManager stickerStore = UserDataManager.getStickerManager();
            MessageStore chatStore = UserDataManager.getChatManager();
            if(stickerStore == null || chatStore == null) {
                return;
            }

            MessageEntry messageEntry = chatStore.loadMessage(this.messageUuid2);
            if (messageEntry == null) {
                return;
            }
            this.messageEntry = messageEntry;
            stickerStore.hasBytes(3, stickerId);
            boolean hasLarge = stickerStore.hasBytes(4, stickerId);
            Drawable drawable = null;
            boolean drawed = false;
            if (hasLarge) {
                drawable = stickerStore.getDrawableWithDownload(4, stickerId);
                if (drawable != null) {
                    final Drawable bmp = drawable;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // A drawable larger than the texture limit makes the view use a
                            // software layer, since a hardware-accelerated view cannot draw a
                            // bitmap beyond the maximum texture size.
                            if (bmp.getIntrinsicHeight()>maxTextureSize||bmp.getIntrinsicWidth()>maxTextureSize){
                                activeImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                            if(stickerType == 1) {
                                FileLogger.info(bmp.getIntrinsicHeight() + ", w:" + bmp.getIntrinsicWidth());
                                activeImageView.setImageDrawable(bmp);
                                setImageSize(messageEntry);
                            } else if(activeImageView == staticImageView) {
                                staticImageView.setFitScreenImageDrawable(bmp);
                            }
                        }
                    });
                    drawed = true;
                }
            }
            // Fallback order is kind 3, then kind 1; if neither loads, the view stays empty.
            if(!drawed) {
                drawable = stickerStore.getDrawableWithDownload(3, stickerId);
                if (drawable == null) {
                    drawable = stickerStore.getDrawableWithDownload(1, stickerId);
                }
                if (drawable != null) {
                    final Drawable finalDrawable = drawable;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (finalDrawable.getIntrinsicHeight()>maxTextureSize||finalDrawable.getIntrinsicWidth()>maxTextureSize){
                                activeImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                            if(stickerType == 1) {
                                // For the fallback kinds the size is set first, and FIT_CENTER
                                // then overrides the scale type chosen by setImageSize.
                                setImageSize(messageEntry);
                                activeImageView.setImageDrawable(finalDrawable);
                                activeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                FileLogger.info(finalDrawable.getIntrinsicHeight()
                                        + ",finalBmp w:" + finalDrawable.getIntrinsicWidth() + ",mImageView.scaleType:" + staticImageView.getScaleType());
                            } else if(activeImageView == staticImageView) {
                                staticImageView.setFitScreenImageDrawable(finalDrawable);
                            }
                        }
                    });
                }
            }

        }

        /**
         * Returns the largest value of the queried attribute across all EGL configs of the default
         * display, and never less than 2048. A first call with no array reads the config count,
         * and a second fills an array of that size. The display is terminated before returning.
         * Example: configs reporting 4096 and 8192 give 8192; no configs give 2048.
         */
        public static int queryMaxTextureSize() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] numConfigs = new int[1];
            egl.eglGetConfigs(display, null, 0, numConfigs);
            EGLConfig[] configs = new EGLConfig[numConfigs[0]];
            egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs);
            int[] value = new int[1];
            int max = 0;
            for(int i=0; i<numConfigs[0]; i++) {
                // 12332 is EGL_MAX_PBUFFER_WIDTH
                egl.eglGetConfigAttrib(display, configs[i], 12332, value);
                if (max < value[0]) {
                    max = value[0];
                }
            }
            egl.eglTerminate(display);
            return Math.max(max, 2048);
        }

        /**
         * The billing helper gets the first chance at activity results; results it does not handle
         * go to the default handling.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (this.purchaseHelper == null || !this.purchaseHelper.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Only the giffyEntry row of a type 2 sticker reacts: it opens GiffySearchFragment for the
         * message's sender. Taps on the image views and the content frame are ignored here.
         */
        @Override
        public void onClick(View v) {
            if(v == giffyEntry) {
                if(stickerType == 2) {
                    MessageEntry messageEntry = UserDataManager.getChatManager().loadMessage(messageUuid2);
                    if(messageEntry == null) {
                        return;
                    }
                    Bundle args = new Bundle();
                    args.putString("key.giffy.peer_account", messageEntry.senderId);
                    args.putInt("key.from", 1);
                    DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), GiffySearchFragment.class, args, 2);
                }
            }
        }

        int moveCount = 0;
        float downX = 0, downY = 0;
        /**
         * Counts moves since the touch went down and measures the distance at release; it returns
         * false, so the event is never consumed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if(action == MotionEvent.ACTION_DOWN) {
                moveCount = 0;
                downX = event.getX();
                downY = event.getY();
            } else if(action == MotionEvent.ACTION_MOVE) {
                moveCount ++;
            } else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                int avialdPixel = ScreenUtils.dpToPx(4);
                float upDx = Math.abs(event.getX() - downX);
                float upDy = Math.abs(event.getY() - downY);
                if (moveCount < 2 && (upDx < avialdPixel) && (upDy < avialdPixel)) {
                }
            }
            return false;
        }

        /**
         * Shows save and forward for a sticker whose message loadImage has loaded and whose long
         * press the caller allowed. A message with notifyFlag set is blocked unless the package is
         * free or downloaded. Save appears while canAddFavorite holds. The chosen action runs on a
         * background thread: action id 2 opens ShareActivity for the message, and id 5 adds the
         * favorite with the same result codes as the cell's openMessageEntry.
         */
        @Override
        public boolean onLongClick(final View v) {
            // Snapshots of fields written by loadStickerInfo, so every check below sees the same
            // values.
            StoreDetailEntry finalStoreDetail1 = storeDetail;
            StoreDownloadEntry finalEntry1 = downloadEntry;
            if (this.longClickEnabled && messageEntry != null) {
                boolean downloadedSticker = (finalStoreDetail1 != null && !finalStoreDetail1.needPay) || (finalEntry1 != null && finalEntry1.status == 4);
                if(DebugFlags.debug){
                    String hasBuy = ""+downloadedSticker;
                    String needPay = " null ";
                    if(finalStoreDetail1 != null){
                        String downloaded = " null ";
                        if(finalEntry1 != null){
                            downloaded = (finalEntry1.status == 4)+"";
                        }
                        needPay = finalStoreDetail1.needPay + " ,downloaded : " + downloaded;
                    }
                    FileLogger.info("hasBuy : "+hasBuy+" ,needPay : "+needPay);
                }
                if ( messageEntry.notifyFlag && !downloadedSticker) {
                    // not able to save these
                    return false;
                }
                List<MessageAction> list = new ArrayList<MessageAction>();
                if (this.canAddFavorite) {
                    list.add(MessageAction.SAVESTICKER);
                }
                if (!messageEntry.notifyFlag || downloadedSticker) {
                    list.add(MessageAction.FORWARD);
                }
                int count = list.size();
                if (count == 0) {
                    return false;
                }
                MessageAction[] actions = new MessageAction[count];
                list.toArray(actions);
                ListDialog dialog = new ListDialog(getActivity());
                List<String> itemsList = new ArrayList<String>();
                for (MessageAction action : actions) {
                    itemsList.add(AppContext.getContext().getString(action.getTextRes()));
                }
                dialog.setItems(itemsList);
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                // position indexes the same actions array that built the dialog
                                // items.
                                int actionType = actions[position].getActionId();
                                switch (actionType) {
                                    case 2:
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The fragment's context is used as the activity;
                                                // the share page is not opened once it is finishing.
                                                Activity activity = (Activity)getContext();
                                                if(activity == null || activity.isFinishing()) {
                                                    return;
                                                }
                                                Bundle args = new Bundle();
                                                args.putString("extra_msg_entry_uuid", messageUuid2);
                                                DalvenoContainerActivity.presentFragment(activity, ShareActivity.class, args);
                                                PageAnimation.pageStart(activity);
                                            }
                                        });
                                        break;
                                    case 5:
                                        StickerManager stickerManager = UserDataManager.getStickerManager();
                                        if (stickerManager == null) {
                                            return;
                                        }
                                        int code = stickerManager.addFavorite(stickerId);
                                        if (code == 642) {
                                            ThreadDispatcher.postToMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final Activity activity = StickerViewerFragment.this.activity;
                                                    if(activity == null || activity.isFinishing()) {
                                                        return;
                                                    }
                                                    ConfirmDialog dialog = new ConfirmDialog(activity);
                                                    dialog.setMessage(R.string.p_);
                                                    dialog.setNegativeButton(R.string.bb, null);
                                                    dialog.setPositiveButton(R.string.pb, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int which) {
                                                            DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerFavoriteFragment.class, null, 1);
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                        } else if (code == 640) {
                                            SnackbarUtils.showSnackbar(downloadButton, R.string.pr, Snackbar.LENGTH_SHORT);
                                        } else if (code == 644) {
                                            SnackbarUtils.showSnackbar(downloadButton, R.string.pf, Snackbar.LENGTH_SHORT);
                                        } else if (code == 200) {
                                            Broadcasts.send("action.sticker_favorite_changed");
                                            // After a successful save, the next menu no longer
                                            // offers it.
                                            canAddFavorite = false;
                                            SnackbarUtils.showSnackbar(downloadButton, R.string.j1, Snackbar.LENGTH_SHORT);
                                            Analytics.logEventWithParam(AppContext.getContext(), "sticker", "sticker_collect", "conversation_preview");
                                        } else {
                                            SnackbarUtils.showSnackbar(downloadButton, R.string.j0, Snackbar.LENGTH_SHORT);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });
                dialog.show();
                return true;
            }
            return false;
        }

        /**
         * Handles progress for a package download. args must be the package id string; anything
         * else is ignored. The entry's counts are updated, and on the main thread the button shows
         * the percentage while the entry has status 2 and the finished state at status 4. Example:
         * 1500000 of 6000000 bytes gives 25.
         */
        @Override
        public void onProgress(Object args, int type, boolean force, final long current, long total) {

            // Computed in long arithmetic, so 100 * current does not overflow before the division.
            final int percent = (int) (100 * current / total);
            if (args == null) {
                return;
            }
            if (!(args instanceof String)) {
                return;
            }
            final String packageId = (String) args;
            final StoreDownloadEntry entry = downloadEntries.get(packageId);
            if (entry != null) {
                entry.downloaded = (int) current;
                entry.total = (int) total;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (entry.status == 2) {
                            downloadButton.setProgress(percent);
                        } else if (entry.status == 4) {
                            downloadButton.setProgress(100);
                            downloadButton.setState(3);
                            downloadButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
                        }
                    }
                });
            }


        }

        /**
         * Handles the end of a package download keyed by package id. On success the entry, taken
         * from downloadEntries or from the StickerManager, is marked finished with status 4 and
         * full size, saved on a background thread, and the button shows done. On failure the entry
         * goes back to status 1 and the button to its start state. The entry changes only when
         * storeDetail is known, but the button is updated either way.
         */
        @Override
        public void onDone(Object args, int type, boolean succeeded) {
            if (succeeded) {
                StoreDownloadEntry entry1 = null;
                if (args == null) {
                    return;
                }
                if (!(args instanceof String)) {
                    return;
                }
                final String packageId = (String) args;
                final StoreDownloadEntry entry = downloadEntries.get(packageId);
                if (entry != null) {
                    entry1 = entry;
                } else {
                    entry1 = UserDataManager.getStickerManager().getDownloadEntry(packageId);
                    if(entry1 != null) {
                        downloadEntries.put(packageId, entry1);
                    }
                }
                final StoreDownloadEntry finalEntry = entry1;
                if(storeDetail != null && finalEntry != null) {
                    // The counts come from the store detail's size, not from the reported
                    // progress.
                    finalEntry.downloaded = storeDetail.size;
                    finalEntry.packageId = storeDetail.packageId;
                    finalEntry.total = storeDetail.size;
                    finalEntry.finished = true;
                    finalEntry.status = 4;
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            UserDataManager.getStickerManager().saveDownloadEntry(finalEntry.packageId, finalEntry);
                        }
                    });
                }
                downloadButton.setProgress(100);
                downloadButton.setState(3);
                downloadButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.mr));
            } else {
                StoreDownloadEntry entry1 = null;
                if (args == null) {
                    return;
                }
                if (!(args instanceof String)) {
                    return;
                }
                String packageId = (String) args;
                final StoreDownloadEntry current = downloadEntries.get(packageId);
                if (current != null) {
                    entry1 = current;
                } else {
                    entry1 = UserDataManager.getStickerManager().getDownloadEntry(packageId);
                    if(entry1 != null) {
                        downloadEntries.put(packageId, entry1);
                    }
                }
                final StoreDownloadEntry finalEntry = entry1;
                if(storeDetail != null && finalEntry != null) {
                    finalEntry.status = 1;
                    finalEntry.finished = false;
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            UserDataManager.getStickerManager().saveDownloadEntry(finalEntry.packageId, finalEntry);
                        }
                    });
                }
                downloadButton.setState(1);
                downloadButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.bw));
            }
        }

        /**
         * Always false: no download is cancelled through this listener.
         */
        @Override
        public boolean isCancelled(Object o) {
            return false;
        }

        @Override
        protected int getPresentType() {
            return 4;
        }


        /**
         * Plays the page-finish animation after leaving, when an activity is still attached.
         */
        @Override
        public void presentDefault() {
            super.presentDefault();
            FragmentActivity host = getActivity();
            if(host != null) PageAnimation.pageFinish(host);
        }

        @Override
        public String getPageName() {
            return "stickerViewer";
        }
    }

}
