// Replacement server standing in for the app's backend: sticker store, message elimination, reports, chat config rules.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatRoutes {
    private final ReplacementServer s;
    private final Store st;

    /** The emoji rain rules file the keywords_emoji rule points at: drawable name -> language -> keywords. */
    static final byte[] EMO_RAIN = ("{\"orders\":[\"emo_rain_cake\",\"emo_rain_heart\"],"
            + "\"emo_rain_cake\":{\"en\":[\"happy birthday\"],\"zh_CN\":[\"生日快乐\"]},"
            + "\"emo_rain_heart\":{\"en\":[\"love you\",\"miss you\"]}}").getBytes(StandardCharsets.UTF_8);

    ChatRoutes(ReplacementServer s) {
        this.s = s;
        this.st = s.store;
        st.rules.put("keywords_emoji", Json.map("name", "keywords_emoji", "mtime", System.currentTimeMillis(),
                "md5", Store.md5Hex(EMO_RAIN), "url", "/conf/keywords_emoji"));
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("conf/keywords_emoji", r -> new ReplacementServer.Raw(200, EMO_RAIN, "application/json"));
        // a package enters the store (the operator's upload): packageId, title, author, description, count
        m.put("debug/sticker/package", r -> {
            String id = r.p("packageId", "");
            if (id.isEmpty()) {
                throw new ReplacementServer.Fail(400, null);
            }
            int count = r.i("count", 4);
            long now = System.currentTimeMillis();
            List<Object> stickers = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                stickers.add(Json.map("packageId", id, "stickerId", id + "_" + i, "fileName", id + "_" + i + ".png",
                        "contentType", "image/png", "offset", i, "createTime", now));
            }
            Map<String, Object> pkg = Json.map("packageId", id, "title", r.p("title", id), "author", r.p("author", ""),
                    "description", r.p("description", ""), "number", count, "needPay", false, "status", "ONLINE",
                    "version", 1, "isNew", true, "isHot", false, "createTime", now, "updateTime", now);
            pkg.put("stickers", stickers);
            st.stickerPackages.put(id, pkg);
            return null;
        });
        m.put("uc/sticker/package/list", r -> {
            r.me();
            int size = Math.max(1, r.i("pageSize", 20));
            int index = Math.max(0, r.i("pageIndex", 1) - 1); // pages count from 1
            List<Object> page = new ArrayList<>();
            List<Map<String, Object>> all = new ArrayList<>(st.stickerPackages.values());
            for (int i = index * size; i < all.size() && i < (index + 1) * size; i++) {
                page.add(withoutStickers(all.get(i)));
            }
            return Json.map("info", Json.map("packages", page, "totalSize", all.size(),
                    "totalPageIndex", (all.size() + size - 1) / size, "time", System.currentTimeMillis()));
        });
        m.put("uc/sticker/package/detail", r -> {
            r.me();
            Map<String, Object> pkg = pkg(r);
            return Json.map("package", withoutStickers(pkg), "stickers", pkg.get("stickers"));
        });
        m.put("uc/sticker/package/check", r -> {
            r.me();
            pkg(r);
            return Json.map("info", "SUCCESS");
        });
        m.put("uc/sticker/package/buy", r -> {
            Store.Account me = r.me();
            String id = (String) pkg(r).get("packageId");
            long now = System.currentTimeMillis();
            mine(me.pid).put(id, now);
            return Json.map("info", Json.map("status", "SUCCESS", "mtime", now));
        });
        m.put("uc/sticker/package/delete", r -> {
            Store.Account me = r.me();
            mine(me.pid).remove(r.p("packageId", ""));
            return Json.map("info", Json.map("status", "SUCCESS", "mtime", System.currentTimeMillis()));
        });
        m.put("uc/sticker/package/listmypkg", r -> {
            Store.Account me = r.me();
            List<Object> items = new ArrayList<>();
            long mtime = 0;
            for (Map.Entry<String, Long> e : mine(me.pid).entrySet()) {
                Map<String, Object> pkg = st.stickerPackages.get(e.getKey());
                if (pkg != null) {
                    items.add(withoutStickers(pkg));
                    mtime = Math.max(mtime, e.getValue());
                }
            }
            return Json.map("mtime", mtime, "info", items);
        });
        // a message deleted for everyone in a group: the members are told by an Event
        m.put("uc/group/eliminatemsg", r -> {
            Store.Account me = r.me();
            Store.Group g = st.groups.get(r.userParam("gid"));
            if (g == null || !g.members.contains(me.pid)) {
                throw new ReplacementServer.Fail(803, null);
            }
            List<Object> uuids = new ArrayList<>();
            for (String u : r.p("msguuids", r.p("msguuid", "")).split(",")) {
                if (!u.trim().isEmpty()) {
                    uuids.add(u.trim());
                }
            }
            Map<String, Object> info = Json.map("msguuids", uuids, "targethid", r.p("targethid", ""));
            for (long member : g.members) {
                s.push.send(member, PushRouter.event(g.gid, "GroupEliminateMsg", new ArrayList<>(),
                        me.pid, member, info), null, true);
            }
            return Json.map("eliminateCount", uuids.size());
        });
        m.put("uc/objection/report", r -> {
            Store.Account me = r.me();
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("reporter", Store.hid(me.pid));
            report.put("time", System.currentTimeMillis());
            report.putAll(r.query);
            report.putAll(r.form);
            if (r.json != null) {
                report.putAll(r.json);
            }
            st.reports.add(report);
            return null;
        });
    }

    private Map<String, Object> pkg(ReplacementServer.Req r) {
        Map<String, Object> pkg = st.stickerPackages.get(r.p("packageId", ""));
        if (pkg == null) {
            throw new ReplacementServer.Fail(404, null);
        }
        return pkg;
    }

    private Map<String, Long> mine(long pid) {
        return st.myStickerPackages.computeIfAbsent(pid, k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> withoutStickers(Map<String, Object> pkg) {
        Map<String, Object> out = new HashMap<>(pkg);
        out.remove("stickers");
        return out;
    }
}
