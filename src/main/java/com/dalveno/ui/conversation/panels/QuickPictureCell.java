/*
 * Shows one picture or video thumbnail in a horizontal RecyclerView, with a selection overlay and
 * a button drawn over it. init must run after inflation and before bind, because bind and its load
 * task use the cache, worker pool, layout manager and cellSize that init stores. bind keys the
 * image by path, modification time, size and cellSize. It shows a memory-cached bitmap at once;
 * otherwise it shows a placeholder while a StoppableRunnable decodes the image on the WorkerPool
 * and posts it back to the main thread. onScrollStateChanged restarts the pending load for
 * on-screen cells once scrolling settles, and stops it for off-screen ones. Clicks on the image
 * toggle selection through the QuickPictureAdapter; clicks on the button pass the file to the
 * activity or to the sticker panel fragment on the IO thread.
 */
package com.dalveno.ui.conversation.panels;

import ai.evroza.videochat.ContactStoreProvider;
import ai.evroza.videochat.ConversationStickerPanelFragment;
import ai.evroza.videochat.DateTimeUtils;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.MediaItem;
import ai.evroza.videochat.MediaLimits;
import ai.evroza.videochat.QuickPictureAdapter;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.StoppableRunnable;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.WorkerPool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.conversation.ConversationActivity;

import java.io.File;

public class QuickPictureCell extends FrameLayout implements View.OnClickListener {
    /**
     * Shared by all cells. The value -1 means it has not been read yet, so only the first init
     * reads the dimension resource.
     */
    private static int itemMargin = -1;

    private ConversationActivity activity;
    private ConversationStickerPanelFragment fileHandler;
    private QuickPictureAdapter selectionListener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private WorkerPool taskExecutor = null;
    /**
     * Decode task for the key currently bound, kept so that a rebind or a scroll change can stop
     * it and take it out of taskExecutor.
     */
    private StoppableRunnable loadTask;

    private ContactStoreProvider imageCache = null;
    private ImageView imageView;
    private View overlayView;
    private ImageButton removeButton;

    private TextView captionText;
    private ImageView gifBadge;

    /**
     * Adapter position from the last bind. It picks the leading margin and is compared against the
     * visible range when loads are scheduled.
     */
    private int position;
    /**
     * Height that every thumbnail gets, upper bound on its width, and the last part of the cache
     * key.
     */
    private int cellSize;

    /**
     * Replaced on each bind; the image click handler reads whatever item is bound when the click
     * arrives.
     */
    public MediaItem item = null;
    /**
     * Static and rewritten by every init as 96dp in pixels; thumbnails narrower than this are
     * widened to it.
     */
    private static int minWidth;

    public QuickPictureCell(Context context) {
        this(context, (AttributeSet)null);
    }

    public QuickPictureCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickPictureCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before bind. A null imageCache, taskExecutor or layoutManager would make bind
     * throw once an image needs loading.
     */
    public void init(ConversationActivity activity,
                     ConversationStickerPanelFragment fileHandler, RecyclerView recyclerView, LinearLayoutManager layoutManager,
                     QuickPictureAdapter selectionListener,
                     WorkerPool taskExecutor,
                     ContactStoreProvider imageCache,
                     int cellSize) {
        this.activity = activity;
        this.fileHandler = fileHandler;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.selectionListener = selectionListener;
        this.taskExecutor = taskExecutor;
        this.imageCache = imageCache;
        this.cellSize = cellSize;
        minWidth = ScreenUtils.dpToPx(96);
        if(itemMargin < 0) {
            itemMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.hk);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView)findViewById(R.id.a26);
        overlayView = findViewById(R.id.sv);
        removeButton = (ImageButton)findViewById(R.id.ai3);
        captionText = (TextView)findViewById(R.id.vt);
        gifBadge = (ImageView)findViewById(R.id.a20);

