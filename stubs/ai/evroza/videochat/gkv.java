// Stand-in for android-gif-drawable's GifDrawable (shrunk name; its native code cannot load here): the GIF's first image as a BitmapDrawable.
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class gkv extends BitmapDrawable {

    public gkv(String path) throws IOException {
        super(null, decode(path));
    }

    private static Bitmap decode(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }
}
