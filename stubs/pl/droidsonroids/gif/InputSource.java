// Stand-in for android-gif-drawable's InputSource: where a GIF is read from.
package pl.droidsonroids.gif;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class InputSource {

    abstract InputStream open() throws IOException;

    abstract String path();

    public static final class FileSource extends InputSource {
        private final String mPath;

        public FileSource(String path) {
            mPath = path;
        }

        public FileSource(File file) {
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
