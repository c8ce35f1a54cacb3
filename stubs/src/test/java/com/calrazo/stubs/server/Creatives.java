/*
 * Replacement server part: the cloud's artwork choices ("creatives"). Every artist and album of the library
 * has a few generated creatives (images/artwork/for-artist, for-album; the image itself at
 * images/creative/{t}/{uuid}); set-artist and set-album record the user's choice (any creative, e.g. one
 * found under another name), which the user-picked artwork (images/artwork/user) and the cloud artwork
 * (images/artwork/GetArt) then return.
 */
package com.calrazo.stubs.server;

import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Creatives {
    public static final String CREATIVE = "/images/creative";
    /** Creatives each artist and each album has. */
    public static final int PER_ENTITY = 3;
    private static final int[] COLOURS = {0xD32F2F, 0x1976D2, 0x388E3C, 0xFBC02D, 0x7B1FA2, 0x00796B, 0xF57C00, 0x5D4037};
    private static final Pattern ALBUM_KEY = Pattern.compile("^(-?\\d+)#\\w+#(.*)$", Pattern.DOTALL);

    /** The JSON shape the app reads (CreativeInfo). */
    static class CreativeInfo { String Id; int Width, Height, Type; }

    /** An applied creative: the artwork it gives, and whether an album's songs show it too. */
    public static class Choice {
        public String creativeId;
        public boolean allSongs;
    }

    private final ReplacementServer _s;
    /** "user|artist|album" (album "" for an artist) → the creative the user applied. */
    public final Map<String, Choice> choices = new ConcurrentHashMap<>();
    /** How long applying a creative takes (a slow network or service), in ms. */
    public volatile long applyDelayMs;

    public Creatives(ReplacementServer s) { _s = s; }

    void register() {
        _s.route(Streaming.ARTWORK + "for-artist", r -> {
            if (user(r) == null) return Reply.status(401);
            Library.Artist a = artist(r.q("artist"));
            return a == null ? Reply.status(404) : Reply.bare(infos("artist:" + key(a.n, "")));
        });
        _s.route(Streaming.ARTWORK + "for-album", r -> {
            if (user(r) == null) return Reply.status(401);
            Library.Album a = album(r.q("artist"), r.q("album"));
            return a == null ? Reply.status(404) : Reply.bare(infos("album:" + key(a.a, a.n)));
        });
        _s.route(CREATIVE + "/set-artist", r -> {
            String user = user(r);
            if (user == null) return Reply.status(401);
            Thread.sleep(applyDelayMs);
            Library.Artist a = artist(r.q("artist"));
            if (a == null || r.q("creativeId") == null || entityOf(r.q("creativeId")) == null) return Reply.bare(false);
            choose(user, a.n, "", r.q("creativeId"), false);
            return Reply.bare(true);
        });
        _s.route(CREATIVE + "/set-album", r -> {
            String user = user(r);
            if (user == null) return Reply.status(401);
            Thread.sleep(applyDelayMs);
            Library.Album a = album(r.q("artist"), r.q("album"));
            if (a == null || r.q("creativeId") == null || entityOf(r.q("creativeId")) == null) return Reply.bare(false);
            choose(user, a.a, a.n, r.q("creativeId"), r.qb("allSongs"));
            return Reply.bare(true);
        });
        // images/creative/{t}/{uuid}: the creative's image
        _s.route(CREATIVE, r -> {
            if (user(r) == null) return Reply.status(401);
            String id = r.seg(1);
            return id == null || entityOf(id) == null ? Reply.status(404) : Reply.bytes("image/png", image(id, r.qi("size", 300)));
        });
        _s.route(Streaming.ARTWORK + "user", r -> {
            String user = user(r);
            if (user == null) return Reply.status(401);
            Choice c = chosen(user, r.q("artist"), r.q("album"), r.q("name"));
            return c == null ? Reply.status(404) : Reply.bytes("image/png", image(c.creativeId, r.qi("size", 300)));
        });
        _s.route(Streaming.ARTWORK + "GetArt", r -> {
            String user = user(r);
            if (user == null) return Reply.status(401);
            Choice c = chosen(user, r.q("artist"), r.q("album"), r.q("name"));
            if (c != null) return Reply.bytes("image/png", image(c.creativeId, r.qi("size", 300)));
            Library.Album a = album(r.q("artist"), r.q("album"), LibraryService.ql(r, "hash", 0));
            return a == null ? Reply.status(404) : Reply.bytes("image/png", Streaming.png(a, r.qi("size", 300)));
        });
    }

    private String user(Req r) { return _s.accounts.userOf(r.seg(0)); }

    private void choose(String user, String artist, String album, String creativeId, boolean allSongs) {
        Choice c = new Choice();
        c.creativeId = creativeId;
        c.allSongs = allSongs;
        choices.put(user.toLowerCase(Locale.ROOT) + "|" + key(artist, album), c);
    }

    /**
     * The creative the user applied that an artwork request names: the album's (for a song of the album only
     * when applied to all its songs), else, for a request without an album, the artist's.
     */
    Choice chosen(String user, String artist, String albumKey, String song) {
        String album = albumName(albumKey);
        String u = user.toLowerCase(Locale.ROOT) + "|";
        if (!album.isEmpty()) {
            Library.Album a = album(artist, album);
            Choice c = a == null ? null : choices.get(u + key(a.a, a.n));
            return c != null && (song == null || song.isEmpty() || c.allSongs) ? c : null;
        }
        Library.Artist a = artist(artist);
        return a == null ? null : choices.get(u + key(a.n, ""));
    }

    /** The creatives of an entity ("artist:…" or "album:…"): ids made from its name, so they stay the same. */
    static List<String> ids(String entity) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < PER_ENTITY; k++) out.add(UUID.nameUUIDFromBytes((entity + "#" + k).getBytes(StandardCharsets.UTF_8)).toString());
        return out;
    }

    private static List<CreativeInfo> infos(String entity) {
        List<CreativeInfo> out = new ArrayList<>();
        for (String id : ids(entity)) {
            CreativeInfo c = new CreativeInfo();
            c.Id = id; c.Width = 300; c.Height = 300; c.Type = entity.startsWith("album:") ? 2 : 1;
            out.add(c);
        }
        return out;
    }

    private static boolean of(String entity, String creativeId) {
        return creativeId != null && ids(entity).contains(creativeId.toLowerCase(Locale.ROOT));
    }

    /** The entity a creative belongs to, or null when no artist or album of the library has it. */
    String entityOf(String creativeId) {
        for (Library.Artist a : _s.library.artists) if (of("artist:" + key(a.n, ""), creativeId)) return "artist:" + key(a.n, "");
        for (Library.Album a : _s.library.albums) if (of("album:" + key(a.a, a.n), creativeId)) return "album:" + key(a.a, a.n);
        return null;
    }

    /** The colour a creative's image shows (its entity's k-th creative). */
    public int colour(String creativeId) {
        String entity = entityOf(creativeId);
        int k = ids(entity).indexOf(creativeId.toLowerCase(Locale.ROOT));
        return COLOURS[Math.floorMod(entity.hashCode() + k, COLOURS.length)];
    }

    /** A creative's image: a square PNG of its colour with a white frame, stored without compression. */
    public byte[] image(String creativeId, int size) throws IOException {
        size = Math.max(16, Math.min(size, 128));
        int colour = colour(creativeId);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int frame = size / 8;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean edge = x < frame || y < frame || x >= size - frame || y >= size - frame;
                img.setRGB(x, y, edge ? 0xFFFFFF : colour);
            }
        }
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(1f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bo)) {
            w.setOutput(out);
            w.write(null, new IIOImage(img, null, null), p);
        } finally {
            w.dispose();
        }
        return bo.toByteArray();
    }

    private static String key(String artist, String album) {
        return (artist == null ? "" : artist.trim().toLowerCase(Locale.ROOT)) + "|" + (album == null ? "" : album.trim().toLowerCase(Locale.ROOT));
    }

    /** The album name of an album key ("hash#…#name") or of a plain name. */
    private static String albumName(String album) {
        if (album == null) return "";
        Matcher m = ALBUM_KEY.matcher(album.trim());
        return (m.matches() ? m.group(2) : album).trim();
    }

    private Library.Artist artist(String name) {
        for (Library.Artist a : _s.library.artists) if (a.n.equalsIgnoreCase(name == null ? "" : name.trim())) return a;
        return null;
    }

    private Library.Album album(String artist, String album) { return album(artist, album, 0); }

    /** The album a request names: by hash (from the key or the hash parameter), else by name (and artist). */
    private Library.Album album(String artist, String album, long hash) {
        if (album != null) {
            Matcher m = ALBUM_KEY.matcher(album.trim());
            if (m.matches() && hash == 0) hash = Long.parseLong(m.group(1));
        }
        for (Library.Album a : _s.library.albums) if (hash != 0 && a.h == hash) return a;
        String name = albumName(album);
        Library.Album byName = null;
        for (Library.Album a : _s.library.albums) {
            if (!a.n.equalsIgnoreCase(name)) continue;
            if (artist == null || artist.trim().isEmpty() || a.a.equalsIgnoreCase(artist.trim())) return a;
            if (byName == null) byName = a;
        }
        return byName;
    }
}
