/*
 * Checks external storage state and measures or deletes files and directory trees recursively;
 * getCacheDir2 delegates to StorageDirs.
 */
package ai.evroza.videochat;

import android.os.Environment;

import java.io.File;

public class StorageUtil {
    public StorageUtil() {
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // True only for the exact state "mounted"; read-only, removed and every other state give
        // false.
        return !"mounted".equals(state)?false:!"mounted_ro".equals(state);
    }

    public static long getFileSize(File file) {
        if(file != null && file.exists()) {
            if(file.isFile()) {
                return file.length();
            } else if(file.isDirectory()) {
                long size = 0L;

                File[] children = file.listFiles();
                // listFiles returns null on an I/O error, and such a directory counts as 0 bytes.
                if (children == null) {
                    return size;
                }
                for (File child1 : children) {
                    // Sizes are summed over the whole tree. For example, a directory with a 3-byte
                    // file and a subdirectory holding a 5-byte file gives 8.
                    size += getFileSize(child1);
                }

                return size;
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    public static boolean deleteFile(File file, boolean keepDir) {
        if(file != null && file.exists()) {
            if(file.isFile()) {
                FileLogger.info("remove file: " + file);
                return file.delete();
            } else if(file.isDirectory()) {
                boolean failed = false;

                File[] children = file.listFiles();
                if (children == null) {
                    return false;
                }
                // After the first failure the remaining children are left alone
                for(int i = 0; i < children.length; ++i) {
                    File child = children[i];
                    // keepDir is passed down, so when it is set every nested directory survives
                    // and only files are removed.
                    if(failed || !deleteFile(child, keepDir)) {
                        failed = true;
                    }
                }

                if(!keepDir) {
                    FileLogger.info("remove directory: " + file);
                    file.delete();
                }

                // The result covers the children only; it does not reflect whether deleting the
                // directory itself succeeded.
                return !failed;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public static File getCacheDir2(String prefix) {
        return StorageDirs.getCacheDir2(prefix);
    }
}
