// Stand-in for android-gif-drawable's GifDrawableBuilder: decodes bytes or a file with
// android.graphics.Movie.
package ai.evroza.videochat;

import android.graphics.Movie;

import java.io.IOException;

public class GifBuilder {
    private byte[] bytes;
    private String path;
    private boolean animated = true;

    public GifBuilder from(byte[] data) {
        this.bytes = data;
        this.path = null;
        return this;
    }

    public GifBuilder from(String filePath) {
        this.path = filePath;
        this.bytes = null;
        return this;
    }

    public GifBuilder setBytes(byte[] data) {
        return from(data);
    }

    /** Whether playback starts at once. */
    public GifBuilder setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public GifBuilder setEnabled(boolean enabled) {
        return setAnimated(enabled);
    }

    public GifBuilder setOption(boolean option) {
        return setAnimated(option);
    }

    /** Decoded frames are not cached separately here. */
    public GifBuilder setCache(boolean cache) {
        return this;
    }

    public AnimatedGifDrawable build() throws IOException {
        Movie movie;
        if (bytes != null) {
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        } else if (path != null) {
            movie = Movie.decodeFile(path);
        } else {
            throw new IOException("no gif source");
        }
        AnimatedGifDrawable drawable = new AnimatedGifDrawable(movie);
        if (!animated) {
            drawable.stop();
        }
        return drawable;
    }
}
