/*
 * Shows Giphy results in a RecyclerView and, when a cell image is tapped, opens a preview dialog
 * from which the GIF can be sent to the fragment's peer or added to favorites. A tap reads
 * settings and cache state on a worker thread, then builds the dialog on the main thread; the
 * dialog either starts loadPreview at once or shows the GIF size and waits for a tap on it.
 * loadPreview asks StickerManager to download the full GIF with this adapter as callback, so
 * onProgress moves the progress bar and isCancelled reports whether the dialog was dismissed. The
 * fields loaded, currentGifId, progressView and dialogDismissed are shared across threads and
 * describe only the most recently opened dialog. The base class has no items and creates no
 * holders; a subclass supplies loadData, getItemCount and the holder hooks.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.StickerEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.giffy.api.GifImage;
import com.dalveno.ui.giffy.api.GifInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the click listener for cell images and as the StickerCallback for preview downloads, so
 * one adapter instance tracks one open preview at a time.
 */
public class GiffyAdapter extends RecyclerView.Adapter<GiffyViewHolder> implements StickerManager.StickerCallback,
        View.OnClickListener {

    protected final Activity activity;
    protected final GiffySearchFragment views;
    /**
     * The base class never reads this list; subclasses replace it on the main thread and then
     * notify.
     */
    protected List<GifInfo> gifs = new ArrayList<GifInfo>();
    protected RecyclerView recyclerView;
    public Handler handler = null;

    /**
     * Static so the dimension lookup runs once per process; -1 means not read yet, and the first
     * adapter constructed fills it in.
     */
    protected static int itemWidth = -1;
    /**
     * Holds color resource ids, not resolved colors; randomPlaceholderColor picks one for each new
     * holder.
     */
    private final static int[] placeholderColors = new int[]{
        R.color.ct, R.color.cu, R.color.cv,
        R.color.cw, R.color.cx, R.color.cy
    };

    /**
     * The preview dialog most recently opened; dismissDialogs closes it.
     */
    protected ConfirmDialog dialog = null;
    /**
     * Set true when a preview load finishes on the main thread and reset to false when a new
     * dialog opens; send and collect return early until it is set.
     */
    protected boolean loaded = false;

    /**
     * Progress bar of the newest preview dialog; onProgress updates it only while the download key
     * matches currentGifId.
     */
    private CircularProgressView progressView;
    /**
     * The prompt shown when adding a favorite returns 642, kept so dismissDialogs can close it
     * too.
     */
    private ConfirmDialog alertDialog = null;

    /**
     * Raw Giphy ids, not converted sticker ids, already sent from this adapter; later sends of the
     * same id carry no JPEG preview.
     */
    protected final HashSet<String> knownStickerIds = new HashSet<String>();

    /**
     * Converted sticker id of the GIF in the open dialog; onProgress compares it with the download
     * key so progress from an earlier preview cannot move the current bar.
     */
    private String currentGifId = null;
    /**
     * Set by the dialog's dismiss listener and cleared at the start of each loadPreview;
     * isCancelled returns it to StickerManager.
     */
    private boolean dialogDismissed = false;

    /**
     * Keeps the references that dialogs, snackbars and focus changes need, and reads the item
     * width only if no earlier instance did.
     */
    public GiffyAdapter(Activity activity, Handler handler, GiffySearchFragment views, RecyclerView recyclerView) {
        this.activity = activity;
        this.handler = handler;
        this.views = views;
        this.recyclerView = recyclerView;
        if (itemWidth == -1) {
            itemWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.dr);
        }
    }

    /**
     * Must be called off the UI thread; the base class loads nothing and returns false.
     */
    public boolean loadData() {
        ThreadUtils.ensureNonUiThread();
        return false;
    }

    /**
     * Completion is ignored here; loadPreview acts on the return value of downloadIfMissing on its
     * own worker thread instead.
     */
    @Override
    public void onDone(Object key, int code, boolean success) {

    }

    /**
     * Closes both the preview and the favorites prompt; either may still be null if it was never
     * shown.
     */
    public void dismissDialogs() {
        DialogUtils.dismissDialog(dialog);
        DialogUtils.dismissDialog(alertDialog);
    }

    /**
     * Hook for subclasses; the base class creates no holder.
     */
    public GiffyViewHolder createGiffyViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public void bindGiffyViewHolder(GiffyViewHolder h, int position) {

    }

    /**
     * The base class has no items; subclasses count their own list.
     */
    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Delegates so that subclasses override the Giffy-named hooks rather than the RecyclerView
     * methods.
     */
    @Override
    public void onBindViewHolder(GiffyViewHolder holder, int position) {
        bindGiffyViewHolder(holder, position);
    }

    @Override
    public GiffyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGiffyViewHolder(parent, viewType);
    }

    /**
     * Only an ImageView whose tag is a GiffyViewHolder with a GifInfo opens a dialog; any other
     * view is ignored. Sticker state is read on a worker thread, and the dialog is then built on
     * the main thread.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ImageView) {
            final ImageView iv = (ImageView) v;
            GiffyViewHolder holder = (GiffyViewHolder) iv.getTag();
            if (holder != null) {
                final GifInfo gifInfo = holder.gifInfo;

                if (gifInfo != null) {
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            final StickerManager stickerManager = UserDataManager.getStickerManager();
                            AppSettings appSettings = UserDataManager.getUserSettings();

                            // If either manager is null the tap is dropped without feedback.
                            if (stickerManager != null && appSettings != null) {
                                // if user setting to set auto download large sticker/giffy
                                final boolean shouldAutoLoadGif = appSettings.isLargeStickerAutoplay();
                                // A GIF that is already a favorite gets the collected label and a
                                // disabled collect button in the dialog.
                                final boolean shouldCollectByDefault = stickerManager.isFavorite(StickerManager.toGiphyId(gifInfo.id));
                                // if the gif thumb is already in cache?
                                final boolean isGifCached = stickerManager.hasBytes(4, StickerManager.toGiphyId(gifInfo.id));

                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The worker may finish after the screen has closed, so no
                                        // dialog is shown on a dead activity.
                                        if (ActivityState.isActivityAlive(activity)) {
                                            showGifDialog(gifInfo, iv, shouldCollectByDefault, shouldAutoLoadGif, isGifCached);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the preview dialog, wires the send, collect and size-label taps, then decides whether
     * to fetch the full GIF at once. The cell's current drawable is shown immediately while the
     * full GIF loads; with no drawable, no dialog appears.
     */
    protected void showGifDialog(final GifInfo gifInfo, final ImageView imageView, final boolean shouldCollectByDefault, final boolean shouldAutoLoadGif, final boolean isGifCached) {
        if (gifInfo != null && imageView != null) {
            final ConfirmDialog nd = new ConfirmDialog(activity);
            nd.setContentView(R.layout.gm);
            FrameLayout fl = (FrameLayout) nd.findViewById(R.id.am_);
            final GifImageView pv = (GifImageView) fl.findViewById(R.id.ama);
            final Drawable originDrawable = imageView.getDrawable();

            if (originDrawable == null) {
                return;
            }
            pv.setImageDrawable(originDrawable);
            // The cell drawable is taken as a BitmapDrawable; its bitmap is compressed later into
            // the JPEG preview sent with the message.
            final Bitmap originBitmap = ((BitmapDrawable)originDrawable).getBitmap();

            final LinearLayout pl = (LinearLayout) fl.findViewById(R.id.amc);
            final CircularProgressView cv = (CircularProgressView) fl.findViewById(R.id.amd);
            final LinearLayout downloadInfo = (LinearLayout) fl.findViewById(R.id.amb);
            final TextView sizeText = (TextView) fl.findViewById(R.id.zv);
            final Button sendBtn = (Button) nd.findViewById(R.id.abl);
            final Button collectBtn = (Button) nd.findViewById(R.id.nj);

            // These shared fields now point at this dialog, so progress callbacks for any other
            // key are ignored.
            progressView = cv;
            currentGifId = StickerManager.toGiphyId(gifInfo.id);
            // A tap on the size label starts the download that was held back because neither
            // autoplay nor Wi-Fi applied and the GIF is over 512 KB. It passes false for
            // shouldCollectByDefault, so a successful load enables the collect button.
            sizeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if device is not connected, show network error and do nothing
                    if (!NetworkMonitor.isCachedConnected()) {
                        SnackbarUtils.showSnackbar(recyclerView, R.string.k4, -1);
                    } else {
                        downloadInfo.setVisibility(View.GONE);
                        sizeText.setVisibility(View.GONE);
                        loadPreview(gifInfo, pv, pl, cv, downloadInfo, sendBtn, collectBtn, GiffyAdapter.this, false);
                    }
                }
            });

            // Preview, spinner and size panel get the same centered box before any bytes arrive,
            // so all three overlap exactly.
            setPreviewSize(gifInfo, pv, pl, downloadInfo);

            sendBtn.setText(R.string.fq);
            // Both buttons stay disabled until loadPreview obtains a drawable.
            sendBtn.setEnabled(false);
            collectBtn.setEnabled(false);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps until a preview load has completed.
                    if (!loaded) {
                        return;
                    }

                    // Building and sending happen on the internal thread because createMessage
                    // refuses the UI thread; the dialog is dismissed at once, without waiting for
                    // the send result.
                    ThreadDispatcher.postToInternal(new Runnable() {
                        @Override
                        public void run() {
                            StickerManager sm = UserDataManager.getStickerManager();
                            // Type 15 with the sticker MIME type; null when there is no login, and
                            // then nothing is sent.
                            MessageEntry msg = createMessage(15, "application/sticker");

                            if (msg == null) {
                                return;
                            }

                            String stickerId = StickerManager.toGiphyId(gifInfo.id);
                            msg.sticker = new StickerEntry();
                            msg.sticker.stickerId = stickerId;

                            // URL, size and dimensions come from the cached GifInfo looked up by
                            // raw id; without it the sticker carries only its id.
                            GifInfo stickerInfo = sm.getGifInfo(gifInfo.id);
                            if (stickerInfo != null) {
                                msg.sticker.downloadUrl = stickerInfo.images.getOriginal().url;
                                msg.sticker.height = stickerInfo.images.getOriginal().height;
                                msg.sticker.width = stickerInfo.images.getOriginal().width;
                                msg.sticker.size = stickerInfo.images.getOriginal().size;
                            }

                            // The preview is a quality-30 JPEG of the cell bitmap. A 45000-byte
                            // result is sent, while a 70000-byte one exceeds the 60000 limit and
                            // the sticker goes without a preview. The id is marked known before
                            // compressing, so a dropped preview is not retried on the next send.
                            byte[] previewBytes = null;
                            // if target peer does not know about this sticker, send with the preview bytes
                            if (!knownStickerIds.contains(gifInfo.id)) {
                                knownStickerIds.add(gifInfo.id);
                                if (originBitmap != null) {
                                    previewBytes = ImageUtils.toByteArray(originBitmap, Bitmap.CompressFormat.JPEG, 30);
                                }

                                if (previewBytes != null) {
                                    FileLogger.info("previewBytes.length:" + previewBytes.length);
                                    // if size is larger than 60kB, clear it
                                    if (previewBytes.length > 60000) {
                                        previewBytes = null;
                                    }
                                }

                                if (previewBytes == null || previewBytes.length == 0) {
                                    FileLogger.info("the sticker: " + gifInfo.id + " will send without preview");
                                } else {
                                    FileLogger.info("the sticker: " + gifInfo.id + " has extra: " + previewBytes.length);
                                }
                            } else {
                                FileLogger.info("the sticker: " + gifInfo.id + " is known to peer, do not send extra");
                            }

                            // if possible, send the preview too
                            if (MessageSender.getInstance().sendMessageWithExtra(false, msg, previewBytes, true)) {
                                // Only a successful send records history, broadcasts the change,
                                // logs analytics and finishes the picker activity.
                                UserDataManager.getStickerManager().addGiffyHistory(gifInfo);
                                BroadcastHelper.broadcast("action.send_giffy_message_changed");
                                // logger
                                Analytics.EventParams eventParams = Analytics.EventParams.create();
                                eventParams.put("message_sticker_actions", "giphy_page_send");
                                eventParams.put("message_sticker_type", "giphy");
                                Analytics.logEventWithMap(AppContext.getContext(), "message", eventParams.getParams());

                                activity.finish();
                            }
                        }
                    });

                    DialogUtils.dismissDialog(nd);
                }
            });

            // For an existing favorite the collected label is shown with the button locked, and
            // loadPreview is told not to enable it.
            if (shouldCollectByDefault) {
                collectBtn.setText(R.string.je);
                collectBtn.setEnabled(false);
            } else {
                collectBtn.setText(R.string.jd);
            }
            // Disables the button before the worker runs so a second tap cannot add twice. It is
            // enabled again only on the 642 result and stays disabled for any other outcome,
            // including the early return when loading has not finished.
            collectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkMonitor.isCachedConnected()) {
                        SnackbarUtils.showSnackbar(sizeText, R.string.k4, -1);
                    } else {
                        collectBtn.setEnabled(false);
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!loaded) {
                                    return;
                                }
                                StickerManager sm = UserDataManager.getStickerManager();
                                String stickerId = StickerManager.toGiphyId(gifInfo.id);

                                int result = sm.addFavorite(stickerId);

                                // 642 leads to a prompt whose positive button opens the favorites
                                // screen; 200 counts as added; any other code leaves the button
                                // disabled with no message.
                                if (result == 642) {
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activity != null && !activity.isFinishing()) {
                                                collectBtn.setEnabled(true);
                                                ConfirmDialog cd = new ConfirmDialog(activity);
                                                cd.setMessage(R.string.p_);
                                                cd.setNegativeButton(R.string.bb, null);
                                                cd.setPositiveButton(R.string.pb, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerFavoriteFragment.class, null, 1);
                                                    }
                                                });
                                                cd.show();
                                                // Stored so dismissDialogs can close it along with
                                                // the screen.
                                                alertDialog = cd;
                                            }
                                        }
                                    });
                                } else if (result == 200) {
                                    SnackbarUtils.showSnackbar(recyclerView, R.string.j1, -1);
                                    // notify that the favorites have changed
                                    BroadcastHelper.broadcast("action.sticker_favorite_changed");
                                    // After a successful add the button takes the same collected,
                                    // disabled state as an existing favorite.
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            collectBtn.setText(R.string.je);
                                            collectBtn.setEnabled(false);
                                        }
                                    });

                                    Analytics.logEventWithParam(AppContext.getContext(), "sticker", "sticker_collect", "giphy");
                                }
                            }
                        });
                    }
                }
            });

            // The dialog is registered and loaded is reset before any load starts, so send and
            // collect wait for this GIF's load.
            dialog = nd;
            loaded = false;
            // cancel the pending download once the dialog is dismissed
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogDismissed = true;
                }
            });

            // Focus leaves both search widgets and moves to the status text before the dialog
            // appears.
            views.searchEditText.clearFocus();
            views.searchView.clearFocus();
            views.statusText.requestFocus();

            // 512 << 10 is 524288 bytes. For example, a 2000000-byte GIF off Wi-Fi with autoplay
            // off is not fetched unless cached; the panel shows 1.9 MB and waits for a tap.
            int size = gifInfo.images.getOriginal().size;
            // if it is not wifi connection and gif size is larger than 0.5M, prompt to load
            if (shouldAutoLoadGif || NetworkMonitor.isWifi() || size <= (512 << 10)) {
                loadPreview(gifInfo, pv, pl, cv, downloadInfo, sendBtn, collectBtn, this, shouldCollectByDefault);
                nd.show();
            } else {
                // show the image gif size
                if (isGifCached) {
                    // GIF bytes already in the cache are loaded without asking about the size.
                    loadPreview(gifInfo, pv, pl, cv, downloadInfo, sendBtn, collectBtn, GiffyAdapter.this, shouldCollectByDefault);
                } else {
                    setSizeText(downloadInfo, sizeText, size);
                }
                nd.show();
            }
        } else {
            FileLogger.info("bad args, do not show gif dialog");
        }
    }

    /**
     * Below 1 MiB the size shows whole kilobytes, truncated: 524288 gives 512 KB and 1023 gives 0
     * KB. From 1 MiB up it shows one truncated decimal: 1572864 bytes gives mb = 15 and the text
     * 1.5 MB.
     */
    private void setSizeText(LinearLayout downloadInfo, TextView sizeText, int size) {
        downloadInfo.setVisibility(View.VISIBLE);
        String sizeStr = "";
        if (size < (1024 * 1024)) {
            sizeStr = size / 1024 + " KB";
        } else {
            int mb =  (int)(size * 10F / (1024 * 1024));
            sizeStr = (mb/10) + "." + (mb % 10) + " MB";
        }
        sizeText.setText(sizeStr);
        sizeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.acz, 0, 0, 0);
    }

    /**
     * Fits the frames rendition into a box at most 200 dp high and d5 wide while keeping its
     * aspect ratio. With maxHeight 600 px and maxWidth 800 px, a 480x270 GIF first gets width
     * 600*480/270 = 1066; that is over 800, so the width becomes 800 and the height 800*270/480 =
     * 450.
     */
    private void setPreviewSize(GifInfo gifInfo, View preview, View progress, View downloadInfo) {
        final GifImage gif = gifInfo.images.frames;
        final int maxWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.d5);
        final int maxHeight = ScreenUtils.dpToPx(200);

        int realWidth = maxHeight * gif.width / gif.height;
        int realHeight = maxHeight;
        if (realWidth > maxWidth) {
            realWidth = maxWidth;
            realHeight = realWidth * gif.height / gif.width;
        }

        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(realWidth, realHeight);
        previewParams.gravity = Gravity.CENTER;
        preview.setLayoutParams(previewParams);
        progress.setLayoutParams(previewParams);
        downloadInfo.setLayoutParams(previewParams);
    }

    /**
     * Fetches the full GIF of kind 4 on a worker thread, with callback receiving progress and
     * cancel checks, then shows it in the preview on the main thread. dialogDismissed is cleared
     * first so an earlier dismissal does not cancel this load.
     */
    private void loadPreview(final GifInfo gifInfo, final GifImageView preview, final LinearLayout progress, final CircularProgressView cv,
                             final LinearLayout downloadInfo,
                             final Button sendBtn, final Button collectBtn, final StickerManager.StickerCallback callback, final boolean shouldCollectByDefault) {
        dialogDismissed = false;
        // Without a connection the spinner is not shown, but the worker still runs; if
        // downloadIfMissing returns false, the size panel appears again.
        if (NetworkMonitor.isConnected()) {
            downloadInfo.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            cv.setMaxProgress(100);
            cv.setIsIndeterminate(false);
            cv.setProgress(0);
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                StickerManager sm = UserDataManager.getStickerManager();
                // With no sticker manager nothing further happens, and a spinner that was shown
                // stays visible.
                if (sm == null) {
                    return;
                }

                String key = StickerManager.toGiphyId(gifInfo.id);
                // False means no bytes: the spinner hides, both buttons are locked and the size
                // label returns so the user can tap it again. loaded stays false.
                if (!sm.downloadIfMissing(4, key, callback)) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            collectBtn.setEnabled(false);
                            sendBtn.setEnabled(false);
                            TextView sizeText = (TextView) downloadInfo.findViewById(R.id.zv);
                            setSizeText(downloadInfo, sizeText, gifInfo.images.getOriginal().size);
                        }
                    });
                    return;
                }

                // Decoded on the worker thread and may be null; then the buttons stay disabled,
                // but loaded still becomes true.
                final Drawable d = sm.getDrawable(4, key);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        downloadInfo.setVisibility(View.GONE);
                        if (d != null) {
                            if (!shouldCollectByDefault) {
                                collectBtn.setEnabled(true);
                            }
                            sendBtn.setEnabled(true);
                        }
                        loaded = true;

                        // Checked after the buttons and loaded are updated, so those changes
                        // happen even while the activity is closing; only the image swap is
                        // skipped.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        if (d != null) {
                            preview.setImageDrawable(d);
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run off the UI thread. An outgoing message from the logged-in user to the picker's
     * peer; null without a login.
     */
    MessageEntry createMessage(int type, String mimeType) {
        ThreadUtils.ensureNonUiThread();

        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
        if (le == null || TextUtils.isEmpty(le.hid)) {
            return null;
        }

        MessageEntry msg = new MessageEntry();
        // A random UUID gives each send its own message id, even when the same sticker is sent
        // twice.
        msg.uuid = UUID.randomUUID().toString();
        msg.type = type;
        msg.mimeType = mimeType;
        msg.senderHid = le.hid;
        // Sender id and conversation id both take the peer account, while senderHid holds the
        // local login hid; subType and direction are fixed constants.
        msg.senderId = views.peerAccount;
        msg.conversationId = views.peerAccount;
        msg.timestamp = System.currentTimeMillis();
        msg.subType = 1;
        msg.direction = 5;

        return msg;
    }

    /**
     * Returns a color resource id chosen uniformly from the six entries, using a new Random on
     * each call.
     */
    public int randomPlaceholderColor() {
        int l = placeholderColors.length;
        Random r = new Random();
        int idx = r.nextInt(l);
        return placeholderColors[idx];
    }

    /**
     * total is bytes received so far, so 300000 of 1200000 gives 25 percent. The product is
     * computed in long, so sizes above about 21 MB do not overflow before the division.
     */
    @Override
    public void onProgress(Object key, final int code, boolean cancellable, long total, long totalSize) {
        final int percent = (int) (total * 100 / totalSize);
        final String id = (String) key;
        // Keys other than the open dialog's id are dropped before anything is posted to the main
        // thread.
        if (id != null && id.equals(currentGifId) && progressView != null) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // check again on the main thread before updating the progress view
                    if (id != null && id.equals(currentGifId) && progressView != null) {
                        progressView.setProgress(percent);
                    }
                }
            });
        }
    }

    /**
     * Ignores the key: every download using this callback is reported cancelled once the current
     * dialog is dismissed, until the next loadPreview resets the flag.
     */
    @Override
    public boolean isCancelled(Object key) {
        return dialogDismissed;
    }
}
