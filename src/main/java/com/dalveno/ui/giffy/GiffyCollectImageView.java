/*
 * Shows one GIF thumbnail in a recycled list cell and fills it from the sticker cache. bind sizes
 * the view to a box 100 dp high, scaled to the display rendition's aspect ratio. If the cache
 * already has a drawable, bind shows it at once; otherwise it posts a CollectLoadTask to the
 * adapter's handler. That task downloads the bytes and hands the drawable to the main thread. The
 * gifInfo field is the shared state: each rebind replaces it and cancels the earlier task, and
 * both the task and its main-thread callback compare against it, so a recycled view never shows an
 * older item's image.
 */
package com.dalveno.ui.giffy;

import ai.evroza.videochat.StickerManager;
import ai.evroza.videochat.GiffyAdapter;
import ai.evroza.videochat.GiffyViewHolder;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.ThreadHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalveno.ui.giffy.api.GifImage;
import com.dalveno.ui.giffy.api.GifInfo;

public class GiffyCollectImageView extends ImageView {

    GifInfo gifInfo = null;
    GiffyAdapter clickListener;

    public GiffyCollectImageView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public GiffyCollectImageView(Context context) {
        super(context);
    }



    /**
     * Taps are answered only while a real image is shown: the adapter becomes the click listener
     * when a drawable is set, and is cleared while the placeholder background is up.
     */
    public void bind(GiffyViewHolder gifyHolder, GiffyAdapter gifyAdapter, StickerManager cacheManager) {
        this.gifInfo = gifyHolder.gifInfo;
        this.clickListener = gifyAdapter;
        // Setting the flag stops a task that has already been dequeued, and removeCallbacks drops
        // one that is still waiting, so only the newest bind can fill this view.
        if (loadTask != null) {
            loadTask.cancelled = true;
            clickListener.handler.removeCallbacks(loadTask);
            loadTask = null;
        }
        GifImage image = gifInfo.images.getDisplayImage();
        int height = ScreenUtils.dpToPx(100);
        // Keeps the display rendition's aspect ratio, for example a height of 300 px and a 200x100
        // image give 300 * 200 / 100 = 600 px wide.
        int width = height * image.width / image.height;
        setLayoutParams(new RecyclerView.LayoutParams(width , ScreenUtils.dpToPx(100)));
        setBackgroundResource(gifyHolder.viewType);
        setImageBitmap(null);
        setImageResource(0);

        // The key and the first argument 2 match what CollectLoadTask later downloads and reads,
        // so a cache hit here means no task is posted.
        Drawable drawable = cacheManager.getDrawable(2, StickerManager.toGiphyId(gifInfo.id));
        if (drawable != null) {
            setImageDrawable(drawable);
            setBackgroundResource(0);
            setOnClickListener(clickListener);
        } else {
            setBackgroundResource(gifyHolder.viewType);
            setImageBitmap(null);
            setImageResource(0);
            setOnClickListener(null);
            loadTask = new CollectLoadTask(gifInfo, gifyAdapter, cacheManager);
            // Posting at the front of the queue makes the most recent bind load before tasks
            // queued by earlier binds.
            clickListener.handler.postAtFrontOfQueue(loadTask);
        }
    }

    /**
     * Non-null only while a download posted by bind is pending or running; it stays null after a
     * cache hit.
     */
    protected  CollectLoadTask loadTask = null;

    final class CollectLoadTask implements  Runnable {

        private final StickerManager imageCache;
        private final GifInfo gifInfo;
        private final GiffyAdapter host;
        boolean cancelled = false;

        CollectLoadTask(GifInfo gifInfo, GiffyAdapter host, StickerManager imageCache) {
            super();
            this.gifInfo = gifInfo;
            this.host = host;
            this.imageCache = imageCache;
        }

        @Override
        public void run() {
            if (cancelled) {
                Logger.debug("image load task cancelled since rebinded to another");
                return;
            }
            // The view can be rebound before the handler runs this task, so an item that no longer
            // matches is skipped without downloading.
            if (gifInfo != GiffyCollectImageView.this.gifInfo) {
                return;
            }
            String fileName = StickerManager.toGiphyId(gifInfo.id);
            // Makes sure the bytes are present before asking for the drawable; a null drawable
            // leaves the placeholder and no click listener.
            imageCache.downloadIfMissing(2, fileName, null);
            final Drawable drawable = imageCache.getDrawableWithDownload(2, fileName);
            if (drawable != null) {
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the view can be rebound between
                        // the download finishing and this callback running.
                        if (CollectLoadTask.this.gifInfo != GiffyCollectImageView.this.gifInfo) {
                            return;
                        }
                        setImageDrawable(drawable);
                        setBackgroundResource(0);
                        GiffyCollectImageView.this.setOnClickListener(clickListener);
                    }
                });
            }
        }
    }


}
