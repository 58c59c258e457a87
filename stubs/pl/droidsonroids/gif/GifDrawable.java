// Stand-in for android-gif-drawable's GifDrawable (its native decoder cannot load here): plays the
// GIF through android.graphics.Movie.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable {
    private final Movie movie;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean running = true;
    private long startTime = -1;
    private int position = 0;

    protected GifDrawable(Movie movie) throws IOException {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            throw new IOException("not a decodable gif");
        }
        this.movie = movie;
    }

    public GifDrawable(Resources res, int resId) throws IOException {
        this(decode(res.openRawResource(resId)));
    }

    private static Movie decode(InputStream in) throws IOException {
        try {
            return Movie.decodeStream(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int duration = Math.max(movie.duration(), 1);
        if (running) {
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) {
                startTime = now - position;
            }
            position = (int) ((now - startTime) % duration);
        }
        movie.setTime(position);
        canvas.save();
        if (getBounds().width() > 0 && getBounds().height() > 0) {
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale((float) getBounds().width() / movie.width(), (float) getBounds().height() / movie.height());
        }
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (running && movie.duration() > 0) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = -1;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void seekTo(int positionMs) {
        position = Math.max(0, positionMs);
        startTime = -1;
        invalidateSelf();
    }

    public int getDuration() {
        return movie.duration();
    }
}
