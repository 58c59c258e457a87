package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.svc.DalvenoService;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

/** The app starts from its launcher as a phone starts it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
    static final String PHONE = "+12015550123";

    // one backend for both launches: the app keeps the host it probed in static state
    static ReplacementServer server;
    static String host;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReplacementServer(0, 0).start();
        host = "http://127.0.0.1:" + server.httpPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void setUp() throws Exception {
        HostConfig.apiHost = HostConfig.pushHost = HostConfig.yeeHost = host;
        HostConfig.imHost = HostConfig.cdnHost = HostConfig.customHost = host;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // bindService reaches the app's own DalvenoService, as on a phone
        Intent intent = new Intent(app, DalvenoService.class);
        IBinder portal = Robolectric.buildService(DalvenoService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalvenoService.class), portal);
    }

    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    final List<String> started = new ArrayList<>();

    /** Waits (bounded) until the app starts the expected activity, then creates it. */
    Activity startNext(Class<? extends Activity> expected) throws Exception {
        Intent found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    started.add(next.getComponent().getClassName());
                }
                if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
                    found = next;
                }
            }
            if (found == null) {
                idle(1);
            }
        }
        assertNotNull("started " + expected.getSimpleName(), found);
        Activity activity = Robolectric.buildActivity(expected, found).setup().get();
        idle(20);
        show(activity);
        return activity;
    }

    /** Prints what a user sees: the activity, its page and the texts shown. */
    void show(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + " / " + page(activity) + ":" + texts);
    }

    static void collectTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    void launch() throws Exception {
        assertTrue(app instanceof DalvenoApplication);
        Robolectric.buildActivity(DalvenoSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle(30);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    String page(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f.getClass().getSimpleName();
            }
        }
        return null;
    }

    void waitFor(Activity activity, String pageName, int rounds) throws Exception {
        for (int i = 0; i < rounds && !pageName.equals(page(activity)); i++) {
            idle(1);
        }
        assertEquals(pageName, page(activity));
        show(activity);
    }

    void assertMainTabs(Activity main) {
        // the four default tabs; the server's tab-order rule may add the wallet's Assets tab
        TabLayout tabs = main.findViewById(R.id.azb);
        String shown = JobRun.texts(tabs);
        for (String tab : new String[] {"[Chats]", "[Calls]", "[Discover]", "[Me]"}) {
            assertTrue(shown, shown.contains(tab));
        }
    }

    @Test
    public void a_newUserRegistersAndReachesMain() throws Exception {
        launch();
        Activity pager = startNext(CommonPagerActivity.class);
        waitFor(pager, "LrStartFragment", 20);

        pager.findViewById(R.id.a8_).performClick();
        waitFor(pager, "LoginPhoneFragment", 20);
        // the country-code probe the start page began must settle before the number is sent
        for (int i = 0; i < 100 && (IdcConfig.getInstance() == null || IdcConfig.getInstance().cc != 1); i++) {
            idle(1);
        }
        EditText number = (EditText) ((LoginEditView) pager.findViewById(R.id.a83)).getEditTextView();
        number.setText("2015550123");
        idle(5);
        pager.findViewById(R.id.a86).performClick();
        for (int i = 0; i < 100 && server.smsCode(PHONE) == null; i++) {
            idle(1);
        }
        waitFor(pager, "RegisterVerifyCodeFragment", 50);

        ((EditText) pager.findViewById(R.id.aws)).setText(server.smsCode(PHONE));
        // a new account has no name yet: the profile step asks for it
        waitFor(pager, "LoginPageKey", 50);
        ((EditText) pager.findViewById(R.id.aww)).setText("Ann");
        pager.findViewById(R.id.awu).performClick();
        Activity main = startNext(DalvenoMainActivity.class);
        assertMainTabs(main);
        assertEquals(PHONE, ServiceLocator.getAccountManager().getLoginEntry().phoneNumber);
        assertTrue(LoginManager.peekInstance().hasSavedCredential());
    }

    @Test
    public void b_loggedInUserGoesStraightToMain() throws Exception {
        // an earlier launch registered this number and saved its login, as the pages do
        final LoginEntry[] saved = new LoginEntry[1];
        final Throwable[] failed = new Throwable[1];
        Thread signUp = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // the number asks for its code as the registration page does
                    LoginEntry entry = LoginEntry.createRegistration("2015550124", "US", "robolectric");
                    HttpURLConnection post = (HttpURLConnection) new URL(host + "uc/acc/" + entry.hid + "/register").openConnection();
                    post.setDoOutput(true);
                    post.getOutputStream().write(("rid=" + entry.rid).getBytes("UTF-8"));
                    assertEquals(200, post.getResponseCode());
                    AccountApi.verifySmsCode(entry, server.smsCode("+12015550124"));
                    saved[0] = entry;
                } catch (Throwable e) {
                    failed[0] = e;
                }
            }
        });
        signUp.start();
        signUp.join(30000);
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
        assertTrue(saved[0].isReady());
        ServiceLocator.getAccountManager().setLoginEntry(saved[0]);
        ServiceLocator.getGlobalConfig().markWelcomeShown();

        launch();
        Activity main = startNext(DalvenoMainActivity.class);
        assertMainTabs(main);
        assertTrue(started.toString(), !started.contains(CommonPagerActivity.class.getName()));
    }
}
