package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/** The push stream as PushConnectionThread writes and reads it: obfuscated first length, dictionary xor, frames. */
@RunWith(RobolectricTestRunner.class)
public class PushFramingTest {
    ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, 0).start();
        AppContext.init(RuntimeEnvironment.getApplication());
        assertTrue(SpellDictionary.load(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static byte[] frame(String json) throws Exception {
        Packet p = Packet.obtainFrame();
        p.setPayload(json.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.write(out, null);
        return out.toByteArray();
    }

    static String text(Packet p) {
        return new String(p.payload, StandardCharsets.UTF_8);
    }

    @Test
    public void twoFramesEachWayKeepTheXorStreamInStep() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.pushPort())) {
            socket.setSoTimeout(10000);
            InetSocketAddress peer = (InetSocketAddress) socket.getRemoteSocketAddress();
            OutputStream raw = socket.getOutputStream();
            XorOutputStream writer = new XorOutputStream(raw, SpellDictionary.getC2SDict());
            String reg = "{\"c\":\"PushReg\",\"f\":\"+8613800000077\",\"m\":{\"rid\":5}}";

            byte[] first = frame(reg);
            int head = SpellDictionary.encodePort((short) first.length, peer, true);
            raw.write(0x80 | ((head & 0xFF00) >> 8));
            raw.write(head & 0xFF);
            writer.setStartPosition(SpellDictionary.computeIndex((short) first.length, peer, true));
            writer.write(first, 2, first.length - 2);
            writer.shiftBaseOffset(2L);
            writer.write(frame(reg));
            writer.flush();

            InputStream in = socket.getInputStream();
            XorInputStream reader = new XorInputStream(in, SpellDictionary.getS2CDict());
            int readLen = (short) ((in.read() << 8) | in.read());
            int len = SpellDictionary.encodePort((short) readLen, peer, false) & ~0x8000;
            reader.setStartPosition(SpellDictionary.computeIndex(len, peer, false));
            byte[] buf = new byte[len];
            buf[0] = (byte) (len >> 8);
            buf[1] = (byte) len;
            new DataInputStream(reader).readFully(buf, 2, len - 2);
            reader.shiftBaseOffset(2L);

            Packet answer1 = Packet.read(new ByteArrayInputStream(buf), null);
            Packet answer2 = Packet.read(reader, null);
            for (Packet answer : new Packet[] {answer1, answer2}) {
                JSONObject res = new JSONObject(text(answer));
                assertEquals("PushRegRes", res.getString("c"));
                assertEquals("+8613800000077", res.getString("t"));
                assertEquals("NEED_LOGIN", res.getJSONObject("m").getString("state"));
                assertEquals(5L, res.getJSONObject("m").getLong("rid"));
            }
        }
    }
}
