package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dalveno.library.entry.ContactEntry;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** The balance as the wallet home (YeeWalletManager.loadWalletCoins) fetches it. */
    static BigInteger balance(LoginEntry u, String symbol) {
        for (WalletCoinEntry coin : YeeWalletApi.fetchCoinAssets(u, "USD").coins) {
            if (symbol.equals(coin.symbol)) {
                return coin.amount;
            }
        }
        throw new AssertionError("no " + symbol);
    }

    /** Types the PIN on the wallet's number keyboard (into WalletPasswordView's field). */
    static void enterPin(Activity page) throws InterruptedException {
        ((android.widget.TextView) page.findViewById(R.id.acl)).setText(PIN);
        JobRun.idle(10);
    }

    /** The page's title bar (its menu holds the overflow items). */
    static android.support.v7.widget.Toolbar titleBar(android.view.View v) {
        if (v instanceof android.support.v7.widget.Toolbar) {
            return (android.support.v7.widget.Toolbar) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.support.v7.widget.Toolbar found = titleBar(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row showing this text in the dialog shown last, once it shows (the app idling meanwhile, bounded). */
    static void tapInDialog(String text) throws InterruptedException {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 900 && (d == null || JobRun.findText(d.getWindow().getDecorView(), text) == null); i++) {
            JobRun.idle(1);
            d = ShadowDialog.getLatestDialog();
        }
        assertNotNull(d);
        android.view.View v = JobRun.findText(d.getWindow().getDecorView(), text);
        assertNotNull("dialog shows " + text + ":" + JobRun.texts(d.getWindow().getDecorView()), v);
        while (!v.isClickable() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        assertTrue(v.performClick());
        JobRun.idle(10);
    }

    @Test
    public void assetTabWalletOpensSetsPinBySmsReceivesSendsWithdrawsShowsHistoryChecksInAndSendsARedPacket() throws Exception {
        LoginEntry a = run.signUp("13800000191");
        LoginEntry b = run.signUp("13800000192");
        JobRun.offMain(() -> {
            String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
            ContactApi.sendFriendRequest(a, b.hid, by, "Hello");
            ContactApi.acceptFriendRequest(b, a.hid, by);
            ContactEntry bob = UserApi.getUserProfile(b, b.hid);
            bob.name = "Bob";
            UserApi.updateProfile(b, bob.toFullJson().toString());
        });
        Activity main = run.launchLoggedIn(a);
        // a chain deposit, credited while the app runs (its push reaches the started message store)
        run.server.deposit(a.pid, "YEE", "250000000");
        run.server.deposit(a.pid, "BTC", "20000000");
        // the Asset tab (rule yc_main_tab_order) and its wallet card (rule yee_wallet)
        Activity[] opened = openWallet(main);
        Activity guide = opened[0], home = opened[1];
        JobRun.idle(20);
        String shown = JobRun.show(home);
        assertTrue(shown, shown.contains("YcWalletAssetsFragment") && shown.contains("[YEE] [2.50000000]"));
        home.finish();
        guide.finish();

        // Receive: the deposit address
        JobRun.tap(main, "Receive");
        Activity receive = run.startNext(DalvenoContainerActivity.class);
        shown = JobRun.show(receive);
        assertTrue(shown, shown.contains("WalletDepositFragment") && shown.contains("0x"));
        receive.finish();

        // the friend list sync the app runs when a friend request is accepted
        JobRun.offMain(() -> UserDataManager.getContactManager().refreshPartial());
        // Send: the wallet has no PIN yet, so the PIN guide comes first: SMS code, then the PIN twice
        JobRun.tap(main, "Send");
        Activity pinGuide = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(pinGuide, "Set PIN");
        Activity code = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.TextView) code.findViewById(R.id.awl)).setText(run.server.smsCode(a.phoneNumber));
        JobRun.idle(10);
        Activity pin = run.startNext(DalvenoContainerActivity.class);
        enterPin(pin);
        enterPin(pin);
        JobRun.idle(10);
        JobRun.offMain(() -> assertEquals("PASSWORD", YeeWalletApi.initYeeWalletAuth(a, "PASSWORD", true).authType));

        // then the send choice: to a contact, amount, confirm, the PIN
        tapInDialog("Send to a contact");
        Activity pick = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        JobRun.tap(pick, "Bob");
        Activity transfer = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        ((android.widget.TextView) transfer.findViewById(R.id.a_n)).setText("1");
        JobRun.tap(transfer, "Send");
        tapInDialog("Confirm");
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acl)).setText(PIN);
        JobRun.idle(10);
        JobRun.offMain(() -> {
            assertEquals(BigInteger.valueOf(150000000), balance(a, "YEE"));
            assertEquals(BigInteger.valueOf(100000000), balance(b, "YEE"));
        });
        transfer.finish();
        pick.finish();

        // the wallet opens straight to its coins now; one coin's page and its send-to-address (withdraw) page
        JobRun.tap(main, "Wallet");
        home = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        // choosing the coins shown: Add coin, ETH tapped off, the page left: the server has ETH switched off
        android.view.Menu menu = titleBar(home.getWindow().getDecorView()).getMenu();
        assertEquals("Add coin", String.valueOf(menu.findItem(R.id.b4g).getTitle()));
        assertTrue(menu.performIdentifierAction(R.id.b4g, 0));
        org.robolectric.android.controller.ActivityController<? extends Activity> chooser =
                run.startNextController(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(chooser.get(), "ETH");
        shown = JobRun.texts(chooser.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("[ETH] [ETH]") && !shown.contains("Unknown"));
        JobRun.tap(chooser.get(), "ETH");
        chooser.get().onBackPressed();
        assertTrue(chooser.get().isFinishing());
        chooser.pause().stop().destroy();
        final int[] eth = new int[1];
        for (int i = 0; i < 600 && eth[0] != 1; i++) {
            JobRun.idle(1);
            JobRun.offMain(() -> {
                for (WalletCoinEntry c : YeeWalletApi.fetchCoinAssets(a, "USD").coins) {
                    eth[0] = "ETH".equals(c.symbol) && c.switcher == 0 ? 1 : eth[0];
                }
            });
        }
        assertEquals(1, eth[0]);
        // a chain deposit seen but not yet confirmed: the coin page counts it, its row opens the deposit history
        run.server.deposit(a.pid, "YEE", "30000000", false);
        JobRun.tap(home, "YEE");
        Activity coin = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        shown = JobRun.show(coin);
        assertTrue(shown, shown.contains("WalletTransactionFragment") && shown.contains("[1.50000000 YEE]"));
        android.widget.TextView incoming = coin.findViewById(R.id.are);
        assertTrue(shown, incoming.isShown() && incoming.getText().toString().contains("1"));
        JobRun.tap(coin, incoming.getText().toString());
        Activity deposits = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(deposits, "+ 0.30000000 YEE");
        // the pending deposit is confirming, a credited one succeeded
        shown = JobRun.show(deposits);
        assertTrue(shown, shown.contains("[+ 0.30000000 YEE] [Confirming (0/12)]") && shown.contains("[+ 2.50000000 YEE] [Succeeded]"));
        deposits.finish();
        JobRun.tap(coin, "Send");
        tapInDialog("Send to an address");
        Activity withdraw = run.startNext(DalvenoContainerActivity.class);
        shown = JobRun.show(withdraw);
        assertTrue(shown, shown.contains("WalletWithdrawFragment"));
        // to B's deposit address, 0.5 YEE, confirm, the PIN
        ((android.widget.TextView) withdraw.findViewById(R.id.wr)).setText("0x" + "5a".repeat(20));
        ((android.widget.TextView) withdraw.findViewById(R.id.ws)).setText("0.5");
        JobRun.idle(10);
        JobRun.tap(withdraw, "Send");
        tapInDialog("Confirm");
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acl)).setText(PIN);
        JobRun.idle(10);
        // 0.5 YEE and the 0.001 YEE fee left A's balance on the server
        JobRun.offMain(() -> {
            assertEquals(BigInteger.valueOf(99900000), balance(a, "YEE"));
            // a transfer above the balance is refused (630) and no balance moves
            try {
                YeeWalletApi.sendTransferMessage(a, "YEE", "100000000", "", PIN, b.hid, "n-over");
                fail();
            } catch (ApiException e) {
                assertEquals(630, e.responseCode);
            }
            assertEquals(BigInteger.valueOf(99900000), balance(a, "YEE"));
            assertEquals(BigInteger.valueOf(100000000), balance(b, "YEE"));
        });
        withdraw.finish();
        // the coin's transactions, then one transaction's detail
        JobRun.tap(coin, "Transactions");
        Activity history = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        shown = JobRun.show(history);
        assertTrue(shown, shown.contains("[- 0.50100000 YEE] [Transfer]") && shown.contains("[- 1.00000000 YEE] [Transfer]")
                && shown.contains("[+ 2.50000000 YEE] [Deposit]"));
        JobRun.tap(history, "- 0.50100000 YEE");
        Activity detail = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        shown = JobRun.show(detail);
        assertTrue(shown, shown.contains("WalletDetailFragment") && shown.contains("[ - 0.50100000 YEE] [Withdrawal]")
                && shown.contains("[Fee] [0.00100000 YEE]"));
        detail.finish();
        history.finish();
        coin.finish();
        home.finish();

        // daily check-in from the Asset tab
        JobRun.tap(main, "Daily check-in");
        Activity checkin = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        JobRun.show(checkin);
        JobRun.tap(checkin, "Check in");
        shown = JobRun.show(checkin);
        // the server counted the check-in: six steps left of seven
        assertTrue(shown, shown.contains("[6 check-ins left]"));
        checkin.finish();

        // the chat's "+" grid offers a red packet: its send page shows the coin's balance
        Activity chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "Red packet");
        Activity send = run.startNext(DalvenoContainerActivity.class);
        JobRun.idle(10);
        shown = JobRun.show(send);
        assertTrue(shown, shown.contains("SendRedPackageFragment") && shown.contains("[Balance: 0.999 YEE]"));

        // A sends it: 0.5 YEE, Send, Confirm, the PIN; B's push connection receives the packet and B grabs it
        JobRun.PushClient bPush = new JobRun.PushClient(run.server.pushPort(), b);
        bPush.socket.setSoTimeout(90000);
        bPush.firstFrame();
        ((android.widget.TextView) send.findViewById(R.id.a_n)).setText("0.5");
        JobRun.idle(10);
        JobRun.tap(send, "Send");
        tapInDialog("Confirm");
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acl)).setText(PIN);
        PayloadHyperText packet = ConversationJobsTest.awaitText(bPush, null);
        while (!"application/redenvelope".equals(packet.mimeType)) {
            packet = ConversationJobsTest.awaitText(bPush, null);
        }
        String token = packet.getBody().getJSONObject("meta").getString("token");
        JobRun.offMain(() -> {
            YeeWalletApi.grabRedPacket(b, token);
            assertEquals(BigInteger.valueOf(49900000), balance(a, "YEE"));
            assertEquals(BigInteger.valueOf(150000000), balance(b, "YEE"));
        });
        // A taps the packet in the chat: its detail shows Bob took it; My red packets lists it among the sent
        ConversationJobsTest.waitShown(chat, "Best wishes!");
        JobRun.tap(chat, "Best wishes!");
        Activity detail2 = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(detail2, "Opened by the recipient");
        shown = JobRun.show(detail2);
        assertTrue(shown, shown.contains("RedPacketDetailFragment") && shown.contains("[Bob]") && shown.contains("[0.5 YEE]"));
        JobRun.tap(detail2, "My red packets");
        Activity packets = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(packets, "Received");
        JobRun.tap(packets, "Received / Sent");
        ConversationJobsTest.waitShown(packets, "Normal red packet");
        shown = JobRun.show(packets);
        assertTrue(shown, shown.contains("RedPacketListFragment") && shown.contains("[Sent] [1] [Normal red packet]")
                && shown.contains("[0.50000000 YEE]"));
        // the list stays open once loaded; back closes it
        assertTrue(!packets.isFinishing());
        packets.onBackPressed();
        assertTrue(packets.isFinishing());
        // A tips B's message in their group (tips are offered in groups): the Reward icon it shows on a message without
        // a tip, 1 YEE, Confirm, the PIN; B is credited 1 YEE (A pays 1 % on top)
        run.server.deposit(a.pid, "YEE", "100000000");
        final String[] gid = new String[1];
        final BigInteger[] before = new BigInteger[2];
        JobRun.off(() -> {
            gid[0] = GroupApi.createGroup(a, "Bikes", 0, "onetoone", b.hid);
            before[0] = balance(a, "YEE");
            before[1] = balance(b, "YEE");
        });
        PayloadHyperText thanks = new PayloadHyperText();
        thanks.to = PhoneNumberHelper.hidToInternationalNumber(gid[0]);
        thanks.lifetime = 5184000L;
        thanks.action = 5;
        thanks.ctime = System.currentTimeMillis();
        thanks.uuid = java.util.UUID.randomUUID().toString();
        thanks.mimeType = "text/plain";
        thanks.messageBody = "Thanks";
        thanks.payloadText = thanks.toJsonString();
        bPush.send(thanks);
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.azb)).getTabAt(0).select();
        ConversationJobsTest.waitShown(main, "Bikes");
        JobRun.tap(main, "Bikes");
        Activity group = run.startNext(com.dalveno.ui.conversation.ConversationActivity.class);
        ConversationJobsTest.waitShown(group, "Thanks");
        android.view.View cell = JobRun.findText(group.getWindow().getDecorView(), "Thanks");
        while (!(cell instanceof ChatCellView)) {
            cell = (android.view.View) cell.getParent();
        }
        android.view.View reward = cell.findViewById(R.id.vg);
        assertTrue(!cell.findViewById(R.id.vi).isShown() && reward.isShown() && reward.getHeight() > 0);
        assertTrue(reward.performClick());
        JobRun.idle(5);
        assertTrue(JobRun.findText(((com.dalveno.ui.conversation.ConversationActivity) group).mAwardPopup.getContentView(), "1 YEE").performClick());
        JobRun.idle(10);
        tapInDialog("Confirm");
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acl)).setText(PIN);
        final BigInteger[] tipped = new BigInteger[1];
        for (int i = 0; i < 300 && !before[1].add(BigInteger.valueOf(100000000)).equals(tipped[0]); i++) {
            JobRun.idle(1);
            JobRun.offMain(() -> tipped[0] = balance(b, "YEE"));
        }
        JobRun.offMain(() -> {
            assertEquals(before[1].add(BigInteger.valueOf(100000000)), balance(b, "YEE"));
            assertEquals(before[0].subtract(BigInteger.valueOf(101000000)), balance(a, "YEE"));
        });
        group.finish();

        // B sends A a red packet (B's app: create with B's PIN, then the message on B's push connection); A taps it in
        // the chat, opens it and sees its detail, with the coins credited
        JobRun.offMain(() -> {
            YeeWalletApi.requestSmsVerifyCode(b, b.phoneNumber, "", 0, 0);
            assertTrue(YeeWalletApi.setPassword(b, "PASSWORD", PIN, b.phoneNumber, run.server.smsCode(b.phoneNumber)));
        });
        final String[] bToken = new String[1];
        JobRun.offMain(() -> bToken[0] = YeeWalletApi.createRedPacket(b, "SINGLE", "YEE", "20000000", 1, "Lucky", PIN, a.hid, "n-b").token);
        PayloadHyperText fromB = new PayloadHyperText();
        fromB.to = "+" + a.phoneNumber.replace("+", "");
        fromB.lifetime = 5184000L;
        fromB.action = 5;
        fromB.payloadText = new org.json.JSONObject().put("ctime", System.currentTimeMillis()).put("uuid", bToken[0])
                .put("MIMETYPE", "application/redenvelope").put("meta", new org.json.JSONObject().put("message", "Lucky")
                        .put("type", "SINGLE").put("token", bToken[0]).put("currency", "YEE")).toString();
        bPush.send(fromB);
        ConversationJobsTest.waitShown(chat, "Lucky");
        JobRun.tap(chat, "Lucky");
        tapInDialog("Open");
        Activity grabbed = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(grabbed, "0.200000");
        assertTrue(JobRun.show(grabbed), JobRun.show(grabbed).contains("RedPacketDetailFragment"));
        JobRun.offMain(() -> assertEquals(BigInteger.valueOf(68900000), balance(a, "YEE")));
        grabbed.finish();
        bPush.close();
        // the chats list's row for Bob previews the red packet
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.azb)).getTabAt(0).select();
        JobRun.idle(10);
        shown = JobRun.show(main);
        assertTrue(shown, shown.contains("Lucky Red packet]"));

        // the chain deposits the server credited after the launch were pushed to A's app: each notification opens its own deposit's
        // detail, which says it succeeded
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (String sum : new String[] {"0.20000000 BTC", "2.50000000 YEE"}) {
            android.app.Notification note = null;
            for (int i = 0; i < 600 && note == null; i++) {
                JobRun.idle(1);
                for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications()) {
                    if ("Deposit".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))
                            && String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(sum)) {
                        note = n;
                    }
                }
            }
            assertNotNull("the deposit notification " + sum, note);
            note.contentIntent.send();
            run.startNext(com.dalveno.ui.DalvenoMainActivity.class);
            Activity deposit = run.startNext(DalvenoContainerActivity.class);
            JobRun.idle(10);
            shown = JobRun.show(deposit);
            assertTrue(shown, shown.contains("WalletDetailFragment") && shown.contains("[ " + sum + "] [Succeeded]")
                    && shown.contains("[Deposit]"));
            deposit.finish();
        }
    }

    /**
     * The wallet link opened twice around Open wallet, then the PIN set in the same session. The new-user treasure box: the main page's floating box (its action gotoNewUserBonus) shows the reward, Open lands it
     * in the wallet. Then a shop's payment link (submitTransfer, type PAYMENT) opens the order: Pay and the PIN pay it.
     * Then the wallet's email: bound by a mailed code from the wallet settings, a forgotten PIN reset by mail, and its
     * switch. Then the coin invite link's share sheet.
     */
    @Test
    public void treasureBoxThenPayByLinkThenWalletEmailThenCoinInvite() throws Exception {
        LoginEntry c = run.signUp("13800000193");
        LoginEntry shop = run.signUp("13800000194");
        run.server.deposit(c.pid, "YEE", "100000000");
        Activity main = run.launchLoggedIn(c);
        // the wallet link: its guide's Open wallet shows the coins, and the link again opens the coins straight away
        UiAction.parse("evbenex://ui/YEEWallet").dispatch(main);
        Activity guide = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(guide, "Open wallet");
        run.startNext(DalvenoContainerActivity.class).finish();
        guide.finish();
        UiAction.parse("evbenex://ui/YEEWallet").dispatch(main);
        android.content.Intent coins = run.nextStarted(DalvenoContainerActivity.class);
        assertEquals(YcWalletAssetsFragment.class.getName(), RoutingJobsTest.fragmentOf(coins));
        // the PIN, from the send link's PIN guide (SMS code, the PIN twice): then the box is fetched, as after the wallet's sign-in
        UiAction.parse("evbenex://ui/walletSend").dispatch(main);
        JobRun.tap(run.startNext(DalvenoContainerActivity.class), "Set PIN");
        Activity sms = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.TextView) sms.findViewById(R.id.awl)).setText(run.server.smsCode(c.phoneNumber));
        JobRun.idle(10);
        Activity setPin = run.startNext(DalvenoContainerActivity.class);
        enterPin(setPin);
        enterPin(setPin);
        android.view.View box = null;
        for (int i = 0; i < 600 && (box == null || !box.isShown()); i++) {
            JobRun.idle(1);
            box = main.findViewById(R.id.a2a);
        }
        assertTrue("the treasure box shows", box != null && box.isShown());
        // the box's entry, sent without popup texts, is kept on the phone
        assertNotNull(UserDataManager.getWalletManager().getNewUserTreasureBoxEntry());
        assertTrue(box.performClick());
        JobRun.idle(10);
        // the reward dialog: 0.5 YEE, Open; then the wallet entry dialog's Go to wallet opens the wallet with the bonus
        tapInDialog("Open");
        tapInDialog("Go to wallet");
        Activity home = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(home, "1.50000000");
        assertTrue(JobRun.show(home), JobRun.show(home).contains("YcWalletAssetsFragment"));
        JobRun.offMain(() -> assertEquals(BigInteger.valueOf(150000000), balance(c, "YEE")));
        home.finish();

        // a shop's order for 0.3 YEE; its payment link opened from the shop's page starts the app's link activity
        String made = DiscoveryJobsTest.readUrl(run.host + "debug/order?to=" + shop.hid + "&amount=30000000&symbol=YEE&subject=Coffee&body=One+cup");
        String order = new org.json.JSONObject(made).getJSONObject("response").getString("orderid");
        org.robolectric.Robolectric.buildActivity(com.dalveno.ui.DalvenoSplashActivity.class, new android.content.Intent(
                android.content.Intent.ACTION_VIEW, android.net.Uri.parse("evbenex://ui/submitTransfer?type=PAYMENT&orderid=" + order))).setup();
        Activity main2 = run.startNext(com.dalveno.ui.DalvenoMainActivity.class);
        Activity pay = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(pay, "Coffee");
        String shown = JobRun.show(pay);
        assertTrue(shown, shown.contains("PaymentConfirmFragment") && shown.contains("0.30YEE"));
        JobRun.tap(pay, "Pay");
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acl)).setText(PIN);
        JobRun.idle(10);
        shown = JobRun.show(run.startNext(DalvenoContainerActivity.class));
        assertTrue(shown, shown.contains("PayResultFragment"));
        JobRun.offMain(() -> {
            assertEquals(BigInteger.valueOf(120000000), balance(c, "YEE"));
            assertEquals(BigInteger.valueOf(30000000), balance(shop, "YEE"));
        });
        // an order for exactly the 1.2 YEE left (as the wallet now shows) is paid too: the PIN is asked, not the balance refused
        UiAction.parse("evbenex://ui/YEEWallet").dispatch(main2);
        Activity assets = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(assets, "1.20000000");
        assets.finish();
        made = DiscoveryJobsTest.readUrl(run.host + "debug/order?to=" + shop.hid + "&amount=120000000&symbol=YEE&subject=Tea&body=All");
        UiAction.parse("evbenex://ui/submitTransfer?type=PAYMENT&orderid=" + new org.json.JSONObject(made).getJSONObject("response").getString("orderid")).dispatch(main2);
        pay = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(pay, "Tea");
        JobRun.tap(pay, "Pay");
        android.widget.TextView pinField = (android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acl);
        assertNotNull("the PIN dialog for a balance equal to the amount", pinField);
        pinField.setText(PIN);
        JobRun.idle(10);
        assertTrue(JobRun.show(run.startNext(DalvenoContainerActivity.class)).contains("PayResultFragment"));
        JobRun.offMain(() -> assertEquals(BigInteger.ZERO, balance(c, "YEE")));

        // the wallet's email: wallet Settings › Email, the PIN, the address, then the code mailed to it
        JobRun.tap(main2, "Assets");
        JobRun.tap(main2, "Wallet");
        home = run.startNext(DalvenoContainerActivity.class);
        assertTrue(titleBar(home.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.aib, 0));
        org.robolectric.android.controller.ActivityController<? extends Activity> settingsPage = run.startNextController(DalvenoContainerActivity.class);
        Activity settings = settingsPage.get();
        ConversationJobsTest.waitShown(settings, "Email");
        // the unit coin row lists the coins; ETH chosen is shown on the row
        assertTrue(settings.findViewById(R.id.a76).performClick());
        JobRun.idle(5);
        android.content.Intent unitIntent = run.nextStarted(DalvenoContainerActivity.class);
        Activity unit = org.robolectric.Robolectric.buildActivity(DalvenoContainerActivity.class, unitIntent).setup().get();
        ConversationJobsTest.waitShown(unit, "ETH");
        JobRun.tap(unit, "ETH");
        JobRun.returnResult(settingsPage, unitIntent, unit);
        assertEquals("ETH", ((android.widget.TextView) settings.findViewById(R.id.aps)).getText().toString());
        JobRun.tap(settings, "Email");
        Activity pin = run.startNext(DalvenoContainerActivity.class);
        enterPin(pin);
        Activity address = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.TextView) address.findViewById(R.id.wu)).setText("c.y@example.com");
        JobRun.tap(address, "Next");
        Activity code = run.startNext(DalvenoContainerActivity.class);
        String mail = DiscoveryJobsTest.readUrl(run.host + "debug/mail?addr=c.y%40example.com");
        ((android.widget.TextView) code.findViewById(R.id.awl)).setText(new org.json.JSONObject(mail).getJSONObject("response").getString("link"));
        // bound: the settings page says so, the server holds the address and a forgotten PIN is reset by mail
        ConversationJobsTest.waitShown(settings, "Verified");
        JobRun.offMain(() -> {
            YeeWalletAuthEntry auth = YeeWalletApi.initYeeWalletAuth(c, "PASSWORD", true);
            assertEquals("c.y@example.com", auth.email);
            assertEquals("EMAIL", auth.verifyType);
        });
        // Email again: its page's switch (on) asks for the PIN; Forgot PIN?: a code mailed to the bound address, a new PIN twice
        JobRun.tap(settings, "Email");
        Activity email = run.startNext(DalvenoContainerActivity.class);
        assertTrue(((android.widget.Checkable) email.findViewById(R.id.akv)).isChecked());
        JobRun.tap(email, "Reset a forgotten PIN by email");
        Activity switchPin = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(switchPin, "Forgot PIN?");
        code = run.startNext(DalvenoContainerActivity.class);
        mail = DiscoveryJobsTest.readUrl(run.host + "debug/mail?addr=c.y%40example.com");
        ((android.widget.TextView) code.findViewById(R.id.awl)).setText(new org.json.JSONObject(mail).getJSONObject("response").getString("link"));
        JobRun.idle(10);
        Activity newPin = run.startNext(DalvenoContainerActivity.class);
        ((android.widget.TextView) newPin.findViewById(R.id.acl)).setText("246802");
        JobRun.idle(10);
        ((android.widget.TextView) newPin.findViewById(R.id.acl)).setText("246802");
        JobRun.idle(10);
        // the switch's PIN page, with the new PIN: a forgotten PIN is reset by SMS again
        ((android.widget.TextView) switchPin.findViewById(R.id.acl)).setText("246802");
        JobRun.idle(10);
        JobRun.offMain(() -> assertEquals("PHONE", YeeWalletApi.initYeeWalletAuth(c, "PASSWORD", true).verifyType));
        // Wallet password: the PIN, Back on its wait, the PIN again; the new PIN half typed is not wiped 30 s on
        JobRun.tap(settings, "Wallet password");
        Activity change = run.startNext(DalvenoContainerActivity.class);
        android.widget.TextView field = change.findViewById(R.id.acl);
        field.setText("246802");
        ShadowDialog.getLatestDialog().onBackPressed();
        field.setText("246802");
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) JobRun.idle(1);
        ConversationJobsTest.waitShown(change, "Set a 6-digit wallet password");
        field.setText("135");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("135", field.getText().toString());
        change.finish();

        // the coin invite link (as a banner or page offers it): the system's share sheet with C's invite link
        UiAction.parse("evbenex://ui/ShareYeeCoin?position=asset").dispatch(main2);
        android.content.Intent page = run.nextStarted(DalvenoContainerActivity.class);
        while (page != null && !TransparentFragment.class.getName().equals(RoutingJobsTest.fragmentOf(page))) {
            page = run.nextStarted(DalvenoContainerActivity.class);
        }
        assertNotNull(run.started.toString(), page);
        org.robolectric.Robolectric.buildActivity(DalvenoContainerActivity.class, page).setup();
        android.content.Intent share = null;
        for (int i = 0; i < 600 && share == null; i++) {
            JobRun.idle(1);
            android.content.Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            share = next != null && android.content.Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        }
        assertNotNull("the share sheet", share);
        android.content.Intent sent = share.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(sent.toUri(0), String.valueOf(sent.getStringExtra(android.content.Intent.EXTRA_TEXT)).contains("/yee/invite?k=" + c.hid));
    }

    /**
     * A debug build's menu (DebugFlags.enabled): its tip button runs AwardFlow up to the tip config (gratuity/conf; the
     * menu's tip has no amount or receiver, so no PIN follows); its Settings button's wallet test page unbinds the
     * wallet's email (resetmail).
     */
    @Test
    public void debugMenuTipsAndUnbindsTheWalletEmail() throws Exception {
        LoginEntry d = run.signUp("13800000195");
        JobRun.offMain(() -> {
            YeeWalletApi.requestSmsVerifyCode(d, d.phoneNumber, "", 0, 0);
            assertTrue(YeeWalletApi.setPassword(d, "PASSWORD", PIN, d.phoneNumber, run.server.smsCode(d.phoneNumber)));
        });
        JobRun.offMain(() -> YeeWalletApi.preVerifyMail(d, "dd@example.com", PIN));
        String mail = DiscoveryJobsTest.readUrl(run.host + "debug/mail?addr=dd%40example.com");
        String code = new org.json.JSONObject(mail).getJSONObject("response").getString("link");
        JobRun.offMain(() -> {
            assertTrue(YeeWalletApi.bindMail(d, "dd@example.com", code));
            assertEquals("dd@example.com", YeeWalletApi.initYeeWalletAuth(d, "PASSWORD", true).email);
        });
        run.server.deposit(d.pid, "YEE", "100000000");
        run.launchLoggedIn(d);
        DebugFlags.enabled = true;
        try {
            Activity menu = org.robolectric.Robolectric.buildActivity(DalvenoContainerActivity.class, new android.content.Intent(
                    RuntimeEnvironment.getApplication(), DalvenoContainerActivity.class).putExtra("fragment_name", DebugGate.class.getName())).setup().get();
            JobRun.idle(3);
            JobRun.tap(menu, "NAT traversal");
            // the owed check, the unlocked wallet, the tip config read; the tip carries no amount (AssetModel.create())
            ConversationJobsTest.waitShown(menu, "The amount is too small.");
            // Settings: the wallet test page; Unbind wallet email, OK
            JobRun.tap(menu, "Settings");
            Activity test = run.startNext(DalvenoContainerActivity.class);
            JobRun.tap(test, "Unbind wallet email");
            tapInDialog("OK");
            ConversationJobsTest.waitShown(test, "成功解除钱包邮箱绑定！！！");
            JobRun.offMain(() -> assertEquals("", String.valueOf(YeeWalletApi.initYeeWalletAuth(d, "PASSWORD", true).email).replace("null", "")));
        } finally {
            DebugFlags.enabled = false;
        }
    }

    /** The Asset tab (rule yc_main_tab_order), its wallet card (rule yee_wallet), then Open wallet: the guide page and the wallet's home. */
    Activity[] openWallet(Activity main) throws Exception {
        JobRun.tap(main, "Assets");
        JobRun.idle(10);
        JobRun.tap(main, "Wallet");
        Activity guide = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(guide, "Open wallet");
        Activity home = run.startNext(DalvenoContainerActivity.class);
        return new Activity[] {guide, home};
    }

    // a deposit received while the account was logged out: its notification at the next session names the amount, its page shows it
    @Test
    public void depositWhileLoggedOutIsNotifiedWithItsAmountAtTheNextSession() throws Exception {
        LoginEntry e = run.signUp("13800000196");
        Activity main = run.launchLoggedIn(e);
        // the wallet opened once (it fetches the coin list and keeps it), then Me › Settings › Log out
        Activity[] opened = openWallet(main);
        Activity guide = opened[0], home = opened[1];
        ConversationJobsTest.waitShown(home, "YEE");
        home.finish();
        guide.finish();
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.azb)).getTabAt(3).select();
        JobRun.idle(5);
        JobRun.tap(main, "Settings");
        Activity hub = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(hub, "Log out");
        JobRun.tapInDialog("Log out");
        JobRun.tapInDialog("Log out");
        for (int i = 0; i < 100 && ServiceLocator.getAccountManager().getLoginEntry() != null; i++) {
            JobRun.idle(1);
        }
        run.server.deposit(e.pid, "YEE", "250000000");
        main = run.launchLoggedIn(e);
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification note = null;
        for (int i = 0; i < 600 && note == null; i++) {
            JobRun.idle(1);
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications()) {
                note = "Deposit".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))) ? n : note;
            }
        }
        assertNotNull("the deposit notification", note);
        String text = String.valueOf(note.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("2.50000000 YEE"));
        note.contentIntent.send();
        run.startNext(com.dalveno.ui.DalvenoMainActivity.class);
        String shown = JobRun.show(run.startNext(DalvenoContainerActivity.class));
        assertTrue(shown, shown.contains("WalletDetailFragment") && shown.contains("[ 2.50000000 YEE] [Succeeded]"));
    }

    // a coin's page left: its transfer listener goes with it, so each visit to the page listens once
    @Test
    public void coinPageLeftDropsItsTransferListener() throws Exception {
        LoginEntry f = run.signUp("13800000197");
        run.server.deposit(f.pid, "YEE", "100000000");
        Activity main = run.launchLoggedIn(f);
        Activity home = openWallet(main)[1];
        ConversationJobsTest.waitShown(home, "YEE");
        int before = transferListeners();
        JobRun.tap(home, "YEE");
        org.robolectric.android.controller.ActivityController<? extends Activity> coin =
                run.startNextController(DalvenoContainerActivity.class);
        JobRun.idle(10);
        String shown = JobRun.show(coin.get());
        assertTrue(shown, shown.contains("WalletTransactionFragment"));
        assertEquals(before + 1, transferListeners());
        coin.get().onBackPressed();
        coin.pause().stop().destroy();
        JobRun.idle(5);
        assertEquals(before, transferListeners());
    }

    /** The app's receivers that listen for a finished transfer. */
    static int transferListeners() {
        int n = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            n += w.getIntentFilter().hasAction("ACTION_TRANSFER_SUCCESS") ? 1 : 0;
        }
        return n;
    }
}