        // Both clickable views share this listener, and onClick tells them apart by view id.
        removeButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
    }

    /**
     * Rebinding with an unchanged key skips the whole image, badge and caption step and only
     * refreshes the margins and the selection views.
     */
    public void bind(MediaItem item, int position) {
        this.position = position;
        this.item = item;

        final FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams)imageView.getLayoutParams();
        if(layoutParams != null) {
            // Cells are recycled, so the margin has to be set both ways: position 0 gets
            // itemMargin on the image and overlay, and every other position is reset to 0.
            if(position == 0) {
                layoutParams.leftMargin = itemMargin;
                final FrameLayout.LayoutParams overlayParams =
                        (FrameLayout.LayoutParams)overlayView.getLayoutParams();
                if(overlayParams != null) {
                    overlayParams.leftMargin = itemMargin;
                    overlayView.setLayoutParams(overlayParams);
                }
            } else {
                layoutParams.leftMargin = 0;
                final FrameLayout.LayoutParams overlayParams =
                        (FrameLayout.LayoutParams)overlayView.getLayoutParams();
                if(overlayParams != null) {
                    overlayParams.leftMargin = 0;
                    overlayView.setLayoutParams(overlayParams);
                }
            }
        }

        // Plain string concatenation, for example path "/a.jpg", lastModified 1000, size 200 and
        // cellSize 300 give "/a.jpg1000200300". The same file shown at another cell size therefore
        // gets its own cache entry.
        final String key = item.path + item.lastModified + item.size + cellSize;

        // do we really need reload image ?
        final String currentKey = (String)imageView.getTag();
        final boolean needLoadImage = (currentKey == null || !currentKey.equals(key));

        if(needLoadImage) {
            // The tag marks which key this view now shows. The main-thread callback compares
            // against it, so a bitmap decoded for an earlier item is dropped.
            imageView.setTag(key);

            final Bitmap cachedBitmap = imageCache.getMemoryBitmap(key);
            // Sized from the item's own dimensions first, so the placeholder already takes up the
            // expected width before the bitmap arrives.
            resizeImage(item.width, item.height);
            if (cachedBitmap == null) {
                imageView.setImageResource(R.drawable.aft);
                imageView.setBackgroundResource(R.color.hs);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // The task of the previous item bound to this recycled cell is stopped and removed
                // before a new one replaces it.
                if (loadTask != null) {
                    loadTask.setStopped(true);
                    taskExecutor.remove(loadTask);
                }
                loadTask = new StoppableRunnable() {
                    @Override
                    public void run() {
                        // The stopped flag is checked before the decode, after the decode and
                        // before posting, so a task cancelled part way through does no further
                        // work.
                        if (getStopped()) {
                            return;
                        }
                        // The cache is checked again inside the task. Only a fresh decode is
                        // rotated and stored; a cache hit is used as it is.
                        Bitmap bitmap = imageCache.getBitmap(key);
                        if (bitmap == null) {
                            if (item.type == 1) {
                                bitmap = ImageUtils.loadBitmap(item.path, cellSize, cellSize);
                            } else if (item.type == 2) {
                                bitmap = ImageUtils.getVideoFrame(item.path);
                                if (bitmap != null) {
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    // A video frame is shrunk only when both sides exceed
                                    // cellSize; smaller frames are kept at their own size.
                                    if (width > cellSize && height > cellSize){
                                        bitmap = ImageUtils.zoom(bitmap, true, cellSize, cellSize, 4);
                                    }
                                }
                            }
                            if (getStopped()) {
                                return;
                            }
                            if (bitmap != null) {
                                // Rotation follows the EXIF orientation read from the file, and
                                // only a non-null result goes into the cache.
                                bitmap = ImageUtils.rotateByOrientation(bitmap, true, ImageUtils.getExifOrientation(item.path));
                                if (bitmap != null) {
                                    imageCache.putBitmap(key, bitmap);
                                }
                            }
                        }
                        if (getStopped()) {
                            return;
                        }

                        if (bitmap != null) {
                            final Bitmap readyBitmap = bitmap;

                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity1 = activity;
                                    // The activity may have closed while the decode ran; nothing
                                    // touches the views in that case.
                                    if (activity1 == null || activity1.isFinishing()) {
                                        return;
                                    }
                                    // The image is applied only if the cell still shows the same
                                    // key, because scrolling may have rebound it meanwhile.
                                    if (key.equals(imageView.getTag())) {
                                        resizeImage(readyBitmap.getWidth(), readyBitmap.getHeight());
                                        imageView.setImageBitmap(readyBitmap);
                                        imageView.setBackgroundResource(0);
                                    }
                                }
                            });
                        }
                    }
                };
                // Cells inside the visible range hand the task to enqueue; the others hand it to
                // execute.
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (loadTask != null && position >= firstVisible && position <= lastVisible) {
                    taskExecutor.enqueue(loadTask);
                } else {
                    taskExecutor.execute(loadTask);
                }
            } else {
                imageView.setImageBitmap(cachedBitmap);
                resizeImage(cachedBitmap.getWidth(), cachedBitmap.getHeight());
                imageView.setBackgroundResource(0);
            }

            // The badge is hidden first so that a recycled cell does not keep it from a previous
            // GIF. Type 1 shows it only for the image/gif mime type, and type 2 shows the
            // formatted duration instead.
            gifBadge.setVisibility(View.GONE);
            switch (item.type) {
                case 1:
                    captionText.setVisibility(View.GONE);
                    if ("image/gif".equals(item.mimeType)) {
                        gifBadge.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    captionText.setVisibility(View.VISIBLE);
                    captionText.setText(DateTimeUtils.formatDuration(item.duration));
                    break;
                default:
                    break;
            }
        }

        // Selection is applied on every bind, including when the image was not reloaded, because
        // the same item can change its selected flag.
        if(item.selected) {
            overlayView.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            overlayView.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.a26:
                // An unselected item that MediaLimits rejects shows a snackbar chosen by type and
                // stays unselected. Other types are rejected without a message.
                if (!item.selected) {
                    if(!MediaLimits.isAcceptable(item)) {
                        if (1 == item.type) {
                            Snackbar.make(this, R.string.lm, Snackbar.LENGTH_SHORT).show();
                        } else if (2 == item.type) {
                            Snackbar.make(this, R.string.ln, Snackbar.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    if (selectionListener != null) {
                        selectionListener.setSelected(item, true);
                    }
                    overlayView.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.VISIBLE);
                } else {
                    if (selectionListener != null) {
                        selectionListener.setSelected(item, false);
                    }
                    overlayView.setVisibility(View.GONE);
                    removeButton.setVisibility(View.GONE);
                }
                break;
            case R.id.ai3:
                // File work runs on the IO thread. item is captured when the click happens, so a
                // later rebind does not change it. The cell deselects right away without waiting for it.
                final MediaItem clickedItem = item;
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        switch (clickedItem.type) {
                            case 1:
                                deleteFile(clickedItem.path);
                                break;
                            case 2:
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        activity.refreshInputState();
                                        activity.showProgressText(
                                                activity.getString(R.string.ajj),
                                                1,
                                                1);
                                    }
                                });
                                importFile(clickedItem.path);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        activity.refreshInputState();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });

                // This uses the field item, not clickedItem, so it deselects whatever item is
                // bound when the click arrives.
                if (selectionListener != null) {
                    selectionListener.setSelected(item, false);
                }
                overlayView.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless the path names an existing regular file; otherwise it passes the file to
     * the activity's sendImageFile with false.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if(file.isFile() && file.exists()) {
            activity.sendImageFile(false, file);
        }
    }

    /**
     * Same file check as above, then passes the path to the fragment's sendVideo with false.
     */
    private void importFile(String path) {
        File file = new File(path);
        if(file.isFile() && file.exists()) {
            fileHandler.sendVideo(path, false);
        }
    }

    /**
     * Height always ends at cellSize and width at most cellSize. With cellSize 300, a 4000x3000
     * image gives width 300*4000/3000 = 400, which is cropped and then clamped to 300. With
     * minWidth at 288, a 3000x4000 image gives 225, which is widened to 288 and fitted. A zero or
     * negative size falls back to a square.
     */
    private void resizeImage(int width, int height) {
        int imageViewWidth = 0, imageViewHeight = 0;
        if(width > 0 && height > 0) {
            imageViewWidth = cellSize * width / height;
            imageViewHeight = cellSize;
        } else {
            imageViewWidth = cellSize;
            imageViewHeight = cellSize;
        }
        imageViewHeight = cellSize;
        if(imageViewWidth < minWidth) {
            imageViewWidth = minWidth;
            imageViewHeight = cellSize;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if(imageViewWidth >= imageViewHeight) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageViewWidth = cellSize * imageViewWidth / imageViewHeight;
            imageViewHeight = cellSize;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Wide images, and a minWidth larger than cellSize, are clamped here and center-cropped.
        if(imageViewWidth > cellSize) {
            imageViewWidth = cellSize;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        if(layoutParams != null) {
            layoutParams.width = imageViewWidth;
            layoutParams.height = imageViewHeight;
            imageView.setLayoutParams(layoutParams);
        }

        // The overlay is given the same size as the image so the selection shade covers it
        // exactly.
        final FrameLayout.LayoutParams overlayLayoutParams =
                (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        if(overlayLayoutParams != null) {
            overlayLayoutParams.width = imageViewWidth;
            overlayLayoutParams.height = imageViewHeight;
            overlayView.setLayoutParams(overlayLayoutParams);
        }
    }

    /**
     * Acts only when scrolling is idle. A visible cell takes its task out of the pool, clears its
     * stopped flag and queues it again; an off-screen cell stops its task and removes it.
     */
    public void onScrollStateChanged(int state, int firstVisiblePosition, int lastVisiblePosition) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            FileLogger.info("mPosition:" + position + ", firstVisiblePosition:" + firstVisiblePosition
                    + ", lastVisiblePosition: " + lastVisiblePosition);
            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                if (loadTask != null) {
                    taskExecutor.remove(loadTask);
                    loadTask.setStopped(false);
                    taskExecutor.enqueue(loadTask);
                }
            } else {
                if (loadTask != null) {
                    loadTask.setStopped(true);
                    taskExecutor.remove(loadTask);
                }
            }
        }
    }
}
