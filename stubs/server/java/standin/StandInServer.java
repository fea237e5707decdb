/*
 * Stand-in for the game's servers (game-server.example, update.example, the stats host, the overlay host, ...),
 * which are not rebuilt. One process-local HTTP and HTTPS server on 127.0.0.1; the run's JVM maps the code's
 * host names here (stubs/server/hosts) and trusts the self-signed certificate (stubs/server/keystore.p12).
 * It keeps every request it receives, so that its answers follow from them, and prints one line per request.
 * The routes live in the *Routes classes beside this file, one per area.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method, host, path, query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method; this.host = host; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        /** Parameters of the query string and of a form body, decoded. */
        public Map<String, String> params() {
            Map<String, String> p = new LinkedHashMap<>();
            parse(query, p);
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) parse(bodyText(), p);
            return p;
        }

        private static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        public final int status; public final String type; public final byte[] body;
        public Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Response text(String s) { return new Response(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        public static Response bytes(byte[] b) { return new Response(200, "application/octet-stream", b); }
    }

    /** Answers a request, or returns null to leave it to the next route of the same path. */
    public interface Route { Response answer(Request request) throws IOException; }

    private static StandInServer instance;

    private final Map<String, List<Route>> routes = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    /** What the routes keep between requests (saves, payments, ...), by name. */
    public final Map<String, Object> store = new ConcurrentHashMap<>();

    /** Starts the server once per process (port 80, and ports 443 and 8090 with TLS, on 127.0.0.1) and installs every area's routes. */
    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        StandInServer s = new StandInServer();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer node = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(s.sslContext()));
            node.setHttpsConfigurator(https.getHttpsConfigurator());
            for (HttpServer server : new HttpServer[] {http, node, https}) {
                server.createContext("/", s::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in server"); t.setDaemon(true); return t; }));
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
        // each area installs its routes here, e.g. GameRoutes.install(s);
        GameRoutes.install(s);
        OverlayRoutes.install(s);
        SocialRoutes.install(s);
        StatsRoutes.install(s);
        BillingRoutes.install(s);
        PushRoutes.install(s);
        instance = s;
        return s;
    }

    /** Routes are keyed by path alone ("/save.php") or by host and path ("update.example/update.php"); the latter wins.
     *  A key "host/dir/*" takes the paths under dir that no other key takes. */
    public void route(String key, Route route) { routes.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(route); }

    /** Every request received so far whose path ends with the given suffix. */
    public List<Request> received(String pathSuffix) {
        List<Request> out = new ArrayList<>();
        for (Request r : received) if (r.path.endsWith(pathSuffix)) out.add(r);
        return out;
    }

    public void forget() { received.clear(); store.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
        String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
        // the raw path as the code sent it, with doubled slashes merged as a web server does ("//dailybonus.php")
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        Request req = new Request(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(), headers, readAll(ex.getRequestBody()));
        received.add(req);
        Response res = null;
        try {
            for (String key : new String[] {host + path, path, host + path.substring(0, path.lastIndexOf('/') + 1) + "*"})
                for (Route route : routes.getOrDefault(key, List.of()))
                    if (res == null) res = route.answer(req);
            if (res == null) res = new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            res = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("server: " + req.method + " " + host + path + " -> " + res.status + " (" + res.body.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.dir", "stubs") + "/server/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
