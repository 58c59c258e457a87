// Replacement server standing in for the app's backend: chat rooms and their config rule, chat halls,
// instant-group waiting rooms, group discovery and official-account subscriptions.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatRoomRoutes {
    /** The chat rooms (+803 numbers): name, calling codes and languages their rule offers. */
    static final Object[][] ROOMS = {
            {8030000000001L, "English chat", "[1,44,86]", "[\"en\"]"},
            {8030000000002L, "Salon francais", "[33,1]", "[\"fr\"]"},
            {8030000000003L, "Canada lounge", "[1]", "[\"en\"]"},
    };
    static final int PAGE = 20;
    private final ReplacementServer s;
    private final Store st;

    ChatRoomRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
        for (Object[] room : ROOMS) {
            Store.Group g = new Store.Group();
            g.gid = (Long) room[0];
            g.name = (String) room[1];
            g.limit = 5000;
            st.groups.put(g.gid, g);
        }
        // the entry names where the app fetches the rule body: this server, on its HTTP port once started
        Object url = new Object() {
            @Override
            public String toString() {
                return "http://127.0.0.1:" + s.httpPort() + "/conf/rule/chat_room_config";
            }
        };
        st.rules.put("chat_room_config", Json.map("name", "chat_room_config", "mtime", 1L, "url", url,
                "md5", Store.md5Hex(rule().getBytes(StandardCharsets.UTF_8))));
    }

    /** chat_room_config as ChatRoomManager and ChatRoomProfileFragment read it: the entrance rule and the rooms. */
    static String rule() {
        StringBuilder list = new StringBuilder();
        for (Object[] room : ROOMS) {
            list.append(list.length() > 0 ? "," : "").append("{\"gid\":\"").append(Store.hid((Long) room[0]))
                    .append("\",\"name\":\"").append(room[1]).append("\",\"mtime\":1,\"config\":{\"countryCodeChatRoom\":{\"$in\":")
                    .append(room[2]).append("},\"languageChatRoom\":{\"$in\":").append(room[3]).append("}}}");
        }
        return "{\"enterConfig\":\"{}\",\"chatRoomList\":[" + list + "]}";
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("conf/rule/chat_room_config", r -> new ReplacementServer.Raw(200, rule().getBytes(StandardCharsets.UTF_8),
                "application/json"));
        chatRooms(m);
        chatHalls(m);
        waitingRooms(m);
        m.put("uc/groupsdiscovery/gettabs", r -> {
            r.me();
            return Json.map("tabs", PushServer.list(tab(r, 1, PAGE)));
        });
        m.put("uc/groupsdiscovery/gettab", r -> {
            r.me();
            return Json.map("tab", tab(r, Math.max(1, r.i("page", 1)), Math.max(1, r.i("size", PAGE))));
        });
        subscriptions(m);
    }

    private Store.Group room(ReplacementServer.Req r) {
        Store.Group g = st.groups.get(r.userParam("gid"));
        if (g == null || !String.valueOf(g.gid).startsWith("803")) {
            throw new ReplacementServer.Fail(404, null);
        }
        return g;
    }

    private void chatRooms(Map<String, ReplacementServer.Route> m) {
        m.put("uc/chatroom/add", r -> {
            Store.Account me = r.me();
            room(r).members.add(me.pid);
            return new ArrayList<>();
        });
        m.put("uc/chatroom/leave", r -> {
            Store.Account me = r.me();
            Store.Group g = room(r);
            if (!g.members.remove(me.pid)) {
                throw new ReplacementServer.Fail(803, null);
            }
            return null;
        });
        m.put("uc/chatroom/getlist", r -> {
            // members, newest first, a page at a time
            r.me();
            List<Long> all = new ArrayList<>(room(r).members);
            java.util.Collections.reverse(all);
            int ps = Math.max(1, r.i("ps", PAGE));
            int from = Math.max(0, r.i("page", 1) - 1) * ps;
            List<Object> out = new ArrayList<>();
            for (int k = from; k < Math.min(all.size(), from + ps); k++) {
                out.add(Json.map("hid", Store.hid(all.get(k))));
            }
            return out;
        });
        m.put("uc/chatroom/config", r -> {
            Store.Account me = r.me();
            Store.Group g = room(r);
            st.roomConfigs.computeIfAbsent(g.gid, k -> new java.util.HashMap<>())
                    .put(me.pid, new String(r.body, StandardCharsets.UTF_8));
            return null;
        });
    }

    private void chatHalls(Map<String, ReplacementServer.Route> m) {
        m.put("uc/chathall/defaultChatHall", r -> {
            r.me();
            int cc = cc(r.p("cc", ""));
            int members = 0;
            for (Map.Entry<String, Set<Long>> e : st.hallRooms.entrySet()) {
                members += e.getKey().startsWith(cc + ":") ? e.getValue().size() : 0;
            }
            return Json.map("cc", cc, "description", "Meetings of +" + cc, "id", "hall" + cc,
                    "memberCount", members, "name", "Hall +" + cc);
        });
        m.put("uc/chathall/joinRoom", r -> {
            // a meeting room of a hall; each user may enter LIMIT rooms
            Store.Account me = r.me();
            int cc = cc(r.p("cc", ""));
            String room = r.p("roomid", "");
            if (room.isEmpty() || !("hall" + cc).equals(r.p("chathall", ""))) {
                throw new ReplacementServer.Fail(708, null);
            }
            int used = 0;
            for (Set<Long> members : st.hallRooms.values()) {
                used += members.contains(me.pid) ? 1 : 0;
            }
            Set<Long> members = st.hallRooms.computeIfAbsent(cc + ":" + room, k -> new LinkedHashSet<>());
            if (!members.contains(me.pid) && used >= 100) {
                throw new ReplacementServer.Fail(706, null);
            }
            if (members.add(me.pid)) {
                used++;
            }
            return Json.map("id", room, "language", "en", "chatHallId", "hall" + cc, "chatHallName", "Hall +" + cc,
                    "chatHallDesc", "Meetings of +" + cc, "limit", Json.map("left", 100 - used, "limit", 100, "refresh", 0));
        });
    }

    private static int cc(String cc) {
        try {
            return Integer.parseInt(cc.replace("+", "").trim());
        } catch (NumberFormatException e) {
            throw new ReplacementServer.Fail(706, null);
        }
    }

    private void waitingRooms(Map<String, ReplacementServer.Route> m) {
        // Instant groups: users who enter the same code meet in one room, then make (or join) its group.
        m.put("uc/waitingroom/joinroom", r -> enter(r, -1));
        m.put("uc/waitingroom/bindgroup", r -> {
            Store.Group g = st.groups.get(r.userParam("gid"));
            if (g == null || g.dismissed || !g.members.contains(r.me().pid)) {
                throw new ReplacementServer.Fail(803, null);
            }
            return enter(r, g.gid);
        });
        m.put("uc/waitingroom/member", r -> {
            Store.Account me = r.me();
            Store.WaitingRoom w = waiting(r);
            List<Object> list = new ArrayList<>();
            for (long u : w.members) {
                list.add(Store.hid(u));
            }
            return Json.map("list", list, "myHid", Store.hid(me.pid), "ownerHid", Store.hid(w.owner), "size", list.size());
        });
        m.put("uc/waitingroom/leave", r -> {
            Store.Account me = r.me();
            Store.WaitingRoom w = waiting(r);
            w.members.remove(me.pid);
            if (w.members.isEmpty()) {
                st.waitingRooms.remove(w.id);
            } else if (w.owner == me.pid) {
                w.owner = w.members.iterator().next();
            }
            return null;
        });
        m.put("uc/waitingroom/joingroup", r -> {
            Store.Account me = r.me();
            Store.WaitingRoom w = waiting(r);
            if (!w.members.contains(me.pid)) {
                throw new ReplacementServer.Fail(803, null);
            }
            Store.Group g = w.gid > 0 ? st.groups.get(w.gid) : null;
            if (g == null || g.dismissed) {
                g = st.newGroup(w.owner);
                w.gid = g.gid;
                tell(g, List.of(w.owner), w.owner);
            }
            if (g.members.add(me.pid)) {
                g.ver++;
                tell(g, List.of(me.pid), me.pid);
            }
            return Json.map("info", Json.map("verification", g.method, "result", "passed", "gid", Store.hid(g.gid)));
        });
    }

    private Object enter(ReplacementServer.Req r, long gid) {
        Store.Account me = r.me();
        String code = r.p("verifycode", "");
        if (code.isEmpty()) {
            throw new ReplacementServer.Fail(400, null);
        }
        Store.WaitingRoom w = null;
        for (Store.WaitingRoom o : st.waitingRooms.values()) {
            if (o.code.equals(code) && (gid < 0 || o.gid == gid)) {
                w = o;
            }
        }
        if (w == null) {
            w = new Store.WaitingRoom();
            w.id = PushServer.uuid();
            w.code = code;
            w.owner = me.pid;
            w.gid = Math.max(gid, 0);
            w.cc = String.valueOf(me.pid).substring(0, Math.min(2, String.valueOf(me.pid).length()));
            st.waitingRooms.put(w.id, w);
        }
        w.members.add(me.pid);
        return Json.map("cc", w.cc, "gid", w.gid > 0 ? Store.hid(w.gid) : "", "ownerHid", Store.hid(w.owner), "roomid", w.id);
    }

    private Store.WaitingRoom waiting(ReplacementServer.Req r) {
        Store.WaitingRoom w = st.waitingRooms.get(r.p("roomid", ""));
        if (w == null) {
            throw new ReplacementServer.Fail(404, null);
        }
        return w;
    }

    /** GroupAdd to the group's members, and the group into each new member's contact list. */
    private void tell(Store.Group g, List<Long> added, long trigger) {
        List<Object> users = new ArrayList<>();
        for (long u : added) {
            users.add(Store.hid(u));
        }
        for (long member : g.members) {
            Store.Account a = st.account(member);
            if (a != null) {
                a.contactVer++;
            }
            s.push.send(member, PushRouter.event(g.gid, "GroupAdd", users, trigger, member, null), null, true);
        }
        for (long u : added) {
            Store.Account a = st.account(u);
            if (a != null) {
                s.push.send(u, PushRouter.notification("Contact_New", u, PushServer.list(Store.hid(g.gid)), trigger,
                        a.contactVer, null), null, true);
            }
        }
    }

    /** The one discovery tab: groups anyone may join, largest first, each with its owner's invite link. */
    private Map<String, Object> tab(ReplacementServer.Req r, int page, int size) {
        List<Store.Group> open = new ArrayList<>();
        for (Store.Group g : st.groups.values()) {
            if (!g.dismissed && String.valueOf(g.gid).startsWith("802") && !"only_admin".equals(g.method)) {
                open.add(g);
            }
        }
        open.sort((a, b) -> b.members.size() - a.members.size());
        List<Object> list = new ArrayList<>();
        for (int k = (page - 1) * size; k < Math.min(open.size(), page * size); k++) {
            Store.Group g = open.get(k);
            String id = "discover" + g.gid;
            st.invites.put(id, Json.map("gid", g.gid, "inviter", g.owner, "type", "GROUP",
                    "expire", System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
            list.add(Json.map("groupId", Store.hid(g.gid), "name", g.name, "memberCount", g.members.size(),
                    "portraitUrl", "", "inviteUrl", r.base() + "/Invite/l/" + id));
        }
        return Json.map("tabId", "all", "title", Json.map("en", "All groups", "zh_CN", "All groups"),
                "banners", new ArrayList<>(), "groups", Json.map("total", open.size(), "size", size, "page", page, "list", list));
    }

    private void subscriptions(Map<String, ReplacementServer.Route> m) {
        // official accounts a user follows (subId = the account's hid); uc/subs/config is served elsewhere
        m.put("uc/subs/list", r -> ids(follows(r.me())));
        m.put("uc/subs/add", r -> {
            long sub = r.userParam("subId");
            if (st.account(sub) == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            follows(r.me()).add(sub);
            return "Accepted";
        });
        m.put("uc/subs/remove", r -> {
            follows(r.me()).remove(r.userParam("subId"));
            return "ok";
        });
        m.put("uc/subs/delList", r -> {
            Set<Long> mine = follows(r.me());
            mine.removeAll(r.users("subIds"));
            return ids(mine);
        });
        // an operator edits an official account's name (its profile's mtime moves, as with uc/profile/edit)
        m.put("debug/subs/edit", r -> {
            Store.Account a = st.account(r.userParam("user"));
            if (a == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            a.pub.put("name", r.p("name", ""));
            a.mtime = System.currentTimeMillis();
            return null;
        });
        m.put("uc/subs/menu", r -> {
            r.me();
            return Json.map("menu", new ArrayList<>(), "mtime", 1);
        });
    }

    private Set<Long> follows(Store.Account me) {
        return st.subscriptions.computeIfAbsent(me.pid, k -> new LinkedHashSet<>());
    }

    private static List<Object> ids(Set<Long> pids) {
        List<Object> out = new ArrayList<>();
        for (long p : pids) {
            out.add(Store.hid(p));
        }
        return out;
    }
}
