/*
 * Part of the stand-in server (see StubServer): what the settings screen, the self-update and the
 * SDK's start-up checks ask, standing in for appsvc.php, sdksvc.php and the web sites:
 * - cmd=checkver (di=<package>): the newest release of that package, the hall's from games.json
 *   "hall", a game's from its entry: {success, version (code), versionname, downloadurl}; success
 *   false for a package it does not know. The app compares the version code with its own;
 * - the hall's APK, /apk/cn.galvevio.youxi.apk: computed bytes as long as "hall"."size";
 * - cmd=clientconfig: type "1" when the hall is offered to the games with the SDK, and its APK;
 * - sdk_cmd=feedback (uid, token, content): kept per uid; refused with {error_code, error} without
 *   a signed-in user's token or without text;
 * - the official microblog page (/u/<id>) and the official site (/?uid=&token=&fcode=), which
 *   show the newest games and greet the signed-in user.
 */
package stub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingRoutes {
    /** uid -> feedback texts, oldest first */
    static final Map<String, List<String>> FEEDBACK = new HashMap<>();

    static void register() throws Exception {
        JSONObject hall = GameData.data.getJSONObject("hall");
        String hallApk = GameData.FILES + "/apk/" + hall.getString("package") + ".apk";
        StubServer.on("cmd=checkver", req -> {
            JSONObject release = req.get("di").equals(hall.getString("package")) ? hall : null;
            for (JSONObject g : GameData.games()) {
                release = g.optString("package").equals(req.get("di")) ? g : release;
            }
            if (release == null) {
                return StubServer.Reply.json(new JSONObject().put("success", false));
            }
            return StubServer.Reply.json(new JSONObject().put("success", true).put("version", release.getInt("versionCode"))
                    .put("versionname", release.getString("version"))
                    .put("downloadurl", release == hall ? hallApk : GameData.downloadUrl(release)));
        });
        StubServer.on("/apk/" + hall.getString("package") + ".apk", req -> DownloadRoutes.apk(req, hall.getLong("size")));
        StubServer.on("cmd=clientconfig", req -> StubServer.Reply.json(new JSONObject()
                .put("type", hall.getBoolean("offer") ? "1" : "0").put("downloadurl", hallApk)));
        StubServer.on("sdk_cmd=feedback", req -> {
            if (!AccountRoutes.signedIn(req.get("uid"), req.get("token"))) {
                return StubServer.Reply.json(new JSONObject().put("error_code", "21301").put("error", "请先登录"));
            }
            if (req.get("content").trim().isEmpty()) {
                return StubServer.Reply.json(new JSONObject().put("error_code", "10008").put("error", "反馈内容不能为空"));
            }
            synchronized (FEEDBACK) {
                FEEDBACK.computeIfAbsent(req.get("uid"), k -> new ArrayList<>()).add(req.get("content"));
            }
            return StubServer.Reply.json(new JSONObject().put("result", true));
        });
        StubServer.on("/u/1000000000", req -> page("官方微博", "新游戏上线"));
        StubServer.on("/", req -> page("官方网站", AccountRoutes.signedIn(req.get("uid"), req.get("token"))
                ? "欢迎您，" + req.get("uid") : "欢迎您，游客"));
    }

    /** A page listing the newest games under a heading. */
    static StubServer.Reply page(String title, String heading) {
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body><h1>" + heading + "</h1>");
        for (JSONObject g : GameData.gamesOf(GameData.list("11"))) {
            html.append("<p>").append(g.optString("name")).append(' ').append(g.optString("version")).append("</p>");
        }
        StubServer.Reply r = StubServer.Reply.json(html.append("</body></html>"));
        r.type = "text/html; charset=utf-8";
        return r;
    }
}
