/*
 * Fetches album artwork bytes from the image service and clears the artwork cache locally and on
 * the server. getArtwork, getUserArtwork and search each create a client for the images area and
 * artwork controller, request raw bytes from a different action, and dispose the client in
 * finally. All three turn a NotFoundException into a logged warning and a null result.
 * getUserArtwork and search also log and swallow any other error, while getArtwork lets it reach
 * the caller. clear empties the local cache directory through the recursive deleteDir and can also
 * ask the server to clear.
 */
package com.calrazo.homedj.api;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class WebApiArtwork extends WebApiBase
{
    protected WebApiArtwork()
        throws NoInternetConnectionException, WiFiOnlyModeException
    {
        super("images", "artwork");
    }

    public static byte[] getArtwork(
            long id,
            String pArtist,
            String pAlbum,
            String pName,
            int pSize,
            int pQuality)
            throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        byte[] bytes = null;
        WebApiArtwork api = null;
        try
        {
            try
            {
                api = new WebApiArtwork();
                // Only this action sends the id and a hash; both the hash and the album parameter
                // are derived from pAlbum through Album helpers.
                bytes = api.GetBytes(true, "GetArt",
                        new WCFClient.UrlParameter("id", id),
                        new WCFClient.UrlParameter("artist", pArtist),
                        new WCFClient.UrlParameter("hash", Album.GetAlbumHash(pAlbum)),
                        new WCFClient.UrlParameter("album", Album.GetAlbumName(pAlbum)),
                        new WCFClient.UrlParameter("name", pName),
                        new WCFClient.UrlParameter("size", pSize),
                        new WCFClient.UrlParameter("quality", pQuality));
            }
            catch (NotFoundException e)
            {
                Logger.Warn.Write("getArtwork", String.format("Artwork not found for: '%s' - '%s' - '%s'", pArtist, pAlbum, pName));
                // null is the not-found result, so callers must treat a null array as missing
                // artwork rather than as an error.
                bytes = null;
            }
        }
        finally
        {
            if (api != null)
                api.dispose();
        }

        return bytes;
    }

    public static byte[] getUserArtwork(String pArtist, String pAlbum, String name, int pSize, int pQuality)
    {
        byte[] bytes = null;
        WebApiArtwork api = null;
        try
        {
            try
            {
                api = new WebApiArtwork();
                // The user action sends no id or hash, only the album name derived from pAlbum
                // plus artist, name, size and quality.
                bytes = api.GetBytes(true, "user",
                        new WCFClient.UrlParameter("artist", pArtist),
                        new WCFClient.UrlParameter("album", Album.GetAlbumName(pAlbum)),
                        new WCFClient.UrlParameter("name", name),
                        new WCFClient.UrlParameter("size", pSize),
                        new WCFClient.UrlParameter("quality", pQuality));
            }
            catch (NotFoundException e)
            {
                Logger.Warn.Write("getArtwork", String.format("User Artwork not found for: '%s' - '%s'", pArtist, pAlbum));
                bytes = null;
            }
            catch (Throwable t)
            {
                // bytes is still null here because it is assigned only after GetBytes returns, so
                // any failure also yields null.
                Logger.Error.Write(t);
            }
        }
        finally
        {
            if (api != null)
                api.dispose();
        }

        return bytes;
    }

    public static byte[] search(
            String artist,
            String album,
            String name,
            int size,
            int quality)
    {
        byte[] bytes = null;
        WebApiArtwork api = null;
        try
        {
            try
            {
                api = new WebApiArtwork();
                bytes = api.GetBytes(true, "search",
                        new WCFClient.UrlParameter("artist", artist),
                        new WCFClient.UrlParameter("album", Album.GetAlbumName(album)),
                        new WCFClient.UrlParameter("name", name),
                        new WCFClient.UrlParameter("size", size),
                        new WCFClient.UrlParameter("quality", quality));
            }
            catch (NotFoundException e)
            {
                Logger.Warn.Write("search", String.format("Search returned nothing for: '%s' - '%s' - '%s'", artist, album, name));
                bytes = null;
            }
            catch (Throwable t)
            {
                // As in getUserArtwork, errors are logged and null is returned, so search does not
                // pass errors to its caller.
                Logger.Error.Write(t);
            }
        }
        finally
        {
            if (api != null)
                api.dispose();
        }

        return bytes;
    }

    public static void clear(boolean localOnly) throws UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        WebApiArtwork api = null;
        try
        {
            // Passing false keeps the cache directory itself and removes only its contents; the
            // boolean result is ignored.
            deleteDir(MyApp.CacheDir(), false);
            if (!localOnly)
            {
                api = new WebApiArtwork();
                // Runs only after the local delete. The cast makes Java pass a one-element array
                // holding null rather than a null varargs array.
                api.Get(Void.class, "clear", null, (WCFClient.UrlParameter) null);
            }
        }
        catch (Throwable t)
        {
            // Every error, local or remote, is logged here and clear returns normally.
            Logger.Error.Write(t);
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }

    /**
     * Deletes depth first, removing each child of a directory before the directory itself. It
     * returns false at the first entry that cannot be deleted and leaves the rest in place. E.g.
     * cache/a/b.jpg with includeMyself false deletes b.jpg, then a, and keeps cache.
     */
    private static boolean deleteDir(File dir, boolean includeMyself)
    {
        boolean result = true;
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]), true);
                if (!success)
                {
                    return false;
                }
            }
        }

        if (includeMyself)
        {
            // The directory is now empty so delete it
            result = dir.delete();
        }

        return result;
    }
}
