package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Static wrappers over android.media.MediaDescription that take Object. A non-MediaDescription
 * argument throws ClassCastException, and the type needs API 21.
 */
public class fv {

    public static String a(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getMediaId();
    }

    public static CharSequence b(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getTitle();
    }

    public static CharSequence c(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getSubtitle();
    }

    public static CharSequence d(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getDescription();
    }

    public static Bitmap e(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getIconBitmap();
    }

    public static Uri f(Object mediaDescription) {
        return ((MediaDescription)mediaDescription).getIconUri();
    }

    public static Bundle g(Object mediaDescription) {
        return ((MediaDescription) mediaDescription).getExtras();
    }

    public static void a(Object mediaDescription, Parcel dest, int flags) {
        ((MediaDescription) mediaDescription).writeToParcel(dest, flags);
    }

    /**
     * Reads one description from the parcel's current position, in the layout written by a(Object,
     * Parcel, int).
     */
    public static Object a(Parcel in) {
        return MediaDescription.CREATOR.createFromParcel(in);
    }

    /**
     * Same pattern over MediaDescription.Builder: a() creates one, the setters mutate it, and
     * a(Object) builds it.
     */
    public static class a {

        public static Object a() {
            return new MediaDescription.Builder();
        }

        public static void a(Object mediaDescriptionBuilder, String mediaId) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setMediaId(mediaId);
        }

        /**
         * Overloads resolve by static type. A String argument picks the media-id setter above, so
         * a title held in a String must be passed as CharSequence. A bare null matches several
         * overloads and will not compile.
         */
        public static void a(Object mediaDescriptionBuilder, CharSequence title) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setTitle(title);
        }

        public static void b(Object mediaDescriptionBuilder, CharSequence subtitle) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setSubtitle(subtitle);
        }

        public static void c(Object mediaDescriptionBuilder, CharSequence description) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setDescription(description);
        }

        public static void a(Object mediaDescriptionBuilder, Bitmap icon) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setIconBitmap(icon);
        }

        public static void a(Object mediaDescriptionBuilder, Uri iconUri) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setIconUri(iconUri);
        }

        public static void a(Object mediaDescriptionBuilder, Bundle extras) {
            ((MediaDescription.Builder)mediaDescriptionBuilder).setExtras(extras);
        }

        public static Object a(Object mediaDescriptionBuilder) {
            return ((MediaDescription.Builder)mediaDescriptionBuilder).build();
        }
    }
}
