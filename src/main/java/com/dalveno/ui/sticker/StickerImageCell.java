/*
 * Shows a store item's preview image in a reusable cell and loads it when the preview cache
 * misses. bind records the bound item and cancels any load still pending for the previous item. It
 * then either shows the cached bitmap, or shows a placeholder and posts a new ImageLoadTask on the
 * adapter's handler. The task, and the main-thread update it posts, both compare their item with
 * boundItem, so a result arriving after the cell was rebound is dropped.
 */
package com.dalveno.ui.sticker;

import ai.evroza.videochat.R;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.StickerStoreAdapter;
import ai.evroza.videochat.StoreItemViewHolder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalveno.data.entry.store.StoreItem;

public class StickerImageCell extends ImageView {

	StoreItem boundItem = null;
	StickerStoreAdapter host;
	
    public StickerImageCell(Context paramContext)
    {
      super(paramContext);
    }

    public StickerImageCell(Context paramContext, AttributeSet paramAttributeSet)
    {
      super(paramContext, paramAttributeSet);
    }

    public StickerImageCell(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
      super(paramContext, paramAttributeSet, paramInt);
    }

    @TargetApi(21)
    public StickerImageCell(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2)
    {
      super(paramContext, paramAttributeSet, paramInt1, paramInt2);
    }

    public void bind(StoreItemViewHolder holder, StickerStoreAdapter host) {
    	this.boundItem = holder.storeItem;
    	this.host = host;
    	
    	// A load queued for the previous item is flagged and removed from the handler queue before
    	// a new one can be posted.
    	if (loadTask != null) {
    		loadTask.cancelled = true;
    		this.host.handler.removeCallbacks(loadTask);
    		loadTask = null;
    	}
    	
    	this.setImageResource(R.drawable.adw);
		this.setScaleType(ScaleType.CENTER);
		this.setBackgroundResource(R.color.ec);

    	// On a cache hit the preview shows at once, scaled to fit, with no placeholder background.
    	Bitmap cached = host.storeManager.getPreviewBitmap(boundItem.packageId);
		if (cached != null) {
			this.setImageBitmap(cached);
			this.setScaleType(ScaleType.FIT_CENTER);
			this.setBackgroundResource(0);
		} else {
			this.setImageResource(R.drawable.adw);
			this.setBackgroundResource(R.color.ec);
			this.setScaleType(ScaleType.CENTER);
			// On a miss the placeholder stays up and the click listener is cleared until a bitmap
			// arrives.
			this.setOnClickListener(null);
			
			loadTask = new ImageLoadTask(boundItem, host);
			this.host.handler.post(loadTask);
		}
    }

    protected ImageLoadTask loadTask = null;
    final class ImageLoadTask implements Runnable {

    	private final StoreItem item;
    	private final StickerStoreAdapter host;
    	
    	boolean cancelled = false;
    	ImageLoadTask(StoreItem item, StickerStoreAdapter host) {
    		this.item = item;
    		this.host = host;
    	}
    	
    	@Override
    	public void run() {
    		if (cancelled) {
    			FileLogger.info("image load task cancelled since rebinded to another");
    			return;
    		}
    		
    		// Drops the work if the cell was bound to another item after this task was posted.
    		if (item != boundItem) {
    			FileLogger.info("image load task rebinded to another");
    			return;
    		}
    		
    		String packageId = "sticker.store.item-PREFIX-" + item.packageId;
    		Bitmap loaded = StickerImageCell.this.host.storeManager.getPreviewBitmap(item.packageId);
    		if (loaded == null)  {
    			// If the cache still misses, the store manager fetches the preview from the item's
    			// avatarUrl.
    			loaded = StickerImageCell.this.host.storeManager.fetchPreviewBitmap(item.packageId, item.avatarUrl);
    		}
    		
    		if (loaded != null) {
        		final Bitmap loadedBitmap = loaded;
        		ThreadDispatcher.postToMain(new Runnable() {
        			@Override
					public void run() {
						// Checked again on the main thread, because the cell may have been rebound
						// while the bitmap was being fetched.
						if (item != boundItem) {
						    return;
						}
						setImageBitmap(loadedBitmap);
						setBackgroundResource(0);
						setScaleType(ScaleType.FIT_CENTER);
					}
        			
        		});
    		}
    		
    	}
    }
}
