/*
 * Writes an object that must be a MediaMetadata into a Parcel; any other type makes the cast throw
 * ClassCastException.
 */
package ai.evroza.videochat;

import android.media.MediaMetadata;
import android.os.Parcel;

public class MediaMetadataParcels {

    public static void writeMediaMetadata(Object mediaMetadata, Parcel parcel, int flags) {
        MediaMetadata sessionInfo = (MediaMetadata) mediaMetadata;

        sessionInfo.writeToParcel(parcel, flags);
    }
}
