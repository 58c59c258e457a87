// Stand-in for Google Places' PlaceDetectionClient (current-place detection needs Play services; none here).
package com.google.android.gms.location.places;


public class PlaceDetectionClient {
}
