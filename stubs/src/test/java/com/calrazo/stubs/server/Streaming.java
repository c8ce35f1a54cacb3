/*
 * Replacement server part: streaming and artwork. Serves the stream info (mobile/track/info), the stream
 * URLs it hands out (…/track-stream/…, read from the start and at the quality that the app appends, with the
 * …/track-stop/… abort), shared-song links, the home
 * computer's StreamFile2, GetPreview, StopConversion, GetArtwork2 and ClearArtworkCache, and the web API's
 * artwork images. Audio is Library.audio(track); artwork is a small PNG generated per album.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Security.Enc;
import com.calrazo.stubs.server.Library.Track;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Installs stream, share, home-computer and artwork handlers on the shared server. Most handlers
 * first resolve the caller, by the URL token with accounts.userOf or by the t parameter with
 * userOfServerToken, and answer 401 when that gives null. info finds a track by id, or else by
 * title, album and artist, records a play, and returns a URL under STREAM carrying the same token
 * and the track id. The STREAM route, like the share and StreamFile2 routes, hands the track to
 * audio, which honours one bytes= Range (206 with Content-Range, or 416 past the end) and answers
 * 404 for ids in library.missingFiles. info and STREAM also answer 404 for ids in refused. refused
 * and streamed are static, so every instance and every test shares them, while stopped belongs to
 * each instance. png fills a square of 16 to 128 pixels with a colour picked by album id and a
 * lighter centre square.
 */
public class Streaming {
    public static final String INFO = "/mobile/track/info";
    public static final String STREAM = "/mobile/track-stream";
    public static final String STOP = "/mobile/track-stop";
    public static final String SHARE = "/share";
    public static final String ARTWORK = "/images/artwork/";
    private static final Pattern ALBUM_KEY = Pattern.compile("^(-?\\d+)#\\w+#(.*)$", Pattern.DOTALL);
    private static final int[] COLOURS = {0x3F51B5, 0xE91E63, 0x009688, 0xFF9800, 0x9C27B0, 0x4CAF50, 0x795548, 0x607D8B};

    private final ReplacementServer _s;
    private final LibraryService _lib;
    /** Track ids whose stream the app aborted (-stop/ URL or StopConversion), for tests to look at. */
    public final List<Long> stopped = Collections.synchronizedList(new ArrayList<Long>());
    /** Track ids the server refuses to stream (their files can no longer be read), for tests to set. */
    public static final Set<Long> refused = Collections.synchronizedSet(new HashSet<Long>());
    /** The streams served from the stream URLs, as "{track id} from {start} at quality {quality}" (what the app asked), for tests to look at. */
    public static final List<String> streamed = Collections.synchronizedList(new ArrayList<String>());

    public Streaming(ReplacementServer s, LibraryService lib) { _s = s; _lib = lib; }

    void register() {
        _s.route(INFO, this::info);
        _s.route(STREAM, r -> {
            if (_s.accounts.userOf(r.seg(0)) == null) return Reply.status(401);
            Track t = _s.library.track(LibraryService.ql(r.seg(1)));
            if (t == null || refused.contains(t.id)) return Reply.status(404);
            long from = start(r);
            streamed.add(t.id + " from " + from + " at quality " + r.q("quality"));
            return audio(r, t, from);
        });
        _s.route(STOP, r -> {
            if (_s.accounts.userOf(r.seg(0)) == null) return Reply.status(401);
            stopped.add(LibraryService.ql(r.seg(1)));
            return Reply.bare(true);
        });
        _s.route(SHARE, r -> {
            Track t = _lib.shared(r.seg(0));
            return t == null ? Reply.status(410) : audio(r, t, 0);
        });
        _s.route(HomeComputer.BASE + "StreamFile2", r -> {
            if (_s.accounts.userOfServerToken(r.q("t")) == null) return Reply.status(401);
            Track t = "HASHED".equals(r.q("artist")) ? _s.library.track(LibraryService.ql(r, "track", 0)) : byNames(r.q("track"), r.q("album"), r.q("artist"));
            return t == null ? Reply.status(404) : audio(r, t, start(r));
        });
        _s.route(HomeComputer.BASE + "StopConversion", r -> {
            if (_s.accounts.userOfServerToken(r.q("t")) == null) return Reply.status(401);
            stopped.add(LibraryService.ql(r, "fileName", 0));
            return Reply.wrapped("StopConversion", "");
        });
        _s.route(HomeComputer.BASE + "GetPreview", r -> {
            if (_s.accounts.userOfServerToken(r.q("t")) == null) return Reply.status(401);
            Track t = _s.library.track(LibraryService.ql(r, "id", 0));
            return t == null ? Reply.status(404) : Reply.bytes("audio/wav", preview(t));
        });
        _s.route(HomeComputer.BASE + "GetArtwork2", r -> {
            if (_s.accounts.userOfServerToken(r.q("t")) == null) return Reply.status(401);
            Library.Album a = album(r.q("artist"), r.q("album"));
            // 100 bytes or less means "no artwork" to the app
            return a == null ? Reply.bytes("image/png", new byte[0]) : Reply.bytes("image/png", png(a, r.qb("thumb") ? 64 : 128));
        });
        _s.route(HomeComputer.BASE + "ClearArtworkCache", r -> {
            if (_s.accounts.userOfServerToken(r.q("t")) == null) return Reply.status(401);
            return Reply.wrapped("ClearArtworkCache", true);
        });
        // GetArt and the artwork the user picked (user) are Creatives'
        _s.route(ARTWORK + "search", r -> artwork(r, true));
        _s.route(ARTWORK + "clear", r -> _s.accounts.userOf(r.seg(0)) == null ? Reply.status(401) : Reply.bare(null));
    }

