package ai.evroza.videochat;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL surface whose renderer also hears when the surface goes away (to free its GL objects) and
 * may skip a frame (onDrawFrame returns false when nothing was drawn).
 */
public class GLRenderView extends GLSurfaceView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        boolean onDrawFrame(GL10 gl);

        void onSurfaceDestroyed();
    }

    private Renderer renderer;

    public GLRenderView(Context context) {
        super(context);
    }

    public GLRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(final Renderer renderer) {
        this.renderer = renderer;
        super.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        final Renderer r = renderer;
        if (r != null) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    r.onSurfaceDestroyed();
                }
            });
        }
        super.surfaceDestroyed(holder);
    }
}
