package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.support.design.widget.TabLayout;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.pager.CommonPagerActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/** §3 login and account, §18 settings and my profile: each job started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static JobRun run;

    @BeforeClass
    public static void startServer() throws Exception {
        run = JobRun.start();
    }

    @AfterClass
    public static void stopServer() {
        run.stop();
        AccountApi.requestCount = 0;
    }

    @After
    public void tearDown() {
        // the app's static state outlives the test: leave it logged out, as a new install starts
        if (ServiceLocator.getAccountManager().getLoginEntry() != null) {
            ServiceLocator.getAccountManager().logout();
        }
    }

    @Before
    public void setUp() {
        run.point();
        // each test is a new app process: the app's own request throttle starts anew
        AccountApi.requestCount = 0;
    }

    /** Main › Me, then a row of the Me page: the page it opens. */
    Activity fromMe(Activity main, String row) throws Exception {
        ((TabLayout) main.findViewById(R.id.azb)).getTabAt(3).select();
        JobRun.idle(5);
        JobRun.tap(main, row);
        return run.startNext(DalvenoContainerActivity.class);
    }

    @Test
    public void settingsRowsOpenWhatTheySayAndLogOut() throws Exception {
        LoginEntry me = run.signUp("13800001801");
        Activity main = run.launchLoggedIn(me);
        assertEquals("PermissionCheckFragment", JobRun.page(fromMe(main, "Permission check")));
        assertEquals("SettingsFragment", JobRun.page(fromMe(main, "Privacy")));
        Activity hub = fromMe(main, "Settings");
        assertEquals("SettingsFragment2", JobRun.page(hub));

        // Chat rooms switched off: Settings offers the page again, its switch off, to switch them back on
        JobRun.tap(hub, "Chat rooms");
        JobRun.tap(run.startNext(DalvenoContainerActivity.class), "Show chat rooms on the discovery page");
        JobRun.tap(fromMe(main, "Settings"), "Chat rooms");
        Activity rooms = run.startNext(DalvenoContainerActivity.class);
        assertFalse(((android.widget.Checkable) rooms.findViewById(R.id.aku)).isChecked());
        JobRun.tap(rooms, "Show chat rooms on the discovery page");
        assertTrue(((android.widget.Checkable) rooms.findViewById(R.id.aku)).isChecked());

        JobRun.tap(hub, "Language");
        assertEquals("LanguageSelectionFragment", JobRun.page(run.startNext(DalvenoContainerActivity.class)));
        JobRun.tap(hub, "Network check");
        Activity net = run.startNext(DalvenoContainerActivity.class);
        assertEquals("NetworkConnFragment", JobRun.page(net));
        // connected to the server: it says so and offers to check again
        ContactsJobsTest.shows(net, "Your network works normally.", "Check again");
        // permission and background diagnosis: each row shows its check
        JobRun.tap(hub, "Permission check");
        Activity diagnosis = run.startNext(DalvenoContainerActivity.class);
        String shown = JobRun.texts(diagnosis.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[Calls] [Allow] [Contacts] [Allow] [Battery optimization]"));
        // microphone and camera granted: the Calls check says so
        org.robolectric.Shadows.shadowOf(diagnosis.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        JobRun.tap(diagnosis, "Calls");
        assertTrue(dialogShown("Calls are allowed: the microphone and camera can be used."));
        JobRun.tapInDialog("OK");
        // contacts refused at the prompt: the Contacts check asks for them
        org.robolectric.Shadows.shadowOf(diagnosis.getApplication()).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        JobRun.tap(diagnosis, "Contacts");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked =
                org.robolectric.Shadows.shadowOf(diagnosis).getLastRequestedPermission();
        diagnosis.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertTrue(dialogShown("Finding friends needs access to your contacts. Open the settings to allow it."));
        JobRun.tapInDialog("OK");
        // contacts allowed, the phone book readable: it says so
        org.robolectric.Shadows.shadowOf(diagnosis.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsJobsTest.PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        ContactsJobsTest.PhoneBook.rows = new Object[][] {{1L, "k1", "Dan", 0L, "+8613800001899"}};
        int before = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        JobRun.tap(diagnosis, "Contacts");
        assertTrue(dialogShown("Contacts are allowed: friends can be found from your contacts."));
        // while it ran, its progress said it was checking
        assertTrue(shownSince(before, "Checking…"));
        JobRun.tapInDialog("OK");
        ContactsJobsTest.PhoneBook.rows = new Object[0][];

        // log out: no password set, so the app first offers to set one
        JobRun.tap(hub, "Log out");
        JobRun.tapInDialog("Log out");
        JobRun.tapInDialog("Log out");
        Activity login = run.startNext(CommonPagerActivity.class);
        assertNull(ServiceLocator.getAccountManager().getLoginEntry());
        // the search index's sync, sent before the log out, arrives now: no index to open, the app runs on
        BroadcastHelper.sendAction("fst.actions.ACTION_SYNC_INDEX");
        JobRun.idle(5);
        assertFalse(login.isFinishing());
        waitFor(login, "LrStartFragment");
    }

    // Me › Settings › Language: a new language saved during a call is refused; after the call it is changed
    @Test
    public void languageChangeRefusedDuringACallAndSavedAfterIt() throws Exception {
        CallJobsTest.callReady(org.robolectric.RuntimeEnvironment.getApplication());
        LoginEntry me = run.signUp("13800001810");
        LoginEntry friend = run.signUp("13800001811");
        JobRun.off(() -> JobRun.befriend(me, friend));
        CallJobsTest.run = run; // B's phone talks to this class's server
        CallJobsTest.Phone b = new CallJobsTest.Phone(friend);
        Activity main = run.launchLoggedIn(me);
        // B calls, A accepts: the call is in progress
        b.ring(me);
        Activity call = run.startNext(com.dalveno.ui.DalvenoCallActivity.class);
        CallJobsTest.accept(call, b);
        Activity hub = fromMe(main, "Settings");
        JobRun.tap(hub, "Language");
        Activity languages = run.startNext(DalvenoContainerActivity.class);
        ContactsJobsTest.tapRow(languages, "Español");
        JobRun.tap(languages, "Save");
        ContactsJobsTest.snackbar("Could not change the language");
        // hung up, the same Save applies the language (the restart after it only records its kill and alarm here)
        JobRun.tap(call, "Hang up");
        b.awaitEnd();
        JobRun.idle(10);
        JobRun.tap(languages, "Save");
        ContactsJobsTest.snackbar("Language changed");
        assertEquals("es", LocaleUtils.getStoredLanguage(languages));
        b.push.close();
        // the language as before, for the tests that follow
        LocaleUtils.setLanguage(LocaleUtils.ENGLISH);
        LocaleUtils.wrapContext(AppContext.getContext());
    }

    // Me › Account › Log out, and the Log out of Account › Delete account's dialog: the phone's store drops
    // the login and never holds it again while the app signs out
    @Test
    public void accountPageLogOutKeepsNoLogin() throws Exception {
        for (String row : new String[] {"Log out", "Delete account"}) {
            LoginEntry me = run.signUp(row.equals("Log out") ? "13800001806" : "13800001807");
            Activity account = fromMe(run.launchLoggedIn(me), "Account");
            // the changes of the stored login: dropped once, never written back
            int[] changes = new int[1];
            android.content.SharedPreferences.OnSharedPreferenceChangeListener watch = (prefs, key) -> {
                changes[0] += "key_last_login".equals(key) ? 1 : 0;
            };
            android.content.SharedPreferences global = SettingsService.getInstance(account).openStore(UserDataManager.GLOBAL_STORE).prefs;
            global.registerOnSharedPreferenceChangeListener(watch);
            JobRun.tap(account, row);
            if (row.equals("Log out")) {
                // no password set, so the app first offers to set one
                JobRun.tapInDialog("Log out");
            } else {
                run.startNext(DalvenoContainerActivity.class);
            }
            JobRun.tapInDialog("Log out");
            assertNotNull(run.nextStarted(CommonPagerActivity.class));
            JobRun.idle(5);
            global.unregisterOnSharedPreferenceChangeListener(watch);
            assertNull(ServiceLocator.getAccountManager().getLoginEntry());
            assertEquals(row, 1, changes[0]);
        }
    }

    @Test
    public void editNamePrivacyUpdateAndAbout() throws Exception {
        final LoginEntry me = run.signUp("13800001802");
        Activity main = run.launchLoggedIn(me);

        // Me › profile › Name: the editor gets the name, the server keeps it
        ActivityController<? extends Activity> editor = openEditor(main, "+8613800****02");
        JobRun.tap(editor.get(), "Name");
        Intent nameIntent = run.nextStarted(DalvenoContainerActivity.class);
        Activity nameEdit = Robolectric.buildActivity(DalvenoContainerActivity.class, nameIntent).setup().get();
        JobRun.idle(5);
        ((EditText) nameEdit.findViewById(R.id.w6)).setText("Bea");
        JobRun.tapAction(nameEdit, "Save");
        JobRun.returnResult(editor, nameIntent, nameEdit);
        JobRun.idle(10);
        assertEquals("Bea", profileName(me));
        assertNotNull(JobRun.findText(editor.get().getWindow().getDecorView(), "Bea"));
        // back on Main, the Me tab's header reads the new name, not the number
        editor.get().onBackPressed();
        JobRun.idle(5);
        assertEquals("Bea", ((TextView) main.findViewById(R.id.azo)).getText().toString());

        // Me › Privacy: each row names its switch, which posts its own key; the server keeps them
        Activity privacy = fromMe(main, "Privacy");
        assertNotNull(JobRun.findText(privacy.getWindow().getDecorView(), "Show your contacts when you were last online"));
        JobRun.tap(privacy, "Last seen");
        JobRun.tap(privacy, "Time zone");
        JobRun.tap(privacy, "Refuse friend requests from group members");
        String settings = serverSettings(me);
        assertTrue(settings, settings.contains("\"lastStartSwitch\":1") && settings.contains("\"tzSwitch\":1")
                && settings.contains("\"addBySwitchGroup\":1"));

        // About: the terms row opens the terms
        JobRun.tap(fromMe(main, "About"), "Terms of service");
        Intent terms = run.nextStarted(com.dalveno.webview.WebViewActivity.class);
        assertEquals("Terms of service", terms.getStringExtra("fragment_title"));
    }

    // Me › profile › the photo list: a gallery picture, cropped, fills the first slot at once and after reopening, and
    // the server's album holds it; the photo's Delete, confirmed, empties the slot and the album
    @Test
    public void albumPhotoFromTheGalleryShowsAndDeletes() throws Exception {
        final LoginEntry me = run.signUp("13800001808");
        Activity main = run.launchLoggedIn(me);
        // the phone's gallery app, holding an 800x600 picture
        ConversationJobsTest.phoneGallery(main, "beach.png", 800, 600);
        ActivityController<? extends Activity> editor = openEditor(main, "+8613800****08");
        String menu = slotMenu(editor.get(), "Choose from gallery");
        assertTrue(menu, menu.endsWith("[Take photo] [Choose from gallery]"));
        galleryPicks(editor);
        assertTrue(slotShows(editor.get(), true));
        assertEquals(1, albumSize(me));
        editor.get().onBackPressed();
        editor = openEditor(main, "+8613800****08");
        assertTrue(slotShows(editor.get(), true));
        menu = slotMenu(editor.get(), "Delete");
        assertTrue(menu, menu.endsWith("[View] [Replace from gallery] [Take a new photo] [Delete]"));
        assertTrue(dialogShown("Delete it?"));
        JobRun.tapInDialog("OK");
        assertTrue(slotShows(editor.get(), false));
        assertEquals(0, albumSize(me));
        // the gallery app answering with the picture's file (nothing to crop) adds it to the album as well
        slotMenu(editor.get(), "Choose from gallery");
        Intent pick = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_PICK.equals(pick.getAction())) {
            pick = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        }
        shadowOf(editor.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new java.io.File(main.getFilesDir(), "beach.png"))));
        assertTrue(slotShows(editor.get(), true));
        assertEquals(1, albumSize(me));
    }

    // Me › profile › a photo › View: the viewer's menu › Replace from gallery shows the new picture, and its Delete
    // closes the viewer; the editor's slot is then empty, as the server's album
    @Test
    @org.robolectric.annotation.Config(shadows = ConversationJobsTest.DeviceBitmapFactory.class)
    public void albumPhotoReplacedAndDeletedInTheViewer() throws Exception {
        final LoginEntry me = run.signUp("13800001809");
        // a black photo in the album, and the phone's gallery app holding a white picture
        JobRun.off(() -> {
            android.graphics.Bitmap black = android.graphics.Bitmap.createBitmap(500, 500, android.graphics.Bitmap.Config.ARGB_8888);
            black.eraseColor(android.graphics.Color.BLACK);
            assertTrue(UserApi.addPhoto(me, black).success);
        });
        Activity main = run.launchLoggedIn(me);
        ConversationJobsTest.phoneGallery(main, "lake.png", 800, 600);
        ActivityController<? extends Activity> editor = openEditor(main, "+8613800****09");
        assertTrue(slotShows(editor.get(), true));
        slotMenu(editor.get(), "View");
        ActivityController<? extends Activity> viewer = run.startNextController(DalvenoContainerActivity.class);
        assertTrue(viewerShows(viewer.get(), false));
        popupMenu(viewer.get().findViewById(R.id.a_q), "Replace from gallery");
        galleryPicks(viewer);
        assertTrue(viewerShows(viewer.get(), true));
        popupMenu(viewer.get().findViewById(R.id.a_q), "Delete");
        for (int i = 0; i < 100 && !viewer.get().isFinishing(); i++) {
            JobRun.idle(1);
        }
        assertTrue(viewer.get().isFinishing());
        assertEquals(0, albumSize(me));
        assertTrue(slotShows(editor.get(), false));
    }

    /** Whether the viewer's page comes to show a white picture, or a black one (bounded wait). */
    static boolean viewerShows(Activity viewer, boolean white) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            View page = ((android.view.ViewGroup) viewer.findViewById(R.id.aut)).getChildAt(0);
            android.graphics.drawable.Drawable d = page instanceof android.widget.ImageView ? ((android.widget.ImageView) page).getDrawable() : null;
            android.graphics.Bitmap shown = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
            if (shown != null && white == android.graphics.Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 128) {
                return true;
            }
            JobRun.idle(1);
        }
        return false;
    }

    /** The gallery app, started by the page, answers with its picture, and the crop page with OK. */
    static void galleryPicks(ActivityController<? extends Activity> page) throws Exception {
        Intent pick = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(page.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        Intent crop = run.nextStarted(eu.janmuller.android.simplecropimage.CropImage.class);
        JobRun.returnResult(page, crop, Robolectric.buildActivity(eu.janmuller.android.simplecropimage.CropImage.class, crop).setup().get());
    }

    /** Main › Me › the header: the profile editor. */
    ActivityController<? extends Activity> openEditor(Activity main, String header) throws Exception {
        ((TabLayout) main.findViewById(R.id.azb)).getTabAt(3).select();
        JobRun.idle(5);
        JobRun.tap(main, header);
        return run.startNextController(DalvenoContainerActivity.class);
    }

    /** Taps the photo list's first slot: its menu's items; then taps the one named. */
    static String slotMenu(Activity editor, String item) throws InterruptedException {
        return popupMenu(((android.support.v7.widget.RecyclerView) editor.findViewById(R.id.a5q)).getChildAt(0), item);
    }

    /** Taps the view: its popup menu's items; then taps the one named. */
    static String popupMenu(View button, String item) throws InterruptedException {
        button.performClick();
        JobRun.idle(2);
        View menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View row = JobRun.findText(menu, item);
        assertNotNull(JobRun.texts(menu), row);
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        android.widget.AdapterView<?> rows = (android.widget.AdapterView<?>) row.getParent();
        assertTrue(rows.performItemClick(row, rows.getPositionForView(row), 0));
        JobRun.idle(10);
        return JobRun.texts(menu);
    }

    /** Whether the first slot comes to show a photo (a loaded bitmap), or an empty slot (bounded wait). */
    static boolean slotShows(Activity editor, boolean photo) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            View slot = ((android.support.v7.widget.RecyclerView) editor.findViewById(R.id.a5q)).getChildAt(0);
            if (photo == (slot instanceof android.widget.ImageView
                    && ((android.widget.ImageView) slot).getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
                return true;
            }
            JobRun.idle(1);
        }
        return false;
    }

    /** The photos of the account's album, as the server lists them (uc/album/<hid>/list). */
    static int albumSize(final LoginEntry me) throws Exception {
        final int[] out = new int[1];
        JobRun.offMain(() -> {
            try {
                java.util.Map<Integer, java.util.Map<String, String>> album = UserApi.getPhotoList(me, me.hid);
                out[0] = album == null ? -1 : album.size();
            } catch (DeprecatedChatException e) {
                throw new AssertionError(e);
            }
        });
        return out[0];
    }

    static boolean dialogShown(String text) throws InterruptedException {
        for (int i = 0; i < 50 && !showing(text); i++) {
            JobRun.idle(1);
        }
        return showing(text);
    }

    static boolean showing(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && JobRun.findText(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** A dialog showing this text was shown (it may be closed since). */
    static boolean shownOnce(String text) {
        return shownSince(0, text);
    }

    /** A dialog shown after the first `from` ones has shown this text. */
    /** Moves past the minute's countdown, then "Did not get the code?" › by SMS, and checks the progress it shows. */
    static void resendBySmsShows(Activity page, String progress) throws Exception {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        JobRun.tap(page, "Did not get the code?");
        int before = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        JobRun.tapInDialog("Resend the code by SMS");
        JobRun.idle(20);
        assertTrue(shownSince(before, progress));
    }

    static boolean shownSince(int from, String text) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (android.app.Dialog d : shown.subList(Math.min(from, shown.size()), shown.size())) {
            if (JobRun.findText(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recoverByPhoneThenLogInWithThePassword() throws Exception {
        // a newer release is published; an account made on another phone (no password yet); this
        // phone has no saved login
        run.post("debug/release", "code=2&name=2.0&url=http://downloads.example/app-2.0.apk");
        JobRun.offMain(() -> {
            LoginEntry entry = (LoginEntry) AccountApi.verifyRegistration("2015551803", "US", "").data;
            AccountApi.verifySmsCode(entry, run.server.smsCode(entry.phoneNumber));
        });
        Robolectric.buildActivity(DalvenoSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        JobRun.idle(30);
        Activity pager = run.startNext(CommonPagerActivity.class);
        JobRun.tap(pager, "Start");
        waitFor(pager, "LoginPhoneFragment");
        ((LoginEditView) pager.findViewById(R.id.a83)).getEditTextView().setText("2015551803");
        JobRun.tap(pager, "Forgot password?");
        JobRun.tapInDialog("Reset password");
        waitFor(pager, "GetBackPhoneFragment");
        JobRun.tap(pager, "Next");
        waitFor(pager, "PhoneVerifyFragment");
        // after the minute's countdown, "Did not get the code?" › by SMS: the progress says a new code is sent
        resendBySmsShows(pager, "Sending a new code…");
        String code = run.server.smsCode("+12015551803");
        assertNotNull(code);
        // a wrong code is told as wrong, and the page waits for another
        ((EditText) pager.findViewById(R.id.awm)).setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        JobRun.idle(20);
        assertNotNull(JobRun.findText(pager.getWindow().getDecorView(), "Wrong verification code. Please try again."));
        ((EditText) pager.findViewById(R.id.awm)).setText(code);
        waitFor(pager, "ResetPasswordFragment");
        ((LoginEditView) pager.findViewById(R.id.awd)).getEditTextView().setText("secret77");
        pager.findViewById(R.id.awc).performClick();
        JobRun.idle(20);
        JobRun.tapInDialog("OK");
        waitFor(pager, "LoginPhoneFragment");

        // the new password logs the account in on this phone
        JobRun.tap(pager, "Log in with password");
        ((LoginEditView) pager.findViewById(R.id.a87)).getEditTextView().setText("secret77");
        JobRun.idle(2);
        pager.findViewById(R.id.a86).performClick();
        // the account has no name yet: the profile step comes first
        waitFor(pager, "LoginPageKey");
        ((EditText) pager.findViewById(R.id.aww)).setText("Cy");
        pager.findViewById(R.id.awu).performClick();
        Activity main = run.startNext(DalvenoMainActivity.class);
        LoginEntry me = ServiceLocator.getAccountManager().getLoginEntry();
        assertEquals("+12015551803", me.phoneNumber);
        // the name given on the profile step is the account's name on the server (uploaded as Main opens)
        for (int i = 0; i < 300 && !"Cy".equals(profileName(me)); i++) {
            JobRun.idle(2);
        }
        assertEquals("Cy", profileName(me));

        // the rules read at login hold the newer release: Settings › Update offers it
        JobRun.tap(fromMe(main, "Settings"), "Update");
        assertTrue(dialogShown("Version 2.0 is available."));
        // its Update now opens the release's download address
        JobRun.tapInDialog("Update now");
        Intent open = org.robolectric.Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
        while (open != null && !Intent.ACTION_VIEW.equals(open.getAction())) {
            open = org.robolectric.Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
        }
        assertEquals("http://downloads.example/app-2.0.apk", open.getDataString());
    }

    @Test
    public void deleteAccountBySmsCode() throws Exception {
        final LoginEntry me = run.signUp("13800001804");
        Activity main = run.launchLoggedIn(me);
        Activity account = fromMe(main, "Account");
        JobRun.tap(account, "Delete account");
        ActivityController<? extends Activity> delete = run.startNextController(DalvenoContainerActivity.class);
        ((LoginEditView) delete.get().findViewById(R.id.acw)).getEditTextView().setText("13800001804");
        delete.get().findViewById(R.id.vo).performClick();
        JobRun.idle(40);
        // the account stays until the code sent by SMS is given
        assertTrue(registered(me));
        Intent verifyIntent = run.nextStarted(CommonPagerActivity.class);
        assertNotNull(verifyIntent);
        Activity verify = Robolectric.buildActivity(CommonPagerActivity.class, verifyIntent).setup().get();
        waitFor(verify, "VerifyCodeFragment");
        // after the minute's countdown, "Did not get the code?" › by SMS: the progress asks to wait while it is sent
        resendBySmsShows(verify, "Please wait…");
        ((EditText) verify.findViewById(R.id.aws)).setText(run.server.smsCode(me.phoneNumber));
        JobRun.tap(verify, "Delete");
        // while the typed code is checked the progress says so
        assertTrue(shownOnce("Checking the code…"));
        for (int i = 0; i < 30 && registered(me); i++) {
            JobRun.idle(1);
        }
        assertFalse(registered(me));
    }

    @Test
    public void setAndChangePasswordThenBindEmail() throws Exception {
        final LoginEntry me = run.signUp("13800001805");
        Activity main = run.launchLoggedIn(me);
        Activity account = fromMe(main, "Account");

        // Account › Password: no password yet, so the set-password page opens
        JobRun.tap(account, "Password");
        Activity pager = run.startNext(CommonPagerActivity.class);
        waitFor(pager, "SetPasswordPager");
        ((EditText) pager.findViewById(R.id.w2)).setText("first11");
        pager.findViewById(R.id.vo).performClick();
        assertTrue(dialogShown("Password set"));
        JobRun.tapInDialog("OK");
        assertTrue(pager.isFinishing());
        assertTrue(passwordIs(me, "first11"));
        assertFalse(passwordIs(me, "other22"));

        // Account › Password again: the change page, old and new password
        JobRun.tap(account, "Password");
        pager = run.startNext(CommonPagerActivity.class);
        waitFor(pager, "ChangePasswordFragment");
        ((EditText) pager.findViewById(R.id.acp)).setText("first11");
        ((EditText) pager.findViewById(R.id.aco)).setText("second22");
        pager.findViewById(R.id.vo).performClick();
        assertTrue(dialogShown("Password changed"));
        JobRun.tapInDialog("OK");
        assertTrue(pager.isFinishing());
        assertTrue(passwordIs(me, "second22"));
        assertFalse(passwordIs(me, "first11"));

        // Account › Email: the password first, then the address; the server sends the verification mail
        JobRun.tap(account, "Email");
        pager = run.startNext(CommonPagerActivity.class);
        waitFor(pager, "BindEmailVerifyFragment");
        ((EditText) pager.findViewById(R.id.w2)).setText("second22");
        pager.findViewById(R.id.vo).performClick();
        waitFor(pager, "BindEmailEnterFragment");
        ((EditText) pager.findViewById(R.id.w2)).setText("bea@example.com");
        pager.findViewById(R.id.vo).performClick();
        waitFor(pager, "BindEmailStatusFragment");
        assertNotNull(JobRun.findText(pager.getWindow().getDecorView(), "bea@example.com"));
        // the link of the mail, opened in a browser, verifies the address; the account page says so
        String link = get("debug/mail?addr=bea%40example.com");
        link = link.substring(link.indexOf("uc/acc/web/verifymail"), link.indexOf('"', link.indexOf("uc/acc/web/verifymail")));
        get(link);
        pager.onBackPressed();
        Activity again = fromMe(main, "Account");
        for (int i = 0; i < 60 && JobRun.findText(again.getWindow().getDecorView(), "bea@example.com") == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(JobRun.show(again), JobRun.findText(again.getWindow().getDecorView(), "bea@example.com"));

        // Account › Change phone number: the guide, the password, the new number and its SMS code
        JobRun.tap(again, "Change phone number");
        Activity guide = run.startNext(DalvenoContainerActivity.class);
        guide.findViewById(R.id.a8).performClick();
        pager = run.startNext(CommonPagerActivity.class);
        waitFor(pager, "ChangePhoneVerifyPasswordFragment");
        ((EditText) pager.findViewById(R.id.w2)).setText("second22");
        pager.findViewById(R.id.vo).performClick();
        ActivityController<? extends Activity> migrate = run.startNextController(DalvenoContainerActivity.class);
        ((LoginEditView) migrate.get().findViewById(R.id.acw)).getEditTextView().setText("13800001815");
        migrate.get().findViewById(R.id.qu).performClick();
        Intent verifyIntent = run.nextStarted(CommonPagerActivity.class);
        assertNotNull(verifyIntent);
        Activity verify = Robolectric.buildActivity(CommonPagerActivity.class, verifyIntent).setup().get();
        waitFor(verify, "PhoneVerifyCodeFragment");
        ((EditText) verify.findViewById(R.id.aws)).setText(run.server.smsCode("+8613800001815"));
        verify.findViewById(R.id.awq).performClick();
        assertTrue(dialogShown("Your phone number has been changed."));
        JobRun.tapInDialog("OK");
        JobRun.returnResult(migrate, verifyIntent, verify);
        // the account is held under the new number, with its password; the app logs out to the login pages
        assertTrue(registered("13800001815"));
        assertFalse(registered("13800001805"));
        JobRun.offMain(() -> {
            try {
                assertNotNull(LoginApi.manualLogin("13800001815", "CN", "second22", 0));
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        waitFor(run.startNext(CommonPagerActivity.class), "LrStartFragment");
        // the logout runs on a worker: its account is logged out (bounded wait)
        for (int i = 0; i < 50 && ServiceLocator.getAccountManager().getLoginEntry() != null; i++) {
            JobRun.idle(1);
        }
        assertNull(ServiceLocator.getAccountManager().getLoginEntry());
    }

    // an account with a name and a password, made on another phone: its login here opens Main with its name
    @Test
    public void namedAccountLogsInWithItsName() throws Exception {
        JobRun.offMain(() -> {
            try {
                UserApi.updateProfile(run.madeElsewhere("2015551807", "right11"), "{\"name\":\"Dee\"}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Robolectric.buildActivity(DalvenoSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        JobRun.idle(30);
        Activity pager = run.startNext(CommonPagerActivity.class);
        JobRun.tap(pager, "Start");
        waitFor(pager, "LoginPhoneFragment");
        ((LoginEditView) pager.findViewById(R.id.a83)).getEditTextView().setText("2015551807");
        JobRun.tap(pager, "Log in with password");
        ((LoginEditView) pager.findViewById(R.id.a87)).getEditTextView().setText("right11");
        JobRun.idle(2);
        pager.findViewById(R.id.a86).performClick();
        Activity main = run.startNext(DalvenoMainActivity.class);
        ((TabLayout) main.findViewById(R.id.azb)).getTabAt(3).select();
        JobRun.idle(5);
        assertNotNull(JobRun.show(main), JobRun.findText(main.getWindow().getDecorView(), "Dee"));
    }

    /** As the account pages check a password (uc/acc/<hid>/verifypassword). */
    static boolean passwordIs(final LoginEntry me, final String password) throws Exception {
        final boolean[] out = new boolean[1];
        JobRun.offMain(() -> {
            try {
                out[0] = AccountApi.verifyPassword(me, password);
            } catch (ApiException e) {
                out[0] = false;
            }
        });
        return out[0];
    }


    @Test
    public void recoverByEmailAndAppealAfterTenWrongPasswords() throws Exception {
        // an account with a password and a verified email, made on another phone; this phone has no saved login
        JobRun.offMain(() -> {
            try {
                AccountApi.sendEmailVerification(run.madeElsewhere("2015551806", "right11"), "cy@example.com", "right11", 1);
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        String link = get("debug/mail?addr=cy%40example.com");
        get(link.substring(link.indexOf("uc/acc/"), link.indexOf('"', link.indexOf("uc/acc/"))));
        Robolectric.buildActivity(DalvenoSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        JobRun.idle(30);
        Activity pager = run.startNext(CommonPagerActivity.class);
        // Facebook sign-in: the SDK stand-in reports no sign-in, which the start page tells
        JobRun.tap(pager, "Continue with Facebook");
        assertNotNull(JobRun.show(pager), JobRun.findText(pager.getWindow().getDecorView(), "Facebook sign-in failed"));
        JobRun.tap(pager, "Start");
        waitFor(pager, "LoginPhoneFragment");
        ((LoginEditView) pager.findViewById(R.id.a83)).getEditTextView().setText("2015551806");
        JobRun.tap(pager, "Log in with password");
        ((LoginEditView) pager.findViewById(R.id.a87)).getEditTextView().setText("wrong22");
        // ten wrong passwords: the next try offers the account recovery
        for (int i = 0; i < 10; i++) {
            pager.findViewById(R.id.a86).performClick();
            JobRun.idle(5);
            for (int j = 0; j < 600 && showing("Logging in…"); j++) {
                JobRun.idle(1);
            }
        }
        pager.findViewById(R.id.a86).performClick();
        JobRun.idle(10);
        JobRun.tapInDialog("Get help");
        waitFor(pager, "AccountRecoverFragment");

        // recover by appeal: the page tells how; back leads to the recovery choice
        JobRun.tap(pager, "I can use neither");
        waitFor(pager, "GetBackAppealFragment");
        assertTrue(JobRun.texts(pager.getWindow().getDecorView()).contains("write to our support team"));
        pager.onBackPressed();
        waitFor(pager, "AccountRecoverFragment");

        // recover by email: the server mails a reset link to the bound address
        JobRun.tap(pager, "Recover with my email");
        waitFor(pager, "GetBackEmailFragment");
        ((LoginEditView) pager.findViewById(R.id.awb)).getEditTextView().setText("cy@example.com");
        JobRun.tap(pager, "Send reset email");
        assertTrue(dialogShown("A reset email has been sent. Please check your inbox."));
        JobRun.tapInDialog("OK");
        waitFor(pager, "LoginPhoneFragment");
        assertTrue(get("debug/mail?addr=cy%40example.com").contains("uc/acc/web/resetpage"));
    }

    /** As the account pages ask (uc/_acc/checkuser/verifyuser). */
    static boolean registered(final LoginEntry me) throws Exception {
        return registered("13800001804");
    }

    static boolean registered(final String number) throws Exception {
        final boolean[] out = new boolean[1];
        JobRun.offMain(() -> {
            try {
                out[0] = AccountApi.checkUser("CN", number).optBoolean("registered");
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        return out[0];
    }

    static void waitFor(Activity activity, String page) throws Exception {
        for (int i = 0; i < 50 && !page.equals(JobRun.page(activity)); i++) {
            JobRun.idle(1);
        }
        assertEquals(page, JobRun.page(activity));
        JobRun.show(activity);
    }

    static String profileName(final LoginEntry me) throws Exception {
        final String[] name = new String[1];
        JobRun.offMain(() -> {
            try {
                name[0] = UserApi.getUserProfile(me, me.hid).name;
            } catch (DeprecatedChatException e) {
                throw new AssertionError(e);
            }
        });
        return name[0];
    }

    static String serverSettings(final LoginEntry me) throws Exception {
        final String[] out = new String[1];
        JobRun.offMain(() -> out[0] = UserApi.getSettings(me));
        return out[0];
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(run.host + path).openConnection();
        assertEquals(200, c.getResponseCode());
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    // Me › profile › Name, saved: the phone hands the result back and resumes the profile page at once, before the
    // page has stored the new name; the server still gets the name
    @Test
    public void nameSavedReachesTheServerWhenTheProfileResumesAtOnce() throws Exception {
        final LoginEntry me = run.signUp("13800001816");
        Activity main = run.launchLoggedIn(me);
        ActivityController<? extends Activity> editor = openEditor(main, "+8613800****16");
        JobRun.tap(editor.get(), "Name");
        Intent nameIntent = run.nextStarted(DalvenoContainerActivity.class);
        Activity nameEdit = Robolectric.buildActivity(DalvenoContainerActivity.class, nameIntent).setup().get();
        JobRun.idle(5);
        ((EditText) nameEdit.findViewById(R.id.w6)).setText("Dee");
        JobRun.tapAction(nameEdit, "Save");
        assertTrue(nameEdit.isFinishing());
        editor.pause();
        shadowOf(editor.get()).receiveResult(nameIntent, shadowOf(nameEdit).getResultCode(), shadowOf(nameEdit).getResultIntent());
        editor.resume();
        for (int i = 0; i < 50 && !"Dee".equals(profileName(me)); i++) {
            JobRun.idle(2);
        }
        assertEquals("Dee", profileName(me));
    }

    // Me › profile › Gender: a gender picked and saved in its dialog reaches the server, though the user then goes
    // straight back and the profile page never resumes
    @Test
    public void genderPickedInTheDialogReachesTheServer() throws Exception {
        final LoginEntry me = run.signUp("13800001817");
        Activity main = run.launchLoggedIn(me);
        ActivityController<? extends Activity> editor = openEditor(main, "+8613800****17");
        JobRun.tap(editor.get(), "Gender");
        JobRun.tapInDialog("Female");
        JobRun.tapInDialog("Save");
        editor.get().onBackPressed();
        final int[] gender = new int[1];
        for (int i = 0; i < 50 && gender[0] != 2; i++) {
            JobRun.idle(2);
            JobRun.offMain(() -> {
                try {
                    gender[0] = UserApi.getUserProfile(me, me.hid).gender;
                } catch (DeprecatedChatException e) {
                    throw new AssertionError(e);
                }
            });
        }
        assertEquals(2, gender[0]);
    }
}
