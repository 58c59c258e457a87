// Replacement server standing in for the app's backend: wallet chain (receive, withdraw, deposits), fines,
// daily check-in, the new-user treasure box, red-packet summaries and the wallet's email and auth settings.
package server;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Amounts are base units (WalletRoutes.DECIMALS); a withdrawal costs FEE base units of the same coin. */
final class WalletExtraRoutes {
    static final BigDecimal FEE = BigDecimal.valueOf(100000);
    /** A check-in reward (base units of YEE) and the treasure box bonus. */
    static final BigDecimal CHECKIN_REWARD = BigDecimal.valueOf(10000000);
    static final BigDecimal BOX_BONUS = BigDecimal.valueOf(50000000);
    static final int CHECKIN_STEPS = 7;
    /** What one user may tip in all (base units). */
    static final BigDecimal TIP_LIMIT = BigDecimal.valueOf(100000000000L);
    static final String BOX_ID = "NewUserBonusAct";
    /** The wallet system's sender (the app's AccountUtils.SYSTEM_NUMBER): a message from pid 0 has no thread and is dropped. */
    static final long SYSTEM_PID = 809100L;
    private final ReplacementServer s;
    private final Store st;

    WalletExtraRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
    }

    /**
     * A chain deposit: credited once confirmed (ACK; a pending one is GOING, with no confirmations yet and nothing
     * credited), listed in depositList, and told to the owner's push connection.
     */
    static void deposit(ReplacementServer s, long pid, String cur, BigDecimal amount, boolean confirmed) {
        String token = confirmed ? WalletRoutes.credit(s.store, pid, cur, amount, "CHAINDEPOSIT") : PushServer.uuid();
        String status = confirmed ? "ACK" : "GOING";
        long now = System.currentTimeMillis();
        Map<String, Object> d = Json.map("symbol", cur, "amount", amount.toBigInteger().toString(), "token", token,
                "status", status, "fee", "0", "ctime", now, "mtime", now, "type", "CHAINDEPOSIT", "type_desc", "deposit",
                "ext", Json.map("ackCount", confirmed ? 12 : 0, "needAckCount", 12, "fromAddress", address(pid, cur)));
        WalletRoutes.wallet(s.store, pid).deposits.add(0, d);
        Map<String, Object> meta = Json.map("symbol", cur, "token", token, "status", status, "amount", d.get("amount"));
        s.push.send(pid, PushRouter.hyperText(SYSTEM_PID, pid, 5, "application/deposit-change", "", meta), null, true);
    }

    private Map<String, Object> order(ReplacementServer.Req r) {
        Map<String, Object> o = st.orders.get(r.p("orderid", ""));
        if (o == null) {
            throw new ReplacementServer.Fail(404, null);
        }
        return o;
    }

    static String address(long pid, String cur) {
        return "0x" + Store.hex(Store.sha1(cur + ":" + pid)).substring(0, 40);
    }

    void register(Map<String, ReplacementServer.Route> m) {
        // a merchant's order (as a payment gateway makes one), then its look-up and payment by the payer's PIN
        m.put("debug/order", r -> {
            String id = PushServer.uuid();
            st.orders.put(id, Json.map("orderid", id, "payToHid", Store.hid(r.userParam("to")), "payToVuid", r.userParam("to"),
                    "amount", WalletRoutes.amount(r).toBigInteger().toString(), "symbol", r.p("symbol", "YEE"), "state", "CREATED",
                    "subject", r.p("subject", ""), "body", r.p("body", "")));
            return Json.map("orderid", id);
        });
        m.put("wallet/order/info", r -> {
            r.me();
            Map<String, Object> o = order(r);
            Store.Account to = st.account(Store.pid(String.valueOf(o.get("payToHid"))));
            Object name = to == null ? "" : to.pub.getOrDefault("name", "");
            return Json.map("order", o, "item", Json.map("id", o.get("orderid"), "groupId", "", "subject", o.get("subject"), "body", o.get("body")),
                    "payToInfo", Json.map("nickname", name, "longname", name));
        });
        m.put("wallet/order/pay", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            Map<String, Object> o = order(r);
            if (!"CREATED".equals(o.get("state"))) {
                throw new ReplacementServer.Fail(820, "order is " + o.get("state"));
            }
            WalletRoutes.checkPassword(w, r.p("password"));
            String cur = String.valueOf(o.get("symbol"));
            BigDecimal amt = new BigDecimal(String.valueOf(o.get("amount")));
            if (w.balance(cur).compareTo(amt) < 0) {
                throw new ReplacementServer.Fail(630, "insufficient balance");
            }
            WalletRoutes.credit(st, r.pid, cur, amt.negate(), "PAYMENT");
            WalletRoutes.credit(st, Store.pid(String.valueOf(o.get("payToHid"))), cur, amt, "PAYMENT");
            o.put("state", "PAID");
            return Json.map("status", "PAID");
        });
        // tips: the tipper's balance, limits and fee rate for the coin (YeeWalletApi.CoinConfig), then the payment by PIN
        // moving amount plus fee from the tipper to the user named by "to"
        m.put("wallet/gratuity/conf", r -> {
            String cur = r.p("symbol", "YEE");
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            String left = TIP_LIMIT.subtract(w.tipped).max(BigDecimal.ZERO).toBigInteger().toString();
            return Json.map("symbol", cur, "symbol_name", cur, "decimal", WalletRoutes.DECIMALS, "balance", w.balance(cur).toBigInteger().toString(),
                    "max_amount_per_day", TIP_LIMIT.toBigInteger().toString(), "left_amount_per_day", left,
                    "max_amount_per_month", TIP_LIMIT.toBigInteger().toString(), "left_amount_per_month", left,
                    "fee_rate", Json.map("rate", 0.01, "desc_link", ""), "faq", "");
        });
        m.put("wallet/gratuity/pay", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            WalletRoutes.checkPassword(w, r.p("password"));
            String cur = r.p("symbol", "YEE");
            BigDecimal amt = WalletRoutes.amount(r);
            long to = r.userParam("to");
            if (st.account(to) == null || to == r.pid) {
                throw new ReplacementServer.Fail(404, "no such user");
            }
            if (w.tipped.add(amt).compareTo(TIP_LIMIT) > 0) {
                throw new ReplacementServer.Fail(703, "over the limit");
            }
            BigDecimal fee = amt.multiply(BigDecimal.valueOf(0.01)).setScale(0, java.math.RoundingMode.DOWN);
            if (w.balance(cur).compareTo(amt.add(fee)) < 0) {
                throw new ReplacementServer.Fail(801, "insufficient balance");
            }
            WalletRoutes.credit(st, r.pid, cur, amt.add(fee).negate(), "GRATUITY");
            WalletRoutes.credit(st, to, cur, amt, "GRATUITY");
            w.tipped = w.tipped.add(amt);
            return Json.map("status", "PAID");
        });
        // removes the wallet's email (the debug wallet page): a forgotten PIN is reset by SMS again
        m.put("wallet/user/resetmail", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            w.email = null;
            w.mailVerify = false;
            return true; // the app reads "true"
        });
        // the wallet's email: a code mailed to the address (read with debug/mail, its link field holding the code)
        // after the PIN is checked, then the address bound with that code
        m.put("wallet/user/preverifymail", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            WalletRoutes.checkPassword(w, r.p("password"));
            w.mailTo = r.p("addr", "");
            w.mailCode = String.format("%06d", new java.util.Random().nextInt(1000000));
            st.mailOutbox.put(w.mailTo, w.mailCode);
            return PushServer.uuid();
        });
        m.put("wallet/user/bingmail", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            if (w.mailCode == null || !w.mailCode.equals(r.p("v", "")) || !w.mailTo.equals(r.p("addr", ""))) {
                throw new ReplacementServer.Fail(602, "wrong code");
            }
            w.email = w.mailTo;
            w.mailVerify = true;
            w.mailCode = null;
            return true; // the app reads "true"
        });
        // a forgotten PIN reset by mail: a code mailed to the bound address (with a token), checked, then the new PIN
        m.put("wallet/user/resetpassbymailreq", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            if (w.email == null || !w.email.equals(r.p("addr", w.email))) {
                throw new ReplacementServer.Fail(404, "no such email");
            }
            w.mailTo = w.email;
            w.mailCode = String.format("%06d", new java.util.Random().nextInt(1000000));
            w.mailToken = PushServer.uuid();
            st.mailOutbox.put(w.mailTo, w.mailCode);
            return w.mailToken;
        });
        m.put("wallet/user/verifymailcode", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            if (w.mailCode == null || !w.mailCode.equals(r.p("v", "")) || !String.valueOf(w.mailToken).equals(r.p("key", ""))) {
                throw new ReplacementServer.Fail(602, "wrong code");
            }
            return true; // the app reads "true"
        });
        m.put("wallet/user/resetpasswdbymail", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            if (w.mailCode == null || !w.mailCode.equals(r.p("v", "")) || !w.mailTo.equals(r.p("addr", ""))) {
                throw new ReplacementServer.Fail(602, "wrong code");
            }
            w.password = r.p("password", "");
            w.wrongTries = 0;
            w.mailCode = null;
            return true; // the app reads "true"
        });
        // the way a forgotten PIN is reset: EMAIL (by the bound address) or PHONE, after the PIN is checked
        m.put("wallet/user/cutover", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            WalletRoutes.checkPassword(w, r.p("password"));
            w.mailVerify = w.email != null && "EMAIL".equals(r.p("verifyType"));
            return true; // the app reads "true"
        });
        // the coin invite (evbenex://ui/ShareYeeCoin): the link a user shares, naming him as the inviter; its landing
        // page is outside content and not served
        m.put("uc/yee/activity/invite", r -> r.base() + "/yee/invite?k=" + Store.hid(r.me().pid) + "&position=" + r.p("position", ""));
        m.put("wallet/forfeit/isforfeit", r -> Json.map("forfeit", ContractRoutes.owes(st, r.me().pid)));
        m.put("wallet/chain/rechargeaddr", r -> {
            long me = r.me().pid;
            String cur = r.p("currency", "YEE");
            return Json.map("address", address(me, cur), "CashAddress", "", "reason_desc", "", "reason_link", "",
                    "desc", "", "minLimit", "1", "fee", "0");
        });
        m.put("wallet/chain/feebalance", r -> {
            r.me();
            String fee = FEE.toPlainString();
            return Json.map("once_down", "1", "once", "100000000000000", "day", "1000000000000000", "month", "10000000000000000",
                    "fee", Json.map("speed_currency_default", r.p("currency", "YEE"),
                            "estimate", Json.map("safespeed", "5", "timecost", "10"),
                            "speeds", Json.map(r.p("currency", "YEE"), Json.map("3", fee, "5", fee, "7", fee))));
        });
        m.put("wallet/chain/withdraw", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            WalletRoutes.checkPassword(w, r.p("password"));
            String cur = r.p("currency", "YEE");
            BigDecimal amt = WalletRoutes.amount(r);
            if (r.p("address", "").isEmpty()) {
                throw new ReplacementServer.Fail(400, "no address");
            }
            if (w.balance(cur).compareTo(amt.add(FEE)) < 0) {
                throw new ReplacementServer.Fail(630, "insufficient balance");
            }
            String token = WalletRoutes.credit(st, r.pid, cur, amt.add(FEE).negate(), "CHAINWITHDRAW");
            w.history.get(0).putAll(Json.map("fee", FEE.toBigInteger().toString(),
                    "ext", Json.map("toAddress", r.p("address", ""), "feeSymbol", cur)));
            long now = System.currentTimeMillis();
            return Json.map("state", "GOING", "requestSymbol", cur, "logicId", token, "txId", token, "feeSymbol", cur,
                    "ctime", now, "mtime", now, "amount", amt.toBigInteger().toString(), "fee", FEE.toPlainString());
        });
        m.put("wallet/chain/depositList", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            String cur = r.p("currency", "");
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> d : w.deposits) {
                if (cur.isEmpty() || cur.equals(d.get("symbol"))) {
                    data.add(d);
                }
            }
            return Json.map("next", -1, "data", data);
        });
        m.put("wallet/chain/depositDetail", r -> {
            for (Map<String, Object> d : WalletRoutes.wallet(st, r.me().pid).deposits) {
                if (d.get("token").equals(r.p("logicId"))) {
                    return d;
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
        m.put("wallet/chain/symbolConfig", r -> {
            // the coin's pending (not yet confirmed) deposits
            int incoming = 0;
            for (Map<String, Object> d : WalletRoutes.wallet(st, r.me().pid).deposits) {
                incoming += "GOING".equals(d.get("status")) && d.get("symbol").equals(r.p("currency")) ? 1 : 0;
            }
            return Json.map("incomingCount", incoming, "priceText", "", "link", "", "inviteGroupLink", "", "groupIDs", new ArrayList<>(),
                    "inviteLinks", new ArrayList<>());
        });
        m.put("wallet/coinmarket/graphs", r -> {
            r.me();
            // no market here: a flat line at price 0
            List<Object> data = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (int i = 6; i >= 0; i--) {
                data.add(Json.map("price", "0", "time", now - i * 86400000L, "volume", "0"));
            }
            return Json.map("data", data, "more", "", "link", "", "price", "0", "priceText", "0");
        });
        m.put("wallet/redenvelope/summary", r -> {
            long me = r.me().pid;
            boolean sent = !"recv".equals(r.p("type"));
            Map<String, BigDecimal> sums = new LinkedHashMap<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Store.RedPacket p : st.redPackets.values()) {
                BigDecimal got = null;
                if (sent && p.from == me) {
                    got = p.amount;
                } else if (!sent) {
                    for (Map<String, Object> x : p.slices) {
                        if (Store.hid(me).equals(x.get("hid"))) {
                            got = new BigDecimal(String.valueOf(x.get("amount")));
                        }
                    }
                }
                if (got != null) {
                    sums.merge(p.currency, got, BigDecimal::add);
                    counts.merge(p.currency, 1, Integer::sum);
                }
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> e : sums.entrySet()) {
                list.add(Json.map("currency", e.getKey(), "amount", e.getValue().toBigInteger().toString(),
                        "count", counts.get(e.getKey()), "icon", "", "refundAmount", "0"));
            }
            return list;
        });

        // daily check-in: one a day; each check-in leaves a reward packet that the user opens
        m.put("yactivityapi/checkin/getinfo", r -> {
            AccountRoutes.keepTz(r);
            return checkinInfo(WalletRoutes.wallet(st, r.me().pid));
        });
        m.put("yactivityapi/checkin/checkin", r -> {
            AccountRoutes.keepTz(r);
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            long today = System.currentTimeMillis() / 86400000L;
            if (w.lastCheckinDay != today) {
                w.lastCheckinDay = today;
                w.checkins++;
                w.checkinPacket = Json.map("fromHid", Store.hid(r.pid), "state", "open", "currency", "YEE",
                        "amount", CHECKIN_REWARD.toPlainString());
            }
            return checkinInfo(w);
        });
        m.put("yactivityapi/redpacket/open", r -> {
            AccountRoutes.keepTz(r);
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            Map<String, Object> p = w.checkinPacket;
            if (p == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            if ("open".equals(p.get("state"))) {
                WalletRoutes.credit(st, r.pid, "YEE", CHECKIN_REWARD, "REWARD");
                p.put("state", "opened");
            }
            return Json.map("currency", p.get("currency"), "fromHid", p.get("fromHid"), "amount", p.get("amount"),
                    "state", p.get("state"), "type", "checkin", "time", System.currentTimeMillis());
        });

        // new-user treasure box: opened once for its bonus, or hidden; its id is the one the app keeps the
        // new-user entry under (YeeWalletManager.getNewUserTreasureBoxEntry)
        m.put("yactivityapi/newuser/getfwconfig", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            return Json.map("id", BOX_ID, "icon", "", "action", "evbenex://ui/gotoNewUserBonus",
                    "status", w.boxOpened || w.boxHidden ? "DONE" : "ACTIVE", "mtime", 1, "isShouldPopup", false);
        });
        m.put("yactivityapi/newuser/getinfo", r -> boxInfo(WalletRoutes.wallet(st, r.me().pid), r));
        m.put("yactivityapi/newuser/getbonus", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            if (!w.boxOpened) {
                w.boxOpened = true;
                WalletRoutes.credit(st, r.pid, "YEE", BOX_BONUS, "REWARD");
            }
            return boxInfo(w, r);
        });
        m.put("yactivityapi/newuser/hidefw", r -> {
            WalletRoutes.wallet(st, r.me().pid).boxHidden = !"0".equals(r.p("hide", "1"));
            return null;
        });
    }

    private static Map<String, Object> checkinInfo(Store.Wallet w) {
        boolean today = w.lastCheckinDay == System.currentTimeMillis() / 86400000L;
        return Json.map("count", w.checkins, "left", Math.max(0, CHECKIN_STEPS - w.checkins), "checkedin", today,
                "redpacket", w.checkinPacket);
    }

    private static Map<String, Object> boxInfo(Store.Wallet w, ReplacementServer.Req r) {
        return Json.map("unit", r.p("priceunit", "USD"), "price", "0", "amount", BOX_BONUS.toPlainString(), "currency", "YEE",
                "bonus", w.boxOpened, "level", 1, "action", "", "type", "newuser");
    }
}
