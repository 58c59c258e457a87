package ai.evroza.videochat;

/**
 * ImageUtils under the name some callers use.
 */
public class BitmapUtil extends ImageUtils {
}
