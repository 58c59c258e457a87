/*
 * An image view that previews one user photo entry, showing either a cached face for the contact
 * or a thumbnail stored under a key built from the photo's url. showPhoto stores the entry,
 * contact id and position, then takes the face path when the entry lacks a url or md5 and the
 * thumbnail path otherwise. Each path first tries a quick cache lookup on the calling thread and
 * sets a placeholder drawable on a miss. The slower lookup then runs on a background thread or,
 * through ImageLoadTask, on the injected pool. Managers are fetched lazily from ServiceLocator
 * into fields shared with the background runnables.
 */
package com.dalveno.ui.editor.cell;

import ai.evroza.videochat.ArrayUtils;
import ai.evroza.videochat.R;
import ai.evroza.videochat.AccountManager2;
import ai.evroza.videochat.ContactStore;
import ai.evroza.videochat.ImageDownloader;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.TaskExecutor;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.UserPhotoManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalveno.data.entry.UserPhotoEntry;
import com.dalveno.library.entry.LoginEntry;

public class UserPhotoPreviewCell extends ImageView implements ImageDownloader.DownloadListener2 {
    /**
     * The currently bound entry; background work compares the entry it captured with this one by
     * reference to detect that the cell was rebound.
     */
    private UserPhotoEntry photoEntry;
    private int position;
    /**
     * Set by the owner through setPhotoThreadPool; while it is null, displayPhoto shows the
     * placeholder but never runs the load task.
     */
    TaskExecutor photoThreadPool;
    /**
     * Each cell has its own downloader, which reports back through onResult because the cell
     * passes itself as the listener.
     */
    final ImageDownloader imageLoader = new ImageDownloader();
    /**
     * The task most recently created by displayPhoto; it is cancelled on the pool before being
     * replaced, so only the newest bound photo keeps a pending load.
     */
    ImageLoadTask loadTask = null;
    Fragment fragment;
    String userId;

    /**
     * These are filled lazily on background threads; until then the quick lookups in loadAvatar
     * and displayPhoto are skipped.
     */
    private LoginEntry loginEntry;
    private AccountManager2 selfAvatarCache;
    private ContactStore avatarCache;
    private UserPhotoManager diskCache;
    public UserPhotoPreviewCell(Context context) {
        super(context);
    }

    public UserPhotoPreviewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPhotoThreadPool(TaskExecutor photoThreadPool) {
        this.photoThreadPool = photoThreadPool;
    }

    public void showPhoto(Fragment fragment, UserPhotoEntry photoEntry, String contactId, int position) {
        this.photoEntry = photoEntry;
        this.position = position;
        this.fragment = fragment;
        userId = contactId;

        // An entry missing either its url or its md5 shows the contact's face instead; for
        // example, a url with an empty md5 goes to loadAvatar.
        boolean isCustomAvatar = TextUtils.isEmpty(photoEntry.url) || TextUtils.isEmpty(photoEntry.md5);
        if (isCustomAvatar) {
            loadAvatar();
        } else {
            displayPhoto(contactId);
        }
    }

