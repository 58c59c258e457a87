// Stand-in for Play services' GooglePlayServicesRepairableException.
package ai.evroza.videochat;

public class PlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public PlayServicesRepairableException(int connectionStatusCode) {
        super("Google Play services needs repair: " + connectionStatusCode);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
