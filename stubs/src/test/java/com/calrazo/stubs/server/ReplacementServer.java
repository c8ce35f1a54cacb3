/*
 * Replacement server (test and start-command stand-in): serves, on 127.0.0.1, what the app expects from the
 * cloud service (wcf.streamhub.example, api.streamhub.example), the sign-in API, the user's home computer and
 * last.fm. The real services can't be had here; the hosts file given to the JVM maps their names to this
 * machine. Replies are computed from the small music library in Library.
 */
package com.calrazo.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

    /** Starts the server once per JVM (port 80 on 127.0.0.1, and HTTPS on 443 when the test JVM names its key store) and returns it; later calls return the same one. */
    public static synchronized ReplacementServer start() throws IOException {
        if (_current == null) {
            ReplacementServer s = new ReplacementServer();
            InetAddress local = InetAddress.getByName("127.0.0.1");
            s.accept(new ServerSocket(80, 50, local));
            String keys = System.getProperty("javax.net.ssl.trustStore");
            if (keys != null) {
                s.accept(sslContext(keys, System.getProperty("javax.net.ssl.trustStorePassword")).getServerSocketFactory().createServerSocket(443, 50, local));
            }
            _current = s;
        }
        return _current;
    }

    /** Takes the port's connections on a thread of its own and serves each one on a pooled thread of its own. */
    private void accept(ServerSocket port) {
        ExecutorService pool = Executors.newCachedThreadPool();
        new Thread(() -> {
            while (true) {
                try {
                    Socket c = port.accept();
                    pool.execute(() -> connection(c));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "replacement-server-" + port.getLocalPort()).start();
    }

    /**
     * One connection, one request: the request line with its target as the app sends it (a path that begins
     * with "//", as the app's artwork URLs do, too), the headers, the body by Content-Length; then the reply
     * with its length, and the connection closes.
     */
    private void connection(Socket c) {
        try (Socket s = c) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = String.valueOf(readLine(in)).split(" ");
            if (line.length < 2) return;
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) headers.computeIfAbsent(h.substring(0, i).trim(), k -> new ArrayList<>()).add(h.substring(i + 1).trim());
            }
            Req req = new Req();
            req.method = line[0];
            req.headers = headers;
            String length = LibraryService.header(req, "Content-Length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) { }
            Reply reply = serve(req, line[1], body);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n");
            for (Map.Entry<String, String> e : reply.headers.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            head.append("Content-Type: ").append(reply.type).append("\r\nContent-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // the app closed the connection before the reply was read to its end (a stream that it stopped)
        }
    }

    /** A line of the request's head, without its CR LF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') b.append((char) ch);
        return ch < 0 && b.length() == 0 ? null : b.toString();
    }

    /** The reason phrase of a status that the handlers give (the app takes a reply whose phrase is "OK" as a success). */
    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 410: return "Gone";
            case 416: return "Requested Range Not Satisfiable";
            case 503: return "Service Unavailable";
            default: return "Internal Server Error";
        }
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

    private Reply serve(Req req, String target, byte[] body) {
        Reply reply;
        try {
            int qm = target.indexOf('?');
            String raw = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/");
            String rq = qm < 0 ? null : target.substring(qm + 1);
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
            req.body = new String(body, StandardCharsets.UTF_8);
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
            String ctype = LibraryService.header(req, "Content-Type");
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
        return reply;
    }
}
