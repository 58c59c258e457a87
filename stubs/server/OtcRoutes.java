// Replacement server standing in for the app's backend: OTC trading (offers, deals, traders, payment methods).
package server;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A maker publishes an offer to buy (OTC_BUY) or sell (OTC_SELL) coins at a price; a sell offer holds its coins.
 * A taker takes part of it: a deal (Store.Deal, kind OTCCONTRACT) where fromHid pays the currency and receives the
 * coins, toHid holds the coins until it acknowledges the payment. Deals are appealed like contracts.
 */
final class OtcRoutes {
    static final List<String> CURRENCIES = List.of("CNY", "USD");
    static final List<String> PAYMENTS = List.of("ALIPAY", "WECHAT", "BANK");
    /** How long a published offer shows its countdown (leftExpireTime). */
    static final long OFFER_LIFE_MS = 7L * 24 * 3600 * 1000;
    /** The reference price (fiat per coin) the publish page starts from. */
    static final String MARKET_PRICE = "1";
    /** The yc_otc rule body the app downloads: no conditions, so every wallet user matches. */
    static final byte[] OTC_RULE = "{\"rules\":\"\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
    private final Store st;

    OtcRoutes(ReplacementServer s) {
        this.st = s.store;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        // the rule's body is fetched from its url (ServerConfigApplier.applyRuleConfig), on the host the app dialled
        m.put("conf/rule/yc_otc", r -> new ReplacementServer.Raw(200, OTC_RULE, "application/json"));
        ReplacementServer.Route settings = m.get("uc/conf/settings");
        m.put("uc/conf/settings", r -> {
            st.rules.put("yc_otc", Json.map("name", "yc_otc", "mtime", 1, "url", r.base() + "/conf/rule/yc_otc",
                    "md5", Store.md5Hex(OTC_RULE)));
            return settings.handle(r);
        });
        m.put("wallet/open/lcList", r -> {
            r.me();
            List<Object> data = new ArrayList<>();
            for (String c : CURRENCIES) {
                data.add(Json.map("currency", c, "mark", "CNY".equals(c) ? "\u00a5" : "$"));
            }
            return Json.map("data", data);
        });
        m.put("wallet/otcmaker/makerTopConfig", r -> {
            r.me();
            return supported();
        });
        m.put("wallet/otcmaker/list", r -> {
            long me = r.me().pid;
            String type = r.p("type", "");
            String symbol = r.p("symbol", "");
            String currency = r.p("currency", "");
            String token = r.p("token", "");
            int offset = Math.max(0, r.i("offset", 0));
            int size = r.i("size", 20);
            List<Object> list = new ArrayList<>();
            int idx = 0;
            for (Store.Offer o : st.offers.values()) {
                boolean match = "OFFERED".equals(o.status) && o.remain.signum() > 0 && !st.otcPaused.contains(o.maker)
                        && (type.isEmpty() || type.equals(o.type)) && (symbol.isEmpty() || symbol.equals(o.symbol))
                        && (currency.isEmpty() || currency.equals(o.currency)) && (token.isEmpty() || token.equals(o.token));
                if (match && idx++ >= offset && list.size() < size) {
                    Map<String, Object> item = order(o);
                    item.put("makerHid", Store.hid(o.maker));
                    item.put("itemExpireTime", item.get("leftExpireTime"));
                    list.add(item);
                }
            }
            return Json.map("list", list);
        });
        m.put("wallet/otcmaker/apply", r -> {
            long me = r.me().pid;
            String symbol = r.p("symbol", "YEE");
            Map<String, Object> order = Json.map("balance", ContractRoutes.units(WalletRoutes.wallet(st, me).balance(symbol)),
                    "minCurrencyAmountPerOTCOrder", "1", "maxCurrencyAmountPerOTCOrder", "1000000",
                    "hasSetPaymentMethod", !payments(me).isEmpty(), "OTCFrozenTime", 0, "maxPendingCnt", 10,
                    "availableOTCCnt", 10, "maxCancelCnt", 10, "availableCancelCnt", 10, "feeSymbol", symbol, "fee", "0",
                    "symbol", symbol, "currency", r.p("currency", "CNY"), "price", MARKET_PRICE, "marketPrice", MARKET_PRICE);
            Map<String, Object> out = supported();
            out.put("general", Json.map("tip", "", "buyTip", "", "sellTip", ""));
            out.put("feeRate", Json.map("desc_link", "", "rate", Json.map()));
            out.put("OTCOrder", order);
            return out;
        });
        m.put("wallet/otcmaker/create", r -> {
            long me = r.me().pid;
            WalletRoutes.checkPassword(WalletRoutes.wallet(st, me), r.p("password"));
            Store.Offer o = new Store.Offer();
            o.type = r.p("type", "");
            if (!"OTC_BUY".equals(o.type) && !"OTC_SELL".equals(o.type)) {
                throw new ReplacementServer.Fail(400, "bad type");
            }
            o.symbol = r.p("symbol", "YEE");
            o.currency = r.p("currency", "CNY");
            o.amount = o.remain = ContractRoutes.unitsParam(r, "amount");
            o.premium = r.p("premium", "0");
            // the publish page sends its remark where a price may stand: then the market price with the premium
            String expect = r.p("expectPrice", "").trim();
            if (expect.matches("[0-9]+(\\.[0-9]+)?")) {
                o.price = decimal(expect);
            } else {
                o.price = new BigDecimal(MARKET_PRICE).multiply(BigDecimal.ONE.add(new BigDecimal(decimal(o.premium)))).stripTrailingZeros().toPlainString();
                o.tip = expect;
            }
            o.minCurrencyAmount = decimal(r.p("minCurrencyAmount"));
            o.maxCurrencyAmount = decimal(r.p("maxCurrencyAmount"));
            if ("OTC_SELL".equals(o.type)) {
                ContractRoutes.hold(st, me, o.symbol, o.amount, "otc");
            }
            o.token = PushServer.uuid();
            o.maker = me;
            o.status = "OFFERED";
            o.ctime = o.mtime = System.currentTimeMillis();
            st.offers.put(o.token, o);
            return Json.map("OTCOrder", order(o));
        });
        m.put("wallet/otcmaker/detail", r -> Json.map("OTCOrder", order(myOffer(r))));
        m.put("wallet/otcmaker/update", r -> {
            Store.Offer o = myOffer(r);
            makerPin(r, o);
            o.premium = r.p("premium", o.premium);
            o.price = r.p("expectPrice") == null ? o.price : decimal(r.p("expectPrice"));
            o.minCurrencyAmount = r.p("minCurrencyAmount") == null ? o.minCurrencyAmount : decimal(r.p("minCurrencyAmount"));
            o.maxCurrencyAmount = r.p("maxCurrencyAmount") == null ? o.maxCurrencyAmount : decimal(r.p("maxCurrencyAmount"));
            o.mtime = System.currentTimeMillis();
            return Json.map("OTCOrder", order(o));
        });
        m.put("wallet/otcmaker/drop", r -> {
            Store.Offer o = myOffer(r);
            makerPin(r, o);
            if (!"OFFERED".equals(o.status)) {
                throw new ReplacementServer.Fail(400, "already dropped");
            }
            if ("OTC_SELL".equals(o.type) && o.remain.signum() > 0) {
                WalletRoutes.credit(st, o.maker, o.symbol, ContractRoutes.coins(o.remain), "otc");
                o.remain = BigInteger.ZERO;
            }
            o.status = "DROPPED_REFUNDED";
            o.mtime = System.currentTimeMillis();
            return Json.map("OTCOrder", order(o));
        });
        m.put("wallet/otcmaker/makerview", r -> {
            long me = r.me().pid;
            String type = r.p("type", "");
            String status = r.p("status", "");
            List<Object> list = new ArrayList<>();
            for (Store.Offer o : st.offers.values()) {
                if (o.maker == me && (type.isEmpty() || type.equals(o.type)) && (status.isEmpty() || status.equals(o.status))) {
                    list.add(0, order(o));
                }
            }
            return Json.map("history", list, "nextStart", -1);
        });
        m.put("wallet/otcmaker/status", r -> status(r.me().pid));
        m.put("wallet/otcmaker/freeze", r -> {
            long me = r.me().pid;
            if ("true".equals(r.p("switch"))) {
                st.otcPaused.add(me);
            } else {
                st.otcPaused.remove(me);
            }
            return status(me);
        });
        m.put("wallet/otcmaker/unfreeze", r -> {
            r.me();
            st.otcPaused.remove(r.userParam("user"));
            return Json.map();
        });

        m.put("wallet/otctaker/apply", r -> {
            long me = r.me().pid;
            Store.Offer o = offer(r.p("OTCToken"));
            BigDecimal remainCoins = new BigDecimal(o.remain).movePointLeft(WalletRoutes.DECIMALS);
            // what can change hands: the offer's held coins when the maker sells, the taker's own when it buys
            BigInteger mine = WalletRoutes.wallet(st, me).balance(o.symbol).toBigInteger();
            BigInteger balance = "OTC_SELL".equals(o.type) ? o.remain : mine;
            return Json.map("general", Json.map("tip", ""), "status", o.status, "applyExpireSeconds", 900,
                    "OTCContract", Json.map("symbol", o.symbol, "currency", o.currency, "leftCurrencyAmountPerDay", "1000000",
                            "minCurrencyAmount", o.minCurrencyAmount, "maxCurrencyAmount", o.maxCurrencyAmount,
                            "balance", balance.toString(), "amountRemain", o.remain.toString(),
                            "maxSellOutAmount", o.remain.min(balance).toString(), "price", o.price,
                            "hasSetPaymentMethod", !payments(me).isEmpty(), "maxPendingCntForTaker", 10, "availableCnt", 10,
                            "maxCancelCnt", 10, "availableCancelCnt", 10, "maxCancelCntForTaker", 10,
                            "currencyAmountRemain", remainCoins.multiply(new BigDecimal(o.price)).toPlainString()),
                    "OTCAccount", Json.map("status", "NORMAL", "leftUnFrozenTime", 0, "frozenType", "", "existPendingOrder", false),
                    "isDeficit", false);
        });
        m.put("wallet/otctaker/create", r -> {
            long me = r.me().pid;
            Store.Offer o = offer(r.p("OTCToken"));
            if (o.maker == me || !"OFFERED".equals(o.status)) {
                throw new ReplacementServer.Fail(400, "cannot take");
            }
            String pass = r.p("password", "");
            if (!pass.isEmpty()) {
                WalletRoutes.checkPassword(WalletRoutes.wallet(st, me), pass);
            }
            BigInteger amount = ContractRoutes.unitsParam(r, "amount");
            if (amount.compareTo(o.remain) > 0) {
                throw new ReplacementServer.Fail(400, "more than the offer holds");
            }
            Store.Deal d = new Store.Deal();
            d.kind = "OTCCONTRACT";
            d.symbol = o.symbol;
            d.amount = amount;
            boolean makerSells = "OTC_SELL".equals(o.type);
            d.from = makerSells ? me : o.maker;
            d.to = makerSells ? o.maker : me;
            if (!makerSells) {
                ContractRoutes.hold(st, me, o.symbol, amount, "otc");
            }
            o.remain = o.remain.subtract(amount);
            d.token = PushServer.uuid();
            d.type = o.type;
            d.offerToken = o.token;
            d.price = o.price;
            d.currency = o.currency;
            d.currencyAmount = r.p("currencyAmount", new BigDecimal(amount).movePointLeft(WalletRoutes.DECIMALS)
                    .multiply(new BigDecimal(o.price)).setScale(2, RoundingMode.HALF_UP).toPlainString());
            d.state = "ESTABLISHED";
            d.ctime = d.mtime = d.acceptTime = System.currentTimeMillis();
            st.deals.put(d.token, d);
            return Json.map("OTCContract", deal(d));
        });
        m.put("wallet/otctaker/history", r -> {
            long me = r.me().pid;
            List<Object> list = new ArrayList<>();
            for (Store.Deal d : st.deals.values()) {
                if ("OTCCONTRACT".equals(d.kind) && (d.from == me || d.to == me)) {
                    list.add(0, deal(d));
                }
            }
            int start = Math.max(0, r.i("start", 0));
            int size = r.i("size", 10);
            return Json.map("history", list.subList(Math.min(start, list.size()), Math.min(list.size(), start + size)));
        });
        m.put("wallet/otccontract/detail", r -> detail(myDeal(r)));
        m.put("wallet/otccontract/process", r -> {
            long me = r.me().pid;
            Store.Deal d = myDeal(r);
            String action = r.p("action", "");
            boolean payer = me == d.from;
            if ("FULFILL".equals(action) && payer && "ESTABLISHED".equals(d.state)) {
                d.state = "FULFILLED";
                d.fulfillTime = d.mtime = System.currentTimeMillis();
            } else if ("CANCEL".equals(action) && payer && "ESTABLISHED".equals(d.state)) {
                Store.Offer o = st.offers.get(d.offerToken);
                if (o != null && "OTC_SELL".equals(o.type) && "OFFERED".equals(o.status)) {
                    o.remain = o.remain.add(d.amount);
                    d.state = "CANCELLED";
                    d.mtime = System.currentTimeMillis();
                } else {
                    ContractRoutes.settle(st, d, false, "CANCELLED_REFUNDED");
                }
            } else if ("ACKNOWLEDGE".equals(action) && !payer && ("ESTABLISHED".equals(d.state) || "FULFILLED".equals(d.state))) {
                d.ackTime = System.currentTimeMillis();
                ContractRoutes.settle(st, d, true, "ACKNOWLEDGED_TRANSFERRED");
            } else {
                throw new ReplacementServer.Fail(400, "action not allowed");
            }
            return detail(d);
        });
        m.put("wallet/otcuser/info", r -> {
            r.me();
            long who = r.userParam("user");
            int deals = 0;
            int sealed = 0;
            int cases = 0;
            int lost = 0;
            long ackTotal = 0;
            for (Store.Deal d : st.deals.values()) {
                if ("OTCCONTRACT".equals(d.kind) && (d.from == who || d.to == who)) {
                    deals++;
                    if ("ACKNOWLEDGED_TRANSFERRED".equals(d.state) && d.ackTime > 0) { // released by the seller, not decided
                        sealed++;
                        ackTotal += d.ackTime - d.ctime;
                    }
                    cases += d.appeal != null ? 1 : 0;
                    lost += d.winner > 0 && d.winner != who ? 1 : 0;
                }
            }
            return Json.map("maker", Json.map("totalSealedCnt", String.valueOf(sealed),
                    "completionPercentage", deals == 0 ? 0 : sealed * 100.0 / deals, "recentSealedCnt", String.valueOf(sealed),
                    "totalArbitrationCnt", String.valueOf(cases), "lostArbitrationCnt", String.valueOf(lost),
                    "avgAckTime", sealed == 0 ? 0 : ackTotal / sealed / 1000));
        });

        m.put("wallet/payment/plist", r -> {
            r.me();
            return Json.map("payments", PAYMENTS);
        });
        m.put("wallet/payment/list", r -> {
            long me = r.me().pid;
            long user = r.userParam("user");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> p : payments(user > 0 ? user : me)) {
                if (!Boolean.FALSE.equals(p.get("valid"))) {
                    list.add(p);
                }
            }
            return Json.map("payments", list);
        });
        m.put("wallet/payment/addpayment", r -> {
            long me = r.me().pid;
            WalletRoutes.checkPassword(WalletRoutes.wallet(st, me), r.p("password"));
            Map<String, Object> p = Json.map("id", st.paymentCounter++, "paymentType", r.p("paymentType", ""));
            payments(me).add(fill(p, r));
            return Json.map("success", true);
        });
        m.put("wallet/payment/update", r -> {
            long me = r.me().pid;
            WalletRoutes.checkPassword(WalletRoutes.wallet(st, me), r.p("password"));
            for (Map<String, Object> p : payments(me)) {
                if (String.valueOf(p.get("id")).equals(r.p("id"))) {
                    fill(p, r);
                    p.put("valid", !"false".equals(r.p("valid")) && !"0".equals(r.p("valid")));
                    return Json.map("success", true);
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
        m.put("wallet/payment/upload", r -> {
            long me = r.me().pid;
            Store.FileEntry f = new Store.FileEntry();
            f.fid = "qr" + (st.fileCounter++);
            f.owner = me;
            f.type = "image/jpeg";
            f.data = r.body;
            f.md5 = Store.md5Hex(r.body);
            st.files.put(f.fid, f);
            return Json.map("url", r.base() + "/pfm/file/" + f.fid);
        });
    }

    private static String decimal(String v) {
        try {
            return new BigDecimal(v == null ? "" : v.trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new ReplacementServer.Fail(400, "bad number");
        }
    }

    private static Map<String, Object> fill(Map<String, Object> p, ReplacementServer.Req r) {
        for (String k : new String[] {"name", "account", "qrcode", "bankName", "address"}) {
            p.put(k, r.p(k, String.valueOf(p.getOrDefault(k, ""))));
        }
        return p;
    }

    private List<Map<String, Object>> payments(long pid) {
        return st.payments.computeIfAbsent(pid, k -> new ArrayList<>());
    }

    private Map<String, Object> supported() {
        Map<String, Object> currencies = new java.util.LinkedHashMap<>();
        for (String c : CURRENCIES) {
            currencies.put(c, PAYMENTS);
        }
        return Json.map("symbols", WalletRoutes.CURRENCIES, "payment", PAYMENTS, "currencies", currencies);
    }

    private Store.Offer offer(String token) {
        Store.Offer o = st.offers.get(token == null ? "" : token);
        if (o == null) {
            throw new ReplacementServer.Fail(404, null);
        }
        return o;
    }

    private Store.Offer myOffer(ReplacementServer.Req r) {
        Store.Offer o = offer(r.p("token"));
        if (o.maker != r.me().pid) {
            throw new ReplacementServer.Fail(404, null);
        }
        return o;
    }

    /** The offer page edits and drops without a PIN (it hashes "", sent as "null"): a PIN is checked when one is sent. */
    private void makerPin(ReplacementServer.Req r, Store.Offer o) {
        String pass = r.p("password", "null");
        if (!"null".equals(pass)) {
            WalletRoutes.checkPassword(WalletRoutes.wallet(st, o.maker), pass);
        }
    }

    private Store.Deal myDeal(ReplacementServer.Req r) {
        long me = r.me().pid;
        Store.Deal d = st.deals.get(r.p("token", ""));
        if (d == null || !"OTCCONTRACT".equals(d.kind) || (d.from != me && d.to != me)) {
            throw new ReplacementServer.Fail(404, null);
        }
        return d;
    }

    private Map<String, Object> status(long me) {
        boolean pending = false;
        for (Store.Offer o : st.offers.values()) {
            pending |= o.maker == me && "OFFERED".equals(o.status);
        }
        return Json.map("OTCAccountDetail", Json.map("status", "NORMAL", "leftUnFrozenTime", 0, "frozenType", "",
                "existPendingOrder", pending, "switchStatus", st.otcPaused.contains(me) ? "OFF" : "ON",
                "leftAmountPerDay", "1000000", "availableCancelCnt", 10, "maxCancelCntForMaker", 10));
    }

    private Map<String, Object> order(Store.Offer o) {
        int sealed = 0;
        int deals = 0;
        for (Store.Deal d : st.deals.values()) {
            if (o.token.equals(d.offerToken)) {
                deals++;
                sealed += "ACKNOWLEDGED_TRANSFERRED".equals(d.state) ? 1 : 0;
            }
        }
        return Json.map("token", o.token, "type", o.type, "symbol", o.symbol, "currency", o.currency, "price", o.price,
                "marketPrice", o.price, "expectPrice", o.price, "premium", o.premium, "amount", o.amount.toString(),
                "amountRemain", o.remain.toString(), "minCurrencyAmount", o.minCurrencyAmount,
                "maxCurrencyAmount", o.maxCurrencyAmount, "status", o.status, "createTime", o.ctime, "changeTime", o.mtime,
                "leftExpireTime", Math.max(0, o.ctime + OFFER_LIFE_MS - System.currentTimeMillis()), "payments", paymentTypes(o.maker), "pauseReason", -1, "dropReason", -1,
                "totalSealedCnt", sealed, "completionPercentage", deals == 0 ? "0" : String.valueOf(sealed * 100 / deals),
                "tip", o.tip);
    }

    private List<Object> paymentTypes(long pid) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : payments(pid)) {
            if (!out.contains(p.get("paymentType"))) {
                out.add(p.get("paymentType"));
            }
        }
        return out;
    }

    private Map<String, Object> deal(Store.Deal d) {
        Store.Arbitration a = d.appeal;
        return Json.map("OTCToken", d.offerToken, "token", d.token, "contractType", d.type, "type", d.type,
                "price", d.price, "symbol", d.symbol, "currency", d.currency, "currencyAmount", d.currencyAmount,
                "status", d.state, "amount", d.amount.toString(), "fromHid", Store.hid(d.from), "toHid", Store.hid(d.to),
                "mTime", d.mtime, "cTime", d.ctime, "leftMilSec", 900000L, "aLeftMilSec", 0, "acceptTime", d.acceptTime,
                "fulfillTime", d.fulfillTime, "ackTime", d.ackTime, "beforeAppealStatus", d.beforeAppealState,
                "accuserHid", a == null ? "" : Store.hid(a.accuser), "appelleeHid", a == null ? "" : Store.hid(a.appellee),
                "aMTime", a == null ? 0 : a.mtime, "aStatus", ContractRoutes.astate(d), "arbitrateStatus", ContractRoutes.astate(d),
                "winnerHid", d.winner > 0 ? Store.hid(d.winner) : "", "arbitrationGroupHid", "", "OTCContractGroupHid", "",
                "maxPendingCnt", 10, "availableCnt", 10, "maxCancelCnt", 10, "availableCancelCnt", 10, "message", d.message,
                "aTip", "", "feeSymbol", d.symbol, "fee", "0");
    }

    /** A deal with the payment methods of the party that receives the currency (the coin holder). */
    private Map<String, Object> detail(Store.Deal d) {
        List<Object> list = new ArrayList<>(payments(d.to));
        return Json.map("OTCContract", deal(d), "tip", "", "payments", list);
    }
}