    private void loadAvatar() {
        Bitmap bitmap = null;
        // Both branches need loginEntry, so on a fresh cell this lookup misses and falls through
        // to the background path.
        if (loginEntry != null && ArrayUtils.isSameLogin(loginEntry, userId) && selfAvatarCache != null) {
            bitmap = selfAvatarCache.getCachedFace();
        } else if (loginEntry != null && !ArrayUtils.isSameLogin(loginEntry, userId) && avatarCache != null) {
            bitmap = avatarCache.getCachedFace(userId);
        }

        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageResource(R.drawable.aiq);
            // Captured so that the posted result can tell whether the cell was rebound while the
            // lookup ran.
            final UserPhotoEntry entry = photoEntry;
            final String contactId = userId;

            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // With no known login the self and contact cases cannot be told apart, so the
                    // lookup stops and the placeholder stays.
                    if (null == selfAvatarCache) {
                        selfAvatarCache = ServiceLocator.getAccountManager();
                    }

                    if (null == loginEntry && selfAvatarCache != null) {
                        loginEntry = selfAvatarCache.getLoginEntry();
                    }
                    if (null == loginEntry) {
                        return;
                    }

                    // Unlike the quick lookup, this calls getUserFace and getFace, and fetches the
                    // contact manager on demand when it was never set.
                    boolean isSelf = ArrayUtils.isSameLogin(loginEntry, userId);
                    final Bitmap cachedBitmap;
                    if (isSelf) {
                        cachedBitmap = selfAvatarCache.getUserFace();
                    } else if (avatarCache != null) {
                        cachedBitmap = avatarCache.getFace(userId);
                    } else {
                        avatarCache = ServiceLocator.getContactManager();
                        cachedBitmap = null != avatarCache ? avatarCache.getFace(userId) : null;
                    }

                    if (null != cachedBitmap) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The face is applied only if the cell still holds the same entry
                                // object and contact id it had when the lookup began.
                                if (entry == photoEntry && TextUtils.equals(contactId, userId)) {
                                    setImageBitmap(cachedBitmap);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void displayPhoto(String contactId) {
        Bitmap bitmap = null;
        if (diskCache != null) {
            // The key combines the contact id, the photo url and the preview suffix; ImageLoadTask
            // and onResult build it the same way, so all three read the same thumbnail.
            String photoKey = diskCache.buildUrlPhotoKey(contactId, photoEntry.url, UserPhotoManager.previewSuffix);
            bitmap = diskCache.getBitmap(photoKey);
        }

        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageResource(R.drawable.aip);
            if (photoThreadPool != null) {
                photoThreadPool.cancel(loadTask);
            }
            loadTask = new ImageLoadTask(this, photoEntry);
            if (photoThreadPool != null) {
                photoThreadPool.execute(loadTask);
            }
        }
    }

    @Override
    public void onResult(boolean success) {
        Logger.info("onFinish success:" + success);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (null == diskCache) {
                    diskCache = ServiceLocator.getUserSocialManager();
                }

                if (null != diskCache) {
                    String photoKey = diskCache.buildUrlPhotoKey(userId, photoEntry.url, UserPhotoManager.previewSuffix);
                    final Bitmap thumbnail = diskCache.getThumbnail(photoKey);
                    if (null != thumbnail) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(thumbnail);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs on photoThreadPool. The key and url come from the entry passed in and the contact id
     * held when the task was created.
     */
    public class ImageLoadTask implements Runnable {
        ImageView imageView;
        UserPhotoEntry entry;
        /**
         * Copied from the cell when the task is created, so a later showPhoto for another contact
         * does not change this task's key.
         */
        String contactId = userId;

        public ImageLoadTask(ImageView imageView, UserPhotoEntry entry) {
            this.imageView = imageView;
            this.entry = entry;
        }

        public void loadBitmap() {
            // Skips all work if the cell was rebound to another entry between queuing and running.
            if (entry != photoEntry) {
                return;
            }
            if (diskCache == null) {
                diskCache = ServiceLocator.getUserSocialManager();
            }

            if (diskCache != null) {
                String photoKey = diskCache.buildUrlPhotoKey(contactId, entry.url, UserPhotoManager.previewSuffix);
                Logger.info("index:" + entry.order + ", url:" + entry.url);
                final Bitmap bitmap = diskCache.getThumbnail(photoKey);
                if (null == bitmap) {
                    // On a miss the download starts with this cell as listener, and onResult reads
                    // the thumbnail afterwards.
                    imageLoader.startDownload(entry.url, UserPhotoPreviewCell.this, contactId);
                } else {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("index:" + entry.order + ", url:" + entry.url);
                            // Checked again on the main thread, because the cell can be rebound
                            // while the thumbnail is being read.
                            if (entry == photoEntry) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void run() {
            loadBitmap();
        }
    }
}
