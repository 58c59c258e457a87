// Replacement server standing in for the app's backend: push wire codec (dictionary xor, frames).
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Mirrors the client's SpellDictionary, XorInputStream/XorOutputStream and the push frame layout
 * (length, version/flags, seq, ack, extra, payload, magic 9999). Key: buf[i] ^= key[pos % keyLen].
 */
public final class PushCodec {
    static final int C2S_LEN = 16363;
    static final int S2C_LEN = 16141;
    static final int MAGIC = 9999;

    private static byte[] dict;
    static byte[] c2sKey;
    static byte[] s2cKey;
    private static int c2sOffset;
    private static int s2cOffset;

    private PushCodec() {
    }

    /** Same rule as SpellDictionary.setDictionary; false when shorter than 32767 bytes. */
    public static synchronized boolean setDictionary(byte[] d) {
        if (d == null || d.length < 32767) {
            return false;
        }
        byte[] h = Store.sha1(java.util.Arrays.copyOfRange(d, 9527, 9527 + 14886));
        long off = ((long) (h[16] & 255) << 24) | ((h[17] & 255) << 16) | ((h[18] & 255) << 8) | (h[19] & 255);
        c2sOffset = (int) (off % 16381);
        s2cOffset = (int) (off % 10247);
        dict = d;
        c2sKey = java.util.Arrays.copyOfRange(d, c2sOffset, c2sOffset + C2S_LEN);
        s2cKey = java.util.Arrays.copyOfRange(d, s2cOffset, s2cOffset + S2C_LEN);
        return true;
    }

    static synchronized boolean ready() {
        return dict != null;
    }

