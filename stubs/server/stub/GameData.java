/*
 * Part of the stand-in server (see StubServer): the games it serves, loaded from
 * stubs/data/games.json, and the JSON shapes the app reads for them.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameData {
    public static final String FILES = "http://game.example";
    static JSONObject data;

    static synchronized void load() throws Exception {
        if (data == null) {
            try (InputStream in = GameData.class.getResourceAsStream("/games.json")) {
                data = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
            }
        }
    }

    public static List<JSONObject> games() {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = data.optJSONArray("games");
        for (int i = 0; i < arr.length(); i++) {
            list.add(arr.optJSONObject(i));
        }
        return list;
    }

    public static JSONObject game(String aid) {
        for (JSONObject g : games()) {
            if (g.optString("aid").equals(aid)) {
                return g;
            }
        }
        return null;
    }

    /** A list by its id: {"name", "aids"}, or null. */
    public static JSONObject list(String lid) {
        return data.optJSONObject("lists").optJSONObject(lid);
    }

    public static List<JSONObject> gamesOf(JSONObject list) {
        List<JSONObject> games = new ArrayList<>();
        JSONArray aids = list.optJSONArray("aids");
        for (int i = 0; i < aids.length(); i++) {
            JSONObject g = game(aids.optString(i));
            if (g != null) {
                games.add(g);
            }
        }
        return games;
    }

    public static String logoUrl(JSONObject g) {
        return FILES + "/img/logo_" + g.optString("aid") + ".png";
    }

    public static String downloadUrl(JSONObject g) {
        return "1".equals(g.optString("kind")) ? FILES + "/webgame/" + g.optString("aid")
                : FILES + "/apk/" + g.optString("package") + ".apk";
    }

    static JSONObject apk(JSONObject g) throws Exception {
        return new JSONObject().put("kind", g.optString("kind")).put("downloadurl", downloadUrl(g))
                .put("appidentity", g.optString("package")).put("size", g.optString("size"))
                .put("logo_style", g.optString("logo_style", "0"));
    }

    /** The game's own fields as the detail and packageinfo answers carry them. */
    public static JSONObject flat(JSONObject g) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"aid", "bizid", "score", "extid", "size", "name", "description", "count",
                "version", "promote_help"}) {
            o.put(k, g.optString(k));
        }
        o.put("logo", logoUrl(g));
        o.put("apks", new JSONArray().put(apk(g)));
        return o;
    }

    /** A list entry: aid and bizid outside, the rest under "info". */
    public static JSONObject item(JSONObject g) throws Exception {
        return new JSONObject().put("aid", g.optString("aid")).put("bizid", g.optString("bizid"))
                .put("name", g.optString("name")).put("logo", logoUrl(g)).put("info", flat(g));
    }

    /** One page (p from 1, s per page) of a list. */
    public static <T> List<T> page(List<T> all, int p, int s) {
        int from = Math.max(0, (p - 1) * s);
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + s));
    }
}
