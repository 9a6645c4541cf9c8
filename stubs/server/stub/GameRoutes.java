/*
 * Part of the stand-in server (see StubServer): the game catalogue's list and detail commands.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class GameRoutes {
    static void register() {
        // a list by id, paged: {listname, total_number, apps}
        StubServer.on("cmd=listinbizv2", req -> {
            JSONObject list = GameData.list(req.get("lid"));
            if (list == null) {
                return StubServer.Reply.error(404, "no list " + req.get("lid"));
            }
            List<JSONObject> games = GameData.gamesOf(list);
            JSONArray apps = new JSONArray();
            for (JSONObject g : GameData.page(games, req.getInt("p", 1), req.getInt("s", 10))) {
                apps.put(GameData.item(g));
            }
            return StubServer.Reply.json(new JSONObject().put("listname", list.optString("name"))
                    .put("total_number", games.size()).put("apps", apps));
        });
        // one game by apid, with its screenshots under "resources"
        StubServer.on("cmd=appinfo", req -> {
            JSONObject g = GameData.game(req.get("apid"));
            if (g == null) {
                return StubServer.Reply.json(new JSONObject());
            }
            JSONObject o = GameData.flat(g);
            JSONArray res = new JSONArray();
            for (int i = 1; i <= g.optInt("screenshots"); i++) {
                res.put(new JSONObject().put("aid", g.optInt("aid"))
                        .put("url", GameData.FILES + "/img/shot_" + g.optString("aid") + "_" + i + ".png"));
            }
            return StubServer.Reply.json(o.put("resources", res));
        });
    }
}
