/*
 * Shows one GIF cell in the sticker list, always loading its image through a queued CellLoadTask
 * instead of checking the cache first. bind clears the image and the click listener, shows the
 * placeholder background, cancels any earlier task and appends a new one to the adapter's handler.
 * The task reads the shared sticker cache, downloading on a miss, and posts the drawable to the
 * main thread. The cancelled flag set by the next bind is what stops a stale result from being
 * shown.
 */
package com.dalveno.ui.giffy;

import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.StickerManager;
import ai.evroza.videochat.GiffyAdapter;
import ai.evroza.videochat.GiffyViewHolder;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.ThreadHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalveno.ui.giffy.api.GifImage;
import com.dalveno.ui.giffy.api.GifInfo;

public class GiffyImageCell extends ImageView {

    GifInfo gifInfo = null;
    GiffyAdapter clickListener;

    public GiffyImageCell(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public GiffyImageCell(Context context) {
        super(context);
    }



    /**
     * Every call starts from a blank placeholder with no click listener, so a recycled cell never
     * keeps the previous item's image or tap handling.
     */
    public void bind(GiffyViewHolder gifyHolder, GiffyAdapter gifyAdapter) {
        this.gifInfo = gifyHolder.gifInfo;
        this.clickListener = gifyAdapter;
        if (loadTask != null) {
            loadTask.cancelled = true;
            clickListener.handler.removeCallbacks(loadTask);
            loadTask = null;
        }
        setBackgroundResource(gifyHolder.viewType);
        setImageResource(0);
        setImageBitmap(null);
        setOnClickListener(null);
        loadTask = new GiffyImageCell.CellLoadTask(gifInfo, gifyAdapter);
        // Plain post appends to the handler's queue, so cells load in the order they were bound.
        clickListener.handler.post(loadTask);
    }

    protected  CellLoadTask loadTask = null;

    final class CellLoadTask implements  Runnable {

        private final GifInfo gifInfo;
        private final GiffyAdapter host;
        boolean cancelled = false;

        CellLoadTask(GifInfo gifInfo, GiffyAdapter host) {
            super();
            this.gifInfo = gifInfo;
            this.host = host;
        }

        @Override
        public void run() {
            if (this.cancelled) {
                Logger.debug("image load task cancelled since rebinded to another");
                return;
            }
            if (gifInfo != GiffyImageCell.this.gifInfo) {
                Logger.debug("image load task rebinded to another");
                return;
            }
            GifImage image = gifInfo.images.fixedHeightStill;
            String url = StickerManager.toGiphyId(gifInfo.id);
            Drawable drawable = null;
            final StickerManager cache = UserDataManager.getStickerManager();
            // Try the cache; on a miss download once and look again
            for (int i = 0; i < 2; i++) {
                // Trace: on the first pass there are no bytes, so drawable stays null and a
                // download starts; the second pass finds the bytes and breaks. If the second pass
                // still has no drawable, it downloads again and the null check below returns,
                // leaving the placeholder.
                if (cache.hasBytes(2, url)) {
                    drawable = cache.getDrawableWithDownload(2, url);
                }
                if (drawable != null) {
                    break;
                } else {
                    cache.downloadIfMissing(2, url, null);
                }
            }
            if (drawable == null) {
                return;
            }
            final Drawable finalDrawable = drawable;
            ThreadHelper.postToMain(new Runnable() {

                @Override
                public void run() {
                    // bind sets this flag when the cell is rebound, so a drawable for an item that
                    // is no longer shown is dropped.
                    if (cancelled) {
                        return;
                    }
                    GiffyImageCell.this.setImageDrawable(finalDrawable);
                    GiffyImageCell.this.setBackgroundResource(0);
                    GiffyImageCell.this
                            .setOnClickListener(clickListener);
                }
            });
        }
    }

}
