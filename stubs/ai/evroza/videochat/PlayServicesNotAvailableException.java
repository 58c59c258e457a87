// Stand-in for Play services' GooglePlayServicesNotAvailableException.
package ai.evroza.videochat;

public class PlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public PlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
