// Replacement server standing in for the app's backend: push login (PushReg) verification.
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import javax.crypto.Cipher;

/**
 * v1 (PushRegPacket.useLoginBlock=false): ck = hex(SHA1(from+rid) XOR serverKey) + " " + sum,
 * answered "OK" with no hash. v2 (login block, RSA): needs the private key of the app's push
 * certificate (-Dserver.pushKey=PKCS#8 file, PEM or DER, or {@link #privateKey}); answered "PLAIN"
 * (session without AES) with hash = SHA1(state + ts + hex(aesKey) + rid).
 */
public final class PushAuth {
    public static volatile PrivateKey privateKey = loadKey(System.getProperty("server.pushKey"));

    private PushAuth() {
    }

    /** Returns {state, hash-or-null}. */
    static String[] check(Store.Account a, String from, long rid, Map<String, Object> m, byte[] extra) {
        if (a == null || a.serverKey == null) {
            return new String[] {"NEED_LOGIN", null};
        }
        if (a.rid == null || !a.rid.equals(String.valueOf(rid))) {
            return new String[] {"RID_MISMATCH", null};
        }
        if (Json.num(m, "ver", 1) < 2) {
            String ck = Json.str(m, "ck", "");
            int sp = ck.indexOf(' ');
            String hexPart = sp < 0 ? ck : ck.substring(0, sp);
            byte[] h = Store.sha1(from + rid);
            int n = Math.min(h.length, a.serverKey.length);
            byte[] x = new byte[n];
            for (int k = 0; k < n; k++) {
                x[k] = (byte) (h[k] ^ a.serverKey[k]);
            }
            return new String[] {Store.hex(x).equalsIgnoreCase(hexPart) ? "OK" : "FAIL", null};
        }
        PrivateKey key = privateKey;
        if (key == null || extra == null) {
            return new String[] {"FAIL", null};
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.doFinal(extra)));
            long ts = in.readLong();
            String pid = in.readUTF();
            String blockRid = in.readUTF();
            byte[] sum = new byte[in.readUnsignedShort()];
            in.readFully(sum);
            byte[] aes = new byte[in.readUnsignedShort()];
            in.readFully(aes);
            byte[] expect = Store.sha1(Store.hex(a.serverKey) + blockRid + ts);
            if (!pid.equals(from) || !blockRid.equals(String.valueOf(rid)) || !Arrays.equals(sum, expect)) {
                return new String[] {"FAIL", null};
            }
            String state = "PLAIN";
            return new String[] {state, Store.hex(Store.sha1(state + ts + Store.hex(aes) + rid))};
        } catch (Exception e) {
            return new String[] {"FAIL", null};
        }
    }

    static PrivateKey loadKey(String file) {
        if (file == null) {
            return null;
        }
        try {
            byte[] b = Files.readAllBytes(Paths.get(file));
            String text = new String(b, java.nio.charset.StandardCharsets.US_ASCII);
            if (text.contains("-----BEGIN")) {
                b = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
            }
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(b));
        } catch (Exception e) {
            System.err.println("could not read push key " + file + ": " + e);
            return null;
        }
    }
}
