/*
 * Part of the stand-in server (see StubServer): static files the app fetches by URL, read from
 * stubs/data/files on the test class path (images, APKs), with Content-Length and an ETag.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;

public class Files {
    static StubServer.Reply serve(StubServer.Request req) throws IOException {
        try (InputStream in = Files.class.getResourceAsStream("/files" + req.path)) {
            if (in == null || req.path.contains("..")) {
                return null;
            }
            StubServer.Reply r = new StubServer.Reply();
            r.body = StubServer.readAll(in);
            r.type = req.path.endsWith(".png") ? "image/png"
                    : req.path.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : req.path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            r.headers.put("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(r.body)) + "\"");
            return r;
        }
    }
}
