package ai.evroza.videochat;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * File helpers for file messages: names, sizes, types and icons, md5 and temporary directories.
 */
public final class FileUtils {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_DOCUMENT = 1;
    public static final int TYPE_PDF = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_ARCHIVE = 6;

    /** Formats the document reader can show. */
    private static final Set<String> PREVIEWABLE = new HashSet<>(Arrays.asList(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt"));

    private FileUtils() {
    }

    /** The lower-case extension of a file name, or "" when it has none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < slash || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The kind of a file (first) and the icon shown for it (second). */
    public static IntPair getFileType(String extension) {
        String ext = extension == null ? "" : extension.toLowerCase(Locale.US);
        switch (ext) {
            case "pdf":
                return new IntPair(TYPE_PDF, R.drawable.chat_file_pdf);
            case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "txt":
                return new IntPair(TYPE_DOCUMENT, R.drawable.chat_file_document);
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp":
                return new IntPair(TYPE_IMAGE, R.drawable.chat_file_image);
            case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "amr":
                return new IntPair(TYPE_AUDIO, R.drawable.chat_file_audio);
            case "mp4": case "3gp": case "mkv": case "mov": case "webm": case "avi":
                return new IntPair(TYPE_VIDEO, R.drawable.chat_file_video);
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return new IntPair(TYPE_ARCHIVE, R.drawable.chat_file_archive);
            default:
                return new IntPair(TYPE_OTHER, R.drawable.chat_file_other);
        }
    }

    public static String formatSize(long size) {
        return ByteFormatter.formatSize(size);
    }

    /** Whether the in-app document reader can show this file. */
    public static boolean canPreview(String path) {
        return path != null && new File(path).isFile() && PREVIEWABLE.contains(getExtension(path));
    }

    /** The MIME type for the file's extension, or a wildcard type when unknown. */
    public static String getMimeType(File file) {
        String ext = file == null ? "" : getExtension(file.getName());
        String type = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    /** "report.pdf" with index 2 gives "report(2).pdf". */
    public static String addIndexSuffix(String fileName, long index) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName + "(" + index + ")";
        }
        return fileName.substring(0, dot) + "(" + index + ")" + fileName.substring(dot);
    }

    /** Creates a new, empty directory with a unique name under parent; null on failure. */
    public static File createUniqueDir(File parent) {
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            return null;
        }
        for (int i = 0; i < 10; i++) {
            File dir = new File(parent, UUID.randomUUID().toString());
            if (dir.mkdir()) {
                return dir;
            }
        }
        return null;
    }

    /** Deletes a directory and everything in it. */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /** The hex md5 of a file's content, or null when it cannot be read. */
    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
