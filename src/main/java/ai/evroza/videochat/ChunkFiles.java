package ai.evroza.videochat;

import java.io.File;

/**
 * File helpers under the names some callers use; FileUtils does the work.
 */
public class ChunkFiles {

    public static String getMimeType(File file) {
        return FileUtils.getMimeType(file);
    }

    public static File createUniqueDir(File parent) {
        return FileUtils.createUniqueDir(parent);
    }

    public static String fileMd5(File file) {
        return FileUtils.fileMd5(file);
    }

    public static boolean deleteDir(File dir) {
        return FileUtils.deleteDir(dir);
    }

    public static String formatSize(long size) {
        return FileUtils.formatSize(size);
    }

    public static String getFileExtension(String name) {
        return FileUtils.getExtension(name);
    }

    public static IntPair getIconForExt(String extension) {
        return FileUtils.getFileType(extension);
    }

    public static String getMimeTypeForExt(String extension) {
        return MimeUtil.getMediaType(extension);
    }

    /** A document that is still on disk. */
    public static boolean isExistingDocument(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }
}
