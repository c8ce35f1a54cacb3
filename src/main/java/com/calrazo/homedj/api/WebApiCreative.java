/*
 * Static helpers for artwork records: listing creatives for an artist or album, fetching image
 * bytes by id with a size and quality, and assigning a creative to an artist or album. Each helper
 * creates one client, makes one call into the WebApiBase methods, and disposes the client in
 * finally. The list and load helpers turn NotFoundException into an empty result and let other
 * errors through. The set helpers catch every Throwable and return false.
 */
package com.calrazo.homedj.api;

import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.CreativeInfo;
import com.calrazo.homedj.Model.LoginException;

import java.util.UUID;

public class WebApiCreative extends WebApiBase {
	
	protected WebApiCreative() throws NoInternetConnectionException, WiFiOnlyModeException {
		super("images", "creative");		
	}
	
	/**
	 * Uses a WebApiArtwork client rather than this class, with path "for-artist/<token>" and the
	 * artist as a query parameter; a not-found reply gives an empty array, not null.
	 */
	public static CreativeInfo[] getListByArtist(String pArtist) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception {
		WebApiArtwork api = null;
		try {
			try {
				api = new WebApiArtwork();
				CreativeInfo[] creativeInfo = api.Get(CreativeInfo[].class, "for-artist", null, new UrlParameter("artist", pArtist));
				return creativeInfo;
			} catch (NotFoundException e) {			
				Logger.Warn.Write("getListByArtist", String.format("No creatives found for artist: '%s'", pArtist));
				return new CreativeInfo[0];
			}			
		} finally {
			if (api != null) {
				api.dispose();
			}
		}		
	}	
	
	public static CreativeInfo[] getListByAlbum(String pArtist, String pAlbum) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception {
		WebApiArtwork api = null;
		try {
			try {
				api = new WebApiArtwork();
				// A null album value is left out of the query by GetUrlParameters, so only the
				// artist is sent.
				CreativeInfo[] creativeInfo = api.Get(CreativeInfo[].class, "for-album", null, new UrlParameter("artist", pArtist), new UrlParameter("album", pAlbum));
				return creativeInfo;
			} catch (NotFoundException e) {
				Logger.Warn.Write("getListByArtist", String.format("No creatives found for artist: '%s'", pArtist));
				return new CreativeInfo[0];
			}
		} finally {
			if (api != null) {
				api.dispose();
			}
		}		
	}	
	
	/**
	 * Returns null, not an empty array, when nothing is found. A malformed id makes
	 * UUID.fromString throw IllegalArgumentException before any client exists, and that exception
	 * is not caught here.
	 */
	public static byte[] load(String id, int size, int quality) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception {
		WebApiCreative api = null;
		try {
			try {
				UUID guid = UUID.fromString(id);
				api = new WebApiCreative();
				byte[] creativeInfo = api.GetBytes(true, guid, new UrlParameter("size", size), new UrlParameter("quality", quality));
				return creativeInfo;
			} catch (NotFoundException e) {			
				Logger.Warn.Write("load", String.format("No creative found for: '%s'", id));
				return null;
			}			
		} finally {
			if (api != null) {
				api.dispose();
			}
		}		
	}
	

	/**
	 * Returns false on any failure, including the empty-argument checks, because their
	 * IllegalArgumentException is caught by the Throwable handler and logged. A null Boolean reply
	 * would also fail on unboxing and end as false.
	 */
	public static boolean setForArtist(String creativeId, String artistName) {		
		WebApiCreative api = null;
		try {
			if (TextUtils.isEmpty(creativeId)) {
				throw new IllegalArgumentException("setForArtist(creativeId) cannot be empty");
			}
			if (TextUtils.isEmpty(artistName)) {
				throw new IllegalArgumentException("setForArtist(artistName) cannot be empty");
			}
			
			api = new WebApiCreative();
			return api.Get(Boolean.class, "set-artist", null, new UrlParameter("creativeId", creativeId), new UrlParameter("artist", artistName));
		} catch (Throwable e) {
			Logger.Error.Write(e);
			return false;
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}
	
	public static boolean setForAlbum(String creativeId, String artistName, String albumName, boolean forAllSongs) {		
		WebApiCreative api = null;
		try {
			if (TextUtils.isEmpty(creativeId)) {
				throw new IllegalArgumentException("setForArtist(creativeId) cannot be empty");
			}
			if (TextUtils.isEmpty(artistName)) {
				throw new IllegalArgumentException("setForArtist(artistName) cannot be empty");
			}
			
			api = new WebApiCreative();
			// albumName is not checked, and when it is null the album parameter is left out of the
			// query; forAllSongs is sent as "true" or "false".
			return api.Get(Boolean.class, "set-album", null, new UrlParameter("creativeId", creativeId), new UrlParameter("artist", artistName), new UrlParameter("album", albumName), new UrlParameter("allSongs", forAllSongs));
		} catch (Throwable e) {
			Logger.Error.Write(e);
			return false;
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}	
}
