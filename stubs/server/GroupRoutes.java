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
            // users = the members a member invites (ContactSelectFragment); none = the caller joins.
            // The group's verification decides: passed, wait (a manager answers), rejected, reach_threshold.
            Store.Account me = r.me();
            Store.Group g = group(r);
            List<Long> asked = r.users("users");
            if (asked.isEmpty()) {
                asked.add(me.pid);
            }
            asked.removeIf(u -> st.account(u) == null || g.members.contains(u));
            boolean admin = g.owner == me.pid || g.managers.contains(me.pid);
            String result = "passed";
            if ((!admin && "only_admin".equals(g.method)) || asked.stream().anyMatch(g.blocked::contains)) {
                result = "rejected";
            } else if (g.members.size() + asked.size() > g.limit) {
                result = "reach_threshold";
            } else if (!admin && "need_admin_allowed".equals(g.method) && !asked.isEmpty()) {
                result = "wait";
                for (long u : asked) {
                    askManagers(s, g, me.pid, u, r.p("msg", ""));
                }
            } else if (!asked.isEmpty()) {
                g.members.addAll(asked);
                g.ver++;
                tell(g, "GroupAdd", hids(asked), me.pid, null);
            }
            return Json.map("state", "joined", "gid", Store.hid(g.gid),
                    "info", Json.map("verification", g.method, "result", result, "gid", Store.hid(g.gid)));
        });
        m.put("uc/group/getverify", r -> {
            Store.Group g = member(r, r.me());
            Map<String, Object> v = g.verifications.get(r.p("id", ""));
            if (v == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            return Json.map("info", v);
        });
        m.put("uc/group/reply", r -> {
            // a manager answers a join request (GroupVerificationDetailFragment)
            Store.Account me = r.me();
            Store.Group g = manager(r, me);
            Map<String, Object> v = g.verifications.get(r.p("id", ""));
            if (v == null || Json.num(v, "reply", -1) != -1) {
                throw new ReplacementServer.Fail(404, null);
            }
            boolean agree = r.i("reply", 0) == 1;
            long added = Store.pid((String) v.get("add"));
            if (agree && !g.members.contains(added) && g.members.size() >= g.limit) {
                // a full group takes no one: the request stays open and the app says the limit
                throw new ReplacementServer.Fail(804, null, String.valueOf(g.limit));
            }
            v.put("reply", agree ? 1 : 0);
            v.put("replymsg", r.p("msg", ""));
            v.put("verifier", Store.hid(me.pid));
            v.put("mtime", System.currentTimeMillis());
            if (agree && st.account(added) != null && g.members.add(added)) {
                g.ver++;
                tell(g, "GroupAdd", hids(List.of(added)), me.pid, null);
            }
            long inviter = Store.pid((String) v.get("inviter"));
            s.push.send(inviter, PushRouter.event(g.gid, "GroupAddReply", hids(List.of(added)), me.pid, inviter, v), null, true);
            return null;
        });
        m.put("uc/group/setmethod", r -> {
            Store.Group g = manager(r, r.me());
            String method = r.p("method", "");
            if (!List.of("all_request_allowed", "need_admin_allowed", "only_admin").contains(method)) {
                throw new ReplacementServer.Fail(400, null);
            }
            g.method = method;
            return null;
        });
        m.put("uc/group/getblocklist", r -> Json.map("result", hids(new ArrayList<>(manager(r, r.me()).blocked))));
        m.put("uc/group/operateblocklist", r -> {
            // GroupAddBlackFragment / GroupBlackListFragment; the page kicks the listed members itself
            Store.Group g = manager(r, r.me());
            boolean add = !r.p("operateWayStr", "add").toLowerCase().contains("remove");
            for (long u : r.users("blocklist")) {
                if (add && u != g.owner) {
                    g.blocked.add(u);
                } else {
                    g.blocked.remove(u);
                }
            }
            return Json.map("result", hids(new ArrayList<>(g.blocked)));
        });
        m.put("uc/group/bannnedmsgpost", r -> {
            // mute all (GroupSettingFragment) and the mute state the member pages read
            Store.Account me = r.me();
            Store.Group g = "POST".equals(r.method) ? manager(r, me) : member(r, me);
            if ("POST".equals(r.method)) {
                g.bannedSwitch = r.i("switch", 0) == 1 ? 1 : 0;
                tell(g, "GroupBannedSwitch", new ArrayList<>(), me.pid, Json.map("bannedSwitch", g.bannedSwitch));
                return Json.map("bannedSwitch", g.bannedSwitch);
            }
            return Json.map("HID", Store.hid(g.gid), "bannedMembers", banned(g), "bannedSwitch", g.bannedSwitch, "endTime", 0);
        });
        m.put("uc/group/bannnedusermsg", r -> {
            // mute members for a time (BannedTimeFragment); 0 seconds lifts the mute
            Store.Account me = r.me();
            Store.Group g = manager(r, me);
            long seconds = r.i("bannedsecond", 0);
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
            List<Long> who = r.users("users");
            for (long u : who) {
                if (!g.members.contains(u) || u == g.owner) {
                    continue;
                }
                if (end > 0) {
                    g.bannedUntil.put(u, end);
                } else {
                    g.bannedUntil.remove(u);
                }
            }
            tell(g, "GroupMemberBannedMsg", hids(who), me.pid, Json.map("endTime", end));
            return Json.map("HID", Store.hid(g.gid), "bannedMembers", banned(g), "endTime", end);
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
        // asked with the user's own hid: the limits a group the user makes gets
        m.put("uc/group/memberlimit", r -> {
            r.me();
            Store.Group g = new Store.Group();
            return Json.map("limit", g.limit, "voiceCallLimit", g.voiceCallLimit);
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
        m.put("uc/group/method", r -> member(r, r.me()).method);
        m.put("uc/notice/addnotice", r -> {
            Store.Account me = r.me();
            Store.Group g = manager(r, me);
            long now = System.currentTimeMillis();
            Map<String, Object> n = Json.map("id", PushServer.uuid(), "gid", Store.hid(g.gid), "title", r.p("title", ""),
                    "content", r.p("content", ""), "type", r.p("type", "text/plain"), "publisherHid", Store.hid(me.pid),
                    "ctime", now, "mtime", now);
            g.notices.add(0, n);
            return Json.map("result", n);
        });
        m.put("uc/notice/editnotice", r -> {
            Store.Group g = manager(r, r.me());
            for (Map<String, Object> n : g.notices) {
                if (n.get("id").equals(r.p("nid"))) {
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
            g.notices.removeIf(n -> n.get("id").equals(r.p("nid")));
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

    /** The members whose mute has not ended, with its end (ms). */
    private static List<Object> banned(Store.Group g) {
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        g.bannedUntil.forEach((u, end) -> {
            if (end > now) {
                out.add(Json.map("HID", Store.hid(u), "endTime", end));
            }
        });
        return out;
    }

    /** Keeps a request that u joins g (asked by inviter) and pushes it to the group's managers. */
    static void askManagers(ReplacementServer s, Store.Group g, long inviter, long u, String msg) {
        String id = PushServer.uuid();
        Map<String, Object> v = Json.map("id", id, "gid", Store.hid(g.gid), "inviter", Store.hid(inviter),
                "add", Store.hid(u), "msg", msg, "reply", -1, "replymsg", "", "verifier", "",
                "mtime", System.currentTimeMillis());
        g.verifications.put(id, v);
        // each manager's app keeps the request (the event's info, as getverify answers it)
        List<Long> admins = new ArrayList<>(g.managers);
        admins.add(0, g.owner);
        for (long a : admins) {
            s.push.send(a, PushRouter.event(g.gid, "GroupAddVerify", hids(List.of(u)), inviter, a, v), null, true);
        }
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
