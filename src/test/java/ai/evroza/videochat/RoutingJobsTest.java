package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.svc.DalvenoUiBindService;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.ui.pager.CommonPagerActivity;
import com.dalveno.webview.WebViewActivity;

import org.apache.cordova.engine.SystemWebViewEngine;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Start and routing (jobs §1, §2, §16, §17): links and intents delivered as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the forced logout first: it needs the push session of the class's first launch
public class RoutingJobsTest {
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

    /** A notification or action URL's intent delivered to the running main page (singleTask). */
    static void deliver(Activity main, Intent intent) throws InterruptedException {
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        JobRun.idle(10);
    }

    static String fragmentOf(Intent started) {
        return started.getStringExtra("fragment_name");
    }

    @Test
    public void mainTabSubPagesOpenFromActionUrlsAndNotifications() throws Exception {
        LoginEntry me = run.signUp("13800001701");
        DalvenoMainActivity main = (DalvenoMainActivity) run.launchLoggedIn(me);
        MainTabController tabs = main.getTabController();
        assertEquals("mainConversation", tabs.getCurrentTabName());

        // OpenTab index 1 on the main page: the calls sub-page
        UiAction.parse("evbenex://ui/OpenTab?index=1").dispatch(main);
        JobRun.idle(5);
        assertEquals("mainCallList", tabs.getCurrentTabName());

        // mainTabContact: the contacts page
        UiAction.parse("evbenex://ui/mainTabContact").dispatch(main);
        Intent toMain = run.nextStarted(DalvenoMainActivity.class);
        assertNotNull(toMain);
        deliver(main, toMain);
        assertEquals("mainConversation", tabs.getCurrentTabName());
        Intent contacts = run.nextStarted(DalvenoContainerActivity.class);
        assertNotNull(run.started.toString(), contacts);
        assertEquals(ContactListFragment.class.getName(), fragmentOf(contacts));

        // the missed-calls notification's from_call_list: the calls sub-page again
        deliver(main, new Intent(main, DalvenoMainActivity.class).putExtra("from", "from_call_list"));
        assertEquals("mainCallList", tabs.getCurrentTabName());

        // a link opened with no extra parameters keeps its own: OpenTab index 0, the chats page
        UiAction.parse("evbenex://ui/OpenTab?index=0").dispatch(main, null);
        JobRun.idle(5);
        assertEquals("mainConversation", tabs.getCurrentTabName());
    }

