// Stand-in for Play services' ApiException/ResolvableApiException: a failure with a status code.
package ai.evroza.videochat;

public class ResolvableException extends Exception {
    private final int statusCode;

    public ResolvableException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
