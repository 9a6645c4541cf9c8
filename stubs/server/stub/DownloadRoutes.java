/*
 * Part of the stand-in server (see StubServer): the file host's game APKs
 * (http://game.example/apk/<package>.apk) and the update check (cmd=gameupdate).
 * An APK is computed bytes, as many as the game's "size" in games.json, sent at about 2 MB/s as
 * over a real network; a game marked "apk": "missing" has no file on the host (404). A Range request
 * ("bytes=N-", a resumed download) is answered 206 with the rest of the same bytes.
 * gameupdate answers the installed packages and version codes it is sent ("a|b", "3|7") with the
 * games of games.json whose versionCode is higher, sizes in megabytes.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Locale;

public class DownloadRoutes {
    /** Bytes sent per millisecond. */
    static final int RATE = 2048;

    static void register() {
        for (JSONObject g : GameData.games()) {
            if ("0".equals(g.optString("kind")) && !"missing".equals(g.optString("apk"))) {
                long size = g.optLong("size");
                StubServer.on("/apk/" + g.optString("package") + ".apk", req -> {
                    StubServer.Reply r = new StubServer.Reply();
                    r.type = "application/vnd.android.package-archive";
                    // "Range: bytes=N-": the rest of the same content from byte N
                    String range = req.headers.getFirst("Range");
                    long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-", "$1"));
                    if (from > 0) {
                        r.status = 206;
                        r.headers.put("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
                    }
                    r.length = size - from;
                    r.stream = new SlowStream(size - from);
                    return r;
                });
            }
        }
        StubServer.on("cmd=gameupdate", req -> {
            String[] packages = req.get("packagename").split("\\|");
            String[] versions = req.get("versioncode").split("\\|");
            if (packages.length != versions.length) {
                return StubServer.Reply.error(400, "packagename and versioncode differ in length");
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < packages.length; i++) {
                for (JSONObject g : GameData.games()) {
                    if (!packages[i].isEmpty() && g.optString("package").equals(packages[i])
                            && g.optInt("versionCode") > Integer.parseInt(versions[i])) {
                        list.put(GameData.flat(g).put("size",
                                String.format(Locale.ROOT, "%.2f", g.optLong("size") / 1048576.0)));
                    }
                }
            }
            return StubServer.Reply.json(list);
        });
    }

    /** An APK's bytes, computed, handed out at RATE. */
    static class SlowStream extends InputStream {
        long left;

        SlowStream(long size) {
            left = size;
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (left == 0) {
                return -1;
            }
            int n = (int) Math.min(len, left);
            try {
                Thread.sleep(n / RATE);
            } catch (InterruptedException e) {
                return -1;
            }
            for (int i = 0; i < n; i++) {
                b[off + i] = (byte) (left - i);
            }
            left -= n;
            return n;
        }
    }
}