    /** GET mobile/track/info/{t}?request=B64(AES_stream(JSON StreamInfoRequest)): where and how to stream a track. */
    private Reply info(Req r) throws Exception {
        String token = r.seg(0);
        if (_s.accounts.userOf(token) == null) return Reply.status(401);
        String json = LibraryService.decrypt(Enc.stream(), r.q("request"));
        JsonObject req;
        try { req = json.isEmpty() ? null : ReplacementServer.GSON.fromJson(json, JsonObject.class); } catch (RuntimeException e) { req = null; }
        if (req == null) return Reply.status(400);
        if (req.has("t") && !req.get("t").isJsonNull() && _s.accounts.userOf(req.get("t").getAsString()) == null) return Reply.status(401);
        Track t = req.has("id") ? _s.library.track(req.get("id").getAsLong()) : null;
        if (t == null) t = byNames(str(req, "s"), str(req, "a"), str(req, "p"));
        if (t == null || refused.contains(t.id)) return Reply.status(404);
        _lib.played("track", t.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("AlbumName", t.an);
        m.put("ArtistName", t.pn);
        m.put("SongTitle", t.n);
        m.put("ReplayGain", _lib.replayGain(t));
        // no query of its own: the app appends "?gain=…&fromPosition=…&quality=…" (player, cast) or "&gain=…&start=…&quality=…" (download)
        m.put("Url", LibraryService.WEB_API + STREAM + "/" + token + "/" + t.id);
        m.put("Request", String.valueOf(t.id));
        return Reply.bare(m);
    }

    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }

    /** Where the stream starts, in bytes: start= (download, StreamFile2) or fromPosition= (player, cast). */
    private static long start(Req r) {
        for (String k : new String[]{"start", "fromPosition"}) {
            try { if (r.q(k) != null) return Math.max(0, Long.parseLong(r.q(k).trim())); } catch (NumberFormatException e) { }
        }
        return 0;
    }

    private Track byNames(String title, String album, String artist) {
        String albumName = album;
        if (album != null) { Matcher m = ALBUM_KEY.matcher(album); if (m.matches()) albumName = m.group(2); }
        for (Track t : _s.library.tracks) {
            if (t.n.equalsIgnoreCase(title) && (albumName == null || albumName.isEmpty() || t.an.equalsIgnoreCase(albumName))
                && (artist == null || artist.isEmpty() || t.pn.equalsIgnoreCase(artist))) return t;
        }
        return null;
    }

