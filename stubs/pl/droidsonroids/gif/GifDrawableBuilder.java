// Stand-in for android-gif-drawable's GifDrawableBuilder: decodes bytes or a file with
// android.graphics.Movie.
package pl.droidsonroids.gif;

import android.graphics.Movie;

import java.io.IOException;

public class GifDrawableBuilder {
    private byte[] bytes;
    private String path;
    private boolean animated = true;

    public GifDrawableBuilder from(byte[] data) {
        this.bytes = data;
        this.path = null;
        return this;
    }

    public GifDrawableBuilder from(String filePath) {
        this.path = filePath;
        this.bytes = null;
        return this;
    }

    /** Whether playback starts at once. */
    public GifDrawableBuilder setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    /** Decoded frames are not cached separately here. */
    public GifDrawableBuilder setCache(boolean cache) {
        return this;
    }

    public GifDrawable build() throws IOException {
        Movie movie;
        if (bytes != null) {
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        } else if (path != null) {
            movie = Movie.decodeFile(path);
        } else {
            throw new IOException("no gif source");
        }
        GifDrawable drawable = new GifDrawable(movie);
        if (!animated) {
            drawable.stop();
        }
        return drawable;
    }
}
