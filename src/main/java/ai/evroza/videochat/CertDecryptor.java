package ai.evroza.videochat;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

/**
 * Stand-in for the decoder of the app's encrypted assets: it decodes nothing and always fails,
 * so callers take their plain-asset path.
 */
public final class CertDecryptor {

    private CertDecryptor() {
    }

    public static void decrypt(InputStream in, int length, OutputStream out, PublicKey key)
            throws GeneralSecurityException {
        throw new GeneralSecurityException("encrypted assets are not supported");
    }
}
