/*
 * Static helpers that cast an untyped object to a platform MediaDescription or its Builder to read
 * or set the media Uri, extending the API 21 helpers.
 */
package ai.evroza.videochat;

import android.media.MediaDescription;
import android.net.Uri;

public class MediaDescriptionCompatApi23 extends MediaDescriptionCompatApi21 {
    public static Uri getMediaUri(final Object descriptionObj) {
        return ((MediaDescription) descriptionObj).getMediaUri();
    }

    public static class Builder extends MediaDescriptionCompatApi21.Builder {
        public static void setMediaUri(Object builderObj, final Uri mediaUri) {
            ((MediaDescription.Builder) builderObj).setMediaUri(mediaUri);
        }
    }
}
