// Replacement server standing in for the app's backend: a number signed in on another phone closes
// the session of the phone that held it (ForceClose on its push connection).
package server;

import java.util.Map;

final class RoutingRoutes {
    private final ReplacementServer s;

    RoutingRoutes(ReplacementServer s) {
        this.s = s;
    }

    void register(Map<String, ReplacementServer.Route> m) {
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
