/*
 * Manages video messages stored as numbered slices: recording and uploading the user's own videos,
 * downloading other videos, and serving both to ExoPlayer as an HLS stream. Each video is a
 * FilePackageEntry whose slot 0 holds thumbnail metadata and whose slots 1..n describe video
 * slices. Each slice's bytes sit in sliceStore under the video-slice prefix, the uuid, "|" and the
 * slice index, and the entry itself is persisted in kvStore. Recording runs createOutgoingVideo,
 * then any mix of appendSlice, setThumbnail and updateMeta, then finishOutgoing; every uploaded
 * slice and every finish hands a task to the executor. Running tasks sit in uploadingVideos,
 * downloadingVideos and each entry's listeners set, and getVideo returns those live objects before
 * the stored copy.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.jni.mp4ToTS;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.IndexEntry;
import com.dalveno.library.entry.LoginEntry;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Many public methods call ThreadUtils.ensureNonUiThread first, because they read and write
 * storage and may call the server inline. Methods that change recording or download state are
 * synchronized on the manager, and the two task maps also have their own monitors.
 */
public class VideoManager {

    /**
     * Runs SliceUploader and PackageFinalizer through execute, and SliceDownloader through
     * enqueue.
     */
    final TaskExecutor executor;
    /**
     * Entries with an upload or finalize task in flight, keyed by tarFileKey and guarded by the
     * map's own monitor. registerVideo answers -6 for any uuid found here, and PackageFinalizer
     * removes its entry when it ends.
     */
    final LinkedHashMap<String, FilePackageEntry> uploadingVideos;
    /**
     * Entries with a SliceDownloader, keyed by tarFileKey and guarded by the map's monitor. The
     * downloader is found as the first element of the entry's listeners, and SliceDownloader.run
     * removes the key when it ends.
     */
    final LinkedHashMap<String, FilePackageEntry> downloadingVideos;

    /**=================== outgoing temporary data (memory only)===================*/
    ResultListener outgoingCallback;

    /**=================== outgoing temporary data (memory only)===================*/
    FilePackageEntry outgoingVideo;

    /**
     * Holds each FilePackageEntry under the known-video prefix plus uuid, and the two IndexEntry
     * lists: all videos, and videos sent by self.
     */
    final CachingPreferences kvStore;
    /**
     * Raw slice bytes keyed by uuid and slice index; hasStorage gates recording, registration and
     * downloads.
     */
    final VoiceMessageStorage sliceStore;
    /**
     * Thumbnail bytes keyed by the video-thumbnail prefix plus uuid, written by setThumbnail and
     * saveThumbnail.
     */
    final BitmapStorage thumbnailStore;
    /**=================== data sources ===================*/
    final HashSet<WeakReference<VideoDataSource>> dataSources = new HashSet<>();
    /**
     * Dedicated looper thread; its Handler goes to HlsMediaSource in createMediaSource, so media
     * source events are delivered on it.
     */
    final HandlerThread workThread;
    /**=================== work thread related data ===================*/
    final Handler handler;
    /**
     * Guards request in requestPlayback and cancelPlaybackRequest; listeners is guarded by its own
     * monitor.
     */
    private final Object lock = new Object();
    /**
     * Playback listeners are held through weak references, so a registered listener can be
     * collected without removeListener; cleared references are dropped whenever the list is
     * scanned.
     */
    private CircularDeque<WeakReference<PlaybackListener>> listeners;
    /**
     * The last playback request; requestPlayback compares against it to drop repeats of the same
     * video and source.
     */
    private PlaybackRequest request;

    /**
     * Only builds in-memory state; stored data is loaded through loadVideoData. The thread is
     * started before getLooper is called, because a HandlerThread has a looper only once it runs.
     */
    VideoManager(CachingPreferences kvStore, VoiceMessageStorage sliceStore, BitmapStorage thumbnailStore) {
        this.listeners = new CircularDeque<>();
        this.executor = new TaskExecutor(new CircularDeque<Runnable>(), 0, 3, 0, 4);
        this.uploadingVideos = new LinkedHashMap<>();
        this.downloadingVideos = new LinkedHashMap<>();
        this.outgoingCallback = null;
        this.outgoingVideo = null;
        this.kvStore = kvStore;
        this.sliceStore = sliceStore;
        this.thumbnailStore = thumbnailStore;
        this.request = null;

        this.workThread = new HandlerThread("video");
        this.workThread.setPriority(3);
        this.workThread.start();
        this.handler = new Handler(workThread.getLooper());
    }

