package ai.evroza.videochat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A directory of keyed blobs. File names are the SHA-1 of the salt and key, so keys do not show
 * on disk, and the content is xored with the file key.
 */
public class DiskStorage {

    private final File dir;
    private final String salt;
    private final byte[] fileKey;

    public DiskStorage(File dir, String salt, byte[] fileKey) {
        this.dir = dir;
        this.salt = salt == null ? "" : salt;
        this.fileKey = fileKey;
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private File fileFor(String key) {
        return new File(dir, Md5Util.sha1(salt + key));
    }

    public boolean contains(String key) {
        return fileFor(key).isFile();
    }

    public InputStream openInput(String key) throws IOException {
        final InputStream in = new FileInputStream(fileFor(key));
        return fileKey == null || fileKey.length == 0 ? in : new XorInputStream(in, fileKey);
    }

    public InputStream openRead(String key) throws IOException {
        return openInput(key);
    }

    /**
     * With truncate false, writing goes on after the bytes already stored.
     */
    public OutputStream openOutput(String key, boolean truncate) throws IOException {
        final File file = fileFor(key);
        final long base = truncate || !file.exists() ? 0L : file.length();
        final OutputStream out = new FileOutputStream(file, !truncate);
        if (fileKey == null || fileKey.length == 0) {
            return out;
        }
        return new XorOutputStream(out, fileKey, 0, fileKey.length, (int) base);
    }

    public OutputStream openWrite(String key, boolean truncate) throws IOException {
        return openOutput(key, truncate);
    }

    public boolean delete(String key) {
        return fileFor(key).delete();
    }

    public boolean remove(String key) {
        return delete(key);
    }
}
