// Stand-in for Google Places' PlaceDetectionClient (current-place detection needs Play services; none here).
package ai.evroza.videochat;

public class PlaceDetectionClient {
}
