/*
 * Replacement server part: the small music library that the replacement server serves (artists, albums,
 * genres, folders and tracks), with generated audio for each track. Every library reply is computed from it.
 */
package com.calrazo.stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Library {
    /** JSON shapes as the app reads them (protocol: Track, Album, Artist, Genre). */
    public static class Track {
        public long id; public String n; public int i; public int d; public int b; public String t; public String uid;
        public int aid; public String an; public long ah; public int y; public int pid; public String pn; public String g;
        public int gid; public int dn;
        transient long folderId; transient int playCount; transient long added; transient long lastPlayed; transient int rating;
    }
    public static class Album { public int id; public String n; public long h; public String a; public int c; public int y; public String g; public int d; }
    public static class Artist { public int id; public String n; public int ac; public int sc; public String g; public int d; public int aid; public String an; public long ah; }
    public static class Genre { public int id; public String n; public int ac; public int alc; public int sc; }
    public static class Folder { public long id; public long parent; public String name; }

    public final List<Genre> genres = new ArrayList<>();
    public final List<Artist> artists = new ArrayList<>();
    public final List<Album> albums = new ArrayList<>();
    public final List<Track> tracks = new ArrayList<>();
    public final List<Folder> folders = new ArrayList<>();
    /** Tracks whose file the home computer can no longer read: their audio is not found. */
    public final Set<Long> missingFiles = ConcurrentHashMap.newKeySet();

    private static final String[] GENRES = {"Rock", "Jazz", "Electronic", "Classical"};
    // artist name, genre index
    private static final Object[][] ARTISTS = {
        {"Amber Lanes", 0}, {"The Quiet Hours", 0}, {"Blue Note Trio", 1}, {"Circuit Garden", 2}, {"Nova Pulse", 2}, {"Chamber Strings", 3}};
    // album name, artist index, year, track titles
    private static final Object[][] ALBUMS = {
        {"First Light", 0, 2004, new String[]{"Morning Road", "Paper Sky", "Lantern", "Open Window"}},
        {"Harbour", 0, 2009, new String[]{"Tidewater", "Salt and Stone", "Last Ferry"}},
        {"Long Evenings", 1, 2012, new String[]{"Slow Clock", "Candle Smoke", "Afterglow", "Quiet Street"}},
        {"Late Set", 2, 1998, new String[]{"Walking Bass", "Smoky Room", "Blue Hour", "Midnight Swing"}},
        {"Signals", 3, 2016, new String[]{"Boot Sequence", "Packet Loss", "Carrier Wave"}},
        {"Overgrowth", 3, 2019, new String[]{"Moss Protocol", "Fern Logic", "Root Access", "Canopy"}},
        {"Pulse Width", 4, 2021, new String[]{"Square One", "Sawtooth", "Low Pass", "Resonance"}},
        {"Autumn Suite", 5, 1987, new String[]{"Allegro", "Adagio", "Minuet", "Finale"}}};

    public Library() {
        for (int g = 0; g < GENRES.length; g++) {
            Genre ge = new Genre(); ge.id = g + 1; ge.n = GENRES[g]; genres.add(ge);
        }
        Folder root = new Folder(); root.id = 1; root.parent = 0; root.name = "Music"; folders.add(root);
        for (int a = 0; a < ARTISTS.length; a++) {
            Artist ar = new Artist(); ar.id = a + 1; ar.n = (String) ARTISTS[a][0]; ar.g = GENRES[(Integer) ARTISTS[a][1]]; artists.add(ar);
            Folder f = new Folder(); f.id = 10 + ar.id; f.parent = root.id; f.name = ar.n; folders.add(f);
        }
        long trackId = 1001;
        for (int al = 0; al < ALBUMS.length; al++) {
            Artist ar = artists.get((Integer) ALBUMS[al][1]);
            Genre ge = genre(ar.g);
            Album album = new Album(); album.id = al + 1; album.n = (String) ALBUMS[al][0]; album.a = ar.n; album.y = (Integer) ALBUMS[al][2];
            album.g = ge.n; album.h = 7000 + album.id; albums.add(album);
            Folder f = new Folder(); f.id = 100 + album.id; f.parent = 10 + ar.id; f.name = album.n; folders.add(f);
            String[] titles = (String[]) ALBUMS[al][3];
            for (int i = 0; i < titles.length; i++) {
                Track t = new Track();
                t.id = trackId++; t.n = titles[i]; t.i = i + 1; t.d = 10 + (int) (t.id % 7) * 3; t.b = 64; t.t = "wav";
                t.uid = "00000000-0000-0000-0000-00000000" + t.id; t.aid = album.id; t.an = album.n; t.ah = album.h; t.y = album.y;
                t.pid = ar.id; t.pn = ar.n; t.g = ge.n; t.gid = ge.id; t.dn = 1; t.folderId = f.id;
                t.playCount = (int) (t.id * 7 % 11); t.added = 1600000000000L + t.id * 86400000L; t.lastPlayed = t.playCount == 0 ? 0 : 1700000000000L + t.id * 3600000L;
                tracks.add(t);
                album.c++; album.d += t.d;
            }
            ar.ac++; ar.sc += album.c; ar.d += album.d; ar.aid = album.id; ar.an = album.n; ar.ah = album.h;
        }
        for (Genre ge : genres) {
            for (Artist ar : artists) if (ar.g.equals(ge.n)) ge.ac++;
            for (Album al : albums) if (al.g.equals(ge.n)) { ge.alc++; ge.sc += al.c; }
        }
    }

    public Genre genre(String name) { for (Genre g : genres) if (g.n.equals(name)) return g; return null; }
    public Track track(long id) { for (Track t : tracks) if (t.id == id) return t; return null; }
    public Album album(int id) { for (Album a : albums) if (a.id == id) return a; return null; }
    public Artist artist(int id) { for (Artist a : artists) if (a.id == id) return a; return null; }

    /** The track's audio: a WAV file (8 kHz, 8-bit mono) holding a tone of the track's own pitch, d seconds long. */
    public byte[] audio(Track t) {
        int rate = 8000, n = rate * t.d;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        ByteArrayOutputStream bo = new ByteArrayOutputStream(44 + n);
        bo.write(h.array(), 0, 44);
        double freq = 220 + (t.id % 12) * 30;
        for (int k = 0; k < n; k++) bo.write((int) (128 + 60 * Math.sin(2 * Math.PI * freq * k / rate)));
        return bo.toByteArray();
    }
}
