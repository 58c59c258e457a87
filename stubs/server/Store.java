// Replacement server standing in for the app's backend: in-memory state and id/hash helpers.
package server;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** All state; callers synchronize on the Store instance. */
public final class Store {
    static final SecureRandom RANDOM = new SecureRandom();
    /** Group numbers are +802 followed by a counter. */
    static final long GROUP_BASE = 8020000000000L;

    public static final class Account {
        long pid;
        String rid;
        String password = "NULL";
        byte[] serverKey;
        long vuid;
        final Map<String, Object> pub = new LinkedHashMap<>();
        final Map<String, Object> priv = new LinkedHashMap<>();
        long mtime;
        byte[] portrait;
        String portraitMd5 = "";
        long portraitMtime;
        String ability = "";
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> blacklist = new LinkedHashSet<>();
        final Map<Long, String> noteNames = new HashMap<>();
        /** The numbers (as pids) of the user's phone book, as uploaded by uc/contact/update. */
        final Set<Long> phoneBook = new LinkedHashSet<>();
        /** pid of requester -> request (message, by, time). */
        final Map<Long, Map<String, Object>> requestsIn = new LinkedHashMap<>();
        int contactVer = 1;
        String settings = "{}";
        final List<Map<String, Object>> album = new ArrayList<>();
        Wallet wallet;
        long createTime = System.currentTimeMillis();
        long lastLogin = createTime;
        String email = "";
        boolean emailVerified;
    }

    public static final class Pending {
        long pid;
        String rid;
        String code;
        String purpose;
        String password;
        int sends;
        long time;
        /** A number change: the account that moves to this pending's number. */
        long from;
        int wrongTries;
    }

    public static final class Group {
        long gid;
        long owner;
        String name = "";
        int limit = 500;
        int voiceCallLimit = 9;
        final Set<Long> members = new LinkedHashSet<>();
        final Set<Long> managers = new LinkedHashSet<>();
        final Map<Long, String> nicknames = new HashMap<>();
        final Set<Long> noDisturb = new LinkedHashSet<>();
        final List<Map<String, Object>> notices = new ArrayList<>();
        int ver = 1;
        byte[] portrait;
        String portraitMd5 = "";
        long mtime = System.currentTimeMillis();
        boolean dismissed;
        /** Join verification: all_request_allowed, need_admin_allowed or only_admin. */
        String method = "all_request_allowed";
        final Set<Long> blocked = new LinkedHashSet<>();
        /** Join requests waiting for a manager: id -> entry (GroupVerificationEntry fields). */
        final Map<String, Map<String, Object>> verifications = new LinkedHashMap<>();
        int bannedSwitch;
        /** Muted member -> end of the mute (ms). */
        final Map<Long, Long> bannedUntil = new LinkedHashMap<>();
    }

    public static final class WaitingRoom {
        String id;
        String code;
        String cc;
        long owner;
        long gid;
        final Set<Long> members = new LinkedHashSet<>();
    }

    public static final class FileEntry {
        String fid;
        long owner;
        String type;
        byte[] data;
        String md5;
        Map<String, Object> tar;
        Set<Long> recipients = new LinkedHashSet<>();
    }

    public static final class Wallet {
        /** The wallet feature switched on for the user (walletSwitch); open: the user activated it. */
        boolean enabled;
        boolean open;
        String password;
        String pendingCode;
        final Map<String, BigDecimal> balances = new TreeMap<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        final Map<String, Boolean> switches = new HashMap<>();
        int wrongTries;
        /** Chain deposits (depositList/depositDetail), newest first. */
        final List<Map<String, Object>> deposits = new ArrayList<>();
        int checkins;
        long lastCheckinDay = -1;
        /** The reward of the last check-in until it is opened (yactivityapi/redpacket/open). */
        Map<String, Object> checkinPacket;
        boolean boxOpened;
        boolean boxHidden;
        /** The wallet's bound email (a forgotten PIN is then reset by mail while mailVerify), and a code mailed to an address until it is checked. */
        String email;
        boolean mailVerify;
        /** What this wallet has tipped (base units). */
        BigDecimal tipped = BigDecimal.ZERO;
        String mailCode;
        String mailTo;
        String mailToken;

