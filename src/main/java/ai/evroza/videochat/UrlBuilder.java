package ai.evroza.videochat;

/**
 * Joins a host base with a path and signs requests: n = encodeXor(serverTime, serverKey),
 * c = encodeXorPair(serverTime, pid, serverKey), both lowercase hex (see notes/net-protocol.md).
 */
public class UrlBuilder {
    public static final UrlCodec codec = new UrlCodec();

    public static String joinUrl(String base, String path) {
        if (base == null || base.isEmpty()) return path;
        if (path == null || path.isEmpty()) return base;
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = path.startsWith("/");
        if (slashEnd && slashStart) return base + path.substring(1);
        if (!slashEnd && !slashStart) return base + "/" + path;
        return base + path;
    }

    public static class UrlCodec {
        static final char[] DIGITS = "0123456789abcdef".toCharArray();

        public static String encodeXor(long time, byte[] key) {
            byte[] buf = new byte[8];
            putLong(buf, 0, time);
            return xorHex(buf, key, 0);
        }

        public static String encodeXorPair(long time, long pid, byte[] key) {
            byte[] buf = new byte[16];
            putLong(buf, 0, time);
            putLong(buf, 8, pid);
            return xorHex(buf, key, 8);
        }

        static void putLong(byte[] buf, int off, long v) {
            for (int i = 7; i >= 0; i--) {
                buf[off + i] = (byte) v;
                v >>>= 8;
            }
        }

        static String xorHex(byte[] buf, byte[] key, int keyStart) {
            char[] out = new char[buf.length * 2];
            for (int i = 0; i < buf.length; i++) {
                int b = buf[i];
                if (key != null && key.length > 0) {
                    b ^= key[(keyStart + i) % key.length];
                }
                out[i * 2] = DIGITS[(b >> 4) & 15];
                out[i * 2 + 1] = DIGITS[b & 15];
            }
            return new String(out);
        }
    }
}
