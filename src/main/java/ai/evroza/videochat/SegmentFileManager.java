package ai.evroza.videochat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Splits files to send into fixed-size segments and joins downloaded segments back into one file,
 * under the app's cache directory.
 */
public enum SegmentFileManager {
    INSTANCE;

    static final int SEGMENT_SIZE = 4 * 1024 * 1024;

    private File root() {
        return new File(AppContext.getCacheDir(), "file_segments");
    }

    public boolean ensureDirs() {
        File dir = root();
        return dir.isDirectory() || dir.mkdirs();
    }

    public PatchRequest checkFile(String path) {
        PatchRequest request = new PatchRequest();
        request.status = FileProgress.ERROR_SEGMENTATION_FAILED;
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !ensureDirs()) {
            return request;
        }
        request.fileName = file.getName();
        request.fileSize = file.length();
        request.md5 = ChunkFiles.fileMd5(file);
        File dir = ChunkFiles.createUniqueDir(root());
        if (dir == null) {
            return request;
        }
        request.segmentDir = dir.getAbsolutePath();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int index = 0;
            int read = in.read(buffer);
            while (read > 0 || index == 0) {
                File segment = new File(dir, String.valueOf(index++));
                try (OutputStream out = new FileOutputStream(segment)) {
                    int written = 0;
                    while (read > 0) {
                        out.write(buffer, 0, read);
                        written += read;
                        if (written >= SEGMENT_SIZE) {
                            read = in.read(buffer);
                            break;
                        }
                        read = in.read(buffer);
                    }
                }
                request.segments.add(segment);
            }
            request.status = 1;
        } catch (Exception e) {
            Logger.info("segment file failed: " + e);
            ChunkFiles.deleteDir(dir);
            request.segments.clear();
        }
        return request;
    }

    /** Null when a segment cannot be read or the joined file cannot be written. */
    public File mergeSegments(List<File> segments, String originName) {
        if (segments == null || segments.isEmpty() || !ensureDirs()) {
            return null;
        }
        File dir = ChunkFiles.createUniqueDir(root());
        if (dir == null) {
            return null;
        }
        File target = new File(dir, originName == null || originName.length() == 0 ? "file" : originName);
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = new FileOutputStream(target)) {
            for (File segment : segments) {
                try (InputStream in = new FileInputStream(segment)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return target;
        } catch (Exception e) {
            Logger.info("merge segments failed: " + e);
            target.delete();
            return null;
        }
    }
}
