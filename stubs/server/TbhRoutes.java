// Replacement server standing in for the app's backend: the "to be honest" topic game (tbh/*), the
// subscription (official account) settings, the discovery entry rules and the main banners (rule
// main_banner_new) an operator publishes.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TbhRoutes {
    /** The topic bank: id, title, emoji. */
    static final List<String[]> TOPICS = Arrays.asList(
            new String[] {"t1", "Who has the best smile?", "\ud83d\ude00"},
            new String[] {"t2", "Who would you call at 3 am?", "\ud83d\udcde"},
            new String[] {"t3", "Who tells the best stories?", "\ud83d\udcd6"});
    static final int OPTIONS = 4;
    /** The game's official account (the app's AccountUtils.TBH_NUMBER). */
    static final long TBH_PID = 80900000000L;
    /** Discovery entries switched on (DiscoveryAdapter, HomeAdapter): rule name to body; each body is fetched from its url. */
    static final Map<String, String> RULES = new LinkedHashMap<>();

    static {
        RULES.put("yc_tbh", "{\"rules\":\"\",\"entranceUrl\":\"evbenex://ui/TBHRoot\"}");
        RULES.put("yc_group_discovery", "{\"rules\":\"\",\"entranceUrl\":\"/web/groups\"}");
        RULES.put("yc_friendguess", "{\"rules\":\"\",\"entranceUrl\":\"/web/friendguess\"}");
    }

    private final Store st;
    /** pid of the chosen user -> answers naming him, newest last. */
    private final Map<Long, List<Map<String, Object>>> answers = new HashMap<>();
    /** pid -> subscription id -> its config (noDisturb ...). */
    private final Map<Long, Map<String, Map<String, Object>>> subsConfig = new HashMap<>();
    private final List<String> contributed = new ArrayList<>();
    /** The main banners published (debug/banner), served as the rule main_banner_new: a JSON array. */
    private final List<Object> banners = new ArrayList<>();
    private long answerCounter = 1;

    TbhRoutes(ReplacementServer s) {
        this.st = s.store;
        for (Map.Entry<String, String> e : RULES.entrySet()) {
            final String name = e.getKey();
            // the entry names where the app fetches the rule body (this server, on its HTTP port once started) and its md5
            Object url = new Object() {
                @Override
                public String toString() {
                    return "http://127.0.0.1:" + s.httpPort() + "/conf/rule/" + name;
                }
            };
            Object md5 = new Object() {
                @Override
                public String toString() {
                    return Store.md5Hex(body(s, name).getBytes(StandardCharsets.UTF_8));
                }
            };
            st.rules.put(name, Json.map("name", name, "mtime", 1L, "url", url, "md5", md5));
        }
        st.rules.put("main_banner_new", Json.map("name", "main_banner_new", "mtime", 1L, "url", new Object() {
            @Override
            public String toString() {
                return "http://127.0.0.1:" + s.httpPort() + "/conf/rule/main_banner_new";
            }
        }, "md5", new Object() {
            @Override
            public String toString() {
                return Store.md5Hex(banners().getBytes(StandardCharsets.UTF_8));
            }
        }));
    }

    private String banners() {
        synchronized (banners) {
            return Json.write(banners);
        }
    }

    /** A rule body; relative entrance pages are pages of this server. */
    static String body(ReplacementServer s, String name) {
        return RULES.get(name).replace("\"/web/", "\"http://127.0.0.1:" + s.httpPort() + "/web/");
    }

    void register(Map<String, ReplacementServer.Route> m) {
        for (final String name : RULES.keySet()) {
            m.put("conf/rule/" + name, r -> new ReplacementServer.Raw(200,
                    body(r.server, name).getBytes(StandardCharsets.UTF_8), "application/json"));
        }
        m.put("conf/rule/main_banner_new", r -> new ReplacementServer.Raw(200,
                banners().getBytes(StandardCharsets.UTF_8), "application/json"));
        // an operator publishes a main banner: id, start and end ("yyyy/MM/dd-HH:mm:ss"), action, banner, notify, rules
        m.put("debug/banner", r -> {
            synchronized (banners) {
                banners.add(r.json);
            }
            return null;
        });
        // activating the game makes its official account (+80900000000) one the user follows: the settings reply
        // (uc/conf/settings, built from the account's settings) lists it under "subscription", which the app follows
        m.put("tbh/user/activation", r -> {
            Store.Account me = r.me();
            synchronized (st) {
                if (st.account(TBH_PID) == null) {
                    Store.Account tbh = new Store.Account();
                    tbh.pid = TBH_PID;
                    tbh.pub.put("name", "TBH");
                    st.accounts.put(TBH_PID, tbh);
                }
            }
            Map<String, Object> settings = Json.obj(me.settings);
            settings.put("subscription", new ArrayList<>(List.of(Store.hid(TBH_PID))));
            me.settings = Json.write(settings);
            return null;
        });
        // the topics to answer, each offering friends of the caller as options
        m.put("tbh/topic/topics", r -> {
            Store.Account me = r.me();
            if (me.friends.isEmpty()) {
                return "no_topic";
            }
            List<Object> out = new ArrayList<>();
            for (String[] t : TOPICS) {
                out.add(Json.map("topicId", t[0], "title", t[1], "emoji", t[2], "options", options(me, new ArrayList<>())));
            }
            return out;
        });
        // more friends to choose from, leaving out those already offered
        m.put("tbh/topic/options", r -> {
            Store.Account me = r.me();
            List<String> offered = Arrays.asList(r.p("hids", "").split(","));
            List<Object> out = new ArrayList<>();
            for (Object o : options(me, offered)) {
                out.add(((Map<?, ?>) o).get("hid"));
            }
            return out;
        });
        // an answer: the chosen friend is told (answers), a skipped topic names nobody
        m.put("tbh/topic/submit", r -> {
            Store.Account me = r.me();
            Map<String, Object> topic = r.json == null ? new HashMap<>() : r.json;
            String chosen = Json.str(topic, "optionHid", "");
            Object opts = topic.get("options");
            if (opts instanceof List) {
                for (Object o : (List<?>) opts) {
                    if (o instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) o).get("isSelect"))) {
                        chosen = String.valueOf(((Map<?, ?>) o).get("hid"));
                    }
                }
            }
            long to = Store.pid(chosen);
            if (Boolean.TRUE.equals(topic.get("isSkip")) || to <= 0) {
                return null;
            }
            if (!me.friends.contains(to)) {
                throw new ReplacementServer.Fail(809, null);
            }
            Map<String, Object> answer = new LinkedHashMap<>(topic);
            answer.put("answerId", String.valueOf(answerCounter++));
            answer.put("evaluatorHid", Store.hid(me.pid));
            answer.put("optionHid", Store.hid(to));
            answer.put("ctime", System.currentTimeMillis());
            answers.computeIfAbsent(to, k -> new ArrayList<>()).add(answer);
            return null;
        });
        // answers naming the caller, newest first, a page of ps after lastAnswerId
        m.put("tbh/topic/answers", r -> {
            List<Map<String, Object>> mine = answers.getOrDefault(r.me().pid, new ArrayList<>());
            int ps = Math.max(1, r.i("ps", 20));
            String last = r.p("lastAnswerId", "");
            List<Object> page = new ArrayList<>();
            boolean started = last.isEmpty();
            for (int k = mine.size() - 1; k >= 0 && page.size() < ps; k--) {
                if (started) {
                    page.add(mine.get(k));
                }
                started = started || last.equals(mine.get(k).get("answerId"));
            }
            return Json.map("total", mine.size(), "ps", ps, "answerResults", page);
        });
        m.put("tbh/report/contributor", r -> {
            r.me();
            contributed.add(r.p("title", ""));
            return null;
        });
        // settings of an official account: noDisturb ("1" on)
        m.put("uc/subs/config", r -> {
            Store.Account me = r.me();
            Map<String, Object> conf = subsConfig.computeIfAbsent(me.pid, k -> new HashMap<>())
                    .computeIfAbsent(r.p("subId", ""), k -> new LinkedHashMap<>(Map.of("noDisturb", "0")));
            if ("POST".equals(r.method)) {
                for (Map.Entry<String, String> e : r.form.entrySet()) {
                    conf.put(e.getKey(), e.getValue());
                }
                return "ok";
            }
            return conf;
        });
    }

    /** Up to OPTIONS friends of me not in offered, as topic options. */
    private List<Object> options(Store.Account me, List<String> offered) {
        List<Object> out = new ArrayList<>();
        for (long f : me.friends) {
            String hid = Store.hid(f);
            if (out.size() < OPTIONS && !offered.contains(hid)) {
                Store.Account a = st.account(f);
                out.add(Json.map("hid", hid, "type", "evbenex", "name", a == null ? "" : Json.str(a.pub, "name", "")));
            }
        }
        return out;
    }
}
