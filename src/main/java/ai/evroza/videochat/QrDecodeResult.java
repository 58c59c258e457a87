package ai.evroza.videochat;

/**
 * The text of a QR code found in a picture.
 */
public class QrDecodeResult {

    public final String text;

    public QrDecodeResult(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
