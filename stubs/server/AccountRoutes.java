// Replacement server standing in for the app's backend: account, login, profile, presence, config, debug routes.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
        release(m);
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
            if ("ChangePhone".equals(r.p("for"))) {
                Store.Pending c = change(caller(r));
                if (c == null) {
                    throw new ReplacementServer.Fail(601, null);
                }
                return st.newCode(c.pid, r.p("rid"), "change").sends;
            }
            String purpose = "DeleteAccount".equals(r.p("for")) ? "delete"
                    : st.pending.containsKey("reset:" + caller(r)) ? "reset" : "reg";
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
            String code = r.p("v", "");
            if (a == null || st.takeCode(a.pid, "reset", code) == null) {
                throw new ReplacementServer.Fail(720, null);
            }
            a.password = r.p("password", "NULL");
            return Json.map("state", "SUCCESS", "info", issueKey(a, r.p("rid"), code + a.pid, false));
        });
        m.put("uc/acc/emailaddrcheck", r -> {
            Store.Account a = st.account(caller(r));
            if (a == null || !st.pending.containsKey("reset:" + a.pid) || !a.emailVerified
                    || !a.email.equalsIgnoreCase(r.p("mailaddr", ""))) {
                throw new ReplacementServer.Fail(610, null);
            }
            return Json.map("state", "RESETPASS");
        });
        m.put("uc/acc/web/resetbyemail", r -> {
            String addr = r.p("mailaddr", "");
            for (Store.Account a : st.accounts.values()) {
                if (a.emailVerified && a.email.equalsIgnoreCase(addr)) {
                    st.mailOutbox.put(addr, "uc/acc/web/resetpage?user=" + Store.hid(a.pid) + "&token="
                            + Store.hex(Store.randomBytes(8)));
                    return Json.map("state", "EMAILSENT");
                }
            }
            throw new ReplacementServer.Fail(610, null);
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
        // deletion sends an SMS code to the account's number; verifysmscode with it deletes (verifySms)
        m.put("uc/acc/deleteaccount", r -> st.newCode(r.me().pid, r.p("rid"), "delete").sends);
        m.put("uc/acc/__deleteme", r -> deleteAccount(r.me()));
        m.put("uc/acc/changephone", r -> {
            Store.Account a = r.me();
            checkPassword(a, r.p("password"));
            long to = Store.pid(r.p("phoneaddr", ""));
            if (to <= 0 || st.account(to) != null) {
                throw new ReplacementServer.Fail(611, null);
            }
            Store.Pending p = st.newCode(to, r.p("rid"), "change");
            p.from = a.pid;
            p.password = r.p("passwordnew", "NULL");
            return p.sends;
        });
        m.put("uc/acc/getemail", r -> {
            Store.Account a = r.me();
            return Json.map("addr", a.email, "verified", a.emailVerified);
        });
        m.put("uc/acc/preverifymail", r -> {
            Store.Account a = r.me();
            checkPassword(a, r.p("password"));
            String addr = r.p("addr", "");
            if (!addr.contains("@")) {
                throw new ReplacementServer.Fail(400, null);
            }
            a.email = addr;
            a.emailVerified = false;
            return sendVerifyMail(a);
        });
        m.put("uc/acc/resentverifymail", r -> {
            Store.Account a = r.me();
            if (a.email.isEmpty() || a.emailVerified) {
                throw new ReplacementServer.Fail(613, null);
            }
            return sendVerifyMail(a);
        });
        // the link of the verification mail, opened from the mail in a browser
        m.put("uc/acc/web/verifymail", r -> {
            for (Store.Account a : st.accounts.values()) {
                String link = st.mailOutbox.get(a.email);
                if (!a.email.isEmpty() && link != null && link.endsWith("token=" + r.p("token"))) {
                    a.emailVerified = true;
                    return Json.map("addr", a.email, "verified", true);
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
        m.put("uc/_acc/checkuser/verifyuser", r -> {
            Store.Account a = st.account(r.userParam("user"));
            return Json.map("registered", a != null, "hid", a == null ? "" : Store.hid(a.pid),
                    "pass", a != null && !"NULL".equals(a.password));
        });
        oauth(m);
        ReplacementServer.noop(m, "log/report/report", "log/report/batchReport",
                "uc/conf/group/floating");
        m.put("uc/conf/settings", r -> {
            Store.Account a = st.account(r.pid);
            if ("POST".equals(r.method) && a != null && r.json != null) {
                // the app posts one changed key at a time: merged into what is held
                Map<String, Object> held = Json.obj(a.settings);
                held.putAll(r.json);
                a.settings = Json.write(held);
            }
            Map<String, Object> answer = a == null ? new LinkedHashMap<>() : Json.obj(a.settings);
            List<Object> confList = new ArrayList<>();
            for (Map<String, Object> rule : st.rules.values()) {
                // a rule body this server holds is fetched from the address the app dialled
                Map<String, Object> entry = new LinkedHashMap<>(rule);
                if (Json.str(rule, "url", "").startsWith("/")) {
                    entry.put("url", r.base() + rule.get("url"));
                }
                confList.add(entry);
            }
            answer.put("confList", confList);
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
                    // the readers prefix "GMT" to the value (ContactDetailFragment, LastSeenFeed); none when he hides it
                    out.put(Store.hid(u), Json.num(Json.obj(a.settings), "tzSwitch", 0) == 1 ? "" : tz(a));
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
        // the mail stand-in: the last link sent to an address
        m.put("debug/mail", r -> {
            String link = st.mailOutbox.get(r.p("addr", ""));
            if (link == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            return Json.map("addr", r.p("addr", ""), "link", link);
        });
        m.put("debug/deposit", r -> {
            s.deposit(r.userParam("user"), r.p("currency", "YEE"), r.p("amount", "0"));
            return null;
        });
    }

    private long caller(ReplacementServer.Req r) {
        if (r.pid <= 0) {
            throw new ReplacementServer.Fail(400, null);
        }
        return r.pid;
    }

    /**
     * SMS code check. Registration creates the account (or renews its rid and key) and hands out the
     * server key; a reset code answers RESETPASS (EMAILADDRCHECK when a verified email is bound), the
     * key then comes with uc/acc/resetpass; a deletion code deletes the account; a number-change code
     * moves the account to the new number. 601 wrong (or no) code, 602 too many wrong tries.
     */
    private Object verifySms(ReplacementServer.Req r) {
        long pid = caller(r);
        String code = r.p("v", "");
        Store.Pending p = change(pid);
        for (String purpose : new String[] {"reg", "reset", "delete"}) {
            Store.Pending q = st.pending.get(purpose + ":" + pid);
            if (q != null && (p == null || q.time > p.time)) {
                p = q;
            }
        }
        if (p == null) {
            throw new ReplacementServer.Fail(601, null);
        }
        if (!p.code.equals(code) || (p.rid != null && !p.rid.equals(r.p("rid")))) {
            if (++p.wrongTries >= 5) {
                st.pending.remove(p.purpose + ":" + p.pid);
                throw new ReplacementServer.Fail(602, null);
            }
            throw new ReplacementServer.Fail(601, null);
        }
        Store.Account a = st.account(pid);
        if ("reset".equals(p.purpose)) {
            return Json.map("state", a != null && a.emailVerified ? "EMAILADDRCHECK" : "RESETPASS");
        }
        st.pending.remove(p.purpose + ":" + p.pid);
        if ("delete".equals(p.purpose)) {
            return deleteAccount(a);
        }
        if ("change".equals(p.purpose)) {
            moveAccount(a, p.pid, p.password);
            return 0;
        }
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

    /** The pending number change of this account, or null. */
    private Store.Pending change(long from) {
        for (Store.Pending p : st.pending.values()) {
            if ("change".equals(p.purpose) && p.from == from) {
                return p;
            }
        }
        return null;
    }

    /** The account under its new number: friends, requests and groups follow; the old number logs in no more. */
    private void moveAccount(Store.Account a, long to, String password) {
        long old = a.pid;
        st.accounts.remove(old);
        a.pid = to;
        a.password = password;
        a.rid = null;
        a.serverKey = null;
        st.accounts.put(to, a);
        for (Store.Account o : st.accounts.values()) {
            if (o.friends.remove(old)) {
                o.friends.add(to);
                o.contactVer++;
            }
            Map<String, Object> req = o.requestsIn.remove(old);
            if (req != null) {
                o.requestsIn.put(to, req);
            }
        }
        for (Store.Group g : st.groups.values()) {
            if (g.members.remove(old)) {
                g.members.add(to);
            }
        }
    }

    private Object sendVerifyMail(Store.Account a) {
        st.mailOutbox.put(a.email, "uc/acc/web/verifymail?token=" + Store.hex(Store.randomBytes(8)));
        return null;
    }

    /**
     * Facebook sign-in: the app's token is bound to an account (bind) and then logs it in (login); a
     * token bound to nobody answers "create". Account Kit tokens cannot be checked here (no Account
     * Kit), so each is refused as a wrong code.
     */
    private void oauth(Map<String, ReplacementServer.Route> m) {
        m.put("uc/oauth/bindquery", r -> Json.map("bound", st.oauth.containsValue(r.me().pid) ? 1 : 0));
        m.put("uc/oauth/bind", r -> {
            Store.Account a = r.me();
            String token = r.p("oauthtoken", "");
            Long owner = st.oauth.get(token);
            if (token.isEmpty()) {
                throw new ReplacementServer.Fail(400, null);
            }
            if (owner != null && owner != a.pid && !"1".equals(r.p("force"))) {
                throw new ReplacementServer.Fail(629, null);
            }
            st.oauth.values().remove(a.pid);
            st.oauth.put(token, a.pid);
            return null;
        });
        m.put("uc/oauth/_unbind", r -> {
            st.oauth.values().remove(r.me().pid);
            return null;
        });
        m.put("uc/oauth/login", r -> {
            String token = r.p("oauthtoken", "");
            Long pid = st.oauth.get(token);
            Store.Account a = pid == null ? null : st.account(pid);
            if (a == null) {
                return Json.map("state", "create");
            }
            Map<String, Object> info = issueKey(a, r.p("rid"), token + a.pid, false);
            info.put("state", "login");
            info.put("timestamp", System.currentTimeMillis());
            return info;
        });
        m.put("uc/acc/akitfb/verified", r -> {
            throw new ReplacementServer.Fail(601, null);
        });
    }

    /**
     * Phone + password login (LoginApi.manualLogin, net-protocol.md 5): body rid, password (the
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

    // ---- app release (the "ycup" update rule) ----

    /** The update rule body (AppUpdateConfigEntry.parse): the manual-check rule (type 3) names the release. */
    private byte[] releaseBody() {
        Map<String, Object> manual = Json.map("target_version", st.releaseCode, "update_web_url", st.releaseUrl,
                "download_url", st.releaseUrl,
                "message", Json.map("title", "Update", "description", "Version " + st.releaseName + " is available."));
        return Json.write(Json.map("android", Json.map("3", manual))).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private void publishRelease() {
        st.rules.put("ycup", Json.map("name", "ycup", "mtime", System.currentTimeMillis(), "url", "/conf/file/ycup",
                "md5", Store.md5Hex(releaseBody())));
    }

    private void release(Map<String, ReplacementServer.Route> m) {
        publishRelease();
        m.put("conf/file/ycup", r -> new ReplacementServer.Raw(200, releaseBody(), "application/json"));
        // an operator publishes a new release: the rule (and its mtime) changes for every user
        m.put("debug/release", r -> {
            st.releaseCode = r.i("code", st.releaseCode);
            st.releaseName = r.p("name", st.releaseName);
            st.releaseUrl = r.p("url", st.releaseUrl);
            publishRelease();
            return null;
        });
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
        // the official accounts the user follows whose profile changed after lastReqTime (the newest mtime the app holds)
        m.put("uc/profile/viewsubs", r -> {
            long since = Long.parseLong(r.p("lastReqTime", "0"));
            Map<String, Object> out = new LinkedHashMap<>();
            for (long u : st.subscriptions.getOrDefault(r.me().pid, new LinkedHashSet<>())) {
                Store.Account a = st.account(u);
                if (a != null && a.mtime > since) {
                    out.put(Store.hid(u), profileOf(u));
                }
            }
            return out;
        });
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
            // his Privacy switches (uc/conf/settings): 1 hides his time zone / last-seen time
            Map<String, Object> set = Json.obj(a.settings);
            boolean tzOff = Json.num(set, "tzSwitch", 0) == 1, seenOff = Json.num(set, "lastStartSwitch", 0) == 1;
            return Json.map("tz", tzOff ? "" : tz(a), "networkType", Json.str(a.priv, "net", ""),
                    "mtime", seenOff ? 0 : on ? System.currentTimeMillis() : a.lastLogin, "online", on,
                    "tzSwitch", tzOff ? 1 : 0, "lastStartSwitch", seenOff ? 1 : 0);
        });
        m.put("uc/conf/pushtoken", r -> {
            r.me().priv.put("pushtoken." + r.p("type", ""), r.p("token", ""));
            return null;
        });
        // the push token a user's app uploaded, read back (as debug/sms reads a code)
        m.put("debug/pushtoken", r -> Json.map("token", st.account(r.userParam("user")).priv.get("pushtoken." + r.p("type", "gcm"))));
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

    /** Keeps the offset the user's app sends as tz (its check-in and red packet calls). */
    static void keepTz(ReplacementServer.Req r) {
        if (r.p("tz") != null) {
            r.me().priv.put("tz", r.p("tz"));
        }
    }

    /** The user's offset as the app's readers take it ("+08:00"): the one his app sent, else the server's own. */
    static String tz(Store.Account a) {
        int min = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return Json.str(a.priv, "tz", String.format(java.util.Locale.US, "%s%02d:%02d", min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60));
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