        BigDecimal balance(String cur) {
            return balances.getOrDefault(cur, BigDecimal.ZERO);
        }
    }

    public static final class RedPacket {
        String token;
        long from;
        String currency;
        BigDecimal amount;
        BigDecimal left;
        int count;
        String message;
        String type;
        String to;
        long ctime;
        long finishTime;
        final List<Map<String, Object>> slices = new ArrayList<>();
    }

    /** A guaranteed transfer (kind YEECONTRACT) or an OTC deal (kind OTCCONTRACT); the server holds its coins. */
    public static final class Deal {
        String token;
        String kind;
        long from;
        long to;
        String symbol;
        /** In base units, as the wallet's balances. */
        java.math.BigInteger amount;
        String message = "";
        String type;
        String state;
        String beforeAppealState = "";
        long ctime;
        long mtime;
        long acceptTime;
        long fulfillTime;
        long ackTime;
        long winner;
        /** The party fined on losing the deal's arbitration, its fine (base units), its token and state (INIT owed, PAID). */
        long fined;
        java.math.BigInteger fine = java.math.BigInteger.ZERO;
        String ftoken = "";
        String fstate = "";
        long fmtime;
        Arbitration appeal;
        String offerToken = "";
        String price = "";
        String currency = "";
        String currencyAmount = "";
    }

    /** An appeal on a deal: a case that an arbitrator grabs and decides. */
    public static final class Arbitration {
        String token;
        Deal deal;
        long accuser;
        long appellee;
        long arbitrator;
        String reason = "";
        String notes = "";
        String state = "INIT";
        String lastAction = "";
        long ctime;
        long mtime;
        final Set<Long> reported = new LinkedHashSet<>();
    }

    /** An OTC offer a maker publishes: type BUY or SELL coins for a currency at a price. */
    public static final class Offer {
        String token;
        long maker;
        String type;
        String symbol;
        String currency;
        String price;
        String premium = "0";
        String tip = "";
        java.math.BigInteger amount;
        java.math.BigInteger remain;
        String minCurrencyAmount;
        String maxCurrencyAmount;
        String status = "ONLINE";
        long ctime;
        long mtime;
    }

    final Map<String, Deal> deals = new LinkedHashMap<>();
    final Map<String, Arbitration> arbitrations = new LinkedHashMap<>();
    final Map<String, Offer> offers = new LinkedHashMap<>();
    /** pid -> payment methods (id, paymentType, name, account, qrcode, bankName, address, valid). */
    final Map<Long, List<Map<String, Object>>> payments = new HashMap<>();
    /** pids whose OTC maker switch is off. */
    final Set<Long> otcPaused = new LinkedHashSet<>();
    long paymentCounter = 1;
    final Map<Long, Account> accounts = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    final Map<Long, Group> groups = new HashMap<>();
    /** Group calls going on: group pid -> the members in the call, in order of joining. */
    final Map<Long, Set<Long>> groupCalls = new HashMap<>();
    final Map<String, FileEntry> files = new HashMap<>();
    final Map<String, RedPacket> redPackets = new HashMap<>();
    /** Merchant orders (wallet/order): orderid -> order (payToHid, amount, symbol, state, subject, body). */
    final Map<String, Map<String, Object>> orders = new HashMap<>();
    /** Every SMS code the server produced: "+pid" -> last code (read by tests and SimulationMode). */
    final Map<String, String> smsOutbox = new LinkedHashMap<>();
    /** Config rules served to every user in the confList of uc/conf/<hid>/settings: name to entry object. */
    final Map<String, Map<String, Object>> rules = new LinkedHashMap<>();
    /** Sticker store packages by packageId (each with its "stickers" list), in the order added. */
    final Map<String, Map<String, Object>> stickerPackages = new LinkedHashMap<>();
    /** Each package's file as the app downloads it (a zip: "<packageId>.json" and the sticker images), by packageId. */
    final Map<String, byte[]> stickerFiles = new HashMap<>();
    /** Packages each user added to his panel: pid -> packageId -> add time. */
    final Map<Long, Map<String, Long>> myStickerPackages = new HashMap<>();
    /** Reports users filed (uc/objection/report): each with the reporter and the parameters sent. */
    final List<Map<String, Object>> reports = new ArrayList<>();
    /** Every mail the server sent: address -> the link it holds (verification or password reset). */
    final Map<String, String> mailOutbox = new LinkedHashMap<>();
    /** Sign-in tokens bound to accounts (uc/oauth/<hid>/bind): token -> pid. */
    final Map<String, Long> oauth = new HashMap<>();
    /** The app release the server offers (the body of the "ycup" rule): version code, name, web address. */
    int releaseCode = 1;
    String releaseName = "1.0";
    String releaseUrl = "";
    /** Official accounts each user follows. */
    final Map<Long, Set<Long>> subscriptions = new HashMap<>();
    /** Group invite links: id -> {gid, inviter, type, expire}; links are <base>/Invite/l/<id>. */
    final Map<String, Map<String, Object>> invites = new HashMap<>();
    /** Instant-group waiting rooms: room id -> room. */
    final Map<String, WaitingRoom> waitingRooms = new LinkedHashMap<>();
    /** Chat-room settings each member posted: room -> member -> config body. */
    final Map<Long, Map<Long, String>> roomConfigs = new HashMap<>();
    /** Chat-hall (meeting) rooms: room id -> members who joined. */
    final Map<String, Set<Long>> hallRooms = new HashMap<>();
    long groupCounter = 1;
    long fileCounter = 1;
    /** Log uploads (index.php: alive statistics, crash and debug logs) and event reports, oldest first. */
    final List<Map<String, Object>> logs = new ArrayList<>();

