/*
 * Sends media picked for a conversation. Images go to the hosting ConversationActivity's
 * sendImage. Videos are converted by a native mp4ToTS converter into an HLS playlist, and each
 * segment file is uploaded as a slice through the VideoManager before a video message is queued
 * with MessageSender. There are two entry paths: onPathsSelected handles a whole array of paths on
 * one background task, while onPhotosSelected starts a chain in which sendNext dispatches the item
 * at currentIndex to a background task, and that task bumps currentIndex and calls sendNext again.
 * The fields targetId, original, mediaItems and currentIndex are the state shared along that
 * chain, and progress UI changes are posted through TaskRunner.runOnUi; getActivity() is cast to
 * ConversationActivity throughout.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dalveno.jni.mp4ToTS;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.VideoEntry;
import com.dalveno.ui.conversation.ConversationActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.List;
import java.util.UUID;

/**
 * Registered as the MediaChooser callback, so the picker reports selections back through
 * onPathsSelected and onPhotosSelected.
 */
public class BaseVideoFragment extends Fragment implements MediaChooser.PickCallback {

    /**
     * Conversation target passed to the picker and to createOutgoingVideo, and also written into
     * msg.senderId of sent video messages. Nothing in this class assigns it beyond the empty
     * default.
     */
    String targetId = "";
    /**
     * Batch handed over by onPhotosSelected; a raw List whose elements sendNext casts to
     * MediaItem.
     */
    List mediaItems = null;
    /**
     * Quality flag from the last onPhotosSelected call, read by sendPicture when it calls
     * sendImage; onPathsSelected uses its own parameter of the same name instead.
     */
    boolean original = false;
    /**
     * One-based position in mediaItems of the item being sent; sendNext reads element currentIndex
     * - 1 and stops once this exceeds the list size. Example: with three items it takes the values
     * 1, 2 and 3, and the chain ends when it reaches 4.
     */
    int currentIndex = 1;

    /**
     * Created lazily by openPicker or onActivityResult, whichever runs first, and then reused.
     */
    MediaChooser photoPicker = null;

    /**
     * Reuses any existing chooser, registers this fragment as its callback again on each call,
     * opens it for targetId, and then runs the page start animation on the activity.
     */
    protected void openPicker() {
        if (null == photoPicker) {
            photoPicker = new MediaChooser(getActivity());
        }
        photoPicker.setCallback(BaseVideoFragment.this);
        photoPicker.openPhotoPicker(BaseVideoFragment.this, targetId);
        PageAnimation.pageStartUp(getActivity());
    }

