/*
 * Tapping the button runs a GIF resize on a background PriorityThread, then decodes the resized
 * file and shows its first rendered frame. GifResizer reports through a callback: onStart and
 * onError only log, while onSuccess builds a GifDecoder on the returned path, renders into a
 * bitmap sized to the GIF and hands that bitmap to the main thread, the one place where the
 * ImageView is touched.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;

public class GifDecoderFragment extends BaseContainerFragment implements View.OnClickListener {

    private Button optimizeButton;
    private ImageView gifView;

    @Override
    public String getPageName() {
        return "testGifDecoder";
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View localView = paramLayoutInflater.inflate(R.layout.ah, null);
        this.gifView = ((ImageView) localView.findViewById(R.id.a26));
        this.optimizeButton = ((Button) localView.findViewById(R.id.aao));
        this.optimizeButton.setOnClickListener(this);
        return localView;
    }

    @Override
    public void onClick(View paramView) {
        // The id check keeps clicks from any other view from starting work, and the resize and
        // decode run on their own thread so the click handler returns at once.
        if (paramView.getId() == R.id.aao)
            new PriorityThread(new Runnable() {
                public void run() {
                    GifResizer.resizeGif("/sdcard/timg.gif", new GifResizer.ResizeCallback() {
                        public void onError(String paramAnonymousString) {
                            FileLogger.info("onOptimizeError");
                        }

                        public void onStart() {
                            FileLogger.info("onOptimizeStart");
                        }

                        public void onSuccess(String paramAnonymousString) {
                            FileLogger.info("onOptimizeFinish,resultPath:" + paramAnonymousString);
                            try {
                                GifDecoder local1 = new GifDecoder(new GifInput.FilePathSource(paramAnonymousString));
                                // The bitmap takes its width and height from the decoder, so
                                // renderFrame draws into a target that matches the GIF's size.
                                final Bitmap localBitmap = Bitmap.createBitmap(local1.getWidth(), local1.getHeight(), Bitmap.Config.ARGB_8888);
                                local1.renderFrame(localBitmap);
                                // The bitmap is built off the UI thread, and setImageBitmap is
                                // posted to the main thread because Android views may only be
                                // changed there.
                                ThreadDispatcher.postToMain(new Runnable() {
                                    public void run() {
                                        GifDecoderFragment.this.gifView.setImageBitmap(localBitmap);
                                    }
                                });

                            } catch (IOException localIOException) {
                                // A decode failure is only printed, so the ImageView keeps
                                // whatever it showed before.
                                localIOException.printStackTrace();
                            }
                        }
                    }, 1, 64);
                }
            })
                    .start();
    }
}
