// Stand-in for the animated drawable that android-gif-drawable's builder returns; a GifDrawable
// played through android.graphics.Movie.
package ai.evroza.videochat;

import android.graphics.Movie;

import java.io.IOException;

public class AnimatedGifDrawable extends GifDrawable {
    AnimatedGifDrawable(Movie movie) throws IOException {
        super(movie);
    }

    public void setPosition(int positionMs) {
        seekTo(positionMs);
    }
}
