/*
 * Replacement server part: last.fm's web service (https://ws.audioscrobbler.com/2.0/, served on the HTTPS
 * side), a plain stand-in for the three methods the app posts: auth.getMobileSession, track.updateNowPlaying
 * and track.scrobble. Requests must carry the app's api_key and a valid api_sig (md5 of the sorted name+value
 * pairs and the app's secret). Sessions, now-playing tracks and scrobbles are kept for tests to look at.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.lastfm.WebApiLastFmService;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LastFm {
    public static final String ROOT = "/2.0";
    /** The last.fm account that can sign in (more through addUser). */
    public static final String USER = "scrobbler";
    public static final String PASSWORD = "scrobbler-pass";

    /** One track the app reported (now playing or scrobbled). */
    public static class Scrobble {
        public String user, artist, album, track;
        public int duration;
        public long timestamp;
    }

    private final ReplacementServer _s;
    private final Map<String, String> _passwords = new ConcurrentHashMap<>();
    /** Session key → user name. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Session key → the last track.updateNowPlaying. */
    public final Map<String, Scrobble> nowPlaying = new ConcurrentHashMap<>();
    /** Session key → every track.scrobble, in order. */
    public final Map<String, List<Scrobble>> scrobbles = new ConcurrentHashMap<>();

    public LastFm(ReplacementServer s) {
        _s = s;
        addUser(USER, PASSWORD);
    }

    public void addUser(String user, String password) { _passwords.put(user.toLowerCase(), password); }

    void register() {
        _s.route(ROOT, this::call);
    }

    private Reply call(Req r) throws Exception {
        if (!"POST".equals(r.method)) return error(405, 3, "Invalid Method - No method with that name in this package");
        if (!WebApiLastFmService.API_KEY.equals(r.q("api_key"))) return error(403, 10, "Invalid API key - You must be granted a valid key by last.fm");
        if (!signature(r.query).equals(r.q("api_sig"))) return error(403, 13, "Invalid method signature supplied");
        String method = r.q("method") == null ? "" : r.q("method");
        switch (method) {
            case "auth.getMobileSession": {
                String user = r.q("username");
                String pwd = user == null ? null : _passwords.get(user.toLowerCase());
                if (pwd == null || !pwd.equals(r.q("password"))) return error(403, 4, "Authentication Failed - You do not have permissions to access the service");
                String key = UUID.randomUUID().toString().replace("-", "");
                sessions.put(key, user);
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("name", user);
                session.put("key", key);
                session.put("subscriber", 0);
                return Reply.bare(Collections.singletonMap("session", session));
            }
            case "track.updateNowPlaying":
            // This stub reads only a single-track scrobble; last.fm also takes a batch of up to 50
            // as artist[0], track[0], timestamp[0] and so on, which this stub rejects with error 6
            // because plain artist is missing.
            case "track.scrobble": {
                String sk = r.q("sk");
                String user = sk == null ? null : sessions.get(sk);
                if (user == null) return error(403, 9, "Invalid session key - Please re-authenticate");
                if (r.q("artist") == null || r.q("track") == null) return error(400, 6, "Invalid parameters - Your request is missing a required parameter");
                Scrobble s = new Scrobble();
                s.user = user; s.artist = r.q("artist"); s.album = r.q("album"); s.track = r.q("track");
                s.duration = r.qi("duration", 0);
                s.timestamp = LibraryService.ql(r, "timestamp", 0);
                Map<String, Object> res = new LinkedHashMap<>();
                // last.fm replies with artist, album and track as objects holding corrected and
                // #text fields, and adds ignoredMessage; this stub returns the plain strings.
                res.put("artist", s.artist);
                res.put("album", s.album);
                res.put("track", s.track);
                if (method.equals("track.updateNowPlaying")) {
                    nowPlaying.put(sk, s);
                    return Reply.bare(Collections.singletonMap("nowplaying", res));
                }
                if (s.timestamp <= 0) return error(400, 6, "Invalid parameters - Your request is missing a required parameter");
                synchronized (scrobbles) {
                    List<Scrobble> l = scrobbles.get(sk);
                    if (l == null) { l = Collections.synchronizedList(new ArrayList<Scrobble>()); scrobbles.put(sk, l); }
                    l.add(s);
                }
                res.put("timestamp", s.timestamp);
                Map<String, Object> attr = new LinkedHashMap<>();
                attr.put("accepted", 1);
                attr.put("ignored", 0);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("scrobble", res);
                out.put("@attr", attr);
                return Reply.bare(Collections.singletonMap("scrobbles", out));
            }
            default:
                return error(400, 3, "Invalid Method - No method with that name in this package");
        }
    }

    /** api_sig: lower-hex md5 of every name+value pair but api_sig and format, sorted by name, then the secret. */
    static String signature(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            // last.fm also leaves callback out of the signature, while this stub signs it like any
            // other parameter.
            if (e.getKey().equals("api_sig") || e.getKey().equals("format")) continue;
            sb.append(e.getKey()).append(e.getValue());
        }
        sb.append(WebApiLastFmService.API_SECRET);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** last.fm's error reply: {error, message}. */
    private static Reply error(int status, int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", code);
        m.put("message", message);
        Reply r = Reply.bare(m);
        r.status = status;
        return r;
    }
}
