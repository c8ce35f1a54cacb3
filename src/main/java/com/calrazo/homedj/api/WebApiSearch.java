/*
 * Wraps the "mobile"/"search" service in two static calls. PlayFromSearch turns a free-text query
 * plus artist, album, genre and title values into a single PlayFromSearchResult. Search returns an
 * array of results for a query. Both follow the same steps: refuse when offline, create a client,
 * send a GET with URL parameters, and dispose the client in finally. Every failure is printed and
 * turned into a null return, so callers must test for null; nothing reaches them as an exception.
 */
package com.calrazo.homedj.api;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlayFromSearchResult;

public class WebApiSearch extends WebApiBase {
    protected WebApiSearch() throws NoInternetConnectionException, WiFiOnlyModeException {
        super("mobile", "search");
    }

    public static PlayFromSearchResult PlayFromSearch(String pQuery, String pArtist, String pAlbum, String pGenre, String pTitle) {
        WebApiSearch srv = null;
        try {
            // Offline mode is raised as an exception so it lands in the same catch chain below and
            // ends in a null return, before any client is created.
            if (WCFClient.IsOffline()) throw new InvalidOperationInOfflineModeException();
            srv = new WebApiSearch();
            // Each of the five arguments becomes a named URL parameter, passed to Get in this
            // order.
            return srv.<PlayFromSearchResult>Get(PlayFromSearchResult.class, "PlayFromSearch", null,
                    new WCFClient.UrlParameter("query", pQuery),
                    new WCFClient.UrlParameter("artist", pArtist),
                    new WCFClient.UrlParameter("album", pAlbum),
                    new WCFClient.UrlParameter("genre", pGenre),
                    new WCFClient.UrlParameter("title", pTitle)
            );
        } catch (NoInternetConnectionException e) {
            e.printStackTrace();
        } catch (WiFiOnlyModeException e) {
            e.printStackTrace();
        } catch (LoginException e) {
            e.printStackTrace();
        } catch (WCFException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (srv != null) srv.dispose();
        }
        // Reached only after one of the catches above, so null always means the call failed.
        return null;
    }


    public static PlayFromSearchResult[] Search(String pQuery) {
        WebApiSearch srv = null;
        try {
            if (WCFClient.IsOffline()) throw new InvalidOperationInOfflineModeException();
            srv = new WebApiSearch();
            // The array class tells Get to produce PlayFromSearchResult[] from the response.
            return srv.<PlayFromSearchResult[]>Get(PlayFromSearchResult[].class, "Search", null,
                    new WCFClient.UrlParameter("query", pQuery)
            );
        } catch (NoInternetConnectionException e) {
            e.printStackTrace();
        } catch (WiFiOnlyModeException e) {
            e.printStackTrace();
        } catch (LoginException e) {
            e.printStackTrace();
        } catch (WCFException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (srv != null) srv.dispose();
        }
        // A failed call yields null here, not an empty array.
        return null;
    }
}
