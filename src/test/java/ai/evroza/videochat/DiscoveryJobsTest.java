package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.data.entry.AttentionEntry;
import com.dalveno.data.entry.TimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.TBHTopicEntry;
import com.dalveno.library.entry.TBHTopicsEntry;
import com.dalveno.svc.DalvenoService;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.webview.WebViewActivity;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;
import com.evbenex.zxing.decode.CaptureActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        LoginEntry a = run.signUp("13800002401");
        Activity main = run.launchLoggedIn(a);
        // the system's notifications for the app are off: the chats page says so once and leads to the app's settings
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(JobRun.findText(prompt.getWindow().getDecorView(), "Notifications are off"));
        JobRun.findText(prompt.getWindow().getDecorView(), "Turn on").performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertTrue(UserDataManager.getChatManager().isNotificationEnabled());

        JobRun.tap(main, "Discover");
        RecyclerView cards = main.findViewById(R.id.ay5);
        // the weather banner, the scanner and the entries the server's rules switch on, each opening its page
        assertNotNull(JobRun.findText(cards, "Weather"));

        Intent scan = tapCard(main, cards, "Scan QR code");
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Intent tbh = tapCard(main, cards, "To be honest");
        assertEquals(WelcomeFragment.class.getName(), tbh.getStringExtra("fragment_name"));
        // the page host has its status bar, which a debug build insists on
        DebugFlags.enabled = true;
        try {
            assertEquals("WelcomeFragment", JobRun.page(Robolectric.buildActivity(DalvenoContainerActivity.class, tbh).setup().get()));
        } finally {
            DebugFlags.enabled = false;
        }
        Intent groups = tapCard(main, cards, "Discover groups");
        assertEquals(GroupDiscoveryTabsFragment.class.getName(), groups.getStringExtra("fragment_name"));
        Intent guess = tapCard(main, cards, "Friend guess");
        assertEquals(run.host + "web/friendguess", guess.getBundleExtra("fragment_args").getString("web_url"));
        // the chat rooms, the first time: the page where the user picks his rooms' country and language
        Intent rooms = tapCard(main, cards, "Chat rooms");
        assertEquals(ChatRoomProfileFragment.class.getName(), rooms.getStringExtra("fragment_name"));
    }

    @Test
    public void syncAccountIsAddedAndItsSyncWritesTheContactsAppRows() throws Exception {
        LoginEntry a = run.signUp("13800002411");
        LoginEntry b = run.signUp("13800002412");
        JobRun.off(() -> JobRun.befriend(a, b));
        Application app = RuntimeEnvironment.getApplication();
        // a phone up for more than the 15 minutes between two account checks
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        run.launchLoggedIn(a);
        // the splash page asks for the account 15 s after the start
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        JobRun.idle(10);
        Account[] accounts = AccountManager.get(app).getAccountsByType("ai.evroza.videochat.account");
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        assertEquals(600L, ContentResolver.getPeriodicSyncs(accounts[0], ContactsContract.AUTHORITY).get(0).period);

        // the sync framework binds the sync service and runs its adapter
        ChatSyncService service = Robolectric.buildService(ChatSyncService.class).create().get();
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        while (shadowOf(app).getNextStartedService() != null) {
            // drops the services started before the sync
        }
        new ChatSyncAdapter(app, true).onPerformSync(accounts[0], new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        assertEquals(DalvenoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<String> rows = new ArrayList<>();
        List<ContentProviderOperation> ops = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        ContentProviderResult[] done = new ContentProviderResult[ops.size()];
        for (int i = 0; i < ops.size(); i++) {
            done[i] = new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/" + i));
            rows.add(ops.get(i).getUri().getPath() + " " + (ops.get(i).isInsert() ? ops.get(i).resolveValueBackReferences(done, i) : ""));
        }
        // B's raw contact under the app's account, with the chat and call rows the Contacts app shows
        String number = PhoneNumberHelper.hidToInternationalNumber(b.hid);
        assertTrue(rows.toString(), rows.contains("/raw_contacts account_name=Evroza account_type=ai.evroza.videochat.account sourceid="
                + PhoneNumberHelper.formatHid(b.hid)));
        assertTrue(rows.toString(), rows.contains("/data mimetype=vnd.android.cursor.item/vnd.ai.evroza.videochat.message raw_contact_id=1 data1="
                + number + " data2=Evroza data3=Message " + number));
        assertTrue(rows.toString(), rows.contains("/data mimetype=vnd.android.cursor.item/vnd.ai.evroza.videochat.call raw_contact_id=1 data1="
                + number + " data2=Evroza data3=Call " + number));
    }

    @Test
    public void systemBroadcastsReachTheAppOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drops the services started before
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobRun.idle(3);
        int restarts = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("DalvenoStartupReceiver".equals(started.getStringExtra("from"))) {
                assertEquals(DalvenoService.class.getName(), started.getComponent().getClassName());
                restarts++;
            }
        }
        assertEquals(1, restarts);

        // a phone call rings, the store tells where the install came from: the UI service gets the app's actions
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+8613800002499");
        app.sendBroadcast(ringing);
        JobRun.idle(2);
        Intent callState = nextUiWork(app, "dalveno.actions.SYSTEM_CALL_STATE_CHANGED");
        assertEquals(TelephonyManager.CALL_STATE_RINGING, callState.getIntExtra("state", -1));
        assertEquals("+8613800002499", callState.getStringExtra("incomingNumber"));
        runUiWork(callState);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        JobRun.idle(2);
        Intent referrer = nextUiWork(app, "dalveno.actions.INSTALL_REFERRER");
        assertEquals("utm_source=google-play&utm_medium=organic", referrer.getStringExtra("referrer"));
        runUiWork(referrer);
    }

    /** The next start of the UI service with this action, or a failure. */
    static Intent nextUiWork(Application app, String action) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(started.getAction())) {
                assertEquals(DalvenoUiService.class.getName(), started.getComponent().getClassName());
                return started;
            }
        }
        throw new AssertionError("UI service not started for " + action);
    }

    @Test
    public void tbhTopicAnsweredByAIsShownToTheFriendBChose() throws Exception {
        LoginEntry a = run.signUp("13800002421");
        LoginEntry b = run.signUp("13800002422");
        JobRun.offMain(() -> {
            try {
                String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
                ContactApi.sendFriendRequest(a, b.hid, by, "Hi");
                ContactApi.acceptFriendRequest(b, a.hid, by);
                // TbhManager: activation, the topic list (friends as options), an answer, more options
                assertTrue(TbhApiClient.activateTbh(a));
                TBHTopicsEntry topics = TBHTopicsEntry.fromJsonArray(TbhApiClient.getTopics(a));
                TBHTopicEntry first = topics.topics.get(0);
                assertEquals(PhoneNumberHelper.formatHid(b.hid), PhoneNumberHelper.formatHid(first.options.get(0).hid));
                first.options.get(0).isSelect = true;
                first.evaluatorHid = a.hid;
                assertTrue(TbhApiClient.submitTopic(a, first));
                assertEquals(0, TbhApiClient.getTopicOptions(a, first.topicId, first.options.get(0).hid).length());
                // TopicListAdapter on B's topic home: the answers that chose B
                TBHTopicsEntry mine = TbhApiClient.getTopicAnswers(b, 20, "");
                assertEquals(1, mine.topics.size());
                assertEquals(first.title, mine.topics.get(0).title);
                assertEquals(PhoneNumberHelper.formatHid(a.hid), PhoneNumberHelper.formatHid(mine.topics.get(0).evaluatorHid));
                assertEquals(0, TbhApiClient.getTopicAnswers(a, 20, "").topics == null ? 0 : 1);
                // TbhSettingsFragment's no-disturb switch, read back as SubscriptionRefresher does
                String tbhAccount = IdUtils.internationalNumberToHid("+80900000000");
                assertTrue(ContactService.setSubscriptionConfig(b, tbhAccount, "noDisturb=1"));
                assertEquals("1", ContactService.getSubscriptionConfig(b, tbhAccount).optString("noDisturb"));
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void uploadsAreStoredByTheServer() throws Exception {
        LoginEntry a = run.signUp("13800002431");
        Application app = RuntimeEnvironment.getApplication();
        // the phone is on Wi-Fi, where the push channel uploads the pending logs as it starts
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity main = run.launchLoggedIn(a);
        // About > send logs: the urgent log, gzipped, to the log host
        JobRun.offMain(() -> DebugLogSender.sendUrgentLog(main, "settings"));
        String logs = readUrl(run.host + "debug/logs");
        assertTrue(logs, logs.contains("\"kind\":\"upload\",\"pkg\":\"ai.evroza.videochat\""));
        assertTrue(logs, logs.contains(".urgent.debug.settings."));
        assertTrue(logs, logs.contains(".sha1sum"));

        // a thread of the app dies of an uncaught exception: the app's handler writes the crash report
        // (the process outlives the test: its handlers are set as a process's start sets them)
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.crashHandler);
        CrashGuard.install();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("upload test crash");
        });
        crash.start();
        crash.join();
        // the app stays up two days (the minute tick saves how long), then its push channel starts again
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        JobRun.idle(5);
        // a phone with Play services: the push channel's next login registers with GCM
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Log out ends the push session on the bound service; the next start logs in and connects again
        JobRun.off(() -> DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                BinderLookup.getBinder("dalveno.connection")).isPeerOnline(a.rid));
        for (int i = 0; i < 600 && PushManager.getInstance().isRunning(); i++) {
            JobRun.idle(1);
        }
        run.launchLoggedIn(a);
        // the crash report and yesterday's alive statistics reach the server
        for (int i = 0; i < 600 && !(logs.contains("upload test crash") && logs.contains("\"kind\":\"alive\"")); i++) {
            JobRun.idle(1);
            logs = readUrl(run.host + "debug/logs");
        }
        assertTrue(logs, logs.contains(".crash."));
        assertTrue(logs, logs.contains("java.lang.IllegalStateException: upload test crash"));
        // the app was alive the whole of yesterday, in one run
        assertTrue(logs, logs.contains("\"hid\":\"" + a.hid + "\""));
        assertTrue(logs, logs.contains("\"proc\":{\"total\":86400000,\"valid\":86400000,\"restart\":1"));
        // and the phone's push token
        String token = "";
        for (int i = 0; i < 600 && !token.contains("ai.evroza.videochat:"); i++) {
            JobRun.idle(1);
            token = readUrl(run.host + "debug/pushtoken?user=" + a.hid);
        }
        assertTrue(token, token.contains("\"token\":\"ai.evroza.videochat:"));
    }

    static String readUrl(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void remindersAreBookedAndPostedWhenDue() throws Exception {
        LoginEntry a = run.signUp("13800002441");
        LoginEntry b = run.signUp("13800002442");
        JobRun.off(() -> JobRun.befriend(a, b));
        Application app = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        try {
            // a time zone where it is now 12:00 to 12:59, inside the hours reminders are posted
            long now = System.currentTimeMillis();
            TimeZone.setDefault(new SimpleTimeZone((int) ((12 * 3600000L - now % 86400000L) / 60000L * 60000L), "noon"));
            Activity main = run.launchLoggedIn(a);
            String friend = PhoneNumberHelper.formatHid(b.hid);
            ContactManager contacts = UserDataManager.getContactManager();
            ContactEntry contact = contacts.getContact(friend);
            contact.birthday = now;
            contacts.saveContact(contact);

            // AttentionDetailFragment: B followed, his birthday notified, a weekly call reminder at 11:00 today's weekday
            AttentionEntry entry = new AttentionEntry();
            entry.account = friend;
            entry.enabled = entry.notify = entry.scheduleEnabled = true;
            entry.time = new TimeEntry();
            entry.time.weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            entry.time.hour = 11;
            entry.time.minute = 0;
            JobRun.offMain(() -> {
                UserDataManager.getAttentionManager().save(entry);
                UserDataManager.getAttentionManager().flush();
            });
            JobRun.idle(5);
            // the birthday check runs at once; the call reminder is booked a week on, with the system alarm
            assertTrue(notifications(app), notifications(app).contains("[Birthday reminder]"));
            AlarmEventManager events = UserDataManager.getAlarmEventManager();
            AlarmEvent call = events.getUserEvent(a, "attention_call_remind");
            assertEquals(11, call.type);
            assertTrue(call.time > now + 6 * 86400000L && call.time < now + 7 * 86400000L);
            assertNotNull(alarmEventAlarm(app));
            // when that alarm fires, the UI service runs the events due by then
            JobRun.offMain(() -> events.dispatchEventsAt(call.time));
            JobRun.idle(5);
            assertTrue(notifications(app), notifications(app).contains("[Call reminder]"));

            // A writes to B on the chat page: MessageSender books the silent reminder three days on
            com.dalveno.ui.conversation.ConversationActivity.openConversation(main, b.hid);
            Activity chat = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
            ((android.widget.EditText) chat.findViewById(R.id.w2)).setText("hi B");
            JobRun.idle(5);
            chat.findViewById(R.id.gf).performClick();
            for (int i = 0; i < 600 && events.getUserEvent(a, "silent_remind") == null; i++) {
                JobRun.idle(1);
            }
            // the app restarts: what it held in memory is gone and read again from storage, as in a new process
            UserDataManager.reset();
            SettingsService.getInstance(app).closeStores(UserDataManager.GLOBAL_STORE);
            run.launchLoggedIn(a);
            AlarmEvent silent = UserDataManager.getAlarmEventManager().getUserEvent(a, "silent_remind");
            assertEquals(9, silent.type);
            com.dalveno.data.entry.SilentRemindEntry due = UserDataManager.getServerIndex().getSilentRemindEntry();
            assertNotNull("the silent reminder's entry read back after the restart", due);
            assertEquals(due.remindTime, silent.time);
            // three days on (the entry read back is due by the wall clock), its alarm posts the reminder
            due.remindTime = System.currentTimeMillis();
            UserDataManager.getServerIndex().setSilentRemindEntry(due);
            JobRun.offMain(() -> UserDataManager.getAlarmEventManager().dispatchEventsAt(silent.time));
            for (int i = 0; i < 600 && !notifications(app).contains("[Your friends miss you]"); i++) {
                JobRun.idle(1);
            }
            assertTrue(notifications(app), notifications(app).contains("[Your friends miss you]"));
        } finally {
            TimeZone.setDefault(zone);
        }

        // DalvenoService after three days without use: the wake-up notification leads to the main page
        Intent wake = new Intent(app, DalvenoUiService.class).setAction("action.wake.ui.notification");
        runUiWork(wake);
        assertTrue(notifications(app), notifications(app).contains("[Your friends are waiting]"));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Your friends are waiting".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                assertEquals("dalveno.wake_up_notification", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dalveno.extra.from"));
            }
        }
    }

    @Test
    public void teamWelcomeMessageIsInTheChatList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = run.launchLoggedIn(run.signUp("13800002451"));
        // the main page, with no message from the team yet, asks the UI service for the welcome
        // (the feedback welcome is asked for at the same time, from another thread)
        Intent work = null;
        for (int i = 0; i < 600 && work == null; i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if ("evbenex_msgid_team_welcome_msg".equals(started.getStringExtra("evbenex.business_msg_ID"))) {
                    work = started;
                }
            }
            JobRun.idle(1);
        }
        assertEquals("dalveno.actions.ACTION_SEND_BUSINESS_MESSAGE", work.getAction());
        runUiWork(work);
        MessageStore messages = UserDataManager.getChatManager();
        for (int i = 0; i < 600 && JobRun.findText(main.getWindow().getDecorView(), app.getString(R.string.team_welcome_msg)) == null; i++) {
            JobRun.idle(1);
        }
        assertEquals(1, messages.getMessageCount(AccountManager2.getTeamHid()));
        View welcome = JobRun.findText(main.getWindow().getDecorView(), app.getString(R.string.team_welcome_msg));
        assertNotNull(JobRun.texts(main.getWindow().getDecorView()), welcome);
    }

    @Test
    public void debugMenuButtonsSayWhatTheyOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        run.launchLoggedIn(run.signUp("13800002461"));
        DebugFlags.enabled = true;
        try {
            // the debug pages are opened in the page host by a hand-built fragment_name intent
            Intent menu = new Intent(app, DalvenoContainerActivity.class).putExtra("fragment_name", DebugGate.class.getName());
            Activity page = Robolectric.buildActivity(DalvenoContainerActivity.class, menu).setup().get();
            JobRun.idle(3);
            JobRun.tap(page, "Group API test");
            Intent group = run.nextStarted(DalvenoContainerActivity.class);
            assertEquals(GroupTestFragment.class.getName(), group.getStringExtra("fragment_name"));
            // the test page shows its buttons
            Activity groupPage = Robolectric.buildActivity(DalvenoContainerActivity.class, group).setup().get();
            JobRun.idle(5);
            assertNotNull(JobRun.show(groupPage), JobRun.findText(groupPage.getWindow().getDecorView(), "Create test group"));
        } finally {
            DebugFlags.enabled = false;
        }
    }

    @Test
    public void tbhTopicsAreAnsweredFromTheDiscoverCard() throws Exception {
        LoginEntry a = run.signUp("13800002481");
        // five friends: four are offered on a topic, the fifth is the one more the server offers
        LoginEntry b = run.signUp("13800002482");
        JobRun.off(() -> JobRun.befriend(a, b));
        for (int i = 3; i <= 6; i++) {
            LoginEntry friend = run.signUp("1380000248" + i);
            JobRun.off(() -> JobRun.befriend(a, friend));
        }
        Activity main = run.launchLoggedIn(a);
        JobRun.tap(main, "Discover");
        Intent tbh = tapCard(main, main.findViewById(R.id.ay5), "To be honest");
        Activity page = Robolectric.buildActivity(DalvenoContainerActivity.class, tbh).setup().get();
        JobRun.idle(5);
        // the welcome page, the gender page, the topic home
        JobRun.tap(page, "Start");
        JobRun.tap(nextPage("Male"), "Male");
        page = nextPage("Answer questions about your friends");
        Activity home = page;
        assertEquals("TopicHomeFragment", JobRun.page(page));
        JobRun.tap(page, "Answer questions about your friends");
        // each topic offers the friends; choosing B answers it and the next one shows, then the result page
        String bShown = "+8613800****82";
        for (int t = 1; t <= 3; t++) {
            JobRun.tap(nextPage(t + "/3"), bShown);
        }
        assertEquals("TbhResultFragment", JobRun.page(nextPage("All done!")));
        // B's topic home lists the three answers naming him
        JobRun.offMain(() -> {
            try {
                assertEquals(3, TbhApiClient.getTopicAnswers(b, 20, "").topics.size());
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        // the game's official account is now in A's settings ("subscription"): fetched at the app's next start
        // (forced as Settings' check for updates does), it is followed at the start after
        final String tbhHid = IdUtils.internationalNumberToHid("+80900000000");
        UserDataManager.getUserSettings().setConfigCleared(true);
        run.launchLoggedIn(a);
        for (int i = 0; i < 600 && !String.valueOf(UserDataManager.getUserSettings().getServerSideAppConfig()).contains("subscription"); i++) {
            JobRun.idle(1);
        }
        run.launchLoggedIn(a);
        for (int i = 0; i < 600 && ServiceLocator.getContactManager().getContactDirect(tbhHid) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(ServiceLocator.getContactManager().getContactDirect(tbhHid));
        // the topic home's "Set up" opens the game settings; the no-disturb row switches it on the server
        JobRun.tapAction(home, "Set up");
        Activity settings = nextPage("Game settings");
        assertEquals("TbhSettingsFragment", JobRun.page(settings));
        // the switch shows notifications on; turned off, the server holds noDisturb "1" (as the account's
        // refresh reads it back), turned on again "0"
        android.widget.CompoundButton on = settings.findViewById(R.id.aku);
        for (int i = 0; i < 600 && !on.isChecked(); i++) {
            JobRun.idle(1);
        }
        assertTrue(on.isChecked());
        settings.findViewById(R.id.b3a).performClick();
        assertEquals("1", noDisturbOnServer(a, tbhHid, "1"));
        for (int i = 0; i < 600 && on.isChecked(); i++) {
            JobRun.idle(1);
        }
        assertTrue(!on.isChecked());
        settings.findViewById(R.id.b3a).performClick();
        assertEquals("0", noDisturbOnServer(a, tbhHid, "0"));
        for (int i = 0; i < 600 && !on.isChecked(); i++) {
            JobRun.idle(1);
        }
        assertTrue(on.isChecked());
    }

    /** The account's noDisturb setting on the server, once it is the expected value (bounded wait). */
    static String noDisturbOnServer(LoginEntry user, String account, String expected) throws Exception {
        final String[] noDisturb = {""};
        for (int i = 0; i < 600 && !expected.equals(noDisturb[0]); i++) {
            JobRun.off(() -> noDisturb[0] = ContactService.getSubscriptionConfig(user, account).optString("noDisturb"));
            JobRun.idle(1);
        }
        return noDisturb[0];
    }

    @Test
    public void mainBannerIsNotifiedAtItsStartAndOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginEntry a = run.signUp("13800002471");
        // an operator publishes a banner that starts in an hour, with a notify text and the page it opens
        long start = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
        String page = run.host + "web/spring";
        publishBanner("{\"id\":\"spring\",\"start\":\"" + format.format(start) + "\",\"end\":\""
                + format.format(start + 86400000L) + "\",\"action\":\"" + page + "\",\"banner\":\"Spring sale\","
                + "\"notify\":\"The spring sale starts now\"}");
        // and one running since a minute, shown atop the chats list
        String offers = run.host + "web/offers";
        publishBanner("{\"id\":\"offers\",\"start\":\"" + format.format(start - 3660000L) + "\",\"end\":\""
                + format.format(start + 86400000L) + "\",\"action\":\"evbenex://ui/web?url=" + offers + "\","
                + "\"banner\":\"Weekend offers\"}");

        // the app's settings name the rule main_banner_new: its banner is booked for its start
        run.launchLoggedIn(a);
        AlarmEventManager events = UserDataManager.getAlarmEventManager();
        AlarmEvent booked = null;
        for (int i = 0; i < 600 && (booked = events.getUserEvent(a, "main_banner_spring")) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(booked);
        assertEquals(14, booked.type);
        assertEquals(start, booked.time);
        // when the alarm fires at its start, the notification is posted; tapped, the main page opens the banner's page
        JobRun.offMain(() -> events.dispatchEventsAt(start));
        Notification banner = null;
        for (int i = 0; i < 600 && (banner = notificationWithText(app, "The spring sale starts now")) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(notifications(app), banner);
        Activity main = Robolectric.buildActivity(DalvenoMainActivity.class, shadowOf(banner.contentIntent).getSavedIntent()).setup().get();
        Intent web = run.nextStarted(WebViewActivity.class);
        assertEquals(page, web.getBundleExtra("fragment_args").getString("web_url"));
        // the running banner atop the chats list opens its page
        for (int i = 0; i < 600 && JobRun.findText(main.getWindow().getDecorView(), "Weekend offers") == null; i++) {
            JobRun.idle(1);
        }
        JobRun.tap(main, "Weekend offers");
        web = run.nextStarted(WebViewActivity.class);
        assertEquals(offers, web.getBundleExtra("fragment_args").getString("web_url"));
    }

    @Test
    public void groupJoinRequestIsNotifiedToTheOwnerWhoApprovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginEntry a = run.signUp("13800002491");
        LoginEntry c = run.signUp("13800002492");
        final String[] gid = new String[1];
        JobRun.off(() -> {
            gid[0] = GroupApi.createGroup(a, "Book club", 0, "onetoone");
            assertTrue(GroupApi.setVerificationLevel(a, gid[0], "need_admin_allowed"));
        });
        run.launchLoggedIn(a);
        // C asks to join A's group, which needs a manager's approval
        JobRun.off(() -> assertEquals("wait", GroupApi.joinGroup(c, gid[0], "").result));
        // A's app posts the group-notice thread's notification; tapped, it opens the group notices
        Notification note = null;
        for (int i = 0; i < 600 && note == null; i++) {
            JobRun.idle(1);
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if ("group_notification".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("from"))) {
                    note = n;
                }
            }
        }
        assertNotNull(notifications(app), note);
        String text = String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.endsWith(" asked to join Book club"));
        note.contentIntent.send();
        run.startNext(DalvenoMainActivity.class);
        Activity notices = nextPage("Accept");
        assertEquals("GroupNotificationListFragment", JobRun.page(notices));
        // Accept: C is a member on the server, and the request shows as accepted
        JobRun.tap(notices, "Accept");
        final List<String> members = new ArrayList<>();
        for (int i = 0; i < 100 && !members.contains(PhoneNumberHelper.formatHid(c.hid)); i++) {
            JobRun.off(() -> {
                members.clear();
                GroupApi.fetchGroupMembers(a, gid[0], members);
            });
            JobRun.idle(1);
        }
        assertTrue(members.toString(), members.contains(PhoneNumberHelper.formatHid(c.hid)));
        for (int i = 0; i < 600 && JobRun.findText(notices.getWindow().getDecorView(), "Accepted") == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(notices), JobRun.findText(notices.getWindow().getDecorView(), "Accepted"));
    }

    @Test
    public void analyticsHitsAreKeptAndADebugDepositIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginEntry a = run.signUp("13800002496");
        Activity main = run.launchLoggedIn(a);
        // the launch's and a tab tap's analytics hits are kept
        Tracker tracker = AnalyticsTracker.getInstance().defaultTracker;
        int launched = tracker.getHits().size();
        assertTrue(launched > 0);
        JobRun.tap(main, "Discover");
        assertTrue(tracker.getHits().toString(), tracker.getHits().size() > launched);
        // an operator's deposit pushes the deposit notification, as a chain deposit does
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(run.host
                + "debug/deposit?user=" + a.hid + "&currency=YEE&amount=100000000").openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
        for (int i = 0; i < 600 && !notifications(app).contains("[Deposit]"); i++) {
            JobRun.idle(1);
        }
        assertTrue(notifications(app), notifications(app).contains("[Deposit]"));
    }

    /** An operator publishes a main banner on the server. */
    static void publishBanner(String json) throws Exception {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(run.host + "debug/banner").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    /** The next page the app opens in the page host, once it shows this text (bounded generously for a loaded machine). */
    static Activity nextPage(String text) throws Exception {
        Intent next = null;
        for (int i = 0; i < 6 && next == null; i++) {
            next = run.nextStarted(DalvenoContainerActivity.class);
        }
        assertNotNull(run.started.toString(), next);
        Activity page = Robolectric.buildActivity(DalvenoContainerActivity.class, next).setup().get();
        for (int i = 0; i < 600 && JobRun.findText(page.getWindow().getDecorView(), text) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(page), JobRun.findText(page.getWindow().getDecorView(), text));
        return page;
    }

    static Notification notificationWithText(Application app, String text) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The UI service hands the intent to its job queue; the system runs the job's work. */
    static void runUiWork(Intent intent) throws Exception {
        Robolectric.buildService(DalvenoUiService.class, intent).create().startCommand(0, 1);
        java.lang.reflect.Method work = DalvenoUiJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(DalvenoUiJobIntentService.class).create().get(), intent);
        JobRun.idle(5);
    }

    /** The system alarm that wakes the app for its alarm events, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmEventAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && "dalveno.actions.ACTION_ALARM_EVENT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    static String notifications(Application app) {
        StringBuilder out = new StringBuilder();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append('[').append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(']');
        }
        return out.toString();
    }
}
