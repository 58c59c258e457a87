// Replacement server standing in for the app's backend: a number signed in on another phone closes
// the session of the phone that held it (ForceClose on its push connection); the web pages' rule
// (yc_webcfg: the hosts whose pages may use the JS bridge, the link schemes they may open); the wallet's
// Alipay authorisation (wallet/auth/*), for users with no Alipay link (there is no Alipay to confirm one).
package server;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class RoutingRoutes {
    private final ReplacementServer s;

    RoutingRoutes(ReplacementServer s) {
        this.s = s;
    }

    /** yc_webcfg as UrlWhitelist.parse reads it: this server's own pages and the app's in-app links. */
    static byte[] webRule(String base) {
        String host = URI.create(base).getHost();
        return ("{\"whost\":[\"" + host + "\"],\"wscheme\":[\"evbenex://ui/\"],\"allhost\":0,\"allscheme\":0}")
                .getBytes(StandardCharsets.UTF_8);
    }

    void register(Map<String, ReplacementServer.Route> m) {
        // the rule's body is fetched from its url (ServerConfigApplier.applyRuleConfig), on the host the app dialled
        m.put("conf/rule/yc_webcfg", r -> new ReplacementServer.Raw(200, webRule(r.base()), "application/json"));
        ReplacementServer.Route settings = m.get("uc/conf/settings");
        m.put("uc/conf/settings", r -> {
            s.store.rules.put("yc_webcfg", Json.map("name", "yc_webcfg", "mtime", 1, "url", r.base() + "/conf/rule/yc_webcfg",
                    "md5", Store.md5Hex(webRule(r.base()))));
            return settings.handle(r);
        });
        // the data the Alipay SDK's authorisation starts from; without Alipay no result can be confirmed, so
        // nobody is linked or certified
        m.put("wallet/auth/getAlipayData", r -> Json.map("appId", "evroza-wallet",
                "param", "apiname=com.alipay.account.auth&auth_type=AUTHACCOUNT&target_id=" + r.me().pid));
        m.put("wallet/auth/auth", r -> {
            r.me();
            return Json.map("result", false);
        });
        m.put("wallet/auth/requestAlipayAuth", r -> {
            r.me();
            return Json.map("isCertified", false);
        });
        for (String key : new String[] {"uc/acc/verifysmscode", "uc/acc/passlogin"}) {
            ReplacementServer.Route signIn = m.get(key);
            m.put(key, r -> {
                Store.Account before = r.pid > 0 ? s.store.account(r.pid) : null;
                String oldRid = before == null ? null : before.rid;
                Object out = signIn.handle(r);
                if (oldRid != null && !oldRid.equals(before.rid) && s.push.online(before.pid)) {
                    Map<String, Object> body = Json.map("type", "RID_MISMATCH", "rid", oldRid,
                            "by", "Register", "model", r.p("model", ""), "ip", "", "time", System.currentTimeMillis());
                    s.push.send(before.pid, Json.map("c", "ForceClose", "t", "+" + before.pid, "m", body), null, false);
                }
                return out;
            });
        }
    }
}
