package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** How the HTTP layer hands the server's answers to callbacks (net-protocol.md 1). */
@RunWith(RobolectricTestRunner.class)
public class HttpEnvelopeTest {
    ReplacementServer server;
    String base;

    static class Outcome extends ResponseCallback {
        int success = Integer.MIN_VALUE;
        int failure = Integer.MIN_VALUE;
        JsonResponse json;

        @Override
        public void onSuccess(int code, HttpResponse response) {
            success = code;
            json = JsonResponse.parse(ResponseDecoder.readLines(response.stream));
        }

        @Override
        public void onFail(int code, HttpResponse response) {
            failure = code;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, 0).start();
        base = "http://127.0.0.1:" + server.httpPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void apiErrorComesAsEnvelopeStatusOverHttp200() {
        Outcome o = new Outcome();
        String hid = PhoneNumberHelper.pidToHid(8613800000078L);
        HttpClient.getInstance().post(UrlBuilder.joinUrl(base, "/uc/acc/" + hid + "/verifysmscode?"), "rid=1&v=000000", o, 36, 3, 1);
        assertEquals(0, o.success);
        assertEquals(601, o.json.header.code);
    }

    @Test
    public void httpStatusAndRefusedConnectionAreTransportFailures() throws Exception {
        Outcome missing = new Outcome();
        HttpClient.getInstance().request(base + "pfm/file/nosuchfile", missing, 0L, -1L, 32, 1, 1);
        assertEquals(404, missing.failure);

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Outcome refused = new Outcome();
        HttpClient.getInstance().post("http://127.0.0.1:" + closedPort + "/uc/a3/x/simple", "rid=1", refused, 36, 1, 1);
        assertEquals(-4, refused.failure);
    }

    @Test
    public void dataCentreProbeNamesThisServer() throws Exception {
        org.json.JSONObject idc = ConfigApi.findIdc(86, "", base, "CN", false, null, false, null);
        assertEquals("http://127.0.0.1:" + server.httpPort(), idc.getString("uc_ssl"));
        assertEquals(idc.getString("uc_ssl"), idc.getString("wallet_ssl"));
    }
}
