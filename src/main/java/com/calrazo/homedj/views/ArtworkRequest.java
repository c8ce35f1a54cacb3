/*
 * Describes one piece of artwork to fetch, built from a track, album, artist or playlist. The
 * private constructor derives pixel size, JPEG quality and a combined album key from the source.
 * toString turns these into a lowercase cache key, which getCacheFileName hashes with md5 into a
 * file name. getUrl and getDirectUrl build two kinds of download URL. A Name of "_CREATIVE_" marks
 * a special request whose AlbumKey is used as is.
 */
package com.calrazo.homedj.views;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.ServiceUris;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.ui.ScreenUtility;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ArtworkRequest implements Serializable {

    private static final long serialVersionUID = -976197338168395583L;
    /**
     * Memo for toString; once set, later changes to the public fields are not reflected in it.
     */
    private String cachedString = null;
    public String Artist;
    public String Name;
    public String AlbumKey;
    public boolean IsThumb;
    public int Size;
    public int Quality;
    public long Id;

    /**
     * Full-size edge in pixels before any large-screen scaling.
     */
    public static final int MAX_SIZE = 300;
    public static final int THUMB_SIZE = 64;

    public ArtworkRequest() {
    }

    public ArtworkRequest(String who, Track track, boolean requireThumb) {
        this(who, track.id, track.ArtistName(), track.AlbumName(), track.AlbumHash(), track.n, requireThumb);
    }

    public ArtworkRequest( String who, Album album, boolean requireThumb) {
        this(who, album.id, album.Artist(), album.Name(),  album.AlbumHash(), "", requireThumb);
    }

    public ArtworkRequest(String who, Artist artist, boolean requireThumb) {
        // Artist requests have no album: the key becomes "0#jdoe#".
        this(who, artist.id, artist.Name(), "", 0, "", requireThumb);
    }

    public ArtworkRequest(String who, Playlist playlist, boolean requireThumb) {
        this(who, 0, playlist.ArtistName(), playlist.AlbumName(), playlist.AlbumHash(), "", requireThumb);
    }

    /**
     * The stored artwork-quality preference is read for the Wi-Fi or non-Wi-Fi case, depending on
     * whether Wi-Fi is available now.
     */
    private static int getQuality()
    {
        int result = Preferences.Current().GetArtworkQuality(WCFClient.isWiFiAvailable(MyApp.GetApplicationContext()));
        return result;
    }

    private ArtworkRequest(String who, long id, String artist, String albumName, long albumHash, String name, boolean requireThumb)
    {
        Id = id;

        Artist = artist;
        // Album hash and name joined by a fixed separator; for example hash 42 and album "Blue"
        // give 42, the separator, then Blue. Album.GetAlbumName and GetAlbumHash are applied to
        // this key later.
        AlbumKey = albumHash + "#jdoe#" + albumName;
        // Thumbnails use 64 px at quality 100; full images use 300 px at the preference quality.
        Size = requireThumb ? THUMB_SIZE : MAX_SIZE;
        if (!requireThumb) {
            Quality = getQuality();
        }
        else
            Quality = 100;

        if (ScreenUtility.Current().isAnyLarge())
        {
            // If Density is fractional, the compound assignment truncates back to int, e.g. 64 ×
            // 1.5 gives 96.
            Size *= MyApp.Density;
        }

        // A null name becomes "" so the formatting and URL encoding below do not see null.
        Name = name == null ? "" : name;
    }

    @Override
    public String toString() {

        if (cachedString == null)
        {

            // Creative requests use the album key itself; otherwise, for Size 64, Quality 100, an
            // album name of "Blue", artist "Miles" and empty Name, the key is "64_100_bluemiles".
            if ("_CREATIVE_".equals(Name))
                cachedString = AlbumKey;
            else
                cachedString = String.format("%d_%d_%s%s%s",
                        Size,
                        Quality,
                        Album.GetAlbumName(AlbumKey),
                        Artist,
                        Name).toLowerCase();
        }

        return cachedString;
    }

    public String getCacheFileName()
    {
        // Equal requests map to the same md5-based file, so the cache is keyed by the toString
        // value.
        return StringUtil.md5(toString()) + ".jpg";
    }

    public String getUrl() {

        // Offline mode returns null before any host or token lookup.
        if (WCFClient.IsOffline())
            return null;

        String result = null;

        // The query always asks for quality 100 and size 300; Size and Quality only affect the
        // cache key.
        String format = "%s/images/artwork/GetArt/%s?id=%d&artist=%s&album=%s&hash=%d&name=%s&quality=100&size=300";
            if (Name != null && Name.equals("_CREATIVE_"))
                format = "%s/images/creative/%s/%s";

        // Any exception from encoding or from fetching the host or token is printed and leaves
        // result null, so callers see null both offline and on failure.
        try {

            if (Name != null && Name.equals("_CREATIVE_"))
                result = String.format(format,
                        ServiceUris.GetWebApiHost(),
                        SecurityToken.Current().UserToken(),
                        URLEncoder.encode(AlbumKey, "UTF-8"));
            else
                result = String.format(format,
                        ServiceUris.GetWebApiHost(),
                        SecurityToken.Current().UserToken(),
                        Id,
                        URLEncoder.encode(Artist, "UTF-8"),
                        URLEncoder.encode(Album.GetAlbumName(AlbumKey), "UTF-8"),
                        Album.GetAlbumHash(AlbumKey),
                        URLEncoder.encode(Name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (LoginException e) {
            e.printStackTrace();
        } catch (WCFException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (UnableToLocateHomeComputerConnectionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getDirectUrl()
    {
        String url = null;

        if (WCFClient.IsOffline())
            return null;

        try {

            // The format appends with "&", so it relies on the service URL already carrying a
            // query string.
            String serviceUrl = Service.GetUrl("GetArtwork2");
            // Only artist, album name and name are sent, with thumb fixed to false; Id, Size and
            // Quality are not included.
            String format = "%s&artist=%s&album=%s&name=%s&thumb=false";
            url = String.format(format,
                    serviceUrl,
                    URLEncoder.encode(Artist, "UTF-8"),
                    URLEncoder.encode(Album.GetAlbumName(AlbumKey), "UTF-8"),
                    URLEncoder.encode(Name, "UTF-8"));
        } catch (LoginException e) {
            e.printStackTrace();
        } catch (WCFException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (UnableToLocateHomeComputerConnectionException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return url;
    }
}
