/*
 * Part of the stand-in server (see StubServer): the SDK floating menu's commands, standing in for
 * the SDK service (sdksvc.php): the menu config (sdk_category=module, sdk_cmd=modulelist), the
 * unread counts behind the red dots (sdk_cmd=unread) and the "mark read" update the popup pages
 * send (sdk_cmd=update). Data from stubs/data/pages.json; read marks are kept per uid.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MenuRoutes {
    static final String FILES = GameData.FILES + "/img/";
    static JSONObject data;
    /** ids of the messages each uid has marked read */
    static final Map<String, Set<String>> READ = new HashMap<>();

    static void register() throws Exception {
        try (InputStream in = MenuRoutes.class.getResourceAsStream("/pages.json")) {
            data = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
        }
        // six menu items {id, name, position, picon, picdown, url, type}
        StubServer.on("sdk_cmd=modulelist", req -> {
            JSONArray modules = new JSONArray(data.getJSONArray("modules").toString());
            for (int i = 0; i < modules.length(); i++) {
                modules.getJSONObject(i).put("picon", FILES + "menu_nor.png")
                        .put("picdown", FILES + "menu_sel.png");
            }
            return StubServer.Reply.json(modules);
        });
        StubServer.on("sdk_cmd=unread", req -> {
            int unread = 0;
            for (JSONObject m : messages(req.get("uid"))) {
                unread += m.getString("status").equals("0") ? 1 : 0;
            }
            return StubServer.Reply.json(new JSONObject().put("message", unread)
                    .put("feedback", PageRoutes.unreadReplies(req.get("uid"))));
        });
        // msgid: personal messages (multi 0), multiid: messages sent to all (multi 1)
        StubServer.on("sdk_cmd=update", req -> {
            int marked = 0;
            for (JSONObject m : messages(req.get("uid"))) {
                String ids = "," + req.get(m.getString("multi").equals("1") ? "multiid" : "msgid") + ",";
                if (ids.contains("," + m.getString("id") + ",") && read(req.get("uid")).add(m.getString("id"))) {
                    marked++;
                }
            }
            return StubServer.Reply.json(new JSONObject().put("result", marked > 0).put("count", marked));
        });
    }

    static synchronized Set<String> read(String uid) {
        return READ.computeIfAbsent(uid, k -> new HashSet<>());
    }

    /** the messages, newest first: {id, name, type, multi, entryid, status ("0" unread), msg, createtime} */
    static List<JSONObject> messages(String uid) throws Exception {
        JSONObject conf = data.getJSONObject("messages");
        JSONArray kinds = conf.getJSONArray("kinds");
        List<JSONObject> list = new ArrayList<>();
        for (int i = conf.getInt("count"); i >= 1; i--) {
            JSONObject m = new JSONObject(kinds.getJSONObject(i % kinds.length()).toString());
            String id = String.valueOf(i);
            list.add(m.put("id", id).put("name", m.getString("name") + i).put("entryid", m.optString("entryid"))
                    .put("status", read(uid).contains(id) ? "1" : "0")
                    .put("createtime", String.format("2026-01-%02d 10:00:00", 1 + i % 28)));
        }
        return list;
    }
}
