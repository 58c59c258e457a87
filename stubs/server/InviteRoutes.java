// Replacement server standing in for the app's backend: group invite links and QR codes.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class InviteRoutes {
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    private final ReplacementServer s;
    private final Store st;
    /** id -> {gid, inviter, type, expire}. Links are <base>/Invite/l/<id>. */
    private final Map<String, Map<String, Object>> invites;
    /** QR id -> {targetId (hid), type, cc, expire}. */
    private final Map<String, Map<String, Object>> qrcodes = new HashMap<>();

    InviteRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
        this.invites = st.invites;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        ReplacementServer.Route create = r -> {
            Store.Account me = r.me();
            long gid = r.userParam("groupId");
            if (!st.groups.containsKey(gid) || !st.groups.get(gid).members.contains(me.pid)) {
                throw new ReplacementServer.Fail(803, null);
            }
            String kind = r.key.endsWith("/groupcall") ? "GROUPCALL" : "GROUP";
            return link(r, Json.map("gid", gid, "inviter", me.pid, "type", kind),
                    st.groups.get(gid).name, Json.str(me.pub, "name", ""));
        };
        m.put("Invite/group", create);
        m.put("Invite/groupcall", create);
        m.put("Invite/friend", r -> {
            Store.Account me = r.me();
            String name = Json.str(me.pub, "name", "");
            return link(r, Json.map("inviter", me.pid, "type", "FRIEND"),
                    name.isEmpty() ? "+" + me.pid : name, "");
        });
        m.put("Invite/query", r -> info(fromUrl(r.p("url", "")), -1));
        m.put("Invite/queryandcheck", r -> info(fromUrl(r.p("url", "")), r.me().pid));
        m.put("Invite/check", r -> info(r.p("id", ""), r.me().pid));
        ReplacementServer.Route join = r -> {
            Store.Account me = r.me();
            Map<String, Object> inv = invites.get(r.p("id", ""));
            if (inv == null || Json.num(inv, "expire", 0) < System.currentTimeMillis()) {
                throw new ReplacementServer.Fail(404, null);
            }
            Store.Group g = st.groups.get(Json.num(inv, "gid", -1));
            if (g == null || g.dismissed) {
                throw new ReplacementServer.Fail(804, null);
            }
            if (g.members.size() >= g.limit) {
                throw new ReplacementServer.Fail(806, null);
            }
            // the group's join method decides, as uc/group/join: a manager's approval keeps a request and waits;
            // the group's blacklist refuses
            boolean in = g.members.contains(me.pid) || g.owner == me.pid || g.managers.contains(me.pid);
            String result = in ? "passed" : "only_admin".equals(g.method) || g.blocked.contains(me.pid) ? "rejected"
                    : "need_admin_allowed".equals(g.method) ? "wait" : "passed";
            boolean into = "intogroup".equals(r.key.substring(r.key.lastIndexOf('/') + 1));
            if (!into && "rejected".equals(result)) {
                // joingroup answers a refusal with a status, which the invite page reports as a failed join
                throw new ReplacementServer.Fail(803, null);
            }
            if ("wait".equals(result)) {
                GroupRoutes.askManagers(s, g, me.pid, me.pid, r.p("msg", ""));
            }
            if ("passed".equals(result) && g.members.add(me.pid)) {
                g.ver++;
                for (long member : g.members) {
                    s.push.send(member, PushRouter.event(g.gid, "GroupAdd", PushServer.list(Store.hid(me.pid)),
                            Json.num(inv, "inviter", me.pid), member, null), null, true);
                }
            }
            return into
                    ? Json.map("state", "joined", "gid", Store.hid(g.gid), "info",
                            Json.map("verification", g.method, "result", result, "gid", Store.hid(g.gid)))
                    : "passed".equals(result) ? Store.hid(g.gid) : "";
        };
        m.put("Invite/joingroup", join);
        m.put("Invite/intogroup", join);
        m.put("uc/qrcode/createqrcode", r -> {
            r.me();
            String id = Long.toHexString(Store.RANDOM.nextLong() & Long.MAX_VALUE);
            long target = r.userParam("targetId");
            Map<String, Object> q = Json.map("id", id, "targetId", Store.hid(target > 0 ? target : r.pid),
                    "type", r.p("type", "USER"), "cc", r.p("loc", ""), "expire", System.currentTimeMillis() + WEEK);
            qrcodes.put(id, q);
            if (r.p("type", "").endsWith("group") && st.groups.containsKey(target)) {
                // a group's code is also its invite: the scanning app opens it as an invite link
                invites.put(id, Json.map("gid", target, "inviter", r.pid, "type", "GROUP", "expire", q.get("expire")));
            }
            Map<String, Object> out = new HashMap<>(q);
            out.put("url", r.base() + "/qr?id=" + id);
            return out;
        });
        m.put("uc/qrcode/qrcodeverify", r -> {
            r.me();
            Map<String, Object> q = qrcodes.get(r.p("id", ""));
            boolean valid = q != null && Json.num(q, "expire", 0) > System.currentTimeMillis();
            Map<String, Object> out = q == null ? Json.map("id", r.p("id", ""), "type", "", "targetId", "", "cc", "")
                    : new HashMap<>(q);
            out.put("valid", valid ? 1 : 0);
            return out;
        });
    }

    /**
     * Stores a new link and answers {id, url, imgUrl, expire, copywritings}. The request's type is the
     * share channel (WHATSAPP, URL, ...): the app reads the title and subTitle under that key.
     */
    private Map<String, Object> link(ReplacementServer.Req r, Map<String, Object> inv, String title, String subTitle) {
        String id = Long.toHexString(Store.RANDOM.nextLong() & Long.MAX_VALUE);
        long expire = System.currentTimeMillis() + WEEK;
        inv.put("expire", expire);
        invites.put(id, inv);
        return Json.map("id", id, "url", r.base() + "/Invite/l/" + id, "imgUrl", "", "expire", expire,
                "copywritings", Json.map(r.p("type", "URL"), Json.map("title", title, "subTitle", subTitle)));
    }

    private static String fromUrl(String url) {
        if (url.contains("/qr?id=")) {
            return url.substring(url.indexOf("/qr?id=") + 7);
        }
        int slash = url.lastIndexOf('/');
        String id = slash < 0 ? url : url.substring(slash + 1);
        int q = id.indexOf('?');
        return q < 0 ? id : id.substring(0, q);
    }

    /** InviteInfo: id, type, valid, data{invitor, cnt, name, members (FRIEND: hid)}, checkstate{joingroup, group}. */
    private Object info(String id, long viewer) {
        Map<String, Object> inv = invites.get(id);
        if (inv == null) {
            throw new ReplacementServer.Fail(404, null);
        }
        Store.Account inviter = st.account(Json.num(inv, "inviter", -1));
        if ("FRIEND".equals(inv.get("type"))) {
            String name = inviter == null ? "" : Json.str(inviter.pub, "name", "");
            boolean valid = inviter != null && Json.num(inv, "expire", 0) > System.currentTimeMillis();
            return Json.map("id", id, "type", "FRIEND", "valid", valid ? 1 : 0,
                    "data", Json.map("invitor", Json.map("name", name, "portrait", ""), "cnt", 0, "name", name,
                            "portrait", "", "hid", Store.hid(Json.num(inv, "inviter", -1)), "members", new ArrayList<>()));
        }
        Store.Group g = st.groups.get(Json.num(inv, "gid", -1));
        boolean alive = g != null && !g.dismissed;
        boolean valid = alive && Json.num(inv, "expire", 0) > System.currentTimeMillis();
        List<Object> members = new ArrayList<>();
        if (alive) {
            for (long u : g.members) {
                Store.Account a = st.account(u);
                members.add(Json.map("hid", Store.hid(u), "name", a == null ? "" : Json.str(a.pub, "name", ""), "portrait", ""));
            }
        }
        Map<String, Object> out = Json.map("id", id, "type", inv.get("type"), "valid", valid ? 1 : 0,
                "data", Json.map("invitor", Json.map("name", inviter == null ? "" : Json.str(inviter.pub, "name", ""),
                        "portrait", ""), "cnt", members.size(), "name", alive ? g.name : "", "portrait", "",
                        "members", members));
        if (viewer > 0) {
            String state = !alive ? "dismissed" : g.members.contains(viewer) ? "joined"
                    : g.members.size() >= g.limit ? "full" : "ok";
            out.put("checkstate", Json.map("joingroup", state, "joincall", "", "group", alive ? Store.hid(g.gid) : "",
                    "method", alive ? g.method : "none"));
        }
        return out;
    }
}
