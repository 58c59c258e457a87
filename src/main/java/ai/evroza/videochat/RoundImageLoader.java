/*
 * Creates rounded image views and fills them from the shared image cache. loadImage sets center
 * crop at once, looks up the bitmap for the data on the given executor, and posts a found bitmap
 * to the main thread. A miss leaves the placeholder that createImageView set.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalveno.cmp.RoundCornerImageView;

public class RoundImageLoader implements ViewLoader<RoundCornerImageView> {

    private TaskExecutor executor;

    public RoundImageLoader(TaskExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void loadImage(final Context context, final Object data, final RoundCornerImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // data must be a String; any other type throws ClassCastException on the executor
                // thread.
                String photoUrl = (String) data;
                final Bitmap bitmap = ServiceLocator.getImageCache().getBitmap(photoUrl);
                if (bitmap != null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    @Override
    public RoundCornerImageView createView(Context context) {
        return createImageView(context);
    }

    public RoundCornerImageView createImageView(Context context) {
        RoundCornerImageView imageView = new RoundCornerImageView(context);
        imageView.setImageResource(R.drawable.aax);
        return imageView;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
