// Replacement server standing in for the app's backend: account, login, profile, presence, config, debug routes.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountRoutes {
    private static final List<String> TOP = List.of("name", "sig", "YCID", "sfDesc");
    private final ReplacementServer s;
    private final Store st;

    AccountRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("uc/acc/register", r -> {
            Store.Pending p = st.newCode(caller(r), r.p("rid"), "reg");
            p.password = r.p("password", "NULL");
            return p.sends;
        });
        m.put("uc/acc/vreg", r -> {
            Store.Pending p = st.newCode(caller(r), r.p("rid"), "reg");
            p.password = r.p("password", "NULL");
            return Json.map("state", "SMSSENT", "info", Json.map("seq", p.sends));
        });
        m.put("uc/acc/resentsms", r -> {
            String purpose = st.pending.containsKey("reset:" + caller(r)) ? "reset" : "reg";
            return st.newCode(caller(r), r.p("rid"), purpose).sends;
        });
        m.put("uc/acc/verifysmscode", this::verifySms);
        m.put("uc/acc/resetpassreq", r -> {
            if (st.account(caller(r)) == null) {
                throw new ReplacementServer.Fail(703, null);
            }
            return st.newCode(r.pid, r.p("rid"), "reset").sends;
        });
        m.put("uc/acc/resetpass", r -> {
            Store.Account a = st.account(caller(r));
            if (a == null || st.takeCode(a.pid, "reset", r.p("v", "")) == null) {
                throw new ReplacementServer.Fail(720, null);
            }
            a.password = r.p("password", "NULL");
            return null;
        });
        m.put("uc/a3/simple", r -> {
            Store.Account a = st.account(caller(r));
            if (a == null || a.rid == null || !a.rid.equals(r.p("rid"))) {
                throw new ReplacementServer.Fail(a == null ? 702 : 703, Json.map("type", "RID_MISMATCH",
                        "rid", r.p("rid", ""), "time", System.currentTimeMillis()));
            }
            return System.currentTimeMillis();
        });
        m.put("uc/acc/passlogin", this::passwordLogin);
        m.put("uc/acc/verifypassword", r -> {
            checkPassword(r.me(), r.p("password"));
            return null;
        });
        m.put("uc/acc/changepassword", r -> {
            Store.Account a = r.me();
            if (!"1".equals(r.p("upempty")) || !"NULL".equals(a.password)) {
                checkPassword(a, r.p("password"));
            }
            a.password = r.p("newpass", "NULL");
            return null;
        });
        m.put("uc/acc/setpass", r -> {
            r.me().password = r.p("password", "NULL");
            return null;
        });
        m.put("uc/acc/deleteaccount", r -> deleteAccount(r.me()));
        m.put("uc/acc/__deleteme", r -> deleteAccount(r.me()));
        m.put("uc/acc/getemail", r -> Json.map("addr", "", "verified", false));
        m.put("uc/_acc/checkuser/verifyuser", r -> {
            Store.Account a = st.account(r.userParam("user"));
            return Json.map("registered", a != null, "hid", a == null ? "" : Store.hid(a.pid));
        });
        m.put("uc/oauth/bindquery", r -> {
            throw new ReplacementServer.Fail(628, null);
        });
        ReplacementServer.noop(m, "uc/acc/emailaddrcheck", "uc/acc/preverifymail", "uc/acc/resentverifymail",
                "log/report/report", "log/report/batchReport", "uc/conf/group/floating");
        m.put("uc/conf/settings", r -> {
            Store.Account a = st.account(r.pid);
            if ("POST".equals(r.method) && a != null && r.json != null) {
                a.settings = Json.write(r.json);
            }
            Map<String, Object> answer = a == null ? new LinkedHashMap<>() : Json.obj(a.settings);
            answer.put("confList", new ArrayList<>(st.rules.values()));
            return Json.write(answer);
        });
        m.put("uc/idc/find", r -> {
            String b = r.base();
            return Json.map("idcIdx", 0, "uc", b, "uc_ssl", b, "pfm", b, "pfm_ssl", b, "doodle", b, "doodle_ssl", b,
                    "wallet_ssl", b, "plist", new ArrayList<>(), "_proxy", 0, "_cc", r.p("cc", ""));
        });
        m.put("uc/conf/scex", r -> {
            r.me();
            String host = r.hostName();
            // no UDP relay: media stays on the push channel ("Udp" packets); the address only has to parse
            String udp = host + ":" + s.pushPort();
            return Json.map("pushAddr", host + ":" + s.pushPort(), "udpAddr", udp,
                    "alternativePush", new ArrayList<>(), "alternativeUdp", new ArrayList<>());
        });
        m.put("uc/conf/locale", r -> {
            r.me().priv.put("loc", r.p("loc", ""));
            return null;
        });
        m.put("uc/conf/reportlogin", r -> {
            r.me().lastLogin = System.currentTimeMillis();
            return null;
        });
        m.put("uc/state/timezone", r -> {
            r.me();
            Map<String, Object> out = new LinkedHashMap<>();
            for (long u : r.users("user")) {
                Store.Account a = st.account(u);
                if (a != null) {
                    // the readers prefix "GMT" to the value (ContactDetailFragment, LastSeenFeed)
                    out.put(Store.hid(u), Json.str(a.priv, "tz", "+0"));
                }
            }
            return out;
        });
        profile(m);
        m.put("debug/sms", r -> {
            String phone = r.p("phone", r.p("user", ""));
            long pid = Store.pid(phone.startsWith("+") || phone.length() == 12 ? phone : "+" + phone);
            String code = st.smsOutbox.get("+" + pid);
            if (code == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            return Json.map("phone", "+" + pid, "code", code);
        });
        m.put("debug/deposit", r -> {
            WalletRoutes.credit(st, r.userParam("user"), r.p("currency", "YEE"), new java.math.BigDecimal(r.p("amount", "0")), "deposit");
            return null;
        });
    }

    private long caller(ReplacementServer.Req r) {
        if (r.pid <= 0) {
            throw new ReplacementServer.Fail(400, null);
        }
        return r.pid;
    }

    /** SMS code check: creates the account (or renews its rid and key) and hands out the server key. */
    private Object verifySms(ReplacementServer.Req r) {
        long pid = caller(r);
        String code = r.p("v", "");
        Store.Pending p = st.pending.get("reg:" + pid);
        if (p == null) {
            p = st.pending.get("reset:" + pid);
        }
        if (p == null) {
            throw new ReplacementServer.Fail(601, null);
        }
        if (!p.code.equals(code) || (p.rid != null && !p.rid.equals(r.p("rid")))) {
            throw new ReplacementServer.Fail(602, null);
        }
        if ("reg".equals(p.purpose)) {
            st.pending.remove(p.purpose + ":" + pid);
        }
        Store.Account a = st.account(pid);
        boolean isNew = a == null;
        if (isNew) {
            a = new Store.Account();
            a.pid = pid;
            st.accounts.put(pid, a);
        }
        if (p.password != null && !"NULL".equals(p.password)) {
            a.password = p.password;
        }
        return Json.map("state", "SUCCESS", "info", issueKey(a, r.p("rid"), code + pid, isNew), "isNewUser", isNew);
    }

    /**
     * Phone + password login (LoginManager2.manualLogin, net-protocol.md 5): body rid, password (the
     * client hash); the server key comes back masked with SHA1(password + pid). 601 unknown, 602 wrong.
     */
    private Object passwordLogin(ReplacementServer.Req r) {
        Store.Account a = st.account(caller(r));
        if (a == null) {
            throw new ReplacementServer.Fail(601, null);
        }
        String given = r.p("password", "");
        if ("NULL".equals(a.password) || !a.password.equalsIgnoreCase(given)) {
            throw new ReplacementServer.Fail(602, null);
        }
        return Json.map("state", "SUCCESS", "info", issueKey(a, r.p("rid"), given + a.pid, false), "isNewUser", false);
    }

    private Map<String, Object> issueKey(Store.Account a, String rid, String secret, boolean isNew) {
        a.rid = rid;
        a.serverKey = Store.randomBytes(16);
        a.vuid = System.currentTimeMillis();
        return Json.map("vuid", a.vuid, "ikey", Store.ikey(a.serverKey, secret), "isnewuser", isNew ? 1 : 0,
                "hid", Store.hid(a.pid));
    }

    private static void checkPassword(Store.Account a, String given) {
        if (!"NULL".equals(a.password) && !a.password.equalsIgnoreCase(String.valueOf(given))) {
            throw new ReplacementServer.Fail(621, Json.map("number", 5, "time", 0));
        }
    }

    private Object deleteAccount(Store.Account a) {
        st.accounts.remove(a.pid);
        for (Store.Account o : st.accounts.values()) {
            if (o.friends.remove(a.pid)) {
                o.contactVer++;
            }
            o.requestsIn.remove(a.pid);
        }
        for (Store.Group g : st.groups.values()) {
            g.members.remove(a.pid);
        }
        return 0;
    }

    // ---- profile and presence ----

    private void profile(Map<String, ReplacementServer.Route> m) {
        m.put("uc/profile/view", r -> {
            r.me();
            if ("POST".equals(r.method) || r.p("user") == null) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (long u : r.users("users")) {
                    Object p = profileOf(u);
                    if (p != null) {
                        out.put(Store.hid(u), p);
                    }
                }
                return out;
            }
            Object p = profileOf(r.userParam("user"));
            if (p == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            return p;
        });
        m.put("uc/profile/viewfri", r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (long u : r.me().friends) {
                out.put(Store.hid(u), profileOf(u));
            }
            return out;
        });
        m.put("uc/profile/viewsubs", r -> new LinkedHashMap<>());
        m.put("uc/profile/edit", r -> {
            Store.Account a = r.me();
            Map<String, Object> in = r.json != null ? r.json : new LinkedHashMap<>(r.form);
            for (Map.Entry<String, Object> e : in.entrySet()) {
                if ("detail".equals(e.getKey()) && e.getValue() instanceof Map) {
                    a.priv.putAll(Json.getObj(in, "detail"));
                } else {
                    (TOP.contains(e.getKey()) ? a.pub : a.priv).put(e.getKey(), e.getValue());
                }
            }
            a.mtime = System.currentTimeMillis();
            return null;
        });
        m.put("uc/priprofile/edit", r -> {
            Store.Account a = r.me();
            if (r.json != null) {
                a.priv.putAll(r.json);
            } else {
                a.priv.putAll(r.form);
            }
            a.mtime = System.currentTimeMillis();
            return null;
        });
        m.put("uc/profile/editabi", r -> {
            Store.Account a = r.me();
            a.ability = r.p("ability", "");
            a.mtime = System.currentTimeMillis();
            return null;
        });
        m.put("uc/priprofile/myself", r -> {
            Store.Account a = r.me();
            Map<String, Object> pub = new LinkedHashMap<>(a.pub);
            pub.put("mtime", a.mtime);
            pub.put("protraitMtime", a.portraitMtime);
            Map<String, Object> priv = new LinkedHashMap<>(a.priv);
            priv.put("ability", abilityNumber(a.ability));
            return Json.map("public", pub, "private", priv, "allpublic", 1,
                    "privacysetting", Json.map(), "changephone", 0);
        });
        m.put("uc/priprofile/signwalletpass", r -> null);
        m.put("uc/profile/portrait", r -> {
            if ("POST".equals(r.method)) {
                Store.Account a = r.me();
                a.portrait = r.body;
                a.portraitMd5 = Store.md5Hex(r.body);
                a.portraitMtime = System.currentTimeMillis();
                return null;
            }
            r.me();
            long u = r.userParam("user");
            byte[] img = null;
            if (Store.isGroup(u)) {
                Store.Group g = st.groups.get(u);
                img = g == null ? null : g.portrait;
            } else if (st.account(u) != null) {
                img = st.account(u).portrait;
            }
            return new ReplacementServer.Raw(img == null ? 204 : 200, img, "image/jpeg");
        });
        m.put("uc/state/onf", r -> {
            List<Object> out = new ArrayList<>();
            for (long u : r.me().friends) {
                out.add(Json.map("user", Store.hid(u), "on", s.push.online(u)));
            }
            return out;
        });
        m.put("uc/state/laststart", r -> {
            r.me();
            Store.Account a = st.account(r.userParam("user"));
            if (a == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            boolean on = s.push.online(a.pid);
            return Json.map("tz", Json.str(a.priv, "tz", "UTC"), "networkType", Json.str(a.priv, "net", ""),
                    "mtime", on ? System.currentTimeMillis() : a.lastLogin, "online", on, "tzSwitch", "");
        });
        m.put("uc/conf/pushtoken", r -> {
            r.me().priv.put("pushtoken." + r.p("type", ""), r.p("token", ""));
            return null;
        });
        m.put("uc/conf/deviceconfig", r -> {
            r.me();
            return new LinkedHashMap<>();
        });
        m.put("uc/acc/sidebind", r -> {
            Store.Account a = r.me();
            if (a.rid == null || !a.rid.equals(r.p("rid"))) {
                throw new ReplacementServer.Fail(703, null);
            }
            String key = "sidebind." + r.p("client", "");
            if ("1".equals(r.p("bind", "0"))) {
                a.priv.put(key, Json.map("session", r.p("session", ""), "device", r.p("device", "")));
            } else {
                a.priv.remove(key);
            }
            return null;
        });
        m.put("uc/web/cookie", r -> {
            Store.Account a = r.me();
            String token = Store.hex(Store.sha1(Store.hex(a.serverKey == null ? new byte[0] : a.serverKey) + r.p("url", "")));
            return Json.map("cookie", "hid=" + Store.hid(a.pid) + "; token=" + token, "url", r.p("url", ""));
        });
        m.put("uc/state/called", r -> {
            r.me();
            return null;
        });
        m.put("uc/state/qoff", r -> {
            r.me();
            long u = r.userParam("user");
            return Json.map("user", Store.hid(u), "on", s.push.online(u), "registered", st.account(u) != null);
        });
    }

    private static int abilityNumber(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The profile object the app parses (ContactEntry.fromFullJson); groups carry owner and limits. */
    Map<String, Object> profileOf(long u) {
        if (Store.isGroup(u)) {
            Store.Group g = st.groups.get(u);
            if (g == null || g.dismissed) {
                return null;
            }
            return Json.map("name", g.name, "sig", "", "YCID", "", "mtime", g.mtime, "protraitMtime", g.mtime,
                    "detail", Json.map("owner", Store.hid(g.owner), "memberLimit", g.limit,
                            "voiceCallLimit", g.voiceCallLimit, "desc", ""));
        }
        Store.Account a = st.account(u);
        if (a == null) {
            return null;
        }
        Map<String, Object> p = new LinkedHashMap<>();
        for (String k : TOP) {
            p.put(k, a.pub.getOrDefault(k, ""));
        }
        p.put("mtime", a.mtime);
        p.put("protraitMtime", a.portraitMtime);
        Map<String, Object> detail = new LinkedHashMap<>(a.priv);
        detail.put("ability", abilityNumber(a.ability));
        p.put("detail", detail);
        return p;
    }
}
