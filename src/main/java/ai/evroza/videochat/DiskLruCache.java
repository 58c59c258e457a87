package ai.evroza.videochat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded cache of files in one directory: each key holds valueCount files named
 * "key.index". An edit writes to "key.index.tmp" and commit renames it into place; when the total
 * size passes maxSize the least recently used keys are removed.
 */
public final class DiskLruCache implements java.io.Closeable {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(0, 0.75f, true);
    private long size;
    private boolean error;
    private boolean closed;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        cache.load();
        return cache;
    }

    private void load() {
        File[] files = directory.listFiles();
        if (files == null) {
            error = true;
            return;
        }
        List<File> list = new ArrayList<>();
        for (File f : files) {
            if (f.getName().endsWith(".tmp")) {
                f.delete();
            } else if (f.getName().lastIndexOf('.') > 0) {
                list.add(f);
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : list) {
            String key = f.getName().substring(0, f.getName().lastIndexOf('.'));
            Long old = entries.get(key);
            entries.put(key, (old == null ? 0 : old) + f.length());
            size += f.length();
        }
    }

    private File file(String key, int index) {
        return new File(directory, key + "." + index);
    }

    public synchronized boolean hasError() {
        return error || closed;
    }

    /** The stored values of key, or null when it is not complete in the cache. */
    public synchronized Snapshot get(String key) throws IOException {
        if (!entries.containsKey(key)) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(file(key, i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                if (in != null) {
                    in.close();
                }
            }
            return null;
        }
        return new Snapshot(ins);
    }

    public synchronized Editor edit(String key) {
        return closed ? null : new Editor(key);
    }

    public synchronized boolean remove(String key) {
        Long length = entries.remove(key);
        if (length == null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            file(key, i).delete();
        }
        size -= length;
        return true;
    }

    private synchronized void completeEdit(String key, boolean success) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File tmp = new File(directory, key + "." + i + ".tmp");
            if (!success) {
                tmp.delete();
                continue;
            }
            File target = file(key, i);
            if (tmp.exists()) {
                target.delete();
                if (!tmp.renameTo(target)) {
                    error = true;
                }
            }
            length += target.length();
        }
        if (!success) {
            return;
        }
        Long old = entries.put(key, length);
        size += length - (old == null ? 0 : old);
        trimToSize(maxSize);
    }

    /** Total bytes stored. */
    public synchronized long size() {
        return size;
    }

    /** Removes least recently used keys until at most maxBytes are stored. */
    public synchronized void trimToSize(long maxBytes) {
        while (size > maxBytes && !entries.isEmpty()) {
            Map.Entry<String, Long> eldest = entries.entrySet().iterator().next();
            remove(eldest.getKey());
        }
    }

    /** Entries are written straight to their files, so nothing is pending. */
    public synchronized void flush() {
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
    }

    public final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getStream(int index) {
            return ins[index];
        }

        public void close() {
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        /** A stream to the value's temporary file, or null when the file can't be opened. */
        public OutputStream newOutputStream(int index) {
            try {
                return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        public void commit() throws IOException {
            completeEdit(key, true);
        }

        public void abort() throws IOException {
            completeEdit(key, false);
        }
    }
}
