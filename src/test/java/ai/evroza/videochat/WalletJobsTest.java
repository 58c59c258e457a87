package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dalveno.library.entry.GasHistoryEntry;
import com.dalveno.library.entry.GasHistoryListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

/** Jobs 11 and 12 (wallet, red packets), started from the launcher as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    static final String PIN = "135790";
    static JobRun run;

    @BeforeClass
    public static void startServer() throws Exception {
        run = JobRun.start();
    }

    @AfterClass
    public static void stopServer() {
        run.stop();
    }

    @Before
    public void setUp() {
        run.point();
    }

    /** Types the PIN on the wallet's number keyboard (into WalletPasswordView's field). */
    static void enterPin(Activity page) throws InterruptedException {
        ((android.widget.TextView) page.findViewById(R.id.acl)).setText(PIN);
        JobRun.idle(10);
    }

    @Test
    public void assetTabOpensTheWalletAndSetsAPinBySmsCode() throws Exception {
        LoginEntry a = run.signUp("13800000191");
        run.server.deposit(a.pid, "ETH", "250000000");
        Activity main = run.launchLoggedIn(a);
        JobRun.idle(20);
        JobRun.show(main);
        JobRun.tap(main, "Assets");
        JobRun.idle(20);
        JobRun.show(main);
        JobRun.tap(main, "Wallet");
        Activity guide = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(guide, "Open wallet");
        Activity home = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(20);
        String shown = JobRun.show(home);
        assertTrue(shown, shown.contains("YcWalletAssetsFragment") && shown.contains("[ETH] [2.50000000]"));
        home.finish();
        guide.finish();

        // Receive: the wallet has no PIN yet, so the PIN guide comes first
        JobRun.tap(main, "Receive");
        Activity receive = run.startNext(DalvenoContainerActivity.class);
        shown = JobRun.show(receive);
        assertTrue(shown, shown.contains("WalletDepositFragment") && shown.contains("0x"));
        receive.finish();

        JobRun.tap(main, "Send");
        Activity pinGuide = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(pinGuide, "Set PIN");
        Activity code = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.TextView) code.findViewById(R.id.awl)).setText(run.server.smsCode(a.phoneNumber));
        JobRun.idle(10);
        Activity pin = run.startNext(DalvenoContainerActivity.class);
        enterPin(pin);
        JobRun.show(pin);
        enterPin(pin);
        JobRun.idle(20);
        JobRun.show(pin);
        JobRun.offMain(() -> assertEquals("PASSWORD", YeeWalletApi.initYeeWalletAuth(a, "PASSWORD", true).authType));
    }
}