    @Test
    public void linksFromOutsideRunTheirActionOnTheMainPage() throws Exception {
        LoginEntry me = run.signUp("13800001702");
        // an in-app link opened from another app: saved by the splash page, replayed by the main page
        Activity main = run.launchLoggedIn(me, new Intent(Intent.ACTION_VIEW, Uri.parse("evbenex://ui/GroupNotification")));
        Intent page = run.nextStarted(DalvenoContainerActivity.class);
        assertNotNull(run.started.toString(), page);
        assertEquals(GroupNotificationListFragment.class.getName(), fragmentOf(page));
        main.finish();

        // a dynamic link whose action is an in-app link
        String action = Uri.encode("evbenex://ui/GroupNotification");
        Uri dynamic = Uri.parse("https://links.example/?link=" + Uri.encode("https://portal.example/s?action=" + action));
        main = run.launchLoggedIn(me, new Intent(Intent.ACTION_VIEW, dynamic));
        page = run.nextStarted(DalvenoContainerActivity.class);
        assertNotNull(run.started.toString(), page);
        assertEquals(GroupNotificationListFragment.class.getName(), fragmentOf(page));
        main.finish();

        // a friend-guess dynamic link: its page opens in the web page
        String guess = "http://127.0.0.1:" + run.server.httpPort() + "/guess?action=friendguess&extra=k1";
        main = run.launchLoggedIn(me, new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/?link=" + Uri.encode(guess))));
        Intent web = run.nextStarted(com.dalveno.webview.WebViewActivity.class);
        assertNotNull(run.started.toString(), web);
        assertTrue(web.toUri(0), web.getBundleExtra("fragment_args").getString("web_url").startsWith(guess));
        assertEquals("k1", ServiceLocator.getUserSettings().getFriendGuessUserKey());
    }

    @Test
    public void scannedCodeOfAUserOpensTheirProfile() throws Exception {
        final LoginEntry bob = run.signUp("13800001704");
        final String[] code = new String[1];
        // bob's own code, as the QR code page asks for it
        JobRun.offMain(() -> code[0] = QrCodeApi.createQrCode(bob, bob.hid, "USER").url);
        LoginEntry me = run.signUp("13800001703");
        Activity main = run.launchLoggedIn(me);
        // Me > the avatar opens the scanner; the scanner hands back what it read
        main.findViewById(R.id.b0y).performClick();
        Intent scan = run.nextStarted(com.evbenex.zxing.decode.CaptureActivity.class);
        assertNotNull(run.started.toString(), scan);
        org.robolectric.Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code[0]));
        JobRun.idle(20);
        Intent profile = run.nextStarted(DalvenoContainerActivity.class);
        assertNotNull(run.started.toString(), profile);
        assertEquals(ProfileFragment.class.getName(), fragmentOf(profile));
        assertEquals(bob.hid, profile.getBundleExtra("fragment_args").getString("user.account"));
    }

    @Test
    public void aSameNumberRegisteredElsewhereLogsThisPhoneOut() throws Exception {
        LoginEntry me = run.signUp("13800001705");
        Activity main = run.launchLoggedIn(me);
        for (int i = 0; i < 100 && ((PushSessionManager) ServiceLocator.getConnection()).pushState != 2; i++) {
            JobRun.idle(1);
        }
        // the same number signs up on another phone: this phone is told, and OK leads to the login pages
        run.signUp("13800001705");
        JobRun.idle(10);
        Dialog told = ShadowDialog.getLatestDialog();
        assertNotNull(told);
        assertTrue(told.isShowing());
        assertTrue(JobRun.texts(told.getWindow().getDecorView()).contains("signed in on another phone"));
        View ok = JobRun.findText(told.getWindow().getDecorView(), "OK");
        while (!ok.isClickable()) {
            ok = (View) ok.getParent();
        }
        ok.performClick();
        assertNotNull(run.started.toString(), run.nextStarted(CommonPagerActivity.class));
        JobRun.idle(10);
        assertTrue(main.isFinishing());
        assertNull(ServiceLocator.getAccountManager().getLoginEntry());
    }

    @Test
    public void bLoginRefusedAtStartOpensTheLoginPages() throws Exception {
        LoginEntry me = run.signUp("13800001706");
        Activity main = run.launchLoggedIn(me);
        // the service's word when its login is refused over HTTP (the number now on another phone)
        LoginManager.peekInstance().listener.notifyEvent(StatusCodes.CODE_REGISTER_REQUIRED,
                "{\"responseHeader\":{\"status\":403,\"msg\":\"error 403\"}}");
        assertNotNull(run.started.toString(), run.nextStarted(CommonPagerActivity.class));
        JobRun.idle(10);
        assertTrue(main.isFinishing());
    }

    @Test
    public void nextAccountOnThePhoneGetsOnlyItsOwnMessages() throws Exception {
        LoginEntry b = run.signUp("13800001721");
        LoginEntry c = run.signUp("13800001722");
        LoginEntry a = run.signUp("13800001723");
        Activity main = run.launchLoggedIn(a);
        // B texts A, and A gets a deposit, while A is logged in
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        bPush.firstFrame();
        ConversationJobsTest.bSends(bPush, a, "Hi A");
        run.server.deposit(a.pid, "YEE", "250000000");
        ConversationJobsTest.waitShown(main, "Hi A");
        ConversationJobsTest.waitShown(main, "[Message]");
        // A logs out (Me › Settings › Log out); meanwhile B texts C, and A again
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.azb)).getTabAt(3).select();
        JobRun.idle(5);
        JobRun.tap(main, "Settings");
        JobRun.tap(run.startNext(DalvenoContainerActivity.class), "Log out");
        JobRun.tapInDialog("Log out");
        JobRun.tapInDialog("Log out");
        assertNotNull(run.nextStarted(CommonPagerActivity.class));
        ConversationJobsTest.bSends(bPush, c, "Hi C");
        ConversationJobsTest.bSends(bPush, a, "Bye A");
        // C logs in on this phone: only his text
        main = run.launchLoggedIn(c);
        ConversationJobsTest.waitShown(main, "Hi C");
        JobRun.idle(30);
        String chats = JobRun.show(main) + DiscoveryJobsTest.notifications(RuntimeEnvironment.getApplication());
        assertTrue(chats, !chats.contains("Hi A") && !chats.contains("Bye A") && !chats.contains("[[Message]]")
                && !chats.contains("[Deposit]"));
        // A back: B's texts to him, the one that waited on the server once; not C's
        main = run.launchLoggedIn(a);
        ConversationJobsTest.waitShown(main, "Bye A");
        JobRun.tap(main, "+8613800001721");
        Activity chat = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        ConversationJobsTest.waitShown(chat, "Bye A");
        chats = JobRun.show(chat);
        assertTrue(chats, chats.contains("[Hi A]") && chats.indexOf("Bye A") == chats.lastIndexOf("Bye A")
                && !chats.contains("Hi C"));
        bPush.close();
    }

    @Test
    public void webPageMenuAndJsBridgeAnswerOnTheServersPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DalvenoUiBindService.class);
        IBinder ui = Robolectric.buildService(DalvenoUiBindService.class, bind).create().get().onBind(bind);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalvenoUiBindService.class), ui);
        LoginEntry me = run.signUp("13800001707");
        Activity main = run.launchLoggedIn(me);
        // the server's config rules, as the login fetches and applies them (UserPreferences.refreshServerSideAppConfig)
        JobRun.offMain(() -> {
            try {
                ServerConfigApplier.applyConfList(ServiceLocator.getGlobalConfig(), UserDataManager.getUserSettings(),
                        new org.json.JSONObject(UserApi.getSettings(me)));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        // the UI binding service connected, as in a running app (the binding's wait loop sleeps on
        // Robolectric's clock, which does not wait for the connection)
        JobRun.offMain(() -> DalvenoUiBindService.getUiBind(app));
        JobRun.idle(2);
        String page = run.host + "pages/hello";
        UiAction.parse("evbenex://ui/web?url=" + Uri.encode(page)).dispatch(main);
        Activity web = run.startNext(WebViewActivity.class);
        BaseWebFragment fragment = (BaseWebFragment) ((FragmentHostActivity) web).getSupportFragmentManager().getFragments().get(0);
        JobRun.idle(20);

        // the title bar's More menu
        YCTitleBar bar = fragment.titleBar;
        bar.getMenu().findItem(R.id.avv).getActionView().performClick();
        JobRun.idle(2);
        android.widget.PopupWindow popup = ReflectionHelpers.getField(Shadows.shadowOf(app), "latestPopupWindow");
        String menu = JobRun.texts(popup.getContentView());
        assertTrue(menu, menu.contains("[Open in browser]") && menu.contains("[Copy link]") && menu.contains("[Refresh]"));

        // the page's script asks the bridge for the app's version, as cordova's prompt() does
        WebEngine engine = ReflectionHelpers.getField(fragment, "webEngine");
        SystemWebViewEngine system = (SystemWebViewEngine) engine.getEngine();
        JobRun.offMain(() -> system.bridge.handlePrompt(page, "[]", "gap:[\"YCJSBridge\",\"getVersionCode\",\"cb1\"]"));
        JobRun.idle(5);
        String answer = Shadows.shadowOf((WebView) engine.getView()).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"cb1\",true"));

        // the page's image input: the app's chooser, whose [Choose from gallery] opens the gallery
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Shadows.shadowOf((WebView) engine.getView()).getWebChromeClient().onShowFileChooser((WebView) engine.getView(),
                uris -> { }, new android.webkit.WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"evbenex_image"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        JobRun.idle(2);
        JobRun.tapInDialog("Choose from gallery");
        Intent gallery = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // a link in the page to an in-app page: handed to the system, which gives it to the app's start page
        WebView view = (WebView) engine.getView();
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            JobRun.idle(1);
        }
        assertTrue(Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "evbenex://ui/GroupNotification"));
        Intent link = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(link);
        assertEquals("evbenex://ui/GroupNotification", String.valueOf(link.getData()));
        assertEquals(DalvenoSplashActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void meetingInviteJoinsTheMeetingRoom() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // a phone's maker and build date (the call's audio settings), call-page frames on the test's clock (CallJobsTest)
        org.robolectric.shadows.ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(android.os.Build.class, "TIME", 1700000000000L);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        final LoginEntry other = run.signUp("13800001709");
        LoginEntry me = run.signUp("13800001708");
        // a meeting link opened from another app: the main page pings the app's server, then joins the room
        String src = Uri.encode("https://meet.example/j?meetingId=" + Uri.encode("86 1234 5678"));
        Activity main = run.launchLoggedIn(me, new Intent(Intent.ACTION_VIEW, Uri.parse("octopusinvitecall://join?src=" + src)));
        final int[] members = {0};
        for (int i = 0; i < 30 && members[0] == 0; i++) {
            JobRun.offMain(() -> {
                try {
                    members[0] = ChatHallApi.getDefaultChatHall(other, "86").memberCount;
                } catch (ApiException e) {
                    throw new AssertionError(e);
                }
            });
            JobRun.idle(3);
        }
        assertEquals(1, members[0]);
        // the call to the room: answered as a group answers, the call page connects (its timer, Hang up); then Hang up
        Activity call = run.startNext(com.dalveno.ui.DalvenoCallActivity.class);
        ReflectionHelpers.callInstanceMethod(call, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                run.nextStarted(com.dalveno.ui.DalvenoCallActivity.class)));
        ConversationJobsTest.waitShown(call, "Hang up");
        assertTrue(JobRun.show(call), JobRun.show(call).contains("[+8018612345678] [00:0"));
        JobRun.tap(call, "Hang up");
        // the Chats list names the room as the call page does, its row the call record
        for (int i = 0; i < 300 && JobRun.findText(main.getWindow().getDecorView(), "+8018612345678") == null; i++) {
            JobRun.idle(1);
        }
        String chats = JobRun.show(main);
        assertTrue(chats, chats.contains("[+8018612345678] [Outgoing call]") && !chats.contains("Unsupported message"));
    }

    @Test
    public void groupInviteLinkFromOutsideJoinsTheGroup() throws Exception {
        final LoginEntry owner = run.signUp("13800001710");
        final LoginEntry friend = run.signUp("13800001711");
        final String[] gid = new String[1];
        final String[] url = new String[1];
        // the owner's group and its share link, as the group's invite share makes it (ShareHelper2)
        JobRun.offMain(() -> {
            try {
                gid[0] = GroupApi.createGroup(owner, "Club", 0, "onetoone", friend.hid);
                url[0] = GroupInviteApi.createGroupInvite(owner, "en", "URL", gid[0], "Club", owner.hid, friend.hid).url;
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        LoginEntry me = run.signUp("13800001712");
        // the link opened from another app: the invite page opens on the main page, Join joins
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evbenex://invite?k=" + Uri.encode(url[0])))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DalvenoSplashActivity.class.getName(), taker.activityInfo.name);
        Activity main = run.launchLoggedIn(me, link);
        for (int i = 0; i < 600 && (boolean) ReflectionHelpers.getField(main, "inviteHandling"); i++) {
            JobRun.idle(1);
        }
        Activity guide = run.startNext(com.dalveno.ui.DalvenoInviteGuideActivity.class);
        JobRun.tap(guide, "Join the group");
        awaitMember(owner, gid[0], me);
        // and the group's chat opens
        assertNotNull(run.started.toString(), run.nextStarted(com.dalveno.ui.conversation.ConversationActivity.class));
    }

    @Test
    public void groupQrCodeFromTheGroupDetailsCarriesTheGroup() throws Exception {
        final LoginEntry owner = run.signUp("13800001713");
        final LoginEntry member = run.signUp("13800001714");
        final String[] gid = new String[1];
        JobRun.offMain(() -> {
            try {
                gid[0] = GroupApi.createGroup(owner, "Hikers", 0, "onetoone", member.hid);
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        Activity main = run.launchLoggedIn(owner);
        // the group's chat (as its row in the chat list opens it) › its details › Group QR code
        com.dalveno.ui.conversation.ConversationActivity.openConversation(main, gid[0]);
        Activity chat = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        ContactsJobsTest.titleBar(chat.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.ax, 0);
        Activity details = run.startNext(DalvenoContainerActivity.class);
        ContactsJobsTest.shows(details, "Group QR code");
        JobRun.tap(details, "Group QR code");
        Activity page = run.startNext(DalvenoContainerActivity.class);
        android.widget.ImageView qr = page.findViewById(R.id.aen);
        for (int i = 0; i < 600 && qr.getDrawable() == null; i++) {
            JobRun.idle(1);
        }
        // the code shown, as B's camera reads it (the whole code, straight): B (not a member) sees the group and joins it
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        final String code = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(shown.getWidth(),
                        shown.getHeight(), pixels))), java.util.Collections.singletonMap(
                        com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        final LoginEntry b = run.signUp("13800001715");
        Activity bMain = run.launchLoggedIn(b);
        bMain.findViewById(R.id.b0y).performClick();
        Intent scan = run.nextStarted(com.evbenex.zxing.decode.CaptureActivity.class);
        Shadows.shadowOf(bMain).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code));
        Activity guide = run.startNext(com.dalveno.ui.DalvenoInviteGuideActivity.class);
        ContactsJobsTest.shows(guide, "Hikers");
        JobRun.tap(guide, "Join the group");
        awaitMember(owner, gid[0], b);
    }

    /** Waits (bounded) until the server's member list of the group, as its owner reads it, holds this user. */
    static void awaitMember(LoginEntry owner, String gid, LoginEntry user) throws Exception {
        final java.util.List<String> members = new java.util.ArrayList<>();
        for (int i = 0; i < 60 && !members.contains(user.hid); i++) {
            JobRun.off(() -> {
                members.clear();
                GroupApi.fetchGroupMembers(owner, gid, members);
            });
            JobRun.idle(10);
        }
        assertTrue(members.toString(), members.contains(user.hid));
    }

    /** Runs an action URL on the main page: the page it starts, built, shows the text (bounded wait); then closed. */
    static void opens(Activity main, String url, Class<?> fragment, String text) throws Exception {
        opens(main, url, null, fragment, text);
    }

    /** As above, the page started by the button (when given) of the dialog the action shows first. */
    static void opens(Activity main, String url, String button, Class<?> fragment, String text) throws Exception {
        UiAction.parse(url).dispatch(main);
        if (button != null) {
            JobRun.idle(2);
            JobRun.tapInDialog(button);
        }
        Intent started = run.nextStarted(DalvenoContainerActivity.class);
        assertNotNull(url + " " + run.started, started);
        assertEquals(url, fragment.getName(), fragmentOf(started));
        org.robolectric.android.controller.ActivityController<DalvenoContainerActivity> page =
                Robolectric.buildActivity(DalvenoContainerActivity.class, started).setup();
        for (int i = 0; i < 600 && JobRun.findText(page.get().getWindow().getDecorView(), text) == null; i++) {
            JobRun.idle(1);
        }
        assertNotNull(url + ": " + JobRun.show(page.get()), JobRun.findText(page.get().getWindow().getDecorView(), text));
        page.pause().stop().destroy();
    }

    @Test
    public void actionUrlsOpenTheirPages() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(run.host + "debug/sticker/package?packageId=dogs17&count=3&title="
                + Uri.encode("{\"en\":\"Happy dogs\"}")).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        LoginEntry shop = run.signUp("13800001719");
        c = (java.net.HttpURLConnection) new java.net.URL(run.host + "debug/order?to=" + Uri.encode(shop.hid)
                + "&amount=150000000&symbol=YEE&subject=Coffee%20beans").openConnection();
        c.setRequestMethod("POST");
        String order = new java.util.Scanner(c.getInputStream()).useDelimiter("\\A").next()
                .replaceAll("(?s).*\"orderid\":\"([^\"]+)\".*", "$1");
        LoginEntry me = run.signUp("13800001720");
        Activity main = run.launchLoggedIn(me);
        // the sticker store at a package: its preview, whose Share makes the link a friend taps
        UiAction.parse("evbenex://ui/sticker?packageId=dogs17").dispatch(main);
        run.startNext(DalvenoContainerActivity.class).finish();
        Activity preview = run.startNext(DalvenoContainerActivity.class);
        for (int i = 0; i < 600 && JobRun.findText(preview.getWindow().getDecorView(), "Happy dogs") == null; i++) {
            JobRun.idle(1);
        }
        ContactsJobsTest.titleBar(preview.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.b0x, 0);
        Intent share = run.nextStarted(DalvenoContainerActivity.class);
        assertEquals(ConversationShareFragment.class.getName(), fragmentOf(share));
        preview.finish();
        String link = new org.json.JSONArray(share.getBundleExtra("fragment_args").getString("share-target-entry-date"))
                .getJSONObject(0).getString("url");
        opens(main, link, StickerPreviewFragment.class, "Happy dogs");
        opens(main, "evbenex://ui/userprofile?hid=" + Uri.encode(shop.hid), ProfileFragment.class, "Add friend");
        opens(main, "evbenex://ui/YEEWallet", WalletOpenGuideFragment.class, "Open wallet");
        opens(main, "evbenex://ui/WalletSignUp", SignUpFragment.class, "Daily check-in");
        opens(main, "evbenex://ui/walletReceive", WalletDepositFragment.class, "Receive YEE");
        opens(main, "evbenex://ui/walletSend", WalletPasswordGuideFragment2.class, "Set PIN");
        opens(main, "evbenex://ui/OTC", OtcMainFragment.class, "Publish an offer");
        opens(main, "evbenex://ui/arbitrateList", ArbitrateGrabListFragment.class, "Arbitration history");
        // a merchant's order, as its web page hands it to the app: the order to confirm
        opens(main, "evbenex://ui/submitTransfer?type=PAYMENT&orderid=" + order, PaymentConfirmFragment.class, "Coffee beans");
        // the reward's account links: the Facebook and Alipay pages end with their services' refusal; the real-name
        // refresh with the server's answer (not certified)
        opens(main, "evbenex://ui/authFacebook", "OK", FacebookBindFragment.class, "Facebook sign-in failed");
        opens(main, "evbenex://ui/authAliPay", "OK", AlipayAuthFragment.class, "Alipay authorisation failed");
        UiAction.parse("evbenex://ui/authAliPayNeedRealName").dispatch(main);
        JobRun.idle(2);
        JobRun.tapInDialog("Refresh");
        ConversationJobsTest.waitShown(main, "Something went wrong. Please try again.");
    }

    /** The phone's contacts provider, as far as the app's rows go (none runs under Robolectric). */
    public static class PhoneContacts extends JobRun.ReadOnlyProvider {
        final java.util.List<String> sources = new java.util.ArrayList<>();
        final java.util.List<android.content.ContentValues> data = new java.util.ArrayList<>();

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            if (uri.getPath().startsWith("/raw_contacts")) {
                sources.add(values.getAsString(android.provider.ContactsContract.RawContacts.SOURCE_ID));
                return android.content.ContentUris.withAppendedId(android.provider.ContactsContract.RawContacts.CONTENT_URI, sources.size());
            }
            data.add(values);
            return android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, data.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int rows = sources.size();
            sources.clear();
            data.clear();
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return data.get((int) android.content.ContentUris.parseId(uri) - 1).getAsString(android.provider.ContactsContract.Data.MIMETYPE);
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.content.ContentValues row = data.get((int) android.content.ContentUris.parseId(uri) - 1);
            android.database.MatrixCursor out = new android.database.MatrixCursor(new String[] {"sourceid"});
            out.addRow(new Object[] {sources.get(row.getAsInteger(android.provider.ContactsContract.Data.RAW_CONTACT_ID) - 1)});
            return out;
        }
    }

    @Test
    public void messageAndCallRowsInThePhonesContactsOpenTheChatAndACall() throws Exception {
        final LoginEntry me = run.signUp("13800001715");
        final LoginEntry friend = run.signUp("13800001716");
        JobRun.off(() -> JobRun.befriend(friend, me));
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        Activity main = run.launchLoggedIn(me);
        String hid = PhoneNumberHelper.formatHid(friend.hid);
        for (int i = 0; i < 600 && !UserDataManager.getContactManager().isFriend(hid); i++) {
            JobRun.idle(1);
        }
        // the system's sync of the app's account writes the rows the phone's Contacts app shows
        Application app = RuntimeEnvironment.getApplication();
        new ChatSyncAdapter(app, true).onPerformSync(AccountHelper.createAccount(app), new android.os.Bundle(),
                android.provider.ContactsContract.AUTHORITY, null, new android.content.SyncResult());
        int row = 0;
        while (row < phone.data.size() && !"vnd.android.cursor.item/vnd.ai.evroza.videochat.message"
                .equals(phone.data.get(row).getAsString(android.provider.ContactsContract.Data.MIMETYPE))) {
            row++;
        }
        assertTrue(phone.data.toString(), row < phone.data.size());
        main.finish();
        // the user taps the friend's "Message" row there: the Contacts app views that data row
        Uri tapped = android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, row + 1);
        run.launchLoggedIn(me, new Intent(Intent.ACTION_VIEW, tapped));
        Intent chat = run.nextStarted(com.dalveno.ui.conversation.ConversationActivity.class);
        assertNotNull(run.started.toString(), chat);
        assertEquals(hid, chat.getStringExtra(com.dalveno.ui.conversation.ConversationActivity.EXTRA_CONVERSATION_ID));
        // and his "Call" row: a call to him
        int call = 0;
        while (call < phone.data.size() && !"vnd.android.cursor.item/vnd.ai.evroza.videochat.call"
                .equals(phone.data.get(call).getAsString(android.provider.ContactsContract.Data.MIMETYPE))) {
            call++;
        }
        assertTrue(phone.data.toString(), call < phone.data.size());
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        run.launchLoggedIn(me, new Intent(Intent.ACTION_VIEW,
                android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, call + 1)));
        Intent calling = run.nextStarted(com.dalveno.ui.DalvenoCallActivity.class);
        assertNotNull(run.started.toString(), calling);
    }

    @Test
    public void newUserOpeningAGroupInviteLinkIsOfferedTheGroupAfterSigningUp() throws Exception {
        final LoginEntry owner = run.signUp("13800001717");
        final LoginEntry friend = run.signUp("13800001718");
        final String[] url = new String[1];
        JobRun.offMain(() -> {
            try {
                String gid = GroupApi.createGroup(owner, "Band", 0, "onetoone", friend.hid);
                url[0] = GroupInviteApi.createGroupInvite(owner, "en", "URL", gid, "Band", owner.hid, friend.hid).url;
            } catch (ApiException e) {
                throw new AssertionError(e);
            }
        });
        // no login on this phone: the link opens the start page, which keeps the invite through sign-up
        ServiceLocator.getAccountManager().logout();
        Robolectric.buildActivity(DalvenoSplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evbenex://invite?k=" + Uri.encode(url[0])))).setup();
        JobRun.idle(30);
        CommonPagerActivity pager = (CommonPagerActivity) run.startNext(CommonPagerActivity.class);
        for (int i = 0; i < 600 && !pager.initCallTip(); i++) {
            JobRun.idle(1);
        }
        pager.findViewById(R.id.a8_).performClick();
        JobRun.idle(10);
        for (int i = 0; i < 100 && (IdcConfig.getInstance() == null || IdcConfig.getInstance().cc != 1); i++) {
            JobRun.idle(1);
        }
        ((android.widget.EditText) ((com.dalveno.ui.account.LoginEditView) pager.findViewById(R.id.a83)).getEditTextView()).setText("2015550177");
        JobRun.idle(5);
        pager.findViewById(R.id.a86).performClick();
        for (int i = 0; i < 600 && run.server.smsCode("+12015550177") == null; i++) {
            JobRun.idle(1);
        }
        JobRun.idle(10);
        ((android.widget.EditText) pager.findViewById(R.id.aws)).setText(run.server.smsCode("+12015550177"));
        for (int i = 0; i < 600 && pager.findViewById(R.id.aww) == null; i++) {
            JobRun.idle(1);
        }
        ((android.widget.EditText) pager.findViewById(R.id.aww)).setText("Bea");
        pager.findViewById(R.id.awu).performClick();
        run.startNext(DalvenoMainActivity.class);
        Activity guide = run.startNext(com.dalveno.ui.DalvenoInviteGuideActivity.class);
        ContactsJobsTest.shows(guide, "Band", "Join the group");
    }
}
