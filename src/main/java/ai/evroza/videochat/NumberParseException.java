package ai.evroza.videochat;

/**
 * Thrown by PhoneNumberParser when a number can't be parsed; wraps libphonenumber's exception.
 */
public class NumberParseException extends Exception {

    public NumberParseException(String message) {
        super(message);
    }

    public NumberParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
