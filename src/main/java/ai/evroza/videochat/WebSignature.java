package ai.evroza.videochat;

/** The UI binding's signature (hex text) decoded to bytes; the last one parsed is kept. */
public class WebSignature {
    static volatile byte[] current;

    public static byte[] parse(String signature) {
        if (signature == null) {
            return null;
        }
        String hex = signature.trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length signature");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        current = bytes;
        return bytes;
    }
}
