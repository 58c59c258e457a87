package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalveno.library.entry.LoginEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/** Sign-up by SMS code and the signed session, through the app's API classes and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NetSessionTest {
    ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, 0).start();
        AppContext.init(RuntimeEnvironment.getApplication());
        NetworkChecker.init(RuntimeEnvironment.getApplication());
        String base = "http://127.0.0.1:" + server.httpPort() + "/";
        HostConfig.apiHost = HostConfig.pushHost = HostConfig.yeeHost = HostConfig.imHost = HostConfig.cdnHost = base;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As AuthBaseFragment and RegisterVerifyCodeFragment do: vreg, then the code the user got. */
    LoginEntry signUp(String phone) {
        VerifyResult sent = AccountApi.verifyRegistration(phone, "CN", "");
        assertEquals("SMSSENT", sent.state);
        LoginEntry entry = (LoginEntry) sent.data;
        VerifyResult done = AccountApi.verifySmsCode(entry, server.smsCode(entry.phoneNumber));
        assertEquals("SUCCESS", done.state);
        return entry;
    }

    @Test
    public void signUpBySmsCodeGivesServerKey() {
        LoginEntry entry = signUp("13800000081");
        assertEquals("+8613800000081", entry.phoneNumber);
        assertNotNull(entry.serverKey);
        assertTrue(entry.authTs > 0);
        assertTrue(entry.reserved3);
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        VerifyResult sent = AccountApi.verifyRegistration("13800000082", "CN", "");
        LoginEntry entry = (LoginEntry) sent.data;
        try {
            AccountApi.verifySmsCode(entry, "x" + server.smsCode(entry.phoneNumber));
            fail();
        } catch (Exception e) {
            assertEquals(601, ((ApiException) e).responseCode);
            assertEquals(-8, ((ApiException) e).statusNo);
        }
        assertEquals(null, entry.serverKey);
    }

    @Test
    public void loginThenSignedCallsPassOnlyWithTheIssuedKey() throws Exception {
        LoginEntry entry = signUp("13800000083");
        assertTrue(UserApi.login(entry));
        assertTrue(entry.getServerTime() > 0);

        com.dalveno.library.configurations.ServerConfig push = ConfigApi.fetchServerConfig(entry, true, null, null);
        assertEquals("127.0.0.1:" + server.pushPort(), push.pushAddr);

        entry.serverKey[0] ^= 1;
        try {
            ConfigApi.fetchServerConfig(entry, false, null, null);
            fail();
        } catch (ApiException e) {
            assertEquals(403, e.responseCode);
        }
    }

    @Test
    public void replacedRidEndsTheOldSession() {
        LoginEntry first = signUp("13800000084");
        LoginEntry second = signUp("13800000084");
        assertTrue(UserApi.login(second));
        assertFalse(UserApi.login(first));
        assertTrue(first.needsReauth());
    }
}
