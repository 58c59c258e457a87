// Replacement server standing in for the app's backend: guaranteed transfers (contracts), their fines and arbitration.
package server;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A contract moves the sender's coins to the server at once; the receiver accepts or denies, fulfils, and the
 * sender acknowledges (coins to the receiver) or the coins go back. Either party may appeal: the appeal is a
 * case any other user lists and grabs as arbitrator, whose decision (FULFILL or CANCEL_CONTRACT) moves the coins.
 * Amounts are base units, as the wallet's balances (WalletRoutes.DECIMALS places).
 */
final class ContractRoutes {
    private final Store st;
    private final PushServer push;

    ContractRoutes(ReplacementServer s) {
        this.st = s.store;
        this.push = s.push;
    }

    /** What the loser of an arbitration is fined, in base units of the deal's coin. */
    static final BigInteger FINE = BigInteger.valueOf(100000);

    /** Whether this party owes a fine still unpaid. */
    static boolean owes(Store st, long pid) {
        for (Store.Deal d : st.deals.values()) {
            if (d.fined == pid && "INIT".equals(d.fstate)) {
                return true;
            }
        }
        return false;
    }

    static BigDecimal coins(BigInteger units) {
        return new BigDecimal(units);
    }

    static String units(BigDecimal balance) {
        return balance.toBigInteger().toString();
    }

