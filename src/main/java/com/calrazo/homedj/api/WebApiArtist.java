/*
 * Static wrappers for the artist web service calls. Each one rejects offline mode before any
 * network work, creates a short-lived client for the mobile area and artist controller, performs
 * one typed GET and disposes the client in a finally block.
 */
package com.calrazo.homedj.api;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.RandomTrackInfo;

import java.io.UnsupportedEncodingException;

public class WebApiArtist
    extends WebApiBase
{
    protected WebApiArtist()
        throws NoInternetConnectionException, WiFiOnlyModeException
    {
        super("mobile", "artist");
    }

    public static Artist[] GetSimilar(String artistName)
        throws UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        // api stays null if the offline check throws or construction fails, so the finally block
        // disposes only a client that was actually created.
        WebApiArtist api = null;
        try
        {
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();
            
            api = new WebApiArtist();
            // The artist name goes as a URL parameter and the response is deserialized into an
            // Artist array; errors propagate to the caller.
            return api.Get(Artist[].class, "GetSimilar", null, new WCFClient.UrlParameter("artist", artistName));
        }
        finally
        {
            if (api != null)
            {
                api.dispose();
            }
        }        
    }

    public static RandomTrackInfo[] GetRandomSongsByArtist(int pArtistId, int pGenreId, long pFolderId, int pLimit)
        throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        WebApiArtist api = null;
        try
        {
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();
            
            api = new WebApiArtist();
            // All four arguments go as URL parameters and the response is parsed into a
            // RandomTrackInfo array.
            return api.Get(RandomTrackInfo[].class, "GetRandomSongsByArtist", null,
                new WCFClient.UrlParameter("artistId", pArtistId),
                new WCFClient.UrlParameter("genreId", pGenreId),
                new WCFClient.UrlParameter("folderId", pFolderId),
                new WCFClient.UrlParameter("limit", pLimit));
        }
        finally
        {
            if (api != null)
            {
                api.dispose();
            }
        }
    }
}
