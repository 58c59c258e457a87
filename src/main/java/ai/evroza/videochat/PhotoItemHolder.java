/*
 * Shows one photo in a list cell. bind sets a placeholder, tags the ImageView with the photo md5,
 * and queues an ImageLoadTask on dataItem after cancelling and removing any earlier task. The task
 * looks for a cached thumbnail, then for a full-size image that it can scale. If neither exists,
 * it asks this holder's ImageDownloader to fetch the URL, with the holder as listener. onResult
 * repeats the lookup on a worker and stores a scaled full-size image as the thumbnail. Bitmaps are
 * applied on the main thread only if the activity is alive and the view's tag still equals the
 * photo md5.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PhotoItemHolder extends BasePhotoViewHolder implements ImageDownloader.DownloadListener2 {
    int position;
    /**
     * A single downloader serves every bind of this holder, and its callback is always this
     * holder, so results come back through onResult.
     */
    final ImageDownloader downloader = new ImageDownloader();
    ListItem item = null;
    private ImageLoadTask loadTask = null;
    /**
     * The layout's root view must be an ImageView, or this cast fails when the holder is
     * constructed.
     */
    ImageView imageView = (ImageView)itemView;

    public class ImageLoadTask implements Runnable {

        /**
         * bind sets this when a newer task replaces this one; it is checked only at the start of
         * loadImage, so a task already past that point relies on the tag check instead.
         */
        public boolean cancelled = false;
        PhotoItem item;
        ImageView imageView;

        public ImageLoadTask(ImageView imageView, PhotoItem item) {
            this.imageView = imageView;
            this.item = item;
        }

        /**
         * load image after below check:
         * 1. thumbnail cache, if exist, use it, coutinue to step3, else step2
         * 2. download from remote URL, check cache availablity
         * 3. load it and done
         *
         */
        public void loadImage() {
            if (cancelled) {
                FileLogger.info("image load task cancelled since rebinded to another");
                return;
            }

            UserPhotoManager userPhotoManager =  UserDataManager.getUserSocialManager();
            // build key for cache
            final String thumbnailCacheKey = userPhotoManager.buildPhotoKey(key, item, UserPhotoManager.thumbnailSuffix);
            final String fullSizeCacheKey = userPhotoManager.buildPhotoKey(key, item, UserPhotoManager.previewSuffix);

            FileLogger.info("index:" + item.photo.order + ", url:" + item.photo.url);
            // load from memory or disk, build bitmap from thumbnail cache or full image cache and comsume it
            Bitmap bitmap = userPhotoManager.getBitmap(thumbnailCacheKey);
            if (bitmap == null) {
                bitmap = userPhotoManager.getThumbnail(thumbnailCacheKey);
            }
            // if thumbnail unavailable, load thumbnail using full image cache
            if(bitmap == null && userPhotoManager.hasBitmap(fullSizeCacheKey)){
                // load bitmap, but stretch it. if not suitable, ignore
                bitmap = userPhotoManager.getScaledBitmap(fullSizeCacheKey, viewType);
            }

            if (bitmap == null) {
                // This runs on the dataItem worker, which must be off the UI thread because
                // startDownload requires it. If startDownload returns false, onResult is never
                // reached and the placeholder stays.
                downloader.startDownload(item.photo.url, PhotoItemHolder.this, key);
            } else {
                final Bitmap image = bitmap;
                ThreadDispatcher.postToMain(new Runnable(){
                    @Override
                    public void run(){
                        if (!ActivityState.isActivityAlive(activity)) return;
                        // The view may have been rebound since this task started. For example, if
                        // the cell showed photo A with md5 a and is rebound to B, its tag becomes
                        // b and A's bitmap is dropped here.
                        if (!TextUtils.equals((String)imageView.getTag(), item.photo.md5)) {
                            FileLogger.info("tag: " + imageView.getTag() + " and md5: " + item.photo.md5 + " is not consistent");
                            return;
                        }
                        imageView.setImageBitmap(image);
                    }
                });
            }
        }

        @Override
        public void run() {
            loadImage();
        }
    }

    public PhotoItemHolder(Activity host, BaseContainerFragment fragment, UserPhotoUploader dataItem, WorkerPool pool, String key, ViewGroup container, int viewType) {
        super(host, fragment, dataItem, pool, key, container, R.layout.nz, viewType);
    }

    @Override
    public void bind(final ListItem data, int pos) {
        this.item = data;
        position = pos;

        // bind the default image until the photo is loaded
        imageView.setImageResource(R.drawable.aiq);
        // The old task is removed from the queue in case it has not started yet, and flagged in
        // case it has.
        if (loadTask != null) {
            loadTask.cancelled = true;
            dataItem.remove(loadTask);
        }
        // The tag must be set before the task is queued, because both bitmap paths compare against
        // it.
        imageView.setTag(((PhotoItem)item).photo.md5);
        loadTask = new ImageLoadTask(imageView, ((PhotoItem)item));
        dataItem.execute(loadTask);
        FileLogger.info("bind item:" + ((PhotoItem)item).photo.url + ", index:" + ((PhotoItem)item).photo.order + " to position:" + pos);
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these ids is matched in onMenuItemSelected: view, replace from gallery,
                // replace from camera, and delete after confirmation.
                final int[] actions = {R.string.td,R.string.tf,R.string.te,R.string.tc};
                showOptionsMenu(itemView, actions,
                        new OptionMenuAdapter.PopupMenuCallback() {

                            @Override
                            public boolean onMenuItemSelected(OptionMenuAdapter sender, MenuItem item) {
                                if (item.getItemId() == R.string.td) {
                                    // position is read when the menu item is chosen, so it refers
                                    // to the position from the latest bind.
                                    uploader.openPhotoViewer(position);
                                } else if (item.getItemId() == R.string.tf) {
                                    uploader.replaceWithGallery(position);
                                } else if (item.getItemId() == R.string.te) {
                                    uploader.replaceWithCamera(position);
                                } else if (item.getItemId() == R.string.tc) {
                                    final AppDialog confirmDlg = new AppDialog(activity);
                                    confirmDlg.setTitle(R.string.po);
                                    confirmDlg.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Uses the item captured at bind time, so a later
                                            // rebind does not change which photo is deleted.
                                            uploader.deletePhoto(((PhotoItem)data).photo.order, ((PhotoItem)data).photo.md5);
                                        }
                                    });
                                    confirmDlg.setNegativeButton(R.string.bb, null);
                                    confirmDlg.setStyle(2, 1);
                                    confirmDlg.show();
                                }
                                // Every selection, even an unmatched id, is reported as handled.
                                return true;
                            }

                            @Override
                            public void onMenuModeChange(OptionMenuAdapter sender) {

                            }
                        });
            }
        };
        itemView.setOnClickListener(listener);
    }

    @Override
    public void onResult(final boolean success) {
        FileLogger.info("onFinish success:" + success);
        // The cache lookup runs whether success is true or false, since a failed download may
        // still leave an earlier cached copy. It runs on a worker because reading and scaling
        // bitmaps should stay off the main thread.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserPhotoManager userPhotoManager =  UserDataManager.getUserSocialManager();
                // build key for cache
                final PhotoItem photoItem = (PhotoItem)item;
                String thumbnailCacheKey = userPhotoManager.buildPhotoKey(key, photoItem, UserPhotoManager.thumbnailSuffix);
                String fullSizeCacheKey = userPhotoManager.buildPhotoKey(key, photoItem, UserPhotoManager.previewSuffix);

                // load from memory or disk, build bitmap from thumbnail cache or full image cache and comsume it
                Bitmap bitmap = userPhotoManager.getBitmap(thumbnailCacheKey);
                if (bitmap == null) {
                    bitmap = userPhotoManager.getThumbnail(thumbnailCacheKey);
                }
                // if thumbnail unavailable, load thumbnail using full image cache
                if(bitmap == null && userPhotoManager.hasBitmap(fullSizeCacheKey)){
                    // load bitmap, but stretch it. if not suitable, ignore
                    bitmap = userPhotoManager.getScaledBitmap(fullSizeCacheKey, viewType);
                    // consider cache bitmap into thumbnail cache
                    if (bitmap != null) {
                        // The scaled result is stored under the thumbnail key, which is the first
                        // key that later loads check.
                        userPhotoManager.cacheBitmap(thumbnailCacheKey, bitmap);
                    }
                }

                // show the thumbnail
                if(bitmap != null){
                    final Bitmap image = bitmap;
                    ThreadDispatcher.postToMain(new Runnable(){
                        @Override
                        public void run(){
                            if (!ActivityState.isActivityAlive(activity)) return;
                            // This is the same staleness check as in loadImage, which keeps a late
                            // result from replacing the image of a photo bound afterwards.
                            if (!TextUtils.equals((String)imageView.getTag(), photoItem.photo.md5)) {
                                FileLogger.info("tag: " + imageView.getTag() + " and md5: " + photoItem.photo.md5 + " is not consistent");
                                return;
                            }
                            imageView.setImageBitmap(image);
                        }
                    });
                }
            }
        });
    }
}
