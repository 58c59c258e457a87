// Replacement server standing in for the app's backend: HTTP front, routing, envelope, start/stop.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: java server.ReplacementServer [httpPort] [pushPort] [bindAddress]; 0 picks a free port.
 * In-process: new ReplacementServer(0, 0).start(), then httpPort(), pushPort(), smsCode(..), stop().
 */
public final class ReplacementServer {
    public interface Route {
        Object handle(Req r) throws Exception;
    }

    /** A handler throws this to answer with responseHeader.status != 200. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object response;
        final String msg;

        Fail(int status, Object response) {
            this(status, response, null);
        }

        /** msg: the header's text, which some callers show (uc/group/reply's 804: the group's limit). */
        Fail(int status, Object response, String msg) {
            super("status " + status, null, false, false);
            this.status = status;
            this.response = response;
            this.msg = msg;
        }
    }

    /** A raw (non-envelope) answer: avatars, stickers, file downloads. */
    static final class Raw {
        final int code;
        final byte[] data;
        final String type;

        Raw(int code, byte[] data, String type) {
            this.code = code;
            this.data = data;
            this.type = type;
        }
    }

    final Store store = new Store();
    final PushServer push;
    private final Map<String, Route> routes = new HashMap<>();
    private final InetAddress bind;
    private final int wantedHttpPort;
    private HttpServer http;
    private ExecutorService pool;
    public volatile boolean verbose;

    public ReplacementServer(int httpPort, int pushPort) throws IOException {
        this(httpPort, pushPort, "127.0.0.1");
    }

    public ReplacementServer(int httpPort, int pushPort, String bindAddress) throws IOException {
        this.bind = InetAddress.getByName(bindAddress);
        this.wantedHttpPort = httpPort;
        this.push = new PushServer(this, bind, pushPort);
        new AccountRoutes(this).register(routes);
        new ContactRoutes(this).register(routes);
        new GroupRoutes(this).register(routes);
        new FileRoutes(this).register(routes);
        new WalletRoutes(this).register(routes);
        new InviteRoutes(this).register(routes);
        new ChatRoomRoutes(this).register(routes);
        new WalletExtraRoutes(this).register(routes);
        new ContractRoutes(this).register(routes);
        new OtcRoutes(this).register(routes);
        new TbhRoutes(this).register(routes);
        new RoutingRoutes(this).register(routes);
        new LogRoutes(this).register(routes);
        new ChatRoutes(this).register(routes);
    }

    public ReplacementServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(bind, wantedHttpPort), 64);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        push.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        push.stop();
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int pushPort() {
        return push.port();
    }

    /** The last SMS code produced for this number ("+8613800000000", digits or hid); null if none. */
    public String smsCode(String number) {
        synchronized (store) {
            return store.smsOutbox.get("+" + Store.pid(number.startsWith("+") || number.length() == 12 ? number : "+" + number));
        }
    }

    /** Credits a wallet as a chain deposit would (tests and the debug endpoint). */
    public void deposit(long pid, String currency, String amount) {
        deposit(pid, currency, amount, true);
    }

    /** A chain deposit, confirmed (credited) or still pending (listed, nothing credited). */
    public void deposit(long pid, String currency, String amount, boolean confirmed) {
        synchronized (store) {
            WalletExtraRoutes.deposit(this, pid, currency, new java.math.BigDecimal(amount), confirmed);
        }
    }

    public static void main(String[] args) throws Exception {
        int hp = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int pp = args.length > 1 ? Integer.parseInt(args[1]) : 4443;
        String addr = args.length > 2 ? args[2] : "127.0.0.1";
        ReplacementServer s = new ReplacementServer(hp, pp, addr);
        s.verbose = true;
        s.start();
        System.out.println("HTTP port: " + s.httpPort());
        System.out.println("Push port: " + s.pushPort());
        System.out.println("bound to " + addr);
    }

    // ---- request handling ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(this, ex);
            Route route = routes.get(r.key);
            if (route == null && r.key.startsWith("log/")) {
                route = rq -> null;
            }
            Object out;
            int status = 200;
            String msg = null;
            if (route == null) {
                status = 404;
                out = null;
            } else {
                try {
                    synchronized (store) {
                        r.checkSignature();
                        out = route.handle(r);
                    }
                } catch (Fail f) {
                    status = f.status;
                    out = f.response;
                    msg = f.msg;
                }
            }
            if (verbose) {
                System.out.println(r.method + " " + r.key + " [" + r.hid + "] -> " + status);
            }
            if (out instanceof Raw) {
                Raw raw = (Raw) out;
                if (raw.type != null) {
                    ex.getResponseHeaders().set("Content-Type", raw.type);
                }
                if (raw.data == null || raw.data.length == 0) {
                    ex.sendResponseHeaders(raw.code, -1);
                } else {
                    ex.sendResponseHeaders(raw.code, raw.data.length);
                    ex.getResponseBody().write(raw.data);
                }
                return;
            }
            long now = System.currentTimeMillis();
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("responseHeader", Json.map("status", status,
                    "msg", status == 200 ? "" : msg != null ? msg : "error " + status,
                    "version", 1, "timeStamp", now, "lastModify", now));
            if (out != null) {
                env.put("response", out);
            }
            byte[] body = Json.write(env).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** One HTTP call: route key (path without the hid segment), caller, query and body parameters. */
    public static final class Req {
        final ReplacementServer server;
        final HttpExchange ex;
        final String method;
        final String key;
        String hid;
        long pid = -1;
        final Map<String, String> query;
        final Map<String, String> form = new HashMap<>();
        Map<String, Object> json;
        final byte[] body;
        final String contentType;
        final List<String> rest = new ArrayList<>();

        Req(ReplacementServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.query = parseForm(ex.getRequestURI().getRawQuery());
            StringBuilder k = new StringBuilder();
            for (String seg : ex.getRequestURI().getRawPath().split("/")) {
                if (seg.isEmpty()) {
                    continue;
                }
                String d = URLDecoder.decode(seg, StandardCharsets.UTF_8);
                if (hid == null && d.length() == 12 && d.endsWith("=") && Store.pid(d) >= 0) {
                    hid = d;
                    pid = Store.pid(d);
                    continue;
                }
                if (k.length() > 0 && k.toString().equals("pfm/file")) {
                    rest.add(d);
                    continue;
                }
                k.append(k.length() > 0 ? "/" : "").append(d);
            }
            this.key = k.toString();
            this.body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            this.contentType = ct == null ? "" : ct;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                json = Json.obj(text);
            } else if (body.length > 0 && (contentType.isEmpty() || contentType.contains("form") || contentType.contains("text"))) {
                form.putAll(parseForm(text));
            }
        }

        /** A parameter from the form body, else the query, else the JSON body. */
        String p(String name) {
            String v = form.get(name);
            if (v == null) {
                v = query.get(name);
            }
            if (v == null && json != null && json.containsKey(name)) {
                v = Json.str(json, name, null);
            }
            return v;
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null ? def : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(p(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long userParam(String name) {
            return Store.pid(p(name));
        }

        /** Comma-separated (or JSON array) hids -> pids. */
        List<Long> users(String name) {
            List<Long> out = new ArrayList<>();
            String v = p(name);
            if (v == null) {
                return out;
            }
            v = v.trim();
            if (v.startsWith("[")) {
                Object a = Json.parse(v);
                if (a instanceof List) {
                    for (Object o : (List<?>) a) {
                        long u = Store.pid(String.valueOf(o));
                        if (u > 0) {
                            out.add(u);
                        }
                    }
                }
                return out;
            }
            for (String s : v.split(",")) {
                long u = Store.pid(s.trim());
                if (u > 0) {
                    out.add(u);
                }
            }
            return out;
        }

        /** The logged-in caller; 403 (session expired, the app logs in again) when unknown. */
        Store.Account me() {
            Store.Account a = server.store.account(pid);
            if (a == null) {
                throw new Fail(403, null);
            }
            return a;
        }

        /**
         * n = hex(time XOR key[i % len]), c = hex((time, pid) XOR key[(i + 8) % len]) (net-protocol.md 2):
         * when both are given for a known account, the times must agree and c must name the path's pid.
         */
        void checkSignature() {
            String n = query.get("n");
            String c = query.get("c");
            Store.Account a = server.store.account(pid);
            if (n == null || c == null || a == null || a.serverKey == null) {
                return;
            }
            try {
                byte[] nb = unmask(Store.unhex(n), a.serverKey, 0);
                byte[] cb = unmask(Store.unhex(c), a.serverKey, 8);
                java.nio.ByteBuffer cbuf = java.nio.ByteBuffer.wrap(cb);
                long time = java.nio.ByteBuffer.wrap(nb).getLong();
                if (nb.length == 8 && cb.length == 16 && cbuf.getLong() == time && cbuf.getLong() == pid) {
                    return;
                }
            } catch (RuntimeException ignored) {
            }
            throw new Fail(403, null);
        }

        private static byte[] unmask(byte[] b, byte[] key, int shift) {
            for (int k = 0; k < b.length; k++) {
                b[k] ^= key[(k + shift) % key.length];
            }
            return b;
        }

        /** Host part of the Host header (the address the client dialled). */
        String hostName() {
            String b = base().substring(7);
            return b.startsWith("[") ? b.substring(0, b.indexOf(']') + 1) : b.split(":")[0];
        }

        /** Base URL of this server as the client addressed it. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
            }
            return "http://" + host;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void noop(Map<String, Route> m, String... keys) {
        for (String k : keys) {
            m.put(k, r -> null);
        }
    }
}
