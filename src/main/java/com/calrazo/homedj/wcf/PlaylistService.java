/*
 * Static entry points open a PlaylistService, send one "GetList", "GetItems" or "UpdatePlayCount"
 * request through the inherited Get with parameters built from the arguments and the shared
 * MyApp.FavOnly flag, then dispose the service in a finally block. Any Throwable from construction
 * or the request is logged and rethrown as a ServerDataRequestException that carries only its
 * message. For the two lookups, an error message in the decoded response is also rethrown, along
 * with its error type. Each call builds a fresh instance, so calls share only what the base class
 * and MyApp hold.
 */
package com.calrazo.homedj.wcf;

import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.PlaylistItemResponse;
import com.calrazo.homedj.Model.PlaylistResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.ServiceUris;

public class PlaylistService extends WebServiceBase {
	/**
	 * Private, so instances come only from the static wrappers; the base constructor may throw
	 * NoInternetConnectionException or WiFiOnlyModeException, which the wrappers catch as
	 * Throwable.
	 */
	private PlaylistService() throws NoInternetConnectionException, WiFiOnlyModeException {
		super("PlaylistService");
	}

	/**
	 * The API level comes from ServiceUris rather than being fixed here.
	 */
	@Override
	protected int OnGetApiLevel() { return ServiceUris.GetApiLevel(); }

	/**
	 * The sort enum is sent through toString; for example type 2, offset 40 and limit 20 go out as
	 * parameters type=2, o=40 and l=20.
	 */
	PlaylistResponse _GetList(int ptype, int offset, int limit, OrderBy.OrderByEnum orderBy, String search, long playlistId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        PlaylistResponse r = Get(false, PlaylistResponse.class, "GetList",
        new WCFClient.UrlParameter("o", offset),
        new WCFClient.UrlParameter("l", limit),
        new WCFClient.UrlParameter("type", ptype),
        new WCFClient.UrlParameter("sort", orderBy.toString()),
        new WCFClient.UrlParameter("s", search),
        new WCFClient.UrlParameter("id", playlistId),
        new WCFClient.UrlParameter("fav", MyApp.FavOnly)
        );
        return r;
    }

	PlaylistItemResponse _GetItems(long playlistId, int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		PlaylistItemResponse r = Get(false, PlaylistItemResponse.class, "GetItems",
        new WCFClient.UrlParameter("o", offset),
        new WCFClient.UrlParameter("l", limit),
        new WCFClient.UrlParameter("id", playlistId),
        new WCFClient.UrlParameter("fav", MyApp.FavOnly)
        );
		return r;
	}

	String _UpdatePlayCount(long playlistId, String name) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		return Get(false, String.class, "UpdatePlayCount", 
        new WCFClient.UrlParameter("id", playlistId),
        new WCFClient.UrlParameter("n", name)
        );
	}


	public static PlaylistResponse GetList(int type, int offset, int limit, OrderBy.OrderByEnum orderBy, String searchPattern, long playlistId) throws ServerDataRequestException {
		PlaylistService service = null;
		PlaylistResponse r;
		try {
			// If construction throws, service stays null and the finally block skips dispose.
			service = new PlaylistService();
			r = service._GetList(type, offset, limit, orderBy, searchPattern, playlistId);
		} catch(Throwable ex) {
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		// server-side errors are reported after the service is disposed and are not logged
		if (!TextUtils.isEmpty(r.ErrorMessage()) )
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}

	public static PlaylistItemResponse GetItems(long playlistId, int offset, int limit) throws ServerDataRequestException {
		PlaylistService service = null;
		PlaylistItemResponse r;
		try {
			service = new PlaylistService();
			r = service._GetItems(playlistId, offset, limit);
		} catch(Throwable ex) {
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		if (!TextUtils.isEmpty(r.ErrorMessage()) )
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}

	public static void UpdatePlayCount(long playlistId, String name) throws ServerDataRequestException {
		PlaylistService service = null;
		try {
			service = new PlaylistService();
			// The returned string is discarded and, unlike the two lookups, no response error is
			// checked.
			service._UpdatePlayCount(playlistId, name);
		} catch(Throwable ex) {
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
	}
}
