// Stand-in for android-gif-drawable's InputSource (shrunk name): where a GIF is read from.
package ai.evroza.videochat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class gla {

    abstract InputStream open() throws IOException;

    abstract String path();

    /** InputSource.FileSource. */
    public static final class c extends gla {
        private final String mPath;

        public c(String path) {
            mPath = path;
        }

        public c(File file) {
            mPath = file.getPath();
        }

        @Override
        InputStream open() throws IOException {
            return new FileInputStream(mPath);
        }

        @Override
        String path() {
            return mPath;
        }
    }
}
