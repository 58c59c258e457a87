// Stand-in for Play services' BitmapDescriptorFactory (maps are not rendered here): names a marker
// icon by its drawable resource.
package ai.evroza.videochat;

public final class MarkerIconFactory {

    private MarkerIconFactory() {
    }

    public static Integer fromResource(int resId) {
        return resId;
    }
}
