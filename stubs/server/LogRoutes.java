// Replacement server standing in for the app's backend: the log hosts (alive statistics, crash and
// debug log uploads, reached through HostConfig.statHost), the event reports and the sticker usage reports, kept in Store.logs.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class LogRoutes {
    private final Store st;

    LogRoutes(ReplacementServer s) {
        this.st = s.store;
    }

    void register(Map<String, ReplacementServer.Route> m) {
        // LogUploader: a multipart POST, one part a file and a last part with the files' sha1 sums
        m.put("index.php", r -> {
            Map<String, Object> files = new LinkedHashMap<>();
            String ct = r.contentType;
            int b = ct.indexOf("boundary=");
            if (b >= 0) {
                for (Map.Entry<String, byte[]> part : parts(r.body, ct.substring(b + 9).trim()).entrySet()) {
                    files.put(part.getKey(), text(part.getValue()));
                }
            }
            st.logs.add(Json.map("kind", "upload", "pkg", r.p("pkg", ""), "tk", r.p("tk", ""), "files", files));
            return new ReplacementServer.Raw(200, "ok".getBytes(StandardCharsets.UTF_8), "text/plain");
        });
        ReplacementServer.Route report = r -> {
            st.logs.add(Json.map("kind", r.key, "user", r.hid == null ? "" : r.hid,
                    "body", r.json != null ? r.json : new String(r.body, StandardCharsets.UTF_8)));
            return null;
        };
        // AliveTracker's daily statistics: body=<yesterday's analysis as JSON>
        m.put("log/report/alive", r -> {
            st.logs.add(Json.map("kind", "alive", "user", r.hid == null ? "" : r.hid, "body", Json.obj(r.p("body", "{}"))));
            return null;
        });
        m.put("log/report/report", report);
        m.put("log/report/batchReport", report);
        // StickerManager.uploadReport: the user's sticker usage, kept under the sender's hid
        m.put("uc/sticker/statistics/statisticspkg", report);
        m.put("debug/logs", r -> new ArrayList<>(st.logs));
    }

    /** filename -> content of each multipart part that names a file. */
    static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String file = part.substring(name + 10, part.indexOf('"', name + 10));
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            out.put(file, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    /** A part as text, gunzipped when it is a gzip file. */
    static String text(byte[] data) {
        try {
            if (data.length > 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
                data = new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
            }
        } catch (java.io.IOException e) {
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
