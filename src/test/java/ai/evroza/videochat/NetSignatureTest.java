package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.LoginEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/** The n/c query signature (net-protocol.md 2) as the server checks it on a signed ConfigApi call. */
@RunWith(RobolectricTestRunner.class)
public class NetSignatureTest {
    ReplacementServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, 0).start();
        AppContext.init(RuntimeEnvironment.getApplication());
        base = "http://127.0.0.1:" + server.httpPort() + "/";
        HostConfig.apiHost = base;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static class Body extends ResponseCallback {
        JSONObject json;

        @Override
        public void onSuccess(int code, HttpResponse response) {
            try {
                json = new JSONObject(ResponseDecoder.readLines(response.stream));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An account with its server key, unmasked the way AccountApi.parseIkey does. */
    LoginEntry account(String phone) throws Exception {
        LoginEntry entry = LoginEntry.createRegistration(phone, "CN", "test");
        String path = "uc/acc/" + entry.hid + "/";
        HttpClient.getInstance().post(base + path + "vreg?sv=1", "phoneaddr=" + entry.phoneNumber + "&rid=" + entry.rid, new Body(), 36, 3, 1);
        String code = server.smsCode(entry.phoneNumber);
        Body verified = new Body();
        HttpClient.getInstance().post(base + path + "verifysmscode?", "rid=" + entry.rid + "&v=" + code, verified, 36, 3, 1);
        JSONObject info = verified.json.getJSONObject("response").getJSONObject("info");
        byte[] ikey = HexCodec.hexToBytes(info.getString("ikey"));
        byte[] mask = Md5Util.sha1StringBytes(code + entry.pid);
        entry.serverKey = new byte[ikey.length];
        for (int i = 0; i < ikey.length; i++) {
            entry.serverKey[i] = (byte) (ikey[i] ^ mask[i]);
        }
        entry.authTs = info.getLong("vuid");
        entry.setStatus(200, System.currentTimeMillis());
        return entry;
    }

    @Test
    public void signedCallPassesWithIssuedKeyAndFailsWithAnother() throws Exception {
        LoginEntry entry = account("13800000085");
        ServerConfig push = ConfigApi.fetchServerConfig(entry, true, null, null);
        assertEquals("127.0.0.1:" + server.pushPort(), push.pushAddr);

        entry.serverKey[3] ^= 0x40;
        try {
            ConfigApi.fetchServerConfig(entry, false, null, null);
            fail();
        } catch (ApiException e) {
            assertEquals(403, e.responseCode);
        }
    }

    @Test
    public void timeZoneOfAUserIsAnOffsetItsReadersCanUse() throws Exception {
        LoginEntry entry = account("13800000087");
        LoginEntry other = account("13800000088");
        JSONObject zones = new JSONObject(ConfigApi.fetchTimeZone(entry, other.hid));
        String zone = zones.getString(other.hid);
        assertEquals("GMT+00:00", java.util.TimeZone.getTimeZone("GMT" + zone).getID());
    }

    @Test
    public void signatureNamesTheCallerAndOneInstant() throws Exception {
        LoginEntry entry = account("13800000086");
        long time = entry.getServerTime();
        String n = UrlBuilder.codec.encodeXor(time, entry.serverKey);
        String hid = entry.hid;
        Body ok = new Body();
        HttpClient.getInstance().request(base + "uc/conf/" + hid + "/scex?n=" + n + "&c=" + UrlBuilder.codec.encodeXorPair(time, entry.pid, entry.serverKey), ok, 0L, -1L, 32, 1, 1);
        assertEquals(200, ok.json.getJSONObject("responseHeader").getInt("status"));

        Body otherTime = new Body();
        HttpClient.getInstance().request(base + "uc/conf/" + hid + "/scex?n=" + n + "&c=" + UrlBuilder.codec.encodeXorPair(time + 1, entry.pid, entry.serverKey), otherTime, 0L, -1L, 32, 1, 1);
        assertEquals(403, otherTime.json.getJSONObject("responseHeader").getInt("status"));

        Body otherPid = new Body();
        HttpClient.getInstance().request(base + "uc/conf/" + hid + "/scex?n=" + n + "&c=" + UrlBuilder.codec.encodeXorPair(time, entry.pid + 1, entry.serverKey), otherPid, 0L, -1L, 32, 1, 1);
        assertEquals(403, otherPid.json.getJSONObject("responseHeader").getInt("status"));
    }
}
