/*
 * Rejects GIFs whose size is above 5000000 and type 2 items whose size is above 500000000.
 */
package ai.evroza.videochat;

public class MediaLimits {
    public static boolean isAcceptable(MediaItem item) {
        if ("image/gif".equals(item.mimeType) && item.size > 5000000) return false;
        return !(2 == item.type && item.size > 500000000);
    }
}
