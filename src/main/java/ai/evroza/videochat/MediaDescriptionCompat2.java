package ai.evroza.videochat;

import android.media.MediaDescription;
import android.net.Uri;

/**
 * Casts the opaque objects to the framework MediaDescription types. Any other type throws
 * ClassCastException.
 */
public class MediaDescriptionCompat2 extends MediaDescriptionCompatApi21 {
    public static Uri getMediaUri2(final Object descriptionObj) {
        return ((MediaDescription) descriptionObj).getMediaUri();
    }

    public static class MediaDescriptionBuilderCompat extends MediaDescriptionCompatApi21.Builder {
        public static void setMediaUri2(Object builderObj, final Uri mediaUri) {
            ((MediaDescription.Builder) builderObj).setMediaUri(mediaUri);
        }
    }
}
