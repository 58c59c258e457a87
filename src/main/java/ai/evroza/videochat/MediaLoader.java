/*
 * Keeps an in-memory catalog of the device's images and videos read from MediaStore, grouped into
 * folders by bucket id, and tells registered listeners when it changes. One shared instance is
 * created on the first getInstance call, and its constructor registers content observers on the
 * image and video collections. preload starts a full scan on a background task through
 * loadMediaIfPermitted and loadMedia, which fills fresh lists and swaps them in through
 * updateData, publishing partial results while it runs. Later observer callbacks run incremental
 * loaders that prepend the rows found before the first already-known id and, 500 ms later, drop
 * items whose files are gone. Shared lists and maps are read and changed under dataLock, and
 * listeners are called while listenerLock is held.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaLoader {

    /**
     * Created lazily by getInstance, whose static synchronization keeps concurrent first calls
     * from building two instances.
     */
    private static MediaLoader instance;
    /**
     * Called in registration order after every load that merges or swaps data; addListener keeps
     * an equal listener from being added twice.
     */
    private List<MediaLoadListener> listeners = new ArrayList<>();
    /**
     * Held while listeners are notified, so addListener and removeListener from other threads wait
     * until a notification round has finished.
     */
    private Object listenerLock = new Object();

    /**
     * Set in registerObservers; the image queries use imageUri.
     */
    private Uri imageUri = null;
    private Uri videoUri = null;

    private Context context = null;
    private ContentResolver resolver = null;
    /**
     * True only while the full scan in loadMediaIfPermitted runs; the incremental loaders return
     * at once while it is set.
     */
    private boolean loading = false;
    /**
     * Set after the first full scan returns, so later preload calls and loadMediaIfPermitted do
     * not scan again.
     */
    private boolean loaded = false;
    /**
     * Guards the lists, folder list and id maps below; updateData replaces their references under
     * this lock.
     */
    private Object dataLock = new Object();
    /**
     * Built-in album with id 0; getFolders points its items at the live combined list on every
     * call.
     */
    private MediaFolder allAlbum = null;
    private MediaFolder videoAlbum = null;

    private ImageObserver imageObserver = null;

    /**
     * Each row is read through getColumnIndex by column name, so the position of a name in this
     * array does not affect which value is read.
     */
    final String[] imageProjection = {"_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "orientation", "_data"};
    final String[] videoProjection = {"_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "duration", "_data"};

    private List<MediaItem> imageList = new ArrayList<>();
    private List<MediaItem> videoList = new ArrayList<>();
    /**
     * Holds images and videos together; after updateData it is sorted newest lastModified first,
     * and the incremental loaders prepend new items to it.
     */
    private List<MediaItem> mediaList = new ArrayList<>();
    private List<MediaFolder> folderList = new ArrayList<>();
    /**
     * Maps a MediaStore bucket id to its folder; the loaders use it to decide whether a bucket
     * needs a new folder.
     */
    private SparseArray<MediaFolder> folderById = new SparseArray<>();
    /**
     * The incremental image loader stops at the first queried id found here, so this map marks
     * where already-loaded images begin.
     */
    private SparseArray<MediaItem> imageById = new SparseArray<>();
    private SparseArray<MediaItem> videoById = new SparseArray<>();

    private VideoObserver videoObserver = null;

    /**
     * Orders items by lastModified, newest first: 2000 against 1000 gives -1, so the 2000 item
     * comes first, and equal times give 0.
     */
    Comparator mediaComparator = new Comparator() {
        @Override
        public int compare(Object first, Object second) {
            return this.compareItems((MediaItem) first, (MediaItem) second);
        }

        public int compareItems(MediaItem item, MediaItem item2) {
            return (item.lastModified > item2.lastModified) ? -1 : ((item.lastModified == item2.lastModified) ? 0 : 1);
        }
    };

    /**
     * Used to re-sort folderList after the incremental loaders create a folder.
     */
    Comparator folderComparator = new Comparator() {
        @Override
        public int compare(Object first, Object second) {
            return this.compareFolders((MediaFolder) first, (MediaFolder) second);
        }

        // Orders folders newest first by the lastModified of each folder's first item. A folder
        // with no items sorts after every folder that has items.
        public int compareFolders(MediaFolder folder, MediaFolder folder1) {
            int result;
            try {
                MediaItem info = folder.items.isEmpty() ? null : folder.items.get(0);
                MediaItem info2 = folder1.items.isEmpty() ? null : folder1.items.get(0);
                if (info == null || info2 == null) {
                    // Both folders empty gives 0; only the first empty gives 1, so it moves after
                    // the other.
                    return info == info2 ? 0 : (info == null ? 1 : -1);
                }
                result = info.lastModified > info2.lastModified ? -1 : (info.lastModified == info2.lastModified ? 0 : 1);
            } catch (Exception e) {
                // Any exception, such as a folder whose items list is null, makes the two folders
                // compare as equal.
                return 0;
            }

            return result;
        }
    };

    /**
     * Posted by ImageObserver for each image change; it does nothing while a full scan is running.
     */
    Runnable imageLoader = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                Logger.info("album data is loading, break the load media data.");
                return;
            }
            loadImages();
            // The sweep for deleted files runs on its own 500 ms after the load and takes dataLock
            // separately.
            ThreadHelper.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    removeMissingImages();
                }
            }, 500);
        }
    };

    /**
     * Posted by VideoObserver for each video change; it follows the same steps as imageLoader with
     * the video methods.
     */
    Runnable videoLoader = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                Logger.info("video data is loading, break the load media data.");
                return;
            }
            loadVideos();
            ThreadHelper.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    removeMissingVideos();
                }
            }, 500);
        }
    };

    /**
     * onDataChanged runs on the thread that finished the load, while listenerLock is held and
     * dataLock is not, so listeners read data through the public getters.
     */
    public interface MediaLoadListener {

        void onDataChanged();
    }

    /**
     * Passing null as the handler makes onChange run on the thread that delivers the notification;
     * it only posts imageLoader, so the query and file checks run on a ThreadHelper thread.
     */
    class ImageObserver extends ContentObserver {

        public ImageObserver() {
            super(null);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            ThreadHelper.execute(imageLoader);
        }
    }

    /**
     * Same as ImageObserver, but each change posts videoLoader.
     */
    class VideoObserver extends ContentObserver {

        public VideoObserver() {
            super(null);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            ThreadHelper.execute(videoLoader);
        }
    }

    /**
     * Observers are registered here, before any preload, so a change reported before the first
     * scan makes the incremental loader add every row, since the id maps are still empty.
     */
    private MediaLoader() {
        context = AppContext.get();
        resolver = context.getContentResolver();
        registerObservers();
    }

    /**
     * Collects every video with an empty path or a missing file first and removes them afterwards,
     * so no list is changed while it is being iterated.
     */
    private void removeMissingVideos() {
        synchronized (dataLock) {
            List<MediaItem> missingList = new ArrayList<>();
            for (MediaItem item : videoList) {
                String path = item.path;
                if (TextUtils.isEmpty(path)) {
                    missingList.add(item);
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    missingList.add(item);
                }
            }
            if (missingList.size() > 0) {
                for (MediaItem item : missingList) {
                    videoList.remove(item);
                    mediaList.remove(item);
                    // Items leave their folder, but the folder stays in folderList even when
                    // empty; folderComparator puts empty folders last at the next sort.
                    MediaFolder folder = folderById.get(item.folderId);
                    if (folder != null) {
                        folder.items.remove(item);
                    }
                }
            }
        }
    }

    /**
     * Same sweep as removeMissingVideos over imageList.
     */
    private void removeMissingImages() {
        synchronized (dataLock) {
            List<MediaItem> missingList = new ArrayList<>();
            for (MediaItem item : imageList) {
                String path = item.path;
                if (TextUtils.isEmpty(path)) {
                    missingList.add(item);
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    missingList.add(item);
                }
            }
            if (missingList.size() > 0) {
                for (MediaItem item : missingList) {
                    imageList.remove(item);
                    mediaList.remove(item);
                    MediaFolder folder = folderById.get(item.folderId);
                    if (folder != null) {
                        folder.items.remove(item);
                    }
                }
            }
        }
    }

    /**
     * Queries images newest id first and collects rows until it reaches an id already in
     * imageById, then prepends them. Example: with ids 10 down to 1 known and rows 12, 11, 10, it
     * collects 12 and 11, stops at 10, and the lists then start 12, 11, 10.
     */
    private void loadImages() {
        Cursor cursor = null;
        Logger.info("query new Image.");
        List<MediaItem> mediaItems = new ArrayList<>();
        try {
            String sortOrder = MediaStore.Images.Media._ID + " DESC";
            // No selection is given, so the cursor holds every image row; the loop ends early
            // through the known-id break.
            cursor = resolver.query(imageUri, imageProjection, null, null, sortOrder);
            if (cursor != null) {
                int folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int folderIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                while (cursor.moveToNext()) {
                    int folderId = cursor.getInt(folderIdColumn);
                    String folderName = cursor.getString(folderNameColumn);
                    // The index is looked up again for each row, but it is the same for every row
                    // of this cursor.
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(dataColumn);
                    File file = new File(path);
                    // on this device model, images still being written carry this marker in their path
                    if ("SM-G973F".equals(Build.MODEL) && !TextUtils.isEmpty(path) && path.contains("!@#$%^")) {
                        Logger.info("ignore unready image for s10");
                        continue;
                    }
                    // A missing file is polled up to 10 times, 200 ms apart, at most 2 seconds in
                    // all. The poll stops once the file exists, so an existing empty file waits
                    // one 200 ms step and is then dropped by the length check below.
                    if (!file.exists() || file.length() <= 0) {
                        int retry = 10;
                        while (retry > 0) {
                            --retry;
                            Logger.info("file not exists, wait 200ms");
                            Thread.sleep(200);
                            if (file.exists()) {
                                break;
                            }
                        }
                    }
                    // Rows that fail this check are skipped and do not end the scan.
                    if (file.exists() && file.length() > 0) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.id = id;
                        mediaItem.path = path;
                        mediaItem.lastModified = file.lastModified();
                        mediaItem.size = file.length();
                        mediaItem.type = 1;
                        mediaItem.folderId = folderId;
                        mediaItem.folderName = folderName;

                        String mimeType = null;
                        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                        // Only the header is read, so no pixel memory is allocated; if decoding
                        // fails, BitmapFactory sets outWidth and outHeight to -1, and the item
                        // keeps those values.
                        imageOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mediaItem.path, imageOptions);
                        mediaItem.width = imageOptions.outWidth;
                        mediaItem.height = imageOptions.outHeight;
                        mediaItem.mimeType = mimeType = imageOptions.outMimeType;

                        // rows come newest first, so stop at the first image already known
                        if (imageById.get(id) != null) {
                            break;
                        }
                        mediaItems.add(mediaItem);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.info("query photo list fail. e.message:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info("query new Image  list.size:" + mediaItems.size());
        synchronized (dataLock) {
            boolean nodeChanged = false;
            if (mediaItems.size() > 0) {
                // Walks from the oldest collected item to the newest and inserts each at index 0,
                // so the newest ends up first in every list.
                for (int i = mediaItems.size() - 1; i >= 0; --i) {
                    MediaItem item = mediaItems.get(i);

                    if (item != null) {
                        imageList.add(0, item);
                        mediaList.add(0, item);
                        imageById.put(item.id, item);
                    }

                    // A new folder's cover is the first of its items met in this reversed loop,
                    // which is the oldest new item in that bucket.
                    MediaFolder albumFolder = folderById.get(item.folderId);
                    if (albumFolder == null) {
                        albumFolder = new MediaFolder();
                        albumFolder.items = new ArrayList<>();
                        albumFolder.id = item.folderId;
                        albumFolder.name = item.folderName;
                        albumFolder.cover = item;
                        folderById.put(item.folderId, albumFolder);
                        folderList.add(0, albumFolder);
                        nodeChanged = true;
                    }
                    albumFolder.items.add(0, item);
                }
                // Only the creation of a folder triggers a re-sort; folders that only gained items
                // keep their place.
                if (nodeChanged) {
                    Collections.sort(folderList, folderComparator);
                }
            }
        }
        // Listeners are told even when nothing new was found.
        synchronized (listenerLock) {
            for (MediaLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

    /**
     * Same steps as loadImages over the video collection, with type 2, duration read from the
     * cursor, and width and height read through MediaMetadataRetriever.
     */
    private void loadVideos() {
        Cursor cursor = null;
        List<MediaItem> mediaItems = new ArrayList<>();
        try {
            String sortOrder = MediaStore.Images.Media._ID + " DESC";
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, sortOrder);
            if (cursor != null) {
                int folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int folderIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                while (cursor.moveToNext()) {
                    int folderId = cursor.getInt(folderIdColumn);
                    String folderName = cursor.getString(folderNameColumn);
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    String path = cursor.getString(dataColumn);
                    File file = new File(path);
                    if (!file.exists() || file.length() <= 0) {
                        int retry = 10;
                        while (retry > 0) {
                            --retry;
                            Logger.info("file not exists, wait 200ms");
                            Thread.sleep(200);
                            if (file.exists()) {
                                break;
                            }
                        }
                    }
                    if (file.exists() && file.length() > 0) {
                        MediaItem item = new MediaItem();
                        item.id = id;
                        item.path = path;
                        item.lastModified = file.lastModified();
                        item.size = file.length();
                        item.type = 2;
                        item.duration = duration;
                        item.folderId = folderId;
                        item.folderName = folderName;

                        // If setDataSource throws, the retriever is released and the row is
                        // skipped; on success it is released after both values are read.
                        Object metadata = new MediaMetadataRetriever();
                        try {
                            ((MediaMetadataRetriever) metadata).setDataSource(item.path);
                        } catch (Exception e) {
                            ((MediaMetadataRetriever) metadata).release();
                            continue;
                        }

                        String width = ((MediaMetadataRetriever) metadata).extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = ((MediaMetadataRetriever) metadata).extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        ((MediaMetadataRetriever) metadata).release();
                        // A missing value becomes 0; a value that is not a number makes parseInt
                        // throw, which the outer catch turns into the end of the scan.
                        item.width = width != null ? Integer.parseInt(width) : 0;
                        item.height = height != null ? Integer.parseInt(height) : 0;

                        // rows come newest first, so stop at the first video already known
                        if (videoById.get(id) != null) {
                            break;
                        }
                        mediaItems.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.info("query video list fail. e.message:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Unlike the full scan, this merge puts a video into its folder whatever its size,
        // duration, width or height.
        synchronized (dataLock) {
            Logger.info("list.size:" + mediaItems.size());
            if (mediaItems.size() > 0) {
                boolean nodeChanged = false;
                for (int i = mediaItems.size() - 1; i >= 0; --i) {
                    MediaItem item = mediaItems.get(i);
                    if (item != null) {
                        videoList.add(0, item);
                        mediaList.add(0, item);
                        videoById.put(item.id, item);
                    }

                    MediaFolder albumFolder = folderById.get(item.folderId);
                    if (albumFolder == null) {
                        albumFolder = new MediaFolder();
                        albumFolder.items = new ArrayList<>();
                        albumFolder.id = item.folderId;
                        albumFolder.name = item.folderName;
                        albumFolder.cover = item;
                        folderById.put(item.folderId, albumFolder);
                        folderList.add(0, albumFolder);
                        nodeChanged = true;
                    }
                    albumFolder.items.add(0, item);
                }

                if (nodeChanged) {
                    Collections.sort(folderList, folderComparator);
                }
            }
        }
        synchronized (listenerLock) {
            for (MediaLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

    /**
     * The first call runs the constructor, which reads AppContext and registers the observers, so
     * the application context must be ready by then.
     */
    public synchronized static MediaLoader getInstance() {
        if (instance == null) {
            instance = new MediaLoader();
        }
        return instance;
    }

    /**
     * Returns at once when a scan is running or done; on one device model it also posts the
     * incremental image loader. Otherwise it starts the full scan on a BackgroundTask, and the
     * loading flag is only set inside that task.
     */
    public void preload() {
        if (loading || loaded) {
            Logger.info("media data is loading or loaded, break.");
            if ("SM-G973F".equals(Build.MODEL)) {
                Logger.info("load image force for s10");
                ThreadHelper.execute(imageLoader);
            }
            return;
        }
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // The logged time covers the permission check as well as the scan.
                long start = System.currentTimeMillis();
                loadMediaIfPermitted();
                long duration = System.currentTimeMillis() - start;
                Logger.info("preload Media data host time:" + duration);
            }
        }).start();
    }

    /**
     * Returns a new list: the all-media album first, the video album second for type 1, 3 or 4,
     * then the bucket folders in their current order. The two albums get the live lists as their
     * items, not copies, so later loads change what callers already hold.
     */
    public List<MediaFolder> getFolders(int type) {
        List<MediaFolder> ret = new ArrayList<>();
        synchronized (dataLock) {
            allAlbum.items = mediaList;
            ret.add(0, allAlbum);
            if (type == 4 || type == 1 || type == 3) {
                videoAlbum.items = videoList;
                if (!ret.contains(videoAlbum)) {
                    ret.add(1, videoAlbum);
                }
            }
            ret.addAll(folderList);
        }
        return ret;
    }

    /**
     * Searches a snapshot of folderList and returns the first folder with the id, or null. The
     * built-in albums are not in folderList, so ids 0 and 1 match only bucket folders.
     */
    public MediaFolder getFolder(int folderId) {
        List<MediaFolder> list = new ArrayList<>();
        list.addAll(folderList);
        for (MediaFolder albumFolder : list) {
            if (albumFolder.id == folderId) {
                return albumFolder;
            }
        }
        return null;
    }

    /**
     * Copies at most the first 100 entries of mediaList in its current order; it returns an empty
     * list before anything is loaded.
     */
    public List<MediaItem> getFirstMedia() {
        List<MediaItem> ret = new ArrayList<>();
        synchronized (dataLock) {
            for (int i = 0; i < mediaList.size(); ++i) {
                ret.add(mediaList.get(i));
                if (ret.size() == 100) {
                    break;
                }
            }
            return ret;
        }
    }

    private void registerObservers() {
        // The built-in albums are created before the observers, so they exist before any callback
        // or getFolders call.
        initAlbums();
        videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        videoObserver = new VideoObserver();
        imageObserver = new ImageObserver();
        // With notifyForDescendants true, changes reported only on per-item URIs below these
        // collections also reach the observers.
        resolver.registerContentObserver(videoUri, true, videoObserver);
        resolver.registerContentObserver(imageUri, true, imageObserver);
    }

    /**
     * The two albums use ids 0 and 1 and names from string resources; their empty lists are
     * replaced by the live lists in getFolders.
     */
    private void initAlbums() {
        // all
        MediaFolder albumFolder = new MediaFolder();
        albumFolder.id = 0;
        albumFolder.name = context.getResources().getString(R.string.album_all_media);
        albumFolder.items = new ArrayList<>();
        allAlbum = albumFolder;
        // video
        albumFolder = new MediaFolder();
        albumFolder.id = 1;
        albumFolder.name = context.getResources().getString(R.string.album_all_videos);
        albumFolder.items = new ArrayList<>();
        videoAlbum = albumFolder;
    }

    /**
     * Builds the combined list, sorted newest lastModified first, outside the lock, then swaps
     * every field under dataLock. The image, video and folder fields take the caller's own
     * objects, so items loadMedia adds to them later are seen at once, while the combined list is
     * a copy and only changes at the next call.
     */
    private void updateData(SparseArray<MediaFolder> _folderById, ArrayList<MediaFolder> _folderList, List<MediaItem> _imageList, List<MediaItem> _videoList, boolean videoFinished) {
        List<MediaItem> mediaList = new ArrayList<>();
        mediaList.addAll(_imageList);
        mediaList.addAll(_videoList);
        Collections.sort(mediaList, mediaComparator);
        synchronized (dataLock) {
            this.imageList = _imageList;
            this.videoList = _videoList;
            this.mediaList = mediaList;
            this.folderList = _folderList;
            this.folderById = _folderById;

            // The maps are cleared and refilled, so after the call they hold exactly the ids of
            // the lists passed in.
            videoById.clear();
            for (MediaItem item : _videoList) {
                videoById.put(item.id, item);
            }

            imageById.clear();
            for (MediaItem item : _imageList) {
                imageById.put(item.id, item);
            }

            Logger.info("got albumList.size:" + imageList.size() + ", video list.size:" + videoList.size() + ", mMediaList:" + this.mediaList.size() + ", mFolderList.size:" + folderList.size());
        }
        synchronized (listenerLock) {
            for (MediaLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

    /**
     * Full scan: images, then videos, each queried newest id first into local lists and maps.
     * Partial results are published after the 20th and 100th image rows, after the image loop and
     * after the video loop.
     */
    private void loadMedia() {
        // load image
        Cursor cursor = null;
        int count = 0;
        SparseArray<MediaFolder> folderById = new SparseArray<>();
        ArrayList<MediaFolder> folderList = new ArrayList<>();

        List<MediaItem> imageList = new ArrayList<>();
        List<MediaItem> videoList = new ArrayList<>();

        try {
            String sortOrder = MediaStore.Images.Media._ID + " DESC";
            cursor = resolver.query(imageUri, imageProjection, null, null, sortOrder);
            if (cursor != null) {
                int folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int folderIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                while (cursor.moveToNext()) {
                    // Every cursor row is counted, skipped rows included, so if row 3 has no file
                    // the publish at count 20 holds 19 images.
                    count++;
                    int folderId = cursor.getInt(folderIdColumn);
                    String folderName = cursor.getString(folderNameColumn);
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(dataColumn);
                    File file = new File(path);
                    if (file.exists() && file.length() > 0) {
                        MediaItem item = new MediaItem();
                        item.id = id;
                        item.path = path;
                        item.lastModified = file.lastModified();
                        item.size = file.length();
                        item.type = 1;
                        item.folderId = folderId;
                        item.folderName = folderName;
                        // only the first rows get their bounds decoded up front
                        if (count < 5) {
                            String mimeType = null;
                            BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                            imageOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(item.path, imageOptions);
                            item.width = imageOptions.outWidth;
                            item.height = imageOptions.outHeight;
                            item.mimeType = mimeType = imageOptions.outMimeType;
                        }
                        // Taken because after the first updateData these local lists are the live
                        // fields that the getters and the incremental loaders use.
                        synchronized (dataLock) {
                            imageList.add(item);
                            MediaFolder albumFolder = folderById.get(folderId);
                            if (albumFolder == null) {
                                albumFolder = new MediaFolder();
                                albumFolder.items = new ArrayList<>();
                                albumFolder.id = folderId;
                                albumFolder.name = folderName;
                                albumFolder.cover = item;
                                folderById.put(folderId, albumFolder);
                                // Folders are added in the order their buckets first appear, so by
                                // the newest image id in each; this list is not sorted here.
                                folderList.add(albumFolder);
                            }
                            albumFolder.items.add(item);
                        }
                    }
                    // publish partial results early while the query is still running
                    if (count == 20) {
                        updateData(folderById, folderList, imageList, videoList, false);
                    } else if (count == 100) {
                        updateData(folderById, folderList, imageList, videoList, false);
                    }
                }
            }
            // If the image query throws, this publish is skipped, but the video pass still runs
            // and its publish includes the images collected so far.
            updateData(folderById, folderList, imageList, videoList, false);
        } catch (Throwable e) {
            Logger.info("query photo list fail. e.message:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // load video
        try {
            String sortOrder = MediaStore.Images.Media._ID + " DESC";
            // The image cursor was already closed in the finally block above before this
            // reassignment.
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, sortOrder);
            if (cursor != null) {
                int folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int folderIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                while (cursor.moveToNext()) {
                    int folderId = cursor.getInt(folderIdColumn);
                    String folderName = cursor.getString(folderNameColumn);
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    String path = cursor.getString(dataColumn);
                    File file = new File(path);
                    // Unlike the incremental loader, the full scan does not wait for missing
                    // files; such rows are skipped at once.
                    if (!file.exists() || file.length() <= 0) {
                        continue;
                    }
                    MediaItem item = new MediaItem();
                    item.id = id;
                    item.path = path;
                    item.lastModified = file.lastModified();
                    item.size = file.length();
                    item.type = 2;
                    item.duration = duration;
                    item.folderId = folderId;
                    item.folderName = folderName;

                    Object metadata = new MediaMetadataRetriever();
                    try {
                        ((MediaMetadataRetriever) metadata).setDataSource(item.path);
                    } catch (Exception e) {
                        ((MediaMetadataRetriever) metadata).release();
                        continue;
                    }

                    String width = ((MediaMetadataRetriever) metadata).extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = ((MediaMetadataRetriever) metadata).extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    ((MediaMetadataRetriever) metadata).release();
                    item.width = width != null ? Integer.parseInt(width) : 0;
                    item.height = height != null ? Integer.parseInt(height) : 0;
                    synchronized (dataLock) {
                        videoList.add(item);
                        MediaFolder albumFolder = folderById.get(folderId);
                        // only videos with complete metadata are added to folders
                        if (item.size > 0 && item.duration > 0 && item.width > 0 && item.height > 0) {
                            if (albumFolder == null) {
                                albumFolder = new MediaFolder();
                                albumFolder.items = new ArrayList<>();
                                albumFolder.id = folderId;
                                albumFolder.name = folderName;
                                albumFolder.cover = item;
                                folderById.put(folderId, albumFolder);
                                folderList.add(albumFolder);
                            }
                            albumFolder.items.add(item);
                        }
                    }
                }
                // Runs only when the video cursor is not null; otherwise the images published
                // earlier stay as they are.
                updateData(folderById, folderList, imageList, videoList, true);
            }
        } catch (Throwable e) {
            Logger.info("query video list fail. e.message:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void loadMediaIfPermitted() {
        // On API 23 and later it returns without loading while storage read permission is missing,
        // leaving loaded false so a later preload can try again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (loading) {
            Logger.info("media is loading, break.");
            return;
        }
        if (loaded) {
            Logger.info("media has loaded. break.");
            return;
        }

        // loading stays true during the scan so the observer loaders skip, and loaded is set even
        // after a failed query, because loadMedia catches its own errors.
        loading = true;
        loadMedia();
        loading = false;
        loaded = true;
    }

    /**
     * Ignores a listener equal to one already registered.
     */
    public void addListener(MediaLoadListener listener) {
        synchronized (listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the listener if it is registered; an unknown listener is ignored.
     */
    public void removeListener(MediaLoadListener listener) {
        synchronized (listenerLock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }
}
