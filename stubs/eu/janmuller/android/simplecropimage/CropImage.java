// Stand-in for simplecropimage's CropImage activity (not served): crops the picture at "image-path" to the centred aspectX:aspectY part, scales it to outputX x outputY and writes it back there.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String RETURN_DATA = "return-data";
    public static final String RETURN_DATA_AS_BITMAP = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in == null ? null : in.getStringExtra(IMAGE_PATH);
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap cropped = crop(source, in.getIntExtra("aspectX", 0), in.getIntExtra("aspectY", 0),
                in.getIntExtra("outputX", 0), in.getIntExtra("outputY", 0), in.getBooleanExtra("scale", true));
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                boolean png = path.toLowerCase().endsWith(".png");
                cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, path);
        if (in.getBooleanExtra(RETURN_DATA, false)) {
            result.putExtra(RETURN_DATA_AS_BITMAP, cropped);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    static Bitmap crop(Bitmap src, int aspectX, int aspectY, int outputX, int outputY, boolean scale) {
        int w = src.getWidth();
        int h = src.getHeight();
        int cw = w;
        int ch = h;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                cw = (int) ((long) h * aspectX / aspectY);
            } else {
                ch = (int) ((long) w * aspectY / aspectX);
            }
        }
        Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
        if (scale && outputX > 0 && outputY > 0) {
            out = Bitmap.createScaledBitmap(out, outputX, outputY, true);
        }
        return out;
    }
}
