// Replacement server standing in for the app's backend: group routes (members, names, limits, notices).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GroupRoutes {
    private final ReplacementServer s;
    private final Store st;

    GroupRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("uc/group/create", r -> {
            Store.Account me = r.me();
            Store.Group g = st.newGroup(me.pid);
            g.name = r.p("name", "");
            g.limit = r.i("limit", g.limit);
            List<Long> added = new ArrayList<>();
            for (long u : r.users("users")) {
                if (st.account(u) != null && g.members.add(u)) {
                    added.add(u);
                }
            }
            added.add(0, me.pid);
            tell(g, "GroupAdd", hids(added), me.pid, Json.map("name", g.name));
            return Json.map("gid", Store.hid(g.gid));
        });
        m.put("uc/group/add", r -> {
            Store.Account me = r.me();
            Store.Group g = member(r, me);
            List<Long> added = new ArrayList<>();
            for (long u : r.users("users")) {
                if (st.account(u) != null && g.members.size() < g.limit && g.members.add(u)) {
                    added.add(u);
                }
            }
            g.ver++;
            tell(g, "GroupAdd", hids(added), me.pid, null);
            return null;
        });
        m.put("uc/group/join", r -> {
            // users = the members a member invites (ContactSelectFragment); none = the caller joins
            Store.Account me = r.me();
            Store.Group g = group(r);
            List<Long> asked = r.users("users");
            if (asked.isEmpty()) {
                asked.add(me.pid);
            }
            List<Long> added = new ArrayList<>();
            for (long u : asked) {
                if (st.account(u) != null && g.members.add(u)) {
                    added.add(u);
                }
            }
            if (!added.isEmpty()) {
                g.ver++;
                tell(g, "GroupAdd", hids(added), me.pid, null);
            }
            return Json.map("state", "joined", "gid", Store.hid(g.gid),
                    "info", Json.map("verification", "all_request_allowed", "result", "passed", "gid", Store.hid(g.gid)));
        });
        m.put("uc/group/kick", r -> {
            Store.Account me = r.me();
            Store.Group g = manager(r, me);
            List<Long> gone = r.users("users");
            gone.remove(g.owner);
            tell(g, "GroupKick", hids(gone), me.pid, null);
            g.members.removeAll(gone);
            g.ver++;
            return null;
        });
        m.put("uc/group/leave", r -> {
            Store.Account me = r.me();
            Store.Group g = member(r, me);
            tell(g, "GroupLeave", hids(List.of(me.pid)), me.pid, null);
            g.members.remove(me.pid);
            g.managers.remove(me.pid);
            if (g.owner == me.pid && !g.members.isEmpty()) {
                g.owner = g.members.iterator().next();
                tell(g, "GroupOwnerChange", hids(List.of(g.owner)), me.pid, null);
            }
            g.ver++;
            return null;
        });
        m.put("uc/group/dismiss", r -> {
            Store.Account me = r.me();
            Store.Group g = owner(r, me);
            tell(g, "GroupDismiss", new ArrayList<>(), me.pid, null);
            g.dismissed = true;
            g.members.clear();
            return null;
        });
        m.put("uc/group/getlist", r -> {
            Store.Group g = member(r, r.me());
            return Json.map("ver", g.ver, "friends", hids(new ArrayList<>(g.members)));
        });
        m.put("uc/group/editprofile", r -> {
            Store.Account me = r.me();
            Store.Group g = member(r, me);
            g.name = r.p("name", g.name);
            g.mtime = System.currentTimeMillis();
            tell(g, "GroupNameChange", new ArrayList<>(), me.pid, Json.map("name", g.name));
            return null;
        });
        m.put("uc/group/portrait", r -> {
            Store.Account me = r.me();
            Store.Group g = member(r, me);
            g.portrait = r.body;
            g.portraitMd5 = Store.md5Hex(r.body);
            g.mtime = System.currentTimeMillis();
            return null;
        });
        m.put("uc/group/memberlimit", r -> {
            r.me();
            Store.Group g = r.p("gid") == null ? null : st.groups.get(r.userParam("gid"));
            return Json.map("limit", g == null ? 500 : g.limit, "voiceCallLimit", g == null ? 9 : g.voiceCallLimit);
        });
        m.put("uc/group/getlimitlist", r -> Json.map("defaultLimit", 500, "limitList", PushServer.list(100, 200, 500)));
        m.put("uc/group/updatelimit", r -> {
            Store.Account me = r.me();
            Store.Group g = owner(r, me);
            g.limit = r.i("limit", g.limit);
            tell(g, "GroupLimitChange", new ArrayList<>(), me.pid,
                    Json.map("memberLimit", g.limit, "voiceCallLimit", g.voiceCallLimit));
            return null;
        });
        m.put("uc/group/config", r -> {
            Store.Account me = r.me();
            Store.Group g = member(r, me);
            boolean quiet = r.json != null && (Boolean.TRUE.equals(r.json.get("noDisturb")) || Json.num(r.json, "noDisturb", 0) == 1);
            if (quiet) {
                g.noDisturb.add(me.pid);
            } else {
                g.noDisturb.remove(me.pid);
            }
            return null;
        });
        m.put("uc/group/editnickname", r -> {
            Store.Account me = r.me();
            member(r, me).nicknames.put(me.pid, r.p("nickname", ""));
            return null;
        });
        m.put("uc/group/nicknames", r -> {
            Store.Group g = member(r, r.me());
            Map<String, Object> out = new LinkedHashMap<>();
            g.nicknames.forEach((k, v) -> out.put(Store.hid(k), v));
            return out;
        });
        m.put("uc/group/changeowner", r -> {
            Store.Account me = r.me();
            Store.Group g = owner(r, me);
            long to = r.userParam("owner");
            if (!g.members.contains(to)) {
                throw new ReplacementServer.Fail(404, null);
            }
            g.owner = to;
            tell(g, "GroupOwnerChange", hids(List.of(to)), me.pid, null);
            return null;
        });
        m.put("uc/group/operatemanager", r -> {
            Store.Account me = r.me();
            Store.Group g = owner(r, me);
            boolean add = !r.p("operateWayStr", "add").toLowerCase().contains("remove")
                    && !r.p("operateWayStr", "add").toLowerCase().contains("del");
            List<Long> who = r.users("managers");
            for (long u : who) {
                if (add && g.members.contains(u)) {
                    g.managers.add(u);
                } else {
                    g.managers.remove(u);
                }
            }
            tell(g, add ? "GroupAddManager" : "GroupRemoveManager", hids(who), me.pid, null);
            return Json.map("result", hids(new ArrayList<>(g.managers)));
        });
        m.put("uc/group/getmanagerlist", r -> Json.map("result", hids(new ArrayList<>(member(r, r.me()).managers))));
        m.put("uc/group/method", r -> "none");
        m.put("uc/notice/addnotice", r -> {
            Store.Account me = r.me();
            Store.Group g = manager(r, me);
            Map<String, Object> n = Json.map("nid", PushServer.uuid(), "gid", Store.hid(g.gid), "title", r.p("title", ""),
                    "content", r.p("content", ""), "type", r.p("type", "0"), "creator", Store.hid(me.pid),
                    "ctime", System.currentTimeMillis());
            g.notices.add(0, n);
            return Json.map("result", n);
        });
        m.put("uc/notice/editnotice", r -> {
            Store.Group g = manager(r, r.me());
            for (Map<String, Object> n : g.notices) {
                if (n.get("nid").equals(r.p("nid"))) {
                    n.put("title", r.p("title", ""));
                    n.put("content", r.p("content", ""));
                    n.put("mtime", System.currentTimeMillis());
                    return Json.map("result", n);
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
        m.put("uc/notice/removenotice", r -> {
            Store.Group g = manager(r, r.me());
            g.notices.removeIf(n -> n.get("nid").equals(r.p("nid")));
            return Json.map("result", "ok");
        });
        m.put("uc/notice/noticelist", r -> Json.map("list", member(r, r.me()).notices));
    }

    private Store.Group group(ReplacementServer.Req r) {
        Store.Group g = st.groups.get(r.userParam("gid"));
        if (g == null || g.dismissed) {
            throw new ReplacementServer.Fail(404, null);
        }
        return g;
    }

    private Store.Group member(ReplacementServer.Req r, Store.Account me) {
        Store.Group g = group(r);
        if (!g.members.contains(me.pid)) {
            throw new ReplacementServer.Fail(803, null);
        }
        return g;
    }

    private Store.Group manager(ReplacementServer.Req r, Store.Account me) {
        Store.Group g = member(r, me);
        if (g.owner != me.pid && !g.managers.contains(me.pid)) {
            throw new ReplacementServer.Fail(801, null);
        }
        return g;
    }

    private Store.Group owner(ReplacementServer.Req r, Store.Account me) {
        Store.Group g = member(r, me);
        if (g.owner != me.pid) {
            throw new ReplacementServer.Fail(801, null);
        }
        return g;
    }

    private static List<Object> hids(List<Long> pids) {
        List<Object> out = new ArrayList<>();
        for (long p : pids) {
            out.add(Store.hid(p));
        }
        return out;
    }

    /** An Event to every current member of the group; their contact lists (which hold the group) change version. */
    private void tell(Store.Group g, String name, List<Object> users, long trigger, Map<String, Object> info) {
        for (long member : g.members) {
            Store.Account a = st.account(member);
            if (a != null) {
                a.contactVer++;
            }
            s.push.send(member, PushRouter.event(g.gid, name, users, trigger, member, info), null, true);
        }
        if ("GroupAdd".equals(name)) {
            // the group enters each new member's contact list, as a friend does
            for (Object u : users) {
                Store.Account a = st.account(Store.pid((String) u));
                if (a != null) {
                    s.push.send(a.pid, PushRouter.notification("Contact_New", a.pid, PushServer.list(Store.hid(g.gid)),
                            trigger, a.contactVer, null), null, true);
                }
            }
        }
    }
}
