/*
 * Replacement server part: the cloud's playlist sync. Serves PlaylistSyncService.svc (GetServerSyncHeaders,
 * LoadPlaylist, DeletePlaylist, the UploadPlaylist POST) and the PlaylistService.svc POSTs (form field
 * request=<JSON>). Each user's playlists are kept here, keyed by the upper-case user name and the playlist
 * guid, with the dates the app sends (epoch ms), a deleted flag and items "trackId,status".
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Model.PlaylistDetail;
import com.calrazo.homedj.Model.PlaylistHeader;
import com.calrazo.homedj.Model.PlaylistSyncRecord;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.wcf.Models.CommitPlaylistRequest;
import com.calrazo.homedj.wcf.Models.PlaylistDatesRequest;
import com.calrazo.homedj.wcf.Models.PlaylistDetailsRequest;
import com.calrazo.homedj.wcf.Models.PlaylistHeaderRequest;
import com.calrazo.homedj.wcf.Models.PlaylistRequest;
import com.calrazo.homedj.wcf.Models.PlaylistUpdateStatusRequest;
import com.calrazo.homedj.wcf.Models.SyncStartRequest;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Playlists {
    public static final String SYNC = "/HomeDJ/PlaylistSyncService.svc/";
    /** The app posts to …/HomeDJ//PlaylistService.svc/…; the server collapses the "//". */
    public static final String SERVICE = "/HomeDJ/PlaylistService.svc/";

    interface Fn { Object get(Req r, String user) throws Exception; }

    /** One cloud playlist: the record as last uploaded (without Security) and what the server adds. */
    public static class Stored {
        public PlaylistSyncRecord rec = new PlaylistSyncRecord();
        public long sid;
        public String artist, album, genre;
        public long albumHash, created;
        public boolean deleted;
        List<PlaylistDetail> pending;
    }

    // JSON shapes as the app reads them
    static class SyncHeader { String id, n; int t, s, d; long c, h; }
    static class Dates { long id; String u; long crd, chd, cchd; int d; }
    static class DatesResponse { List<Dates> v = new ArrayList<>(); }
    static class HeaderResponse { String em; PlaylistHeader v; }
    static class CommitResponse { String em; }

    private final ReplacementServer _s;
    /** User (upper case) → playlist guid (lower case) → playlist. */
    private final Map<String, Map<String, Stored>> _byUser = new LinkedHashMap<>();
    private long _nextSid = 1;
    /** Device ids that announced a sync (PlaylistSyncStarted), for tests to look at. */
    public final List<String> syncStarts = Collections.synchronizedList(new ArrayList<String>());

    public Playlists(ReplacementServer s) { _s = s; }

    void register() {
        sync("GetServerSyncHeaders", (r, user) -> headers(userOfEnc(r.q("k"))));
        sync("LoadPlaylist", (r, user) -> {
            Stored p = byKey(r.q("k"));
            return p == null ? null : record(p, r.qb("h"));
        });
        sync("DeletePlaylist", (r, user) -> {
            String[] k = LibraryService.decrypt(Enc.light(), r.q("k")).split("\\|", 2);
            if (k.length < 2) return false;
            Stored p = playlists(userOfEnc(k[0])).get(k[1].toLowerCase(Locale.ROOT));
            if (p != null && !p.deleted) { p.deleted = true; p.rec.HeaderChangedDate = LibraryService.now(); }
            return true;
        });
        _s.route(SYNC + "UploadPlaylist", r -> {
            synchronized (this) { return Reply.bare(upload(ReplacementServer.GSON.fromJson(r.body, PlaylistSyncRecord.class))); }
        });

        _s.route(SERVICE + "PlaylistSyncStarted", r -> {
            SyncStartRequest q = ReplacementServer.GSON.fromJson(r.q("request"), SyncStartRequest.class);
            if (_s.accounts.userOf(q.t) == null) return Reply.wrapped("PlaylistSyncStarted", "Invalid Token");
            syncStarts.add(q.v);
            return Reply.wrapped("PlaylistSyncStarted", "OK");
        });
        post("SavePlaylistHeader", PlaylistHeaderRequest.class, (r, user) -> {
            PlaylistHeader h = ReplacementServer.GSON.fromJson(r.q("request"), PlaylistHeaderRequest.class).v;
            Stored p = h == null ? null : bySid(user, h.sid);
            if (p == null) return "Playlist not found";
            PlaylistSyncRecord rec = p.rec;
            rec.Name = h.n; rec.Type = h.t; rec.IsShuffled = h.sh; rec.IsGapless = h.gp;
            // the app fills sd, st, ms, mv and mg from seed id, seed type, mix style, mix variety and mix genre
            rec.SeedId = h.sd; rec.SeedType = h.st; rec.MixStyle = h.ms; rec.MixVariety = h.mv; rec.MixGenre = h.mg;
            rec.PlayDate = h.pd; rec.PlayCount = h.pc;
            rec.HeaderChangedDate = h.chd > 0 ? h.chd : LibraryService.now();
            p.artist = h.ar; p.album = h.al; p.albumHash = h.ah; p.genre = h.g;
            return "OK";
        });
        post("AddPlaylistDetails", PlaylistDetailsRequest.class, (r, user) -> {
            PlaylistDetailsRequest q = ReplacementServer.GSON.fromJson(r.q("request"), PlaylistDetailsRequest.class);
            Stored p = bySid(user, q.pid);
            if (p == null) return "Playlist not found";
            if (p.pending == null) p.pending = new ArrayList<>();
            if (q.v != null) p.pending.addAll(q.v);
            return "OK";
        });
        post("CommitPlaylist", CommitPlaylistRequest.class, (r, user) -> {
            Stored p = bySid(user, ReplacementServer.GSON.fromJson(r.q("request"), CommitPlaylistRequest.class).v);
            CommitResponse res = new CommitResponse();
            if (p == null) { res.em = "Playlist not found"; return res; }
            if (p.pending != null) {
                p.pending.sort((a, b) -> Integer.compare(a.s, b.s));
                String[] items = new String[p.pending.size()];
                for (int i = 0; i < items.length; i++) {
                    long t = p.pending.get(i).t;
                    items[i] = t + "," + status(p, t);
                }
                p.rec.Items = items;
                p.rec.ContentChangedDate = LibraryService.now();
                p.deleted = false;
                p.pending = null;
                seed(p);
            }
            res.em = "";
            return res;
        });
        post("GetDates", PlaylistDatesRequest.class, (r, user) -> {
            PlaylistDatesRequest q = ReplacementServer.GSON.fromJson(r.q("request"), PlaylistDatesRequest.class);
            List<Stored> all = new ArrayList<>(playlists(q.v == null ? user : userOfEnc(q.v)).values());
            DatesResponse res = new DatesResponse();
            int end = q.l <= 0 ? all.size() : Math.min(all.size(), q.o + q.l);
            for (int i = Math.max(0, q.o); i < end; i++) {
                Stored p = all.get(i);
                Dates d = new Dates();
                d.id = p.sid; d.u = p.rec.PlaylistID; d.crd = p.created; d.chd = p.rec.HeaderChangedDate;
                d.cchd = p.rec.ContentChangedDate; d.d = p.deleted ? 1 : 0;
                res.v.add(d);
            }
            return res;
        });
        post("GetHeader", PlaylistRequest.class, (r, user) -> {
            Stored p = bySid(user, ReplacementServer.GSON.fromJson(r.q("request"), PlaylistRequest.class).v);
            HeaderResponse res = new HeaderResponse();
            res.em = p == null ? "Playlist not found" : "";
            if (p != null) res.v = header(p);
            return res;
        });
        post("UpdateStatus", PlaylistUpdateStatusRequest.class, (r, user) -> {
            PlaylistUpdateStatusRequest q = ReplacementServer.GSON.fromJson(r.q("request"), PlaylistUpdateStatusRequest.class);
            Stored p = bySid(user, q.v);
            if (p == null) return "Playlist not found";
            String[] items = p.rec.Items == null ? new String[0] : p.rec.Items;
            for (int i = 0; i < items.length; i++) {
                if (LibraryService.ql(items[i].split(",")[0]) == q.tid) items[i] = q.tid + "," + q.s;
            }
            p.rec.ContentChangedDate = LibraryService.now();
            return "OK";
        });
        post("DeleteServerPlaylist", PlaylistRequest.class, (r, user) -> {
            Stored p = bySid(user, ReplacementServer.GSON.fromJson(r.q("request"), PlaylistRequest.class).v);
            if (p == null) return "Playlist not found";
            p.deleted = true;
            p.rec.HeaderChangedDate = LibraryService.now();
            return "OK";
        });
    }

    // ---- routing helpers

    /** A PlaylistSyncService.svc GET: t = user token, wrapped reply. */
    private void sync(final String method, final Fn f) {
        _s.route(SYNC + method, r -> {
            String user = _s.accounts.userOf(r.q("t"));
            if (user == null) return Reply.status(401);
            synchronized (this) { return Reply.wrapped(method, f.get(r, upper(user))); }
        });
    }

    /** A PlaylistService.svc POST: the user token is t inside the JSON request field, wrapped reply. */
    private void post(final String method, final Class<?> request, final Fn f) {
        _s.route(SERVICE + method, r -> {
            Object q = ReplacementServer.GSON.fromJson(r.q("request"), request);
            String t = q == null ? null : (String) request.getField("t").get(q);
            String user = _s.accounts.userOf(t);
            if (user == null) return Reply.status(401);
            synchronized (this) { return Reply.wrapped(method, f.get(r, upper(user))); }
        });
    }

    static String upper(String user) { return user == null ? "" : user.toUpperCase(Locale.ROOT); }

    /** The user of an EncUserName, B64(AES_light(UPPER(user))). */
    static String userOfEnc(String encUserName) { return upper(LibraryService.decrypt(Enc.light(), encUserName)); }

    Map<String, Stored> playlists(String user) {
        Map<String, Stored> m = _byUser.get(user);
        if (m == null) { m = new LinkedHashMap<>(); _byUser.put(user, m); }
        return m;
    }

    /** The playlist of a LoadPlaylist/DeletePlaylist key: B64(AES_light(EncUserName + "|" + guid)). */
    private Stored byKey(String k) {
        String[] parts = LibraryService.decrypt(Enc.light(), k).split("\\|", 2);
        return parts.length < 2 ? null : playlists(userOfEnc(parts[0])).get(parts[1].toLowerCase(Locale.ROOT));
    }

    private Stored bySid(String user, long sid) {
        for (Stored p : playlists(user).values()) if (p.sid == sid) return p;
        return null;
    }

    /** A user's playlists, for tests to look at or fill (guid → playlist). */
    public synchronized Map<String, Stored> of(String user) { return playlists(upper(user)); }

    // ---- PlaylistSyncService.svc

    private List<SyncHeader> headers(String user) {
        List<SyncHeader> out = new ArrayList<>();
        for (Stored p : playlists(user).values()) {
            SyncHeader h = new SyncHeader();
            h.id = p.rec.PlaylistID; h.n = p.rec.Name; h.t = p.rec.Type;
            h.s = p.rec.Items == null ? 0 : p.rec.Items.length;
            h.d = p.deleted ? 1 : 0;
            h.c = p.rec.ContentChangedDate; h.h = p.rec.HeaderChangedDate;
            out.add(h);
        }
        return out;
    }

    /** The record as LoadPlaylist sends it: Security carries ?ar=…&al=…&ah=…&g=… for the app to parse. */
    private PlaylistSyncRecord record(Stored p, boolean headerOnly) throws UnsupportedEncodingException {
        PlaylistSyncRecord src = p.rec;
        PlaylistSyncRecord rec = ReplacementServer.GSON.fromJson(ReplacementServer.GSON.toJson(src), PlaylistSyncRecord.class);
        if (rec.Name == null) rec.Name = "";
        if (headerOnly) rec.Items = null;
        else if (rec.Items == null) rec.Items = new String[0];
        rec.Security = "?ar=" + enc(p.artist) + "&al=" + enc(p.album) + "&ah=" + p.albumHash + "&g=" + enc(p.genre);
        return rec;
    }

    static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
    }

    /** POST UploadPlaylist: Security = B64(AES_light(UserToken|EncUserName|DeviceID)); Items null = header only. */
    private boolean upload(PlaylistSyncRecord in) {
        if (in == null || in.PlaylistID == null || in.PlaylistID.isEmpty()) return false;
        String[] sec = LibraryService.decrypt(Enc.light(), in.Security).split("\\|", 3);
        if (sec.length < 2 || _s.accounts.userOf(sec[0]) == null) return false;
        Map<String, Stored> m = playlists(userOfEnc(sec[1]));
        String guid = in.PlaylistID.toLowerCase(Locale.ROOT);
        Stored p = m.get(guid);
        if (p == null) {
            p = new Stored();
            p.sid = _nextSid++;
            p.created = LibraryService.now();
            m.put(guid, p);
        }
        String[] items = p.rec.Items;
        long content = p.rec.ContentChangedDate;
        in.Security = null;
        p.rec = in;
        if (in.Items == null) {
            in.Items = items;
            in.ContentChangedDate = content;
        } else {
            p.deleted = false;
            seed(p);
        }
        return true;
    }

    /** Artist, album and genre of a playlist: those of its first track in the library. */
    private void seed(Stored p) {
        p.artist = p.album = p.genre = null;
        p.albumHash = 0;
        if (p.rec.Items == null) return;
        for (String item : p.rec.Items) {
            Library.Track t = _s.library.track(LibraryService.ql(item.split(",")[0]));
            if (t != null) { p.artist = t.pn; p.album = t.an; p.albumHash = t.ah; p.genre = t.g; return; }
        }
    }

    private static int status(Stored p, long trackId) {
        if (p.rec.Items != null) {
            for (String item : p.rec.Items) {
                String[] v = item.split(",");
                if (v.length == 2 && LibraryService.ql(v[0]) == trackId) return (int) LibraryService.ql(v[1]);
            }
        }
        return 0;
    }

    /** The header as the app's PlaylistHeader carries it (sd/st/ms/mv/mg hold seed and mix values, see above). */
    private static PlaylistHeader header(Stored p) {
        PlaylistSyncRecord rec = p.rec;
        PlaylistHeader h = new PlaylistHeader();
        h.id = p.sid; h.sid = p.sid; h.u = rec.PlaylistID; h.n = rec.Name; h.t = rec.Type;
        h.sh = rec.IsShuffled; h.gp = rec.IsGapless; h.sd = rec.SeedId; h.st = rec.SeedType;
        h.ar = p.artist; h.al = p.album; h.ah = p.albumHash; h.g = p.genre;
        h.crd = p.created; h.chd = rec.HeaderChangedDate; h.cchd = rec.ContentChangedDate;
        h.pd = rec.PlayDate; h.pc = rec.PlayCount; h.ms = rec.MixStyle; h.mv = rec.MixVariety; h.mg = rec.MixGenre;
        return h;
    }
}
