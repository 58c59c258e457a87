package ai.evroza.videochat;

/**
 * Where a GIF is read from.
 */
public abstract class GifInput {

    public abstract String getPath();

    public static class FilePathSource extends GifInput {
        private final String path;

        public FilePathSource(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }
    }
}
