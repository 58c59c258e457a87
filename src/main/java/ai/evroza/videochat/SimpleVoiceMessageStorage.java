/*
 * Stores and reads keyed voice-message byte blobs through an internal private directory and, when
 * available, an external one, both wrapped in DiskStorage. load must run first: its openStorages
 * step fetches or creates a persisted directory salt and file key in Preferences and then opens
 * the stores. read looks in internal storage first and copies the entry into the caller's array
 * through the shared ByteSink, while write puts new entries on external storage when it exists.
 * Both are synchronized because they share copyBuffer and buffer.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.UUID;

public class SimpleVoiceMessageStorage {
    private static final int BUF_SIZE = 4096;
    final byte[] copyBuffer = new byte[BUF_SIZE];

    Context context;
    Preferences prefs;
    final ByteSink buffer = new ByteSink();

    String suffix;
    DiskStorage externalStore;
    DiskStorage internalStore;

    public SimpleVoiceMessageStorage(final Context context, final Preferences prefs, final String suffix) {
        this.context = context;
        this.prefs = prefs;
        this.suffix = suffix;
    }

    /**
     * Any failure in openStorages is logged and reported to ServiceLocator instead of thrown, so
     * stores the failure kept from being assigned stay null.
     */
    public void load() {
        try {
            openStorages();
        } catch (final Throwable e) {
            Logger.infoWithThrowable("unable to load data", e);
            ServiceLocator.logLoadError(e);
        }
    }

    void openStorages() {
        // The salt and key are created once and persisted, so later runs reopen the same stores
        // with the same values; an empty stored salt counts as missing.
        String dirSalt = prefs.getString("vmsg.dir_salt", "");
        if (TextUtils.isEmpty(dirSalt)) {
            dirSalt = UUID.randomUUID().toString();
            prefs.putString("vmsg.dir_salt", dirSalt);
        }

        byte[] fileKey = prefs.getBytes("vmsg.file_key", null);
        if (fileKey == null) {
            // A missing key is replaced by 32 SecureRandom bytes and saved before use.
            SecureRandom r = new SecureRandom();
            fileKey = new byte[32];
            r.nextBytes(fileKey);
            prefs.putBytes("vmsg.file_key", fileKey);
        }

        String hashSuffix = "vMsg";
        // The directory name depends only on the constant prefix and suffix, so each suffix gets
        // its own stable directory.
        String dirKey = Md5Util.sha1(hashSuffix + suffix);

        String extState = "unmounted";
        boolean isExtRemovable = false;
        // Either call may throw; the defaults of unmounted and not removable then stay, which
        // disables external storage below.
        try {
            extState = Environment.getExternalStorageState();
            isExtRemovable = Environment.isExternalStorageRemovable();
        } catch (Throwable e) {
            Logger.info("unable to get external storage state");
        }
        // External storage is opened only when it is both mounted and removable.
        if (Environment.MEDIA_MOUNTED.equals(extState) && isExtRemovable) {
            File[] extDirs = null;
            try {
                extDirs = ExternalDirs.getExternalDirs(context, dirKey);
            } catch (Throwable e) {
                Logger.infoWithThrowable("failed get external files dir", e);
            }
            // Only the first returned directory is used; a null or empty array leaves no external
            // store.
            File extDir = extDirs == null || extDirs.length == 0 ? null : extDirs[0];
            if(extDir == null) {
                externalStore = null;
            } else {
                externalStore = new DiskStorage(extDir, dirSalt, fileKey);
            }
        } else {
            externalStore = null;
            Logger.info("warning: external storage not mounted");
        }

        // The internal store is opened whenever this method completes, which read depends on since
        // it calls internalStore without a null check.
        final File dataDir = context.getDir(dirKey, Context.MODE_PRIVATE);
        internalStore = new DiskStorage(dataDir, dirSalt, fileKey);
    }

    /**
     * Returns -1 when neither store holds the key, else the length the ByteSink reports after the
     * entry is copied in 4096-byte chunks into dst at offset with count as its limit.
     */
    public synchronized int read(String key, byte[] dst, int offset, int count) {
        DiskStorage store = null;
        if(internalStore.contains(key)) {
            store = internalStore;
        } else if (externalStore != null && externalStore.contains(key)) {
            store = externalStore;
        } else {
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
        } catch (final Exception e) {
            e.printStackTrace();
            // On a read error the sink's discard runs before its length is taken.
            buffer.discard();
        } finally {
            AppContext.close(is);
        }
        length = buffer.length();
        buffer.detach(dst);
        return length;
    }

    /**
     * External storage is preferred whenever it was opened; errors are not reported to the caller.
     */
    public synchronized void write(String key, byte[] bytes, int offset, int length) {
        DiskStorage store = null;
        if(externalStore != null) {
            store = externalStore;
        } else {
            store = internalStore;
        }
        OutputStream os = null;
        try {
            os = store.openOutput(key, true);
            os.write(bytes, offset, length);
            os.flush();
        } catch (final Exception e) {
            // drop any partially written entry
            store.delete(key);
        } finally {
            AppContext.close(os);
        }
    }
}
