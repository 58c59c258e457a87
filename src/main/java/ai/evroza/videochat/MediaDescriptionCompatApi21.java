/*
 * Wraps android.media.MediaDescription and its Builder behind static methods that take and return
 * plain Object, so callers can hold these platform objects untyped. Reads go through the getters,
 * serialization through writeToParcel and fromParcel, and creation through the nested Builder
 * helpers. Every method casts its argument, so passing anything other than the expected platform
 * type throws ClassCastException.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

public class MediaDescriptionCompatApi21 {

    /**
     * Each getter casts once and returns the platform value directly, with no copying or
     * defaulting added by this class.
     */
    public static String getMediaId(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getMediaId();
    }

    public static CharSequence getTitle(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getTitle();
    }

    public static CharSequence getSubtitle(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getSubtitle();
    }

    public static CharSequence getDescription(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getDescription();
    }

    public static Bitmap getIconBitmap(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getIconBitmap();
    }

    public static Uri getIconUri(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getIconUri();
    }

    public static Bundle getExtras(Object mediaDescription) {
        return ((MediaDescription) mediaDescription).getExtras();
    }

    /**
     * Flags go unchanged to MediaDescription.writeToParcel, so the output is in the layout
     * fromParcel reads back.
     */
    public static void writeToParcel(Object mediaDescription, Parcel dest, int flags) {
        ((MediaDescription) mediaDescription).writeToParcel(dest, flags);
    }

    /**
     * Reads one description from the parcel's current position, in the layout written by
     * writeToParcel(Object, Parcel, int).
     */
    public static Object fromParcel(Parcel in) {
        // The platform CREATOR does the reading; the result is returned as Object to match the
        // rest of this API.
        return MediaDescription.CREATOR.createFromParcel(in);
    }

    /**
     * Same pattern over MediaDescription.Builder: newInstance() creates one, the setters mutate it,
     * and build(Object) builds it.
     */
    public static class Builder {

        /**
         * Returns a fresh builder with nothing set; it is meant to pass through the setters below
         * and then build(Object), each of which casts it back.
         */
        public static Object newInstance() {
            return new MediaDescription.Builder();
        }

        public static void setMediaId(Object mediaDescriptionBuilder, String mediaId) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setMediaId(mediaId);
        }

        public static void setTitle(Object mediaDescriptionBuilder, CharSequence title) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setTitle(title);
        }

        public static void setSubtitle(Object mediaDescriptionBuilder, CharSequence subtitle) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setSubtitle(subtitle);
        }

        public static void setDescription(Object mediaDescriptionBuilder, CharSequence description) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setDescription(description);
        }

        public static void setIconBitmap(Object mediaDescriptionBuilder, Bitmap icon) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setIconBitmap(icon);
        }

        public static void setIconUri(Object mediaDescriptionBuilder, Uri iconUri) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setIconUri(iconUri);
        }

        public static void setExtras(Object mediaDescriptionBuilder, Bundle extras) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setExtras(extras);
        }

        /**
         * The result is built from the values set on this builder through the setters.
         */
        public static Object build(Object mediaDescriptionBuilder) {
            return ((MediaDescription.Builder)mediaDescriptionBuilder).build();
        }
    }
}
