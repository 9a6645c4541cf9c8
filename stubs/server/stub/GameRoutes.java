/*
 * Part of the stand-in server (see StubServer): the game catalogue's commands: lists by id
 * (listinbizv2, and listinbiz as a bare array for the "mine" tab's ranking) and by type (getlist:
 * the home grid, with category groups first, and the hot games), a game by its package
 * (packageinfo, the "mine" tab's top game inside a game with the SDK), game info
 * (appinfo), recommendations (recommend: the other games of the lists a game is on), the home ads
 * (getad by id), the web game's start page (/startaid.php) and the pictures they name (logos,
 * screenshots, group and ad images: solid PNGs computed here).
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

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
        // a list by id, paged, as a bare array of entries
        StubServer.on("cmd=listinbiz", req -> {
            JSONObject list = GameData.list(req.get("lid"));
            if (list == null) {
                return StubServer.Reply.error(404, "no list " + req.get("lid"));
            }
            JSONArray apps = new JSONArray();
            for (JSONObject g : GameData.page(GameData.gamesOf(list), req.getInt("p", 1), req.getInt("s", 10))) {
                apps.put(GameData.item(g));
            }
            return StubServer.Reply.json(apps);
        });
        // the game with this package, its own fields as in appinfo
        StubServer.on("cmd=packageinfo", req -> {
            for (JSONObject g : GameData.games()) {
                if (g.optString("package").equals(req.get("package"))) {
                    return StubServer.Reply.json(GameData.flat(g));
                }
            }
            return StubServer.Reply.error(404, "no game " + req.get("package"));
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
        // a list by type, paged: {total_number, apps}; its category groups come first
        StubServer.on("cmd=getlist", req -> {
            JSONObject list = GameData.list(req.get("type"));
            if (list == null) {
                return StubServer.Reply.error(404, "no list " + req.get("type"));
            }
            List<JSONObject> items = new ArrayList<>();
            JSONArray groups = list.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                String id = groups.optString(i);
                items.add(new JSONObject().put("isgroup", "1").put("id", id)
                        .put("name", GameData.list(id).optString("name")).put("logo", GameData.FILES + "/img/group_" + id + ".png"));
                image("/img/group_" + id + ".png", 72, 72);
            }
            for (JSONObject g : GameData.gamesOf(list)) {
                items.add(GameData.item(g));
            }
            return StubServer.Reply.json(new JSONObject().put("total_number", items.size())
                    .put("apps", new JSONArray(GameData.page(items, req.getInt("p", 1), req.getInt("s", 10)))));
        });
        StubServer.on("cmd=recommend", req -> {
            Set<String> aids = new LinkedHashSet<>();
            for (Iterator<String> it = GameData.data.optJSONObject("lists").keys(); it.hasNext();) {
                JSONArray list = GameData.list(it.next()).optJSONArray("aids");
                if (list.toString().contains("\"" + req.get("apid") + "\"")) {
                    for (int i = 0; i < list.length(); i++) {
                        aids.add(list.optString(i));
                    }
                }
            }
            aids.remove(req.get("apid"));
            JSONArray games = new JSONArray();
            for (String aid : aids) {
                if (games.length() < 8) {
                    games.put(GameData.item(GameData.game(aid)));
                }
            }
            return StubServer.Reply.json(games);
        });
        StubServer.on("cmd=getad", req -> {
            JSONArray ads = GameData.data.optJSONObject("ads").optJSONArray(req.get("id"));
            if (ads == null) {
                return StubServer.Reply.error(404, "no ads " + req.get("id"));
            }
            JSONArray pictures = new JSONArray();
            for (int i = 0; i < ads.length(); i++) {
                String img = "/img/ad_" + req.get("id") + "_" + i + ".png";
                image(img, 308, 126);
                pictures.put(new JSONObject(ads.getJSONObject(i).toString()).put("ad_content", GameData.FILES + img));
            }
            return StubServer.Reply.json(new JSONObject().put("pictures", pictures));
        });
        // the web game's page: the game for a signed-in player, else a request to sign in
        StubServer.on("/startaid.php", req -> {
            JSONObject g = GameData.game(req.get("aid"));
            if (g == null || !"1".equals(g.optString("kind"))) {
                return StubServer.Reply.error(404, "no web game " + req.get("aid"));
            }
            StubServer.Reply r = StubServer.Reply.json("");
            r.type = "text/html; charset=utf-8";
            r.body = ("<html><head><title>" + g.optString("name") + "</title></head><body>"
                    + (req.get("uid").isEmpty() ? "请先登录" : g.optString("name") + "：玩家" + req.get("uid"))
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            return r;
        });
        for (JSONObject g : GameData.games()) {
            image("/img/logo_" + g.optString("aid") + ".png", 72, 72);
            for (int i = 1; i <= g.optInt("screenshots"); i++) {
                image("/img/shot_" + g.optString("aid") + "_" + i + ".png", 240, 400);
            }
        }
    }

    /** A solid picture of this size at this path, its colour taken from the path. */
    static void image(String path, int w, int h) {
        StubServer.on(path, req -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(path.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, w, h);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            StubServer.Reply r = new StubServer.Reply();
            r.type = "image/png";
            r.body = out.toByteArray();
            return r;
        });
    }
}
