/*
 * Part of the stand-in server (see StubServer): the commands behind the floating menu's native
 * pages, standing in for appsvc.php, sdksvc.php and the card and guide services: activities (list,
 * forecast, detail), gift cards (list, info, receive, book, the user's card box), guides (list,
 * detail), the message list (also asked over https), feedback threads (list, send, record, reply)
 * and the "mine" page's module list. Data from stubs/data/pages.json; handed-out codes, bookings
 * and feedback threads are kept per uid.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageRoutes {
    static final String CARD = "/appsvc/sdksvc/sdk1/card/";
    /** uid -> card id -> the code handed out */
    static final Map<String, Map<String, String>> CODES = new HashMap<>();
    static final Map<String, Set<String>> BOOKED = new HashMap<>();
    static final Map<String, Integer> LEFT = new HashMap<>();
    /** uid -> feedback threads, newest first: {id, content, addtime, records: [{content, addtime, admin, read}]} */
    static final Map<String, List<JSONObject>> THREADS = new HashMap<>();
    static int serial = 600;

    static void register() throws Exception {
        StubServer.on("cmd=eventcomming", req -> {
            for (JSONObject e : list("events")) {
                if (e.getString("validfrom").compareTo(now()) > 0) {
                    return StubServer.Reply.json(event(e).put("largepicfullpath", MenuRoutes.FILES + "event.png"));
                }
            }
            return StubServer.Reply.json(new JSONObject());
        });
        StubServer.on("cmd=eventlist", req -> {
            JSONArray events = new JSONArray();
            for (JSONObject e : list("events")) {
                if (e.getString("validfrom").compareTo(now()) <= 0) {
                    events.put(event(e));
                }
            }
            return StubServer.Reply.json(events);
        });
        StubServer.on("cmd=eventdetail", req -> {
            JSONArray imgs = new JSONArray();
            JSONObject e = find("events", req.get("eventid"));
            for (int i = 0; e != null && i < e.getJSONArray("imgs").length(); i++) {
                JSONObject img = e.getJSONArray("imgs").getJSONObject(i);
                imgs.put(new JSONObject().put("event_id", e.getString("id")).put("imgdesc", img.getString("imgdesc"))
                        .put("file_path", img.has("img") ? MenuRoutes.FILES + img.getString("img") : ""));
            }
            return StubServer.Reply.json(new JSONObject().put("eventimgs", imgs));
        });

        StubServer.on(CARD + "list", req -> {
            JSONArray cards = new JSONArray();
            for (JSONObject c : list("cards")) {
                cards.put(card(c, req.get("uid")).put("card_left", left(c)).put("detail", c.getString("detail")));
            }
            return StubServer.Reply.json(cards);
        });
        StubServer.on(CARD + "info", req -> {
            JSONObject c = find("cards", req.get("cardid"));
            return StubServer.Reply.json(c == null ? new JSONObject() : card(c, req.get("uid"))
                    .put("award_detail", c.getString("detail")).put("left_percent", String.valueOf((float) left(c) / c.getInt("total"))));
        });
        // a code once per user and card, while any are left
        StubServer.on(CARD + "receive", req -> {
            String uid = req.get("uid");
            JSONObject c = find("cards", req.get("cardid"));
            JSONObject refused = refusal(uid, c);
            if (refused != null) {
                return StubServer.Reply.json(refused);
            }
            Map<String, String> mine = codes(uid);
            if (mine.containsKey(c.getString("id"))) {
                return StubServer.Reply.json(fail("您已经领取过这个礼包"));
            }
            if (left(c) == 0) {
                return StubServer.Reply.json(fail("礼包已经领完了"));
            }
            String code = c.getString("id") + String.format("%06d", ++serial);
            mine.put(c.getString("id"), code);
            LEFT.put(c.getString("id"), left(c) - 1);
            return StubServer.Reply.json(new JSONObject().put("result", "succ").put("data", new JSONObject().put("active_code", code)));
        });
        StubServer.on(CARD + "book", req -> {
            JSONObject c = find("cards", req.get("cardid"));
            JSONObject refused = refusal(req.get("uid"), c);
            if (refused != null) {
                return StubServer.Reply.json(refused);
            }
            return StubServer.Reply.json(booked(req.get("uid")).add(c.getString("id"))
                    ? new JSONObject().put("result", "succ") : fail("您已经预约过这个礼包"));
        });
        // the card box: received cards with their codes, or booked ones
        StubServer.on(CARD + "mine", req -> {
            JSONArray cards = new JSONArray();
            for (JSONObject c : list("cards")) {
                String code = codes(req.get("uid")).get(c.getString("id"));
                if ("receive".equals(req.get("type")) ? code != null : booked(req.get("uid")).contains(c.getString("id"))) {
                    cards.put(card(c, req.get("uid")).put("active_code", code == null ? "" : code).put("card_left", left(c)));
                }
            }
            return StubServer.Reply.json(cards);
        });

        StubServer.on("/api/guidelist", req -> {
            JSONArray guides = new JSONArray();
            for (JSONObject g : list("guides")) {
                if (g.getString("package").equals(req.get("package_name"))) {
                    guides.put(new JSONObject().put("id", g.getString("id")).put("title", g.getString("title"))
                            .put("summary", g.getString("summary")));
                }
            }
            return StubServer.Reply.json(guides);
        });
        StubServer.on("/api/guidedetail", req -> {
            JSONObject g = find("guides", req.get("id"));
            if (g == null) {
                return StubServer.Reply.json(new JSONObject());
            }
            JSONArray content = new JSONArray(g.getJSONArray("content").toString());
            for (int i = 0; i < content.length(); i++) {
                JSONObject part = content.getJSONObject(i);
                if (part.has("img")) {
                    part.put("img", MenuRoutes.FILES + part.getString("img"));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("title", g.getString("title")).put("content", content));
        });

        StubServer.on("sdk_cmd=mymodulelist", req -> {
            JSONArray modules = new JSONArray();
            for (JSONObject m : list("minemodules")) {
                for (String k : new String[] {"createtime", "modifytime", "createuser", "modifyuser"}) {
                    m.put(k, "");
                }
                modules.put(m);
            }
            return StubServer.Reply.json(modules);
        });

        // messages and feedback threads, paged: {count, data}
        StubServer.on("sdk_cmd=list", req -> {
            List<JSONObject> all = new ArrayList<>();
            if ("feedback".equals(req.get("sdk_category"))) {
                for (JSONObject t : threads(req.get("uid"))) {
                    all.add(new JSONObject().put("id", t.getString("id")).put("content", t.getString("content"))
                            .put("addtime", t.getString("addtime")).put("unread", unread(t)));
                }
            } else {
                all = MenuRoutes.messages(req.get("uid"));
            }
            return page(all, req.getInt("page", 1), req.getInt("size", 10));
        });
        StubServer.on("sdk_cmd=send", req -> {
            if (req.get("content").trim().isEmpty()) {
                return StubServer.Reply.json(new JSONObject().put("result", false));
            }
            JSONObject thread = new JSONObject().put("id", String.valueOf(++serial)).put("content", req.get("content"))
                    .put("addtime", now()).put("records", new JSONArray().put(record(req.get("content"), ""))
                            .put(record(MenuRoutes.data.getString("feedback_reply"), "客服")));
            threads(req.get("uid")).add(0, thread);
            return StubServer.Reply.json(new JSONObject().put("result", true).put("id", thread.getString("id")));
        });
        // a thread's conversation, oldest first; page 1 holds the newest records. Reading marks replies read.
        StubServer.on("sdk_cmd=record", req -> {
            JSONObject t = thread(req.get("uid"), req.get("fb_id"));
            List<JSONObject> all = new ArrayList<>();
            for (int i = 0; t != null && i < t.getJSONArray("records").length(); i++) {
                all.add(0, t.getJSONArray("records").getJSONObject(i).put("read", true));
            }
            StubServer.Reply r = page(all, req.getInt("page", 1), req.getInt("size", 10));
            JSONObject json = new JSONObject(new String(r.body, "UTF-8"));
            JSONArray data = json.getJSONArray("data");
            JSONArray oldestFirst = new JSONArray();
            for (int i = data.length() - 1; i >= 0; i--) {
                oldestFirst.put(data.get(i));
            }
            return StubServer.Reply.json(json.put("data", oldestFirst));
        });
        StubServer.on("sdk_cmd=reply", req -> {
            JSONObject t = thread(req.get("uid"), req.get("fb_id"));
            boolean ok = t != null && !req.get("content").trim().isEmpty();
            if (ok) {
                t.getJSONArray("records").put(record(req.get("content"), ""));
            }
            return StubServer.Reply.json(new JSONObject().put("result", ok));
        });
    }

    /** unread replies in all the user's threads */
    static int unreadReplies(String uid) throws Exception {
        int n = 0;
        for (JSONObject t : threads(uid)) {
            n += unread(t);
        }
        return n;
    }

    static int unread(JSONObject thread) throws Exception {
        int n = 0;
        JSONArray records = thread.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            n += records.getJSONObject(i).optBoolean("read", true) ? 0 : 1;
        }
        return n;
    }

    static JSONObject record(String content, String admin) throws Exception {
        return new JSONObject().put("content", content).put("addtime", now()).put("admin", admin).put("read", admin.isEmpty());
    }

    static StubServer.Reply page(List<JSONObject> all, int p, int s) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("count", all.size()).put("data", new JSONArray(GameData.page(all, p, s))));
    }

    static JSONObject refusal(String uid, JSONObject card) throws Exception {
        if (uid.isEmpty()) {
            return fail("请先登录").put("code", "-11");
        }
        return card == null ? fail("礼包不存在") : null;
    }

    static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("result", "fail").put("msg", msg);
    }

    static JSONObject card(JSONObject c, String uid) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "name", "appkey", "type", "act_intro", "downloadurl"}) {
            o.put(k, c.optString(k));
        }
        return o.put("photo", MenuRoutes.FILES + "gift.png").put("isbooked", booked(uid).contains(c.getString("id")));
    }

    static JSONObject event(JSONObject e) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "evtname", "validfrom", "validto", "evtdesc"}) {
            o.put(k, e.getString(k));
        }
        return o.put("link", "").put("picfullpath", MenuRoutes.FILES + "event.png");
    }

    static synchronized int left(JSONObject c) throws Exception {
        Integer n = LEFT.get(c.getString("id"));
        return n == null ? c.getInt("total") : n;
    }

    static synchronized Map<String, String> codes(String uid) {
        return CODES.computeIfAbsent(uid, k -> new HashMap<>());
    }

    static synchronized Set<String> booked(String uid) {
        return BOOKED.computeIfAbsent(uid, k -> new HashSet<>());
    }

    static synchronized List<JSONObject> threads(String uid) {
        return THREADS.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    static JSONObject thread(String uid, String id) throws Exception {
        for (JSONObject t : threads(uid)) {
            if (t.getString("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    static List<JSONObject> list(String name) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = MenuRoutes.data.getJSONArray(name);
        for (int i = 0; i < arr.length(); i++) {
            list.add(arr.getJSONObject(i));
        }
        return list;
    }

    static JSONObject find(String name, String id) throws Exception {
        for (JSONObject o : list(name)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
