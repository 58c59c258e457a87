package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dalveno.library.entry.LoginEntry;
import com.evbenex.zxing.decode.CaptureActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovery, notifications, reminders and background services (jobs §15, §19, §20). */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {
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

    /** Scrolls the Discover list until a card shows this title, then taps it; the intent the app started. */
    static Intent tapCard(Activity main, RecyclerView cards, String title) throws Exception {
        for (int i = 0; i < cards.getAdapter().getItemCount() && JobRun.findText(cards, title) == null; i++) {
            cards.scrollToPosition(i);
            JobRun.idle(2);
        }
        JobRun.tap(main, title);
        JobRun.idle(5);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void discoverTabShowsCardsThatOpenTheirPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginEntry a = run.signUp("13800002401");
        Activity main = run.launchLoggedIn(a);
        JobRun.tap(main, "Discover");
        RecyclerView cards = main.findViewById(R.id.ay5);
        // the weather banner, the scanner and the entries the server's rules switch on
        assertEquals(5, cards.getAdapter().getItemCount());
        assertNotNull(JobRun.findText(cards, "Weather"));

        Intent scan = tapCard(main, cards, "Scan QR code");
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Intent tbh = tapCard(main, cards, "To be honest");
        assertEquals(WelcomeFragment.class.getName(), tbh.getStringExtra("fragment_name"));
        Intent groups = tapCard(main, cards, "Discover groups");
        assertEquals(GroupDiscoveryFragment2.class.getName(), groups.getStringExtra("fragment_name"));
        Intent guess = tapCard(main, cards, "Friend guess");
        assertEquals(run.host + "web/friendguess", guess.getBundleExtra("fragment_args").getString("web_url"));
    }
}
