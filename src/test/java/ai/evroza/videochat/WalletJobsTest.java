package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalveno.library.entry.GasHistoryEntry;
import com.dalveno.library.entry.GasHistoryListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;

import server.ReplacementServer;

/** Jobs 11 (wallet): open it and set the PIN, send coins to a contact; through the app's wallet API as its screens call it. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    static final String PIN = "135790";
    ReplacementServer server;
    LoginEntry a;
    LoginEntry b;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, 0).start();
        AppContext.init(RuntimeEnvironment.getApplication());
        NetworkChecker.init(RuntimeEnvironment.getApplication());
        String base = "http://127.0.0.1:" + server.httpPort() + "/";
        ServerConfig2.apiHost = ServerConfig2.pushHost = ServerConfig2.yeeHost = ServerConfig2.imHost = ServerConfig2.cdnHost = base;
        a = signUpAndLogin("13800000091");
        b = signUpAndLogin("13800000092");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    LoginEntry signUpAndLogin(String phone) {
        LoginEntry entry = (LoginEntry) AccountApi.verifyRegistration(phone, "CN", "").data;
        assertEquals("SUCCESS", AccountApi.verifySmsCode(entry, server.smsCode(entry.phoneNumber)).state);
        assertTrue(UserApi.login(entry));
        return entry;
    }

    /** TransactionUiHelper.unlockWallet, then PasswordVerifyCodeFragment (send + check the SMS code) and WalletPasswordView (set the PIN). */
    void openWalletWithPin(LoginEntry u) {
        assertTrue(YeeWalletApi.openWallet(u, u.hid, true));
        String token = YeeWalletApi.requestSmsVerifyCode(u, u.phoneNumber, "0", 0, 0);
        assertNotNull(token);
        String code = server.smsCode(u.phoneNumber);
        assertTrue(YeeWalletApi.verifySmsCode(u, u.phoneNumber, code, token));
        assertTrue(YeeWalletApi.setPassword(u, "PASSWORD", PIN, u.phoneNumber, code));
    }

    /** The balance as the wallet home (YeeWalletManager.loadWalletCoins) fetches it. */
    BigInteger balance(LoginEntry u, String symbol) {
        for (WalletCoinEntry coin : YeeWalletApi.fetchCoinAssets(u, "USD").coins) {
            if (symbol.equals(coin.symbol)) {
                return coin.amount;
            }
        }
        throw new AssertionError("no " + symbol);
    }

    @Test
    public void openWalletAndSetPinBySmsCode() {
        YeeWalletAuthEntry before = YeeWalletApi.initYeeWalletAuth(a, "PASSWORD", false);
        assertFalse(before.authorized);
        assertFalse("PASSWORD".equals(before.authType));

        openWalletWithPin(a);

        // as YeeWalletManager.doInitAuth reads it: a token, the wallet open, PIN mode
        YeeWalletAuthEntry after = YeeWalletApi.initYeeWalletAuth(a, "PASSWORD", true);
        assertFalse(after.token.isEmpty());
        assertTrue(after.authorized);
        assertTrue(after.enabled);
        assertEquals("PASSWORD", after.authType);
        // WalletPasswordDialog checks the PIN before a payment
        assertTrue(YeeWalletApi.verifyPassword(a, PIN).enabled);
        assertFalse(YeeWalletApi.verifyPassword(a, "246801").enabled);
    }

    @Test
    public void transferMovesTheBalanceAndShowsInHistory() {
        openWalletWithPin(a);
        server.deposit(a.pid, "YEE", "100");
        assertEquals(BigInteger.valueOf(100), balance(a, "YEE"));
        assertEquals("100", YeeWalletApi.getRateBalance(a, "YEE").balance);

        // TransferViaContactFragment › YeeWalletManager.transfer(le, symbol, amount, memo, pin, peer, requestId)
        YeeWalletApi.TransferMessage sent = YeeWalletApi.sendTransferMessage(a, "YEE", "30", "lunch", PIN, b.hid, "n-1");
        assertNotNull(sent);

        assertEquals(BigInteger.valueOf(70), balance(a, "YEE"));
        assertEquals(BigInteger.valueOf(30), balance(b, "YEE"));
        GasHistoryEntry out = YeeWalletApi.fetchTransactions(a, 20, 0, "YEE").history.get(0);
        assertEquals("out", out.action);
        assertEquals("-30", out.amount);
        GasHistoryListEntry theirs = YeeWalletApi.fetchTransactions(b, 20, 0, "YEE");
        assertEquals("in", theirs.history.get(0).action);
        assertEquals("30", theirs.history.get(0).amount);
    }

    @Test
    public void transferAboveTheBalanceIsRefused() {
        openWalletWithPin(a);
        server.deposit(a.pid, "YEE", "10");
        try {
            YeeWalletApi.sendTransferMessage(a, "YEE", "11", "", PIN, b.hid, "n-2");
            fail();
        } catch (ApiException e) {
            assertEquals(630, e.responseCode);
        }
        assertEquals(BigInteger.TEN, balance(a, "YEE"));
        assertEquals(BigInteger.ZERO, balance(b, "YEE"));
        GasHistoryListEntry theirs = YeeWalletApi.fetchTransactions(b, 20, 0, "YEE");
        assertTrue(theirs.history == null || theirs.history.isEmpty());
    }
}
