// Replacement server standing in for the app's backend: sticker store and favourites, message elimination, reports, chat config rules.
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
    /** Each user's favourite stickers (sticker id -> the list's item), in the order added. */
    private final Map<Long, Map<String, Object>> favourites = new HashMap<>();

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
        // a package enters the store (the operator's upload): packageId, title, author, description, count; each text
        // plain (English) or localized JSON ({"defloc":"en","en":"…","zh_CN":"…"})
        m.put("debug/sticker/package", r -> {
            String id = r.p("packageId", "");
            if (id.isEmpty()) {
                throw new ReplacementServer.Fail(400, null);
            }
            int count = r.i("count", 4);
            long now = System.currentTimeMillis();
            List<Object> stickers = new ArrayList<>();
            List<Object> inFile = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                stickers.add(Json.map("packageId", id, "stickerId", "PKG/" + id + "/" + i, "fileName", i + ".png",
                        "contentType", "image/png", "offset", i, "createTime", now, "sourceType", "PKG", "width", 64, "height", 64));
                inFile.add(Json.map("stickerId", "PKG/" + id + "/" + i, "imgName", i + ".png", "thumbailName", i + ".png",
                        "stickerIndex", i));
            }
            Map<String, Object> texts = Json.map("title", localized(r.p("title", id)), "author", localized(r.p("author", "")),
                    "description", localized(r.p("description", "")));
            Map<String, Object> description = inLanguage(texts, null);
            description.putAll(Json.map("packageId", id, "avatarName", "0.png", "itemCount", count, "stickers", inFile));
            byte[] file = packageFile(id, description, count);
            st.stickerFiles.put(id, file);
            Map<String, Object> pkg = Json.map("packageId", id, "number", count, "needPay", false, "status", "ONLINE",
                    "version", 1, "isNew", true, "isHot", false, "createTime", now, "updateTime", now,
                    "url", r.base() + "/uc/sticker/package/file?packageId=" + id, "size", file.length,
                    "md5", Store.md5Hex(file));
            pkg.putAll(texts);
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
                page.add(withoutStickers(all.get(i), r.p("loc", "en")));
            }
            return Json.map("info", Json.map("packages", page, "totalSize", all.size(),
                    "totalPageIndex", (all.size() + size - 1) / size, "time", System.currentTimeMillis()));
        });
        m.put("uc/sticker/package/detail", r -> {
            r.me();
            Map<String, Object> pkg = pkg(r);
            return Json.map("package", withoutStickers(pkg, null), "stickers", pkg.get("stickers"));
        });
        // the package file, and the check of the MD5 the app computed over its download
        m.put("uc/sticker/package/file", r -> new ReplacementServer.Raw(200, st.stickerFiles.get(pkg(r).get("packageId")),
                "application/zip"));
        m.put("uc/sticker/package/check", r -> {
            r.me();
            boolean same = r.p("md5", "").equalsIgnoreCase((String) pkg(r).get("md5"));
            return Json.map("info", same ? "SUCCESS" : "FAIL");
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
                    // each package with its sticker ids, as MyPackageItem reads them
                    Map<String, Object> item = withoutStickers(pkg, null);
                    List<Object> ids = new ArrayList<>();
                    for (Object sticker : (List<?>) pkg.get("stickers")) {
                        ids.add(((Map<?, ?>) sticker).get("stickerId"));
                    }
                    item.put("stickerids", ids);
                    items.add(item);
                    mtime = Math.max(mtime, e.getValue());
                }
            }
            return Json.map("mtime", mtime, "info", items);
        });
        // a sticker by its id (PKG/<packageId>/<n>), for a receiver without its package: the item, then its image
        m.put("uc/sticker/findbystickerid", r -> {
            r.me();
            List<Object> info = new ArrayList<>();
            for (String id : r.p("stickerids", "").split(",")) {
                Map<String, Object> item = sticker(id);
                if (item != null) {
                    info.add(item);
                }
            }
            return Json.map("info", info);
        });
        m.put("uc/sticker/downurl", r -> {
            r.me();
            Map<String, Object> item = sticker(r.p("stickerid", ""));
            if (item == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.ByteArrayInputStream(st.stickerFiles.get(item.get("packageId"))))) {
                for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().equals(item.get("fileName"))) {
                        return new ReplacementServer.Raw(200, zip.readAllBytes(), (String) item.get("contentType"));
                    }
                }
            }
            throw new ReplacementServer.Fail(404, null);
        });
        // favourite stickers: add (favorpkg), remove (unfavor), list
        m.put("uc/sticker/favorpkg", r -> {
            Store.Account me = r.me();
            Map<String, Object> item = sticker(r.p("stickerid", ""));
            if (item == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            favourites.computeIfAbsent(me.pid, k -> new LinkedHashMap<>()).put((String) item.get("stickerId"), item);
            return null;
        });
        m.put("uc/sticker/unfavor", r -> {
            Store.Account me = r.me();
            if (favourites.computeIfAbsent(me.pid, k -> new LinkedHashMap<>()).remove(r.p("stickerid", "")) == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            return null;
        });
        m.put("uc/sticker/list", r -> Json.map("info", new ArrayList<>(favourites.getOrDefault(r.me().pid, new HashMap<>()).values())));
        // a message withdrawn for everyone in a group: every member gets an application/eliminate message naming
        // it (MessageEntry.fromJson's meta: handlerHid, targetHid, wildcard = the withdrawn uuids)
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
            Map<String, Object> meta = Json.map("handlerHid", Store.hid(me.pid), "targetHid", r.p("targethid", ""),
                    "wildcard", uuids, "from", System.currentTimeMillis());
            Map<String, Object> pkt = PushRouter.hyperText(me.pid, g.gid, 5, "application/eliminate", "", meta);
            for (long member : g.members) {
                s.push.send(member, pkt, null, true);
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

    /** The package's item for a sticker id, or null. */
    private Map<String, Object> sticker(String id) {
        String[] parts = id.split("/");
        Map<String, Object> pkg = parts.length == 3 ? st.stickerPackages.get(parts[1]) : null;
        for (Object o : pkg == null ? List.of() : (List<?>) pkg.get("stickers")) {
            if (id.equals(((Map<?, ?>) o).get("stickerId"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> item = (Map<String, Object>) o;
                return item;
            }
        }
        return null;
    }

    /** A package file: its description "<id>.json" and one image a sticker (a solid square). */
    private static byte[] packageFile(String id, Map<String, Object> description, int count) {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                zip.putNextEntry(new java.util.zip.ZipEntry(id + ".json"));
                zip.write(Json.write(description).getBytes(StandardCharsets.UTF_8));
                for (int i = 0; i < count; i++) {
                    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64,
                            java.awt.image.BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics g = img.getGraphics();
                    g.setColor(new java.awt.Color(0xF0A000 + i * 0x20));
                    g.fillRect(0, 0, 64, 64);
                    zip.putNextEntry(new java.util.zip.ZipEntry(i + ".png"));
                    javax.imageio.ImageIO.write(img, "png", zip);
                }
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Long> mine(long pid) {
        return st.myStickerPackages.computeIfAbsent(pid, k -> new LinkedHashMap<>());
    }

    /** The package without its stickers, its texts in the language loc (the store list), or as localized JSON (null). */
    private static Map<String, Object> withoutStickers(Map<String, Object> pkg, String loc) {
        Map<String, Object> out = new HashMap<>(pkg);
        out.remove("stickers");
        out.putAll(inLanguage(pkg, loc));
        return out;
    }

    /** A text as given: localized JSON (its first language the default unless it names "defloc"), or plain English. */
    private static Map<String, Object> localized(String given) {
        Map<String, Object> texts = Json.obj(given);
        if (texts == null || texts.isEmpty()) {
            return Json.map("defloc", "en", "en", given);
        }
        texts.putIfAbsent("defloc", texts.keySet().iterator().next());
        return texts;
    }

    /** The package's title, author and description in the language loc ("fr_CA": fr_CA, fr, else the default), or as localized JSON (null). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> inLanguage(Map<String, Object> pkg, String loc) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[] {"title", "author", "description"}) {
            Map<String, Object> texts = (Map<String, Object>) pkg.get(key);
            Object text = loc == null ? Json.write(texts) : texts.get(loc);
            if (text == null) {
                text = texts.get(loc.split("_")[0]);
            }
            out.put(key, text != null ? text : texts.get(texts.get("defloc")));
        }
        return out;
    }
}