    /** The track's audio from byte 'from' (or the range header), with the metadata headers the app reads. */
    private Reply audio(Req r, Track t, long from) {
        if (_s.library.missingFiles.contains(t.id)) return Reply.status(404);
        byte[] all = _s.library.audio(t);
        long to = all.length - 1;
        boolean partial = false;
        String range = LibraryService.header(r, "range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String[] se = range.trim().substring(6).split(",")[0].split("-", -1);
            try {
                if (!se[0].trim().isEmpty()) {
                    from = Long.parseLong(se[0].trim());
                    if (se.length > 1 && !se[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(se[1].trim()));
                } else if (se.length > 1 && !se[1].trim().isEmpty()) {
                    from = Math.max(0, all.length - Long.parseLong(se[1].trim()));
                }
                partial = true;
            } catch (NumberFormatException e) { }
        }
        if (from >= all.length || from > to) {
            Reply rep = Reply.status(416);
            rep.headers.put("Content-Range", "bytes */" + all.length);
            return rep;
        }
        Reply rep = Reply.bytes("audio/wav", Arrays.copyOfRange(all, (int) from, (int) to + 1));
        if (partial) {
            rep.status = 206;
            rep.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        }
        rep.headers.put("Accept-Ranges", "bytes");
        rep.headers.put("data-size", String.valueOf(all.length));
        rep.headers.put("file-extention", t.t);
        rep.headers.put("file-bitrate", String.valueOf(t.b));
        rep.headers.put("file-cbr", "1");
        rep.headers.put("tag-size", "0");
        rep.headers.put("tmp-file", "stream-" + t.id + "." + t.t);
        return rep;
    }

    /** A preview: about ten seconds from a third into the track, as its own WAV file. */
    private byte[] preview(Track t) {
        byte[] all = _s.library.audio(t);
        ByteBuffer in = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        int rate = in.getInt(24), blockAlign = in.getShort(32);
        int data = all.length - 44;
        int n = Math.min(data, rate * blockAlign * 10);
        int off = Math.min(data - n, (data / 3) / blockAlign * blockAlign);
        ByteBuffer h = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        h.put(all, 0, 36).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n).put(all, 44 + off, n);
        h.putInt(4, 36 + n);
        return h.array();
    }

    /** Web API artwork: the album's PNG, or 404 when there is none (or for user-picked art). */
    private Reply artwork(Req r, boolean generated) throws IOException {
        if (_s.accounts.userOf(r.seg(0)) == null) return Reply.status(401);
        Library.Album a = generated ? album(r.q("artist"), r.q("album"), LibraryService.ql(r, "hash", 0)) : null;
        if (a == null) return Reply.status(404);
        return Reply.bytes("image/png", png(a, r.qi("size", 300)));
    }

    private Library.Album album(String artist, String album) { return album(artist, album, 0); }

    /** The album an artwork request names: by hash (from the key "hash#…#name" or the hash parameter), else by name. */
    private Library.Album album(String artist, String album, long hash) {
        String name = album == null ? "" : album.trim();
        Matcher m = ALBUM_KEY.matcher(name);
        if (m.matches()) { if (hash == 0) hash = Long.parseLong(m.group(1)); name = m.group(2).trim(); }
        for (Library.Album a : _s.library.albums) if (hash != 0 && a.h == hash) return a;
        if (name.isEmpty()) return null;
        Library.Album byName = null;
        for (Library.Album a : _s.library.albums) {
            if (!a.n.equalsIgnoreCase(name)) continue;
            if (artist == null || artist.isEmpty() || a.a.equalsIgnoreCase(artist)) return a;
            if (byName == null) byName = a;
        }
        return byName;
    }

    /** A square PNG (uncompressed, so it is never mistaken for "no artwork"): the album's colour with a lighter square in the middle. */
    public static byte[] png(Library.Album a, int size) throws IOException {
        size = Math.max(16, Math.min(size, 128));
        int colour = COLOURS[(a.id - 1 + COLOURS.length) % COLOURS.length];
        int light = blend(colour, 0xFFFFFF, 0.45);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int lo = size / 4, hi = size - size / 4;
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int c = x >= lo && x < hi && y >= lo && y < hi ? light : colour;
                raw.write(c >> 16 & 0xff); raw.write(c >> 8 & 0xff); raw.write(c & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(Deflater.NO_COMPRESSION));
        d.write(raw.toByteArray());
        d.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static int blend(int c, int w, double f) {
        int r = (int) ((c >> 16 & 0xff) * (1 - f) + (w >> 16 & 0xff) * f);
        int g = (int) ((c >> 8 & 0xff) * (1 - f) + (w >> 8 & 0xff) * f);
        int b = (int) ((c & 0xff) * (1 - f) + (w & 0xff) * f);
        return r << 16 | g << 8 | b;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
        o.flush();
    }
}
