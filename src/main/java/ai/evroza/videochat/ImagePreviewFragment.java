/*
 * Shows one image or GIF as a page of the preview pager. When path is null, loadMedia shows
 * placeholderResId; otherwise loadImage shows a small cached bitmap at once. It then loads a
 * screen-sized bitmap, or for GIFs an animated drawable, on the shared WorkerPool and hands each
 * result back to the main thread through ThreadDispatcher.postToMain. setUserVisibleHint starts a
 * load when the page becomes visible, and it stops and removes the pending task when the page is
 * no longer visible.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.imagePreview.ScaleForPreviewImageView;
import com.dalveno.ui.CircularProgressView;

public class ImagePreviewFragment extends Fragment {
    /**
     * The pool is supplied by the owner and shared by all pages; this class only runs, queues and
     * removes tasks on it and never shuts it down.
     */
    public ImagePreviewFragment(WorkerPool executor) {
        this.executor = executor;
    }

    /**
     * path and media must be set before the view is created; loadImage reads path for the full
     * image and media.path, lastModified and size for the thumbnail key.
     */
    public MediaItem media;
    public String path;
    /**
     * Shown instead of an image when path is null.
     */
    public int placeholderResId;

    /**
     * position and listSize are only written into log lines.
     */
    public int position;
    public int listSize;
    /**
     * Set on the image view, so a tap on the picture reaches the owner's listener.
     */
    public View.OnClickListener clickListener;

    private ScaleForPreviewImageView imageView;
    View rootView;

    CircularProgressView progressView;
    /**
     * Shared bitmap cache: both the thumbnail placeholder and the screen-sized result are looked
     * up here, and freshly decoded results are stored here.
     */
    BitmapCache bitmapCache = UserDataManager.getPhotoPickerCache();
    /**
     * Decode bound for both width and height: half the screen width, e.g. 540 on a 1080-pixel-wide
     * screen.
     */
    int maxDecodeSize = ScreenUtils.getScreenWidth() / 2;
    WorkerPool executor;

    MessageStore loadTask = null;
    boolean loadStarted = false;
    /**
     * Task of the latest background load; each loadImage call that creates a task replaces it, and
     * setUserVisibleHint(false) cancels whichever one it holds.
     */
    protected StoppableRunnable currentTask = null;
    /**
     * Width of a thumbnail cell, used only in the placeholder cache key.
     */
    private int thumbSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gl, null);
        imageView = (ScaleForPreviewImageView) view.findViewById(R.id.a28);
        imageView.setOnClickListener(clickListener);
        progressView = (CircularProgressView)view.findViewById(R.id.aee);
        // Three columns across the screen less 8 pixels, e.g. (1080 - 8) / 3 = 357 with integer
        // division.
        thumbSize = (ScreenUtils.getScreenWidth() - 8) / 3;
        // false means this first load goes through executor.execute rather than enqueue.
        loadMedia(false);

        rootView = view;
        return rootView;
    }

    private void loadMedia(boolean showLoading) {
        if (null != path) {
            loadImage(showLoading);
        } else {
            showPlaceholder();
        }
    }

    /**
     * Called by the pager while pages scroll: it recentres any zoom with an animation and hides
     * the progress view. imageView may still be null before the view exists.
     */
    public void recycle() {
        if (null != imageView) {
            imageView.recenterAnimated();
        }

        hideProgress();
    }


    private void hideProgress() {
        if (progressView != null) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when ImageUtils.getMimeType gives an empty or null type, leaving whatever the
     * view already shows.
     */
    private void loadImage(boolean showLoading) {
        int screenWidth = ScreenUtils.getScreenWidth();

        String imageMime = ImageUtils.getMimeType(path);
        if (!TextUtils.isEmpty(imageMime)) {
            // Key of the screen-sized result, made of the path followed by the screen width, e.g.
            // "a.jpg" and 1080 give "a.jpg1080", so each width gets its own entry.
            final String cacheKey = path + screenWidth;
            // Thumbnail key built from the item's path, modification time, size and thumbSize;
            // only the memory cache is asked, so a miss just means no placeholder.
            String thumbCacheKey = media.path + media.lastModified + media.size + thumbSize;
            Bitmap placeHolder = bitmapCache.getMemoryBitmap(thumbCacheKey);
            // GIFs always go through a background task, since a new animated drawable is built
            // from the file on every load.
            if (imageMime.equals("image/gif")) {
                if (placeHolder != null && imageView != null) {
                    imageView.setImageBitmap(placeHolder);
                }
                currentTask = new StoppableRunnable() {
                    @Override
                    public void run() {
                        Logger.info("gif load content start, postion:" + position);
                        // Stopped checks sit between the slow steps, so a page that has left the
                        // screen gives up early; the flag is set by setUserVisibleHint on the main
                        // thread.
                        if (getStopped()) {
                            Logger.info("gif postion:" + position + " isCancelled. 1");
                            return;
                        }
                        // A cached still frame, if there is one, is shown first and then replaced
                        // by the animated drawable below.
                        final Bitmap scaleResult = bitmapCache.getBitmap(cacheKey);
                        if (null != scaleResult) {
                            // Views may only be touched on the main thread, and imageView is
                            // checked again there because the view may be gone by the time this
                            // runs.
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != imageView) {
                                        imageView.setImageBitmap(scaleResult);
                                    }
                                }
                            });
                        }

                        if (getStopped()) {
                            Logger.info("gif postion:" + position + " isCancelled. 2");
                            return;
                        }

                        try {
                            // Any exception while building the gkv is logged, leaving the
                            // placeholder or still frame in place.
                            final gkv gifDrawable = new gkv(path);
                            if (getStopped()) {
                                Logger.info("gif postion:" + position + " isCancelled. 3");
                                return;
                            }
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != imageView) {
                                        imageView.setImageDrawable(gifDrawable);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.info("gif data error: " + e);
                        }
                    }
                };
                // The true case comes from setUserVisibleHint and the false case from
                // onCreateView; either way, currentTask is what a later invisible hint cancels.
                if(showLoading) {
                    executor.enqueue(currentTask);
                } else {
                    executor.execute(currentTask);
                }
            } else {
                if(placeHolder != null && imageView != null) {
                    imageView.setImageBitmap(placeHolder);
                }
                // A memory hit is applied right away on the main thread and no task is created, so
                // currentTask keeps referring to any earlier task.
                Bitmap scaleResult = bitmapCache.getMemoryBitmap(cacheKey);
                if (null == scaleResult) {
                    currentTask = new StoppableRunnable() {
                        @Override
                        public void run() {
                            Logger.info("image load content start, postion:" + position);
                            if (getStopped()) {
                                Logger.info("image postion:" + position + " isCancelled. 1");
                                return;
                            }
                            // getBitmap is asked here on the worker, after the memory lookup on
                            // the main thread has missed.
                            final Bitmap scaleResult = bitmapCache.getBitmap(cacheKey);
                            if (getStopped()) {
                                Logger.info("image postion:" + position + " isCancelled. 2");
                                return;
                            }
                            if (null != scaleResult) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != imageView) {
                                            imageView.setImageBitmap(scaleResult);
                                        }
                                    }
                                });
                            } else {
                                Bitmap transitionBitmap = null;
                                try {
                                    // Decoded to at most maxDecodeSize in each dimension; on
                                    // OutOfMemoryError a second try uses a 500 by 500 bound.
                                    transitionBitmap = ImageUtils.loadBitmap(path, maxDecodeSize, maxDecodeSize);
                                } catch (OutOfMemoryError e) {
                                    Logger.error("" + e);
                                    transitionBitmap = ImageUtils.loadBitmap(path, 500, 500);
                                }
                                if (getStopped()) {
                                    Logger.info("image postion:" + position + " isCancelled. 3");
                                    return;
                                }
                                if (null != transitionBitmap) {
                                    // Rotation follows the file's EXIF orientation, and the
                                    // rotated bitmap is what goes into the cache, so later hits
                                    // need no rotation.
                                    int exifOrientation = ImageUtils.getExifOrientation(path);
                                    final Bitmap resultBitmap = ImageUtils.rotateByOrientation(transitionBitmap, true, exifOrientation);
                                    bitmapCache.putBitmap(cacheKey, resultBitmap);
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != imageView) {
                                                imageView.setImageBitmap(resultBitmap);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if(showLoading) {
                        executor.enqueue(currentTask);
                    } else {
                        executor.execute(currentTask);
                    }
                } else {
                    if (null != imageView) {
                        imageView.setImageBitmap(scaleResult);
                    }
                }
            }
        }
    }

    /**
     * Any exception from setImageResource, such as a missing resource or a null imageView before
     * the view exists, is caught and only logged.
     */
    private void showPlaceholder() {
        try {
            imageView.setImageResource(placeholderResId);
        } catch (Exception ex) {
            Logger.info("id" + placeholderResId + "no exist");

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.info("resume postion:" + position);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info("onStop postion:" + position);
    }

    /**
     * The pager calls this through setPrimaryItem. Losing visibility marks the task stopped, so a
     * running task returns at its next check, and removes it from the pool, so a queued task never
     * starts. Gaining visibility starts a fresh load with showLoading true.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.info("isVisibleToUser:" + isVisibleToUser + ", postion:" + position + ", mListSize:" + listSize);
        if (!isVisibleToUser) {
            if (null != currentTask) {
                currentTask.setStopped(true);
                executor.remove(currentTask);
            }
        } else {
            loadMedia(true);
        }
    }
}
