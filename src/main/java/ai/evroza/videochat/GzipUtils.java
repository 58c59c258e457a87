/*
 * Static helpers that gzip-compress and decompress whole byte arrays in memory. Both log null or
 * empty input as no data and return null for it.
 */
package ai.evroza.videochat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static byte[] decompress(byte[] value) {
        if (value == null || value.length == 0) {
            FileLogger.info("no doodle data, return null");
            return null;
        }
        ByteArrayOutputStream out = null;
        GZIPInputStream in = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(value);
            out = new ByteArrayOutputStream(4096);
            in = new GZIPInputStream(bais);
            byte[] buffer = new byte[4096];
            int offset = -1;
            // Copies decompressed bytes in 4096-byte chunks until read returns -1 at end of
            // stream. Any exception, such as input that is not gzip, is printed and yields null.
            while ((offset = in.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CursorUtils.closeQuietly(bais);
            CursorUtils.closeQuietly(in);
        }
        return null;
    }

    public static byte[] compress(byte[] oldByteAry) {
        if (oldByteAry == null || oldByteAry.length == 0) {
            FileLogger.info("no doodle data, return null");
            return null;
        }
        GZIPOutputStream gzipOs = null;
        ByteArrayOutputStream baos = null;
        byte[] newByteAry = oldByteAry;
        try {
            baos = new ByteArrayOutputStream();
            gzipOs = new GZIPOutputStream(baos);
            gzipOs.write(oldByteAry);
            // The buffer is read only after gzipOs is closed, because GZIPOutputStream writes its
            // trailer when it finishes.
            CursorUtils.closeQuietly(gzipOs);
            newByteAry = baos.toByteArray();
            CursorUtils.closeQuietly(baos);
            return newByteAry;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the original uncompressed array is returned, whereas decompress returns null
        // on failure.
        return newByteAry;
    }
}