    Account account(long pid) {
        return accounts.get(pid);
    }

    Pending newCode(long pid, String rid, String purpose) {
        String key = purpose + ":" + pid;
        Pending p = pending.get(key);
        if (p == null || (rid != null && !rid.equals(p.rid))) {
            p = new Pending();
            p.pid = pid;
            p.purpose = purpose;
            p.code = String.format("%06d", RANDOM.nextInt(1000000));
            pending.put(key, p);
        }
        p.rid = rid;
        p.sends++;
        p.time = System.currentTimeMillis();
        smsOutbox.put("+" + pid, p.code);
        return p;
    }

    Pending takeCode(long pid, String purpose, String code) {
        Pending p = pending.get(purpose + ":" + pid);
        if (p != null && p.code.equals(code)) {
            pending.remove(purpose + ":" + pid);
            return p;
        }
        return null;
    }

    Group newGroup(long owner) {
        Group g = new Group();
        g.gid = GROUP_BASE + groupCounter++;
        g.owner = owner;
        g.members.add(owner);
        groups.put(g.gid, g);
        return g;
    }

    // ---- ids and hashes ----

    public static String hid(long pid) {
        return Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(8).putLong(pid).array());
    }

    /** Accepts a hid (url-safe or plain Base64), "+digits" or plain digits; -1 when none. */
    public static long pid(String id) {
        if (id == null || id.isEmpty()) {
            return -1;
        }
        id = id.trim();
        if (id.startsWith("+")) {
            try {
                return Long.parseLong(id.substring(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        for (Base64.Decoder d : new Base64.Decoder[] {Base64.getUrlDecoder(), Base64.getDecoder()}) {
            try {
                byte[] b = d.decode(id);
                if (b.length == 8) {
                    return ByteBuffer.wrap(b).getLong();
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return -1;
    }

    public static boolean isGroup(long pid) {
        return String.valueOf(pid).startsWith("802") || String.valueOf(pid).startsWith("803");
    }

    public static byte[] sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    public static byte[] sha1(String s) {
        return digest("SHA-1", s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] digest(String alg, byte[] data) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5Hex(byte[] data) {
        return hex(digest("MD5", data));
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return s.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
        }
        return b;
    }

    public static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** ikey = hex(serverKey XOR SHA1(secret)), as AccountApi.parseIkey undoes it. */
    public static String ikey(byte[] serverKey, String secret) {
        byte[] mask = sha1(secret);
        byte[] out = new byte[serverKey.length];
        for (int k = 0; k < out.length; k++) {
            out[k] = (byte) (serverKey[k] ^ mask[k]);
        }
        return hex(out);
    }
}