    /**
     * Calls onLoadVideoData inside a catch-all, so any Throwable during loading is logged and
     * passed to UserDataManager.logLoadError instead of reaching the caller.
     */
    public void loadVideoData() {
        try {
            onLoadVideoData();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed to load video data", t);
            UserDataManager.logLoadError(t);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// create a new outgoing video
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized Object createOutgoingVideo(String pendingKey, ResultListener callback) {
        // Starts the single outgoing recording and returns the new entry itself as an opaque
        // token; appendSlice, setThumbnail, updateMeta and finishOutgoing accept only that same
        // object. Returns null while another recording is open, when slice storage is missing, or
        // when the callback is null. An empty pendingKey is accepted and gives a local-only
        // recording, whose slices are stored but never uploaded.
        ThreadUtils.ensureNonUiThread();

        if (outgoingVideo != null) {
            FileLogger.info("another video message is building, could not create new");
            return null;
        }

        if (!sliceStore.hasStorage()) {
            FileLogger.info("video storage is not available, could not create new");
            return null;
        }

        if (callback == null) {
            FileLogger.info("bad args supplied to create video message to user:" + pendingKey + ", " + callback);
            return null;
        }

        if (TextUtils.isEmpty(pendingKey)) {
            FileLogger.info("no conversation hid supplied. doing offline video record");
        }

        // login may be null; tag and remark then stay null, and forwardVideo later refuses a video
        // with an empty tag.
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        LoginEntry login = accountManager == null ? null : accountManager.getLoginEntry();

        outgoingCallback = callback;
        outgoingVideo = new FilePackageEntry();
        // The random UUID becomes the uuid used in every store key for this video.
        outgoingVideo.tarFileKey = UUID.randomUUID().toString();
        outgoingVideo.mediaType = "video/MP2T";
        outgoingVideo.completed = false;
        outgoingVideo.tag = login != null ? login.hid : null;
        outgoingVideo.remark = login != null ? login.hid : null;
        outgoingVideo.pendingKey = TextUtils.isEmpty(pendingKey) ? null : pendingKey;
        outgoingVideo.finished = false;
        // Slot 0 is reserved for the thumbnail slice, so appended video slices start at index 1.
        outgoingVideo.slices.addLast(new FilePackageEntry.FileSlice());
        // Persisted at once because removeVideo deletes only videos it finds in kvStore, and the
        // cancel path of finishOutgoing relies on that.
        kvStore.put("dalveno.videoData.known_video-" + outgoingVideo.tarFileKey, outgoingVideo);

        // The index is created on first use with a fixed name, source and priority; then the uuid
        // is added and the whole index is written back.
        IndexEntry allVideoIndex = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.ALL_VIDEO", null);
        if (allVideoIndex == null) {
            allVideoIndex = new IndexEntry();
            allVideoIndex.name = "dalveno.videoData.INDEX.ALL_VIDEO";
            allVideoIndex.source = "video/MP2T";
            allVideoIndex.priority = 22;
        }
        allVideoIndex.tags.add(outgoingVideo.tarFileKey);
        kvStore.putIndex("dalveno.videoData.INDEX.ALL_VIDEO", allVideoIndex);

        // isSentBySelf and getSelfSentVideoIds read this index, and registerVideo lets a uuid
        // found here register without a fileId.
        IndexEntry myVideoIndex = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", null);
        if (myVideoIndex == null) {
            myVideoIndex = new IndexEntry();
            myVideoIndex.name = "dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF";
            myVideoIndex.source = "video/MP2T";
            myVideoIndex.priority = 22;
        }
        myVideoIndex.tags.add(outgoingVideo.tarFileKey);
        kvStore.putIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", myVideoIndex);

        // Registers the uuid as a media reference under the self-sent index name; removeSentVideo
        // releases the same reference.
        MessageStore chatManager = UserDataManager.getChatManager();
        if (chatManager != null) {
            chatManager.addMediaReference(
                    22,
                    "video/MP2T",
                    outgoingVideo.tarFileKey,
                    "dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF");
        }

        FileLogger.info("prepare for video: " + outgoingVideo.tarFileKey);
        return outgoingVideo;
    }

    /**
     * Adds one recorded slice: writes its bytes, appends its metadata, persists the entry and, for
     * a targeted recording, queues a SliceUploader. The token must be the object from
     * createOutgoingVideo, and the entry must be neither completed nor finished. The bytes written
     * are buffer[off, off+len); a buffer shorter than off+len is rejected.
     */
    public synchronized boolean appendSlice(Object outgoingToken, FilePackageEntry.FileSlice slice, byte[] buffer, int off, int len) {
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry snapshot = outgoingVideo;
        if (outgoingToken == null || snapshot == null || outgoingToken != outgoingVideo) {
            FileLogger.info("bad token used to add slice: " + outgoingToken + ", expect: " + outgoingVideo);
            return false;
        }

        if (slice == null || buffer == null || (buffer.length < off + len)) {
            FileLogger.info("bad input args");
            return false;
        }

        if (snapshot.completed) {
            FileLogger.info("the video message is already uploaded & marked as completed");
            return false;
        }

        if (snapshot.finished) {
            FileLogger.info("the video message marked as completed. could not add more slice");
            return false;
        }

        snapshot.slices.addLast(slice);
        // The first call yields 1, because slot 0 holds the thumbnail. With the thumbnail and two
        // slices already present, the size becomes 4 and the new id is 3.
        int sliceId = snapshot.slices.size() - 1;

        // write into local cache
        sliceStore.write("dalveno.videoData.videoSlice-" + snapshot.tarFileKey + "|" + sliceId, buffer, off, len);

        // update the memory data
        snapshot.updateTotals();

        // update the KV entry
        kvStore.put("dalveno.videoData.known_video-" + snapshot.tarFileKey, snapshot);
        FileLogger.info("add slice: " + sliceId + ", length: " + slice.size + ", duration: " + slice.duration);

        // if the pending key is not specified, just do local recording only
        if (TextUtils.isEmpty(snapshot.pendingKey)) {
            FileLogger.info("no target user specified. save slice in local only");
            return true;
        }

        // now we launch a backend task, to actually upload the slice out
        SliceUploader uploader = new SliceUploader(kvStore, sliceStore, sliceId, outgoingVideo, outgoingCallback);
        // The uploader joins the entry's listeners and the entry joins uploadingVideos under the
        // map lock. finishOutgoing can then stop the uploader, and getVideo and registerVideo see
        // that an upload is in progress.
        synchronized (this.uploadingVideos) {
            snapshot.listeners.add(uploader);
            this.uploadingVideos.put(snapshot.tarFileKey, snapshot);
        }
        this.executor.execute(uploader);
        return true;
    }

    /**
     * Compresses the bitmap to JPEG, stores it as the thumbnail and fills in slot 0's metadata. It
     * makes the same token and state checks as appendSlice, and it rejects a null or recycled
     * bitmap.
     */
    public synchronized boolean setThumbnail(Object outgoingToken, Bitmap thumbnailBitmap) {
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry snapshot = outgoingVideo;
        if (outgoingToken == null || snapshot == null || outgoingToken != outgoingVideo) {
            FileLogger.info("bad token used to add slice: " + outgoingToken + ", expect: " + outgoingVideo);
            return false;
        }

        if (thumbnailBitmap == null || thumbnailBitmap.isRecycled()) {
            FileLogger.info("bad thumbnail: " + thumbnailBitmap);
            return false;
        }

        if (snapshot.completed) {
            FileLogger.info("the video message is already uploaded & marked as completed");
            return false;
        }

        if (snapshot.finished) {
            FileLogger.info("the video message marked as completed. could not add more slice");
            return false;
        }

        // Quality starts at 50 and is cut to two thirds each round until the JPEG is under 51200
        // bytes (50 KiB): 50, 33, 22, 14, 9, 6, 4, 2, 1. After 1 the next value is 0, the loop
        // ends and false is returned, so a bitmap too large even at quality 1 gets no thumbnail.
        int quality = 50;
        while (quality > 0) {

            byte[] bytes = ImageUtils.toByteArray(thumbnailBitmap, Bitmap.CompressFormat.JPEG, quality);
            if (bytes == null) {
                FileLogger.info("failed to compress to jpg, bad bitmap supplied");
                return false;
            }

            if (bytes.length < 51200) {
                FileLogger.info("set thumbnail for: " + snapshot.tarFileKey);
                thumbnailStore.putBytes("dalveno.videoData.videoThumbnail-" + snapshot.tarFileKey, bytes, 0, bytes.length);

                // Slot 0 records the thumbnail's size and type. getThumbnailBytes treats a size of
                // 0 there as no thumbnail, and finishOutgoing checks enabled to warn when the
                // thumbnail is missing.
                FilePackageEntry.FileSlice thumbnailSlice = snapshot.slices.peekFirst();
                thumbnailSlice.enabled = true;
                thumbnailSlice.size = bytes.length;
                thumbnailSlice.type = "image/jpeg";

                // update the KV entry
                kvStore.put("dalveno.videoData.known_video-" + snapshot.tarFileKey, outgoingVideo);
                return true;
            }

            quality = quality * 2 / 3;
            FileLogger.info("size limit exceeded: " + bytes.length + ", lower down quality to: " + quality);
        }

        return false;
    }

    /**
     * Copies each non-null field of the VideoUpdate onto the outgoing entry and persists it; a
     * null field keeps the current value. Fields map across names: title to width, description to
     * height, totalSize to size, bitrate to orientation, and duration to duration.
     */
    public synchronized boolean updateMeta(Object outgoingToken, VideoUpdate video) {
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry snapshot = outgoingVideo;
        if (outgoingToken == null || snapshot == null || outgoingToken != outgoingVideo) {
            FileLogger.info("bad token used to add slice: " + outgoingToken + ", expect: " + outgoingVideo);
            return false;
        }

        if (video == null) {
            FileLogger.info("bad meta: " + video);
            return false;
        }

        if (snapshot.completed) {
            FileLogger.info("the video message is already uploaded & marked as completed");
            return false;
        }

        if (snapshot.finished) {
            FileLogger.info("the video message marked as completed. could not add more slice");
            return false;
        }

        if (video.title != null) {
            outgoingVideo.width = video.title;
        }
        if (video.description != null) {
            outgoingVideo.height = video.description;
        }

        if (video.totalSize != null) {
            outgoingVideo.size = video.totalSize;
        }
        if (video.bitrate != null) {
            outgoingVideo.orientation = video.bitrate;
        }
        if (video.duration != null) {
            outgoingVideo.duration = video.duration;
        }
        kvStore.put("dalveno.videoData.known_video-" + snapshot.tarFileKey, outgoingVideo);

        return true;
    }

    /**
     * With completed false it cancels: every task in the entry's listeners is stopped, and the
     * video, its slices, thumbnail and index entries are deleted. The token is checked only after
     * this branch. Without a pendingKey the entry is kept as a local video and the callback is
     * told at once. Otherwise the entry is marked finished and a PackageFinalizer is queued. Every
     * path that passes the checks clears outgoingVideo, so a new recording can start.
     */
    public synchronized FilePackageEntry finishOutgoing(Object outgoingToken, boolean completed) {
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry snapshot = outgoingVideo;
        if (snapshot == null) {
            FileLogger.info("no active outgoing video creating. ignore finish request");
            return null;
        }

        // stop the slice uploading process
        if (!completed) {
            FileLogger.info("clean up current outgoing message now: " + snapshot.tarFileKey);

            // The tasks are copied to an array before the set is cleared, because a SliceUploader
            // removes itself from the same set when it ends and may do so while this loop runs.
            StoppableRunnable[] taskArray = snapshot.listeners.toArray(new StoppableRunnable[snapshot.listeners.size()]);
            snapshot.listeners.clear();
            for (StoppableRunnable runnable : taskArray) {
                runnable.setStopped(true);
            }

            // remove the global index
            removeSentVideo(snapshot.tarFileKey);
            // removeSentVideo has already dropped the self-sent index entry and, when a chat
            // manager exists, has called removeVideo. This call does the deletion when there is no
            // chat manager; otherwise it returns false because the stored entry is already gone.
            removeVideo(snapshot.tarFileKey);

            outgoingVideo = null;
            outgoingCallback = null;
            return null;
        }

        if (outgoingToken == null || outgoingToken != snapshot) {
            FileLogger.info("bad token used to finish video: " + outgoingToken + ", expect: " + snapshot);
            return null;
        }

        // A non-empty fid means the package already exists on the server, so there is nothing left
        // to finalize.
        if (!TextUtils.isEmpty(snapshot.fid)) {
            FileLogger.info("the video is already uploaded and a FID is retrieved from server: " + snapshot.fid);
            return null;
        }

        if (snapshot.finished) {
            FileLogger.info("the video is finalizing, could not finalize again");
            return null;
        }

        // Only a warning: a video without a thumbnail still finishes. The catch covers a failure
        // while reading slot 0.
        try {
            FilePackageEntry.FileSlice thumbnailSlice = snapshot.slices.peekFirst();
            if (!thumbnailSlice.enabled) {
                FileLogger.info("WARNING: the video does not have thumbnail");
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("WARNING: the video does not have thumbnail", t);
        }

        // Local-only recording: nothing is uploaded, and the callback gets onDone with completed
        // true at once.
        if (TextUtils.isEmpty(snapshot.pendingKey)) {
            FileLogger.info("no target user specified, just complete it as local video");
            kvStore.put("dalveno.videoData.known_video-" + snapshot.tarFileKey, snapshot);

            if (outgoingCallback != null) {
                outgoingCallback.onDone(snapshot, completed);
            }

            outgoingVideo = null;
            outgoingCallback = null;
            return snapshot;
        }

        // Marks the entry as being finalized; PackageFinalizer sets this back to false in its
        // finally block once the attempt ends, whether it succeeded or not.
        snapshot.finished = true;

        // now we launch a backend task, to actually upload the slice out
        PackageFinalizer finalizer = new PackageFinalizer(uploadingVideos, kvStore, sliceStore, snapshot, outgoingCallback);
        synchronized (this.uploadingVideos) {
            snapshot.listeners.add(finalizer);
            this.uploadingVideos.put(snapshot.tarFileKey, snapshot);
        }
        this.executor.execute(finalizer);

        // The recording slot is freed as soon as the finalizer is queued. The upload continues in
        // the background, and the entry stays reachable through uploadingVideos.
        outgoingVideo = null;
        outgoingCallback = null;
        return snapshot;
    }

    /**
     * Uploads a stored video again. Returns null when the uuid is the open recording or is
     * unknown, and returns the entry without starting anything when offline or logged out. If an
     * upload is already running, the callback is attached to its tasks, and no new task starts
     * when a PackageFinalizer is among them. Otherwise a new finalizer is queued with the given
     * pendingKey.
     */
    public synchronized FilePackageEntry uploadVideo(String uuid, String pendingKey, ResultListener callback) {
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry snapshot = outgoingVideo;
        if (snapshot != null && snapshot.tarFileKey.equals(uuid)) {
            FileLogger.info("the video: " + uuid + " is recording and not completed. could not upload again");
            return null;
        }

        // load it from database (maybe the video was previous not uploaded completed)
        FilePackageEntry entry = getVideo(uuid);
        if (entry == null) {
            FileLogger.info("no such video present: " + uuid + ". ignore finish request");
            return null;
        }

        if (!NetworkMonitor.isCachedConnected()) {
            FileLogger.info("network not connected, could not upload video");
            return entry;
        }

        UserProfileManager userManager = UserDataManager.getAccountManager();
        LoginEntry userLogin = userManager != null ? userManager.getLoginEntry() : null;
        if (userLogin == null || !userLogin.isLoggedIn()) {
            FileLogger.info("user not login, could not upload video now");
            return entry;
        }

        // pendingKey is overwritten with the caller's value, so this upload may go to a different
        // target than the one stored with the entry.
        entry.pendingKey = pendingKey;
        entry.finished = true;

        synchronized (this.uploadingVideos) {
            FilePackageEntry existing = this.uploadingVideos.get(uuid);
            if (existing != null) {
                boolean foundSlice = false;
                // A running SliceUploader only gains the callback. Unless a PackageFinalizer is
                // found, a fresh finalizer is still started below.
                for (StoppableRunnable runnable : existing.listeners) {
                    if (runnable == null) {
                        continue;
                    }

                    if (runnable instanceof PackageFinalizer) {
                        ((PackageFinalizer)runnable).addCallback(callback);
                        FileLogger.info("found in progressing video slice finalizer, update callback ...");
                        foundSlice = true;
                        continue;
                    }

                    if (runnable instanceof SliceUploader) {
                        ((SliceUploader)runnable).addCallback(callback);
                        continue;
                    }
                }

                if (foundSlice) {
                    return entry;
                }
            }

            // now we launch a backend task, to actually upload the slice out
            PackageFinalizer finalizer = new PackageFinalizer(uploadingVideos, kvStore, sliceStore, entry, callback);
            entry.listeners.add(finalizer);
            this.uploadingVideos.put(entry.tarFileKey, entry);
            this.executor.execute(finalizer);
        }
        return entry;
    }

    /**
     * Completes an upload in the background: it re-uploads each slice the server has not
     * confirmed, then creates the file package, and it always releases the entry and reports
     * onDone. registry is the manager's uploadingVideos, passed in so the task can remove its own
     * entry. callbacks also collects listeners added later through uploadVideo.
     */
    static class PackageFinalizer extends StoppableRunnable {

        final LinkedHashSet<ResultListener> callbacks;
        final LinkedHashMap<String, FilePackageEntry> registry;
        final CachingPreferences kvStore;
        final VoiceMessageStorage sliceStore;

        final FilePackageEntry entry;

        /**
         * The first callback may be null; the notify loops skip null entries.
         */
        public PackageFinalizer(LinkedHashMap<String, FilePackageEntry> pool, CachingPreferences kvStore, VoiceMessageStorage sliceStore, FilePackageEntry entry, ResultListener callback) {
            this.callbacks = new LinkedHashSet<>();
            this.registry = pool;
            this.kvStore = kvStore;
            this.sliceStore = sliceStore;
            this.entry = entry;
            this.callbacks.add(callback);
        }

        /**
         * A task stopped before it starts still runs the finally block. The entry therefore always
         * leaves uploadingVideos, is persisted with finished cleared, and reports onDone with its
         * current completed flag.
         */
        @Override
        public void run() {
            try {
                if (getStopped()) {
                    return;
                }

                finalizeUpload();

            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed to finalize slice", t);

            } finally {
                // Done under the registry lock, the same lock uploadVideo holds while it inspects
                // listeners, so it cannot attach a callback to this finalizer halfway through
                // removal.
                synchronized (this.registry) {
                    entry.finished = false;
                    entry.listeners.remove(this);
                    registry.remove(entry.tarFileKey);
                }
                kvStore.put("dalveno.videoData.known_video-" + entry.tarFileKey, entry);
                notifyFinished(entry, entry.completed);
            }
        }

        /**
         * entry.size is rebuilt as the sum of slices 1..n, without the thumbnail slot. For
         * example, slices of 100, 200 and 50 bytes give 350. Offline or logged out, it sets
         * completed to false and returns without uploading.
         */
        private void finalizeUpload() {
            entry.finished = true;
            entry.size = 0;
            for (int i = 1; i < entry.slices.size(); ++i) {
                FilePackageEntry.FileSlice slice = entry.slices.get(i);
                entry.size += slice.size;
            }

            // Checked after the size is recomputed, so a stopped task still leaves an accurate
            // size for the persist in run.
            if (getStopped()) {
                return;
            }

            // An entry that is already completed is left as it is, and nothing is uploaded.
            if (entry.completed) {
                FileLogger.info("there must be some error: a uploading video is already marked as completed: " + entry.tarFileKey + ", " + entry.fid);
                return;
            }

            // do basic network state check
            if (!NetworkMonitor.isCachedConnected()) {
                FileLogger.info("no network detected. could not uplaod file slices");
                entry.completed = false;
                return;
            }

            UserProfileManager userProfileManager = UserDataManager.getAccountManager();
            LoginEntry login = userProfileManager == null ? null : userProfileManager.getLoginEntry();
            if (login == null || !login.isLoggedIn()) {
                FileLogger.info("user is not login, could not upload video slices");
                entry.completed = false;
                return;
            }

            // upload again each slice not uploaded yet, until one slice failed to upload
            for (int i = 1; i < entry.slices.size(); ++i) {
                FilePackageEntry.FileSlice slice = entry.slices.get(i);
                if (slice.enabled) {
                    continue;
                }

                FileLogger.info("warning: a slice is not uploaded successfully when complete a package. upload again: " + i);
                String sliceKey = "dalveno.videoData.videoSlice-" + entry.tarFileKey + "|" + i;
                int sliceFetchedSize = sliceStore.sizeOf(sliceKey);
                if (sliceFetchedSize <= 0) {
                    FileLogger.error("program error detected. slice: " + i + " not found in storage");
                    entry.completed = false;
                    return;
                }

                byte[] buffer = new byte[sliceFetchedSize];
                int sliceActualSize = sliceStore.read(sliceKey, buffer, 0, buffer.length);
                if (sliceActualSize != sliceFetchedSize) {
                    FileLogger.error("program error detected. slice length does not match: " + sliceActualSize + ", expected: " + sliceFetchedSize);
                }

                // The total given to callbacks is slices.size() - 1, the count of video slices
                // without the thumbnail slot: slot 0 plus 4 slices gives 4.
                if (VideoManager.uploadSlice(login, slice, true, buffer, 0, sliceFetchedSize, entry.pendingKey)) {
                    notifySliceUploaded(entry, entry.slices.size() - 1, i, true);

                } else {
                    FileLogger.info("failed to upload missing slice when complete a package.");
                    entry.completed = false;
                    notifySliceUploaded(entry, entry.slices.size() - 1, i, false);
                    return;
                }
            }

            // now upload the file package entry as a batch
            try {
                // Creates the package from all slice data in one request. An ApiException is
                // logged and counted through Analytics, and completed is not changed here.
                FileApi.createFilePackage(login, entry, entry.pendingKey);

            } catch (ApiException e) {
                FileLogger.infoWithThrowable("failed to create file package", e);
                Analytics.EventParams eventParams = Analytics.EventParams.create();
                eventParams.put("network", NetworkMonitor.getNetworkType());
                eventParams.put("zhttpApi", "sliceFilePCreate");
                eventParams.put("zhttpError", AuthBaseFragment.getErrorTag(e));
                Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", eventParams.getParams());
                return;
            }
        }

        /**
         * A null callback is ignored; the set holds each callback once, so adding the same one
         * twice still notifies it once.
         */
        void addCallback(ResultListener callback) {
            if (callback == null) {
                return;
            }

            synchronized (this.callbacks) {
                this.callbacks.add(callback);
            }
        }

        /**
         * Runs on the worker thread while holding the callbacks lock, so an addCallback from
         * another thread waits until every callback returns.
         */
        void notifySliceUploaded(FilePackageEntry entry, int totalSliceCount, int sliceIndex, boolean succeed) {
            FileLogger.info("slice uploaded");
            synchronized (this.callbacks) {
                for (ResultListener callback : this.callbacks) {
                    if (callback != null) {
                        callback.onResult(entry, totalSliceCount, sliceIndex, succeed);
                    }
                }
            }
        }

        /**
         * Called once per run, from the finally block, with the same locking as
         * notifySliceUploaded.
         */
        void notifyFinished(FilePackageEntry entry, boolean completed) {
            synchronized (this.callbacks) {
                for (ResultListener callback : this.callbacks) {
                    if (callback != null) {
                        callback.onDone(entry, completed);
                    }
                }
            }
        }
    }

    /**
     * Uploads one recorded slice right after appendSlice stores it, without first asking the
     * server whether the bytes exist. Once an upload is attempted, the entry is persisted and
     * onResult is reported, whether it succeeded or not. The task removes itself from
     * entry.listeners when it ends; it does not touch uploadingVideos.
     */
    static class SliceUploader extends StoppableRunnable {

        final LinkedHashSet<ResultListener> callbacks;
        final CachingPreferences kvStore;
        final VoiceMessageStorage sliceStore;

        final int sliceIndex;
        final FilePackageEntry entry;

        public SliceUploader(CachingPreferences kvStore, VoiceMessageStorage sliceStore, int sliceIndex, FilePackageEntry entry, ResultListener callback) {
            this.callbacks = new LinkedHashSet<>();
            this.kvStore = kvStore;
            this.sliceStore = sliceStore;
            this.sliceIndex = sliceIndex;
            this.entry = entry;
            this.callbacks.add(callback);
        }

        @Override
        public void run() {
            try {
                if (getStopped()) {
                    return;
                }

                uploadSlice();

            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed to upload slice: " + sliceIndex, t);

            } finally {
                entry.listeners.remove(this);
            }
        }

        /**
         * Returns quietly, with no callback, when offline, when logged out, or when the slice is
         * already enabled. Otherwise it reads the slice back from sliceStore, checks its MD5
         * against the recorded value, and sends it.
         */
        private void uploadSlice() {
            if (!NetworkMonitor.isCachedConnected()) {
                FileLogger.info("no network detected. could not uplaod file slices");
                return;
            }

            UserProfileManager userProfileManager = UserDataManager.getAccountManager();
            LoginEntry login = userProfileManager == null ? null : userProfileManager.getLoginEntry();
            if (login == null || !login.isLoggedIn()) {
                FileLogger.info("user is not login, could not upload video slices");
                return;
            }

            // do not upload again for this slice
            int i = sliceIndex;
            // The index comes from appendSlice, so it is at least 1 and lies within slices.
            FilePackageEntry.FileSlice slice = entry.slices.get(i);
            if (slice == null || slice.enabled) {
                FileLogger.error("no acction needed for slice: " + sliceIndex);
                return;
            }

            String sliceKey = "dalveno.videoData.videoSlice-" + entry.tarFileKey + "|" + i;
            int sliceFetchedSize = sliceStore.sizeOf(sliceKey);
            if (sliceFetchedSize <= 0) {
                FileLogger.error("program error detected. slice: " + i + " not found in storage");
                return;
            }

            byte[] buffer = new byte[sliceFetchedSize];
            int sliceActualSize = sliceStore.read(sliceKey, buffer, 0, buffer.length);
            if (sliceActualSize != sliceFetchedSize) {
                FileLogger.error("program error detected. slice length does not match: " + sliceActualSize + ", expected: " + sliceFetchedSize);
            }

            // The MD5 is recomputed from the stored bytes; on a mismatch, the slice's md5 is
            // replaced with the computed value before the upload.
            String checkMd5 = DigestUtil.md5Range(buffer, 0, sliceActualSize);
            if (checkMd5 == null || !checkMd5.equals(slice.md5)) {
                FileLogger.error("error: file slice md5 does not match! " + checkMd5 + ", expected: " + slice.md5);
                slice.md5 = checkMd5;
            } else {
                FileLogger.info("send video bytes: " + i + ", len=" + sliceActualSize + ", " + slice.md5);
            }

            boolean succeed;
            try {
                // An exception thrown by the upload counts as failure: the entry is still
                // persisted, and callbacks get succeed false.
                succeed = VideoManager.uploadSlice(login, slice, false, buffer, 0, sliceActualSize, entry.pendingKey);
            } catch (Throwable t) {
                succeed = false;
                kvStore.put("dalveno.videoData.known_video-" + entry.tarFileKey, entry);
                notifySliceUploaded(entry, entry.slices.size() - 1, this.sliceIndex, succeed);
                return;
            }

            kvStore.put("dalveno.videoData.known_video-" + entry.tarFileKey, entry);
            notifySliceUploaded(entry, entry.slices.size() - 1, this.sliceIndex, succeed);
        }

        void addCallback(ResultListener callback) {
            if (callback == null) {
                return;
            }

            synchronized (this.callbacks) {
                this.callbacks.add(callback);
            }
        }

        void notifySliceUploaded(FilePackageEntry entry, int totalSliceCount, int sliceIndex, boolean succeed) {
            FileLogger.info("slice uploaded");
            synchronized (this.callbacks) {
                for (ResultListener callback : this.callbacks) {
                    if (callback != null) {
                        callback.onResult(entry, totalSliceCount, sliceIndex, succeed);
                    }
                }
            }
        }
    }

    /**
     * Shared by SliceUploader and PackageFinalizer. It clears slice.enabled first, so enabled is
     * true afterwards only when the server has confirmed the slice. With detectExisting, it asks
     * the server for a file with this slice's type, MD5 and size; if one exists, its url and fid
     * are reused and no bytes are sent. Otherwise it uploads buffer[0, len) and copies url, fid,
     * md5 and size from the response into the slice.
     */
    static boolean uploadSlice(LoginEntry login, com.dalveno.library.entry.FilePackageEntry.FileSlice slice, boolean detectExisting, byte[] buffer, int off, int len, String pendingKey) {
        JsonResponse apiResponse = null;
        slice.enabled = false;

        // ask the server whether the slice is already present
        if (detectExisting) {
            try {
                // An ApiException here is only counted through Analytics, and the code falls
                // through to a normal upload; any other Throwable returns false.
                apiResponse = FileApi.checkExistingFile(login, slice.type, slice.md5, slice.size, new String[] { pendingKey });
            } catch (ApiException e) {
                Analytics.EventParams eventParams = Analytics.EventParams.create();
                eventParams.put("network", NetworkMonitor.getNetworkType());
                eventParams.put("zhttpApi", "sliceUploadExist");
                eventParams.put("zhttpError", AuthBaseFragment.getErrorTag(e));
                Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", eventParams.getParams());
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed upload existing pfm file", t);
                return false;
            } finally {
                if (apiResponse != null && apiResponse.download != null) {
                    FileLogger.info("the file presents, do not upload");
                    slice.url = apiResponse.download.url;
                    slice.fid = apiResponse.download.fid;
                    slice.enabled = true;
                    return true;
                }
            }
        }

        // now upload the slice bytes
        try {
            // The error listener counts each API error through Analytics with the network type and
            // an error tag.
            apiResponse = FileApi.uploadBytesRange(login, slice.type, buffer, 0, len, true, null, new ApiException.ErrorListener() {
                @Override
                public void onError(ApiException e) {
                    Analytics.EventParams eventParams = Analytics.EventParams.create();
                    eventParams.put("network", NetworkMonitor.getNetworkType());
                    eventParams.put("zhttpApi", "sliceUpload");
                    eventParams.put("zhttpError", AuthBaseFragment.getErrorTag(e));
                    Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", eventParams.getParams());
                }
            }, pendingKey);
            if (apiResponse != null && apiResponse.download != null) {
                slice.url = apiResponse.download.url;
                slice.fid = apiResponse.download.fid;
                slice.md5 = apiResponse.download.md5;
                slice.size = apiResponse.download.size;
                slice.enabled = true;
                return true;
            }

            FileLogger.info("unexpected upload failure");
            return false;

        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("not login, could not upload image bytes", e);
            return false;
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed to upload image bytes", t);
            return false;
        } finally {
            if (apiResponse != null && apiResponse.download != null) {
                slice.url = apiResponse.download.url;
                slice.fid = apiResponse.download.fid;
                slice.md5 = apiResponse.download.md5;
                slice.size = apiResponse.download.size;
                slice.enabled = true;
                return true;
            }
        }
    }

    /**
     * Decides whether slices may be fetched without an explicit request. It needs a connection and
     * a logged-in user, then checks the auto download mode: 3 allows it only on Wi-Fi, 2 always
     * allows it, and any other value refuses.
     */
    boolean isVideoAvailable() {
        if (!NetworkMonitor.isCachedConnected()) {
            return false;
        }

        UserProfileManager accountManager = UserDataManager.getAccountManager();
        LoginEntry loginEntry = accountManager != null ? accountManager.getLoginEntry() : null;
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }

        int autoDownload = UserDataManager.getUserSettings().getAutoDownloadMode();
        if (autoDownload == 3) {
            // wifi allow
            if (NetworkMonitor.isCachedWifi()) {
                return true;
            }
        } else if (autoDownload == 2) {
            // all
            return true;
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// register a video for downloading
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public int registerVideo(String uuid, String fileId, FilePackageCallback callback, String authKey, String authToke, boolean fetchMeta) {
        // Registers a video and reports its local state. Codes: 4 when every slice is present; 2
        // when a download was started or fetchMeta allows one; 1 when known but not downloading;
        // -1 when metadata is unavailable; -2 without storage; -3 when logged out or offline and
        // metadata is needed; -4 for bad arguments or a self-sent video with missing slices; -5
        // and -6 for a self-sent, locally complete video that is not uploaded, -6 while its upload
        // runs. An existing downloader returns its own downloadState instead.
        ThreadUtils.ensureNonUiThread();

        NetworkMonitor.is2G();
        // A self-sent video may register without a fileId, because its slices were recorded
        // locally.
        boolean sentBySelf = isSentBySelf(uuid);

        // The do/while(false) lets the first check break out to the final return -4.
        do {
            if (TextUtils.isEmpty(uuid) || (!sentBySelf && TextUtils.isEmpty(fileId))) {
                FileLogger.info("bad video could not register - uuid: " + uuid + ", fid: " + fileId + " send by self: " + sentBySelf);
                break;
            }

            if (!sliceStore.hasStorage()) {
                FileLogger.info("video storage is not available, could not register now");
                return -2;
            }

            // check whether another task is uploading this video
            synchronized (this.uploadingVideos) {
                FilePackageEntry runningEntry = this.uploadingVideos.get(uuid);
                if (runningEntry != null) {
                    return -6;
                }
            }

            // check whether another task is downloading this video
            synchronized (downloadingVideos) {
                SliceDownloader existedDownloader = null;
                FilePackageEntry previousEntry = downloadingVideos.get(uuid);
                try {
                    // The downloader is the first element of listeners. An entry with no listeners
                    // throws on next(), and the catch treats that as no downloader.
                    existedDownloader = previousEntry != null ? (SliceDownloader) previousEntry.listeners.iterator().next() : null;
                } catch (Throwable t) {
                    // no downloader attached
                }

                if (existedDownloader != null) {
                    existedDownloader.addListener(fileId, callback);
                    // A caller joining a download that is already playable gets the status
                    // callback at once, with the downloader's availableEstimate.
                    if (existedDownloader.downloadState == 3) {
                        FileLogger.info("the video " + uuid + " is estimated as available during download: " + existedDownloader.availableEstimate);
                        callback.onPackageStatus(uuid, previousEntry, 3, existedDownloader.availableEstimate);
                    }
                    return existedDownloader.downloadState;
                }
            }

            UserProfileManager userManager = UserDataManager.getAccountManager();
            LoginEntry userLogin = userManager != null ? userManager.getLoginEntry() : null;
            // Server time is used when logged in, otherwise the device clock, for the metadata age
            // check below.
            long serverTime = userLogin != null && userLogin.isLoggedIn() ? userLogin.getServerTime() : System.currentTimeMillis();

            // check whether we have the meta-data information of the video
            FilePackageEntry metaEntry = (FilePackageEntry) this.kvStore.get("dalveno.videoData.known_video-" + uuid, (Externalizable) null);

            // if not, or need update, query from server
            boolean needFetch = metaEntry == null
                    || (metaEntry.createTime + 1800000L <= serverTime
                    && !isFullyDownloaded(metaEntry.tarFileKey));
            // Metadata is fetched when it is missing, or when it is at least 30 minutes (1800000
            // ms) old and the video is not fully downloaded. For example, createTime 1,000,000 and
            // server time 2,800,000 are exactly 30 minutes apart, so the metadata is fetched
            // again. A fully downloaded video is never refetched because of age.
            if (needFetch) {

                // without fid or auth key the meta data could not be fetched
                if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(authKey)) {
                    return -1;
                }

                // the user must be logged in and online
                if (userLogin == null || !userLogin.isLoggedIn() || !NetworkMonitor.isCachedConnected()) {
                    return -3;
                }

                // load the file package meta information from server
                try {
                    metaEntry = FileApi.getFilePackageDetail(userLogin, fileId, authKey, authToke);

                } catch (ApiException e) {
                    FileLogger.info("could not load file package detail: " + e.statusNo + ", rep:" + e.responseCode + ", " + e.getMessage());
                    metaEntry = null;
                }

                if (metaEntry == null) {
                    return -1;
                }

                // When the server's uuid differs, the local uuid is kept; the answer is rejected
                // only if the fid differs as well.
                if (!metaEntry.tarFileKey.equals(uuid)) {
                    metaEntry.tarFileKey = uuid;
                    FileLogger.info("error: packageUUID does not match: " + uuid + ", expected: " + metaEntry.tarFileKey + ", fid=" + fileId);
                    if (!metaEntry.fid.equals(fileId)) {
                        FileLogger.info("error: packageFID does not match: " + fileId + ", expected: " + metaEntry.fid + ", uuid=" + uuid);
                        return -1;
                    }
                }

                // tag and remark store the auth key and token: VideoDataSource.open passes them
                // back into startDownload, and forwardVideo sends them to the server.
                metaEntry.tag = authKey;
                metaEntry.remark = authToke;

                // if exists, update it
                kvStore.put("dalveno.videoData.known_video-" + metaEntry.tarFileKey, metaEntry);

                // write a video index into local storage
                IndexEntry allVideoIndex = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.ALL_VIDEO", null);
                if (allVideoIndex == null) {
                    allVideoIndex = new IndexEntry();
                    allVideoIndex.name = "dalveno.videoData.INDEX.ALL_VIDEO";
                    allVideoIndex.source = "video/MP2T";
                    allVideoIndex.priority = 22;
                }
                allVideoIndex.tags.add(metaEntry.tarFileKey);
                kvStore.putIndex("dalveno.videoData.INDEX.ALL_VIDEO", allVideoIndex);
            }

            if (metaEntry == null) {
                return -1;
            }

            // check whether we have all slices, if so, return directly
            if (isFullyDownloaded(uuid)) {
                // Locally complete but self-sent and not marked completed: -6 while an upload is
                // registered, otherwise -5.
                if (sentBySelf && !metaEntry.completed) {
                    synchronized (this.uploadingVideos) {
                        FilePackageEntry runningEntry = this.uploadingVideos.get(uuid);
                        if (runningEntry != null) {
                            return -6;
                        } else {
                            return -5;
                        }
                    }
                }
                return 4;
            }

            // A self-sent video that is not completed and has missing slices gets -4; no download
            // is attempted for it.
            if (sentBySelf && !metaEntry.completed) {
                FileLogger.info("video slice missing before upload correctly");
                return -4;
            }

            // A download starts on its own only when fetchMeta is true and isVideoAvailable allows
            // it. The downloader is created cancellable, so a later startDownload for another
            // video stops it.
            if (fetchMeta && isVideoAvailable()) {
                FileLogger.info("video slices missing. now start downloading");

                // start a slice downloader unless one is already registered for this video
                synchronized (this.downloadingVideos) {
                    if (!this.downloadingVideos.containsKey(metaEntry.tarFileKey)) {
                        SliceDownloader downloader = new SliceDownloader(
                                true,
                                downloadingVideos,
                                metaEntry,
                                kvStore,
                                sliceStore,
                                authKey,
                                authToke);

                        downloader.addListener(fileId, callback);
                        // listeners is cleared so that the new downloader is the first element,
                        // which is where registerVideo, startDownload and stopDownload look for
                        // it.
                        metaEntry.listeners.clear();
                        metaEntry.listeners.add(downloader);

                        this.downloadingVideos.put(metaEntry.tarFileKey, metaEntry);
                        this.executor.enqueue(downloader);
                    }
                }
                return 2;
            }

            return 1;

        } while (false);

        return -4;
    }

    /**
     * Shares an uploaded video with another target by asking the server to forward its package; no
     * bytes are sent. It needs a non-empty fid and tag and a logged-in user. On success the entry
     * takes the new package id as fid and the user's hid as tag and remark, is persisted under the
     * same uuid, and is returned. Any failure, including a failed kvStore.put, returns null.
     */
    public FilePackageEntry forwardVideo(String localUuid, String targetPendingKey) {
        ThreadUtils.ensureNonUiThread();

        if (TextUtils.isEmpty(targetPendingKey)) {
            FileLogger.info("bad user specified. could not forward");
            return null;
        }

        FilePackageEntry entry = getVideo(localUuid);
        if (entry == null) {
            FileLogger.info("no such video found: " + localUuid);
            return null;
        }

        if (TextUtils.isEmpty(entry.fid) || TextUtils.isEmpty(entry.tag)) {
            FileLogger.info("the video: " + localUuid + " is not uploaded successfully, could not forward: " + entry.fid + ", " + entry.tag);
            return null;
        }

        UserProfileManager manager = UserDataManager.getAccountManager();
        LoginEntry login = manager != null ? manager.getLoginEntry() : null;
        if (login == null || !login.isLoggedIn()) {
            FileLogger.info("not login, could not forward video");
            return null;
        }

        String newPackageId = null;
        try {
            newPackageId = FileApi.forwardFilePackage(login, entry.fid, entry.tag, entry.remark, new String[] { targetPendingKey });

        } catch (ApiException e) {
            FileLogger.infoWithThrowable("failed to forward: " + localUuid + " to " + targetPendingKey, e);
            Analytics.EventParams eventParams = Analytics.EventParams.create();
            eventParams.put("network", NetworkMonitor.getNetworkType());
            eventParams.put("zhttpApi", "videoFwFilePFW");
            eventParams.put("zhttpError", AuthBaseFragment.getErrorTag(e));
            Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", eventParams.getParams());
            return null;

        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed to forward: " + localUuid + " to " + targetPendingKey, t);
            return null;
        }

        if (TextUtils.isEmpty(newPackageId)) {
            FileLogger.info("failed to forward");
            return null;
        }

        entry.tarFileKey = localUuid;
        entry.fid = newPackageId;
        entry.tag = login.hid;
        entry.remark = login.hid;
        entry.updateTotals();

        // update the map
        if (!kvStore.put("dalveno.videoData.known_video-" + localUuid, entry)) {
            return null;
        }

        return entry;
    }

    /**
     * Writes a video as uuid.mp4 into the video directory. All slices are joined in memory by
     * assembleVideoBytes and passed to the native mp4ToTS converter together with the output path.
     * A missing slice or a negative converter result shows an error snackbar. After any converter
     * run, the path is handed to the media scanner.
     */
    public void exportVideoToFile(Activity context, String uuid){
        ThreadUtils.ensureNonUiThread();

        File videoDir = StorageDirs.getVideoDir();
        if (!videoDir.exists() || !videoDir.isDirectory()) {
            videoDir.mkdirs();
        }

        if (DebugFlags.DEBUG) {
            FileLogger.info("video dir file" +videoDir);
        }

        byte[] txt = assembleVideoBytes(uuid);
        if (txt == null) {
            SnackbarUtils.showSnackbar(context, R.string.am5, -1);
            return;
        }

        // Uri.parse of a plain file path gives a Uri whose getPath is that path; it is used as the
        // converter's output file.
        Uri photoUri = Uri.parse(videoDir.getAbsolutePath()+"/"+uuid+".mp4");
        mp4ToTS tsMaker = new mp4ToTS();
        long[] pHeaderlen = new long[1];
        double offset = 0.0;
        double result = tsMaker.convertWithInputMemory(txt, txt.length, photoUri.getPath(), offset, pHeaderlen);
        if(result < 0.0) {
            SnackbarUtils.showSnackbar(context, R.string.aa4, -1);
        } else {
            if (DebugFlags.DEBUG) {
                FileLogger.info("video save success to file");
            }

            SnackbarUtils.showSnackbar(context, "2131625015"+photoUri.getPath(), -1);
        }
        PictureUtils.scanMediaFile(AppContext.getContext(), photoUri.getPath());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// get the latest information of a video
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isFullyDownloaded(String uuid) {
        // True only when every video slice 1..n is stored with exactly the size recorded in the
        // entry; a video with no video slices counts as complete. A stored slice of the wrong size
        // is deleted, because SliceDownloader fetches only slices whose key does not exist.
        // Example: recorded size 4096 but 1000 bytes stored, so the key is removed and false is
        // returned.
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry video = getVideo(uuid);
        if (video == null) {
            FileLogger.info("the video: " + uuid + " not found in local. must register before use");
            return false;
        }

        // check whether we have all slices
        for (int i = 1; i < video.slices.size(); i++) {
            FilePackageEntry.FileSlice slice = video.slices.get(i);
            String key = "dalveno.videoData.videoSlice-" + uuid + "|" + i;
            int size = sliceStore.sizeOf(key);
            if (size <= 0 || size != slice.size) {
                if (size > 0) {
                    sliceStore.remove(key);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Looks first at the open recording, then uploads, then downloads, then kvStore. Callers
     * therefore get the same live object that the background tasks update, whenever one exists,
     * rather than a stored copy.
     */
    public FilePackageEntry getVideo(String uuid) {
        ThreadUtils.ensureNonUiThread();

        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        FilePackageEntry snapshot = outgoingVideo;
        if (snapshot != null && uuid.equals(snapshot.tarFileKey)) {
            return snapshot;
        }

        synchronized (this.uploadingVideos) {
            FilePackageEntry entry = this.uploadingVideos.get(uuid);
            if (entry != null) {
                return entry;
            }
        }

        synchronized (this.downloadingVideos) {
            FilePackageEntry entry = this.downloadingVideos.get(uuid);
            if (entry != null) {
                return entry;
            }
        }

        // ok, get it from kv store
        return (FilePackageEntry) kvStore.get("dalveno.videoData.known_video-" + uuid, (Externalizable) null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// explicit download
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public int downloadVideo(String uuid, String listenerUid, FilePackageCallback callback, String authKey, String authToke) {
        // Explicit download: cancellable is false, so a startDownload for another video does not
        // stop this one.
        return startDownload(false, uuid, listenerUid, callback, authKey, authToke);
    }

    /**
     * Makes sure a SliceDownloader runs for uuid, reusing a registered one and adding the listener
     * to it. Returns -2 without storage, -1 for an unknown video, 4 when the video is already
     * complete, and otherwise 2. Every other registered downloader created cancellable is then
     * stopped and its entry removed from downloadingVideos.
     */
    synchronized int startDownload(boolean cancellable,
                                   String uuid,
                                   String listenerUid,
                                   FilePackageCallback callback,
                                   String authKey,
                                   String authToke) {

        ThreadUtils.ensureNonUiThread();

        if (!sliceStore.hasStorage()) {
            FileLogger.info("video storage is not available, could not register now");
            return -2;
        }

        FilePackageEntry video = getVideo(uuid);
        if (video == null) {
            FileLogger.info("the video: " + uuid + " not found in local. must register before use");
            return -1;
        }

        if (isFullyDownloaded(uuid)) {
            FileLogger.info("the video: " + uuid + " is already downloaded, abort downloading");
            return 4;
        }

        synchronized (this.downloadingVideos) {

            // In decided situation, we could abort an previous existed file package task
            SliceDownloader downloader = null;
            {
                FilePackageEntry entry = downloadingVideos.get(uuid);
                try {
                    downloader = entry != null ? (SliceDownloader) entry.listeners.iterator().next() : null;
                } catch (Throwable t) {
                    // no downloader attached
                }
                // Prefers the entry held in downloadingVideos, because that is the object the
                // running downloader updates.
                video = entry != null ? entry : video;
            }

            if (downloader != null) {
                downloader.addListener(listenerUid, callback);

            } else {
                downloader = new SliceDownloader(
                        cancellable,
                        this.downloadingVideos,
                        video,
                        kvStore,
                        sliceStore,
                        authKey,
                        authToke);

                downloader.addListener(listenerUid, callback);
                video.listeners.clear();
                video.listeners.add(downloader);

                this.downloadingVideos.put(video.tarFileKey, video);
                this.executor.enqueue(downloader);
            }

            // Example: opening video B while a cancellable download of A runs stops A and
            // unregisters it; downloads started with cancellable false keep running.
            HashSet<String> uuids = new HashSet<>();
            for (FilePackageEntry entry : downloadingVideos.values()) {
                if (entry != null && entry.listeners != null && !uuid.equals(entry.tarFileKey)) {
                    SliceDownloader previousDownloader = null;
                    try {
                        previousDownloader = (SliceDownloader) entry.listeners.iterator().next();
                    } catch (Throwable t) {
                        // no downloader attached
                    }
                    if (previousDownloader != null && previousDownloader.cancellable) {
                        previousDownloader.setStopped(true);
                        entry.listeners.clear();
                        uuids.add(entry.tarFileKey);
                        FileLogger.info("found cancellable video slice downloader. cancel previous: " + entry);
                    }
                }
            }
            // Keys are removed after the scan, because removing them during iteration over
            // values() would break the iteration.
            for (String id : uuids) {
                downloadingVideos.remove(id);
            }
        }

        return 2;
    }

    /**
     * Fetches each missing slice of one video, persists the entry after each slice, and reports
     * progress, per-slice completion, an early playable state and the final result to listeners
     * keyed by caller id. downloadState starts at 2 and becomes 3 once the transfer rate suggests
     * playback can start before the download ends; registerVideo hands that value to callers who
     * join late.
     */
    static class SliceDownloader extends StoppableRunnable {

        final HashMap<String, FilePackageCallback> listeners;
        final LinkedHashMap<String, FilePackageEntry> registry;
        final CachingPreferences kvStore;
        final VoiceMessageStorage sliceStore;

        final String fileId;
        final String authKey;
        final String authToken;

        final boolean cancellable;

        /**
         * Not final: downloadSlices may replace it with fresher metadata from the server, and
         * listeners then receive the new object.
         */
        FilePackageEntry entry;
        int downloadState;
        int availableEstimate;

        public SliceDownloader(
                boolean cancellable,
                LinkedHashMap<String, FilePackageEntry> registry,
                FilePackageEntry entry,
                CachingPreferences kvStore,
                VoiceMessageStorage sliceStore,
                String authKey,
                String authToken) {

            this.listeners = new HashMap<>();

            this.cancellable = cancellable;
            this.registry = registry;
            this.entry = entry;
            this.kvStore = kvStore;
            this.sliceStore = sliceStore;
            this.downloadState = 2;
            this.availableEstimate = 0;

            // fileId comes from the entry given at construction and is used for every later
            // metadata refresh.
            this.fileId = this.entry.fid;
            this.authKey = authKey;
            this.authToken = authToken;
        }

        @Override
        public void run() {
            try {
                if (getStopped()) {
                    return;
                }

                downloadSlices();

            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed to finalize slice", t);
                notifyFinished(this.entry, false, getStopped());

            } finally {
                // Always unregisters, even after a stop or failure, so a later startDownload
                // creates a new downloader.
                synchronized (this.registry) {
                    registry.remove(entry.tarFileKey);
                }
            }
        }

        /**
         * Refreshes the metadata when it is stale or its time is implausible, then walks slices
         * 1..n and downloads each one not in sliceStore. spareCount and spareTime on the entry
         * count the slices and bytes present, including slices already stored. The local
         * spareBytes and sliceSpared count only this run's downloads and drive the speed estimate.
         * When offline or logged out it returns without any callback.
         */
        private void downloadSlices() {
            FileLogger.info("now start download slices for uuid: " + this.entry.tarFileKey + ", fid: " + this.entry.fid);
            UserProfileManager userProfileManager = UserDataManager.getAccountManager();
            LoginEntry login = userProfileManager != null ? userProfileManager.getLoginEntry() : null;
            if (login == null || !login.isLoggedIn() || !NetworkMonitor.isCachedConnected()) {
                FileLogger.info("network problem, could not download slices");
                return;
            }

            long userServerTime = login.getServerTime();
            FilePackageEntry localEntry = null;

            // Refreshes when createTime is 0, more than 30 minutes behind server time, or ahead of
            // it. A failure with response code 678 or 404 deletes the stored metadata and reports
            // failure; other errors continue with the old entry.
            if (this.entry.createTime == 0 || this.entry.createTime + 1800000L < userServerTime || this.entry.createTime > userServerTime) {
                // user time is not updated, or the entry is expired
                try {
                    localEntry = FileApi.getFilePackageDetail(login, fileId, authKey, authToken);

                } catch (ApiException e) {
                    FileLogger.infoWithThrowable("could not load file package detail, responseCode: " + e.responseCode, e);
                    if (e.responseCode == 678 || e.responseCode == 404) {
                        kvStore.remove("dalveno.videoData.known_video-" + this.entry.tarFileKey);
                        notifyFinished(this.entry, false, getStopped());
                        return;
                    }
                }

                if (localEntry != null) {
                    // createTime is set to the current server time, so a run within the next 30
                    // minutes skips the refresh.
                    localEntry.createTime = login.getServerTime();
                    this.entry = localEntry;
                    kvStore.put("dalveno.videoData.known_video-" + this.entry.tarFileKey, this.entry);
                }
            }

            String uuid = this.entry.tarFileKey;

            // download each slice missing in local storage
            this.entry.spareTime = 0;
            this.entry.spareCount = 0;
            long startMs = SystemClock.elapsedRealtime();
            long totalBytes = this.entry.size;
            // Counts video slices only, without the thumbnail slot.
            long totalSlices = this.entry.slices.size() - 1;
            long spareBytes = 0;
            int sliceSpared = 0;
            boolean sliceAllCompleted = true;
            for (int i = 1; i < this.entry.slices.size(); i++) {
                if (getStopped()) {
                    sliceAllCompleted = false;
                    break;
                }

                // Set by the listener callbacks and read after downloadFile returns, to decide
                // whether this slice counts toward the speed estimate.
                final ObjectHolder finishedHolder = new ObjectHolder();

                FilePackageEntry.FileSlice slice = this.entry.slices.get(i);
                final String key = "dalveno.videoData.videoSlice-" + uuid + "|" + i;
                // Only existence is checked here; wrong-sized stored slices are deleted by
                // isFullyDownloaded, not here.
                if (!sliceStore.exists(key)) {
                    final FilePackageEntry.FileSlice currentSlice = slice;
                    try {
                        finishedHolder.getAndSet(false);

                        // download the bytes from file server
                        FileApi.downloadFile(login, slice.url, new FileApi.TransferListener() {
                            @Override
                            public void onProgress(String url, int fid, long downloaded, long total) {
                                // Progress is the byte count of slices already present plus the
                                // bytes of the current one. A stop request is turned into an
                                // exception here; the catch below treats it as cancellation and
                                // ends the loop.
                                notifyProgress(entry, entry.spareCount, entry.spareTime + downloaded);
                                if (getStopped()) {
                                    throw new RuntimeException("download slice cancelled: fid=" + entry.fid + ", uuid=" + entry.tarFileKey);
                                }
                            }

                            @Override
                            public void onResponse(int statusCode, String url, InputStream is) {

                                // The stream is saved under the slice key before the listeners are
                                // told, so a VideoDataSource woken by notifySliceDownloaded finds
                                // the slice through getSlice.
                                sliceStore.importStream(key, is);
                                entry.spareCount++;
                                entry.spareTime += currentSlice.size;

                                finishedHolder.getAndSet(statusCode == 0);
                                notifySliceDownloaded(entry, entry.spareCount, entry.spareTime);
                            }

                            @Override
                            public void onFailure(String url, int error) {
                                finishedHolder.getAndSet(false);
                                FileLogger.info("download video slice: " + key + " failed from: " + url + ", reason: " + error);
                                // Thrown to abort the transfer; the catch below takes it as a
                                // RuntimeException, so the loop ends with sliceAllCompleted false.
                                throw new RuntimeException("failed to download slice");
                            }
                        });

                        currentSlice.enabled = true;
                        kvStore.put("dalveno.videoData.known_video-" + this.entry.tarFileKey, this.entry);

                        // A response with a non-zero status skips the speed bookkeeping for this
                        // slice, and the loop moves on to the next slice.
                        if (!(Boolean) finishedHolder.get()) {
                            continue;
                        }

                        // search for file size
                        spareBytes += sliceStore.sizeOf(key);
                        sliceSpared++;

                        // check whether we need mark the video as available
                        long current = SystemClock.elapsedRealtime();
                        // Worked example: 400,000 bytes downloaded in 4,000 ms give 100,000 bytes
                        // per second. With 2,000,000 total bytes and 400,000 present, remainMs is
                        // 1,600,000 × 1000 / 100,000 = 16,000.
                        long duration = (current - startMs);
                        long bytesPerSecond = spareBytes * 1000 / duration;
                        long remainMs = (totalBytes - entry.spareTime) * 1000 / bytesPerSecond;

                        // The playable state is decided once and only within the first 15 seconds
                        // of this run. It needs two slices downloaded in this run, or one
                        // downloaded now plus some found already stored (spareCount ahead of
                        // sliceSpared). It is never decided on the last slice.
                        if (downloadState != 3) {
                            if (duration >= 15000) {
                                continue;
                            } else if (sliceSpared >= 2) {

                            } else if (sliceSpared >= 1 && entry.spareCount != sliceSpared) {

                            } else {
                                continue;
                            }

                            // the estimate is skipped for the last slice
                            if (i >= this.entry.slices.size() - 1) {
                                continue;
                            }

                            // check whether play time is more than download speed estimated
                            if (remainMs < entry.duration * 2L / 3L) {
                                // Playable when the rest should arrive in under two thirds of the
                                // duration: remainMs 16,000 against a duration of 30,000 gives
                                // 16,000 < 20,000, so the state becomes 3 and notifyState fires
                                // with sliceSpared.
                                downloadState = 3;
                                FileLogger.info("mark as video " +
                                        this.entry.tarFileKey + " as available, count = " + sliceSpared +
                                        ", avgSpeed = " + bytesPerSecond / 1000.0f + " KB/s" +
                                        ", will finish in " + remainMs / 1000.0f + "s" +
                                        ", play time: " + entry.duration / 1000.0f + "s" +
                                        " - transfer " + spareBytes / 1024.0f + " KBytes" +
                                        " in " + duration / 1000.0f + " seconds");
                                notifyState(this.entry, sliceSpared);
                            }
                        }

                    } catch (RuntimeException r) {
                        // A cancellation or an error ends the loop. The current slice keeps its
                        // enabled flag, and slices stored earlier stay stored.
                        FileLogger.info("download slice cancelled: " + uuid + "-" + i + " - " + r.getMessage());
                        sliceAllCompleted = false;
                        break;

                    } catch (Throwable t) {
                        FileLogger.infoWithThrowable("failed to download slice: " + uuid + "-" + i, t);
                        sliceAllCompleted = false;
                        break;
                    }

                } else {
                    // Slices already stored count toward spareCount and spareTime but not toward
                    // the speed, since no time was spent fetching them.
                    this.entry.spareCount++;
                    this.entry.spareTime += slice.size;
                }
            }

            if (sliceAllCompleted) {
                long current = SystemClock.elapsedRealtime();
                long duration = (current - startMs);
                long bytesPerSecond = duration > 0 ? spareBytes * 1000 / duration : 0;
                FileLogger.info("video " + this.entry.tarFileKey + " now available" +
                        ", download speed = " + bytesPerSecond / 1000.0f + " KB/s, finish in " + duration / 1000.0f + " seconds" +
                        ", total: " + spareBytes / 1024.0f + " KBytes");
            }

            // completed is true only when the loop went through every slice without a stop or an
            // exception.
            this.entry.completed = sliceAllCompleted;
            kvStore.put("dalveno.videoData.known_video-" + this.entry.tarFileKey, this.entry);
            notifyFinished(this.entry, sliceAllCompleted, getStopped());
        }

        /**
         * The map key joins uid with the callback's class name and hash code, so one uid can hold
         * several callbacks, and adding the same callback again replaces it. The new callback gets
         * onPackageProgress at once with the current counts.
         */
        void addListener(String uid, FilePackageCallback callback) {
            if (TextUtils.isEmpty(uid) || callback == null) {
                return;
            }

            uid = uid + callback.getClass().getName() + callback.hashCode();

            synchronized (this.listeners) {
                this.listeners.put(uid, callback);
                callback.onPackageProgress(this.entry.tarFileKey, this.entry, this.entry.spareCount, this.entry.spareTime);
            }
        }

        /**
         * Builds the same key as addListener; the removed callback gets one final onPackageChanged
         * with the current completed and stopped flags.
         */
        void removeListener(String uid, FilePackageCallback callback) {
            if (TextUtils.isEmpty(uid) || callback == null) {
                return;
            }

            uid = uid + callback.getClass().getName() + callback.hashCode();

            synchronized (this.listeners) {
                FilePackageCallback presents = this.listeners.remove(uid);
                if (presents != null) {
                    presents.onPackageChanged(this.entry.tarFileKey, this.entry, this.entry.completed, this.stopped);
                }
            }
        }

        /**
         * Each notify method calls listeners on the downloader thread while holding the listeners
         * lock, so addListener and removeListener wait until the callbacks return.
         */
        void notifyProgress(FilePackageEntry entry, int spared, long bytesDownloaded) {
            synchronized (this.listeners) {
                for (FilePackageCallback callback : this.listeners.values()) {
                    if (callback != null) {
                        callback.onPackageProgress(entry.tarFileKey, entry, spared, bytesDownloaded);
                    }
                }
            }
        }

        void notifySliceDownloaded(FilePackageEntry entry, int slices, long bytesDownloaded) {
            synchronized (this.listeners) {
                for (FilePackageCallback callback : this.listeners.values()) {
                    if (callback != null) {
                        callback.onPackageUpdate(entry.tarFileKey, entry, slices, bytesDownloaded);
                    }
                }
            }
        }

        void notifyFinished(FilePackageEntry entry, boolean completed, boolean isCancelled) {
            synchronized (this.listeners) {
                for (FilePackageCallback callback : this.listeners.values()) {
                    if (callback != null) {
                        callback.onPackageChanged(entry.tarFileKey, entry, completed, isCancelled);
                    }
                }
            }
        }

        /**
         * Passes the current downloadState, which is 3 when called from downloadSlices.
         */
        void notifyState(FilePackageEntry entry, int estimate) {
            synchronized (this.listeners) {
                for (FilePackageCallback callback : this.listeners.values()) {
                    if (callback != null) {
                        callback.onPackageStatus(entry.tarFileKey, entry, this.downloadState, estimate);
                    }
                }
            }
        }
    }

    /**
     * Unregisters the video's download and stops its task; the caller's callback, if registered
     * under listenerUid, gets a final onPackageChanged. Stored slices are kept. Returns -2 without
     * storage, -1 for an unknown video, then 4 if every slice is present, else 1.
     */
    public synchronized int stopDownload(String uuid, String listenerUid, FilePackageCallback callback) {
        ThreadUtils.ensureNonUiThread();

        if (!sliceStore.hasStorage()) {
            FileLogger.info("video storage is not available, could not register now");
            return -2;
        }

        FilePackageEntry video = getVideo(uuid);
        if (video == null) {
            return -1;
        }

        synchronized (this.downloadingVideos) {
            FilePackageEntry entry = this.downloadingVideos.remove(uuid);
            if (entry != null && entry.listeners != null) {
                FileLogger.info("now stop downloading: " + uuid);
                for (StoppableRunnable runnable : entry.listeners) {
                    runnable.setStopped(true);
                    if (runnable == null || !(runnable instanceof SliceDownloader)) {
                        continue;
                    }

                    SliceDownloader downloader = (SliceDownloader) runnable;
                    downloader.setStopped(true);
                    downloader.removeListener(listenerUid, callback);
                }
                entry.listeners.clear();
            }
        }

        if (isFullyDownloaded(uuid)) {
            return 4;
        }
        return 1;
    }

    /**
     * Joins slices 1..n in order into one array holding the whole video in memory; returns null
     * when any slice is missing or reads short. Closing a ByteArrayOutputStream has no effect, so
     * the close inside the loop does not stop later writes.
     */
    public byte[] assembleVideoBytes(String uuid) {
        ThreadUtils.ensureNonUiThread();

        FilePackageEntry video = getVideo(uuid);
        if (video == null) {
            FileLogger.info("the video: " + uuid + " not found in local. must register before use");
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 1; i < video.slices.size(); i++) {
            String key = "dalveno.videoData.videoSlice-" + uuid + "|" + i;
            int size = sliceStore.sizeOf(key);
            if (size <= 0) {
                return null;
            }

            byte[] data = new byte[size];
            int actual = sliceStore.read(key, data, 0, size);
            if (actual != size) {
                return null;
            }
            try {
                output.write(data);
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return output.toByteArray();
    }

    /**
     * Valid ids run from 1 to slices.size() - 1; 0 is the thumbnail slot and is rejected. Returns
     * null while the slice is not stored, which makes VideoDataSource.open keep waiting.
     */
    public byte[] getSlice(String uuid, int sliceId) {
        FilePackageEntry video = getVideo(uuid);
        if (video == null) {
            FileLogger.info("the video: " + uuid + " not found in local. must register before use");
            return null;
        }

        if (sliceId <= 0 || sliceId >= video.slices.size()) {
            FileLogger.info("no such slice found: " + uuid + ", sliceID: " + sliceId);
            return null;
        }

        String key = "dalveno.videoData.videoSlice-" + uuid + "|" + sliceId;
        int size = sliceStore.sizeOf(key);
        if (size <= 0) {
            return null;
        }

        byte[] data = new byte[size];
        int actual = sliceStore.read(key, data, 0, size);
        if (actual != size) {
            return null;
        }
        return data;
    }

    /**
     * Deletes a video's slices, thumbnail and stored entry, and removes it from both indexes.
     * Returns false for an empty uuid or when no stored entry exists. The in-memory maps and
     * running tasks are not touched.
     */
    public synchronized boolean removeVideo(String uuid) {
        ThreadUtils.ensureNonUiThread();

        // check the variable validates
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        // check the meta data existence
        FilePackageEntry video = (FilePackageEntry) kvStore.get("dalveno.videoData.known_video-" + uuid, (Externalizable) null);
        if (video == null) {
            FileLogger.info("the video meta not found. could not remove");
            return false;
        }

        FileLogger.info("remove video slices and meta: " + uuid);

        // remove slices
        for (int i = video.slices.size(); i >= 0; --i) {
            String key = "dalveno.videoData.videoSlice-" + uuid + "|" + i;
            sliceStore.remove(key);
        }

        // remove thumbnail
        String thumbnailKey = "dalveno.videoData.videoThumbnail-" + uuid;
        thumbnailStore.remove(thumbnailKey);

        // remove KV entry
        kvStore.remove("dalveno.videoData.known_video-" + uuid);

        // remove video index
        IndexEntry indexEntry = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.ALL_VIDEO", null);
        if (indexEntry != null && indexEntry.tags.remove(video.tarFileKey)) {
            kvStore.putIndex("dalveno.videoData.INDEX.ALL_VIDEO", indexEntry);
        }

        indexEntry = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", null);
        if (indexEntry != null && indexEntry.tags.remove(video.tarFileKey)) {
            kvStore.putIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", indexEntry);
            boolean indexEntryDirty = false;
            // While the self-sent index is loaded, tags whose stored entry no longer exists are
            // pruned too, and the index is written a second time only when something was pruned.
            for (String s : indexEntry.tags.toArray(new String[indexEntry.tags.size()])) {
                if (kvStore.contains("dalveno.videoData.known_video-" + s)) {
                    continue;
                }
                indexEntry.tags.remove(s);
                FileLogger.info("known video lost: " + s);
                indexEntryDirty = true;
            }
            if (indexEntryDirty) {
                kvStore.putIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", indexEntry);
            }
        }

        return true;
    }

    /**
     * Stores thumbnail bytes given by the caller; unlike setThumbnail, it leaves slot 0 of the
     * entry unchanged. A size above 61440 bytes (60 KiB) is only logged, not refused, but the
     * bytes must pass ImageUtils.isImage.
     */
    boolean saveThumbnail(String uuid, byte[] buffer, int off, int len) {
        if (TextUtils.isEmpty(uuid) || buffer == null || buffer.length < off + len) {
            return false;
        }

        if (len > 61440) {
            FileLogger.info("save a video thumbnail with large size: " + len + " for " + uuid + ", it might causes problem if send out");
        }

        if (!ImageUtils.isImage(buffer, off, len)) {
            FileLogger.info("supplied byte array is not a image, could not save video thumbnail: " + uuid);
            return false;
        }

        String thumbnailKey = "dalveno.videoData.videoThumbnail-" + uuid;
        thumbnailStore.putBytes(thumbnailKey, buffer, off, len);
        return true;
    }

    /**
     * Reads through thumbnailStore.getFromMemory, while getThumbnailPreview reads through
     * getBitmap.
     */
    public Bitmap getThumbnail(String uuid) {
        String thumbnailKey = "dalveno.videoData.videoThumbnail-" + uuid;
        return thumbnailStore.getFromMemory(thumbnailKey);
    }

    public Bitmap getThumbnailPreview(String uuid) {
        String thumbnailKey = "dalveno.videoData.videoThumbnail-" + uuid;
        return thumbnailStore.getBitmap(thumbnailKey);
    }

    /**
     * Returns the stored bytes only when slot 0 records a non-zero size, which setThumbnail sets.
     * Bytes saved through saveThumbnail for an entry whose slot 0 size is 0 are therefore not
     * returned.
     */
    public byte[] getThumbnailBytes(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        FilePackageEntry entry = getVideo(uuid);
        if (entry == null) {
            return null;
        }

        FilePackageEntry.FileSlice thumbnailSlice = entry.slices.isEmpty() ? null : entry.slices.peekFirst();
        if (thumbnailSlice == null || thumbnailSlice.size == 0) {
            return null;
        }

        String thumbnailKey = "dalveno.videoData.videoThumbnail-" + uuid;
        return thumbnailStore.getBytes(thumbnailKey);
    }

    /**
     * Returns a copy of the self-sent uuids taken under the tags set's lock, or null when the
     * index has never been created.
     */
    public String[] getSelfSentVideoIds() {
        IndexEntry indexEntry = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", null);
        if (indexEntry != null) {
            synchronized (indexEntry.tags) {
                int size = indexEntry.tags.size();
                String[] data = indexEntry.tags.toArray(new String[size]);
                return data;
            }
        }
        return null;
    }

    /**
     * False when the self-sent index does not exist yet.
     */
    public boolean isSentBySelf(String uuid) {
        IndexEntry indexEntry = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", null);
        if (indexEntry != null) {
            return indexEntry.tags.contains(uuid);
        }
        return false;
    }

    /**
     * Drops uuid from the self-sent index. When a chat manager exists, it also releases the media
     * reference, deletes the video through removeVideo and prunes tags with no stored entry.
     * Returns true whenever the uuid was in the index; without a chat manager the video itself
     * stays stored.
     */
    public boolean removeSentVideo(String uuid) {
        IndexEntry myVideoIndex = (IndexEntry) kvStore.getIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", null);
        if (myVideoIndex != null && myVideoIndex.tags.remove(uuid)) {
            kvStore.putIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", myVideoIndex);

            MessageStore chatManager = UserDataManager.getChatManager();
            if (chatManager != null) {
                // this index is the only holder of sent-video references, so the file is free now
                chatManager.removeMediaReference(
                    22,
                    "video/MP2T",
                    uuid,
                    "dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF");

                removeVideo(uuid);

                boolean indexEntryDirty = false;
                for (String s : myVideoIndex.tags.toArray(new String[myVideoIndex.tags.size()])) {
                    if (kvStore.contains("dalveno.videoData.known_video-" + s)) {
                        continue;
                    }
                    myVideoIndex.tags.remove(s);
                    FileLogger.info("my video lost: " + s);
                    indexEntryDirty = true;
                }
                if (indexEntryDirty) {
                    kvStore.putIndex("dalveno.videoData.INDEX.VIDEO_SEND_BY_SELF", myVideoIndex);
                }
            }
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// for internal media source builder implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public MediaSource createMediaSource(String uuid, MediaSourceEventListener eventListener) {
        // load meta data from KV store
        FilePackageEntry entry = getVideo(uuid);
        if (entry == null) {
            return null;
        }

        // manifest
        Uri manifestUri = Uri.parse("evbenex://video/manifest/" + entry.tarFileKey);
        // The player gets a manifest Uri built from the uuid. A VideoDataSource answers it with
        // the playlist text from toHlsPlaylist and serves slice Uris from sliceStore, so the
        // player reads no network data directly. handler belongs to the video work thread, which
        // receives the media source events.
        return new HlsMediaSource(
                manifestUri,
                new VideoDataSourceFactory(this, entry.tarFileKey, entry.getManifestUrl(), entry.toHlsPlaylist()),
                handler,
                eventListener);
    }

    /**
     * Creates one VideoDataSource per player request; all of them share the video id, manifest
     * URL, playlist text and slice Uri prefix. Each is tracked in owner.dataSources through a weak
     * reference, and cleared references are pruned first so the set does not grow with every
     * created source.
     */
    static final class VideoDataSourceFactory implements DataSource.Factory {

        final VideoManager owner;
        final String videoId;
        final String fileId;
        final String key;

        final String slicePrefix;

        /**
         * fileId and key become the source's manifestUrl and manifestContent; createMediaSource
         * passes getManifestUrl() and toHlsPlaylist() for them.
         */
        public VideoDataSourceFactory(VideoManager owner, String videoId, String fileId, String key) {
            this.owner = owner;
            this.videoId = videoId;
            this.fileId = fileId;
            this.key = key;
            this.slicePrefix = "evbenex://video/slice/" + videoId + "/";
        }

        @Override
        public DataSource createDataSource() {
            VideoDataSource source = new VideoDataSource(owner, videoId, fileId, key, slicePrefix);
            synchronized (owner.dataSources) {
                Iterator<WeakReference<VideoDataSource>> it = owner.dataSources.iterator();
                while (it.hasNext()) {
                    if (it.next().get() == null) {
                        it.remove();
                    }
                }
                owner.dataSources.add(new WeakReference<VideoDataSource>(source));
            }
            return source;
        }
    }

    /**
     * Serves one Uri at a time from a byte array: the manifest from the playlist text, or a slice
     * read from sliceStore after waiting while it downloads. As the FilePackageCallback given to
     * startDownload, it is woken by onPackageUpdate whenever a slice lands. It stops waiting once
     * onPackageChanged reports that the download ended.
     */
    static final class VideoDataSource implements DataSource, FilePackageCallback {

        final VideoManager owner;
        final String videoId;
        final String manifestUrl;
        final String manifestContent;

        final String slicePrefix;

        final Object lock = new Object();

        Uri uri;
        byte[] data;
        /**
         * Next byte of data for read to return; each open resets it to 0.
         */
        int readPosition;
        /**
         * Set by onPackageChanged on the downloader thread; open stops polling once it is true,
         * and resets it to false when it starts a download.
         */
        boolean finished = false;

        public VideoDataSource(VideoManager owner, String videoId, String manifestUrl, String manifestContent, String slicePrefix) {
            this.owner = owner;
            this.videoId = videoId;
            this.manifestUrl = manifestUrl;
            this.manifestContent = manifestContent;

            this.slicePrefix = slicePrefix;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // The Uri string decides what is served: the playlist when it equals manifestUrl,
            // slice bytes when it starts with slicePrefix, and an IOException for anything else.
            String key = dataSpec == null ? null : dataSpec.uri != null ? dataSpec.uri.toString() : null;
            if (TextUtils.isEmpty(key)) {
                throw new IOException("bad uri");
            }

            // the manifest is served from local content
            if (manifestUrl.equals(key)) {
                this.uri = dataSpec.uri;
                this.readPosition = 0;
                // The playlist is served as its UTF-8 bytes.
                this.data = manifestContent.getBytes("utf-8");

                // start downloading if some slices are missing
                if (!owner.isFullyDownloaded(videoId)) {
                    // Opening the manifest starts a cancellable download for an incomplete video,
                    // with this source as listener and the stored tag and remark as auth key and
                    // token. Failures are only logged, and playback continues with whatever slices
                    // are stored.
                    FilePackageEntry entry = owner.getVideo(videoId);
                    if (entry != null && !TextUtils.isEmpty(entry.fid)) {
                        this.finished = false;
                        try {
                            int state = owner.startDownload(true, entry.tarFileKey, entry.fid, this, entry.tag, entry.remark);
                            if (2 == state) {
                                FileLogger.info("video slice data is not download completed. now starting download now");
                            } else {
                                FileLogger.info("failed to start download video slice");
                            }
                        } catch (Throwable t) {
                            FileLogger.infoWithThrowable("failed start download video slice: " + entry.tarFileKey + ", fid: " + entry.fid, t);
                        }
                    }
                }

            } else if (key.startsWith(slicePrefix)) {
                this.uri = dataSpec.uri;
                this.readPosition = 0;

                // try load the slice from owner
                String idText = key.substring(slicePrefix.length());
                // A suffix that is not an integer leaves id at -1; getSlice returns null for it on
                // every try, so open polls until the wait ends and then throws.
                int id = -1;
                try {
                    id = Integer.parseInt(idText);
                } catch (Throwable t) {
                    // keep -1 for a malformed slice id
                }

                // try load current slice data
                int count = 120;
                while (!this.finished) {
                    this.data = owner.getSlice(videoId, id);
                    if (this.data != null) {
                        break;
                    }

                    if (finished) {
                        break;
                    }

                    synchronized (this.lock) {
                        try {
                            lock.wait(500);
                            --count;
                        } catch (InterruptedException e) {
                            // retry on the next round
                        }
                    }

                    if (this.data == null && count > 0 && !finished) {
                        continue;
                    }
                    break;
                }

            } else {
                throw new IOException("unhandled uri: " + key);
            }

            // Reached without data when the slice did not appear in time, or when the download
            // ended without it.
            if (this.data == null) {
                throw new IOException("bad uri/content & could not load content: " + key + ", " + this.manifestContent);
            }

            // A requested length is returned as it is; -1 means unset, and then the full size of
            // the loaded bytes is reported.
            if (dataSpec.length != -1L) {
                return dataSpec.length;
            }

            return this.data.length;
        }

        @Override
        public int read(byte[] out, int offset, int readLength) throws EOFException {
            // Copies up to readLength bytes from readPosition and advances it; once every byte has
            // been read it returns -1 for end of input. Example: with 1000 bytes, reads of 600
            // return 600, then 400, then -1.
            if (data == null) {
                throw new EOFException("the data source is not opened correctly");
            }

            if (readPosition >= data.length) {
                return -1;
            }

            int bytesToRead = Math.min(readLength, data.length - readPosition);
            System.arraycopy(data, readPosition, out, offset, bytesToRead);
            readPosition += bytesToRead;
            return bytesToRead;
        }

        @Override
        public Uri getUri() {
            return this.uri;
        }

        @Override
        public void close() {
            // Drops the bytes, so a read after close throws EOFException until the next open.
            this.uri = null;
            this.data = null;
        }

        @Override
        public void onPackageStatus(String uuid, FilePackageEntry entry, int state, int estimate) {
        }

        @Override
        public void onPackageUpdate(String uuid, FilePackageEntry entry, int slices, long bytesDownloaded) {
            // Wakes any open waiting for a slice, so it tries getSlice again at once.
            FileLogger.info("video slice downloaded: " + uuid + ", downloaded: " + slices);
            synchronized (this.lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void onPackageProgress(String uuid, FilePackageEntry entry, int slices, long bytesDownloaded) {
        }

        @Override
        public void onPackageChanged(String uuid, FilePackageEntry entry, boolean completed, boolean cancelled) {
            FileLogger.info("video download finished: " + uuid + ", downloaded: " + completed + ", isCancelled: " + cancelled);
            this.finished = true;
        }
    }

    /**
     * Immutable pair of video id and source for the latest playback request.
     */
    public static class PlaybackRequest {

        public final String videoId;
        public final String source;

        public PlaybackRequest(String videoId, String source) {
            this.videoId = videoId;
            this.source = source;
        }
    }

    /**
     * Called by requestPlayback for each request that is not a repeat; registered weakly through
     * addListener.
     */
    public interface PlaybackListener {

        void onPlaybackRequest(String videoId, String source);
    }

    /**
     * Argument for updateMeta; boxed fields let null mean keep the current value.
     */
    public static class VideoUpdate {
        public Integer title;
        public Integer description;
        public Long totalSize;
        public Integer bitrate;
        public Long duration;
    }

    /**
     * Records a playback request and tells every live listener. Any playing voice message is
     * stopped first, even when the request turns out to be a repeat. A repeat with the same video
     * id and source is then dropped without notifying. Null arguments are ignored.
     */
    public void requestPlayback(String videoId, String source) {
        if (videoId == null || source == null) {
            return;
        }
        synchronized (lock) {
            if (VoiceMessageManager.getInstance().isPlaying()){
                VoiceMessageManager.getInstance().getPlayer().stop();
            }
            if (request != null) {
                if (request.videoId.equals(videoId)) {
                    if (request.source.equals(source)) {
                        return;
                    }
                }
            }
            request = new PlaybackRequest(videoId, source);
            notifyListeners(videoId, source);
        }
    }

    /**
     * Clears the request only when it is for this video, so a later identical requestPlayback
     * notifies again; listeners are not told of the cancel.
     */
    public void cancelPlaybackRequest(String videoId) {
        if (videoId == null) {
            return;
        }
        synchronized (lock) {
            if (request != null && request.videoId.equals(videoId)) {
                request = null;
            }
        }
    }

    /**
     * Scans from the end so that removeAt cannot shift entries not yet visited. Cleared references
     * are dropped along the way, and a listener that is already present is not added twice.
     */
    public void addListener(PlaybackListener playbackListener) {
        if (playbackListener == null) {
            return;
        }
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference<PlaybackListener> reference = listeners.get(i);
                PlaybackListener obtained = reference == null ? null : reference.get();
                if (obtained == null) {
                    listeners.removeAt(i);
                    continue;
                }

                if (obtained == playbackListener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(playbackListener));
        }
    }

    /**
     * Removes the first match found scanning from the end, and prunes cleared references passed on
     * the way.
     */
    public void removeListener(PlaybackListener playbackListener) {
        if (playbackListener == null) {
            return;
        }
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference<PlaybackListener> reference = listeners.get(i);
                PlaybackListener obtained = reference == null ? null : reference.get();
                if (obtained == null) {
                    listeners.removeAt(i);
                    continue;
                }

                if (obtained == playbackListener) {
                    listeners.removeAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Called from requestPlayback while lock is held, so listeners run under both lock and the
     * listeners monitor.
     */
    private void notifyListeners(String videoId, String source) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference<PlaybackListener> reference = listeners.get(i);
                PlaybackListener obtained = reference == null ? null : reference.get();
                if (obtained == null) {
                    listeners.removeAt(i);
                    continue;
                }

                obtained.onPlaybackRequest(videoId, source);
            }
        }
    }

    /**
     * Hook that loadVideoData calls inside its catch-all.
     */
    void onLoadVideoData() {}

    public void cleanup() {}
}
