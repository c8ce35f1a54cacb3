/*
 * Replacement server part: the music-library calls, computed from Library. Serves the cloud's WCF library
 * services (TrackService, ArtistService, AlbumService, GenreService, FolderService, the PlaylistService
 * GETs), AuthService's random songs and play counts, the web API's library calls (track, artist, search,
 * playlist, genre-group, utility) and the home computer's library state. Ratings, play counts, last-used
 * dates, genre groups and shuffle lists are kept here as the app changes them.
 */
package com.calrazo.stubs.server;

import com.calrazo.Crypto;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.stubs.server.Library.Track;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryService {
    public static final String WCF = "/HomeDJ/";
    /** The web API host the app reaches, for URLs handed to it. */
    public static final String WEB_API = "http://api.streamhub.example";
    static final long DAY = 86400000L;

    interface Fn { Object get(Req r) throws Exception; }

    // JSON shapes as the app reads them (protocol §5)
    static class LetterItem { String Letter; int Count; }
    static class SearchCountsItem { int ID; long Count; SearchCountsItem(int id, long count) { ID = id; Count = count; } }
    static class AutoCompleteItem { long ID; int Type; String L1, L2, L3; }
    static class RandomTrackInfo { int TrackNum; long TrackId; String Genre; String ArtistName; int Year; String Title; String AlbumName; int AlbumHash; }
    static class GenreGroup { long Id; String Name; String Details; int SongCount, ArtistCount, AlbumCount, GenreCount; }
    static class FolderItem { long[] id; int[] c; String n, l, r; int[] d; }
    static class Playlist { long id; String n, al, ar, g; long ah; long sid; int st; int t; boolean sf, gp, MixGenre; int c, s; }
    static class PlaylistItem { Track Track; long PlaylistItemId; int Status; long PlaylistId; }
    static class PlayFromSearchResult {
        int IdType; long Id; String GuidId; String Title; int Rank; String Album; int AlbumId; String Artist; int ArtistId;
        String Genre; int GenreId; long TrackId;
    }
    static class ReplayGain { String f; boolean c; float g, m, v; }
    static class ServerState { String Status; int TrackCount, SongsToValidate, MixableSongs; }
    static class ScanStatusItem { String Message, Type; ScanStatusItem(String m, String t) { Message = m; Type = t; } }

    /** A playlist file found on the home computer (the app's "imported" playlists, type 2). */
    static class Imported { long id; String name; List<Track> tracks = new ArrayList<>(); }
    static class Group { long id; String name; Set<Integer> genres = new LinkedHashSet<>(); }
    static class ShuffleList { List<Track> order = new ArrayList<>(); Set<String> seenBy = new HashSet<>(); }

    private final ReplacementServer _s;
    private final Library _lib;
    private final Random _random = new Random();
    private final Map<String, Long> _lastUsed = new HashMap<>();
    private final Map<String, Integer> _plays = new HashMap<>();
    private final Map<String, Long> _lastPlayed = new HashMap<>();
    private final List<Group> _groups = new ArrayList<>();
    private long _nextGroupId = 1;
    private final List<Imported> _imported = new ArrayList<>();
    private final Map<String, Long> _shuffleSeeds = new HashMap<>();
    private final Map<String, ShuffleList> _shuffleAll = new HashMap<>();
    private final Map<Long, List<Track>> _generated = new HashMap<>();
    private long _nextGenerated = 1;
    private final Map<String, long[]> _shares = new HashMap<>();
    private final Map<Long, float[]> _gains = new HashMap<>();
    private boolean _replayGainCleared;
    private final Set<String> _homeSongsRemoved = new HashSet<>();
    private long _lastScan = System.currentTimeMillis();
    private int _scans;
    /** What the app reported through the utility calls, for tests to look at. */
    public final List<String> streamingHeaders = Collections.synchronizedList(new ArrayList<String>());

    public LibraryService(ReplacementServer s) {
        _s = s;
        _lib = s.library;
        for (Library.Genre g : _lib.genres) {
            Imported p = new Imported();
            p.id = 5000 + g.id;
            p.name = g.n + " Collection";
            for (Track t : _lib.tracks) if (t.gid == g.id) p.tracks.add(t);
            _imported.add(p);
        }
        Group g = new Group();
        g.id = _nextGroupId++;
        g.name = "Mellow";
        g.genres.add(_lib.genre("Jazz").id);
        g.genres.add(_lib.genre("Classical").id);
        _groups.add(g);
    }

    void register() {
        registerAuth();
        registerTracks();
        registerArtists();
        registerAlbums();
        registerGenres();
        registerFolders();
        registerPlaylists();
        registerWebApi();
        registerHome();
    }

    // ---- routing helpers: token check, then the reply convention of each host

    /** A cloud WCF call: t = user token, wrapped reply. */
    private void wcf(String svc, final String method, final Fn f) {
        _s.route(WCF + svc + ".svc/" + method, r -> {
            if (_s.accounts.userOf(r.q("t")) == null) return Reply.status(401);
            synchronized (this) { return Reply.wrapped(method, f.get(r)); }
        });
    }

    /** A web API call: {action}/{user token}[/{id}], bare reply. */
    private void api(String path, final Fn f) {
        _s.route(path, r -> {
            if (_s.accounts.userOf(r.seg(0)) == null) return Reply.status(401);
            synchronized (this) { return Reply.bare(f.get(r)); }
        });
    }

    /** A home-computer call: t = server token, wrapped reply. */
    private void home(final String method, final Fn f) {
        _s.route(HomeComputer.BASE + method, r -> {
            if (_s.accounts.userOfServerToken(r.q("t")) == null) return Reply.status(401);
            synchronized (this) { return Reply.wrapped(method, f.get(r)); }
        });
    }

    static long ql(String v) {
        try { return v == null ? 0 : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static long ql(Req r, String name, long def) {
        String v = r.q(name);
        try { return v == null || v.isEmpty() ? def : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    static long now() { return System.currentTimeMillis(); }

    /** The text of a B64(AES(...)) value, or "" when it is missing or does not decrypt. */
    static String decrypt(Crypto c, String enc) {
        try { return enc == null ? "" : c.decryptFromBase64(enc); } catch (RuntimeException e) { return ""; }
    }

    // ---- AuthService.svc (library part)

    private void registerAuth() {
        wcf("AuthService", "GetRandomSongs", r -> randomInfos(all(false), r.qi("c", 10)));
        wcf("AuthService", "UpdatePlayCount", r -> { played(r.q("e"), ql(r, "id", 0)); return ""; });
        wcf("AuthService", "UpdateLastUsed", r -> { _lastUsed.put(key(r.q("e"), ql(r, "id", 0)), now()); return ""; });
    }

    static String key(String entity, long id) { return (entity == null ? "" : entity.toLowerCase(Locale.ROOT)) + ":" + id; }

    synchronized void played(String entity, long id) {
        if ("track".equalsIgnoreCase(entity)) {
            Track t = _lib.track(id);
            if (t != null) { t.playCount++; t.lastPlayed = now(); }
            return;
        }
        String k = key(entity, id);
        Integer n = _plays.get(k);
        _plays.put(k, n == null ? 1 : n + 1);
        _lastPlayed.put(k, now());
    }

    // ---- TrackService.svc

    private void registerTracks() {
        final String T = "TrackService";
        wcf(T, "Get", r -> resp(listOf(_lib.track(ql(r, "id", 0)))));
        wcf(T, "GetTracks", r -> resp(byIds(decrypt(Enc.light(), r.q("k")), ",")));
        wcf(T, "GetList", r -> page(sorted(recent(all(r.qb("fav")), r.q("sort"), r.qi("d", 0)), r.q("sort")), r));
        wcf(T, "GetFav", r -> page(sorted(all(true), null), r));
        wcf(T, "GetFavByGenre", r -> { int g = r.qi("g", 0); return page(sorted(filter(all(true), t -> t.gid == g), null), r); });
        wcf(T, "GetFavByArtist", r -> { int a = r.qi("a", 0); return page(sorted(filter(all(true), t -> t.pid == a), null), r); });
        wcf(T, "GetFavByAlbum", r -> { int a = r.qi("a", 0); return resp(sorted(filter(all(true), t -> t.aid == a), "TRACK_NUMBER")); });
        wcf(T, "GetListByGenre", r -> { int g = r.qi("g", 0); return page(sorted(filter(all(r.qb("fav")), t -> t.gid == g), r.q("sort")), r); });
        wcf(T, "GetListByArtist", r -> {
            int a = r.qi("a", 0); String s = r.q("s");
            return page(sorted(filter(all(r.qb("fav")), t -> t.pid == a && like(t.n, s)), r.q("sort")), r);
        });
        wcf(T, "GetListByFolder", r -> { long f = ql(r, "f", 0); return page(sorted(filter(all(r.qb("fav")), t -> under(t.folderId, f)), r.q("s")), r); });
        wcf(T, "GetListByAlbum", r -> {
            int a = r.qi("a", 0), dn = r.qi("dn", 0);
            return resp(sorted(filter(all(r.qb("fav")), t -> t.aid == a && (dn <= 0 || t.dn == dn)), r.q("sort")));
        });
        wcf(T, "GetListByAlbum2", r -> { int a = r.qi("a", 0); return page(sorted(filter(all(r.qb("fav")), t -> t.aid == a), r.q("sort")), r); });
        wcf(T, "GetListByGenreGroup", r -> {
            Set<Integer> gs = groupGenres(ql(r, "g", 0)); String s = r.q("s");
            return page(sorted(filter(all(false), t -> gs.contains(t.gid) && like(t.n, s)), r.q("sort")), r);
        });
        wcf(T, "Search", r -> { String s = r.q("s"); return page(sorted(filter(all(r.qb("fav")), t -> like(t.n, s)), r.q("sort")), r); });
        wcf(T, "CreateMix2", r -> {
            List<Track> m = mix(r.q("id"), r.qi("s", 200), r.qi("v", 0), r.qb("g"), r.qi("size", 0), ql(r, "ggid", 0));
            return m == null ? error("Invalid track id list") : resp(m);
        });
        wcf(T, "ShuffleByArtist", r -> { int a = r.qi("a", 0); return page(shuffled("artist:" + a, filter(all(r.qb("likes")), t -> t.pid == a), r), r); });
        wcf(T, "ShuffleByGenre", r -> { int g = r.qi("g", 0); return page(shuffled("genre:" + g, filter(all(r.qb("likes")), t -> t.gid == g), r), r); });
        wcf(T, "ShuffleByGenreGroup", r -> {
            long g = ql(r, "g", 0); Set<Integer> gs = groupGenres(g);
            return page(shuffled("group:" + g, filter(all(false), t -> gs.contains(t.gid)), r), r);
        });
        wcf(T, "ShuffleAll", r -> page(shuffled("all:" + r.qb("likes"), all(r.qb("likes")), r), r));
        wcf(T, "ShuffleByFolder", r -> { long f = ql(r, "f", 0); return page(shuffled("folder:" + f, filter(all(r.qb("likes")), t -> under(t.folderId, f)), r), r); });
        wcf(T, "GetShuffleList", r -> {
            List<Track> l = _generated.get(ql(r, "s", 0));
            return l == null ? error("Shuffle list not found") : page(l, r);
        });
        wcf(T, "GenerateShuffleBySearchFolder", r -> {
            String s = r.q("s");
            List<Library.Folder> fs = new ArrayList<>();
            for (Library.Folder f : _lib.folders) if (f.id != 1 && like(f.name, s)) fs.add(f);
            return generate(filter(all(r.qb("likes")), t -> { for (Library.Folder f : fs) if (under(t.folderId, f.id)) return true; return false; }));
        });
        wcf(T, "GenerateShuffleBySearchAlbum", r -> {
            String s = r.q("s");
            return (int) generate(filter(all(r.qb("likes")), t -> like(t.an, s)));
        });
        wcf(T, "GetFolderSongCount", r -> { long f = ql(r, "f", 0); return filter(all(r.qb("fav")), t -> under(t.folderId, f)).size(); });
        wcf(T, "SearchCounts", r -> searchCounts(r.q("s"), r.qb("fav")));
        wcf(T, "SearchAutoComplete", r -> autoComplete(r.q("s"), r.qb("fav")));
        wcf(T, "GetTrackIdByName", r -> {
            String ar = r.q("ar"), al = r.q("al"), n = r.q("n");
            for (Track t : _lib.tracks) {
                if (t.n.equalsIgnoreCase(n) && (ar == null || t.pn.equalsIgnoreCase(ar)) && (al == null || t.an.equalsIgnoreCase(al))) return t.id;
            }
            return 0L;
        });
        wcf(T, "GetLetters", r -> {
            int et = r.qi("et", 0); long eid = ql(r, "eid", 0);
            List<String> names = new ArrayList<>();
            for (Track t : all(r.qb("fav"))) if (inEntity(t, et, eid)) names.add(t.n);
            return letters(names, r.q("s"));
        });
        wcf(T, "RateSong", r -> rate(String.valueOf(ql(r, "id", 0)), r.qi("v", 0)));
        wcf(T, "RateSongs", r -> rate(r.q("ids"), r.qi("v", 0)));
        wcf(T, "GetReplayGain", r -> {
            Track t = _lib.track(ql(r, "id", 0));
            if (t == null) { ReplayGain g = new ReplayGain(); g.f = "NOTFOUND"; return g; }
            return replayGain(t);
        });
        wcf(T, "GetServerTrackInfo", r -> {
            Track t = _lib.track(ql(r, "id", 0));
            if (t == null) return null;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ReplayGain", _replayGainCleared ? 0 : Math.round(gain(t)[0]));
            m.put("FilePath", filePath(t));
            return m;
        });
        wcf(T, "CreateShareUrl", r -> {
            String[] p = decrypt(Enc.share(), r.q("id")).split("\\|");
            Track t = p.length > 1 ? _lib.track(ql(p[1])) : null;
            if (t == null || _s.accounts.userOf(p[0]) == null) return "ERROR: song not found";
            int days = p.length > 2 ? (int) ql(p[2]) : 7;
            String code = UUID.randomUUID().toString().replace("-", "");
            _shares.put(code, new long[]{t.id, days <= 0 ? Long.MAX_VALUE : now() + days * DAY});
            return WEB_API + Streaming.SHARE + "/" + code;
        });
        wcf(T, "ClearCache", r -> true);
    }

    private boolean inEntity(Track t, int et, long eid) {
        switch (et) {
            case 1: return t.pid == eid;
            case 2: return t.aid == eid;
            case 3: return t.gid == eid;
            case 4: return under(t.folderId, eid);
            case 10: return groupGenres(eid).contains(t.gid);
            default: return true;
        }
    }

    private String rate(String ids, int v) {
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            try {
                Track t = _lib.track(Long.parseLong(id.trim()));
                if (t != null) t.rating = v;
            } catch (NumberFormatException e) { }
        }
        return "";
    }

    /** Tracks added (or played, for RECENTLY_PLAYED) within d days of the library's latest such date. */
    private List<Track> recent(List<Track> ts, String sort, int days) {
        if (days <= 0) return ts;
        final boolean played = "RECENTLY_PLAYED".equals(sort);
        long ref = 0;
        for (Track t : _lib.tracks) ref = Math.max(ref, played ? t.lastPlayed : t.added);
        final long from = ref - days * DAY;
        return filter(ts, t -> (played ? t.lastPlayed : t.added) >= from && (!played || t.lastPlayed > 0));
    }

    private long generate(List<Track> ts) {
        List<Track> l = new ArrayList<>(ts);
        Collections.shuffle(l, _random);
        long id = _nextGenerated++;
        _generated.put(id, l);
        return id;
    }

    /**
     * A mix around the seed tracks: the first seed leads, then the other seeds, then the closest
     * tracks (same genre and artist first, varied by variety). Styles above 200 keep to the seeds'
     * genres, as does mixGenre; a genre group limits the mix to its genres.
     */
    List<Track> mix(String ids, int style, int variety, boolean mixGenre, int size, long genreGroupId) {
        List<Track> seeds = byIds(ids, ",");
        if (seeds.isEmpty()) return null;
        if (size <= 0) size = 25;
        final Set<Integer> genres = new HashSet<>(), artists = new HashSet<>();
        for (Track t : seeds) { genres.add(t.gid); artists.add(t.pid); }
        final Set<Integer> allowed = genreGroupId != 0 ? groupGenres(genreGroupId) : (mixGenre || style > 200 ? genres : null);
        final Random rnd = new Random(ids.hashCode() * 31L + variety);
        final Map<Long, Double> score = new HashMap<>();
        List<Track> rest = new ArrayList<>();
        for (Track t : _lib.tracks) {
            if (seeds.contains(t) || (allowed != null && !allowed.contains(t.gid))) continue;
            score.put(t.id, (genres.contains(t.gid) ? 0 : 10) + (artists.contains(t.pid) ? 0 : 3) + rnd.nextDouble() * (1 + Math.max(0, variety)));
            rest.add(t);
        }
        rest.sort(Comparator.comparingDouble(t -> score.get(t.id)));
        List<Track> out = new ArrayList<>(seeds);
        for (Track t : rest) { if (out.size() >= size) break; out.add(t); }
        return out;
    }

    private List<Track> shuffled(String key, List<Track> ts, Req r) {
        Long seed = _shuffleSeeds.get(key);
        if (seed == null || r.qi("o", r.qi("offset", 0)) <= 0) { seed = _random.nextLong(); _shuffleSeeds.put(key, seed); }
        List<Track> l = new ArrayList<>(ts);
        l.sort(Comparator.comparingLong(t -> t.id));
        Collections.shuffle(l, new Random(seed));
        return l;
    }

    private Object searchCounts(String s, boolean fav) {
        List<Track> ts = all(fav);
        List<SearchCountsItem> out = new ArrayList<>();
        int artists = 0, albums = 0, genres = 0, folders = 0;
        for (Library.Artist a : artistsOf(ts)) if (like(a.n, s)) artists++;
        for (Library.Album a : albumsOf(ts)) if (like(a.n, s)) albums++;
        for (Library.Genre g : genresOf(ts)) if (like(g.n, s)) genres++;
        for (Library.Folder f : _lib.folders) if (f.id != 1 && like(f.name, s) && !folderTracks(f.id, fav).isEmpty()) folders++;
        out.add(new SearchCountsItem(1, artists));
        out.add(new SearchCountsItem(2, albums));
        out.add(new SearchCountsItem(3, genres));
        out.add(new SearchCountsItem(4, filter(ts, t -> like(t.n, s)).size()));
        out.add(new SearchCountsItem(7, folders));
        return out;
    }

    private Object autoComplete(String s, boolean fav) {
        List<AutoCompleteItem> out = new ArrayList<>();
        List<Track> ts = all(fav);
        final int max = 10;
        int n = 0;
        for (Library.Artist a : sortedArtists(artistsOf(ts), null)) if (like(a.n, s) && n++ < max) out.add(ac(a.id, 1, a.n, a.n, a.g));
        n = 0;
        for (Library.Album a : sortedAlbums(albumsOf(ts), null)) if (like(a.n, s) && n++ < max) out.add(ac(a.id, 2, a.a, a.n, a.g));
        n = 0;
        for (Library.Genre g : sortedGenres(genresOf(ts), null)) if (like(g.n, s) && n++ < max) out.add(ac(g.id, 3, "", g.n, ""));
        n = 0;
        for (Track t : sorted(ts, null)) if (like(t.n, s) && n++ < max) out.add(ac(t.id, 4, t.pn, t.n, t.an));
        n = 0;
        for (Library.Folder f : _lib.folders) if (f.id != 1 && like(f.name, s) && !folderTracks(f.id, fav).isEmpty() && n++ < max) out.add(ac(f.id, 7, "", f.name, ""));
        n = 0;
        // the folders' files, named as the folder list names them (by their song)
        for (Track t : sorted(ts, null)) if (like(t.n, s) && n++ < max) out.add(ac(t.id, 8, t.pn, t.n, t.an));
        n = 0;
        for (Imported p : _imported) if (like(p.name, s) && n++ < max) out.add(ac(p.id, 9, "", p.name, ""));
        return out;
    }

    private static AutoCompleteItem ac(long id, int type, String l1, String l2, String l3) {
        AutoCompleteItem i = new AutoCompleteItem(); i.ID = id; i.Type = type; i.L1 = l1; i.L2 = l2; i.L3 = l3; return i;
    }

    // ---- replay gain: computed from the generated audio (RMS against a -14 dBFS reference, and peak)

    synchronized float[] gain(Track t) {
        float[] g = _gains.get(t.id);
        if (g == null) {
            byte[] a = _lib.audio(t);
            double sum = 0; int peak = 0;
            for (int i = 44; i < a.length; i++) { int v = (a[i] & 0xff) - 128; sum += v * v; peak = Math.max(peak, Math.abs(v)); }
            double rms = Math.sqrt(sum / Math.max(1, a.length - 44)) / 128.0;
            g = new float[]{(float) (-14 - 20 * Math.log10(Math.max(rms, 1e-6))), peak / 128f};
            _gains.put(t.id, g);
        }
        return g;
    }

    /** The track's replay gain as the app reads it; f is "NONE" (no gain) after ClearReplayGain until a scan. */
    synchronized ReplayGain replayGain(Track t) {
        ReplayGain r = new ReplayGain();
        if (_replayGainCleared) { r.f = "NONE"; r.c = false; r.g = -1000; r.m = -1000; return r; }
        float[] g = gain(t);
        r.f = ""; r.c = true; r.g = g[0]; r.m = g[0]; r.v = g[1];
        return r;
    }

    String filePath(Track t) {
        return String.format("D:\\Music\\%s\\%s\\%02d %s.%s", t.pn, t.an, t.i, t.n, t.t);
    }

    /** The track a share code stands for, or null if unknown or expired. */
    synchronized Track shared(String code) {
        long[] s = code == null ? null : _shares.get(code);
        return s == null || s[1] < now() ? null : _lib.track(s[0]);
    }

    // ---- ArtistService.svc

    private void registerArtists() {
        final String A = "ArtistService";
        wcf(A, "Get", r -> { int id = r.qi("id", 0); return resp(artistsOf(filter(all(false), t -> t.pid == id))); });
        wcf(A, "GetByName", r -> { String n = r.q("n"); return resp(artistsOf(filter(all(false), t -> t.pn.equalsIgnoreCase(n)))); });
        wcf(A, "GetList", r -> page(sortedArtists(artistsOf(all(r.qb("fav"))), r.q("sort")), r));
        wcf(A, "GetSimilar", r -> resp(similar(_lib.artist(r.qi("id", 0)))));
        wcf(A, "GetListByGenre", r -> { int g = r.qi("g", 0); return page(sortedArtists(artistsOf(filter(all(r.qb("fav")), t -> t.gid == g)), r.q("sort")), r); });
        wcf(A, "Search", r -> page(sortedArtists(named(artistsOf(all(r.qb("fav"))), r.q("s")), r.q("sort")), r));
        wcf(A, "Search2", r -> {
            int g = r.qi("g", 0);
            return page(sortedArtists(named(artistsOf(filter(all(r.qb("fav")), t -> g <= 0 || t.gid == g)), r.q("s")), r.q("sort")), r);
        });
        wcf(A, "GetListByGenreGroup", r -> {
            Set<Integer> gs = groupGenres(ql(r, "ggid", 0));
            return page(sortedArtists(named(artistsOf(filter(all(false), t -> gs.contains(t.gid))), r.q("s")), r.q("sort")), r);
        });
        wcf(A, "GetLetters", r -> {
            int g = r.qi("g", 0);
            List<String> names = new ArrayList<>();
            for (Library.Artist a : artistsOf(filter(all(r.qb("fav")), t -> g <= 0 || t.gid == g))) names.add(a.n);
            return letters(names, r.q("s"));
        });
        wcf(A, "GetLettersByGenreGroup", r -> {
            Set<Integer> gs = groupGenres(ql(r, "g", 0));
            List<String> names = new ArrayList<>();
            for (Library.Artist a : artistsOf(filter(all(false), t -> gs.contains(t.gid)))) names.add(a.n);
            return letters(names, r.q("s"));
        });
        wcf(A, "GetRandomSong", r -> { int id = r.qi("id", 0); return randomId(filter(all(false), t -> t.pid == id)); });
        wcf(A, "GetRandomSongs", r -> { int id = r.qi("id", 0); return randomInfos(filter(all(false), t -> t.pid == id), r.qi("c", 10)); });
    }

    /** Artists sharing the artist's genre, the artist itself left out. */
    private List<Library.Artist> similar(Library.Artist a) {
        if (a == null) return new ArrayList<>();
        return sortedArtists(artistsOf(filter(all(false), t -> t.g.equals(a.g) && t.pid != a.id)), null);
    }

    // ---- AlbumService.svc

    private void registerAlbums() {
        final String A = "AlbumService";
        wcf(A, "Get", r -> { int id = r.qi("id", 0); return resp(albumsOf(filter(all(false), t -> t.aid == id))); });
        wcf(A, "GetList", r -> {
            int a = r.qi("a", 0), g = r.qi("g", 0);
            return page(sortedAlbums(named(albumsOf(filter(all(r.qb("fav")), t -> (a <= 0 || t.pid == a) && (g <= 0 || t.gid == g))), r.q("s")), r.q("sort")), r);
        });
        wcf(A, "GetListByGenreGroup", r -> {
            Set<Integer> gs = groupGenres(ql(r, "ggid", 0));
            return page(sortedAlbums(named(albumsOf(filter(all(false), t -> gs.contains(t.gid))), r.q("s")), r.q("sort")), r);
        });
        wcf(A, "GetLetters", r -> {
            int a = r.qi("a", 0), g = r.qi("g", 0);
            List<String> names = new ArrayList<>();
            for (Library.Album al : albumsOf(filter(all(r.qb("fav")), t -> (a <= 0 || t.pid == a) && (g <= 0 || t.gid == g)))) names.add(al.n);
            return letters(names, r.q("s"));
        });
        wcf(A, "GetLettersByGenreGroup", r -> {
            Set<Integer> gs = groupGenres(ql(r, "ggid", 0));
            List<String> names = new ArrayList<>();
            for (Library.Album al : albumsOf(filter(all(false), t -> gs.contains(t.gid)))) names.add(al.n);
            return letters(names, r.q("s"));
        });
        wcf(A, "GetDisks", r -> {
            int id = r.qi("id", 0);
            Set<Integer> disks = new java.util.TreeSet<>();
            for (Track t : _lib.tracks) if (t.aid == id) disks.add(t.dn);
            int[] out = new int[disks.size()];
            int i = 0;
            for (int d : disks) out[i++] = d;
            return out;
        });
        wcf(A, "GetRandomSongs", r -> { int id = r.qi("id", 0); return randomInfos(filter(all(false), t -> t.aid == id), r.qi("c", 10)); });
    }

    // ---- GenreService.svc

    private void registerGenres() {
        final String G = "GenreService";
        wcf(G, "Get", r -> { int id = r.qi("id", 0); return resp(genresOf(filter(all(false), t -> t.gid == id))); });
        wcf(G, "GetList", r -> resp(sortedGenres(genresOf(all(r.qb("fav"))), r.q("sort"))));
        wcf(G, "Search", r -> resp(sortedGenres(named(genresOf(all(r.qb("fav"))), r.q("s")), r.q("sort"))));
        wcf(G, "GetListByTrackId", r -> {
            Track t = _lib.track(ql(r, "tid", 0));
            return resp(t == null ? new ArrayList<Library.Genre>() : sortedGenres(genresOf(filter(all(false), x -> x.gid == t.gid)), r.q("sort")));
        });
        wcf(G, "GetLetters", r -> {
            List<String> names = new ArrayList<>();
            for (Library.Genre g : genresOf(all(r.qb("fav")))) names.add(g.n);
            return letters(names, r.q("s"));
        });
        wcf(G, "GetRandomSong", r -> { int id = r.qi("id", 0); return randomId(filter(all(false), t -> t.gid == id)); });
        wcf(G, "GetRandomSongByGenreGroup", r -> { Set<Integer> gs = groupGenres(ql(r, "id", 0)); return randomId(filter(all(false), t -> gs.contains(t.gid))); });
        wcf(G, "GetRandomSongs", r -> { int id = r.qi("id", 0); return randomInfos(filter(all(false), t -> t.gid == id), r.qi("c", 10)); });
        wcf(G, "GetRandomSongsByGenreGroup", r -> {
            Set<Integer> gs = groupGenres(ql(r, "id", 0));
            int c = r.qi("c", 10);
            if (!r.qb("m")) return randomInfos(filter(all(false), t -> gs.contains(t.gid)), c);
            // forced mix: take the group's genres in turn
            List<List<Track>> per = new ArrayList<>();
            for (int g : gs) { List<Track> l = filter(all(false), t -> t.gid == g); Collections.shuffle(l, _random); if (!l.isEmpty()) per.add(l); }
            List<Track> out = new ArrayList<>();
            for (int i = 0; out.size() < c && !per.isEmpty(); i++) {
                List<Track> l = per.get(i % per.size());
                out.add(l.remove(0));
                if (l.isEmpty()) { per.remove(l); i--; }
            }
            return infos(out);
        });
    }

    // ---- FolderService.svc (root 1 → artist folders → album folders holding the tracks)

    private void registerFolders() {
        final String F = "FolderService";
        wcf(F, "GetList", r -> {
            long id = ql(r, "id", 1);
            String s = r.q("s");
            boolean fav = r.qb("fav"), foldersOnly = r.qb("f");
            List<FolderItem> items = new ArrayList<>();
            // f (the folder browser always sends true) keeps a search to folders; a folder's listing holds its files too
            if (s == null || s.isEmpty() || s.equals("%")) items.addAll(children(id, fav, false));
            else for (FolderItem i : descendants(id, fav)) if ((!foldersOnly || i.id[3] == 1) && like(i.n, s)) items.add(i);
            return page(sortedItems(items, r.q("sort")), r);
        });
        wcf(F, "SearchStartWith", r -> {
            String s = r.q("s");
            List<FolderItem> items = new ArrayList<>();
            for (FolderItem i : children(ql(r, "id", 1), r.qb("fav"), false)) if (like(i.n, s)) items.add(i);
            return page(sortedItems(items, r.q("sort")), r);
        });
        wcf(F, "Get", r -> resp(listOf(item(ql(r, "id", 0), false))));
        wcf(F, "GetLetters", r -> {
            List<String> names = new ArrayList<>();
            for (FolderItem i : children(ql(r, "id", 1), r.qb("fav"), false)) names.add(i.n);
            return letters(names, r.q("s"));
        });
        wcf(F, "GetTrackFolders", r -> {
            Track t = _lib.track(ql(r, "id", 0));
            List<Long> path = new ArrayList<>();
            for (Library.Folder f = t == null ? null : folder(t.folderId); f != null; f = folder(f.parent)) path.add(f.id);
            return path;
        });
        wcf(F, "GetRandomSongs", r -> { long f = ql(r, "f", 1); return randomInfos(folderTracks(f, false), r.qi("c", 10)); });
    }

    Library.Folder folder(long id) { for (Library.Folder f : _lib.folders) if (f.id == id) return f; return null; }

    /** Whether folder (or track folder) id lies in the tree under folder top (or is it); top 0, the root's parent, is the whole library. */
    boolean under(long id, long top) {
        for (Library.Folder f = folder(id); f != null; f = folder(f.parent)) if (f.id == top || f.parent == top) return true;
        return false;
    }

    private List<Track> folderTracks(long folderId, boolean fav) { return filter(all(fav), t -> under(t.folderId, folderId)); }

    private List<FolderItem> children(long parent, boolean fav, boolean foldersOnly) {
        List<FolderItem> out = new ArrayList<>();
        for (Library.Folder f : _lib.folders) {
            if (f.parent != parent || f.id == parent) continue;
            FolderItem i = item(f.id, fav);
            if (i != null) out.add(i);
        }
        if (!foldersOnly) for (Track t : all(fav)) if (t.folderId == parent) out.add(item(t));
        return out;
    }

    private List<FolderItem> descendants(long top, boolean fav) {
        List<FolderItem> out = new ArrayList<>();
        for (Library.Folder f : _lib.folders) {
            if (f.id == top || !under(f.id, top)) continue;
            FolderItem i = item(f.id, fav);
            if (i != null) out.add(i);
        }
        for (Track t : folderTracks(top, fav)) out.add(item(t));
        return out;
    }

    /** The folder (or, for a track id, the track entry) as a FolderItem; null for an empty (or unknown) folder. */
    private FolderItem item(long id, boolean fav) {
        Library.Folder f = folder(id);
        if (f == null) { Track t = _lib.track(id); return t == null ? null : item(t); }
        List<Track> ts = folderTracks(id, fav);
        if (ts.isEmpty() && fav) return null;
        FolderItem i = new FolderItem();
        int dur = 0; long created = Long.MAX_VALUE;
        Set<String> albums = new HashSet<>(), artists = new HashSet<>();
        for (Track t : ts) { dur += t.d; created = Math.min(created, t.added); albums.add(t.an); artists.add(t.pn); }
        i.id = new long[]{f.id, f.parent, 0, 1};
        i.c = new int[]{ts.size(), dur, 0};
        i.n = f.name;
        i.l = albums.size() == 1 ? albums.iterator().next() : "";
        i.r = artists.size() == 1 ? artists.iterator().next() : "";
        i.d = date(ts.isEmpty() ? _lastScan : created);
        return i;
    }

    private FolderItem item(Track t) {
        FolderItem i = new FolderItem();
        i.id = new long[]{t.id, t.folderId, t.id, 0};
        i.c = new int[]{1, t.d, t.i};
        i.n = t.n;
        i.l = t.an;
        i.r = t.pn;
        i.d = date(t.added);
        return i;
    }

    /** [year, month (0-based, as GregorianCalendar takes it), day]. */
    private static int[] date(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)};
    }

    private List<FolderItem> sortedItems(List<FolderItem> items, String sort) {
        Comparator<FolderItem> folderFirst = Comparator.comparingLong(i -> -i.id[3]);
        Comparator<FolderItem> byName = Comparator.comparing(i -> i.n.toLowerCase(Locale.ROOT));
        Comparator<FolderItem> c;
        if ("RECENTLY_ADDED".equals(sort)) c = folderFirst.thenComparing((a, b) -> compareDate(b.d, a.d)).thenComparing(byName);
        else if ("TRACK_NUMBER".equals(sort)) c = folderFirst.thenComparingInt(i -> i.c[2]).thenComparing(byName);
        else c = folderFirst.thenComparing(byName);
        List<FolderItem> l = new ArrayList<>(items);
        l.sort(c);
        return l;
    }

    private static int compareDate(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    // ---- PlaylistService.svc GETs: the home computer's playlist files (imported playlists, type 2)

    private void registerPlaylists() {
        final String P = "PlaylistService";
        wcf(P, "GetList", r -> {
            int type = r.qi("type", 0);
            long id = ql(r, "id", 0);
            String s = r.q("s");
            boolean fav = r.qb("fav");
            List<Playlist> out = new ArrayList<>();
            if (type == 2) for (Imported p : _imported) if ((id <= 0 || p.id == id) && like(p.name, s)) { Playlist pl = playlist(p, fav); if (pl.c > 0 || !fav) out.add(pl); }
            return page(sortedPlaylists(out, r.q("sort")), r);
        });
        wcf(P, "GetItems", r -> {
            Imported p = imported(ql(r, "id", 0));
            List<PlaylistItem> items = new ArrayList<>();
            if (p != null) {
                int n = 0;
                for (Track t : p.tracks) {
                    n++;
                    if (r.qb("fav") && t.rating <= 0) continue;
                    PlaylistItem i = new PlaylistItem();
                    i.Track = t; i.PlaylistItemId = n; i.Status = 0; i.PlaylistId = p.id;
                    items.add(i);
                }
            }
            return page(items, r);
        });
        wcf(P, "UpdatePlayCount", r -> { played("playlist", ql(r, "id", 0)); return ""; });
    }

    private Imported imported(long id) { for (Imported p : _imported) if (p.id == id) return p; return null; }

    private Playlist playlist(Imported p, boolean fav) {
        Playlist pl = new Playlist();
        pl.id = p.id; pl.n = p.name; pl.t = 2;
        for (Track t : p.tracks) {
            if (fav && t.rating <= 0) continue;
            if (pl.c++ == 0) { pl.al = t.an; pl.ar = t.pn; pl.g = t.g; pl.ah = t.ah; }
            pl.s += t.d;
        }
        return pl;
    }

    private List<Playlist> sortedPlaylists(List<Playlist> l, String sort) {
        Comparator<Playlist> byName = Comparator.comparing(p -> p.n.toLowerCase(Locale.ROOT));
        Comparator<Playlist> c;
        switch (sort == null ? "" : sort) {
            case "MOST_PLAYED": c = desc(p -> plays("playlist", p.id)); break;
            case "LONGEST_PLAY": c = desc(p -> p.s); break;
            case "SHORTER_PLAY": c = asc(p -> p.s); break;
            case "RECENTLY_PLAYED": c = desc(p -> lastPlayed("playlist", p.id)); break;
            case "RECENTLY_ADDED": c = desc(p -> p.id); break;
            default: c = byName;
        }
        List<Playlist> out = new ArrayList<>(l);
        out.sort(c.thenComparing(byName));
        return out;
    }

    // ---- web API library calls (bare replies; the token is the first path segment after the action)

    private void registerWebApi() {
        api("/mobile/track/GetListById", r -> byIds(r.q("ids"), "\\."));
        api("/mobile/track/CreateMix", r -> webMix(r));
        api("/mobile/track/CreateAutoMix2", r -> webMix(r));
        api("/mobile/track/ShuffleJustAdded", r -> slice(shuffled("justadded", recent(all(false), "RECENTLY_ADDED", r.qi("cutoffDays", 30)), r), r.qi("offset", 0), r.qi("limit", 50)));
        api("/mobile/track/ShuffleJustPlayed", r -> slice(shuffled("justplayed", recent(all(false), "RECENTLY_PLAYED", r.qi("cutoffDays", 30)), r), r.qi("offset", 0), r.qi("limit", 50)));
        api("/mobile/track/ShuffleAll", this::shuffleAll);
        api("/mobile/track/ClearReplayGain", r -> { _replayGainCleared = true; return true; });
        api("/mobile/artist/GetSimilar", r -> {
            String n = r.q("artist");
            for (Library.Artist a : _lib.artists) if (a.n.equalsIgnoreCase(n)) return similar(a);
            return new ArrayList<Library.Artist>();
        });
        api("/mobile/artist/GetRandomSongsByArtist", r -> {
            int a = r.qi("artistId", 0), g = r.qi("genreId", 0);
            long f = ql(r, "folderId", 0);
            return randomInfos(filter(all(false), t -> (a == 0 || t.pid == a) && (g == 0 || t.gid == g) && (f == 0 || under(t.folderId, f))), r.qi("limit", 10));
        });
        api("/mobile/search/PlayFromSearch", r -> {
            List<PlayFromSearchResult> l = search(r.q("query"), r.q("artist"), r.q("album"), r.q("genre"), r.q("title"));
            return l.isEmpty() ? null : l.get(0);
        });
        api("/mobile/search/Search", r -> search(r.q("query"), null, null, null, null));
        api("/mobile/playlist/IsShuffleAllListChanged", r -> {
            ShuffleList l = _shuffleAll.get(r.q("name"));
            return l != null && !l.seenBy.contains(r.q("did") == null ? "" : r.q("did"));
        });
        registerGenreGroups();
        registerUtility();
    }

    private Object webMix(Req r) {
        List<Track> m = mix(r.q("trackIds"), r.qi("style", 200), r.qi("variety", 0), r.qb("mixGenre"), r.qi("size", 0), ql(r, "genreGroupId", 0));
        return m == null ? new ArrayList<Track>() : m;
    }

    /** ShuffleAll: offset -1 builds the named list anew (least recently played first, ties at random). */
    private Object shuffleAll(Req r) {
        String name = r.q("name") == null ? "" : r.q("name");
        String device = r.headers == null ? null : header(r, "DeviceID");
        int offset = r.qi("offset", 0), limit = r.qi("limit", 50);
        ShuffleList l = _shuffleAll.get(name);
        if (offset < 0 || l == null) {
            l = new ShuffleList();
            List<Track> ts = new ArrayList<>(_lib.tracks);
            Collections.shuffle(ts, _random);
            ts.sort(Comparator.comparingLong(t -> t.lastPlayed));
            l.order = ts;
            _shuffleAll.put(name, l);
            offset = 0;
        }
        if (device != null) l.seenBy.add(device);
        List<JsonElement> v = new ArrayList<>();
        int pos = offset;
        for (Track t : slice(l.order, offset, limit)) {
            JsonObject o = ReplacementServer.GSON.toJsonTree(t).getAsJsonObject();
            o.addProperty("Pos", ++pos);
            o.addProperty("Status", 0);
            v.add(o);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", l.order.size());
        m.put("v", v);
        return m;
    }

    static String header(Req r, String name) {
        if (r.headers == null) return null;
        for (Map.Entry<String, List<String>> e : r.headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        }
        return null;
    }

    /**
     * Voice search: the query (optionally "title by artist") matched against imported playlists,
     * artists, albums, songs and genres; best match first.
     */
    private List<PlayFromSearchResult> search(String query, String artist, String album, String genre, String title) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("play ")) q = q.substring(5).trim();
        String by = null;
        int i = q.lastIndexOf(" by ");
        if (i > 0) { by = q.substring(i + 4).trim(); q = q.substring(0, i).trim(); }
        List<PlayFromSearchResult> out = new ArrayList<>();
        boolean any = artist != null || album != null || genre != null || title != null;
        if (!any) {
            for (Imported p : _imported) {
                int rank = rank(p.name, q);
                if (rank > 0) { PlayFromSearchResult x = new PlayFromSearchResult(); x.IdType = -1; x.Id = p.id; x.Title = p.name; x.Rank = rank; out.add(x); }
            }
        }
        for (Library.Artist a : artistsOf(all(false))) {
            int rank = any ? (artist != null && album == null && title == null ? rank(a.n, artist.toLowerCase(Locale.ROOT)) : 0) : rank(a.n, q);
            if (rank <= 0) continue;
            PlayFromSearchResult x = result(0, a.id, a.n, rank);
            x.Artist = a.n; x.ArtistId = a.id; x.Album = a.an; x.Genre = a.g; x.GenreId = _lib.genre(a.g).id;
            out.add(x);
        }
        for (Library.Album a : albumsOf(all(false))) {
            int rank = any ? (album != null && title == null ? rank(a.n, album.toLowerCase(Locale.ROOT)) : 0) : rank(a.n, q);
            if (rank <= 0 || !matches(a.a, by != null ? by : artist)) continue;
            PlayFromSearchResult x = result(1, a.id, a.n, rank + (by != null ? 20 : 0));
            x.Album = a.n; x.AlbumId = a.id; x.Artist = a.a; x.ArtistId = artistId(a.a); x.Genre = a.g; x.GenreId = _lib.genre(a.g).id;
            out.add(x);
        }
        for (Track t : all(false)) {
            int rank = any ? (title != null ? rank(t.n, title.toLowerCase(Locale.ROOT)) : 0) : rank(t.n, q);
            if (rank <= 0 || !matches(t.pn, by != null ? by : artist) || !matches(t.an, album)) continue;
            PlayFromSearchResult x = result(2, t.id, t.n, rank + (by != null ? 20 : 0));
            x.TrackId = t.id; x.Album = t.an; x.AlbumId = t.aid; x.Artist = t.pn; x.ArtistId = t.pid; x.Genre = t.g; x.GenreId = t.gid;
            out.add(x);
        }
        for (Library.Genre g : genresOf(all(false))) {
            int rank = any ? (genre != null && artist == null && album == null && title == null ? rank(g.n, genre.toLowerCase(Locale.ROOT)) : 0) : rank(g.n, q);
            if (rank <= 0) continue;
            PlayFromSearchResult x = result(3, g.id, g.n, rank);
            x.Genre = g.n; x.GenreId = g.id;
            out.add(x);
        }
        out.sort((a, b) -> a.Rank != b.Rank ? Integer.compare(b.Rank, a.Rank) : Integer.compare(a.IdType, b.IdType));
        return out;
    }

    private static PlayFromSearchResult result(int type, long id, String title, int rank) {
        PlayFromSearchResult x = new PlayFromSearchResult(); x.IdType = type; x.Id = id; x.Title = title; x.Rank = rank; return x;
    }

    private static int rank(String name, String q) {
        if (q == null || q.isEmpty()) return 0;
        String n = name.toLowerCase(Locale.ROOT);
        return n.equals(q) ? 100 : n.startsWith(q) ? 80 : n.contains(q) ? 60 : 0;
    }

    private static boolean matches(String name, String want) {
        return want == null || want.isEmpty() || name.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
    }

    private int artistId(String name) { for (Library.Artist a : _lib.artists) if (a.n.equals(name)) return a.id; return 0; }

    // ---- web API genre groups: a group's Details are its genre names joined by ", "

    private void registerGenreGroups() {
        final String GG = "/mobile/genre-group/";
        api(GG + "list", r -> {
            if (r.seg(1) != null) {
                long id = ql(r.seg(1));
                List<GenreGroup> out = new ArrayList<>();
                for (Library.Genre g : sortedGenres(genresOf(filter(all(false), t -> groupGenres(id).contains(t.gid))), r.q("sort"))) {
                    GenreGroup x = new GenreGroup();
                    x.Id = g.id; x.Name = g.n; x.Details = ""; x.SongCount = g.sc; x.ArtistCount = g.ac; x.AlbumCount = g.alc; x.GenreCount = 1;
                    out.add(x);
                }
                return out;
            }
            List<GenreGroup> out = new ArrayList<>();
            for (Group g : _groups) out.add(genreGroup(g.id, g.name, g.genres));
            String sort = r.q("orderBy");
            Comparator<GenreGroup> byName = Comparator.comparing(g -> g.Name.toLowerCase(Locale.ROOT));
            Comparator<GenreGroup> c = "MOST_TRACKS".equals(sort) ? desc(g -> g.SongCount) : "MOST_ARTISTS".equals(sort) ? desc(g -> g.ArtistCount)
                : "MOST_ALBUMS".equals(sort) ? desc(g -> g.AlbumCount) : byName;
            out.sort(c.thenComparing(byName));
            if (r.qb("showAll")) {
                Set<Integer> everything = new LinkedHashSet<>();
                for (Library.Genre g : _lib.genres) everything.add(g.id);
                out.add(0, genreGroup(-1, "All Genres", everything));
            }
            return out;
        });
        api(GG + "create", r -> {
            String name = r.q("name") == null ? "" : r.q("name").trim();
            if (name.isEmpty() || group(name) != null) return 0L;
            Group g = new Group();
            g.id = _nextGroupId++;
            g.name = name;
            _groups.add(g);
            return g.id;
        });
        api(GG + "save", r -> {
            Group g = group(ql(r.seg(1)));
            if (g == null) return 0L;
            if (r.q("name") != null && !r.q("name").trim().isEmpty()) g.name = r.q("name").trim();
            if (r.q("det") != null) {
                g.genres.clear();
                for (String id : decrypt(Enc.strong(), r.q("det")).split("\\|")) {
                    try { int gid = Integer.parseInt(id.trim()); if (genreById(gid) != null) g.genres.add(gid); } catch (NumberFormatException e) { }
                }
            }
            return g.id;
        });
        api(GG + "delete", r -> { Group g = group(ql(r.seg(1))); return g != null && _groups.remove(g); });
        api(GG + "remove", r -> {
            Group g = group(ql(r.seg(1)));
            Library.Genre ge = r.q("genre") == null ? null : genreByName(r.q("genre"));
            return g != null && ge != null && g.genres.remove(ge.id);
        });
        api(GG + "add", r -> {
            Group g = group(ql(r.seg(1)));
            if (g == null) return "ERR";
            Library.Genre ge = r.q("genre") == null ? null : genreByName(r.q("genre"));
            if (ge == null) return "NOTFOUND";
            return g.genres.add(ge.id) ? "OK" : "DUP";
        });
    }

    private GenreGroup genreGroup(long id, String name, Set<Integer> genres) {
        GenreGroup x = new GenreGroup();
        x.Id = id; x.Name = name;
        List<String> names = new ArrayList<>();
        for (int gid : genres) { Library.Genre g = genreById(gid); if (g != null) names.add(g.n); }
        x.Details = String.join(", ", names);
        List<Track> ts = filter(all(false), t -> genres.contains(t.gid));
        x.SongCount = ts.size();
        x.ArtistCount = artistsOf(ts).size();
        x.AlbumCount = albumsOf(ts).size();
        x.GenreCount = names.size();
        return x;
    }

    private Group group(long id) { for (Group g : _groups) if (g.id == id) return g; return null; }
    private Group group(String name) { for (Group g : _groups) if (g.name.equalsIgnoreCase(name)) return g; return null; }
    private Library.Genre genreById(int id) { for (Library.Genre g : _lib.genres) if (g.id == id) return g; return null; }
    private Library.Genre genreByName(String n) { for (Library.Genre g : _lib.genres) if (g.n.equalsIgnoreCase(n.trim())) return g; return null; }

    /** The genre ids of a genre group; -1 stands for all genres. */
    Set<Integer> groupGenres(long groupId) {
        Set<Integer> out = new HashSet<>();
        if (groupId == -1) { for (Library.Genre g : _lib.genres) out.add(g.id); return out; }
        Group g = group(groupId);
        if (g != null) out.addAll(g.genres);
        return out;
    }

    // ---- web API utility calls (CheckServerVersion is CloudService's)

    private void registerUtility() {
        final String U = "/mobile/utility/";
        api(U + "GetScanStatus", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            List<ScanStatusItem> st = new ArrayList<>();
            st.add(new ScanStatusItem(String.format("Library scan complete: %d songs, %d albums, %d artists", _lib.tracks.size(), _lib.albums.size(), _lib.artists.size()), "Library"));
            st.add(new ScanStatusItem(_replayGainCleared ? "Replay gain not calculated" : "Replay gain complete", "ReplayGain"));
            m.put("Statuses", st);
            m.put("Total", _lib.tracks.size());
            return m;
        });
        api(U + "CheckHome", r -> 1);
        api(U + "RemoveComputerSongs", r -> {
            JsonObject req = ReplacementServer.GSON.fromJson(decrypt(Enc.strong(), r.q("str")), JsonObject.class);
            if (req == null || !req.has("Token") || !r.seg(0).equals(req.get("Token").getAsString())) return -1;
            // 0: the home computer is still connected, so its songs stay; 1: their removal starts; 2: removed before
            Accounts.Account a = _s.accounts.get(_s.accounts.userOf(r.seg(0)));
            if (a == null || a.homeServerConnected) return 0;
            return _homeSongsRemoved.add(a.user.toLowerCase(Locale.ROOT)) ? 1 : 2;
        });
        api(U + "GetReplayGainPctComplete", r -> _replayGainCleared ? 0 : 100);
        api(U + "IsConnected", r -> true);
        api(U + "PostStreamingHeaders", r -> { streamingHeaders.add(r.q("headers")); return true; });
    }

    // ---- the home computer's library state

    private void registerHome() {
        home("GetServerState", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            ServerState a = new ServerState();
            a.Status = _replayGainCleared ? "Pending" : "Ready";
            a.TrackCount = _lib.tracks.size();
            a.SongsToValidate = _replayGainCleared ? _lib.tracks.size() : 0;
            a.MixableSongs = _lib.tracks.size();
            ServerState l = new ServerState();
            l.Status = "Ready";
            l.TrackCount = _lib.tracks.size();
            l.SongsToValidate = 0;
            l.MixableSongs = _lib.tracks.size();
            m.put("Analyzer", a);
            m.put("Library", l);
            return m;
        });
        home("StartLibraryScan", r -> { scanned(); return ""; });
        home("RefreshLibrary", r -> { scanned(); return true; });
    }

    private void scanned() {
        _scans++;
        _lastScan = now();
        _replayGainCleared = false;
    }

    // ---- track sets, entities and sorting

    List<Track> all(boolean favOnly) {
        List<Track> out = new ArrayList<>();
        for (Track t : _lib.tracks) if (!favOnly || t.rating > 0) out.add(t);
        return out;
    }

    static <T> List<T> filter(Collection<T> in, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : in) if (p.test(t)) out.add(t);
        return out;
    }

    static <T> List<T> listOf(T t) {
        List<T> l = new ArrayList<>();
        if (t != null) l.add(t);
        return l;
    }

    /** Tracks for a list of ids in that order; empty slots and unknown ids are left out. */
    List<Track> byIds(String ids, String separatorRegex) {
        List<Track> out = new ArrayList<>();
        if (ids == null) return out;
        for (String id : ids.split(separatorRegex)) {
            try {
                Track t = _lib.track(Long.parseLong(id.trim()));
                if (t != null) out.add(t);
            } catch (NumberFormatException e) { }
        }
        return out;
    }

    /** SQL LIKE (case-insensitive, % and _ wildcards); text without wildcards matches anywhere. */
    static boolean like(String value, String pattern) {
        // A null pattern matches every value here, unlike SQL, where LIKE with a NULL pattern
        // yields unknown and so selects no row.
        if (pattern == null) return true;
        String p = pattern.trim();
        if (p.isEmpty() || p.equals("%")) return true;
        String v = value == null ? "" : value;
        // A pattern with neither % nor _ matches wherever it occurs inside the value, so "note"
        // matches "Blue Note Trio". SQL LIKE differs: such a pattern must match the whole value,
        // character for character.
        if (p.indexOf('%') < 0 && p.indexOf('_') < 0) return v.toUpperCase(Locale.ROOT).contains(p.toUpperCase(Locale.ROOT));
        StringBuilder re = new StringBuilder();
        for (char ch : p.toCharArray()) {
            if (ch == '%') re.append(".*");
            else if (ch == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        Matcher m = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(v);
        return m.matches();
    }

    private <T> List<T> named(List<T> items, String s) {
        return filter(items, x -> like(x instanceof Library.Artist ? ((Library.Artist) x).n : x instanceof Library.Album ? ((Library.Album) x).n : ((Library.Genre) x).n, s));
    }

    /** LetterResp: the next letter after the prefix s, with how many names start with prefix + letter. */
    static Map<String, Object> letters(Collection<String> names, String s) {
        String prefix = s == null ? "" : s.replace("%", "").toUpperCase(Locale.ROOT);
        TreeMap<String, Integer> counts = new TreeMap<>();
        for (String n : names) {
            String u = n == null ? "" : n.toUpperCase(Locale.ROOT);
            if (u.length() <= prefix.length() || !u.startsWith(prefix)) continue;
            String letter = u.substring(prefix.length(), prefix.length() + 1);
            Integer c = counts.get(letter);
            counts.put(letter, c == null ? 1 : c + 1);
        }
        List<LetterItem> v = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) { LetterItem i = new LetterItem(); i.Letter = e.getKey(); i.Count = e.getValue(); v.add(i); }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", v.size());
        m.put("v", v);
        return m;
    }

    /** XResp of a whole list. */
    static Map<String, Object> resp(List<?> all) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", all.size());
        m.put("v", all);
        return m;
    }

    /** XResp of one page (o, l) of the list; c is the full count. */
    static Map<String, Object> page(List<?> all, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", all.size());
        m.put("v", slice(all, r.qi("o", 0), r.qi("l", 0)));
        return m;
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", 0);
        m.put("v", new ArrayList<Object>());
        m.put("em", message);
        m.put("et", "ServerException");
        return m;
    }

    static <T> List<T> slice(List<T> all, int o, int l) {
        int from = Math.max(0, Math.min(o, all.size()));
        int to = l <= 0 ? all.size() : (int) Math.min((long) from + l, all.size());
        return new ArrayList<>(all.subList(from, to));
    }

    private Object randomId(List<Track> ts) { return ts.isEmpty() ? 0L : ts.get(_random.nextInt(ts.size())).id; }

    private List<RandomTrackInfo> randomInfos(List<Track> ts, int count) {
        List<Track> l = new ArrayList<>(ts);
        Collections.shuffle(l, _random);
        return infos(slice(l, 0, Math.max(0, count)));
    }

    private static List<RandomTrackInfo> infos(List<Track> ts) {
        List<RandomTrackInfo> out = new ArrayList<>();
        for (Track t : ts) {
            RandomTrackInfo i = new RandomTrackInfo();
            i.TrackNum = t.i; i.TrackId = t.id; i.Genre = t.g; i.ArtistName = t.pn; i.Year = t.y; i.Title = t.n; i.AlbumName = t.an; i.AlbumHash = (int) t.ah;
            out.add(i);
        }
        return out;
    }

    List<Library.Album> albumsOf(Collection<Track> ts) {
        Map<Integer, Library.Album> m = new LinkedHashMap<>();
        for (Track t : ts) {
            Library.Album a = m.get(t.aid);
            if (a == null) {
                Library.Album src = _lib.album(t.aid);
                a = new Library.Album();
                a.id = src.id; a.n = src.n; a.h = src.h; a.a = src.a; a.y = src.y; a.g = src.g;
                m.put(t.aid, a);
            }
            a.c++;
            a.d += t.d;
        }
        return new ArrayList<>(m.values());
    }

    List<Library.Artist> artistsOf(Collection<Track> ts) {
        Map<Integer, Library.Artist> m = new LinkedHashMap<>();
        Map<Integer, Set<Integer>> albums = new HashMap<>();
        for (Track t : ts) {
            Library.Artist a = m.get(t.pid);
            if (a == null) {
                Library.Artist src = _lib.artist(t.pid);
                a = new Library.Artist();
                a.id = src.id; a.n = src.n; a.g = src.g;
                m.put(t.pid, a);
                albums.put(t.pid, new HashSet<Integer>());
            }
            a.sc++;
            a.d += t.d;
            if (albums.get(t.pid).add(t.aid)) a.ac++;
            Library.Album al = _lib.album(t.aid);
            if (a.an == null || al.y > _lib.album(a.aid).y) { a.aid = al.id; a.an = al.n; a.ah = al.h; }
        }
        return new ArrayList<>(m.values());
    }

    List<Library.Genre> genresOf(Collection<Track> ts) {
        Map<Integer, Library.Genre> m = new LinkedHashMap<>();
        Map<Integer, Set<Integer>> artists = new HashMap<>(), albums = new HashMap<>();
        for (Track t : ts) {
            Library.Genre g = m.get(t.gid);
            if (g == null) {
                g = new Library.Genre();
                g.id = t.gid; g.n = t.g;
                m.put(t.gid, g);
                artists.put(t.gid, new HashSet<Integer>());
                albums.put(t.gid, new HashSet<Integer>());
            }
            g.sc++;
            if (artists.get(t.gid).add(t.pid)) g.ac++;
            if (albums.get(t.gid).add(t.aid)) g.alc++;
        }
        return new ArrayList<>(m.values());
    }

    // play counts, dates and last use of albums, artists and playlists, over their tracks and their own records

    private long plays(String kind, long id) {
        Integer own = _plays.get(key(kind, id));
        long n = own == null ? 0 : own;
        for (Track t : _lib.tracks) if (owns(kind, id, t)) n += t.playCount;
        return n;
    }

    private long lastPlayed(String kind, long id) {
        Long own = _lastPlayed.get(key(kind, id));
        long n = own == null ? 0 : own;
        for (Track t : _lib.tracks) if (owns(kind, id, t)) n = Math.max(n, t.lastPlayed);
        return n;
    }

    private long added(String kind, long id) {
        long n = 0;
        for (Track t : _lib.tracks) if (owns(kind, id, t)) n = Math.max(n, t.added);
        return n;
    }

    private long lastUsed(String kind, long id) {
        Long own = _lastUsed.get(key(kind, id));
        return own == null ? 0 : own;
    }

    private boolean owns(String kind, long id, Track t) {
        switch (kind) {
            case "album": return t.aid == id;
            case "artist": return t.pid == id;
            case "genre": return t.gid == id;
            case "playlist": { Imported p = imported(id); return p != null && p.tracks.contains(t); }
            default: return t.id == id;
        }
    }

    static <T> Comparator<T> desc(ToLongFunction<T> f) { return (a, b) -> Long.compare(f.applyAsLong(b), f.applyAsLong(a)); }
    static <T> Comparator<T> asc(ToLongFunction<T> f) { return (a, b) -> Long.compare(f.applyAsLong(a), f.applyAsLong(b)); }

    /** Tracks in the order of an OrderBy name; ALPHABETICAL (by title) when none or unknown. */
    List<Track> sorted(List<Track> ts, String sort) {
        Comparator<Track> byTitle = Comparator.comparing(t -> t.n.toLowerCase(Locale.ROOT));
        Comparator<Track> byAlbum = Comparator.<Track, String>comparing(t -> t.an.toLowerCase(Locale.ROOT)).thenComparingInt(t -> t.dn).thenComparingInt(t -> t.i);
        Comparator<Track> c;
        switch (sort == null ? "" : sort) {
            case "MOST_PLAYED": c = desc(t -> t.playCount); break;
            case "RECENTLY_USED": c = desc(t -> Math.max(lastUsed("track", t.id), t.lastPlayed)); break;
            case "RECENTLY_PLAYED": c = desc(t -> t.lastPlayed); break;
            case "RECENTLY_ADDED": c = desc(t -> t.added); break;
            case "TRACK_NUMBER": c = byAlbum; break;
            case "YEAR_RELEASED": c = Comparator.<Track>comparingInt(t -> -t.y).thenComparing(byAlbum); break;
            case "LONGEST_PLAY": c = desc(t -> t.d); break;
            case "SHORTER_PLAY": c = asc(t -> t.d); break;
            default: c = byTitle;
        }
        List<Track> out = new ArrayList<>(ts);
        out.sort(c.thenComparing(byTitle).thenComparingLong(t -> t.id));
        return out;
    }

    List<Library.Album> sortedAlbums(List<Library.Album> l, String sort) {
        Comparator<Library.Album> byName = Comparator.comparing(a -> a.n.toLowerCase(Locale.ROOT));
        Comparator<Library.Album> c;
        switch (sort == null ? "" : sort) {
            case "MOST_TRACKS": c = desc(a -> a.c); break;
            case "MOST_PLAYED": c = desc(a -> plays("album", a.id)); break;
            case "LONGEST_PLAY": c = desc(a -> a.d); break;
            case "SHORTER_PLAY": c = asc(a -> a.d); break;
            case "RECENTLY_ADDED": c = desc(a -> added("album", a.id)); break;
            case "RECENTLY_USED": c = desc(a -> lastUsed("album", a.id)); break;
            case "RECENTLY_PLAYED": c = desc(a -> lastPlayed("album", a.id)); break;
            case "YEAR_RELEASED": c = desc(a -> a.y); break;
            default: c = byName;
        }
        List<Library.Album> out = new ArrayList<>(l);
        out.sort(c.thenComparing(byName));
        return out;
    }

    List<Library.Artist> sortedArtists(List<Library.Artist> l, String sort) {
        Comparator<Library.Artist> byName = Comparator.comparing(a -> a.n.toLowerCase(Locale.ROOT));
        Comparator<Library.Artist> c;
        switch (sort == null ? "" : sort) {
            case "MOST_ALBUMS": c = desc(a -> a.ac); break;
            case "MOST_TRACKS": c = desc(a -> a.sc); break;
            case "MOST_PLAYED": c = desc(a -> plays("artist", a.id)); break;
            case "LONGEST_PLAY": c = desc(a -> a.d); break;
            case "SHORTER_PLAY": c = asc(a -> a.d); break;
            case "RECENTLY_ADDED": c = desc(a -> added("artist", a.id)); break;
            case "RECENTLY_USED": c = desc(a -> lastUsed("artist", a.id)); break;
            case "RECENTLY_PLAYED": c = desc(a -> lastPlayed("artist", a.id)); break;
            case "YEAR_RELEASED": c = desc(a -> _lib.album(a.aid).y); break;
            default: c = byName;
        }
        List<Library.Artist> out = new ArrayList<>(l);
        out.sort(c.thenComparing(byName));
        return out;
    }

    List<Library.Genre> sortedGenres(List<Library.Genre> l, String sort) {
        Comparator<Library.Genre> byName = Comparator.comparing(g -> g.n.toLowerCase(Locale.ROOT));
        Comparator<Library.Genre> c;
        switch (sort == null ? "" : sort) {
            case "MOST_ARTISTS": c = desc(g -> g.ac); break;
            case "MOST_ALBUMS": c = desc(g -> g.alc); break;
            case "MOST_TRACKS": c = desc(g -> g.sc); break;
            case "MOST_PLAYED": c = desc(g -> plays("genre", g.id)); break;
            default: c = byName;
        }
        List<Library.Genre> out = new ArrayList<>(l);
        out.sort(c.thenComparing(byName));
        return out;
    }
}
