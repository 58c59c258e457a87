package ai.evroza.videochat;

/**
 * How a video picture fills its render view.
 */
public class VideoRenderView {

    public enum ScaleType {
        /** Fill the view, cropping the picture's overflow. */
        CENTER_CROP,
        /** Show the whole picture inside the view. */
        CENTER_INSIDE
    }
}