    /** Looks for the dictionary: -Dserver.dictionary=file, the app's asset files, the class path. */
    static synchronized void loadDefault() {
        if (dict != null) {
            return;
        }
        String prop = System.getProperty("server.dictionary");
        String[] files = {prop, "src/main/assets/spellchecker.dat", "../main/src/main/assets/spellchecker.dat"};
        for (String f : files) {
            try {
                if (f != null) {
                    Path p = Paths.get(f);
                    if (Files.isRegularFile(p) && setDictionary(Files.readAllBytes(p))) {
                        return;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        for (String res : new String[] {"/assets/spellchecker.dat", "/spellchecker.dat"}) {
            try (InputStream in = PushCodec.class.getResourceAsStream(res)) {
                if (in != null && setDictionary(ReplacementServer.readAll(in))) {
                    return;
                }
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] normalize(byte[] ip) {
        if (ip.length == 16 && ip[0] == 0 && ip[1] == 100 && ip[2] == -1 && ip[3] == -101) {
            boolean small = true;
            for (int k = 4; k < 12; k++) {
                small &= ip[k] == 0;
            }
            if (small) {
                return java.util.Arrays.copyOfRange(ip, 12, 16);
            }
        }
        return ip;
    }

    private static int hashTail(String s) {
        byte[] h = Store.sha1(s);
        return ((h[18] & 0xFF) << 8) | (h[19] & 0xFF);
    }

    /** SpellDictionary.encodePort: the 16-bit xor for the first length of a direction. */
    static int delta(InetAddress server, int port, boolean fromClient) {
        String hex = Store.hex(normalize(server.getAddress()));
        int off = hashTail(hex + port + (fromClient ? 1 : 2));
        byte[] k = fromClient ? c2sKey : s2cKey;
        off %= fromClient ? C2S_LEN : S2C_LEN;
        return ((k[off] & 0xFF) << 8) | (k[off + 1] & 0xFF);
    }

    /** SpellDictionary.computeIndex: the key position where a direction's xor stream starts. */
    static int startIndex(int len, InetAddress server, int port, boolean fromClient) {
        String hex = Store.hex(normalize(server.getAddress()));
        return hashTail(hex + port + (fromClient ? 1 : 2) + (len & 0xFFFF)) % (fromClient ? C2S_LEN : S2C_LEN);
    }

    /** One direction of the xor stream. */
    static final class Xor {
        final byte[] key;
        long pos;

        Xor(byte[] key) {
            this.key = key;
        }

        void apply(byte[] b, int off, int len) {
            for (int k = 0; k < len; k++) {
                b[off + k] ^= key[(int) (pos++ % key.length)];
            }
        }
    }

    /** A decoded frame. pulse frames carry only pulseValue. */
    static final class Frame {
        boolean pulse;
        int pulseValue;
        int flags;
        int seq = -1;
        int ack = -1;
        byte[] extra;
        byte[] payload;

        boolean hasSeq() {
            return (flags & 0x02) != 0;
        }
    }

    /** Reads len-2 more bytes of the frame whose length is known, xor-decoding them. */
    static byte[] readBody(InputStream in, int len, Xor x) throws IOException {
        byte[] b = new byte[Math.max(0, len - 2)];
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new IOException("end of stream");
            }
            off += n;
        }
        x.apply(b, 0, b.length);
        return b;
    }

    /** Parses what follows the 2-byte length (the layout written by the client's packet class). */
    static Frame parse(int len, byte[] rest) throws IOException {
        Frame f = new Frame();
        if (len == 3 || len == 0) {
            f.pulse = true;
            f.pulseValue = rest.length > 0 ? rest[0] & 0xFF : 0;
            return f;
        }
        if (len < 6) {
            throw new IOException("bad packet length " + len);
        }
        int p = 0;
        int vf = u16(rest, p);
        p += 2;
        if ((vf >> 12) != 1) {
            throw new IOException("bad version " + (vf >> 12));
        }
        f.flags = vf & 0x0FFF;
        if ((f.flags & 0x02) != 0) {
            f.seq = u16(rest, p);
            p += 2;
        }
        if ((f.flags & 0x04) != 0) {
            f.ack = u16(rest, p);
            p += 2;
        }
        int end = rest.length - 2;
        if (u16(rest, end) != MAGIC) {
            throw new IOException("bad magic");
        }
        if ((f.flags & 0x10) != 0) {
            throw new IOException("encrypted frame on a plain session");
        }
        if ((f.flags & 0x20) != 0) {
            byte[] block = new byte[end - p];
            System.arraycopy(rest, p, block, 0, block.length);
            block = ReplacementServer.readAll(new InflaterInputStream(new ByteArrayInputStream(block), new Inflater(true)));
            int inner = u16(block, 0);
            int plen = u16(block, 2);
            f.payload = java.util.Arrays.copyOfRange(block, 4, 4 + plen);
            if (inner - 4 - plen > 2) {
                int elen = u16(block, 4 + plen);
                f.extra = java.util.Arrays.copyOfRange(block, 6 + plen, 6 + plen + elen);
            }
            return f;
        }
        if ((f.flags & 0x08) != 0) {
            int elen = u16(rest, p);
            p += 2;
            f.extra = java.util.Arrays.copyOfRange(rest, p, p + elen);
            p += elen;
        }
        f.payload = java.util.Arrays.copyOfRange(rest, p, end);
        return f;
    }

    /** Builds a whole plain frame (incl. its length and magic). seq/ack < 0 leave the field out. */
    static byte[] build(int seq, int ack, byte[] payload, byte[] extra) {
        int flags = 0;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (seq >= 0) {
            flags |= 0x02;
        }
        if (ack >= 0) {
            flags |= 0x04;
        }
        if (extra != null && payload != null) {
            flags |= 0x08;
        }
        int len = 6 + (seq >= 0 ? 2 : 0) + (ack >= 0 ? 2 : 0) + (payload == null ? 0 : payload.length)
                + ((flags & 0x08) != 0 ? 2 + extra.length : 0);
        w16(b, len);
        w16(b, (1 << 12) | flags);
        if (seq >= 0) {
            w16(b, seq);
        }
        if (ack >= 0) {
            w16(b, ack);
        }
        if ((flags & 0x08) != 0) {
            w16(b, extra.length);
            b.write(extra, 0, extra.length);
        }
        if (payload != null) {
            b.write(payload, 0, payload.length);
        }
        w16(b, MAGIC);
        return b.toByteArray();
    }

    static byte[] pulse(int value) {
        return new byte[] {0, 3, (byte) value};
    }

    static int u16(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    static void w16(OutputStream o, int v) {
        try {
            o.write((v >> 8) & 0xFF);
            o.write(v & 0xFF);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
