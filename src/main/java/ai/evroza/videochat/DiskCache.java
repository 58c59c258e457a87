/*
 * Keeps byte streams on disk in a DiskLruCache under hashed keys, passing every value through Xor
 * streams built from a copied secret key when it is read and written. A write is done in three
 * steps: openOutputStream returns a buffered stream, the caller writes to it, and then it passes
 * that same stream to commit, which finds the matching Editor in a weak map. Most methods reopen
 * the underlying cache when it reports an error, and they return null, false or 0 when no cache is
 * open. Key hashes are memoized in an LRU map.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import ai.evroza.videochat.DiskLruCache.Editor;
import ai.evroza.videochat.DiskLruCache.Snapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.WeakHashMap;

class DiskCache {

    // A character set used for hex encoding
    static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private DiskLruCache diskLruCache = null;
    private final File cacheDir;
    private final String keyPrefix;
    private final long maxSize;
    private final boolean readOnly = false;
    private final byte[] secretKey;
    /**
     * Memoizes up to 1024 raw key to hex hash pairs, so repeated lookups skip the SHA-1 digest.
     */
    private final android.util.LruCache<String, String> keyCache = new android.util.LruCache<String, String>(1024);
    /**
     * The keys are weak, so an output stream that is dropped without a commit does not keep its
     * entry in this map.
     */
    private final WeakHashMap<OutputStream, Editor> editors = new WeakHashMap<OutputStream, DiskLruCache.Editor>();

    public DiskCache(File path, String keyPrefix, byte[] secretKey, long maxBytes) {
        this.cacheDir = path;
        this.keyPrefix = keyPrefix;
        // The key is copied, so later changes to the caller's array do not alter how stored data
        // is encoded.
        this.secretKey = new byte[secretKey.length];
        System.arraycopy(secretKey, 0, this.secretKey, 0, secretKey.length);
        this.maxSize = maxBytes;
		openCache();
    }

    private void openCache() {
        // If the path exists as a plain file, it is deleted so the directory can be created in its
        // place.
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.delete();
            cacheDir.mkdirs();
        }
        // This method also serves as the reopen path, so any earlier instance is closed first, and
        // close errors are ignored.
        if (diskLruCache != null) {
            try { diskLruCache.close(); } catch (IOException e) { /* IGNORE */ }
        }
        try {
            // Opens with app version 1 and one value per entry, which is why stream index 0 is
            // used everywhere. If the first open fails, the field stays null, so reads return null
            // and writes retry the open.
            diskLruCache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
        } catch (IOException e) {
            Logger.error("Unable to open dir for disk cache");
        }
    }

    public void close() {
    	AppContext.closeQuietly(diskLruCache);
        diskLruCache = null;
    }

    /**
     * Returns null when no cache is open, on an IO error or when the entry is missing. Otherwise
     * the raw stream is wrapped for decoding and buffering, and the caller must close it.
     */
    public InputStream getStream(final String key) {
        if (diskLruCache == null) {
            return null;
        }
        if (diskLruCache.hasError()) {
            openCache();
        }
        Snapshot snap;
        try {
            snap = diskLruCache.get(hashKey(key));
        } catch (IOException e) {
            return null;
        }
        if (snap == null) {
            return null;
        }

        InputStream raw = snap.getStream(0);
        if (raw == null) {
            return null;
        }
            
        return new BufferedInputStream(new XorInputStream(raw, secretKey));
    }

    /**
     * Unlike reads, a missing cache triggers one attempt to reopen before giving up.
     */
    public OutputStream openOutputStream(final String key, boolean create4Read) {
        if (diskLruCache == null) {
        	Logger.info("disk cache not found, could not open for write, init again");
        	openCache();
        	if (diskLruCache == null) {
        	    return null;
        	}
        }
        if (diskLruCache.hasError()) {
        	Logger.info("disk cache has error, could not open for write, init again");
        	openCache();
        }

        Editor e = diskLruCache.edit(hashKey(key));
        if (e == null) {
        	Logger.info("could not edit this entry: " + key);
            return null;
        }

        OutputStream os = e.newOutputStream(0);
        if (os == null) {
        	Logger.info("new out stream for secureCache failed: " + key);
            return null;
        }
        
        OutputStream bOs = new BufferedOutputStream(new XorOutputStream(os, secretKey));
        // Registers the buffered wrapper, not the raw stream, so commit only recognizes the exact
        // object returned here.
        editors.put(bOs, e);
        
        return bOs;
    }

    /**
     * Returns false when the stream was not opened by openOutputStream, or when the commit or
     * abort throws. Passing ok as false discards the write.
     */
    public boolean commit(final OutputStream secureOut, boolean ok) {
        Editor e = editors.get(secureOut);
        if (e == null) {
            return false;
        }
        
        // close the output stream
        AppContext.closeQuietly(secureOut);
        
        try {
            if (ok) {
                e.commit();
            } else {
                e.abort();
            }
            return true;
        } catch (Throwable t) {
        	Logger.infoWithThrowable("failed to commit", t);
        	return false;
        }
    }

    public void remove(final String key) {
        if (diskLruCache == null) {
            return;
        }
        if (diskLruCache.hasError()) {
            openCache();
        }
        try {
            diskLruCache.remove(hashKey(key));
        } catch (Throwable t) {
        	Logger.infoWithThrowable("failed to remove: " + key, t);
        }
    }

    public boolean contains(final String key) {
        if (diskLruCache == null) {
            return false;
        }
        if (diskLruCache.hasError()) {
            openCache();
        }
        Snapshot snap = null;
        try {
            snap = diskLruCache.get(hashKey(key));
            return snap != null;
        } catch (IOException e) {
            return false;
        } finally {
            if (snap != null) {
                snap.close();
            }
        }
    }

    /**
     * Hashes the prefix, a fixed constant and the key as two bytes per char, giving 20 SHA-1
     * bytes, which become 40 lowercase hex chars. Returns null if the digest fails. It is
     * synchronized so that the check, compute and put steps run as one step.
     */
    private synchronized String hashKey(final String key) {
        String v = keyCache.get(key);
        if (v != null) {
            return v;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(toUtf16Bytes(keyPrefix + "43154d5119389248" + key));
            byte[] hash = md.digest();
            v = toHex(hash);
        } catch (Throwable e) {
            return null;
        }
        if (TextUtils.isEmpty(v)) {
            return null;
        }
        keyCache.put(key, v);
        return v;
    }

    /**
     * Each char becomes two bytes, low byte first, so "ab" yields four bytes and 'a' (0x61) gives
     * 0x61 then 0x00.
     */
    private static byte[] toUtf16Bytes(final String src) {
        final char[] chars = src.toCharArray();
        final int size = chars.length;
        final byte[] data = new byte[size * 2];
        for (int i = 0; i < size; ++i) {
            final byte lo = (byte) chars[i];
            // high byte is taken from the already truncated low byte
            final byte hi = (byte) (lo >> 8);
            data[i + i] = lo;
            data[i + i + 1] = hi;
        }
        return data;
    }

    private static String toHex(final byte[] data) {
        final char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask keeps bytes above 0x7f from indexing with a negative value, so 0xA3 gives
            // 'a' then '3'.
            final int val = data[i] & 0xff;
            result[i << 1] = HEX_DIGITS[val >>> 4];
            result[(i << 1) + 1] = HEX_DIGITS[val & 0x0f];
        }
        return new String(result);
    }

    public void flush() throws IOException {
        if (diskLruCache != null) {
        	diskLruCache.flush();
        }
    }
    
    /**
     * Reports 0 while no cache is open.
     */
    public long size() {
        if (diskLruCache != null) {
            return diskLruCache.size();
        }
        return 0;
    }

	/**
	 * Does nothing while no cache is open. Otherwise it delegates to the cache with the given size
	 * limit.
	 */
	public void trimToSize(int absoluteSize) throws IOException {
		if (diskLruCache != null) {
			diskLruCache.trimToSize(absoluteSize);
		}
	}    
}
