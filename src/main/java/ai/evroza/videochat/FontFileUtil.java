/*
 * Turns a font from a file, a content Uri or a raw resource into a read-only memory-mapped
 * ByteBuffer. For a resource, createTempFile reserves a new file in the cache directory,
 * copyResourceToFile streams the resource into it through copyStreamToFile, mapFile maps it, and
 * the temp file is then deleted whatever the outcome. Most failures are reported by a null or
 * false return rather than an exception.
 */
package ai.evroza.videochat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FontFileUtil {

    public static File createTempFile(Context context) {
        // The process and thread ids keep names from concurrent callers apart; for pid 1234 and
        // tid 5678 the candidates are ".font1234-5678-0" through ".font1234-5678-99".
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        // Check 100 times.
        for (int i = 0; i < 100; ++i) {
            File file = new File(context.getCacheDir(), prefix + i);
            try {
                // createNewFile returns false when the name already exists, so the next suffix is
                // tried; after all 100 names fail the method returns null.
                boolean result = file.createNewFile();
                if (result) {
                    return file;
                }
            } catch (IOException e) {
                // Continue.
            }
        }
        return null;

    }

    private static ByteBuffer mapFile(final File file) {
        // Closing the stream here does not undo the mapping, since a mapping made by
        // FileChannel.map does not depend on its channel staying open.
        try (FileInputStream fis = new FileInputStream(file)) {

            FileChannel channel = fis.getChannel();
            long size = channel.size();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }

    public static ByteBuffer mapUri(Context context, CancellationSignal cancellationSignal,
                                    final Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // The resources close in reverse order, the stream first and then the descriptor; a
        // missing Uri throws FileNotFoundException, which is caught below and yields null.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal);
             FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {

            FileChannel channel = fis.getChannel();
            long size = channel.size();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }

    public static ByteBuffer mapResourceFont(final Context context, final Resources resources,
                                             final int resId) {

        File tmpFile = createTempFile(context);
        // No temp name could be reserved, so there is nothing to copy into.
        if (tmpFile == null) {
            return null;
        }
        try {
            boolean result = FontFileUtil.copyResourceToFile(tmpFile, resources, resId);
            if (!result) {
                return null;
            }
            return FontFileUtil.mapFile(tmpFile);
        } finally {
            // Runs on every path, including after a successful mapping, so no temp file is left in
            // the cache directory.
            tmpFile.delete();
        }
    }

    public static boolean copyStreamToFile(File file, InputStream stream) {
        FileOutputStream os = null;
        try {
            // false truncates any existing contents instead of appending to them.
            os = new FileOutputStream(file, false);
            final byte[] buffer = new byte[1024];
            int readLen;
            // Copies in 1024-byte chunks until read returns -1, writing only readLen bytes so a
            // short final chunk adds no stale bytes.
            while ((readLen = stream.read(buffer)) != -1) {
                os.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil",
                    "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            // Only the output stream is closed here; the input stream belongs to the caller, and
            // copyResourceToFile closes its own.
            closeQuietly(os);
        }
    }

    public static boolean copyResourceToFile(final File file, final Resources res, final int resId) {
        InputStream is = null;
        try {
            is = res.openRawResource(resId);
            return copyStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A close error is swallowed and a null argument is ignored, so this is safe to
                // call from finally blocks.
                closeable.close();
            } catch (IOException ignore) {}
        }
    }


}