    static BigInteger unitsParam(ReplacementServer.Req r, String name) {
        try {
            BigInteger a = new BigInteger(r.p(name, "").trim());
            if (a.signum() > 0) {
                return a;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ReplacementServer.Fail(400, "bad amount");
    }

    /** Takes the amount from a wallet into the server's hold; 630 when the balance is short. */
    static void hold(Store st, long pid, String symbol, BigInteger amount, String type) {
        if (WalletRoutes.wallet(st, pid).balance(symbol).compareTo(coins(amount)) < 0) {
            throw new ReplacementServer.Fail(630, "insufficient balance");
        }
        WalletRoutes.credit(st, pid, symbol, coins(amount).negate(), type);
    }

    /** The party whose coins are held (they go back to it on cancel) and the party paid at the end. */
    static long refundParty(Store.Deal d) {
        return "OTCCONTRACT".equals(d.kind) ? d.to : d.from;
    }

    static long payParty(Store.Deal d) {
        return "OTCCONTRACT".equals(d.kind) ? d.from : d.to;
    }

    /** Moves the held coins and sets the final state: paid to the receiving party, or back. */
    static void settle(Store st, Store.Deal d, boolean pay, String state) {
        long target = pay ? payParty(d) : refundParty(d);
        WalletRoutes.credit(st, target, d.symbol, coins(d.amount), d.kind.toLowerCase());
        d.state = state;
        d.mtime = System.currentTimeMillis();
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("wallet/yeecontract/items", r -> {
            r.me();
            return Json.map("items", Json.map("yeecontract.faq", r.base() + "/help/yeecontract"));
        });
        m.put("wallet/yeecontract/apply", r -> {
            Store.Wallet w = WalletRoutes.wallet(st, r.me().pid);
            String symbol = r.p("symbol", "YEE");
            return Json.map("general", Json.map("faq", ""),
                    "contract", Json.map("name", symbol, "symbol", symbol, "icon", "", "minUnit", WalletRoutes.DECIMALS,
                            "balance", units(w.balance(symbol)), "minAmountPerContract", "1",
                            "maxAmountPerContract", "100000000000000", "maxAmountPerDay", "1000000000000000",
                            "leftAmountPerDay", "1000000000000000", "maxPending", 100,
                            "availableContract", 100, "maxCancelCntPerDay", 10, "availableCancelCnt", 10),
                    "feeRate", Json.map("desc_link", "", "rate", Json.map(symbol, "0")));
        });
        m.put("wallet/yeecontract/create", r -> {
            Store.Account me = r.me();
            WalletRoutes.checkPassword(WalletRoutes.wallet(st, me.pid), r.p("password"));
            long to = r.userParam("to");
            if (st.account(to) == null || to == me.pid) {
                throw new ReplacementServer.Fail(404, "no such user");
            }
            Store.Deal d = new Store.Deal();
            d.kind = "YEECONTRACT";
            d.symbol = r.p("symbol", "YEE");
            d.amount = unitsParam(r, "amount");
            hold(st, me.pid, d.symbol, d.amount, "contract");
            d.token = PushServer.uuid();
            d.from = me.pid;
            d.to = to;
            d.type = r.p("type", "SELL");
            d.message = r.p("message", "");
            d.state = "OFFERED";
            d.ctime = d.mtime = System.currentTimeMillis();
            st.deals.put(d.token, d);
            return contract(d);
        });
        m.put("wallet/yeecontract/detail", r -> Json.map("yeeContract", contract(deal(r, r.me().pid, r.p("token")), r.me().pid)));
        m.put("wallet/yeecontract/process", r -> {
            long me = r.me().pid;
            Store.Deal d = deal(r, me, r.p("token"));
            process(d, me, r.p("action", ""));
            return Json.map("yeeContract", contract(d, me));
        });
        m.put("wallet/yeecontract/profile", r -> {
            r.me();
            long who = r.userParam("queryhid");
            int count = 0;
            int lost = 0;
            for (Store.Deal d : st.deals.values()) {
                if (d.from == who || d.to == who) {
                    count++;
                    if (d.winner > 0 && d.winner != who) {
                        lost++;
                    }
                }
            }
            Store.Account a = st.account(who);
            return Json.map("profile", Json.map("historicalContractCount", count, "historicalLostArbitrationCount", lost,
                    "realName", a == null ? "" : Json.str(a.pub, "name", ""), "certifiedLevel", ""));
        });
        m.put("wallet/yeecontract/history", r -> {
            long me = r.me().pid;
            long start = Long.parseLong(r.p("start", "0").replaceAll("[^0-9]", "0"));
            int size = r.i("size", 20);
            String symbol = r.p("symbol", "");
            boolean owed = "true".equals(r.p("isDeficit"));
            List<Object> list = new ArrayList<>();
            List<Store.Deal> all = new ArrayList<>(st.deals.values());
            for (int k = all.size() - 1; k >= 0 && list.size() < size; k--) {
                Store.Deal d = all.get(k);
                boolean mine = "YEECONTRACT".equals(d.kind) && (d.from == me || d.to == me);
                if (mine && (!owed || d.fined == me && "INIT".equals(d.fstate)) && (symbol.isEmpty() || symbol.equals(d.symbol)) && (start <= 0 || d.mtime <= start)) {
                    list.add(contract(d, me));
                }
            }
            return Json.map("totalCount", list.size(), "list", list);
        });
        // The loser of an arbitration is fined (see yeearbitration/process) and pays the fine by its token.
        m.put("wallet/forfeit/payfine", r -> {
            long me = r.me().pid;
            WalletRoutes.checkPassword(WalletRoutes.wallet(st, me), r.p("password"));
            for (Store.Deal d : st.deals.values()) {
                if (d.fined == me && "INIT".equals(d.fstate) && d.ftoken.equals(r.p("token", ""))) {
                    hold(st, me, d.symbol, d.fine, "FORFEIT");
                    d.fstate = "PAID";
                    d.fmtime = System.currentTimeMillis();
                    return Json.map("result", true);
                }
            }
            throw new ReplacementServer.Fail(404, "no such fine");
        });
        m.put("wallet/forfeit/clean", r -> {
            r.me();
            return Json.map("result", "success");
        });

        m.put("wallet/yeearbitration/apply", r -> {
            long me = r.me().pid;
            Store.Deal d = deal(r, me, r.p("token"));
            Store.Wallet w = WalletRoutes.wallet(st, me);
            return Json.map("general", Json.map("desc_link", "", "faq", ""), "isDeficit", owes(st, me),
                    "arbitration", Json.map("contractToken", d.token, "balance", units(w.balance(d.symbol)),
                            "leftArbitrationPerDay", 10, "maxArbitrationPerDay", 10, "accuserFeeSymbol", d.symbol,
                            "accuserFee", "0", "fee", "0", "feeSymbol", d.symbol, "amount", "0", "symbol", d.symbol,
                            "state", "", "lastAction", ""));
        });
        m.put("wallet/yeearbitration/create", r -> {
            long me = r.me().pid;
            Store.Deal d = deal(r, me, r.p("token"));
            String pass = r.p("password", "");
            if (!pass.isEmpty()) {
                WalletRoutes.checkPassword(WalletRoutes.wallet(st, me), pass);
            }
            boolean open = "ESTABLISHED".equals(d.state) || "FULFILLED".equals(d.state) || "ACKEXPIRED".equals(d.state);
            if (d.appeal != null || !open) {
                throw new ReplacementServer.Fail(400, "cannot appeal");
            }
            Store.Arbitration a = new Store.Arbitration();
            a.token = PushServer.uuid();
            a.deal = d;
            a.accuser = me;
            a.appellee = me == d.from ? d.to : d.from;
            a.reason = r.p("type", "OTHER");
            a.notes = r.p("notes", "");
            a.ctime = a.mtime = System.currentTimeMillis();
            d.appeal = a;
            d.beforeAppealState = d.state;
            d.state = "INAPPEAL";
            d.mtime = a.ctime;
            st.arbitrations.put(a.token, a);
            return Json.map("token", a.token, "state", a.state);
        });
        m.put("wallet/yeearbitration/detail", r -> detail(arbitration(r, r.me().pid)));
        m.put("wallet/yeearbitration/list", r -> {
            long me = r.me().pid;
            List<Object> list = new ArrayList<>();
            for (Store.Arbitration a : st.arbitrations.values()) {
                if ("INIT".equals(a.state) && a.accuser != me && a.appellee != me) {
                    list.add(item(a));
                }
            }
            return Json.map("list", list);
        });
        m.put("wallet/yeearbitration/grab", r -> {
            long me = r.me().pid;
            List<Object> list = new ArrayList<>();
            for (String token : r.p("tokenlist", "").split(",")) {
                Store.Arbitration a = st.arbitrations.get(token.trim());
                if (a != null && "INIT".equals(a.state) && a.accuser != me && a.appellee != me) {
                    a.arbitrator = me;
                    a.state = "ARBITERREADY";
                    a.mtime = System.currentTimeMillis();
                    list.add(item(a));
                }
            }
            return Json.map("list", list);
        });
        m.put("wallet/yeearbitration/history", r -> {
            long me = r.me().pid;
            boolean judge = "true".equals(r.p("isarbitrate"));
            long start = Long.parseLong(r.p("start", "0").replaceAll("[^0-9]", "0"));
            int size = r.i("size", 30);
            List<Object> list = new ArrayList<>();
            List<Store.Arbitration> all = new ArrayList<>(st.arbitrations.values());
            for (int k = all.size() - 1; k >= 0 && list.size() < size; k--) {
                Store.Arbitration a = all.get(k);
                boolean mine = judge ? a.arbitrator == me : a.accuser == me || a.appellee == me;
                if (mine && (start <= 0 || a.ctime <= start)) {
                    list.add(item(a));
                }
            }
            return Json.map("arbitrations", list);
        });
        m.put("wallet/yeearbitration/process", r -> {
            long me = r.me().pid;
            Store.Arbitration a = arbitration(r, me);
            String action = r.p("action", "");
            boolean pay = "FULFILL".equals(action);
            if (a.arbitrator != me || !"ARBITERREADY".equals(a.state) || !(pay || "CANCEL_CONTRACT".equals(action))) {
                throw new ReplacementServer.Fail(400, "not your case");
            }
            a.lastAction = action;
            a.state = "MANUAL_EXECUTED";
            a.mtime = System.currentTimeMillis();
            Store.Deal d = a.deal;
            d.winner = pay ? payParty(d) : refundParty(d);
            settle(st, d, pay, pay ? "ACKNOWLEDGED_TRANSFERRED" : "CANCELLED_REFUNDED"); // the pages read it with astate MANUAL_EXECUTED
            if ("YEECONTRACT".equals(d.kind)) { // the loser is fined; the owed list shows guaranteed transfers
                d.fined = d.winner == d.from ? d.to : d.from;
                d.fine = FINE;
                d.ftoken = PushServer.uuid();
                d.fstate = "INIT";
                d.fmtime = d.mtime;
            }
            // each party is told the decision (updateArbitration), from the other party as the chat it goes to
            for (long p : new long[] {d.from, d.to}) {
                Map<String, Object> ev = PushRouter.event(p == d.from ? d.to : d.from, "updateArbitration",
                        PushServer.list(), me, p, null);
                Json.getObj(ev, "m").putAll(Json.map("type", "updateArbitration", "action", action,
                        "arbitrationState", "DECIDED", "contractToken", d.token, "token", a.token, "contractState", d.kind,
                        "fromHid", Store.hid(refundParty(d)), "toHid", Store.hid(payParty(d)), "symbol", d.symbol));
                push.send(p, ev, null, true);
            }
            return detail(a);
        });
        // The arbitrator hands a grabbed case back to the pool before deciding it.
        m.put("wallet/yeearbitration/reprocess", r -> {
            long me = r.me().pid;
            Store.Arbitration a = arbitration(r, me);
            if (a.arbitrator != me || !"ARBITERREADY".equals(a.state)) {
                throw new ReplacementServer.Fail(400, "not your case");
            }
            a.arbitrator = 0;
            a.state = "INIT";
            a.lastAction = "RE_ARBITRATE";
            a.mtime = System.currentTimeMillis();
            return detail(a);
        });
        m.put("wallet/yeearbitration/report", r -> {
            long me = r.me().pid;
            long who = r.userParam("reporthid");
            for (Store.Arbitration a : st.arbitrations.values()) {
                if (a.arbitrator == me && (a.accuser == who || a.appellee == who)) {
                    a.reported.add(who);
                    return Json.map("report", "success");
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
    }

    /** A deal by token that the caller is a party to (or arbitrates); 404 otherwise. */
    private Store.Deal deal(ReplacementServer.Req r, long me, String token) {
        Store.Deal d = st.deals.get(token == null ? "" : token);
        if (d == null || (d.from != me && d.to != me && (d.appeal == null || d.appeal.arbitrator != me))) {
            throw new ReplacementServer.Fail(404, null);
        }
        return d;
    }

    /** An appeal by its own token or its deal's token, seen by its parties, its arbitrator or one who may grab it. */
    private Store.Arbitration arbitration(ReplacementServer.Req r, long me) {
        String token = r.p("token", "");
        Store.Arbitration a = st.arbitrations.get(token);
        if (a == null && st.deals.get(token) != null) {
            a = st.deals.get(token).appeal;
        }
        if (a == null || (a.arbitrator > 0 && a.arbitrator != me && a.accuser != me && a.appellee != me)) {
            throw new ReplacementServer.Fail(404, null);
        }
        return a;
    }

    /** One party's action on a contract, by the state machine the contract page offers. */
    private void process(Store.Deal d, long me, String action) {
        boolean first = me == d.from;
        String s = d.state;
        if ("ACCEPT".equals(action) && !first && "OFFERED".equals(s)) {
            d.state = "ESTABLISHED";
            d.acceptTime = d.mtime = System.currentTimeMillis();
        } else if ("DENY".equals(action) && !first && "OFFERED".equals(s)) {
            settle(st, d, false, "DENIED_REFUNDED");
        } else if ("CANCEL".equals(action) && (first ? "OFFERED".equals(s)
                : "ESTABLISHED".equals(s) || "FULFILLED".equals(s))) {
            settle(st, d, false, "CANCELLED_REFUNDED");
        } else if ("FULFILL".equals(action) && !first && "ESTABLISHED".equals(s)) {
            d.state = "FULFILLED";
            d.fulfillTime = d.mtime = System.currentTimeMillis();
        } else if ("ACKNOWLEDGE".equals(action) && first && ("ESTABLISHED".equals(s) || "FULFILLED".equals(s))) {
            d.ackTime = System.currentTimeMillis();
            settle(st, d, true, "ACKNOWLEDGED_TRANSFERRED");
        } else {
            throw new ReplacementServer.Fail(400, "action not allowed");
        }
    }

    static String astate(Store.Deal d) {
        return d.appeal == null ? "" : d.appeal.state;
    }

    /** A contract as a party reads it: the fine only for the party fined (the one payfine takes it from). */
    static Map<String, Object> contract(Store.Deal d, long me) {
        Map<String, Object> c = contract(d);
        if (d.fined != me) {
            c.putAll(Json.map("ftoken", "", "fsymbol", "", "famount", "0", "fstate", ""));
        }
        return c;
    }

    static Map<String, Object> contract(Store.Deal d) {
        Store.Arbitration a = d.appeal;
        return Json.map("token", d.token, "symbol", d.symbol, "amount", d.amount.toString(), "message", d.message,
                "feeSymbol", d.symbol, "fee", "0", "type", d.type, "fromHid", Store.hid(d.from), "toHid", Store.hid(d.to),
                "state", d.state, "mtime", d.mtime, "ctime", d.ctime, "beforeAppealState", d.beforeAppealState,
                "accuserHid", a == null ? "" : Store.hid(a.accuser), "appelleeHid", a == null ? "" : Store.hid(a.appellee),
                "amtime", a == null ? 0 : a.mtime, "astate", astate(d), "winnerHid", d.winner > 0 ? Store.hid(d.winner) : "",
                "ftoken", d.ftoken, "fsymbol", d.fine.signum() > 0 ? d.symbol : "", "famount", d.fine.toString(),
                "fctime", d.fmtime, "fstate", d.fstate, "fmtime", d.fmtime, "groupHid", "", "leftMilSec", 86400000L, "aLeftMilSec", 0, "maxCancelCntPerDay", 10,
                "availableCancelCnt", 10, "maxPending", 100, "availableContract", 100);
    }

    private static Map<String, Object> item(Store.Arbitration a) {
        Store.Deal d = a.deal;
        return Json.map("token", a.token, "contractToken", d.token, "ctime", a.ctime, "mtime", a.mtime,
                "result", a.lastAction, "state", a.state, "appelleeHid", Store.hid(a.appellee),
                "accuserHid", Store.hid(a.accuser), "arbitratorHid", a.arbitrator > 0 ? Store.hid(a.arbitrator) : "",
                "isDeficit", false, "amount", d.amount.toString(), "symbol", d.symbol, "fromHid", Store.hid(d.from),
                "toHid", Store.hid(d.to), "executorHid", a.arbitrator > 0 ? Store.hid(a.arbitrator) : "",
                "arbitrationType", d.kind);
    }

    private Map<String, Object> role(Store.Arbitration a, long pid) {
        Store.Deal d = a.deal;
        Store.Account acc = st.account(pid);
        int contracts = 0;
        int cases = 0;
        for (Store.Deal x : st.deals.values()) {
            if (x.from == pid || x.to == pid) {
                contracts++;
                cases += x.appeal != null ? 1 : 0;
            }
        }
        return Json.map("role", pid == d.from ? "FROM" : "TO", "hid", Store.hid(pid), "isDeficit", false,
                "realname", acc == null ? "" : Json.str(acc.pub, "name", ""), "historicalContracts", contracts,
                "historicalArbitrations", cases, "hasReport", a.reported.contains(pid));
    }

    private Map<String, Object> detail(Store.Arbitration a) {
        Store.Deal d = a.deal;
        return Json.map("general", Json.map("desc_link", "", "faq", ""),
                "arbitration", Json.map("token", a.token, "contractToken", d.token, "symbol", d.symbol,
                        "amount", d.amount.toString(), "yeeArbitrationType", a.reason, "notes", a.notes, "terms", "",
                        "state", a.state, "lastAction", a.lastAction, "ctime", a.ctime, "mtime", a.mtime, "fee", "0",
                        "feeSymbol", d.symbol, "leftMilSec", 0, "executionExpireSeconds", 0, "arbitrationType", d.kind),
                "appellee", role(a, a.appellee), "accuser", role(a, a.accuser),
                "yeecontract", Json.map("ESTABLISHED", d.acceptTime > 0 ? d.acceptTime : -1,
                        "FULFILLED", d.fulfillTime > 0 ? d.fulfillTime : -1, "ACKNOWLEDGED", d.ackTime > 0 ? d.ackTime : -1),
                "faq", "");
    }
}
