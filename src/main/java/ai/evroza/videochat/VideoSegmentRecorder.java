package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dalveno.jni.mp4ToTS;
import com.dalveno.library.entry.FilePackageEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records a video clip for a conversation. Its encoders' output is muxed (MediaMuxer, MP4) into
 * segments of about SEGMENT_MS, each cut at a video key frame; each segment is turned into an
 * MPEG-TS slice where the remuxer can, and handed to VideoManager's outgoing video, which uploads
 * it. The first segment also gives the thumbnail. Once every encoder has drained, the video is
 * finished and the listener hears the result.
 */
public class VideoSegmentRecorder implements ResultListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_STOPPED = 4;

    private static final long SEGMENT_US = 3000000L;

    public interface MuxerListener {
        void onSegmentReady(SegmentInfo segment);

        /** STATE_RECORDING once recording runs, STATE_STOPPED once it has stopped. */
        void onStateChanged(int state);

        /** The finished video (null if none), its length in ms, 0 or an error code, its segment count. */
        void onUploadFinished(FilePackageEntry entry, long duration, int errorCode, int chunks);
    }

    public static class SegmentInfo {
        public final int index;
        public final long startUs;
        public final long durationMs;
        public final long size;
        public final String type;

        SegmentInfo(int index, long startUs, long durationMs, long size, String type) {
            this.index = index;
            this.startUs = startUs;
            this.durationMs = durationMs;
            this.size = size;
            this.type = type;
        }
    }

    private final String conversationId;
    private final File workDir;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private final List<MediaEncoder> finishedEncoders = new ArrayList<>();
    private MuxerListener listener;
    private int state = STATE_IDLE;
    private int videoWidth;
    private int videoHeight;
    private Object outgoingToken;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaMuxer muxer;
    private File segmentFile;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private long firstUs = -1;
    private long segmentStartUs;
    private long lastUs;
    private int segmentCount;
    private int errorCode;
    private long durationMs;

    public VideoSegmentRecorder(String conversationId) {
        this.conversationId = conversationId;
        this.workDir = new File(AppContext.getCacheDir(), "clip-" + System.nanoTime());
        if (!workDir.mkdirs() && !workDir.isDirectory()) {
            throw new IllegalStateException("no room for the clip: " + workDir);
        }
    }

    public void setListener(MuxerListener listener) {
        this.listener = listener;
    }

    /** The size the clip is announced with. */
    public synchronized void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        if (state != STATE_IDLE) {
            throw new IllegalStateException("encoders are added before finishEncoding");
        }
        encoders.add(encoder);
    }

    /** Prepares every encoder added: no encoder can be added afterwards. */
    public synchronized void finishEncoding() throws IOException {
        if (state != STATE_IDLE) {
            return;
        }
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
        state = STATE_PREPARED;
    }

    /** Opens the outgoing video and starts the encoders; not on the main thread. */
    public void startRecording() {
        synchronized (this) {
            if (state != STATE_PREPARED) {
                return;
            }
            VideoManager videoManager = UserDataManager.getVideoManager();
            outgoingToken = videoManager == null ? null : videoManager.createOutgoingVideo(conversationId, this);
            if (outgoingToken == null) {
                errorCode = -1;
            }
            state = STATE_RECORDING;
            for (MediaEncoder encoder : encoders) {
                encoder.startRecording();
            }
        }
        notifyState(STATE_RECORDING);
    }

    /** Asks every encoder for its end; the clip is finished once they have drained. */
    public void stopRecording() {
        List<MediaEncoder> running;
        synchronized (this) {
            if (state == STATE_PREPARED || state == STATE_IDLE) {
                for (MediaEncoder encoder : encoders) {
                    encoder.release();
                }
                state = STATE_STOPPED;
                deleteWorkDir();
                running = null;
            } else if (state == STATE_RECORDING) {
                state = STATE_STOPPING;
                running = new ArrayList<>(encoders);
            } else {
                return;
            }
        }
        if (running == null) {
            notifyState(STATE_STOPPED);
            return;
        }
        for (MediaEncoder encoder : running) {
            encoder.stopRecording();
        }
        if (running.isEmpty()) {
            finish();
        }
    }

    public synchronized int getState() {
        return state;
    }

    /** Returns the encoder's track key (0 video, 1 audio). */
    synchronized int addTrack(MediaEncoder encoder, MediaFormat format) {
        if (encoder.isVideo()) {
            videoFormat = format;
            return 0;
        }
        audioFormat = format;
        return 1;
    }

    synchronized void writeSampleData(MediaEncoder encoder, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (state != STATE_RECORDING && state != STATE_STOPPING) {
            return;
        }
        boolean video = encoder.isVideo();
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        if (video && keyFrame) {
            if (muxer == null) {
                if (allFormatsKnown()) {
                    openSegment(info.presentationTimeUs);
                }
            } else if (info.presentationTimeUs - segmentStartUs >= SEGMENT_US) {
                closeSegment(info.presentationTimeUs);
                openSegment(info.presentationTimeUs);
            }
        } else if (muxer == null && !hasVideo() && allFormatsKnown()) {
            openSegment(info.presentationTimeUs);
        }
        if (muxer == null || info.presentationTimeUs < segmentStartUs) {
            return;
        }
        int track = video ? videoTrack : audioTrack;
        if (track < 0) {
            return;
        }
        try {
            muxer.writeSampleData(track, data, info);
            lastUs = Math.max(lastUs, info.presentationTimeUs);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("clip sample dropped", t);
        }
    }

    synchronized void onEncoderFinished(MediaEncoder encoder) {
        if (!finishedEncoders.contains(encoder)) {
            finishedEncoders.add(encoder);
        }
        if (state == STATE_STOPPING && finishedEncoders.containsAll(encoders)) {
            ThreadDispatcher.executeIo(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    private boolean hasVideo() {
        for (MediaEncoder encoder : encoders) {
            if (encoder.isVideo()) {
                return true;
            }
        }
        return false;
    }

    private boolean allFormatsKnown() {
        for (MediaEncoder encoder : encoders) {
            if ((encoder.isVideo() ? videoFormat : audioFormat) == null) {
                return false;
            }
        }
        return true;
    }

    private void openSegment(long startUs) {
        segmentFile = new File(workDir, "segment-" + segmentCount + ".mp4");
        try {
            muxer = new MediaMuxer(segmentFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrack = videoFormat != null ? muxer.addTrack(videoFormat) : -1;
            audioTrack = audioFormat != null ? muxer.addTrack(audioFormat) : -1;
            muxer.start();
            segmentStartUs = startUs;
            if (firstUs < 0) {
                firstUs = startUs;
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("clip segment not opened", t);
            errorCode = -2;
            muxer = null;
        }
    }

    /** Closes the open segment and hands it on; endUs is where the next one starts. */
    private void closeSegment(long endUs) {
        MediaMuxer closing = muxer;
        muxer = null;
        if (closing == null) {
            return;
        }
        try {
            closing.stop();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("clip segment not closed", t);
        } finally {
            closing.release();
        }
        long segmentMs = Math.max(0L, (endUs - segmentStartUs) / 1000L);
        durationMs += segmentMs;
        File slice = segmentFile;
        String type = "video/mp4";
        File ts = new File(workDir, "segment-" + segmentCount + ".ts");
        double converted = new mp4ToTS().convert(segmentFile.getPath(), ts.getPath(), (segmentStartUs - firstUs) / 1000.0);
        if (converted >= 0 && ts.length() > 0) {
            slice = ts;
            type = "video/MP2T";
        }
        byte[] bytes = readFile(slice);
        if (bytes == null || bytes.length == 0) {
            errorCode = -3;
        } else if (outgoingToken != null) {
            VideoManager videoManager = UserDataManager.getVideoManager();
            if (segmentCount == 0) {
                Bitmap thumbnail = ImageUtils.getVideoFrame(segmentFile.getPath());
                if (thumbnail != null) {
                    videoManager.setThumbnail(outgoingToken, thumbnail);
                }
            }
            FilePackageEntry.FileSlice fileSlice = new FilePackageEntry.FileSlice();
            fileSlice.enabled = true;
            fileSlice.duration = segmentMs;
            fileSlice.size = bytes.length;
            fileSlice.type = type;
            if (!videoManager.appendSlice(outgoingToken, fileSlice, bytes, 0, bytes.length)) {
                errorCode = -4;
            }
        }
        SegmentInfo info = new SegmentInfo(segmentCount, segmentStartUs, segmentMs, bytes == null ? 0 : bytes.length, type);
        segmentCount++;
        segmentFile.delete();
        ts.delete();
        if (listener != null) {
            listener.onSegmentReady(info);
        }
    }

    private void finish() {
        Object token;
        int chunks;
        long duration;
        synchronized (this) {
            if (state == STATE_STOPPED) {
                return;
            }
            closeSegment(lastUs);
            state = STATE_STOPPED;
            token = outgoingToken;
            outgoingToken = null;
            chunks = segmentCount;
            duration = durationMs;
        }
        notifyState(STATE_STOPPED);
        FilePackageEntry entry = null;
        VideoManager videoManager = UserDataManager.getVideoManager();
        if (token != null && videoManager != null) {
            VideoManager.VideoUpdate meta = new VideoManager.VideoUpdate();
            meta.title = videoWidth;
            meta.description = videoHeight;
            meta.duration = duration;
            videoManager.updateMeta(token, meta);
            // A clip with no segment is dropped; finishOutgoing then reports nothing.
            entry = videoManager.finishOutgoing(token, chunks > 0);
        }
        if (entry == null && listener != null) {
            listener.onUploadFinished(null, duration, errorCode != 0 ? errorCode : -5, chunks);
        }
        deleteWorkDir();
    }

    private void notifyState(int newState) {
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    private void deleteWorkDir() {
        File[] files = workDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        workDir.delete();
    }

    private static byte[] readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return bytes;
        } catch (IOException e) {
            FileLogger.infoWithThrowable("clip segment not read", e);
            return null;
        }
    }

    /** Slice upload progress of the outgoing video. */
    @Override
    public void onResult(Object hint, int cursor, int estimate, boolean inMain) {
    }

    /** The outgoing video is done: uploaded (or kept locally), or given up. */
    @Override
    public void onDone(Object result, boolean completed) {
        FilePackageEntry entry = result instanceof FilePackageEntry ? (FilePackageEntry) result : null;
        long duration;
        int chunks;
        int error;
        synchronized (this) {
            duration = entry != null && entry.duration > 0 ? entry.duration : durationMs;
            chunks = segmentCount;
            error = completed ? errorCode : (errorCode != 0 ? errorCode : -6);
        }
        if (listener != null) {
            listener.onUploadFinished(entry, duration, error, chunks);
        }
    }
}
