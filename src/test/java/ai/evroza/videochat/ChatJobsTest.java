package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.svc.DalvenoService;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/** §4 "Send text" and §20 push channel: A sends through the app, B reads it on its own push connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    static JobRun run;
    ReplacementServer server;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        run = JobRun.start();
    }

    @AfterClass
    public static void stopServer() {
        run.stop();
    }

    @Before
    public void setUp() throws Exception {
        server = run.server;
        app = RuntimeEnvironment.getApplication();
        String host = "http://127.0.0.1:" + server.httpPort() + "/";
        HostConfig.apiHost = HostConfig.pushHost = HostConfig.yeeHost = host;
        HostConfig.imHost = HostConfig.cdnHost = HostConfig.customHost = host;
        PushRegPacket.useLoginBlock = false;
        ServerConfig push = ServerConfig.getInstance();
        push.pushAddr = "127.0.0.1:" + server.pushPort();
        ServerConfig.apply(push);
        assertTrue(SpellDictionary.load(app));
    }

    /** Sign-up by SMS code and login, as the registration pages do (off the main thread). */
    LoginEntry signUp(final String phone) throws Exception {
        final LoginEntry[] out = new LoginEntry[1];
        Thread t = new Thread(() -> {
            LoginEntry entry = (LoginEntry) AccountApi.verifyRegistration(phone, "CN", "").data;
            AccountApi.verifySmsCode(entry, server.smsCode(entry.phoneNumber));
            UserApi.login(entry);
            out[0] = entry;
        });
        t.start();
        t.join(30000);
        assertNotNull(out[0]);
        return out[0];
    }

    @Test
    public void textSentByAReachesBAndStaysInAConversationList() throws Exception {
        LoginEntry b = signUp("13800000091");
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));

        // A is the app: its login saved, its service bound, as after sign-up on a phone
        LoginEntry a = signUp("13800000092");
        ServiceLocator.getAccountManager().setLoginEntry(a);
        Intent intent = new Intent(app, DalvenoService.class);
        IBinder portal = Robolectric.buildService(DalvenoService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalvenoService.class), portal);
        // the data centre the app holds (static, may be left by an earlier test) is this server
        final String base = "\"http://127.0.0.1:" + server.httpPort() + "\"";
        final IdcConfig idc = IdcConfig.parse("{\"idcIdx\":0,\"uc\":" + base + ",\"uc_ssl\":" + base + ",\"pfm\":" + base
                + ",\"pfm_ssl\":" + base + ",\"doodle\":" + base + ",\"doodle_ssl\":" + base + ",\"wallet_ssl\":" + base + "}");
        idc.cc = 86;
        JobRun.idle(25); // past the 2 s throttle of the application's own bind attempt
        ServiceInteractor.initServiceInteractor(app, true, false);
        // the splash page's silent login, on a worker thread
        final boolean[] loggedIn = new boolean[1];
        Thread login = new Thread(() -> {
            try {
                // the service logout LogoutFragment sends, dropping an earlier account (and its data centre)
                DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                        ServiceInteractor.getBinder("dalveno.connection")).isPeerOnline(a.rid);
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
            idc.applyToConfig();
            loggedIn[0] = LoginManager.peekInstance().loginSilently();
        });
        login.start();
        for (int i = 0; i < 200 && login.isAlive(); i++) {
            JobRun.idle(1);
        }
        assertTrue("A logged in through the service", loggedIn[0]);

        // as the reply action and the input bar build a text message
        MessageEntry message = new MessageEntry();
        message.uuid = UUID.randomUUID().toString();
        message.type = 5;
        message.mimeType = "text/plain";
        message.senderHid = a.hid;
        message.timestamp = System.currentTimeMillis();
        message.direction = 1;
        message.senderId = b.hid;
        message.body = "hello from A";
        assertTrue(MessageActions.getInstance().sendMessage(message));

        final PayloadHyperText[] got = new PayloadHyperText[1];
        Thread reader = new Thread(() -> {
            try {
                got[0] = (PayloadHyperText) bPush.next("HyperText");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.start();
        for (int i = 0; i < 200 && reader.isAlive(); i++) {
            JobRun.idle(1);
        }
        bPush.socket.close();
        assertNotNull("B got a HyperText", got[0]);
        assertEquals(a.phoneNumber, got[0].from);
        // B's side: the packet goes to the app's HyperText handler of B's own message store
        MessageStore bStore = new MessageStore(app, b.hid, ServiceLocator.getServiceSettings("chat-b"), null);
        assertTrue(bStore.saveHyperText(got[0], null));
        MessageEntry received = bStore.loadMessage(message.uuid);
        assertEquals("hello from A", received.body);
        assertEquals(2, received.direction);
        assertEquals(a.hid, received.senderHid);
        assertTrue(bStore.hasConversation(a.hid));

        MessageStore store = UserDataManager.getChatManager();
        assertTrue(store.hasConversation(b.hid));
        assertEquals(message.uuid, store.getLatestMessageUuid(b.hid));
        assertEquals("hello from A", store.loadMessage(message.uuid).body);
    }

    @Test
    public void aFileGoesToBAndBsFileOpensInAsChat() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000093");
        LoginEntry b = run.signUp("13800000094");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "+" › File: the system's chooser, and the file picked in it comes back to the chat
        Activity chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "File");
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        java.io.File notes = new java.io.File(chat.getFilesDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "minutes of the meeting".getBytes("UTF-8"));
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(notes)));
        PayloadHyperText file = ConversationJobsTest.awaitText(bPush, null);
        MessageEntry got = MessageEntry.fromJson(file.body);
        assertEquals(MessageEntry.TYPE_FILE_META, got.type);
        assertEquals("notes.txt", got.fileMeta.filename);
        assertEquals(notes.length(), got.fileMeta.size);
        // B's phone opens it: the package's detail and each slice from its url, joined
        final FilePackageEntry[] pkg = new FilePackageEntry[1];
        JobRun.off(() -> pkg[0] = new FileTransferApi().fetchFilePackage(b, got.fileMeta.fid, a.hid, b.hid).second);
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        FilePackageEntry.FileSlice[] slices = pkg[0].slices.toArray(new FilePackageEntry.FileSlice[pkg[0].slices.size()]);
        for (int i = 1; i < slices.length; i++) {
            try (java.io.InputStream in = new java.net.URL(slices[i].url).openStream()) {
                joined.write(in.readAllBytes());
            }
        }
        assertEquals("minutes of the meeting", joined.toString("UTF-8"));
        // B's phone sends it on to A under another name, as its forward does (the same package on the server)
        sendOn(bPush, file, a, "minutes.txt");
        // the chat shows B's file (hf.xml's cell), and its page opens it in the phone's viewer
        ConversationJobsTest.waitShown(chat, "minutes.txt");
        JobRun.tap(chat, "minutes.txt");
        Activity opened = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter views = new android.content.IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, views);
        ConversationJobsTest.waitShown(opened, "Open");
        JobRun.tap(opened, "Open");
        Intent view = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // the phone's own copy of that package (it sent it): the viewer gets it through the app's file provider
        assertEquals("ai.evroza.videochat.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/notes.txt"));
        // a phone whose only viewer takes no text files: the file goes to it as a file of any type
        shadowOf(app.getPackageManager()).removeActivity(viewer);
        ComponentName other = new ComponentName("com.example.viewer", "com.example.viewer.Pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        android.content.IntentFilter pdf = new android.content.IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, pdf);
        JobRun.tap(opened, "Open");
        view = shadowOf(opened).getNextStartedActivity();
        assertEquals("*/*", view.getType());
        assertNotNull("the file goes with it", view.getData());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/notes.txt"));
        // A's own PDF, on a phone that has never asked for storage: the viewer's Share asks the system for it
        chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "File");
        chooser = shadowOf(chat).getNextStartedActivityForResult();
        java.io.File report = new java.io.File(chat.getFilesDir(), "report.pdf");
        java.nio.file.Files.write(report.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(report)));
        ConversationJobsTest.awaitText(bPush, null);
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConversationJobsTest.waitShown(chat, "report.pdf");
        JobRun.tap(chat, "report.pdf");
        Activity pdfView = run.startNext(com.dalveno.ui.file.PdfViewerActivity.class);
        ((android.support.v7.widget.Toolbar) pdfView.findViewById(R.id.an2)).getMenu().performIdentifierAction(R.id.ac0, 0);
        JobRun.idle(10);
        assertNotNull("the system asks for storage", shadowOf(pdfView).getLastRequestedPermission());
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pdfView).getLastRequestedPermission().requestedPermissions[0]);
        bPush.close();
    }

    /** B's phone sends a received file on to A under another name, as its forward does (the same package on the server). */
    static void sendOn(JobRun.PushClient bPush, PayloadHyperText file, LoginEntry a, String filename) throws Exception {
        JSONObject fwd = new JSONObject(file.body.toString());
        fwd.put("uuid", UUID.randomUUID().toString());
        fwd.getJSONObject("meta").put("filename", filename);
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.payloadText = fwd.toString();
        bPush.send(p);
    }

    /** The replacement server's lock: while the test holds it, no request is answered (a slow network). */
    Object serverLock() throws Exception {
        java.lang.reflect.Field store = ReplacementServer.class.getDeclaredField("store");
        store.setAccessible(true);
        return store.get(server);
    }

    @Test
    public void aFileUploadAndDownloadAreCancelledAndShowAsTheyStand() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000063");
        LoginEntry b = run.signUp("13800000064");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "+" › File on a slow network: the cell shows the upload, and its button cancels it (the message goes)
        Activity chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "File");
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        java.io.File draft = new java.io.File(chat.getFilesDir(), "draft.txt");
        java.nio.file.Files.write(draft.toPath(), "not for sending".getBytes("UTF-8"));
        Object answers = serverLock();
        synchronized (answers) {
            shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(draft)));
            ConversationJobsTest.waitShown(chat, "Uploading");
            View cell = JobRun.findText(chat.getWindow().getDecorView(), "draft.txt");
            while (!(cell instanceof FileMessageCell)) {
                cell = (View) cell.getParent();
            }
            View cancel = cell.findViewById(R.id.a_6); // the own message's status button
            assertTrue(cancel.isShown());
            assertTrue(cancel.performClick());
            for (int i = 0; i < 100 && JobRun.findText(chat.getWindow().getDecorView(), "draft.txt") != null; i++) {
                JobRun.idle(1);
            }
            assertEquals(JobRun.show(chat), null, JobRun.findText(chat.getWindow().getDecorView(), "draft.txt"));
            // and from the chat reopened
            chat.finish();
            JobRun.idle(5);
            chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "File");
            assertEquals(JobRun.show(chat), null, JobRun.findText(chat.getWindow().getDecorView(), "draft.txt"));
        }
        // the next file reaches B (the cancelled one never does); B sends it back under another name, and A,
        // who no longer holds it, opens its page
        java.io.File notes = new java.io.File(chat.getFilesDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "minutes of the meeting".getBytes("UTF-8"));
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(notes)));
        PayloadHyperText file = ConversationJobsTest.awaitText(bPush, null);
        assertEquals("notes.txt", MessageEntry.fromJson(file.body).fileMeta.filename);
        assertTrue(notes.delete());
        sendOn(bPush, file, a, "minutes.txt");
        bPush.close();
        ConversationJobsTest.waitShown(chat, "minutes.txt");
        JobRun.tap(chat, "minutes.txt");
        Activity page = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(page, "Download");
        // Download on a slow network shows Cancel, so does the page reopened, and Cancel stops it: Download
        // again, and no file comes once the network answers
        synchronized (answers) {
            JobRun.tap(page, "Download");
            ConversationJobsTest.waitShown(page, "Cancel");
            page.finish();
            JobRun.idle(5);
            JobRun.tap(chat, "minutes.txt");
            page = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
            ConversationJobsTest.waitShown(page, "Cancel");
            JobRun.tap(page, "Cancel");
            ConversationJobsTest.waitShown(page, "Download");
        }
        JobRun.idle(30);
        String shown = JobRun.show(page);
        assertTrue(shown, shown.contains("[Download]"));
        assertFalse(shown, shown.contains("[Open]"));
    }

    @Test
    public void aReminderSetInAChatShowsItsDialogWhenDue() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000095");
        LoginEntry b = run.signUp("13800000096");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, android.provider.CalendarContract.AUTHORITY);
        // "+" › Reminder: a text, the date picker's and then the time picker's defaults (five minutes on), Add to calendar, Send
        com.dalveno.ui.conversation.ConversationActivity.openConversation(main, b.hid);
        org.robolectric.android.controller.ActivityController<? extends Activity> chat =
                run.startNextController(com.dalveno.ui.conversation.ConversationActivity.class);
        Activity edit = reminderEditor(chat.get(), "call the plumber");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobRun.idle(5);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobRun.idle(5);
        JobRun.tapAction(edit, "Send");
        // the chat shows it set, and it is in the phone's calendar
        ConversationJobsTest.waitShown(chat.get(), "Reminder set");
        CalendarAlarmManager alarms = UserDataManager.getCalendarAlarmManager();
        for (int i = 0; i < 300 && (alarms.queryDueAlarms(Long.MAX_VALUE).isEmpty() || calendar.events.isEmpty()); i++) {
            JobRun.idle(1);
        }
        assertEquals("call the plumber", calendar.events.get(0).getAsString(android.provider.CalendarContract.Events.TITLE));
        AlarmEntry alarm = alarms.queryDueAlarms(Long.MAX_VALUE).get(0);
        assertEquals("call the plumber", alarm.body);
        // five minutes on (the stored time is due by the wall clock), A comes back to the chat
        alarm.time = System.currentTimeMillis() - 1000;
        alarms.updateAlarm(alarm);
        chat.pause();
        chat.resume();
        Activity dialogs = run.startNext(com.dalveno.ui.DalvenoDialogHandlerActivity.class);
        View shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            JobRun.idle(1);
            for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                shown = JobRun.findText(root, "call the plumber") != null ? root : shown;
            }
        }
        assertNotNull("the due reminder's dialog", shown);
        String texts = JobRun.texts(shown);
        assertTrue(texts, texts.contains("[Reminder due]"));
        ConversationJobsTest.tapIn(shown, "Open chat");
        assertTrue(dialogs.isFinishing());
        assertEquals(b.hid, run.nextStarted(com.dalveno.ui.conversation.ConversationActivity.class).getStringExtra(com.dalveno.ui.conversation.ConversationActivity.EXTRA_CONVERSATION_ID));
        // the chat shows it due; a tap on its cell shows it again (AlarmDialogs.showAlarmReminder, ci.xml)
        ConversationJobsTest.waitShown(chat.get(), "Reminder due");
        JobRun.tap(chat.get(), "Reminder due");
        View again = reminderWindow("call the plumber");
        String shownAgain = JobRun.texts(again);
        assertTrue(shownAgain, shownAgain.contains("[Reminder]") && shownAgain.contains("[Details]"));
        // calendar access taken back in the phone's settings: the open panel's Reminder asks again to write to the calendar
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        ConversationJobsTest.tapItem(chat.get(), "Reminder");
        assertEquals(android.Manifest.permission.WRITE_CALENDAR, shadowOf(chat.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aReminderBSetsOnTheChatRemindsAWhoAddsItToHerCalendar() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800003701");
        LoginEntry b = run.signUp("13800003702");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, android.provider.CalendarContract.AUTHORITY);
        com.dalveno.ui.conversation.ConversationActivity.openConversation(main, b.hid);
        org.robolectric.android.controller.ActivityController<? extends Activity> chat =
                run.startNextController(com.dalveno.ui.conversation.ConversationActivity.class);
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // B's app sends a reminder five minutes on
        AlarmEntry set = sendReminder(bPush, b, a, "bring the tickets");
        // A's chat shows it; it is kept and booked on A's side
        ConversationJobsTest.waitShown(chat.get(), "Reminder received");
        AlarmEntry kept = UserDataManager.getCalendarAlarmManager().getAlarm(set.id);
        assertEquals(b.hid, kept.title);
        assertEquals(b.hid, kept.remark);
        assertNotNull(UserDataManager.getAlarmEventManager().getUserEvent(a, set.id));
        // a tap on its cell: Add to calendar puts it in A's calendar
        JobRun.tap(chat.get(), "Reminder received");
        ConversationJobsTest.tapIn(reminderWindow("bring the tickets"), "Add to calendar");
        for (int i = 0; i < 100 && !UserDataManager.getCalendarAlarmManager().getAlarm(set.id).isValid(); i++) {
            JobRun.idle(1);
        }
        assertEquals("bring the tickets", calendar.events.get(0).getAsString(android.provider.CalendarContract.Events.TITLE));
        // when it is due (its stored time moved, as the wall clock would) A is reminded
        kept = UserDataManager.getCalendarAlarmManager().getAlarm(set.id);
        assertTrue(kept.isValid());
        kept.time = System.currentTimeMillis() - 1000;
        UserDataManager.getCalendarAlarmManager().updateAlarm(kept);
        chat.pause();
        chat.resume();
        run.startNext(com.dalveno.ui.DalvenoDialogHandlerActivity.class);
        String due = JobRun.texts(reminderWindow("bring the tickets"));
        assertTrue(due, due.contains("[Reminder due]"));
        bPush.close();
    }

    /** B's app sends A a reminder five minutes on, as BusinessMessages.sendAlarm builds it. */
    /** "+" › Reminder in the open chat, its text typed and the date picker open. */
    Activity reminderEditor(Activity chat, String text) throws Exception {
        chat.findViewById(R.id.l6).performClick();
        JobRun.idle(10);
        ConversationJobsTest.tapItem(chat, "Reminder");
        Activity edit = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        ((android.widget.EditText) edit.findViewById(R.id.bs)).setText(text);
        JobRun.tap(edit, "No date set");
        return edit;
    }

    static AlarmEntry sendReminder(JobRun.PushClient bPush, LoginEntry b, LoginEntry a, String body) throws Exception {
        AlarmEntry set = new AlarmEntry();
        set.time = System.currentTimeMillis() + 300000;
        set.body = body;
        set.state = "REMINDER_CREATED";
        set.id = UUID.randomUUID().toString();
        set.creatorTimeZone = java.util.TimeZone.getDefault().getID();
        MessageEntry m = new MessageEntry();
        m.uuid = UUID.randomUUID().toString();
        m.type = MessageEntry.TYPE_ALARM;
        m.mimeType = "application/alarm";
        m.senderHid = b.hid;
        m.timestamp = System.currentTimeMillis();
        m.body = set.toJson().toString();
        m.direction = 5;
        m.senderId = a.hid;
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.payloadText = m.toJson();
        bPush.send(p);
        return set;
    }

    /** The reminder dialog (AlarmDialogs' float view on the window manager) showing this text, waited for. */
    static View reminderWindow(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            JobRun.idle(1);
            for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                if (root instanceof com.dalveno.cmp.ResponseBackKeyFrameLayout && JobRun.findText(root, text) != null) {
                    return root;
                }
            }
        }
        throw new AssertionError("no window shows " + text);
    }

    /** The phone's calendar, which Robolectric lacks (CalendarHelper's calls): one calendar; the events added are kept. */
    public static class PhoneCalendar extends JobRun.ReadOnlyProvider {
        final java.util.List<android.content.ContentValues> events = new java.util.ArrayList<>();

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args,
                String order) {
            android.database.MatrixCursor out = new android.database.MatrixCursor(projection);
            out.addRow(new Object[] {1L});
            return out;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            if (uri.getPath().startsWith("/events")) {
                events.add(values);
            }
            return android.content.ContentUris.withAppendedId(uri, events.size());
        }
    }

    @Test
    public void aRegisteredFriendsCardCarriesHimAndShowsAsOne() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000097");
        LoginEntry b = run.signUp("13800000098");
        LoginEntry c = run.signUp("13800000099");
        JobRun.off(() -> {
            JobRun.befriend(a, b);
            JobRun.befriend(a, c);
        });
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient cPush = new JobRun.PushClient(server.pushPort(), c);
        assertEquals("OK", new JSONObject(cPush.firstFrame()).getJSONObject("m").getString("state"));
        ConversationJobsTest.bSends(cPush, a, "hello from C");
        ConversationJobsTest.waitShown(main, "hello from C");
        cPush.close();
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // "+" › Contact card › C (a recent chat) › OK: the card B gets names C's account and number
        Activity chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "Contact card");
        Activity picker = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(picker, "+8613800****99");
        ConversationJobsTest.tapItem(picker, "+8613800****99");
        ConversationJobsTest.tapIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        PayloadHyperText card = ConversationJobsTest.awaitText(bPush, null);
        com.dalveno.library.entry.VCardEntry got = com.dalveno.library.entry.VCardEntry.parseVCard(card.messageBody);
        assertEquals(c.hid, got.hid);
        assertEquals("+" + c.phoneNumber.replace("+", ""), got.phoneNumber);
        // B sends it back: A's chat shows C's card as a registered contact's
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.ctime = System.currentTimeMillis();
        p.uuid = UUID.randomUUID().toString();
        p.mimeType = "text/vcard";
        p.messageBody = card.messageBody;
        p.payloadText = p.toJsonString();
        bPush.send(p);
        bPush.close();
        Activity chat2 = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        for (int i = 0; i < 300 && !JobRun.texts(chat2.getWindow().getDecorView()).contains("[Shared contact]"); i++) {
            JobRun.idle(1);
        }
        String shown = JobRun.show(chat2);
        assertTrue(shown, shown.contains("[Shared contact] [+8613800****99] [Contact card]"));
        assertFalse(shown, shown.contains("Not on Evbenex yet"));
    }

    /** The phone's geocoder, which names the GPS fix (Robolectric's knows no places). */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class NamingGeocoder {
        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address place = new android.location.Address(java.util.Locale.US);
            place.setAddressLine(0, "People's Square, Shanghai");
            return java.util.Collections.singletonList(place);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = NamingGeocoder.class)
    public void aPlaceSentByAReachesBAndOpensInTheViewer() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000081");
        LoginEntry b = run.signUp("13800000082");
        JobRun.off(() -> JobRun.befriend(a, b));
        // a phone with Play services, location on and a GPS fix
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager gps = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // "+" › Location: the map readies on the fix, and a tap on the pin sends the place found there
        Activity chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "Location");
        Activity picker = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        JobRun.idle(20);
        assertTrue(picker.findViewById(R.id.ne).performClick());
        PayloadHyperText sent = ConversationJobsTest.awaitText(bPush, null);
        bPush.close();
        MessageEntry got = MessageEntry.fromJson(sent.body);
        assertEquals("People's Square, Shanghai", got.location.name);
        assertEquals(31.2304, got.location.latitude, 1e-6);
        assertEquals(121.4737, got.location.longitude, 1e-6);
        // A's chat shows it, and a tap opens it in the viewer
        ConversationJobsTest.waitShown(chat, "People's Square, Shanghai");
        JobRun.tap(chat, "People's Square, Shanghai");
        Activity viewer = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(viewer, "People's Square, Shanghai");
    }

    @Test
    public void aPlaceFromBShowsInTheViewerWhenARefusesHisLocation() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000083");
        LoginEntry b = run.signUp("13800000084");
        JobRun.off(() -> JobRun.befriend(a, b));
        // a phone with Play services whose user has not let the app read his location
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // B sends A a place
        MessageEntry place = new MessageEntry();
        place.uuid = UUID.randomUUID().toString();
        place.type = 26;
        place.mimeType = "application/location";
        place.timestamp = System.currentTimeMillis();
        place.location = new com.dalveno.library.entry.LocationEntry();
        place.location.address = "Peace Hotel";
        place.location.name = "20 Nanjing Road, Shanghai";
        place.location.latitude = 31.2404;
        place.location.longitude = 121.4903;
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.payloadText = place.toJson();
        bPush.send(p);
        bPush.close();
        // A taps it in the chat; the viewer asks for his location and he refuses: it still shows the place
        com.dalveno.ui.conversation.ConversationActivity.openConversation(main, b.hid);
        Activity chat = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        ConversationJobsTest.waitShown(chat, "Peace Hotel");
        JobRun.tap(chat, "Peace Hotel");
        Activity viewer = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = null;
        for (int i = 0; i < 300 && (asked = shadowOf(viewer).getLastRequestedPermission()) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(viewer), asked);
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        ConversationJobsTest.waitShown(viewer, "20 Nanjing Road, Shanghai");
        assertNotNull(JobRun.findText(viewer.getWindow().getDecorView(), "Peace Hotel"));
    }

    @Test
    public void aVideoMessageFromBPlaysToItsEnd() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800000090");
        LoginEntry b = run.signUp("13800000089");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        // B's phone uploads a 3-second clip's one slice and makes its package, as VideoManager does, then sends it
        FilePackageEntry pkg = new FilePackageEntry();
        pkg.tarFileKey = UUID.randomUUID().toString();
        pkg.mediaType = "video/MP2T";
        pkg.duration = 3000;
        pkg.width = 320;
        pkg.height = 240;
        FilePackageEntry.FileSlice slice = new FilePackageEntry.FileSlice();
        slice.type = "video/MP2T";
        slice.duration = 3000;
        byte[] ts = new byte[188 * 20];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
        }
        pkg.size = ts.length;
        JobRun.off(() -> {
            assertTrue(VideoManager.uploadSlice(b, slice, false, ts, 0, ts.length, a.hid));
            pkg.slices.add(new FilePackageEntry.FileSlice());
            pkg.slices.add(slice);
            assertTrue(FileApi.createFilePackage(b, pkg, a.hid));
        });
        JSONObject meta = new JSONObject().put("videoUUID", pkg.tarFileKey).put("videoFID", pkg.fid).put("duration", 3000)
                .put("width", 320).put("height", 240).put("size", ts.length);
        PayloadHyperText p = new PayloadHyperText();
        p.to = "+" + a.phoneNumber.replace("+", "");
        p.lifetime = 5184000L;
        p.action = 5;
        p.payloadText = new JSONObject().put("ctime", System.currentTimeMillis()).put("uuid", UUID.randomUUID().toString())
                .put("MIMETYPE", "video/MP2T").put("meta", meta).toString();
        bPush.send(p);
        bPush.close();
        ConversationJobsTest.waitShown(main, "+8613800****89");
        JobRun.tap(main, "+8613800****89");
        Activity chat = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        View clip = null;
        for (int i = 0; i < 300 && (clip = ConversationJobsTest.findShown(chat.getWindow().getDecorView(), v -> v.getId() == R.id.au2)) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(chat), clip);
        // the first tap fetches the clip, the second opens it in the preview, which plays it to its end
        JobRun.idle(30);
        clip.performClick();
        JobRun.idle(30);
        clip.performClick();
        JobRun.idle(10);
        Activity preview = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        View root = preview.getWindow().getDecorView();
        String seen = "";
        for (int i = 0; i < 100 && !seen.equals("00:03/00:03"); i++) {
            JobRun.idle(1);
            android.widget.TextView d = root.findViewById(R.id.ado), p2 = root.findViewById(R.id.adp);
            seen = (p2 == null ? "-" : p2.getText()) + "/" + (d == null ? "-" : d.getText());
        }
        assertEquals("00:03/00:03", seen);
    }

    @Test
    public void aReminderForAPassedTimeOrRefusedByTheCalendarSaysSo() throws Exception {
        run.point();
        LoginEntry a = run.signUp("13800004521");
        LoginEntry b = run.signUp("13800004522");
        JobRun.off(() -> JobRun.befriend(a, b));
        Activity main = run.launchLoggedIn(a);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        com.dalveno.ui.conversation.ConversationActivity.openConversation(main, b.hid);
        org.robolectric.android.controller.ActivityController<? extends Activity> chat =
                run.startNextController(com.dalveno.ui.conversation.ConversationActivity.class);
        // "+" › Reminder for yesterday: the app says the time has passed
        Activity edit = reminderEditor(chat.get(), "water the plants");
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        date.updateDate(yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH), yesterday.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobRun.idle(5);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobRun.idle(5);
        String note = JobRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(note, note.contains("[This time has passed. Choose a later time.]"));
        JobRun.tapInDialog("OK");
        // B's reminder, added to A's calendar, which refuses (the phone has no calendar to add to): the app says so
        JobRun.PushClient bPush = new JobRun.PushClient(server.pushPort(), b);
        assertEquals("OK", new JSONObject(bPush.firstFrame()).getJSONObject("m").getString("state"));
        AlarmEntry set = sendReminder(bPush, b, a, "feed the cat");
        ConversationJobsTest.waitShown(chat.get(), "Reminder received");
        JobRun.tap(chat.get(), "Reminder received");
        ConversationJobsTest.tapIn(reminderWindow("feed the cat"), "Add to calendar");
        OtcJobsTest.waitFor("calendar note", () -> SnackbarUtils.currentSnackbar != null && SnackbarUtils.currentSnackbar.get() != null
                && JobRun.findText(SnackbarUtils.currentSnackbar.get().getView(), "Could not add the reminder to the calendar.") != null);
        assertFalse(UserDataManager.getCalendarAlarmManager().getAlarm(set.id).isValid());
        bPush.close();
    }

    // job: My stickers with no package installed: the page says there are none
    @Test
    public void myStickersWithNoPackageSaysSo() throws Exception {
        run.point();
        Activity main = run.launchLoggedIn(run.signUp("13800001331"));
        JobRun.tap(main, "Stickers");
        Activity store = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        JobRun.tap(store, "My stickers");
        Activity mine = run.startNext(com.dalveno.ui.DalvenoContainerActivity.class);
        assertEquals("StickerManageFragment", JobRun.page(mine));
        ConversationJobsTest.waitShown(mine, "No sticker packages yet");
    }
}
