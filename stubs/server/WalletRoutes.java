// Replacement server standing in for the app's backend: wallet basics (password, balances, transfers, red packets).
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Balances start at 0; a deposit (debug/deposit or ReplacementServer.deposit) stands in for the chain. */
final class WalletRoutes {
    static final List<String> CURRENCIES = List.of("YEE", "ETH", "BTC", "USDT");
    private final ReplacementServer s;
    private final Store st;

    WalletRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
    }

    static Store.Wallet wallet(Store st, long pid) {
        Store.Account a = st.account(pid);
        if (a == null) {
            throw new ReplacementServer.Fail(403, null);
        }
        if (a.wallet == null) {
            a.wallet = new Store.Wallet();
        }
        return a.wallet;
    }

    /** Adds (or with a negative amount takes) coins and writes a history line; returns its token. */
    static String credit(Store st, long pid, String cur, BigDecimal amount, String type) {
        Store.Wallet w = wallet(st, pid);
        w.balances.put(cur, w.balance(cur).add(amount));
        String token = PushServer.uuid();
        // as WalletTransactionDetailEntry and GasHistoryEntry read it: upper-case type, receive/sent, unsigned amount
        long now = System.currentTimeMillis();
        w.history.add(0, Json.map("action", amount.signum() >= 0 ? "receive" : "sent", "amount", amount.abs().toBigInteger().toString(),
                "ctime", now, "time", now, "currency", cur, "symbol", cur, "type", type, "token", token, "icon", "",
                "type_desc", type, "status", "SUCCESS", "fee", "0"));
        return token;
    }

    /** Config rules of the wallet: the Asset tab in the main tab order, the wallet and its check-in entry switched on. */
    static final Map<String, String> RULES = Map.of(
            "yc_main_tab_order", "{\"mainTabOrder\":[{\"rule\":\"\",\"order\":[\"evbenex\",\"calls\",\"discover\",\"asset\",\"me\"]}]}",
            "yee_wallet", "{\"rule\":\"{}\",\"action\":\"evbenex://ui/YEEWallet\"}",
            "yc_wallet_sign_up", "{\"rules\":\"{}\",\"entranceUrl\":\"evbenex://ui/WalletSignUp\"}");

    void register(Map<String, ReplacementServer.Route> m) {
        // each rule's body is fetched from its url (ServerConfigApplier.applyRuleConfig), on the host the app dialled
        m.put("conf/rule", r -> {
            String body = RULES.get(r.p("name", ""));
            return new ReplacementServer.Raw(body == null ? 404 : 200, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json");
        });
        ReplacementServer.Route settings = m.get("uc/conf/settings");
        m.put("uc/conf/settings", r -> {
            for (Map.Entry<String, String> e : RULES.entrySet()) {
                st.rules.put(e.getKey(), Json.map("name", e.getKey(), "mtime", 1, "url", r.base() + "/conf/rule?name=" + e.getKey(),
                        "md5", Store.md5Hex(e.getValue().getBytes(StandardCharsets.UTF_8))));
            }
            return settings.handle(r);
        });
        m.put("wallet/user/iswallet", r -> {
            r.me();
            long u = r.userParam("user");
            return st.account(u > 0 ? u : r.pid) != null;
        });
        m.put("wallet/open/init", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            String sw = r.p("switch");
            if (sw != null) {
                w.enabled = "1".equals(sw) || "true".equalsIgnoreCase(sw);
            }
            // the app drops an entry without authKey; authType PASSWORD only once a wallet PIN is set
            return Json.map("id", r.pid & 0x7FFFFFFF, "authKey", Store.hid(r.pid), "authType", w.password != null ? "PASSWORD" : "NONE", "authStatus", "none",
                    "isExistWallet", w.password != null ? 1 : 0, "walletSwitch", w.enabled, "email", w.email == null ? "" : w.email,
                    "searchPasswordType", w.email != null && w.mailVerify ? "EMAIL" : "PHONE", "isWalletOpen", w.open ? 1 : 0);
        });
        m.put("wallet/user/openWallet", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            w.open = !"0".equals(r.p("open", "1"));
            return Json.map("result", w.open);
        });
        // the display currencies (WalletSupportCurrencyEntry), not the coins
        m.put("wallet/setting/currencylist", r -> Json.map("data", List.of("USD", "CNY", "EUR", "INR", "JPY", "KRW", "SGD")));
        m.put("wallet/coin/mecoin", r -> coins(wallet(st, r.me().pid)));
        m.put("wallet/open/cclist", r -> coins(wallet(st, r.me().pid)));
        m.put("wallet/coin/swcoin", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            w.switches.put(r.p("symbol", ""), !"0".equals(r.p("switcher", "1")));
            return Json.map("switcher", r.p("switcher", "1"));
        });
        m.put("wallet/user/setpassreq", r -> st.newCode(r.me().pid, null, "wallet").code.length() > 0 ? "sent" : "");
        m.put("wallet/user/resetpassreq", r -> st.newCode(r.me().pid, null, "wallet").code.length() > 0 ? "sent" : "");
        m.put("wallet/user/verifysmscode", r -> {
            Store.Pending p = st.pending.get("wallet:" + r.me().pid);
            if (p == null || !p.code.equals(r.p("v", ""))) {
                throw new ReplacementServer.Fail(602, "wrong code");
            }
            return true; // the app reads "true"
        });
        ReplacementServer.Route setPass = r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            if (st.takeCode(r.pid, "wallet", r.p("v", "")) == null) {
                throw new ReplacementServer.Fail(602, "wrong code");
            }
            w.password = r.p("password", "");
            w.open = true;
            w.wrongTries = 0;
            return true; // the app reads "true"
        };
        m.put("wallet/user/setpasswd", setPass);
        m.put("wallet/user/resetpass", setPass);
        m.put("wallet/user/verifypasswd", r -> {
            checkPassword(wallet(st, r.me().pid), r.p("password"));
            return true; // the app reads "true"
        });
        m.put("wallet/user/changepassword", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            checkPassword(w, r.p("password"));
            w.password = r.p("newpass", w.password);
            return true; // the app reads "true"
        });
        m.put("wallet/transfer/ratebalance", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            String cur = r.p("currency", "YEE");
            return Json.map("once_down", "1", "once", "100000000000000", "day", "1000000000000000", "month", "10000000000000000",
                    "rate", Json.map("desc_link", "", "rate", Json.map(cur, "0")),
                    "balance", Json.map(cur, w.balance(cur).toPlainString()));
        });
        m.put("wallet/transfer/transfer", this::transfer);
        m.put("wallet/coin/transactions", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            String cur = r.p("currency", "");
            int size = r.i("ps", 20);
            int start = r.i("pt", 0);
            List<Object> items = new ArrayList<>();
            int idx = 0;
            for (Map<String, Object> h : w.history) {
                if (cur.isEmpty() || cur.equals(h.get("currency"))) {
                    if (idx++ >= start && items.size() < size) {
                        // the list reads the direction as IN/OUT (GasHistoryItem), the detail as receive/sent
                        Map<String, Object> row = new java.util.HashMap<>(h);
                        row.put("action", "receive".equals(h.get("action")) ? "IN" : "OUT");
                        items.add(row);
                    }
                }
            }
            return Json.map("vuid", r.pid, "nextPt", items.size() < size ? -1 : start + size, "history", items);
        });
        m.put("wallet/coin/transaction", r -> {
            for (Map<String, Object> h : wallet(st, r.me().pid).history) {
                if (h.get("token").equals(r.p("token"))) {
                    return h;
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
        m.put("wallet/sys/notification", r -> Json.map());
        m.put("wallet/redenvelope/apply", r -> {
            Store.Wallet w = wallet(st, r.me().pid);
            List<Object> list = new ArrayList<>();
            for (String c : CURRENCIES) {
                list.add(Json.map("name", c, "symbol", c, "icon", "", "minUnit", 8, "balance", w.balance(c).toBigInteger().toString(),
                        "minAmountPerEnvelope", "1", "maxAmountPerEnvelope", "100000000000000",
                        "maxRedEnvelopePerDay", 100, "leftRedEnvelopePerDay", 100, "maxSliceCount", 100,
                        "feeRate", Json.map("desc_link", "", "rate", Json.map(c, "0"))));
            }
            return Json.map("general", Json.map("faq", ""), "currency", list);
        });
        m.put("wallet/redenvelope/create", this::createRedPacket);
        m.put("wallet/redenvelope/grab", this::grab);
        m.put("wallet/redenvelope/detail", r -> {
            r.me();
            return detail(packet(r));
        });
        m.put("wallet/redenvelope/state", r -> {
            r.me();
            return Json.map("state", state(packet(r)));
        });
        m.put("wallet/redenvelope/history", r -> {
            long me = r.me().pid;
            // type "sent": the packets I sent; "recv": those I grabbed, with my share
            boolean sent = !"recv".equals(r.p("type"));
            List<Object> list = new ArrayList<>();
            for (Store.RedPacket p : st.redPackets.values()) {
                Object amount = null;
                if (sent && p.from == me) {
                    amount = p.amount.toBigInteger().toString();
                } else if (!sent) {
                    for (Map<String, Object> x : p.slices) {
                        if (Store.hid(me).equals(x.get("hid"))) {
                            amount = x.get("amount");
                        }
                    }
                }
                if (amount != null) {
                    list.add(Json.map("currency", p.currency, "fromHid", Store.hid(p.from), "amount", amount,
                            "state", state(p), "sliceCount", p.count, "takenCount", p.slices.size(), "type", p.type, "time", p.ctime,
                            "token", p.token));
                }
            }
            return Json.map("list", list, "totalCount", String.valueOf(list.size()));
        });
    }

    static void checkPassword(Store.Wallet w, String given) {
        if (w.password == null || !w.password.equalsIgnoreCase(String.valueOf(given))) {
            w.wrongTries++;
            throw new ReplacementServer.Fail(w.wrongTries >= 5 ? 622 : 621,
                    Json.map("number", Math.max(0, 5 - w.wrongTries), "time", 0));
        }
        w.wrongTries = 0;
    }

    /** Amounts are in base units: a coin is 10^DECIMALS of them (WalletCoinEntry.amount, decimal). */
    static final int DECIMALS = 8;

    private List<Object> coins(Store.Wallet w) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < CURRENCIES.size(); i++) {
            String c = CURRENCIES.get(i);
            out.add(Json.map("id", i + 1, "symbol", c, "name", c, "icon", "", "decimal", DECIMALS, "chainId", i + 1,
                    "amount", w.balance(c).toBigInteger().toString(), "enabled", true,
                    "switcher", w.switches.getOrDefault(c, true) ? 1 : 0));
        }
        return out;
    }

    static BigDecimal amount(ReplacementServer.Req r) {
        try {
            BigDecimal a = new BigDecimal(r.p("amount", "0").trim());
            if (a.signum() > 0) {
                return a;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ReplacementServer.Fail(400, "bad amount");
    }

    private Object transfer(ReplacementServer.Req r) {
        Store.Account me = r.me();
        Store.Wallet w = wallet(st, me.pid);
        checkPassword(w, r.p("password"));
        long to = r.userParam("to");
        String cur = r.p("currency", "YEE");
        BigDecimal amt = amount(r);
        if (st.account(to) == null || to == me.pid) {
            throw new ReplacementServer.Fail(404, "no such user");
        }
        if (w.balance(cur).compareTo(amt) < 0) {
            throw new ReplacementServer.Fail(630, "insufficient balance");
        }
        String token = credit(st, me.pid, cur, amt.negate(), "TRANSFER");
        wallet(st, me.pid).history.get(0).putAll(Json.map("fromHid", Store.hid(me.pid), "toHid", Store.hid(to), "remarks", r.p("remarks", "")));
        credit(st, to, cur, amt, "TRANSFER");
        wallet(st, to).history.get(0).putAll(Json.map("fromHid", Store.hid(me.pid), "toHid", Store.hid(to), "remarks", r.p("remarks", "")));
        Map<String, Object> body = Json.map("token", token, "currency", cur, "amount", amt.toPlainString(),
                "remarks", r.p("remarks", ""), "fromHid", Store.hid(me.pid), "toHid", Store.hid(to));
        s.push.send(to, PushRouter.hyperText(me.pid, to, 5, "application/transfer", Json.write(body), null), null, true);
        return body;
    }

    private Object createRedPacket(ReplacementServer.Req r) {
        Store.Account me = r.me();
        Store.Wallet w = wallet(st, me.pid);
        checkPassword(w, r.p("password"));
        String cur = r.p("currency", "YEE");
        BigDecimal amt = amount(r);
        int count = Math.max(1, r.i("count", 1));
        if (w.balance(cur).compareTo(amt) < 0) {
            throw new ReplacementServer.Fail(630, "insufficient balance");
        }
        Store.RedPacket p = new Store.RedPacket();
        p.token = credit(st, me.pid, cur, amt.negate(), "REDENVELOPE");
        p.from = me.pid;
        p.currency = cur;
        p.amount = amt;
        p.left = amt;
        p.count = count;
        p.message = r.p("message", "");
        p.type = r.p("type", "SINGLE");
        p.to = r.p("to", "");
        p.ctime = System.currentTimeMillis();
        st.redPackets.put(p.token, p);
        return Json.map("token", p.token, "currency", cur, "amount", amt.toPlainString(), "message", p.message);
    }

    private Store.RedPacket packet(ReplacementServer.Req r) {
        Store.RedPacket p = st.redPackets.get(r.p("token", ""));
        if (p == null) {
            throw new ReplacementServer.Fail(404, null);
        }
        return p;
    }

    /** INIT while slices are left, ALLTAKEN once all are grabbed (the states the app's red-packet pages read). */
    private static String state(Store.RedPacket p) {
        return p.slices.size() >= p.count ? "ALLTAKEN" : "INIT";
    }

    /** Equal shares (SINGLE, SPLIT), or for RANDOM a random share of what is left; the last grab takes the rest. */
    private Object grab(ReplacementServer.Req r) {
        Store.Account me = r.me();
        Store.RedPacket p = packet(r);
        String hid = Store.hid(me.pid);
        long target = Store.pid(p.to);
        Store.Group g = Store.isGroup(target) ? st.groups.get(target) : null;
        boolean allowed = target <= 0 || target == me.pid || (g != null && g.members.contains(me.pid));
        if (!allowed) {
            throw new ReplacementServer.Fail(403, "not a receiver");
        }
        if (p.slices.stream().noneMatch(x -> hid.equals(x.get("hid"))) && p.slices.size() < p.count) {
            int leftCount = p.count - p.slices.size();
            BigDecimal share;
            if (leftCount == 1) {
                share = p.left;
            } else if ("RANDOM".equals(p.type)) {
                BigDecimal avg2 = p.left.multiply(BigDecimal.valueOf(2)).divide(BigDecimal.valueOf(leftCount), 0, RoundingMode.DOWN);
                share = avg2.multiply(BigDecimal.valueOf(Store.RANDOM.nextDouble())).setScale(0, RoundingMode.DOWN);
                if (share.signum() <= 0) {
                    share = BigDecimal.ONE.min(p.left);
                }
            } else {
                share = p.amount.divide(BigDecimal.valueOf(p.count), 0, RoundingMode.DOWN);
            }
            p.left = p.left.subtract(share);
            credit(st, me.pid, p.currency, share, "REDENVELOPESLICE");
            p.slices.add(Json.map("hid", hid, "amount", share.toPlainString(), "time", System.currentTimeMillis(),
                    "bestLuck", false, "currency", p.currency));
            if (p.slices.size() >= p.count) {
                p.finishTime = System.currentTimeMillis();
            }
        }
        return detail(p);
    }

    private static Map<String, Object> detail(Store.RedPacket p) {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("currency", p.currency);
        env.put("amount", p.amount.toPlainString());
        env.put("message", p.message);
        env.put("count", p.count);
        env.put("state", state(p));
        env.put("type", p.type);
        env.put("finishTime", p.finishTime);
        env.put("fromHid", Store.hid(p.from));
        return Json.map("redEnvelope", env, "slices", p.slices);
    }
}
