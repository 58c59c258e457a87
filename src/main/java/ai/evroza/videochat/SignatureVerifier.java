package ai.evroza.videochat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;

/**
 * Opens the sealed device and audio configuration assets. The sealed assets are not part of this
 * build, so opening always fails and the loaders keep their built-in defaults.
 */
public class SignatureVerifier {

    public static void decrypt(InputStream in, int length, ByteArrayOutputStream out, PublicKey key) throws IOException {
        throw new IOException("sealed configuration assets are not supported");
    }
}
