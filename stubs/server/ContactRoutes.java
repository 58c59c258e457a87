// Replacement server standing in for the app's backend: contacts, friend requests, blacklist routes.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ContactRoutes {
    private final ReplacementServer s;
    private final Store st;

    ContactRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("uc/contact/request", this::request);
        m.put("uc/contact/accept", this::accept);
        m.put("uc/contact/delete", r -> {
            Store.Account me = r.me();
            long u = r.userParam("user");
            Store.Account peer = st.account(u);
            if (me.friends.remove(u)) {
                me.contactVer++;
                notifyBoth("Contact_Del", me, peer, null);
            }
            if (peer != null && peer.friends.remove(me.pid)) {
                peer.contactVer++;
            }
            return me.contactVer;
        });
        m.put("uc/contact/getlist", r -> {
            Store.Account me = r.me();
            List<Object> hids = new ArrayList<>();
            for (long f : me.friends) {
                hids.add(Store.hid(f));
            }
            // the groups and rooms the user is in stand in the same list (ContactStore files them apart)
            for (Store.Group g : st.groups.values()) {
                if (!g.dismissed && g.members.contains(me.pid)) {
                    hids.add(Store.hid(g.gid));
                }
            }
            return Json.map("ver", me.contactVer, "friends", hids);
        });
        m.put("uc/contact/blacklist", r -> {
            Store.Account me = r.me();
            if ("GET".equals(r.method)) {
                List<Object> black = new ArrayList<>();
                List<Object> blackBy = new ArrayList<>();
                for (long u : me.blacklist) {
                    black.add(Store.hid(u));
                }
                for (Store.Account o : st.accounts.values()) {
                    if (o.blacklist.contains(me.pid)) {
                        blackBy.add(Store.hid(o.pid));
                    }
                }
                return Json.map("blackList", black, "blackByList", blackBy);
            }
            String act = r.p("action", "add").toLowerCase();
            boolean remove = act.contains("un") || act.contains("remove") || act.contains("del") || act.equals("0");
            for (long u : r.users("users")) {
                if (remove) {
                    me.blacklist.remove(u);
                } else {
                    me.blacklist.add(u);
                }
                Store.Account peer = st.account(u);
                if (peer != null) {
                    s.push.send(u, PushRouter.notification(remove ? "Contact_Unblack" : "Contact_Black", u,
                            PushServer.list(Store.hid(me.pid)), me.pid, peer.contactVer, null), null, true);
                }
            }
            me.contactVer++;
            // r4 is the success flag ContactApi.updateBlacklist reads: exactly 1 means done
            return 1;
        });
        m.put("uc/contact/update", r -> {
            // the user's phone book: reset=1 replaces it with "exists", else "add"/"remove" change it
            Store.Account me = r.me();
            if ("1".equals(r.p("reset"))) {
                me.phoneBook.clear();
            }
            me.phoneBook.addAll(r.users("exists"));
            me.phoneBook.addAll(r.users("add"));
            me.phoneBook.removeAll(r.users("remove"));
            int known = 0;
            for (long u : me.phoneBook) {
                if (st.account(u) != null) {
                    known++;
                }
            }
            return r.p("exists") != null ? known : me.contactVer;
        });
        m.put("uc/contact/eupdate", r -> null);
        m.put("uc/contact/detail", r -> {
            Store.Account me = r.me();
            Map<String, Object> out = new LinkedHashMap<>();
            if (r.json == null) {
                return out;
            }
            if (r.p("user") != null && r.query.containsKey("user")) {
                long u = r.userParam("user");
                String note = Json.str(r.json, "notename", null);
                if (note != null) {
                    me.noteNames.put(u, note);
                }
                out.put(Store.hid(u), me.friends.contains(u) ? 1 : 0);
                return out;
            }
            for (Map.Entry<String, Object> e : r.json.entrySet()) {
                long u = Store.pid(e.getKey());
                me.noteNames.put(u, String.valueOf(e.getValue()));
                out.put(Store.hid(u), me.friends.contains(u) ? 1 : 0);
            }
            return out;
        });
        m.put("uc/contact/getdetail", r -> {
            Store.Account me = r.me();
            Map<String, Object> out = new LinkedHashMap<>();
            for (long u : r.users("users")) {
                Map<String, Object> req = me.requestsIn.get(u);
                Map<String, Object> one = Json.map("friend", me.friends.contains(u) ? 1 : 0,
                        "notename", me.noteNames.getOrDefault(u, ""),
                        "by", req == null ? Json.map() : req.get("by"),
                        "message", req == null ? "" : req.get("message"));
                // a chat room: the settings the user posted to uc/chatroom/config (noDisturb)
                String config = st.roomConfigs.getOrDefault(u, Map.of()).get(me.pid);
                if (config != null && !config.isEmpty()) {
                    one.put("by", Json.map("type", "ChatRoom"));
                    one.put("config", Json.parse(config));
                }
                out.put(Store.hid(u), one);
            }
            return out;
        });
        m.put("uc/contact/activedlist", r -> {
            // the registered users among the numbers of the user's phone book
            List<Object> out = new ArrayList<>();
            for (long u : r.me().phoneBook) {
                if (st.account(u) != null && u != r.me().pid) {
                    out.add(Store.hid(u));
                }
            }
            return out;
        });
        m.put("uc/_inner/contact/deleteall", r -> {
            Store.Account me = r.me();
            for (long f : new ArrayList<>(me.friends)) {
                Store.Account peer = st.account(f);
                if (peer != null && peer.friends.remove(me.pid)) {
                    peer.contactVer++;
                }
            }
            me.friends.clear();
            me.contactVer++;
            return null;
        });
        m.put("uc/contact/recommend", r -> {
            Store.Account me = r.me();
            long to = r.userParam("touser");
            List<Object> users = new ArrayList<>();
            for (long u : r.users("users")) {
                users.add(Store.hid(u));
            }
            if (st.account(to) != null) {
                s.push.send(to, PushRouter.notification("Contact_Recommend", to, users, me.pid, st.account(to).contactVer,
                        null), null, true);
            }
            return "OK";
        });
        m.put("uc/contact/invite", this::request);
        m.put("uc/contact/answer", this::accept);
        m.put("uc/oauth/friendlist", r -> {
            // Facebook friends who use the app: no account here is bound to Facebook (bindquery answers 628)
            r.me();
            throw new ReplacementServer.Fail(628, null);
        });
        m.put("uc/relation/friendoffriend", r -> {
            Store.Account me = r.me();
            List<Object> out = new ArrayList<>();
            for (long f : me.friends) {
                Store.Account fa = st.account(f);
                for (long ff : fa == null ? List.<Long>of() : fa.friends) {
                    if (ff != me.pid && !me.friends.contains(ff) && !out.contains(Store.hid(ff))) {
                        out.add(Store.hid(ff));
                    }
                }
            }
            return Json.map("list", out);
        });
    }

    /** A friend request: stored, and told to the target as a HyperText note (a=6). */
    private Object request(ReplacementServer.Req r) {
        Store.Account me = r.me();
        long u = r.userParam("user");
        Store.Account peer = st.account(u);
        if (peer == null || u == me.pid) {
            throw new ReplacementServer.Fail(722, null);
        }
        if (peer.blacklist.contains(me.pid)) {
            return "Blacked";
        }
        if (me.friends.contains(u)) {
            return "Accepted";
        }
        Map<String, Object> by = Json.obj(r.p("by", ""));
        if (me.requestsIn.containsKey(u)) {
            befriend(me, peer, by);
            return "ChangeToAccept";
        }
        // asked from a group (by type "Group") while the peer refuses those (Privacy, addBySwitchGroup 1)
        if ("Group".equals(Json.str(by, "type", "")) && Json.num(Json.obj(peer.settings), "addBySwitchGroup", 0) == 1) {
            throw new ReplacementServer.Fail(722, null);
        }
        String message = r.p("message", "");
        peer.requestsIn.put(me.pid, Json.map("message", message, "by", by, "time", System.currentTimeMillis()));
        Map<String, Object> meta = Json.map("AddContactRequest", 1,
                "sendername", Json.str(me.pub, "name", ""));
        if (by != null) {
            meta.put("AddBy", by);
        }
        s.push.send(u, PushRouter.hyperText(me.pid, u, 6, "text/plain", message, meta), null, true);
        return "AddSent";
    }

    private Object accept(ReplacementServer.Req r) {
        Store.Account me = r.me();
        long u = r.userParam("user");
        Store.Account peer = st.account(u);
        if (peer == null) {
            throw new ReplacementServer.Fail(722, null);
        }
        if (me.blacklist.contains(u) || peer.blacklist.contains(me.pid)) {
            return "Blacked";
        }
        if (!me.requestsIn.containsKey(u) && !me.friends.contains(u)) {
            return "NoRequest";
        }
        befriend(me, peer, Json.obj(r.p("by", "")));
        return "Accepted";
    }

    private void befriend(Store.Account me, Store.Account peer, Map<String, Object> by) {
        me.requestsIn.remove(peer.pid);
        peer.requestsIn.remove(me.pid);
        me.friends.add(peer.pid);
        peer.friends.add(me.pid);
        me.contactVer++;
        peer.contactVer++;
        notifyBoth("Contact_New", me, peer, by);
    }

    /** Tells both sides (each about the other) that their contact list changed. */
    private void notifyBoth(String type, Store.Account me, Store.Account peer, Map<String, Object> by) {
        s.push.send(me.pid, PushRouter.notification(type, me.pid, PushServer.list(Store.hid(peer == null ? -1 : peer.pid)),
                me.pid, me.contactVer, by), null, true);
        if (peer != null) {
            s.push.send(peer.pid, PushRouter.notification(type, peer.pid, PushServer.list(Store.hid(me.pid)),
                    me.pid, peer.contactVer, by), null, true);
        }
    }
}
