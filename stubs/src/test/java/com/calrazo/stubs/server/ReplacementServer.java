/*
 * Replacement server (test and start-command stand-in): serves, on 127.0.0.1, what the app expects from the
 * cloud service (wcf.streamhub.example, api.streamhub.example), the sign-in API, the user's home computer and
 * last.fm. The real services can't be had here; the hosts file given to the JVM maps their names to this
 * machine. Replies are computed from the small music library in Library.
 */
package com.calrazo.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request as the handlers see it: the rest of the path after the route, the query and the body. */
    public static class Req {
        public String method, path, body;
        public List<String> rest = new ArrayList<>();
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, List<String>> headers;

        public String q(String name) { return query.get(name); }
        public int qi(String name, int def) {
            String v = query.get(name);
            try { return v == null || v.isEmpty() ? def : Integer.parseInt(v); } catch (NumberFormatException e) { return def; }
        }
        public boolean qb(String name) { return "true".equalsIgnoreCase(query.get(name)); }
        public String seg(int i) { return i < rest.size() ? rest.get(i) : null; }
    }

    /** A reply: status, content type, body and extra headers. */
    public static class Reply {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Reply text(String type, String s) {
            Reply r = new Reply(); r.type = type; r.body = s.getBytes(StandardCharsets.UTF_8); return r;
        }
        /** A WCF "wrapped" reply: one property, {"&lt;Method&gt;Result": value}. */
        public static Reply wrapped(String method, Object value) {
            return text("application/json; charset=utf-8", "{\"" + method + "Result\":" + GSON.toJson(value) + "}");
        }
        /** A bare JSON reply (web API). */
        public static Reply bare(Object value) { return text("application/json; charset=utf-8", GSON.toJson(value)); }
        public static Reply bytes(String type, byte[] b) { Reply r = new Reply(); r.type = type; r.body = b; return r; }
        public static Reply status(int code) { Reply r = new Reply(); r.status = code; return r; }
        /** An error the client reads from the server-error headers of a 2xx reply. */
        public static Reply error(String type, String message) {
            Reply r = wrapped("Error", null);
            r.headers.put("server-error-type", type);
            try { r.headers.put("server-error", java.net.URLEncoder.encode(message, "UTF-8")); } catch (IOException e) { }
            return r;
        }
    }

    public interface Handler { Reply handle(Req req) throws Exception; }

    private static ReplacementServer _current;

    public final Library library = new Library();
    public final Accounts accounts = new Accounts();
    public final Playlists playlists = new Playlists(this);
    public final LastFm lastFm = new LastFm(this);
    public final Creatives creatives = new Creatives(this);
    public final Telemetry telemetry = new Telemetry(this);
    /** Every request path served, in order, for tests to look at. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final TreeMap<String, Handler> _routes = new TreeMap<>();
    private HttpServer _http;
    private HttpsServer _https;

    /** Starts the server once per JVM (port 80 on 127.0.0.1, and HTTPS on 443 when the test JVM names its key store) and returns it; later calls return the same one. */
    public static synchronized ReplacementServer start() throws IOException {
        if (_current == null) {
            ReplacementServer s = new ReplacementServer();
            s._http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            s._http.createContext("/", s::serve);
            s._http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            s._http.start();
            String keys = System.getProperty("javax.net.ssl.trustStore");
            if (keys != null) {
                s._https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                s._https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keys, System.getProperty("javax.net.ssl.trustStorePassword"))));
                s._https.createContext("/", s::serve);
                s._https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                s._https.start();
            }
            _current = s;
        }
        return _current;
    }

    /** The HTTPS side's TLS keys: the key store made at build time, which the test JVM also trusts. */
    static SSLContext sslContext(String file, String password) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public ReplacementServer() {
        new CloudService(this).register();
        new HomeComputer(this).register();
        LibraryService libraryService = new LibraryService(this);
        libraryService.register();
        new Streaming(this, libraryService).register();
        playlists.register();
        lastFm.register();
        new SignIn(this).register();
        new Dropbox(this).register();
        creatives.register();
        telemetry.register();
    }

    /** Routes are path prefixes ("/HomeDJ/AuthService.svc/GetBaseUri"); the longest matching one serves. */
    public void route(String prefix, Handler h) { _routes.put(prefix.toLowerCase(), h); }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.headers = ex.getRequestHeaders();
            // A path that begins with "//" (the app's artwork URLs) is read as an authority; it is put back.
            String raw = ((ex.getRequestURI().getRawAuthority() == null ? "" : "/" + ex.getRequestURI().getRawAuthority()) + ex.getRequestURI().getRawPath()).replaceAll("/{2,}", "/");
            String rq = ex.getRequestURI().getRawQuery();
            // "&k=v…" that the app appends to a URL without a query of its own (a stream's download form) is its query
            int amp = raw.indexOf('&');
            if (rq == null && amp >= 0) { rq = raw.substring(amp + 1); raw = raw.substring(0, amp); }
            req.path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
            if (rq != null) {
                for (String kv : rq.split("&")) {
                    int i = kv.indexOf('=');
                    String k = i < 0 ? kv : kv.substring(0, i);
                    String v = i < 0 ? "" : kv.substring(i + 1);
                    req.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(req.method + " " + req.path);
            Handler h = null;
            String lower = req.path.toLowerCase();
            for (Map.Entry<String, Handler> e : _routes.descendingMap().entrySet()) {
                String p = e.getKey();
                if (lower.equals(p) || lower.startsWith(p + "/")) {
                    h = e.getValue();
                    for (String s : req.path.substring(Math.min(p.length() + 1, req.path.length())).split("/")) {
                        if (!s.isEmpty()) req.rest.add(s);
                    }
                    break;
                }
            }
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.contains("x-www-form-urlencoded")) {
                for (String kv : req.body.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) req.query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            reply = h == null ? Reply.status(404) : h.handle(req);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.status(500);
        }
        for (Map.Entry<String, String> e : reply.headers.entrySet()) ex.getResponseHeaders().add(e.getKey(), e.getValue());
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(reply.body);
        }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return bo.toByteArray();
    }
}
