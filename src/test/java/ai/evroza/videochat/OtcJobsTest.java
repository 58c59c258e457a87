package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCOrderItemEntry;
import com.dalveno.library.entry.OTCOrderListEntry;
import com.dalveno.library.entry.OTCPaymentListEntry;
import com.dalveno.library.entry.OTCPendingOrderListEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.library.entry.WalletArbitrateHistoryEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletContractEntry;
import com.dalveno.library.entry.WalletOtcEntry;
import com.dalveno.library.entry.WalletOtcUserInfoEntry;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 13 (guaranteed transfers and arbitration) and 14 (OTC trading), through the app's API classes as the
 * pages call them (the wallet opening in front of the pages is the wallet issue's).
 */
@RunWith(RobolectricTestRunner.class)
public class OtcJobsTest {
    static final String PIN = "135790";
    static JobRun run;
    static int phone = 20;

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

    /** A signed-up user with a wallet PIN (PasswordVerifyCodeFragment, WalletPasswordView) and coins deposited. */
    LoginEntry walletUser(String coins) throws Exception {
        LoginEntry u = run.signUp("138000001" + (phone++));
        assertTrue(YeeWalletApi.openWallet(u, u.hid, true));
        String token = YeeWalletApi.requestSmsVerifyCode(u, u.phoneNumber, "0", 0, 0);
        String code = run.server.smsCode(u.phoneNumber);
        assertTrue(YeeWalletApi.verifySmsCode(u, u.phoneNumber, code, token));
        assertTrue(YeeWalletApi.setPassword(u, "PASSWORD", PIN, u.phoneNumber, code));
        run.server.deposit(u.pid, "YEE", coins);
        return u;
    }

    static BigInteger balance(LoginEntry u) {
        return balance(u, "YEE");
    }

    static BigInteger balance(LoginEntry u, String symbol) {
        for (WalletCoinEntry coin : YeeWalletApi.fetchCoinAssets(u, "USD").coins) {
            if (symbol.equals(coin.symbol)) {
                return coin.amount;
            }
        }
        throw new AssertionError("no " + symbol);
    }

    /** ContractCreateFragment › YeeWalletManager.sendContractMessage(le, symbol, amount, remark, pin, peer, requestId). */
    static WalletContractEntry contract(LoginEntry from, LoginEntry to, String amount) {
        assertEquals(balance(from), WalletApi.applyContract(from, "YEE").contractInfo.balance);
        return WalletApi.createContract(from, "n-" + amount, "SELL", "YEE", amount, "for the bike", PIN, to.hid);
    }

    /** A page opened with the arguments its caller (named at the call) gives, from the page the user is on. */
    /** The contract page of a party (contract.first.party, the sender; contract.second.party). */
    static Activity openContract(Activity from, String token, String peer, String party) throws Exception {
        Bundle args = new Bundle();
        args.putString("extra_token", token);
        args.putString("extra.peer.id", peer);
        args.putString("extra.party.type", party);
        return open(from, ContractHandlerFragment.class, args);
    }

    static Activity open(Activity from, Class<?> page, Bundle args) throws Exception {
        args.putInt("present_flags", 34);
        DalvenoContainerActivity.presentFragmentWithAnim(from, page, args, 1);
        return run.startNext(DalvenoContainerActivity.class);
    }

    /** Taps the dialog button (or check box) showing this text in the latest dialog. */
    static void tapInDialog(String text) throws Exception {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        android.view.View v = JobRun.findText(d.getWindow().getDecorView(), text);
        assertNotNull("in dialog: " + text + JobRun.texts(d.getWindow().getDecorView()), v);
        assertTrue(v.performClick());
        JobRun.idle(10);
    }

    static void refused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (ApiException e) {
            assertEquals(400, e.responseCode);
        }
    }

    @Test
    public void contractIsAcceptedFulfilledAndPaidOrCancelledAndRefunded() throws Exception {
        LoginEntry a = walletUser("100");
        LoginEntry b = walletUser("0");
        WalletContractEntry made = contract(a, b, "30");
        assertEquals("OFFERED", made.state);
        assertEquals(BigInteger.valueOf(70), balance(a));

        // the receiver opens it from the chat's contract cell (ContractHandlerFragment as second party)
        WalletContractEntry seen = WalletApi.contractDetails(b, made.token);
        assertEquals(BigInteger.valueOf(30), seen.amount);
        assertEquals("for the bike", seen.message);
        refused(() -> WalletApi.handleContract(a, made.token, "ACCEPT"));
        assertEquals("ESTABLISHED", WalletApi.handleContract(b, made.token, "ACCEPT").state);
        assertEquals("FULFILLED", WalletApi.handleContract(b, made.token, "FULFILL").state);
        assertEquals("ACKNOWLEDGED_TRANSFERRED", WalletApi.handleContract(a, made.token, "ACKNOWLEDGE").state);
        assertEquals(BigInteger.valueOf(70), balance(a));
        assertEquals(BigInteger.valueOf(30), balance(b));

        // the sender cancels a pending one: the coins come back
        WalletContractEntry second = contract(a, b, "20");
        assertEquals(BigInteger.valueOf(50), balance(a));
        assertEquals("CANCELLED_REFUNDED", WalletApi.handleContract(a, second.token, "CANCEL").state);
        assertEquals(BigInteger.valueOf(70), balance(a));

        // ContractRecordFragment's list, newest first
        assertEquals(second.token, WalletApi.requestContractList(b, 0, 20, "", "false").contracts.get(0).token);
        assertEquals(2, WalletApi.requestContractProfile(a, made.token, b.hid).contractCount);
    }

    @Test
    public void appealIsListedGrabbedAndDecidedByAnArbitrator() throws Exception {
        LoginEntry a = walletUser("100");
        LoginEntry b = walletUser("0");
        LoginEntry judge = walletUser("0");
        WalletContractEntry made = contract(a, b, "40");
        WalletApi.handleContract(b, made.token, "ACCEPT");
        WalletApi.handleContract(b, made.token, "FULFILL");

        // ContractHandlerFragment › APPEAL › ContractAppealFragment
        assertEquals(made.token, WalletApi.applyAppeal(a, made.token).contractToken);
        WalletArbitrateEntry appeal = WalletApi.createAppeal(a, "n-appeal", "never delivered", PIN, "NOCONTACT", made.token);
        assertEquals("INIT", appeal.state);
        assertEquals("INIT", WalletApi.contractDetails(b, made.token).astate);

        // ArbitrateGrabListFragment: the parties don't see their own case; the arbitrator lists and grabs it
        assertEquals(null, WalletApi.requestArbitrateList(a));
        WalletArbitrateHistoryEntry open = WalletApi.requestArbitrateList(judge);
        assertEquals(appeal.token, open.arbitrations.get(0).token);
        WalletArbitrateHistoryEntry grabbed = WalletApi.grabArbitrate(judge, new String[] {appeal.token});
        assertEquals("ARBITERREADY", grabbed.arbitrations.get(0).state);

        // ArbitrateDetailFragment: the arbitrator reads the case and cancels the contract
        WalletArbitrateEntry detail = WalletApi.requestArbitrationDetail(judge, appeal.token);
        assertEquals("never delivered", detail.notes);
        assertEquals("FROM", detail.accuserRole.role);
        WalletArbitrateEntry decided = WalletApi.processArbitrate(judge, "n-1", appeal.token, "CANCEL_CONTRACT");
        assertEquals("MANUAL_EXECUTED", decided.state);
        assertEquals(BigInteger.valueOf(100), balance(a));
        assertEquals(BigInteger.ZERO, balance(b));
        WalletContractEntry after = WalletApi.contractDetails(b, made.token);
        assertEquals("MANUAL_EXECUTED", after.astate);
        assertEquals(a.hid, after.winnerHid);
        assertEquals(appeal.token, WalletApi.requestArbitrationHistory(judge, "desc", 0, 30, true).arbitrations.get(0).token);
        assertEquals(appeal.token, WalletApi.requestArbitrationHistory(b, "desc", 0, 30, false).arbitrations.get(0).token);

        // an OTC deal on a buy offer: the taker sells with the PIN and its coins are held; the maker pays, is not
        // released, appeals and wins
        OTCPendingOrderEntry buy = OtcApi.postPublishOrder(b, "OTC_BUY", "YEE", "CNY", "0", "50", "1", "500", "2", PIN, "n-b");
        refused(() -> OtcApi.postOtcOrderCreate(b, buy.token, "10", "20", PIN, "n-own", "OTC_BUY"));
        refused(() -> OtcApi.postOtcOrderCreate(a, buy.token, "60", "120", PIN, "n-big", "OTC_BUY"));
        OtcApi.OtcContract deal = OtcApi.postOtcOrderCreate(a, buy.token, "10", "20", PIN, "n-t", "OTC_BUY");
        assertEquals(BigInteger.valueOf(90), balance(a));
        assertEquals("FULFILLED", OtcContractApi.operateContract(b, deal.token, "FULFILL").status);
        WalletArbitrateEntry otcAppeal = WalletApi.createAppeal(b, "n-o", "paid, not released", PIN, "OTHER", deal.token);
        WalletApi.grabArbitrate(judge, new String[] {otcAppeal.token});
        assertEquals("OTCCONTRACT", WalletApi.requestArbitrationDetail(judge, otcAppeal.token).arbitrationType);
        WalletApi.processArbitrate(judge, "n-2", otcAppeal.token, "FULFILL");
        assertEquals(BigInteger.valueOf(10), balance(b));
        assertEquals("MANUAL_EXECUTED", OtcContractApi.queryContract(a, deal.token).aStatus);

        // decided cases read their outcome: the winner's contract page reads Cancelled (his coins came back) and asks
        // him for no fine; the deal reads Completed in the loser's Orders and on its page
        Activity main = run.launchLoggedIn(a);
        Activity won = openContract(main, made.token, b.hid, "contract.first.party");
        waitFor("outcome", () -> "Cancelled".contentEquals(((TextView) won.findViewById(R.id.asj)).getText()));
        assertFalse(dialogShows("Pay the fine"));
        JobRun.tap(main, "OTC trading");
        Activity otc = run.startNext(DalvenoContainerActivity.class);
        tabOpens(otc, "Orders");
        waitFor("deal listed", () -> JobRun.findText(otc.getWindow().getDecorView(), "Completed") != null);
        JobRun.tap(otc, "Completed");
        Activity dealPage = run.startNext(DalvenoContainerActivity.class);
        waitFor("deal outcome", () -> JobRun.findText(dealPage.getWindow().getDecorView(), "Order completed") != null);

        // b lost the first case, so he is fined: a payment sends him to the owed list ("pay.fee.list.key"), whose
        // row opens the contract; its page asks him to pay the fine (Pay or Not now), and Pay pays it: Confirm, the PIN,
        // then "Fine paid"
        assertTrue(WalletApi.requestIsForfeit(b));
        run.server.deposit(b.pid, "YEE", "100000");
        Bundle owed = new Bundle();
        owed.putBoolean("pay.fee.list.key", true);
        DalvenoContainerActivity.presentFragmentWithAnim(run.launchLoggedIn(b), ContractRecordFragment.class, owed, -1);
        Activity list = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(list, "Cancelled(Fine owed)");
        JobRun.tap(list, "Cancelled(Fine owed)");
        Activity page = run.startNext(DalvenoContainerActivity.class);
        waitFor("fine prompt", () -> dialogShows("Pay the fine") && dialogShows("Not now"));
        JobRun.tapInDialog("Pay");
        waitFor("fee", () -> dialogShows("Fee payment"));
        tapInDialog("Confirm");
        enterPin();
        waitFor("paid", () -> SnackbarUtils.currentSnackbar != null && SnackbarUtils.currentSnackbar.get() != null
                && JobRun.findText(SnackbarUtils.currentSnackbar.get().getView(), "Fine paid") != null);
        assertEquals(BigInteger.valueOf(10), balance(b));
        assertFalse(WalletApi.requestIsForfeit(b));
        assertEquals(null, WalletApi.requestContractList(b, 0, 20, "", "true").contracts);
    }

    @Test
    public void aPullMadeOfflineDoesNotStopTheArbitratorsCaseListFromRefreshing() throws Exception {
        LoginEntry a = walletUser("200");
        LoginEntry b = walletUser("0");
        String first = appealed(a, b, "40");
        // the arbitrator's open cases (evbenex://ui/arbitrateGrabList) list the first
        LoginEntry judge = walletUser("0");
        Activity main = run.launchLoggedIn(judge);
        UiAction.parse("evbenex://ui/arbitrateGrabList").perform(main);
        Activity page = run.startNext(DalvenoContainerActivity.class);
        android.support.v7.widget.RecyclerView list = page.findViewById(R.id.aff);
        waitFor("cases listed", () -> list.getAdapter().getItemCount() > 0);
        int listed = list.getAdapter().getItemCount();
        // a pull made offline fails
        android.net.ConnectivityManager cm = page.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));
        pull(page);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // online again, the next pull lists the case appealed meanwhile
        String second = appealed(a, b, "30");
        pull(page);
        waitFor("new case listed", () -> list.getAdapter().getItemCount() == listed + 1);
        // he takes both, so no open case is left for the other tests' lists
        WalletApi.grabArbitrate(judge, new String[] {first, second});
    }

    /** A guaranteed transfer that the receiver fulfils and the sender appeals. */
    static String appealed(LoginEntry a, LoginEntry b, String amount) {
        WalletContractEntry made = contract(a, b, amount);
        WalletApi.handleContract(b, made.token, "ACCEPT");
        WalletApi.handleContract(b, made.token, "FULFILL");
        WalletApi.applyAppeal(a, made.token);
        return WalletApi.createAppeal(a, "n-a" + amount, "never delivered", PIN, "NOCONTACT", made.token).token;
    }

    /** Pulls the case list down (its SwipeRefreshLayout calls the page's onRefresh). */
    static void pull(Activity page) throws Exception {
        for (Object f : ((DalvenoContainerActivity) page).getSupportFragmentManager().getFragments()) {
            if (f instanceof ArbitrateGrabListFragment) {
                ((ArbitrateGrabListFragment) f).onRefresh();
            }
        }
        JobRun.idle(10);
    }

    /** The texts of a contract or deal page once it shows the one it has loaded. */
    static String loaded(Activity page, String token) throws Exception {
        waitFor("page loaded", () -> JobRun.findText(page.getWindow().getDecorView(), token) != null);
        return JobRun.texts(page.getWindow().getDecorView());
    }

    /** The arbitrator grabs the case and decides it with this action; the other party's push connection is told. */
    static PayloadEvent decide(LoginEntry judge, String appeal, LoginEntry other, String action) throws Exception {
        WalletApi.grabArbitrate(judge, new String[] {appeal});
        JobRun.PushClient push = new JobRun.PushClient(run.server.pushPort(), other);
        push.firstFrame();
        WalletApi.processArbitrate(judge, "n-" + appeal, appeal, action);
        PayloadEvent told = (PayloadEvent) push.next("Event");
        push.close();
        assertEquals("updateArbitration", told.eventName);
        assertEquals(action, told.eventAction);
        return told;
    }

    @Test
    public void bothPartiesAreToldTheArbitratorsDecisionOnAGuaranteedTransfer() throws Exception {
        LoginEntry a = walletUser("100");
        LoginEntry b = walletUser("0");
        JobRun.off(() -> JobRun.befriend(a, b));
        WalletContractEntry made = contract(a, b, "40");
        WalletApi.handleContract(b, made.token, "ACCEPT");
        String appeal = WalletApi.createAppeal(a, "n-d", "never delivered", PIN, "NOCONTACT", made.token).token;

        // the arbitrator cancels the contract while A's contract page is open: B's push connection is told; A is
        // notified, the page reloads, the Chats row and the chat read who decided and where the coins went
        Activity main = run.launchLoggedIn(a);
        Activity page = openContract(main, made.token, b.hid, "contract.first.party");
        String open = loaded(page, made.token);
        assertEquals(made.token, decide(walletUser("0"), appeal, b, "CANCEL_CONTRACT").contractToken);
        waitFor("page reloaded", () -> !open.equals(JobRun.texts(page.getWindow().getDecorView())));
        String line = "The arbitrator decided on the coins you sent. Cancelled: the coins go back to the sender";
        android.app.NotificationManager nm = page.getSystemService(android.app.NotificationManager.class);
        waitFor("notified", () -> org.robolectric.Shadows.shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                ("[Guaranteed transfer] " + line).equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
        page.finish();
        ConversationJobsTest.waitShown(main, "[Guaranteed transfer] " + line);
        JobRun.tap(main, "[Guaranteed transfer] " + line);
        ConversationJobsTest.waitShown(run.startNext(com.dalveno.ui.conversation.ConversationActivity.class), line + "\nDetails");
    }

    @Test
    public void bothPartiesAreToldTheArbitratorsDecisionOnAnOtcDeal() throws Exception {
        LoginEntry seller = walletUser("100");
        LoginEntry buyer = walletUser("0");
        OTCPendingOrderEntry buy = OtcApi.postPublishOrder(buyer, "OTC_BUY", "YEE", "CNY", "0", "50", "1", "500", "2", PIN, "n-b2");
        String deal = OtcApi.postOtcOrderCreate(seller, buy.token, "10", "20", PIN, "n-t2", "OTC_BUY").token;
        OtcContractApi.operateContract(buyer, deal, "FULFILL");
        String appeal = WalletApi.createAppeal(buyer, "n-o2", "paid, not released", PIN, "OTHER", deal).token;

        // the buyer's deal page is open when the arbitrator pays him: the seller's push connection is told; the
        // buyer's page reloads and his Chats row reads the decision
        Bundle args = new Bundle();
        args.putString("extra_token", deal);
        Activity main = run.launchLoggedIn(buyer);
        Activity page = open(main, OtcDealOperateFragment.class, args);
        String open = loaded(page, deal);
        assertEquals(deal, decide(walletUser("0"), appeal, seller, "FULFILL").contractToken);
        waitFor("page reloaded", () -> !open.equals(JobRun.texts(page.getWindow().getDecorView())));
        page.finish();
        String line = "The arbitrator decided on the coins sent to you. Paid: the coins go to the receiver";
        ConversationJobsTest.waitShown(main, "[Contract] " + line);
        // at his next session the decision, read back from the phone's store, still reads as a deal's: the Chats row and the chat line
        main = run.launchLoggedIn(buyer);
        ConversationJobsTest.waitShown(main, "[Contract] " + line);
        JobRun.tap(main, "[Contract] " + line);
        ConversationJobsTest.waitShown(run.startNext(com.dalveno.ui.conversation.ConversationActivity.class), line + "\nDetails");
    }

    @Test
    public void offerIsPublishedTakenFromTheMarketAndTraded() throws Exception {
        LoginEntry maker = walletUser("100");
        LoginEntry taker = walletUser("0");

        // OtcPaymentEditFragment adds a payment method; OtcPaymentListFragment lists it
        assertEquals("ALIPAY", OtcApi.getSupportPaymentList(maker, "CNY").paymentEntries.get(0).paymentType);
        assertTrue(OtcApi.postAddPayment(maker, "ALIPAY", "Ann", "ann@pay", "", "", "", PIN, "n-p"));
        OTCPaymentListEntry mine = OtcApi.getPaymentInfoList(maker, maker.hid);
        assertEquals("ann@pay", mine.paymentEntries.get(0).account);

        // OtcPendingOrderFormFragment publishes a sell offer; OrdersFragment lists it
        OTCPendingOrderEntry offer = OtcApi.postPublishOrder(maker, "OTC_SELL", "YEE", "CNY", "0", "50", "10", "500", "2", PIN, "n-o");
        assertEquals("OFFERED", offer.status);
        assertEquals(BigInteger.valueOf(50), balance(maker));
        assertEquals(offer.token, OtcApi.getMyPendingOrders(maker, "desc", "", "YEE", "CNY", "", 10, "").orders.get(0).token);

        // the market list (BaseOtcMarketFragment) shows it to the taker, who takes 20 (OtcOrderDialogs)
        OTCOrderItemEntry item = null;
        for (OTCOrderItemEntry o : OtcApi.getOtcOrderList(taker, "price", "OTC_SELL", "YEE", "CNY", "0", 20, "", "", "").items) {
            item = offer.token.equals(o.token) ? o : item;
        }
        assertNotNull(item);
        assertEquals("ALIPAY", item.payments.get(0));
        assertTrue(OtcApi.getOtcMakeConfig(taker, item.token).maxSellOutAmount.intValue() >= 20);
        OtcApi.OtcContract deal = OtcApi.postOtcOrderCreate(taker, item.token, "20", "40", "", "n-d", "OTC_SELL");
        assertEquals("ESTABLISHED", deal.status);

        // both see the trade (OrderListFragment) and work it through OtcDealOperateFragment
        OTCOrderListEntry history = OtcApi.getOrderHistory(maker, "desc", "", "YEE", "CNY", "0", 10);
        assertEquals(deal.token, history.orders.get(0).token);
        WalletOtcEntry seen = OtcContractApi.queryContract(taker, deal.token);
        assertEquals("ann@pay", seen.payments.get(0).account);
        assertEquals("FULFILLED", OtcContractApi.operateContract(taker, deal.token, "FULFILL").status);
        assertEquals("ACKNOWLEDGED_TRANSFERRED", OtcContractApi.operateContract(maker, deal.token, "ACKNOWLEDGE").status);
        assertEquals(BigInteger.valueOf(20), balance(taker));
        assertEquals("ACKNOWLEDGED_TRANSFERRED", OtcApi.getOrderHistory(taker, "desc", "", "YEE", "CNY", "0", 10).orders.get(0).status);

        // OtcUserInfoFragment: the trader's statistics (the hid in its query holds "%3D")
        WalletOtcUserInfoEntry stats = OtcContractApi.getOtcUserInfo(taker, maker.hid);
        assertNotNull(stats);
        assertEquals("1", stats.totalSealedCount);

        // OtcPendingOrderDetailFragment drops the offer: what is left comes back
        assertEquals("DROPPED_REFUNDED", OtcApi.postDropOrder(maker, offer.token, PIN).status);
        assertEquals(BigInteger.valueOf(80), balance(maker));
        assertTrue(OtcApi.getOtcOrderList(taker, "price", "OTC_SELL", "YEE", "CNY", "0", 20, "", "", offer.token).items.isEmpty());
    }

    @Test
    public void guaranteedTransferMadeInAChatIsAcceptedAndItsAppealTaken() throws Exception {
        LoginEntry a = walletUser("0");
        LoginEntry b = walletUser("0");
        run.server.deposit(a.pid, "YEE", "10000000000");

        JobRun.offMain(() -> {
            String by = ContactCodes.InviteInfo.buildByJson("Search", null, null);
            ContactApi.sendFriendRequest(a, b.hid, by, "Hello");
            ContactApi.acceptFriendRequest(b, a.hid, by);
        });

        // in the chat with the friend, "+" › Transfer (ChatActionsFragment) offers the guaranteed transfer, which opens
        // its introduction the first time, then the create page for the peer: 5 YEE, a note, the PIN
        Activity main = run.launchLoggedIn(a);
        Activity chat = ConversationJobsTest.tapPlusItem(run, main, b.hid, "Transfer");
        waitFor("transfer options", () -> dialogShows("Guaranteed transfer"));
        JobRun.tapInDialog("Guaranteed transfer");
        Activity intro = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(intro, "Agree and continue");
        Activity page = run.startNext(DalvenoContainerActivity.class);
        ((TextView) page.findViewById(R.id.a_n)).setText("5");
        ((TextView) page.findViewById(R.id.wt)).setText("for the bike");
        JobRun.idle(5);
        assertTrue(page.findViewById(R.id.ai4).performClick());
        JobRun.idle(10);
        tapInDialog("Confirm");
        ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.acl)).setText(PIN);
        JobRun.idle(10);
        WalletContractEntry made = WalletApi.requestContractList(b, 0, 20, "", "false").contracts.get(0);
        assertEquals("OFFERED", made.state);
        assertEquals("for the bike", made.message);
        assertEquals(new BigInteger("500000000"), made.amount);
        assertEquals(new BigInteger("9500000000"), balance(a));
        // YeeWalletManager.sendContractMessage puts the contract message (uuid = its token) into the chat
        assertEquals("application/yeecontract", UserDataManager.getChatManager().loadMessage(made.token).mimeType);

        // the receiver taps the contract cell in the chat (ContractCell: token, peer, second party) and accepts
        main = run.launchLoggedIn(b);
        page = openContract(main, made.token, a.hid, "contract.second.party");
        // the accept button also shows the time left: "Accept\n23 h 59 min ... left"
        TextView accept = page.findViewById(R.id.ari);
        assertTrue(accept.getText().toString().startsWith("Accept"));
        assertTrue(accept.performClick());
        JobRun.idle(10);
        assertEquals("ESTABLISHED", WalletApi.contractDetails(a, made.token).state);
        // accepted, the receiver's page offers Cancel and return, and Mark as done
        assertTrue(((TextView) page.findViewById(R.id.arh)).getText().toString().startsWith("Cancel and return"));
        assertTrue(((TextView) page.findViewById(R.id.ari)).getText().toString().startsWith("Mark as done"));
        assertEquals("Amount: 5.00000000", ((TextView) page.findViewById(R.id.and)).getText().toString());
        // the page's More: the contract list, its row with the amount
        JobRun.tapAction(page, "More");
        Activity list = run.startNext(DalvenoContainerActivity.class);
        ConversationJobsTest.waitShown(list, "+ 5.00000000 YEE");

        // the receiver marks a second contract done on its page (Mark as done, confirmed); his page then offers Appeal,
        // and Cancel and return (which cancels and refunds the sender); the sender's offers Appeal and Release (which
        // acknowledges)
        WalletContractEntry done = contract(a, b, "1");
        WalletApi.handleContract(b, done.token, "ACCEPT");
        Bundle doneArgs = new Bundle();
        doneArgs.putString("extra_token", done.token);
        doneArgs.putString("extra.peer.id", a.hid);
        doneArgs.putString("extra.party.type", "contract.second.party");
        Activity receiverPage = open(main, ContractHandlerFragment.class, doneArgs);
        assertTrue(receiverPage.findViewById(R.id.ari).performClick());
        JobRun.idle(5);
        String asked = "Mark this contract as done? The sender is then asked to release the coins.";
        assertTrue(dialogShows(asked));
        // Close closes the question and marks nothing; Mark as done marks
        tapInDialog("Close");
        assertFalse(dialogShows(asked));
        assertEquals("ESTABLISHED", WalletApi.contractDetails(a, done.token).state);
        assertTrue(receiverPage.findViewById(R.id.ari).performClick());
        JobRun.idle(5);
        assertTrue(dialogShows(asked));
        JobRun.tapInDialog("Mark as done");
        assertEquals("FULFILLED", WalletApi.contractDetails(a, done.token).state);
        assertTrue(((TextView) receiverPage.findViewById(R.id.arh)).getText().toString().startsWith("Appeal"));
        assertTrue(((TextView) receiverPage.findViewById(R.id.ari)).getText().toString().startsWith("Cancel and return"));
        main = run.launchLoggedIn(a);
        doneArgs = new Bundle();
        doneArgs.putString("extra_token", done.token);
        doneArgs.putString("extra.peer.id", b.hid);
        doneArgs.putString("extra.party.type", "contract.first.party");
        Activity donePage = open(main, ContractHandlerFragment.class, doneArgs);
        assertTrue(((TextView) donePage.findViewById(R.id.arh)).getText().toString().startsWith("Appeal"));
        assertTrue(((TextView) donePage.findViewById(R.id.ari)).getText().toString().startsWith("Release"));
        // Release asks what it does, and releases
        assertTrue(donePage.findViewById(R.id.ari).performClick());
        JobRun.idle(5);
        assertTrue(dialogShows("Release the coins to the receiver? This cannot be undone."));
        tapInDialog("Release");
        assertEquals("ACKNOWLEDGED_TRANSFERRED", WalletApi.contractDetails(a, done.token).state);

        page = openContract(main, made.token, b.hid, "contract.first.party");
        // the sender appeals the first from its page: Appeal, a reason, a note, Submit, the appeal fee, the PIN
        assertTrue(page.findViewById(R.id.arh).performClick());
        JobRun.idle(10);
        org.robolectric.android.controller.ActivityController<? extends Activity> appealPage = run.startNextController(DalvenoContainerActivity.class);
        assertTrue(appealPage.get().findViewById(R.id.a78).performClick());
        android.content.Intent reasonIntent = run.nextStarted(DalvenoContainerActivity.class);
        Activity reasons = org.robolectric.Robolectric.buildActivity(DalvenoContainerActivity.class, reasonIntent).setup().get();
        ConversationJobsTest.waitShown(reasons, "Not delivered");
        JobRun.tap(reasons, "Not delivered");
        JobRun.returnResult(appealPage, reasonIntent, reasons);
        ((TextView) appealPage.get().findViewById(R.id.wx)).setText("never came");
        assertTrue(appealPage.get().findViewById(R.id.lq).performClick());
        JobRun.idle(10);
        JobRun.tapInDialog("Confirm");
        enterPin();
        WalletArbitrateEntry appeal = WalletApi.requestArbitrationHistory(a, "desc", 0, 30, false).arbitrations.get(0);
        assertEquals("never came", WalletApi.requestArbitrationDetail(a, appeal.token).notes);
        assertEquals("INIT", WalletApi.contractDetails(b, made.token).astate);

        // an arbitrator opens evbenex://ui/arbitrateGrabList and takes the case
        main = run.launchLoggedIn(walletUser("0"));
        UiAction.parse("evbenex://ui/arbitrateGrabList").perform(main);
        page = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(page, "Take this case");
        assertEquals("ARBITERREADY", WalletApi.requestArbitrationDetail(a, appeal.token).state);
        // the case (as its AppealCell opens it): Cancel asks to confirm the decision and tells the time left
        Bundle args = new Bundle();
        args.putString("extra_appeal_token", appeal.token);
        DalvenoContainerActivity.presentFragmentWithAnim(main, ArbitrateDetailFragment.class, args, 1);
        page = run.startNext(DalvenoContainerActivity.class);
        assertTrue(page.findViewById(R.id.arh).performClick());
        JobRun.idle(5);
        assertTrue(dialogShows("Confirm this decision? Time left to carry it out: 0 s."));
    }

    @Test
    public void buyerTakesAnOfferFromTheMarketPaysAndSellerReleases() throws Exception {
        LoginEntry seller = walletUser("0");
        LoginEntry buyer = walletUser("0");
        run.server.deposit(seller.pid, "BTC", "5000000000");
        assertTrue(OtcApi.postAddPayment(seller, "BANK", "Sam", "6222-01", "", "First Bank", "", PIN, "n-s"));
        OtcApi.postPublishOrder(seller, "OTC_SELL", "BTC", "CNY", "0", "4000000000", "1", "500", "3", PIN, "n-s1");

        // the buyer opens OTC trading (Discover), sees the offer in "Buy from these sellers" and buys for 6 CNY
        Activity main = run.launchLoggedIn(buyer);
        JobRun.tap(main, "OTC trading");
        Activity otc = run.startNext(DalvenoContainerActivity.class);
        String shown = JobRun.show(otc);
        // the coin chips and the amount filter sit between the title bar and the offers
        assertTrue(shown, shown.matches("(?s).*\\[Buy from these sellers\\] \\[CNY\\] .*\\[\\+8613800\\*{4}"
                + seller.phoneNumber.substring(seller.phoneNumber.length() - 2) + "\\].*"));
        assertTrue(otc.findViewById(R.id.ara).performClick());
        JobRun.idle(20);
        android.app.Dialog form = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.aqv)).setText("5");
        // he corrects it: selects the amount and types 6 over it
        ((android.widget.EditText) form.findViewById(R.id.aqv)).getText().replace(0, 1, "6");
        tapInDialog("Place order");
        Activity page = run.startNext(DalvenoContainerActivity.class);
        OTCOrderListEntry mine = OtcApi.getOrderHistory(buyer, "desc", "", "", "", "", 10);
        String deal = mine.orders.get(0).token;
        assertEquals(new BigInteger("200000000"), mine.orders.get(0).amount);

        // the deal page shows where to pay; the buyer marks it paid
        assertNotNull(JobRun.findText(page.getWindow().getDecorView(), "6222-01"));
        TextView paid = page.findViewById(R.id.ari);
        assertTrue(paid.getText().toString().startsWith("Mark as done"));
        assertTrue(paid.performClick());
        JobRun.idle(5);
        tapInDialog("Mark as done");
        assertEquals("FULFILLED", OtcContractApi.queryContract(seller, deal).status);

        // the seller finds it in the order history (OtcOrderAdapter opens the deal page) and releases the coins
        main = run.launchLoggedIn(seller);
        JobRun.tap(main, "OTC trading");
        otc = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(otc, "The buyer has paid");
        page = run.startNext(DalvenoContainerActivity.class);
        TextView release = page.findViewById(R.id.ari);
        assertTrue(release.getText().toString().startsWith("Release BTC"));
        assertTrue(release.performClick());
        JobRun.idle(5);
        tapInDialog("I have received the payment");
        tapInDialog("Release BTC");
        assertEquals("ACKNOWLEDGED_TRANSFERRED", OtcContractApi.queryContract(buyer, deal).status);
        assertEquals(new BigInteger("200000000"), balance(buyer, "BTC"));

        // DigitalCurrencySettingsFragment opens the seller's own payment methods (page type 1)
        Bundle args = new Bundle();
        args.putInt("key_page_type", 1);
        args.putInt("key_enter_position", 1);
        page = open(main, OtcPaymentListFragment.class, args);
        assertNotNull(JobRun.findText(page.getWindow().getDecorView(), "6222-01"));
        assertNotNull(JobRun.findText(page.getWindow().getDecorView(), "Bank card"));
        assertNotNull(JobRun.findText(page.getWindow().getDecorView(), "Add payment method"));
    }

    /** The publish page's buy (0) or sell (1) form (OtcPendingOrderFormFragment). */
    static android.view.View form(Activity page, int type) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) page).getSupportFragmentManager().getFragments()) {
            if (f instanceof OtcPendingOrderFormFragment && f.getArguments().getInt("otc_key_type") == type) {
                return f.getView();
            }
        }
        throw new AssertionError("no form " + type);
    }

    /** Idles (bounded, 60 s and more) until the condition holds. */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            JobRun.idle(1);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static boolean dialogShows(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && JobRun.findText(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** Types the PIN into the PIN dialog (WalletPasswordDialog) the page shows, waiting (bounded) for it. */
    static void enterPin() throws Exception {
        for (int i = 0; i < 600; i++) {
            java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            for (int k = shown.size() - 1; k >= 0; k--) {
                TextView input = shown.get(k).isShowing() ? shown.get(k).findViewById(R.id.acl) : null;
                if (input != null && input.length() == 0) {
                    input.setText(PIN);
                    JobRun.idle(10);
                    return;
                }
            }
            JobRun.idle(1);
        }
        fail("no PIN dialog");
    }

    /** Taps the form field with this title (OTCEditText) and types into it. */
    static void type(Activity page, String title, String text) throws Exception {
        JobRun.tap(page, title);
        android.view.View field = JobRun.findText(page.getWindow().getDecorView(), title);
        while (!(field instanceof com.dalveno.ui.otc.widget.OTCEditText)) {
            field = (android.view.View) field.getParent();
        }
        ((TextView) field.findViewById(R.id.w2)).setText(text);
    }

    /** The sell form: 3 BTC at 105 % of the market price, 1 to 500 CNY a trade; Publish. */
    static void fillSellOffer(Activity page) throws Exception {
        android.view.View sell = form(page, 1);
        ((TextView) sell.findViewById(R.id.ws)).setText("3");
        // the rate typed from a lone decimal point on (OtcPendingOrderFormFragment waits for a number)
        ((TextView) sell.findViewById(R.id.wz)).setText(".");
        ((TextView) sell.findViewById(R.id.wz)).setText("105");
        ((TextView) sell.findViewById(R.id.wy)).setText("1");
        ((TextView) sell.findViewById(R.id.ww)).setText("500");
        assertTrue(sell.findViewById(R.id.lh).performClick());
        JobRun.idle(10);
    }

    @Test
    public void makerAddsAPaymentMethodPublishesAnOfferAndEditsTheMethodFromTheWalletSettings() throws Exception {
        LoginEntry maker = walletUser("0");
        run.server.deposit(maker.pid, "BTC", "5000000000");
        Activity main = run.launchLoggedIn(maker);
        JobRun.tap(main, "OTC trading");
        Activity otc = run.startNext(DalvenoContainerActivity.class);

        // the empty market offers to publish (OtcPendingOrderFragment); the maker sells on its Sell tab
        JobRun.tap(otc, "Publish an offer");
        Activity page = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(page, "Sell");
        fillSellOffer(page);

        // no payment method yet: the page sends the maker to add one (OtcPaymentListFragment › OtcPaymentEditFragment)
        waitFor("asked for a payment method", () -> dialogShows("Add a payment method for CNY first."));
        JobRun.tapInDialog("Set up");
        Activity list = run.startNext(DalvenoContainerActivity.class);
        JobRun.tap(list, "Alipay");
        Activity edit = run.startNext(DalvenoContainerActivity.class);
        type(edit, "Name", "Ann");
        type(edit, "Account", "ann@pay");
        JobRun.tap(edit, "Save");
        enterPin();
        waitFor("payment saved", edit::isFinishing);
        OTCPaymentListEntry mine = OtcApi.getPaymentInfoList(maker, maker.hid);
        assertEquals("ALIPAY", mine.paymentEntries.get(0).paymentType);
        assertEquals("ann@pay", mine.paymentEntries.get(0).account);

        // back on the publish page (the payment update reset its form) the offer goes out with the PIN
        fillSellOffer(page);
        enterPin();
        waitFor("offer published", page::isFinishing);
        OTCPendingOrderEntry offer = OtcApi.getMyPendingOrders(maker, "desc", "", "BTC", "CNY", "", 10, "").orders.get(0);
        assertEquals("OTC_SELL", offer.type);
        assertEquals(new BigInteger("300000000"), offer.amount);
        assertEquals(0, new java.math.BigDecimal("1.05").compareTo(offer.price));
        assertEquals(new BigInteger("4700000000"), balance(maker, "BTC"));

        // the OTC home's My offers list shows it
        waitFor("listed", () -> JobRun.texts(otc.getWindow().getDecorView()).contains("[Remaining: 3 BTC]"));
        String shown = JobRun.show(otc);
        assertTrue(shown, shown.contains("[My offers] [Publish an offer] [Trading is on] [Sell] [BTC] [/CNY]"));
        // the offer's page: its title action pauses it, asking first (the offer is dropped without a PIN, its coins come back)
        JobRun.tap(otc, "Remaining: 3 BTC");
        Activity detail = run.startNext(DalvenoContainerActivity.class);
        JobRun.tapAction(detail, "Pause");
        assertTrue(dialogShows("Pause this offer? Buyers will not see it until you resume it."));
        JobRun.tapInDialog("OK");
        waitFor("offer paused", detail::isFinishing);
        assertEquals("DROPPED_REFUNDED", OtcApi.getMyPendingOrders(maker, "desc", "", "BTC", "CNY", "", 10, "").orders.get(0).status);
        assertEquals(new BigInteger("5000000000"), balance(maker, "BTC"));
        otc.finish();

        // the maker edits the method later: Assets › Wallet › Settings (DigitalCurrencySettingsFragment) ›
        // Payment methods (OtcPaymentListFragment, mine)
        JobRun.tap(main, "Assets");
        JobRun.tap(main, "Wallet");
        Activity home = run.startNext(DalvenoContainerActivity.class);
        JobRun.tapAction(home, "Settings");
        Activity settings = run.startNext(DalvenoContainerActivity.class);
        waitFor("payment methods row", () -> JobRun.findText(settings.getWindow().getDecorView(), "Payment methods") != null);
        JobRun.tap(settings, "Payment methods");
        Activity mineList = run.startNext(DalvenoContainerActivity.class);

        // the row opens the method's form filled in (OtcPaymentEditFragment); a new account is saved with the PIN
        JobRun.tap(mineList, "ann@pay");
        Activity form = run.startNext(DalvenoContainerActivity.class);
        shown = JobRun.show(form);
        assertTrue(shown, shown.contains("[Name] [Ann] [Account] [ann@pay]"));
        type(form, "Account", "ann@wallet");
        JobRun.tap(form, "Save");
        enterPin();
        waitFor("payment saved", form::isFinishing);
        mine = OtcApi.getPaymentInfoList(maker, maker.hid);
        assertEquals(1, mine.paymentEntries.size());
        assertEquals("ann@wallet", mine.paymentEntries.get(0).account);
        waitFor("list updated", () -> JobRun.findText(mineList.getWindow().getDecorView(), "ann@wallet") != null);
    }

    /** Taps the OTC home's tab with this name; the texts of the page it opens. */
    static String tabOpens(Activity otc, String name) throws Exception {
        ConversationJobsTest.tapIn(otc.findViewById(R.id.b12), name);
        android.support.v4.view.ViewPager pager = otc.findViewById(R.id.b11);
        return JobRun.texts(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
    }

    @Test
    public void otcTabsOpenTheirPagesAndTheBuyerReadsHisDealAsBuyer() throws Exception {
        LoginEntry seller = walletUser("0");
        LoginEntry buyer = walletUser("0");
        run.server.deposit(seller.pid, "BTC", "5000000000");
        assertTrue(OtcApi.postAddPayment(seller, "BANK", "Sam", "6222-02", "", "First Bank", "", PIN, "n-s5"));
        OTCPendingOrderEntry offer = OtcApi.postPublishOrder(seller, "OTC_SELL", "BTC", "CNY", "0", "4000000000", "1", "500", "3", PIN, "n-s6");
        String deal = OtcApi.postOtcOrderCreate(buyer, offer.token, "200000000", "6", "", "n-d5", "OTC_SELL").token;
        OtcApi.postDropOrder(seller, offer.token, PIN);

        // OTC trading: each tab opens the page it is named for
        Activity main = run.launchLoggedIn(buyer);
        JobRun.tap(main, "OTC trading");
        Activity otc = run.startNext(DalvenoContainerActivity.class);
        String shown = tabOpens(otc, "Sell");
        assertTrue(shown, shown.contains("[Sell to these buyers]"));
        shown = tabOpens(otc, "My offers");
        assertTrue(shown, shown.contains("[My offers] [Publish an offer]"));
        shown = tabOpens(otc, "Orders");
        assertTrue(shown, shown.contains("[Order history]"));

        // the deal, opened from the order history: Mark as done asks first, and Close leaves it unpaid
        android.support.v4.view.ViewPager pager = otc.findViewById(R.id.b11);
        android.view.View orders = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        waitFor("deal listed", () -> JobRun.findText(orders, "Waiting for your payment") != null);
        ConversationJobsTest.tapIn(orders, "Waiting for your payment");
        Activity page = run.startNext(DalvenoContainerActivity.class);
        TextView paid = page.findViewById(R.id.ari);
        waitFor("deal shown", () -> paid.getText().toString().startsWith("Mark as done"));
        assertTrue(paid.performClick());
        JobRun.idle(5);
        assertTrue(dialogShows("Confirm that you have paid the seller?"));
        tapInDialog("Close");
        assertFalse(dialogShows("Confirm that you have paid the seller?"));
        assertEquals("ESTABLISHED", OtcContractApi.queryContract(buyer, deal).status);

        // paid and released, the deal reads as the buyer's, with Go to wallet; the seller's as his
        OtcContractApi.operateContract(buyer, deal, "FULFILL");
        OtcContractApi.operateContract(seller, deal, "ACKNOWLEDGE");
        page.finish();
        ConversationJobsTest.tapIn(orders, "Waiting for your payment");
        Activity bought = run.startNext(DalvenoContainerActivity.class);
        waitFor("deal shown", () -> JobRun.findText(bought.getWindow().getDecorView(), "You are the buyer") != null);
        assertEquals("Go to wallet", ((TextView) bought.findViewById(R.id.ari)).getText().toString());
        main = run.launchLoggedIn(seller);
        Bundle args = new Bundle();
        args.putString("extra_token", deal);
        Activity sold = open(main, OtcDealOperateFragment.class, args);
        waitFor("deal shown", () -> JobRun.findText(sold.getWindow().getDecorView(), "You are the seller") != null);
    }
}
