// Replacement server standing in for the app's backend: routes push packets between users.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** HyperText relay and group fan-out, Call signalling, AppTransfer, Udp over push, Ping. */
final class PushRouter {
    /** UDP relay "host:port" handed to a callee in INVITE; null when there is none (media over push). */
    static volatile String udpServer;

    private final ReplacementServer server;
    private final PushServer push;

    PushRouter(ReplacementServer server, PushServer push) {
        this.server = server;
        this.push = push;
    }

    /** Caller holds the store lock. */
    void route(PushServer.Conn c, Map<String, Object> pkt, byte[] extra) {
        String type = Json.str(pkt, "c", "");
        String sender = "+" + c.pid;
        pkt.put("f", sender);
        long to = Store.pid(Json.str(pkt, "t", ""));
        switch (type) {
            case "HyperText":
            case "AppTransfer":
                Map<String, Object> m = Json.getObj(pkt, "m");
                if (m != null && !m.containsKey("stime")) {
                    m.put("stime", System.currentTimeMillis());
                }
                if (Store.isGroup(to)) {
                    Store.Group g = server.store.groups.get(to);
                    if (g == null || !g.members.contains(c.pid)) {
                        return;
                    }
                    pkt.put("rf", sender);
                    for (long member : g.members) {
                        if (member != c.pid) {
                            push.send(member, pkt, extra, true);
                        }
                    }
                } else if (to > 0) {
                    Store.Account peer = server.store.account(to);
                    if (peer != null && !peer.blacklist.contains(c.pid)) {
                        push.send(to, pkt, extra, true);
                    }
                }
                return;
            case "Call":
                call(c, pkt, extra, to);
                return;
            case "Udp":
                if (to > 0) {
                    push.send(to, pkt, extra, false);
                }
                return;
            case "GroupsAction":
                groupsAction(c, pkt, to);
                return;
            case "Ping":
                push.send(c.pid, Json.map("c", "Pong", "t", sender, "l", 32), null, false);
                return;
            default:
                // StateReport, ClientStat, ProtocolError, SideClientBind: acknowledged only.
        }
    }

    private void call(PushServer.Conn c, Map<String, Object> pkt, byte[] extra, long to) {
        Map<String, Object> m = Json.getObj(pkt, "m");
        String state = Json.str(m, "state", "");
        if (Store.isGroup(to) || hallRoom(to) != null) {
            groupCall(c, pkt, m, state, to);
            return;
        }
        if ("INVITE".equals(state)) {
            if (!push.online(to) || server.store.account(to) == null
                    || server.store.account(to).blacklist.contains(c.pid)) {
                Map<String, Object> off = Json.map("id", Json.str(m, "id", ""), "state", "OFFLINE");
                push.send(c.pid, Json.map("c", "Call", "f", "+" + to, "t", "+" + c.pid, "l", 32, "m", off), null, true);
                return;
            }
            if (udpServer != null && m != null) {
                m.put("udpserver", udpServer);
            }
        }
        if (to > 0) {
            push.send(to, pkt, extra, true);
        }
    }

    /**
     * A call to a group: the group answers as the peer of each member who calls it (RINGING, then ACCEPT
     * with the caller's own options), and the members hear of the call as Events from the group:
     * CallCreated for its first member, CallStateChange (info result/state/count) as members join
     * (ALIVE/ACCEPT) or leave (LEAVE/HANGUP), CallEnded when the last one leaves. A meeting room of a hall
     * (its number the room's hid) is called as a group whose members are those who joined the room.
     */
    private void groupCall(PushServer.Conn c, Map<String, Object> pkt, Map<String, Object> m, String state, long gid) {
        Store.Group g = server.store.groups.get(gid);
        Set<Long> members = g != null ? g.members : hallRoom(gid);
        String id = Json.str(m, "id", "");
        if (members == null || !members.contains(c.pid)) {
            push.send(c.pid, Json.map("c", "Call", "f", "+" + gid, "t", "+" + c.pid, "l", 32,
                    "m", Json.map("id", id, "state", "OFFLINE")), null, true);
            return;
        }
        Set<Long> call = server.store.groupCalls.get(gid);
        List<Object> who = new ArrayList<>();
        who.add(Store.hid(c.pid));
        if ("INVITE".equals(state)) {
            if (call == null) {
                call = new LinkedHashSet<>();
                server.store.groupCalls.put(gid, call);
                tellMembers(gid, members, "CallCreated", who, c.pid, null);
            }
            for (String answer : new String[] {"RINGING", "ACCEPT"}) {
                Map<String, Object> a = Json.map("id", id, "state", answer);
                if (m.get("options") != null) {
                    a.put("options", m.get("options"));
                }
                push.send(c.pid, Json.map("c", "Call", "f", "+" + gid, "t", "+" + c.pid, "l", 32,
                        "a", pkt.get("a"), "m", a), null, true);
            }
            call.add(c.pid);
            tellMembers(gid, members, "CallStateChange", who, c.pid,
                    Json.map("result", "ALIVE", "state", "ACCEPT", "count", call.size()));
        } else if (("END".equals(state) || "CANCEL".equals(state)) && call != null && call.remove(c.pid)) {
            tellMembers(gid, members, "CallStateChange", who, c.pid,
                    Json.map("result", "LEAVE", "state", "HANGUP", "count", call.size()));
            if (call.isEmpty()) {
                server.store.groupCalls.remove(gid);
                tellMembers(gid, members, "CallEnded", who, c.pid, null);
            }
        }
    }

