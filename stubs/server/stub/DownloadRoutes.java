/*
 * Part of the stand-in server (see StubServer): the file host's game APKs
 * (http://game.example/apk/<package>.apk) and the update check (cmd=gameupdate).
 * An APK is computed bytes, as many as the game's "size" in games.json, sent at about 2 MB/s as
 * over a real network; a game marked "apk": "missing" has no file on the host (404). A Range request
 * ("bytes=N-" as a resumed download sends, or "bytes=N-M") is answered 206 with those of the same bytes.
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
                StubServer.on("/apk/" + g.optString("package") + ".apk", req -> apk(req, size));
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

    /** An APK of this size, or those of its bytes that "Range: bytes=N-" or "bytes=N-M" asks for. */
    static StubServer.Reply apk(StubServer.Request req, long size) {
        StubServer.Reply r = new StubServer.Reply();
        r.type = "application/vnd.android.package-archive";
        String range = req.headers.getFirst("Range");
        long from = 0;
        long to = size - 1;
        if (range != null) {
            String[] ends = range.substring("bytes=".length()).split("-");
            from = Long.parseLong(ends[0]);
            to = ends.length > 1 ? Math.min(to, Long.parseLong(ends[1])) : to;
            r.status = 206;
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        r.length = to - from + 1;
        r.stream = new SlowStream(size, from, to);
        return r;
    }

    /** An APK's bytes from position from to to, computed, handed out at RATE. */
    static class SlowStream extends InputStream {
        /** The next byte's value: the size less its position. */
        long left;
        /** The value after the last byte. */
        final long stop;

        SlowStream(long size, long from, long to) {
            left = size - from;
            stop = size - to - 1;
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (left == stop) {
                return -1;
            }
            int n = (int) Math.min(len, left - stop);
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
