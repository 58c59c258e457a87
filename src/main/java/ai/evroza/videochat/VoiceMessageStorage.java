/*
 * Keeps keyed voice-message blobs in an internal private directory, a directory on removable
 * external storage, or both, with storageMode choosing which. load calls openStorages, which
 * fetches or creates per-suffix version, salt and key preferences, asks findExternalDir for a
 * removable mounted directory, and opens DiskStorage instances to match; either store may end up
 * null. read and sizeOf look in internal storage before external, while write and importStream put
 * new data on external storage when it exists. The public data methods are synchronized because
 * they share copyBuffer, buffer and the store fields.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.UUID;

public class VoiceMessageStorage {
    private static final int BUF_SIZE = 4096;
    final byte[] copyBuffer = new byte[BUF_SIZE];

    final Context context;
    final Preferences prefs;
    final ByteSink buffer = new ByteSink();

    final String suffix;
    final String dirName;
    /**
     * Mode 1 keeps data internal only; mode 0 opens internal storage and also external when a
     * mounted directory is found; other modes open internal storage only when no removable volume
     * was found.
     */
    final int storageMode;

    DiskStorage externalStore;
    DiskStorage internalStore;

    public VoiceMessageStorage(final Context context, final Preferences prefs, final int storageMode,
                               final String suffix, final String dirName) {
        this.context = context;
        this.prefs = prefs;
        this.suffix = suffix;
        this.dirName = dirName;
        this.storageMode = storageMode;
    }

    public void load() {
        try {
            openStorages();
        } catch (final Throwable e) {
            Logger.infoWithThrowable("unable to load data", e);
            ServiceLocator.logLoadError(e);
        }
    }

    void openStorages() {
        // Every preference key carries the suffix, so instances with different suffixes keep
        // separate versions, salts and keys.
        int version = prefs.getInt("vmsg.version" + suffix, 0);
        if (version <= 0) {
            prefs.putInt("vmsg.version" + suffix, 1);
        }

        String dirSalt = prefs.getString("vmsg.dir_salt" + suffix, "");
        if (TextUtils.isEmpty(dirSalt)) {
            dirSalt = UUID.randomUUID().toString();
            prefs.putString("vmsg.dir_salt" + suffix, dirSalt);
        }

        byte[] fileKey = prefs.getBytes("vmsg.file_key" + suffix, null);
        if (fileKey == null) {
            SecureRandom r = new SecureRandom();
            // A missing key is filled with BUF_SIZE random bytes and saved before use.
            fileKey = new byte[BUF_SIZE];
            r.nextBytes(fileKey);
            prefs.putBytes("vmsg.file_key" + suffix, fileKey);
        }

        String hashSuffix = "42b7f3224373cbce";
        // This hash names the internal directory, and also the external subdirectory when dirName
        // is set.
        String dirKey = Md5Util.sha1(hashSuffix + suffix);
        boolean extFound = false;
        File extDir = null;

        {
            Pair2<Boolean, File> extFile = findExternalDir(dirKey);
            extFound = extFile.first;
            extDir = extFile.second;
        }

        // modes 0 and 1 always open internal storage; others only when no removable storage was found
        if (storageMode == 0
                || storageMode == 1
                || !extFound) {
            // Example: mode 2 with a removable card found but unmounted gives extFound true and
            // extDir null, so neither store opens and the error below is logged.
            final File dataDir = context.getDir(dirKey, Context.MODE_PRIVATE);
            Logger.info("open binary storage: " + dirKey + " for: " + suffix);
            internalStore = new DiskStorage(dataDir, dirSalt, fileKey);
        }
        // An external store is opened whenever a directory was found, whatever the mode; mode 1
        // never gets one because findExternalDir skips the search.
        if(extDir == null) {
            if (storageMode == 2) {
                Logger.info("warning: external storage not mounted, "
                        + "data will not available for external only storage - " + suffix);
            }
        } else {
            Logger.info("open external storage: " + extDir);
            externalStore = new DiskStorage(extDir, dirSalt, fileKey);
        }
        // With both stores null, read and sizeOf return -1, write, importStream, exists and
        // hasStorage return false, and remove does nothing.
        if(internalStore == null && externalStore == null) {
            Logger.error("ERROR: no directory configured for binary storage: " + dirKey + ", "
                    + suffix + " on device: " + Build.DEVICE + ", program will fail");
        }
    }

    // Returns whether removable storage exists and the mounted directory to use, if any.
    private Pair2<Boolean, File> findExternalDir(String dirKey) {
        boolean extStoreFound = false;
        File extDir = null;
        // mode 1 never uses external storage
        if(storageMode != 1) {
            String extState = "unmounted";
            // getExternalDirs receives dirName when it is set, else dirKey; an exception from it
            // is not caught here, so it propagates through openStorages to load.
            File[] extDirs = ExternalDirs.getExternalDirs(context, TextUtils.isEmpty(dirName) ? dirKey : dirName);
            boolean isReady = extDirs!= null && extDirs.length > 0;
            if (isReady) {
                // From Lollipop each returned directory is checked on its own volume; on older
                // versions only the primary external storage state is checked, against the first
                // directory.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean isExtRemovable = false;
                    // The loop stops at the first removable mounted directory, while extStoreFound
                    // records any removable volume seen, even an unmounted one, which openStorages
                    // uses to skip internal storage outside modes 0 and 1.
                    for (File extFile : extDirs) {
                        try {
                            isExtRemovable = Environment.isExternalStorageRemovable(extFile);
                        } catch (Throwable e) {
                            Logger.info("unable to get external storage state");
                        }
                        try {
                            extState = Environment.getExternalStorageState(extFile);
                        } catch (Throwable e) {
                            Logger.info("unable to get external storage state");
                        }
                        Logger.info("check external: " + extFile + " - isRemovable: " + isExtRemovable + " - " + extState);
                        if (isExtRemovable) {
                            extStoreFound = true;
                        }
                        if(isExtRemovable && Environment.MEDIA_MOUNTED.equals(extState)) {
                            // Without a dirName the volume directory is used as is; with one, a
                            // dirKey subdirectory inside it holds the data.
                            if(TextUtils.isEmpty(dirName)) {
                                extDir = extFile;
                            } else {
                                extDir = new File(extFile , dirKey);
                            }
                            break;
                        }
                    }
                } else {
                    boolean isExtRemovable = false;
                    try {
                        isExtRemovable = Environment.isExternalStorageRemovable();
                    } catch (Throwable e) {
                        Logger.info("unable to get external storage state");
                    }
                    try {
                        extState = Environment.getExternalStorageState();
                    } catch (Throwable e) {
                        Logger.info("unable to get external storage state");
                    }
                    Logger.info("check external: " + extDirs[0] + " - isRemovable: "
                            + isExtRemovable + " - " + extState);
                    if (isExtRemovable) {
                        extStoreFound = true;
                    }
                    if(isExtRemovable && Environment.MEDIA_MOUNTED.equals(extState)) {
                        extDir = TextUtils.isEmpty(dirName) ? extDirs[0] : new File(extDirs[0] , dirKey);
                    }
                }
            }
        }
        return new Pair2<Boolean, File>(extStoreFound , extDir);
    }

    /**
     * Internal storage wins when both hold the key. The entry is copied in 4096-byte chunks into
     * the ByteSink bound to dst at offset with count; the result is the sink's length afterwards,
     * or -1 when no store holds the key.
     */
    public synchronized int read(String key, byte[] dst, int offset, int count) {
        DiskStorage store = null;
        if(internalStore != null && internalStore.contains(key)) {
            store = internalStore;
        } else if (externalStore != null && externalStore.contains(key)) {
            store = externalStore;
        }
        if (store == null) {
            return -1;
        }
        buffer.attach(dst, offset, count);
        int length = 0;
        InputStream is = null;
        try {
            is = store.openInput(key);
            int read = 0;
            do {
                read = is.read(copyBuffer, 0, copyBuffer.length);
                if(read > 0) {
                    buffer.write(copyBuffer, 0, read);
                }
            } while(read > 0);
        } catch (final Throwable e) {
            Logger.infoWithThrowable("failed get bytes: " + key, e);
            // The sink's discard runs before its length is read, so the result after a failure
            // reflects what discard leaves.
            buffer.discard();
        } finally {
            AppContext.close(is);
        }
        length = buffer.length();
        buffer.detach(dst);
        return length;
    }

    /**
     * The size is taken from available() on a freshly opened stream; -1 is returned when the key
     * is absent or opening or querying fails.
     */
    public synchronized int sizeOf(String key) {
        DiskStorage store = null;
        if(internalStore != null && internalStore.contains(key)) {
            store = internalStore;
        } else if (externalStore != null && externalStore.contains(key)) {
            store = externalStore;
        }
        if (store == null) {
            return -1;
        }
        int length = 0;
        InputStream is = null;
        try {
            is = store.openInput(key);
            length = is.available();
            return length;
        } catch (final Throwable e) {
            Logger.infoWithThrowable("failed get bytes length: " + key, e);
        } finally {
            AppContext.close(is);
        }
        return -1;
    }

    /**
     * Returns true only after the whole range was written and flushed; external storage is
     * preferred when open.
     */
    public synchronized boolean write(String key, byte[] bytes, int offset, int length) {
        DiskStorage store = null;
        if(externalStore != null) {
            store = externalStore;
        } else if(internalStore != null) {
            store = internalStore;
        }
        if(store == null) {
            Logger.info("data storage not available for: " + storageMode + " " + suffix);
            return false;
        }
        OutputStream os = null;
        try {
            os = store.openOutput(key, true);
            os.write(bytes, offset, length);
            os.flush();
            return true;
        } catch (final Throwable e) {
            Logger.infoWithThrowable("failed to write: " + key + ", stream: " + os, e);
            // The stream is closed before the partial entry is deleted and then nulled so the
            // finally block skips it; when opening itself failed, nothing is deleted.
            if(os != null) {
                AppContext.close(os);
                os = null;
                store.delete(key);
            }
        } finally {
            AppContext.close(os);
        }
        return false;
    }

    /**
     * Copies the input to a new entry until read returns -1, then flushes. Once past the argument
     * and store checks, both streams are closed on every path, and a failed copy deletes the entry
     * if its output stream had been opened.
     */
    public synchronized boolean importStream(final String key, final InputStream is) {
        boolean success = false;
        if(key == null || is == null) {
            Logger.info("key= " + key + ", is= " + is);
            return success;
        }

        DiskStorage store = null;
        if(externalStore != null) {
            store = externalStore;
        } else {
            store = internalStore;
        }

        if(store == null) {
            return success;
        }

        final byte[] buf = new byte[BUF_SIZE];

        OutputStream os = null;
        try {
            os = store.openOutput(key, true);
            if (os != null) {
                int count = 0;
                do {
                    // A zero-byte read is retried after a 20 ms sleep instead of ending the loop,
                    // so only end of stream stops the copy.
                    count = is.read(buf);
                    if (count > 0) {
                        os.write(buf, 0, count);
                    } else if (count == 0) {
                        // brief pause when the source returns no data
                        try {
                            Thread.sleep(20);
                        } catch (Exception e) {
                        }
                    }
                } while (count >= 0);
                os.flush();
                success = true;
            } else {
                Logger.info("could not open file stream for writing, need retry later: " + key);
            }
        } catch (final Exception e) {
            Logger.infoWithThrowable("error", e);
        } finally {
            // success is set only after the flush, so any exception inside the try leaves it false
            // and removes the entry when an output stream exists.
            if(!success && os != null) {
                store.delete(key);
            }
            AppContext.close(os);
            AppContext.close(is);
        }
        return success;
    }


    /**
     * Deletes the key from both stores, so a copy in either location is removed.
     */
    public synchronized void remove(String key) {
        if(externalStore != null) {
            externalStore.delete(key);
        }
        if(internalStore != null) {
            internalStore.delete(key);
        }
    }

    /**
     * External is checked before internal; the order only decides which lookup runs first, not the
     * result.
     */
    public synchronized boolean exists(String key) {
        if(externalStore != null && externalStore.contains(key)) {
            return true;
        }
        if(internalStore != null && internalStore.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * False when openStorages opened no directory or failed before opening any.
     */
    public synchronized boolean hasStorage() {
        return externalStore != null || internalStore != null;
    }
}
