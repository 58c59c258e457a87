// Replacement server standing in for the app's backend: file server (pfm upload/download, slices) and albums.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

final class FileRoutes {
    private final Store st;

    FileRoutes(ReplacementServer s) {
        this.st = s.store;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        m.put("pfm/up/sendtouser", r -> {
            Store.Account me = r.me();
            if ("GET".equals(r.method)) {
                String md5 = r.p("md5", "");
                for (Store.FileEntry f : st.files.values()) {
                    if (f.md5.equalsIgnoreCase(md5) && f.data != null
                            && String.valueOf(r.p("check", "")).endsWith(String.valueOf(f.data.length))) {
                        f.recipients.addAll(r.users("user"));
                        return Json.map("download", download(r, f));
                    }
                }
                throw new ReplacementServer.Fail(404, null);
            }
            Store.FileEntry f = store(me.pid, r.body, r.p("type", r.contentType));
            f.recipients.addAll(r.users("user"));
            return Json.map("download", download(r, f));
        });
        m.put("pfm/down/geturl", r -> {
            r.me();
            Store.FileEntry f = st.files.get(r.p("fid", ""));
            if (f == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            return Json.map("download", download(r, f));
        });
        m.put("pfm/file", r -> {
            Store.FileEntry f = r.rest.isEmpty() ? null : st.files.get(r.rest.get(0));
            if (f == null || f.data == null) {
                return new ReplacementServer.Raw(404, null, null);
            }
            String range = r.ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] se = range.substring(6).split("-", -1);
                int from = Integer.parseInt(se[0].trim());
                int to = se.length > 1 && !se[1].trim().isEmpty() ? Integer.parseInt(se[1].trim()) : f.data.length - 1;
                to = Math.min(to, f.data.length - 1);
                if (from <= to) {
                    r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.data.length);
                    return new ReplacementServer.Raw(206, java.util.Arrays.copyOfRange(f.data, from, to + 1), f.type);
                }
            }
            return new ReplacementServer.Raw(200, f.data, f.type == null || f.type.isEmpty() ? "application/octet-stream" : f.type);
        });
        m.put("pfm/tar/create", r -> {
            Store.Account me = r.me();
            Store.FileEntry f = store(me.pid, null, "x-filetransfer/package");
            f.tar = r.json == null ? Json.map() : r.json;
            f.recipients.addAll(r.users("user"));
            Map<String, Object> tar = Json.getObj(f.tar, "tar");
            int slices = 0;
            for (String k : f.tar.keySet()) {
                slices += k.matches("\\d+") ? 1 : 0;
            }
            return Json.map("fid", f.fid, "idxcnt", slices, "tarfilekey", Json.str(tar, "tarfilekey", ""),
                    "meta", tar == null ? Json.map() : tar);
        });
        m.put("pfm/tar/forward", r -> {
            r.me();
            Store.FileEntry f = st.files.get(r.p("fid", ""));
            if (f == null || f.tar == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            f.recipients.addAll(r.users("user"));
            return Json.map("fid", f.fid);
        });
        m.put("pfm/tar/detail", r -> {
            r.me();
            Store.FileEntry f = st.files.get(r.p("fid", ""));
            if (f == null || f.tar == null) {
                throw new ReplacementServer.Fail(404, null);
            }
            Map<String, Object> out = Json.map("fid", f.fid, "completed", 1);
            long size = 0;
            for (Map.Entry<String, Object> e : f.tar.entrySet()) {
                if (e.getKey().matches("\\d+")) {
                    Map<String, Object> slice = Json.map();
                    slice.putAll(Json.getObj(f.tar, e.getKey()));
                    size += Json.num(slice, "size", 0);
                    // each slice's download address and type, as the stored slice its fid names (FileSlice.fromJson)
                    Store.FileEntry part = st.files.get(Json.str(slice, "fid", ""));
                    slice.put("url", r.base() + "/pfm/file/" + Json.str(slice, "fid", ""));
                    slice.putIfAbsent("type", part == null || part.type == null || part.type.isEmpty()
                            ? "application/octet-stream" : part.type);
                    out.put(e.getKey(), slice);
                }
            }
            out.put("size", size);
            out.put("meta", Json.getObj(f.tar, "tar"));
            return out;
        });
        m.put("uc/album/add", r -> addPhoto(r, -1));
        m.put("uc/album/update", r -> addPhoto(r, r.i("index", -1)));
        m.put("uc/album/delete", r -> {
            Store.Account me = r.me();
            me.album.removeIf(p -> String.valueOf(p.get("md5")).equals(r.p("md5"))
                    || String.valueOf(p.get("index")).equals(r.p("index")));
            // the album stays numbered 1, 2, ... in order, as the app's slots read it (slot i holds index i + 1)
            me.album.sort((a, b) -> Long.compare(Json.num(a, "index", 0), Json.num(b, "index", 0)));
            for (int i = 0; i < me.album.size(); i++) {
                me.album.get(i).put("index", i + 1);
            }
            return null;
        });
        m.put("uc/album/list", r -> {
            // keyed by each photo's index ("1": {url, md5, index}), as UserApi.getPhotoList reads it
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map<String, Object> p : r.me().album) {
                out.put(String.valueOf(p.get("index")), p);
            }
            return out;
        });
    }

    private Object addPhoto(ReplacementServer.Req r, int index) {
        Store.Account me = r.me();
        Store.FileEntry f = store(me.pid, r.body, "image/jpeg");
        if (index < 0) {
            index = me.album.size() + 1;
        }
        final int idx = index;
        me.album.removeIf(p -> Json.num(p, "index", -1) == idx);
        Map<String, Object> p = Json.map("url", r.base() + "/pfm/file/" + f.fid, "md5", f.md5, "index", idx);
        me.album.add(p);
        return p;
    }

    private Store.FileEntry store(long owner, byte[] data, String type) {
        Store.FileEntry f = new Store.FileEntry();
        f.fid = "f" + (st.fileCounter++) + "-" + Long.toHexString(Store.RANDOM.nextLong() & 0xFFFFFFFFL);
        f.owner = owner;
        f.data = data;
        f.type = type;
        f.md5 = data == null ? "" : Store.md5Hex(data);
        st.files.put(f.fid, f);
        return f;
    }

    private static Map<String, Object> download(ReplacementServer.Req r, Store.FileEntry f) {
        return Json.map("url", r.base() + "/pfm/file/" + f.fid, "size", f.data == null ? 0 : f.data.length,
                "fid", f.fid, "md5", f.md5);
    }
}
