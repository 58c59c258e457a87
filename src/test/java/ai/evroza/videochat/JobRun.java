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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.svc.DalvenoService;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoSplashActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ReplacementServer;

/**
 * Shared by the job tests: the app pointed at the replacement server, users signed up, a launch from the
 * launcher logged in, taps by text, and a second user's own push connection.
 */
public final class JobRun {
    public final ReplacementServer server;
    public final String host;
    public final List<String> started = new ArrayList<>();

    private JobRun(ReplacementServer server) {
        this.server = server;
        this.host = "http://127.0.0.1:" + server.httpPort() + "/";
    }

    /** Starts a server on free ports (once per test class); call point() in each test's setUp. */
    public static JobRun start() throws Exception {
        return new JobRun(new ReplacementServer(0, 0).start());
    }

    public void stop() {
        server.stop();
    }

    /** The app's host settings at this server, and bindService reaching the app's own DalvenoService. */
    public Application point() {
        HostConfig.apiHost = HostConfig.pushHost = HostConfig.yeeHost = host;
        HostConfig.imHost = HostConfig.cdnHost = HostConfig.customHost = HostConfig.statHost = host;
        PushRegPacket.useLoginBlock = false;
        Application app = RuntimeEnvironment.getApplication();
        ServerConfig push = ServerConfig.getInstance();
        push.pushAddr = "127.0.0.1:" + server.pushPort();
        ServerConfig.apply(push);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // the process outlives a test: the notification manager cached from an earlier test's Application is
        // dropped, as a new process starts without it, so notifications reach this test's Application
        org.robolectric.util.ReflectionHelpers.setStaticField(NotificationManagers.class, "notificationManager", null);
        NotificationManagers.cachedManager = null;
        Intent intent = new Intent(app, DalvenoService.class);
        IBinder portal = Robolectric.buildService(DalvenoService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalvenoService.class), portal);
        return app;
    }

    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** Runs work off the main thread, as the pages do, idling the main looper until it ends (bounded). */
    public static void offMain(Runnable work) throws InterruptedException {
        final Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        t.start();
        for (int i = 0; i < 300 && t.isAlive(); i++) {
            idle(1);
        }
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    interface Work {
        void run() throws Exception;
    }

    /** offMain for work that throws checked exceptions (the apps' API calls). */
    static void off(Work work) throws InterruptedException {
        offMain(() -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Friends as AddFriendProfileFragment sends and accepts a request (call off the main thread). */
    static void befriend(LoginEntry from, LoginEntry to) throws ApiException {
        String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
        assertEquals(1, ContactApi.sendFriendRequest(from, to.hid, by, "Hello"));
        assertEquals(1, ContactApi.acceptFriendRequest(to, from.hid, by));
    }

    /** A's phone on 4G: the app fetches no peer's time or last seen on 2G, which Robolectric's unknown mobile network counts as. */
    static void onLte() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** A Privacy switch turned off, as SettingsFragment posts it (1 hides; call off the main thread). */
    static void hide(LoginEntry user, String key) throws Exception {
        assertTrue(UserApi.checkUserForRegistration(user, new org.json.JSONObject().put(key, 1)));
    }

    /** Waits (bounded) until the app holds a contact's last-seen answer saying he hides his time zone. */
    static void awaitHiddenTime(String hid) throws InterruptedException {
        String held = null;
        for (int i = 0; i < 100 && !String.valueOf(held).contains("\"tzSwitch\":1"); i++) {
            idle(1);
            held = UserDataManager.getContactManager().getContactTimeZone(hid);
        }
        assertTrue(held, String.valueOf(held).contains("\"tzSwitch\":1"));
        idle(5); // and has shown it
    }

    /** Sign-up by SMS code and login, as the registration pages do. */
    public LoginEntry signUp(final String phone) throws Exception {
        final LoginEntry[] out = new LoginEntry[1];
        // each user signs up on a phone of his own: the app's limit (60 requests in 15 minutes) counts one phone's
        AccountApi.requestCount = 0;
        offMain(() -> {
            LoginEntry entry = (LoginEntry) AccountApi.verifyRegistration(phone, "CN", "").data;
            AccountApi.verifySmsCode(entry, server.smsCode(entry.phoneNumber));
            UserApi.login(entry);
            out[0] = entry;
        });
        assertNotNull(out[0]);
        return out[0];
    }

    /** An account made on another phone (its SMS code, a login there) with this password. */
    public LoginEntry madeElsewhere(String number, String password) throws ApiException {
        LoginEntry other = (LoginEntry) AccountApi.verifyRegistration(number, "US", "").data;
        AccountApi.verifySmsCode(other, server.smsCode(other.phoneNumber));
        UserApi.login(other);
        AccountApi.setPassword(other, password);
        return other;
    }

    /** A POST of this form body to the server; it answers 200. */
    public void post(String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** The app launched from its launcher with this user's login saved: the main page. */
    public Activity launchLoggedIn(LoginEntry user) throws Exception {
        return launchLoggedIn(user, new Intent(Intent.ACTION_MAIN));
    }

    /** Waits (bounded) until the app starts the expected activity, then creates it with the app's intent. */
    public Activity startNext(Class<? extends Activity> expected) throws Exception {
        Intent found = nextStarted(expected);
        assertNotNull("started " + expected.getSimpleName() + " after " + started, found);
        Activity activity = Robolectric.buildActivity(expected, found).setup().get();
        idle(20);
        show(activity);
        return activity;
    }

    /** The next intent the app started for this activity class, or null (bounded wait). */
    public Intent nextStarted(Class<? extends Activity> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    started.add(next.getComponent().getClassName());
                    if (expected.getName().equals(next.getComponent().getClassName())) {
                        return next;
                    }
                }
            }
            idle(1);
        }
        return null;
    }

    /** Prints what a user sees: the activity, its page and the texts shown. */
    public static String show(Activity activity) {
        String line = activity.getClass().getSimpleName() + " / " + page(activity) + ":" + texts(activity.getWindow().getDecorView());
        System.out.println(line);
        return line;
    }

    /** The visible page of a fragment activity, or null. */
    public static String page(Activity activity) {
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    return f.getClass().getSimpleName();
                }
            }
        }
        return null;
    }

    /** The texts a user sees under root, each in brackets. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collectTexts(root, out);
        return out.toString();
    }

    private static void collectTexts(View v, StringBuilder out) {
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

    /** The visible view showing exactly this text under root, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text (or its nearest clickable parent), as a user does. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        View v = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("shown: " + text + " in" + texts(activity.getWindow().getDecorView()), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
        idle(10);
    }

    /** A second user's push connection: the app's PushRegPacket, Packet and xor streams on a plain socket. */
    public static class PushClient {
        final Socket socket;
        final InetSocketAddress peer;
        final XorInputStream reader;
        final InputStream in;
        final XorOutputStream writer;

        public PushClient(int port, LoginEntry entry) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(20000);
            peer = (InetSocketAddress) socket.getRemoteSocketAddress();
            OutputStream raw = socket.getOutputStream();
            Packet p = Packet.obtainFrame();
            p.setPayload(PushRegPacket.newLoginPacket(entry, null, null, 0, null, null)
                    .serialize().getBytes(StandardCharsets.UTF_8));
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            p.write(buf, null);
            byte[] first = buf.toByteArray();
            int head = SpellDictionary.encodePort((short) first.length, peer, true);
            raw.write(0x80 | ((head & 0xFF00) >> 8));
            raw.write(head & 0xFF);
            writer = new XorOutputStream(raw, SpellDictionary.getC2SDict());
            writer.setStartPosition(SpellDictionary.computeIndex((short) first.length, peer, true));
            writer.write(first, 2, first.length - 2);
            writer.flush();
            writer.shiftBaseOffset(2L);
            in = socket.getInputStream();
            reader = new XorInputStream(in, SpellDictionary.getS2CDict());
        }

        public String firstFrame() throws Exception {
            int readLen = (short) ((in.read() << 8) | in.read());
            int len = SpellDictionary.encodePort((short) readLen, peer, false) & ~0x8000;
            reader.setStartPosition(SpellDictionary.computeIndex(len, peer, false));
            byte[] buf = new byte[len];
            buf[0] = (byte) (len >> 8);
            buf[1] = (byte) len;
            new DataInputStream(reader).readFully(buf, 2, len - 2);
            reader.shiftBaseOffset(2L);
            return new String(Packet.read(new ByteArrayInputStream(buf), null).payload, StandardCharsets.UTF_8);
        }

        /** The extra of the frame next returned last (a voice note's audio), or null. */
        public byte[] extra;

        /** The next frame whose packet class is c (bounded by the socket timeout). */
        public PushPacket next(String c) throws Exception {
            while (true) {
                Packet p = Packet.read(reader, null);
                if (p != null && p.payload != null && p.payload.length > 0) {
                    PushPacket pp = PushPacket.parse(new String(p.payload, StandardCharsets.UTF_8));
                    if (pp != null && c.equals(pp.type)) {
                        extra = p.extra == null ? null : p.extra.clone();
                        return pp;
                    }
                }
            }
        }

        public void close() throws Exception {
            socket.close();
        }

        /** Sends one of the app's packets on this connection, as PushConnectionThread writes the frames after the first. */
        public synchronized void send(PushPacket packet) throws Exception {
            send(packet, null);
        }

        /** The same with an extra, as MessageSender sends a voice note's audio. */
        public synchronized void send(PushPacket packet, byte[] extra) throws Exception {
            Packet p = Packet.obtainFrame();
            p.setPayload(packet.toBytes());
            if (extra != null) {
                p.setExtra(extra);
            }
            p.write(writer, null);
            writer.flush();
        }
    }

    /** The app started by the system with this intent (a link, a notification's) while this user's login is saved: the main page. */
    public Activity launchLoggedIn(LoginEntry user, Intent launch) throws Exception {
        endEarlierSession();
        ServiceLocator.getAccountManager().setLoginEntry(user);
        ServiceLocator.getGlobalConfig().markWelcomeShown();
        Robolectric.buildActivity(DalvenoSplashActivity.class, launch).setup();
        idle(30);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return startNext(DalvenoMainActivity.class);
    }

    /** This process as a new phone's, before a launch logs in: an earlier test's session ended and its account's managers dropped. */
    public void endEarlierSession() throws Exception {
        if (launched || ((PushSessionManager) ServiceLocator.getConnection()).getLoginEntry() != null) {
            // an earlier test's session in this process (the same user's too): logged out first, as Log out does
            // (the connection the app's own lookup binds ends its push session; a later test's Application
            // registers a new, unused one), so that this launch logs in and connects as a new process does
            final LoginEntry[] earlier = new LoginEntry[1];
            offMain(() -> {
                PushSessionManager bound = (PushSessionManager) BinderLookup.getBinder("dalveno.connection");
                earlier[0] = bound.getLoginEntry();
                if (earlier[0] != null) {
                    bound.isPeerOnline(earlier[0].rid);
                }
            });
            if (earlier[0] != null) {
                ServiceLocator.getAccountManager().logout();
            }
            // and its account's managers dropped, as Log out does (else their push handlers take this user's packets)
            UserDataManager.unloadUserData();
            // the earlier push channel has closed before this launch connects again
            for (int i = 0; i < 600 && PushManager.getInstance().isRunning(); i++) {
                idle(1);
            }
        }
        launched = true;
    }

    /** Whether a launch in this process has logged in through the app's services (the process outlives a test). */
    private static boolean launched;

    /** Taps the view showing this text in the newest shown dialog that has it, as a user does. */
    public static void tapInDialog(String text) throws InterruptedException {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            android.app.Dialog d = dialogs.get(i);
            View v = d.isShowing() ? findText(d.getWindow().getDecorView(), text) : null;
            if (v != null) {
                // a list row is tapped through its list (item click), other views by their click
                View row = v;
                while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
                    row = (View) row.getParent();
                }
                if (row.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
                } else {
                    while (!v.isClickable() && v.getParent() instanceof View) {
                        v = (View) v.getParent();
                    }
                    assertTrue(v.performClick());
                }
                idle(10);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** As startNext, keeping the activity's controller (to pause and resume it around a child page). */
    public org.robolectric.android.controller.ActivityController<? extends Activity> startNextController(
            Class<? extends Activity> expected) throws Exception {
        Intent found = nextStarted(expected);
        assertNotNull("started " + expected.getSimpleName() + " after " + started, found);
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(expected, found).setup();
        idle(20);
        show(c.get());
        return c;
    }

    /** The child page (started for a result from caller by this intent) has finished: caller gets its result and resumes. */
    public static void returnResult(org.robolectric.android.controller.ActivityController<? extends Activity> caller,
            Intent started, Activity child) throws InterruptedException {
        assertTrue(child.isFinishing());
        caller.pause();
        shadowOf(caller.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(10);
        caller.resume();
        idle(10);
    }

    /** Taps the title-bar action (a menu item, often shown as an icon) with this title, as a user does. */
    public static void tapAction(Activity activity, String title) throws InterruptedException {
        android.support.v7.widget.Toolbar bar = findToolbar(activity.getWindow().getDecorView());
        assertNotNull("title bar", bar);
        android.view.Menu menu = bar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) {
                assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
                idle(10);
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static android.support.v7.widget.Toolbar findToolbar(View v) {
        if (v instanceof android.support.v7.widget.Toolbar && v.getVisibility() == View.VISIBLE) {
            return (android.support.v7.widget.Toolbar) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = findToolbar(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A test-only stand-in for a phone's content provider that only answers queries (none runs under Robolectric). */
    public abstract static class ReadOnlyProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
