/*
 * Stand-in for the game hall's servers (appsvc.php, sdksvc.php, the sign-in service and the file
 * hosts), which cannot be had. It is a small HTTP server on this machine; the JVM's HTTP proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<stub.port>) sends the app's fixed URLs to it.
 * Answers are computed from stubs/data/games.json and from what was sent before; each area of
 * the app registers its commands from its own Routes class.
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Also the app's HTTP proxy port; a second checkout's tests can take another with -Dstub.port. */
    public static final int PORT = Integer.getInteger("stub.port", 18080);

    /** One request as the app sent it: host, path, query and form parameters, headers, raw body. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public Headers headers;
        public byte[] body = new byte[0];
        /** Came in over https (port 443), not through the proxy. */
        public boolean tls;

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** An answer: status, content type, body and extra headers. */
    public static class Reply {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body;
        /** Instead of body: bytes sent as they are produced (a slow file host), length known up front. */
        public InputStream stream;
        public long length;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(Object json) {
            Reply r = new Reply();
            r.body = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply error(int status, String text) {
            Reply r = new Reply();
            r.status = status;
            r.type = "text/plain; charset=utf-8";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    private static final Map<String, Handler> BY_KEY = new HashMap<>();
    private static final List<Request> LOG = new ArrayList<>();
    private static HttpServer server;

    /**
     * Registers a handler for a parameter value ("cmd=getlist", "sdk_cmd=checktoken") or for a
     * path ("/captcha/image").
     */
    public static synchronized void on(String key, Handler handler) {
        BY_KEY.put(key, handler);
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        GameData.load();
        GameRoutes.register();
        DownloadRoutes.register();
        StatRoutes.register();
        AccountRoutes.register();
        MenuRoutes.register();
        PageRoutes.register();
        SettingRoutes.register();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (BindException e) {
            throw new IOException("port " + PORT + " is taken; is another stand-in running?", e);
        }
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        startTls();
    }

    /**
     * The https URLs (games.example, api.gamehall.example, i.game.example, api.example) do not go
     * through the proxy: the test JVM's hosts file (stubs/hosts) points those names here, on port
     * 443, and it trusts the certificate in stubs/data/stub-tls.p12, which names them all. A second
     * checkout's run that holds the port only loses https.
     */
    private static void startTls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-tls.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer tls;
        try {
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            System.err.println("stand-in: port 443 is taken, https requests will fail");
            return;
        }
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", StubServer::serve);
        tls.setExecutor(Executors.newCachedThreadPool());
        tls.start();
    }

    /** Requests received so far, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(LOG);
    }

    /** The newest request whose key ("cmd=…", "sdk_cmd=…" or path) matches, or null. */
    public static synchronized Request last(String key) {
        for (int i = LOG.size() - 1; i >= 0; i--) {
            if (key.equals(keyOf(LOG.get(i), key))) {
                return LOG.get(i);
            }
        }
        return null;
    }

    private static String keyOf(Request req, String like) {
        int eq = like.indexOf('=');
        if (eq > 0 && !like.startsWith("/")) {
            String name = like.substring(0, eq);
            return name + "=" + req.get(name);
        }
        return req.path;
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = parse(ex);
            synchronized (StubServer.class) {
                LOG.add(req);
            }
            Handler h = find(req);
            reply = h != null ? h.handle(req) : Files.serve(req);
            if (reply == null) {
                reply = Reply.error(404, "not found: " + req.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.stream != null) {
            ex.sendResponseHeaders(reply.status, reply.length);
            try (OutputStream out = ex.getResponseBody(); InputStream in = reply.stream) {
                in.transferTo(out);
            }
            return;
        }
        byte[] body = "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized Handler find(Request req) {
        for (String name : new String[] {"cmd", "sdk_cmd", "act"}) {
            Handler h = BY_KEY.get(name + "=" + req.get(name));
            if (h != null) {
                return h;
            }
        }
        return BY_KEY.get(req.path);
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        req.host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        req.path = uri.getRawPath();
        req.headers = ex.getRequestHeaders();
        req.tls = ex instanceof HttpsExchange;
        decode(uri.getRawQuery(), req.params);
        req.body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(req.body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    static void decode(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