    /**
     * Handles a batch of paths on a single background task: type 1 sends each path as an image,
     * type 2 converts and uploads each as a video, and other type values do nothing. A null or
     * empty path array returns at once, so no progress dismissal is posted for it.
     */
    @Override
    public void onPathsSelected(final int type, final boolean original, boolean fromCapture, final String... paths) {
        if (paths == null || paths.length == 0) return;
        if (type == 1) {
            TaskRunner.runAsync(new Runnable() {
                @Override
                public void run() {
                    // Looked up on the worker thread; if the fragment is detached, the whole batch
                    // is dropped without touching the UI.
                    final ConversationActivity activity = (ConversationActivity) getActivity();
                    if (activity == null) {
                        return;
                    }
                    try {
                            // i counts every array entry, including skipped empty ones, so the
                            // reported progress matches positions in paths. Example: for {"", a,
                            // b}, a is reported as 2 of 3.
                            int i = 0;
                            for (String path : paths) {
                                i++;
                                if (TextUtils.isEmpty(path)) {
                                    continue;
                                }

                                final int index = i;
                                final int total = paths.length;
                                // Items that come from capture skip the progress update, but the
                                // dismissal in the finally block still runs.
                                if (!fromCapture) {
                                    TaskRunner.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.updateProgress(index, total);
                                        }
                                    });
                                }

                                File file = new File(path);
                                // Entries that are not existing regular files are skipped without
                                // any message.
                                if (file.isFile() && file.exists()) {
                                    activity.sendImage(original, file);
                                }
                            }
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to send picture", e);
                    } finally {
                        // Posted after the loop finishes or after any Throwable, so progress is
                        // dismissed once per batch whether or not sending worked.
                        TaskRunner.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissProgress();
                            }
                        });
                    }

                }
            });
        } else if (type == 2) {
            TaskRunner.runAsync(new Runnable() {
                @Override
                public void run() {
                    final ConversationActivity activity = (ConversationActivity) getActivity();
                    // Unlike the image branch, a finishing activity also abandons the batch here.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    try {
                        int i = 0;
                        // One converter instance serves every path in this batch, both for the
                        // rotation lookup and for the HLS conversion.
                        mp4ToTS mp4ToTSConverter = new mp4ToTS();
                        for (String path : paths) {
                            i++;
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            final int index = i;
                            final int total = paths.length;
                            TaskRunner.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    activity.updateProgress(index, total);
                                }
                            });

                            File videoFile = new File(path);
                            if (videoFile.isFile() && videoFile.exists()) {
                                // The size limits compare raw byte counts against decimal
                                // megabytes: 500000000 bytes is 500 MB. The debug log divides by
                                // 1000 twice, so 734003200 bytes logs as 734.0032.
                                long videoSize = videoFile.length();
                                if (DebugFlags.enabled) {
                                    FileLogger.info("Tomas Media SendMediaBaseFragment onPicked origin size:" + videoSize / 1000.0/ 1000.0 + ", path:" + path);
                                }
                                // Returning here leaves run, so the remaining paths are not
                                // processed; the outer finally still dismisses progress.
                                if (videoSize > 500000000L) {
                                    ToastUtil.show(activity, R.string.apj, 0);
                                    return;
                                }
                                File mm3u8File = null;
                                int width = 0;
                                int height = 0;
                                long duration = 0;
                                int bitrete = 0;
                                Bitmap thumbnail = null;
                                // Any metadata failure, including a missing key whose null value
                                // fails in Integer.valueOf, shows an error toast and ends the
                                // batch.
                                try {
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    try {
                                        retriever.setDataSource(path);
                                        width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                        height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                        duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                        // From API 17 the rotation comes from the retriever; older
                                        // devices ask the native converter for the rotation in
                                        // degrees.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                            bitrete = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                                        } else {
                                            bitrete = mp4ToTSConverter.getRotationDegrees(videoFile.getAbsolutePath());
                                        }
                                        // Called with no time argument, the retriever returns a
                                        // frame of its own choosing, which later becomes the
                                        // upload thumbnail.
                                        thumbnail = retriever.getFrameAtTime();
                                    } finally {
                                        retriever.release();
                                    }
                                } catch (Throwable e) {
                                    ToastUtil.show(activity, R.string.api, 0);
                                    return;
                                }
                                // The playlist and its segment files are written under
                                // .yc_vrc_clips in this cache directory. The finally block after
                                // conversion deletes the whole cache directory, so each video
                                // starts from a folder that mkdirs recreates.
                                File videoCacheDir = StorageUtil.getCacheDir2("vm_y");

                                File vrcDir = new File(videoCacheDir, ".yc_vrc_clips");
                                if (!vrcDir.isDirectory()) {
                                    vrcDir.mkdirs();
                                }
                                // The current time in milliseconds names the playlist, which keeps
                                // separate conversions from reusing one file name.
                                String fileName = System.currentTimeMillis() + ".m3u8";
                                mm3u8File = new File(vrcDir, fileName);

                                try {
                                    // A non-negative return from the native conversion counts as
                                    // success. This branch passes 0 as the third argument, while
                                    // sendVideo tries 1 first.
                                    boolean success = mp4ToTSConverter.convertToHLSWithGop(videoFile.getAbsolutePath(), mm3u8File.getAbsolutePath(), 0) >= 0;
                                    if (success){
                                        VideoManager videoManager = UserDataManager.getVideoManager();
                                        Object token = videoManager.createOutgoingVideo(targetId, new ResultListener() {
                                            @Override
                                            public void onResult(Object token, int slicesDone, int slicesTotal, boolean succeed) {
                                                // The listener only logs each slice result and the
                                                // final result; the first number printed is
                                                // slicesTotal, followed by slicesDone.
                                                FileLogger.info("slice uploaded: " + slicesTotal + "/" + slicesDone + ", current success: " + succeed);
                                            }

                                            @Override
                                            public void onDone(Object token, boolean succeed) {
                                                FileLogger.info("slice uploaded finished: " + succeed);
                                            }
                                        });
                                        // Without a token no slice can be appended, so the batch
                                        // ends with an error toast.
                                        if (token == null) {
                                            FileLogger.info("failed to create upload token, could not upload video");
                                            ToastUtil.show(activity, R.string.api, 0);
                                            return;
                                        }

                                        // Collects segment file names from the playlist in file
                                        // order, one per #EXTINF tag that is followed by a
                                        // non-empty line.
                                        CircularDeque<String> outputFileNames = new CircularDeque<>(4);
                                        BufferedReader reader = null;
                                        try {
                                            reader = new BufferedReader(new FileReader(mm3u8File));
                                            String line = "";
                                            while ((line = reader.readLine()) != null) {
                                                // In an HLS playlist the line after each #EXTINF tag
                                                // names the segment, so the loop consumes that next
                                                // line directly and skips it if blank.
                                                if (line.startsWith("#EXTINF")) {
                                                    line = reader.readLine();
                                                    if (!TextUtils.isEmpty(line)) {
                                                        outputFileNames.add(line);
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                            if (DebugFlags.enabled) {
                                                FileLogger.infoWithThrowable("Read File error", e);
                                            }
                                        } finally {
                                            AppContext.closeQuietly(reader);
                                        }

                                        long videoSizeEncode = 0;
                                        for (int j = 0; j < outputFileNames.size(); j++) {
                                            // Segment names are resolved relative to vrcDir, where
                                            // the converter writes them beside the playlist.
                                            File fileSlice = new File(vrcDir, outputFileNames.get(j));
                                            if (!fileSlice.exists()) {
                                                continue;
                                            }
                                            // Each segment is read fully into memory; its length
                                            // is cast to int so that one buffer holds the whole
                                            // slice.
                                            byte[] buffer = new byte[(int) fileSlice.length()];
                                            try {
                                                FileInputStream fis = new FileInputStream(fileSlice);
                                                int offset = 0;
                                                // read may return fewer bytes than requested, so
                                                // offset accumulates until the buffer is full.
                                                while ((offset += fis.read(buffer, offset, buffer.length - offset)) < buffer.length) {
                                                }
                                                AppContext.closeQuietly(fis);
                                            } catch (Throwable e) {
                                                FileLogger.infoWithThrowable("failed to read file slice", e);
                                                ToastUtil.show(activity, R.string.api, 0);
                                                return;
                                            }
                                            FilePackageEntry.FileSlice slice = new FilePackageEntry.FileSlice();
                                            // Each slice starts with enabled set to false;
                                            // duration, size, type and md5 are filled in before
                                            // appendSlice.
                                            slice.enabled = false;
                                            try {
                                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                                try {
                                                    // The duration of each slice comes from opening the
                                                    // segment with the retriever, whereas sendVideo
                                                    // takes it from the #EXTINF value.
                                                    retriever.setDataSource(String.valueOf(Uri.parse(fileSlice.getAbsolutePath())));
                                                    slice.duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                                } finally {
                                                    retriever.release();
                                                }
                                            } catch (Throwable e){
                                                ToastUtil.show(activity, R.string.api, 0);
                                                return;
                                            }
                                            // videoSizeEncode sums the bytes of every appended
                                            // segment; it is checked against the limit and later
                                            // reported as totalSize.
                                            videoSizeEncode += buffer.length;
                                            slice.size = buffer.length;
                                            slice.type = "video/MP2T";
                                            slice.md5 = DigestUtil.md5Bytes(buffer);
                                            // Each slice is appended as a whole buffer from offset
                                            // 0; a false return ends the batch with a toast.
                                            if (!videoManager.appendSlice(token, slice, buffer, 0, buffer.length)) {
                                                FileLogger.info("failed to upload slice");
                                                ToastUtil.show(activity, R.string.api, 0);
                                                return;
                                            }
                                        }
                                        if (DebugFlags.enabled) {
                                            FileLogger.info("Tomas Media SendMediaBaseFragment onPicked encoded videoSize:" + videoSizeEncode / 1000.0/ 1000.0);
                                        }
                                        // The encoded limit of 100000000 bytes is checked only
                                        // after every slice has been passed to appendSlice. It
                                        // stops the flow before updateMeta and finishOutgoing.
                                        if (videoSizeEncode > 100000000L) {
                                            ToastUtil.show(activity, R.string.tl, 0);
                                            return;
                                        }

                                        VideoManager.VideoUpdate videoUpdate = new VideoManager.VideoUpdate();
                                        // A rotation of 90 or 270 degrees swaps the stored
                                        // dimensions. Example: a 1920 by 1080 recording with
                                        // rotation 90 stores 1080 in title and 1920 in
                                        // description.
                                        if (bitrete == 90 || bitrete == 270) {
                                            videoUpdate.title = height;
                                            videoUpdate.description = width;
                                        } else {
                                            videoUpdate.title = width;
                                            videoUpdate.description = height;
                                        }
                                        videoUpdate.duration = duration;
                                        videoUpdate.totalSize = videoSizeEncode;
                                        // The bitrate field receives the same rotation degrees
                                        // read earlier.
                                        videoUpdate.bitrate = bitrete;
                                        videoManager.updateMeta(token, videoUpdate);
                                        videoManager.setThumbnail(token, thumbnail);

                                        // finishOutgoing returns the package entry whose key, fid,
                                        // dimensions, size and duration populate the message; the
                                        // locally measured values reach the message only through
                                        // it.
                                        FilePackageEntry fpe = videoManager.finishOutgoing(token, true);
                                        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                                        // Without a login entry no message is queued, and the rest
                                        // of the batch is dropped.
                                        if (le == null) {
                                            return;
                                        }
                                        MessageEntry msg = new MessageEntry();
                                        msg.video = new VideoEntry();
                                        msg.video.videoUUID = fpe.tarFileKey;
                                        msg.video.videoFID = fpe.fid;
                                        msg.video.width = fpe.width;
                                        msg.video.height = fpe.height;
                                        msg.video.size = fpe.size;
                                        msg.video.duration = fpe.duration;
                                        // Type, direction and subType are fixed codes. The sent
                                        // message carries subType 1 and the second timestamp,
                                        // because the later assignments win.
                                        msg.type = 22;
                                        msg.mimeType = "video/MP2T";
                                        msg.senderHid = le.hid;
                                        msg.senderId = targetId;
                                        // A random UUID gives each outgoing message its own
                                        // identifier.
                                        msg.uuid = UUID.randomUUID().toString();
                                        msg.timestamp = System.currentTimeMillis();
                                        msg.direction = 5;
                                        msg.subType = 5;
                                        msg.timestamp = System.currentTimeMillis();
                                        msg.subType = 1;
                                        // Queued from this worker thread with the first argument
                                        // false.
                                        MessageSender.getInstance().sendMessageDeferred(false, msg);
                                    } else {
                                        ToastUtil.show(activity, R.string.api, 0);
                                    }
                                } catch (Throwable e) {
                                    if (DebugFlags.enabled) {
                                        FileLogger.infoWithThrowable("Convert video file error", e);
                                    }
                                } finally {
                                    try {
                                        // Runs after success, failure or an early return, and
                                        // removes the playlist and segments of this video.
                                        FileUtils.deleteDir(videoCacheDir);
                                    } catch (Throwable e) {
                                        if (DebugFlags.enabled) {
                                            FileLogger.infoWithThrowable("Clear file error", e);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Catches anything that escapes the per-path handling, such as a failed
                        // cast, and ends the batch here.
                        FileLogger.infoWithThrowable("failed to send video", e);
                    } finally {
                        TaskRunner.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissProgress();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onPhotosSelected(boolean original, List mediaItems) {
        this.original = original;
        this.mediaItems = mediaItems;
        currentIndex = 1;
        sendNext();
    }

    /**
     * Sends one item per call and relies on that item's sender to advance currentIndex and call
     * back, so items go out one at a time in list order. Empty paths and type 0 items advance by
     * recursing at once on the same thread, so each of them adds a stack frame.
     */
    private void sendNext() {
        final ConversationActivity activity = (ConversationActivity) getActivity();
        // Every way the chain ends resets currentIndex to 1. onPhotosSelected also resets it when
        // a new batch starts.
        if (activity == null || activity.isFinishing() || mediaItems == null || mediaItems.size() == 0 || currentIndex > mediaItems.size()) {
            // The dismissal runs on the UI thread and looks up the activity again there, because
            // the fragment may detach between posting and running.
            currentIndex = 1;
            TaskRunner.runOnUi(new Runnable() {
                @Override
                public void run() {
                    Activity act = getActivity();
                    if (act == null || act.isFinishing() || !(act instanceof ConversationActivity)) {
                        return;
                    }
                    ((ConversationActivity) act).dismissProgress();
                }
            });
            return;
        }

        // currentIndex is one-based, so item n sits at list position n - 1.
        final MediaItem path = (MediaItem) mediaItems.get(currentIndex - 1);
        final String filePath = path.path;
        // indexOf finds the first matching element, so if the same item appears twice, the second
        // copy is shown with the position of the first; otherwise index equals currentIndex.
        final int index = mediaItems.indexOf(path) + 1;
        final int total = mediaItems.size();

        // The progress dialog is replaced rather than updated: it is dismissed and then shown
        // again with index of total.
        TaskRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                activity.dismissProgress();
                activity.showProgress(activity.getString(R.string.ajj), index, total);
            }
        });

        if (TextUtils.isEmpty(filePath)) {
            currentIndex++;
            sendNext();
            return;
        }
        // Case 1 goes to sendPicture and case 2 to sendVideoItem, each on a background task that
        // advances the chain when it finishes; case 0 is skipped at once. For any other type no
        // case matches and currentIndex is left unchanged.
        switch (path.type) {
            case 0:
                currentIndex++;
                sendNext();
                break;
            case 1:
                TaskRunner.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        sendPicture(filePath);
                    }
                });
                break;
            case 2:
                TaskRunner.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        sendVideoItem(filePath);
                    }
                });
                break;
        }
    }

    /**
     * Runs on a background task, sends the file if it exists, logs any failure, and then advances
     * to the next item in every case.
     */
    private void sendPicture(String path) {
        ConversationActivity activity = (ConversationActivity) getActivity();
        try {
            File file = new File(path);
            if (file.isFile() && file.exists()) {
                // The quality flag comes from the field set by onPhotosSelected, not from a
                // parameter.
                activity.sendImage(original, file);
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to send picture", e);
        }
        currentIndex++;
        sendNext();
    }

    /**
     * Chain entry for videos: passes advance as true so that sendVideo moves on to the next item
     * after its attempt.
     */
    protected void sendVideoItem(String path) {
        sendVideo(path, true);
    }


    /**
     * Converts one video to HLS, uploads its segments as slices, queues a video message, and, when
     * advance is true, moves the chain on. The early returns inside the file block leave the
     * method before the advance step, so on those paths currentIndex is not bumped and sendNext is
     * not called; exceptions caught by the outer handler do reach it.
     */
    public void sendVideo(String path, boolean advance) {
        final ConversationActivity activity = (ConversationActivity) getActivity();
        try {
            File videoFile = new File(path);
            if (videoFile.isFile() && videoFile.exists()) {
                long videoSize = videoFile.length();
                if (DebugFlags.enabled) {
                    FileLogger.info("Tomas Media SendMediaBaseFragment sendVideo origin size:" + videoSize / 1000.0 / 1000.0 + ", path:" + path);
                }
                if (videoSize > 500000000L) {
                    ToastUtil.show(activity, R.string.apj, 0);
                    return;
                }
                // The converter is created only after the size check has passed.
                mp4ToTS mp4ToTSConverter = new mp4ToTS();

                File outputFile = null;
                int width = 0;
                int height = 0;
                long duration = 0;
                int bitrete = 0;
                Bitmap thumbnail = null;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            bitrete = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                        } else {
                            bitrete = mp4ToTSConverter.getRotationDegrees(videoFile.getAbsolutePath());
                        }
                        thumbnail = retriever.getFrameAtTime();
                    } finally {
                        retriever.release();
                    }
                } catch (Throwable e) {
                    ToastUtil.show(activity, R.string.api, 0);
                    return;
                }
                // Same cache layout as in onPathsSelected; the finally block below deletes this
                // directory after the attempt.
                File videoCacheDir = StorageUtil.getCacheDir2("vm_y");

                File vrcDir = new File(videoCacheDir, ".yc_vrc_clips");
                if (!vrcDir.isDirectory()) {
                    vrcDir.mkdirs();
                }
                String fileName = System.currentTimeMillis() + ".m3u8";
                outputFile = new File(vrcDir, fileName);

                try {
                    FileLogger.info("Tomas Media SendMediaBaseFragment SendVideo here test");
                    // The first attempt passes 1 as the third argument. A return of -200 is logged
                    // as needing no compression, and the conversion is repeated with 0, as
                    // onPathsSelected does.
                    int ret = mp4ToTSConverter.convertToHLSWithGop(videoFile.getAbsolutePath(), outputFile.getAbsolutePath(), 1);
                    FileLogger.info("Tomas Media SendMediaBaseFragment SendVideo: startConvertToHLSWithGop: ret:" + ret);
                    if (ret == -200) {
                        FileLogger.info("Tomas Media SendMediaBaseFragment SendVideo: no need to compress.");
                        ret = mp4ToTSConverter.convertToHLSWithGop(videoFile.getAbsolutePath(), outputFile.getAbsolutePath(), 0);
                    }
                    FileLogger.info("Tomas Media SendMediaBaseFragment SendVideo compress ret " + ret);
                    // A non-negative result from either attempt counts as success.
                    if (ret >= 0) {
                        VideoManager videoManager = UserDataManager.getVideoManager();
                        Object token = videoManager.createOutgoingVideo(targetId, new ResultListener() {
                            @Override
                            public void onResult(Object token, int slicesDone, int slicesTotal, boolean succeed) {
                                FileLogger.info("slice uploaded: " + slicesTotal + "/" + slicesDone + ", current success: " + succeed);
                            }

                            @Override
                            public void onDone(Object token, boolean succeed) {
                                FileLogger.info("slice uploaded finished: " + succeed);
                            }
                        });
                        if (token == null) {
                            FileLogger.info("Tomas Media SendMediaBaseFragment failed to create upload token, could not upload video");
                            // The failure paths call refreshInput so that the progress dialog is
                            // dismissed even though sendNext is not reached on these returns.
                            refreshInput();
                            ToastUtil.show(activity, R.string.api, 0);
                            return;
                        }

                        // Names and durations are added together, so index j in one list matches
                        // index j in the other.
                        CircularDeque<String> outputFileNames = new CircularDeque<>(4);
                        CircularDeque<String> outputFileDurations = new CircularDeque<>(4);
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(outputFile));
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                if (line.startsWith("#EXTINF")) {
                                    // Strips the eight-character "#EXTINF:" prefix and the final
                                    // character, normally the trailing comma. Example:
                                    // "#EXTINF:4.000000," gives "4.000000", and "#EXTINF:," gives
                                    // an empty string, which is replaced by "0".
                                    String duration2 = line.substring(8, line.length() - 1);
                                    if (TextUtils.isEmpty(duration2)) {
                                        duration2 = "0";
                                    }
                                    // The duration is recorded only when a non-empty segment name
                                    // follows, which keeps the two lists aligned.
                                    line = reader.readLine();
                                    if (!TextUtils.isEmpty(line)) {
                                        outputFileNames.add(line);
                                        outputFileDurations.add(duration2);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            if (DebugFlags.enabled) {
                                FileLogger.infoWithThrowable("Read File error", e);
                            }
                        } finally {
                            AppContext.closeQuietly(reader);
                        }

                        long videoSizeEncode = 0;
                        for (int j = 0; j < outputFileNames.size(); j++) {
                            File fileSlice = new File(vrcDir, outputFileNames.get(j));
                            if (!fileSlice.exists()) {
                                continue;
                            }
                            byte[] buffer = new byte[(int)fileSlice.length()];
                            try {
                                FileInputStream fis = new FileInputStream(fileSlice);
                                int offset = 0;
                                while ((offset += fis.read(buffer, offset, buffer.length - offset)) < buffer.length) {
                                }
                                AppContext.closeQuietly(fis);
                            }catch (Throwable e) {
                                FileLogger.infoWithThrowable("failed to read file slice", e);
                                refreshInput();
                                ToastUtil.show(activity, R.string.api, 0);
                                return;
                            }
                            FilePackageEntry.FileSlice slice = new FilePackageEntry.FileSlice();
                            slice.enabled = false;
                            try {
                                // Seconds as text become whole milliseconds, truncated toward
                                // zero. Example: "4.000000" parses to 4.0, and times 1000 gives
                                // 4000; "0" gives 0. A value that is not numeric aborts the
                                // upload.
                                slice.duration = Long.valueOf(((long) (Float.valueOf(outputFileDurations.get(j)) * 1000)));
                            }catch (Exception e){
                                FileLogger.info("failed to get slice duration");
                                refreshInput();
                                ToastUtil.show(activity, R.string.api, 0);
                                return;
                            }
                            videoSizeEncode += buffer.length;
                            slice.size = buffer.length;
                            slice.type = "video/MP2T";
                            slice.md5 = DigestUtil.md5Bytes(buffer);
                            // Each segment is appended in playlist order, and a false return stops
                            // the upload with a toast.
                            if (!videoManager.appendSlice(token, slice, buffer, 0, buffer.length)) {
                                FileLogger.info("failed to upload slice");
                                refreshInput();
                                ToastUtil.show(activity, R.string.api, 0);
                                return;
                            }
                        }
                        if (DebugFlags.enabled) {
                            FileLogger.info("Tomas Media SendMediaBaseFragment sendVideo encoded videoSize:" + videoSizeEncode / 1000.0 / 1000.0);
                        }
                        // An oversized result also calls refreshInput, so the progress is
                        // dismissed.
                        if (videoSizeEncode > 100000000L) {
                            refreshInput();
                            ToastUtil.show(activity, R.string.tl, 0);
                            return;
                        }
                        VideoManager.VideoUpdate videoUpdate = new VideoManager.VideoUpdate();
                        // Dimensions are ordered by rotation as in onPathsSelected, so a portrait
                        // recording stores its height first.
                        if (bitrete == 90 || bitrete == 270) {
                            videoUpdate.title = height;
                            videoUpdate.description = width;
                        } else {
                            videoUpdate.title = width;
                            videoUpdate.description = height;
                        }
                        videoUpdate.duration = duration;
                        videoUpdate.totalSize = videoSizeEncode;
                        videoUpdate.bitrate = bitrete;
                        videoManager.updateMeta(token, videoUpdate);
                        videoManager.setThumbnail(token, thumbnail);

                        // The message below is filled from this returned package entry rather than
                        // from the local width, height and duration.
                        FilePackageEntry fpe = videoManager.finishOutgoing(token, true);
                        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                        if (le != null) {
                            FileLogger.info("SendVideo fpe " + fpe.toString() + " package FID " + fpe.fid);
                            MessageEntry msg = new MessageEntry();

                            msg.video = new VideoEntry();
                            msg.video.videoUUID = fpe.tarFileKey;
                            msg.video.videoFID = fpe.fid;
                            msg.video.width = fpe.width;
                            msg.video.height = fpe.height;
                            msg.video.size = fpe.size;
                            msg.video.duration = fpe.duration;
                            // Unlike the message built in onPathsSelected, this one also carries
                            // the orientation from the package entry.
                            msg.video.orientation = fpe.orientation;
                            msg.type = 22;
                            msg.mimeType = "video/MP2T";
                            msg.senderHid = le.hid;
                            msg.senderId = targetId;
                            msg.uuid = UUID.randomUUID().toString();
                            msg.timestamp = System.currentTimeMillis();
                            msg.direction = 5;
                            msg.subType = 5;
                            msg.timestamp = System.currentTimeMillis();
                            msg.subType = 1;
                            MessageSender.getInstance().sendMessageDeferred(false, msg);
                        } else {
                            // Without a login entry the method returns before the advance step.
                            return;
                        }
                    } else {
                        // A failed conversion dismisses progress and shows the error toast, then
                        // falls through to the cleanup and the advance step.
                        refreshInput();
                        ToastUtil.show(activity, R.string.api, 0);
                    }
                } catch (Throwable e) {
                    // Exceptions from conversion or upload are logged only in debug builds; the
                    // advance step still runs afterwards.
                    if (DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Convert video file error", e);
                    }
                } finally {
                    try {
                        // Deletes the playlist and segments whichever way the attempt ended.
                        FileUtils.deleteDir(videoCacheDir);
                    } catch (Throwable e) {
                        if (DebugFlags.enabled) {
                            FileLogger.infoWithThrowable("Clear file error", e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to send video", e);
        }
        // Bumping currentIndex before calling sendNext moves the chain one item forward; callers
        // passing false send a single video outside the chain.
        if (advance) {
            currentIndex++;
            sendNext();
        }
    }

    /**
     * Posts a progress dismissal to the UI thread, looks up the activity there, and skips the
     * dismissal if the fragment has detached by then.
     */
    private void refreshInput() {
        TaskRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                final ConversationActivity activity = (ConversationActivity) getActivity();
                if (activity != null) {
                    activity.dismissProgress();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileLogger.info("code: " + requestCode + ", result: " + resultCode + ", data: " + data + ", " + photoPicker);
        if (photoPicker == null) {
            photoPicker = new MediaChooser(getActivity());
            photoPicker.setCallback(BaseVideoFragment.this);
        }
        if (photoPicker != null) {
            photoPicker.onActivityResult(requestCode, resultCode, data);
        }
    }
}
