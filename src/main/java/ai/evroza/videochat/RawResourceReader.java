package ai.evroza.videochat;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource (a shader source) as UTF-8 text; null when it cannot be read.
 */
public class RawResourceReader {

    public static String readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            FileLogger.infoWithThrowable("unable to read raw resource " + resId, e);
            return null;
        }
    }
}
