// Replacement server standing in for the app's backend: push TCP channel (login, acks, relay, offline queue).
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/** Accepts push connections; one reader and one writer thread per connection. */
public final class PushServer {
    /** A frame kept until the client acks its seq (or its lifetime ends). */
    static final class Queued {
        int seq;
        byte[] payload;
        byte[] extra;
        long expires;
    }

    /** Per user: server seq counter and unacked frames; survives reconnects (offline queue). */
    static final class Mailbox {
        int nextSeq = 1;
        final ArrayDeque<Queued> unacked = new ArrayDeque<>();
        Conn conn;
    }

    private final ReplacementServer server;
    private final InetAddress bind;
    private final int wantedPort;
    private ServerSocket socket;
    private volatile boolean running;
    final Map<Long, Mailbox> mailboxes = new HashMap<>();
    final PushRouter router;
    /** The push address as the client dials it, when that differs from the bound one (emulator). */
    public volatile InetSocketAddress seenAs;

    PushServer(ReplacementServer server, InetAddress bind, int port) {
        this.server = server;
        this.bind = bind;
        this.wantedPort = port;
        this.router = new PushRouter(server, this);
    }

    void start() throws IOException {
        PushCodec.loadDefault();
        String seen = System.getProperty("server.pushSeenAs");
        if (seen != null && seen.contains(":")) {
            int c = seen.lastIndexOf(':');
            seenAs = new InetSocketAddress(seen.substring(0, c), Integer.parseInt(seen.substring(c + 1)));
        }
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(bind, wantedPort), 64);
        running = true;
        Thread t = new Thread(this::acceptLoop, "push-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (server.store) {
            for (Mailbox m : mailboxes.values()) {
                if (m.conn != null) {
                    m.conn.close();
                }
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                Conn c = new Conn(s);
                Thread t = new Thread(c::readLoop, "push-read-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    Mailbox mailbox(long pid) {
        return mailboxes.computeIfAbsent(pid, k -> new Mailbox());
    }

    boolean online(long pid) {
        Mailbox m = mailboxes.get(pid);
        return m != null && m.conn != null && m.conn.registered;
    }

    /**
     * Sends one JSON packet to a user; caller holds the store lock. Sequenced packets wait in the
     * mailbox until acked (offline queue, lifetime "l" seconds); unsequenced ones go only if online.
     */
    void send(long pid, Map<String, Object> packet, byte[] extra, boolean sequenced) {
        byte[] payload = Json.write(packet).getBytes(StandardCharsets.UTF_8);
        Mailbox m = mailbox(pid);
        if (!sequenced) {
            if (m.conn != null && m.conn.registered) {
                m.conn.enqueue(PushCodec.build(-1, -1, payload, extra));
            }
            return;
        }
        Queued q = new Queued();
        q.seq = m.nextSeq;
        m.nextSeq = m.nextSeq >= 0xFFFF ? 1 : m.nextSeq + 1;
        q.payload = payload;
        q.extra = extra;
        q.expires = System.currentTimeMillis() + 1000L * Json.num(packet, "l", 32);
        m.unacked.addLast(q);
        if (m.conn != null && m.conn.registered) {
            m.conn.enqueue(PushCodec.build(q.seq, -1, payload, extra));
        }
    }

    /** One client connection. */
    final class Conn {
        final Socket sock;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        volatile boolean closed;
        boolean registered;
        long pid = -1;
        private boolean firstWritten;
        private PushCodec.Xor wx;

        Conn(Socket s) {
            this.sock = s;
        }

        InetSocketAddress serverAddr() {
            InetSocketAddress sa = seenAs;
            return sa != null ? sa : new InetSocketAddress(sock.getLocalAddress(), sock.getLocalPort());
        }

        void enqueue(byte[] frame) {
            if (!closed) {
                out.add(frame);
            }
        }

        void close() {
            closed = true;
            out.add(new byte[0]);
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }

        void readLoop() {
            Thread w = new Thread(this::writeLoop, "push-write-" + sock.getPort());
            w.setDaemon(true);
            w.start();
            try {
                sock.setKeepAlive(true);
                sock.setSoTimeout(1_200_000);
                InputStream in = new BufferedInputStream(sock.getInputStream(), 8192);
                if (!PushCodec.ready()) {
                    throw new IOException("no push dictionary loaded (see server-usage.md)");
                }
                byte[] head = new byte[2];
                int got = 0;
                while (got < 2) {
                    int n = in.read(head, got, 2 - got);
                    if (n < 0) {
                        throw new IOException("closed");
                    }
                    got += n;
                }
                if (head[0] == 'P' && head[1] == 'O') {
                    skipFakeHttp(in);
                    head[0] = (byte) in.read();
                    head[1] = (byte) in.read();
                }
                InetSocketAddress sa = serverAddr();
                int len = (PushCodec.u16(head, 0) ^ PushCodec.delta(sa.getAddress(), sa.getPort(), true)) & 0x7FFF;
                PushCodec.Xor rx = new PushCodec.Xor(PushCodec.c2sKey);
                rx.pos = PushCodec.startIndex(len, sa.getAddress(), sa.getPort(), true);
                handle(PushCodec.parse(len, PushCodec.readBody(in, len, rx)));
                while (!closed) {
                    byte[] lb = new byte[2];
                    if (in.read(lb, 0, 1) < 0 || in.read(lb, 1, 1) < 0) {
                        break;
                    }
                    rx.apply(lb, 0, 2);
                    int l = PushCodec.u16(lb, 0);
                    byte[] rest = PushCodec.readBody(in, (l == 3 || l == 0) ? 3 : l, rx);
                    handle(PushCodec.parse(l, rest));
                }
            } catch (Exception e) {
                if (server.verbose && !closed) {
                    System.out.println("push connection ended: " + e);
                }
            } finally {
                synchronized (server.store) {
                    Mailbox m = mailboxes.get(pid);
                    if (m != null && m.conn == this) {
                        m.conn = null;
                    }
                }
                close();
            }
        }

        private void skipFakeHttp(InputStream in) throws IOException {
            int match = 0;
            byte[] end = {'\r', '\n', '\r', '\n'};
            while (match < 4) {
                int c = in.read();
                if (c < 0) {
                    throw new IOException("closed");
                }
                match = c == end[match] ? match + 1 : (c == '\r' ? 1 : 0);
            }
            byte[] reply = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            OutputStream o = sock.getOutputStream();
            o.write(reply);
            o.flush();
        }

        private void writeLoop() {
            try {
                OutputStream o = new BufferedOutputStream(sock.getOutputStream(), 8192);
                while (!closed) {
                    byte[] f = out.take();
                    if (f.length == 0) {
                        break;
                    }
                    if (!firstWritten) {
                        InetSocketAddress sa = serverAddr();
                        int len = f.length;
                        int w = (len ^ PushCodec.delta(sa.getAddress(), sa.getPort(), false)) | 0x8000;
                        o.write((w >> 8) & 0xFF);
                        o.write(w & 0xFF);
                        wx = new PushCodec.Xor(PushCodec.s2cKey);
                        wx.pos = PushCodec.startIndex(len, sa.getAddress(), sa.getPort(), false);
                        byte[] rest = java.util.Arrays.copyOfRange(f, 2, f.length);
                        wx.apply(rest, 0, rest.length);
                        o.write(rest);
                        firstWritten = true;
                    } else {
                        byte[] b = f.clone();
                        wx.apply(b, 0, b.length);
                        o.write(b);
                    }
                    if (out.isEmpty()) {
                        o.flush();
                    }
                }
            } catch (Exception e) {
                close();
            }
        }

        private void handle(PushCodec.Frame f) throws IOException {
            if (f.pulse) {
                if (registered) {
                    enqueue(PushCodec.pulse(f.pulseValue));
                }
                return;
            }
            synchronized (server.store) {
                if (f.ack >= 0 && registered) {
                    acked(f.ack);
                }
                boolean hasPayload = f.payload != null && f.payload.length > 0;
                if (hasPayload) {
                    for (String line : new String(f.payload, StandardCharsets.UTF_8).split("\n")) {
                        Map<String, Object> pkt = Json.obj(line.trim());
                        if (pkt == null) {
                            continue;
                        }
                        if (!registered) {
                            if (!"PushReg".equals(pkt.get("c"))) {
                                throw new IOException("first packet is not PushReg");
                            }
                            login(pkt, f.extra);
                        } else {
                            router.route(this, pkt, f.extra);
                        }
                    }
                }
                if (!registered) {
                    return;
                }
                if (f.hasSeq()) {
                    enqueue(PushCodec.build(-1, f.seq, null, null));
                } else if (!hasPayload) {
                    enqueue(PushCodec.pulse(0));
                }
            }
        }

        private void acked(int ack) {
            Mailbox m = mailboxes.get(pid);
            if (m == null) {
                return;
            }
            while (!m.unacked.isEmpty() && ((ack - m.unacked.peekFirst().seq) & 0xFFFF) < 0x8000) {
                m.unacked.pollFirst();
            }
        }

        private void login(Map<String, Object> pkt, byte[] extra) {
            Map<String, Object> m = Json.getObj(pkt, "m");
            String from = Json.str(pkt, "f", "");
            long rid = Json.num(m, "rid", -1);
            long who = Store.pid(from.startsWith("+") ? from : "+" + from);
            Store.Account a = server.store.account(who);
            String[] verdict = PushAuth.check(a, from, rid, m, extra);
            String state = verdict[0];
            Map<String, Object> res = Json.map("rid", rid, "state", state, "reason", "");
            if (verdict[1] != null) {
                res.put("hash", verdict[1]);
            }
            byte[] payload = Json.write(Json.map("c", "PushRegRes", "t", from, "m", res)).getBytes(StandardCharsets.UTF_8);
            enqueue(PushCodec.build(-1, -1, payload, null));
            if (!"OK".equals(state) && !"PLAIN".equals(state)) {
                return;
            }
            pid = who;
            registered = true;
            Mailbox box = mailbox(pid);
            if (box.conn != null && box.conn != this) {
                box.conn.close();
            }
            box.conn = this;
            long now = System.currentTimeMillis();
            for (Iterator<Queued> it = box.unacked.iterator(); it.hasNext(); ) {
                Queued q = it.next();
                if (q.expires < now) {
                    it.remove();
                } else {
                    enqueue(PushCodec.build(q.seq, -1, q.payload, q.extra));
                }
            }
        }
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        for (Object o : items) {
            l.add(o);
        }
        return l;
    }
}
