/*
 * Loads a Typeface from a font provider result. It picks the best entry for the style and opens
 * its content URI read-only. When the descriptor resolves through /proc/self/fd to a readable
 * regular file it loads by path, otherwise it reads the descriptor as a stream. Empty input or an
 * IOException returns null.
 */
package ai.evroza.videochat;

import android.support.v4.provider.FontsContractCompat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class ProviderTypefaceLoader extends FontProviderTypefaces {

    private File getFileFromDescriptor(ParcelFileDescriptor fd) {
        try {
            String path =
                    Os.readlink("/proc/self/fd/" + fd.getFd());
            // Only regular files are returned; pipes, sockets and other descriptors yield null.
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                return new File(path);
            }
        } catch (ErrnoException e) {
            // The path can't be resolved; the caller reads the descriptor as a stream instead.
        }
        return null;
    }

    @Override
    public Typeface createFromFontInfos(Context context,
            CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        if (fonts.length < 1) {
            return null;
        }
        FontsContractCompat.FontInfo bestFont = selectBestEntry(fonts, style);
        ContentResolver resolver = context.getContentResolver();
        // try-with-resources closes the descriptor on every path, including after the stream
        // fallback.
        try (ParcelFileDescriptor parcelFileDescriptor =
                resolver.openFileDescriptor(bestFont.getUri(), "r", cancellationSignal)) {
            File file = getFileFromDescriptor(parcelFileDescriptor);
            // A missing or unreadable path falls back to reading the open descriptor directly.
            if (file == null || !file.canRead()) {
                try (FileInputStream inputStream =
                        new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                    return super.loadTypefaceFromStream(context, inputStream);
                }
            }
            return Typeface.createFromFile(file);
        } catch (IOException e) {
            return null;
        }
    }
}