    private void tellMembers(long gid, Set<Long> members, String name, List<Object> users, long trigger, Map<String, Object> info) {
        for (long member : members) {
            push.send(member, event(gid, name, users, trigger, member, info), null, true);
        }
    }

    /** The members of the hall meeting room whose number (hid) is this pid (joinRoom drops the hid's trailing '='), or null. */
    private Set<Long> hallRoom(long pid) {
        for (Map.Entry<String, Set<Long>> e : server.store.hallRooms.entrySet()) {
            if (Store.pid(e.getKey().substring(e.getKey().indexOf(':') + 1) + "=") == pid) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Group call commands (the group in gid, or as the packet's peer): told to every member of the group as
     * Events named after the command; AddInCall also calls the added members to the group's call (an INVITE
     * from the group, as a member's own call is answered by it).
     */
    private void groupsAction(PushServer.Conn c, Map<String, Object> pkt, long to) {
        Map<String, Object> m = Json.getObj(pkt, "m");
        long gid = m.get("gid") != null ? Store.pid(Json.str(m, "gid", "")) : to;
        Store.Group g = server.store.groups.get(gid);
        if (g == null || !g.members.contains(c.pid)) {
            return;
        }
        List<Object> users = new ArrayList<>();
        Object u = m.get("users");
        if (u instanceof List) {
            users.addAll((List<?>) u);
        }
        Map<String, Object> info = Json.getObj(m, "info");
        Set<Long> call = server.store.groupCalls.get(gid);
        if ("CurrCallState".equals(Json.str(m, "name", ""))) {
            // a query (its info is lastRecv/limit/join): the asker gets each one in the call, the first its owner
            Map<String, Object> state = new LinkedHashMap<>();
            for (long pid : call != null ? call : new LinkedHashSet<Long>()) {
                state.put(Store.hid(pid), Json.map("isOwner", state.isEmpty(), "isSilent", false));
            }
            push.send(c.pid, event(gid, "CurrCallState", users, c.pid, c.pid, state), null, true);
            return;
        }
        for (long member : g.members) {
            push.send(member, event(gid, Json.str(m, "name", ""), users, c.pid, member, info), null, true);
        }
        if ("AddInCall".equals(Json.str(m, "name", "")) && call != null && call.contains(c.pid)) {
            for (Object user : users) {
                long pid = Store.pid(String.valueOf(user));
                if (g.members.contains(pid) && !call.contains(pid)) {
                    push.send(pid, Json.map("c", "Call", "f", "+" + gid, "t", "+" + pid, "l", 32, "a", 1,
                            "m", Json.map("id", Json.str(m, "cid", PushServer.uuid()), "state", "INVITE")), null, true);
                }
            }
        }
    }

    /** An Event packet for one member: name, users (hids), trigger pid, sid = group pid. */
    static Map<String, Object> event(long gid, String name, List<Object> users, long trigger, long to,
                                     Map<String, Object> info) {
        Map<String, Object> m = Json.map("sid", gid, "name", name, "users", users,
                "etime", System.currentTimeMillis(), "trigger", trigger, "uuid", PushServer.uuid());
        if (info != null) {
            m.put("info", info);
        }
        return Json.map("c", "Event", "f", "+" + gid, "t", "+" + to, "l", 604800, "m", m);
    }

    /** A Notification packet (contact changes): body{contacts, triggeredBy, ver, by}. */
    static Map<String, Object> notification(String type, long to, List<Object> contacts, long trigger, int ver,
                                            Map<String, Object> by) {
        Map<String, Object> body = Json.map("contacts", contacts, "triggeredBy", trigger, "ver", ver);
        if (by != null) {
            body.put("by", by);
        }
        Map<String, Object> m = Json.map("type", type, "ctime", System.currentTimeMillis(),
                "uuid", PushServer.uuid(), "body", body);
        return Json.map("c", "Notification", "t", "+" + to, "l", 604800, "m", m);
    }

    /** A server-made HyperText (contact request note a=6, wallet notes a=5). */
    static Map<String, Object> hyperText(long from, long to, int app, String mime, String body,
                                         Map<String, Object> meta) {
        Map<String, Object> m = Json.map("ctime", System.currentTimeMillis(), "uuid", PushServer.uuid(),
                "MIMETYPE", mime, "body", body, "stime", System.currentTimeMillis());
        if (meta != null) {
            m.put("meta", meta);
        }
        return Json.map("c", "HyperText", "f", "+" + from, "t", "+" + to, "l", 5184000, "a", app, "m", m);
    }
}
