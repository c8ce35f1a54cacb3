/*
 * Base for the app's web API clients: subclasses pass an application and controller that are
 * joined to the host from ServiceUris to form the base URL, and their static helpers call the Get,
 * GetCached, GetBytes and Post methods here. Each request method builds a path part from an
 * action, the user token read from Preferences and an optional id. It adds a query string made by
 * GetUrlParameters and hands both to the WCFClient base. When that call throws ForbiddenException,
 * RequestToken asks LoginService for a token, and the path is rebuilt from Preferences and sent
 * once more.
 */
package com.calrazo.homedj.api;

import android.net.Uri;

import com.calrazo.ServiceModel.ForbiddenException;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.LoginService;
import com.calrazo.homedj.ServiceUris;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

public class WebApiBase extends WCFClient {
	/**
	 * When true, the next path built by the action-based Get or by Post leaves out the user token;
	 * the action-based Get clears it after one use, and Post reads it without clearing it.
	 */
	protected boolean IgnoreTokenFlag;
	/**
	 * Joins host, application and controller, e.g. ("mobile", "dropbox") gives host +
	 * "mobile/dropbox"; any separator between host and application has to come from GetWebApiHost.
	 */
	private static String BaseUrl(String application, String controller) {
		return ServiceUris.GetWebApiHost() + application + '/' + controller;
	}
	
	/**
	 * Uses url as given instead of BaseUrl, with the same 60000 ms timeout as the two-argument
	 * constructor.
	 */
	protected WebApiBase(String url) throws NoInternetConnectionException, WiFiOnlyModeException {
		super(MyApp.GetApplicationContext(), url, 60 * 1000);
		Bare = true;
	}
	
	/**
	 * Each constructor can throw NoInternetConnectionException or WiFiOnlyModeException, and the
	 * subclass helpers rely on this to leave their client variable null so finally skips dispose.
	 */
	protected WebApiBase(String application, String controller, int timeout /* milliseconds */) throws NoInternetConnectionException, WiFiOnlyModeException {
		super(MyApp.GetApplicationContext(), BaseUrl(application, controller), timeout);
		Bare = true;
	}
	
	protected WebApiBase(String application, String controller) throws NoInternetConnectionException, WiFiOnlyModeException {
		super(MyApp.GetApplicationContext(), BaseUrl(application, controller), 60 * 1000);
		Bare = true;
	}
	
	@Override
	protected int OnGetApiLevel() {
		return 0;
	}			
	
	/**
	 * Static so any client can refresh the token. LoginService gets a 15000 ms timeout and is
	 * disposed even when RequestToken throws, and any such exception reaches the caller, which
	 * then makes no retry.
	 */
	public static void RequestToken() throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
		LoginService srv = null;
		try {
			srv = new LoginService(15 * 1000);
			srv.RequestToken();
		} finally {
			if (srv != null) {
				srv.dispose();
			}
		}		
	}
	
	/**
	 * Path is token + "/" + id plus the query from args, and useCache is handed to BaseGetBytes. A
	 * ForbiddenException from the retry is not caught, so each call makes at most two requests.
	 */
	public byte[] GetBytes(boolean useCache, UUID id, UrlParameter... args) throws UnsupportedEncodingException, WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
		String part = null;

		try {
			part = String.format("%s/%s", Preferences.Current().Secured().UserToken(), id);			
			return super.BaseGetBytes(useCache, part, GetUrlParameters(true, args));
		} catch (ForbiddenException fex) {
			RequestToken();
			// The retry rebuilds the path after the refresh, so it holds the new token.
			part = String.format("%s/%s", Preferences.Current().Secured().UserToken(), id);
			return super.BaseGetBytes(useCache, part, GetUrlParameters(true, args));
		}		
	}
	
	/**
	 * Same as the UUID overload, but the action comes first: action "list" with token T gives
	 * "list/T".
	 */
	public byte[] GetBytes(boolean useCache, String action, UrlParameter... args) throws UnsupportedEncodingException, WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {		
		String part = null;

		try {
			part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
			return super.BaseGetBytes(useCache, part, GetUrlParameters(true, args));
		} catch (ForbiddenException fex) {
			RequestToken();
			part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
			return super.BaseGetBytes(useCache, part, GetUrlParameters(true, args));
		}
	}
	
	/**
	 * The path is the token alone, and the cache is off on both attempts.
	 */
	public <T> T Get(Class<T> retType, UrlParameter... args) throws UnsupportedEncodingException, WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
		T ret;
		String part = null;

		try {
			part = Preferences.Current().Secured().UserToken();
			ret = super.BaseGet(false, null, retType, part, GetUrlParameters(true, args));
		} catch (ForbiddenException fex) {
			RequestToken();
			part = Preferences.Current().Secured().UserToken();
			ret = super.BaseGet(false, null, retType, part, GetUrlParameters(true, args));
		}
		
		return ret;
	}

	/**
	 * With a null action the part given to BasePost stays null; otherwise it is action + "/" +
	 * token, or just the action while IgnoreTokenFlag is set.
	 */
	public <T> T Post(Class<T> retType, String action, List<PostParameter> parameters) throws UnsupportedEncodingException, WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
		T ret;
		String part = null;

		try {
			if (action != null) {
				if (this.IgnoreTokenFlag) {
					part = String.format("%s", action);
				} else {
					part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
				}
			}
			ret = super.BasePost(null, retType, part, parameters);
		} catch (ForbiddenException fex) {
			RequestToken();
			if (action != null) {
				if (this.IgnoreTokenFlag) {
					part = String.format("%s", action);
				} else {
					part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
				}
			}
			ret = super.BasePost(null, retType, part, parameters);
		}

		return ret;
	}

	/**
	 * Builds action/token/id or action/token, or with IgnoreTokenFlag action/id or action; e.g.
	 * action "list", token T and id 42 give "list/T/42".
	 */
	public <T> T Get(Class<T> retType, String action, Object id, UrlParameter... args) throws UnsupportedEncodingException, WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {		
		T ret;
		String part = null;
		// Captured before the flag is cleared below, so the retry knows whether its path needs the
		// refreshed token.
		boolean withToken = !this.IgnoreTokenFlag;

		try {
			if (this.IgnoreTokenFlag) {
				if (id == null) {
					part = String.format("%s", action);
				} else {
					part = String.format("%s/%s", action, id);

				}
				// Clears the flag after one tokenless path, so later calls on the same instance
				// include the token again.
				this.IgnoreTokenFlag = false;
			} else {
				if (id == null) {
					part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
				} else {
					part = String.format("%s/%s/%s", action, Preferences.Current().Secured().UserToken(), id);
				}
			}
		
			ret = super.BaseGet(false, null, retType, part, GetUrlParameters(true, args));
		} catch (ForbiddenException fex) {
			RequestToken();
			// A tokenless path holds no token, so the retry reuses it unchanged.
			if (withToken) {
				if (id == null) {
					part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
				} else {
					part = String.format("%s/%s/%s", action, Preferences.Current().Secured().UserToken(), id);
				}
			}
			ret = super.BaseGet(false, null, retType, part, GetUrlParameters(true, args));
		}
		
		return ret;
	}
		
	/**
	 * Like the action-based Get, but it always includes the token and asks for the cache on the
	 * first attempt.
	 */
	public <T> T GetCached(Class<T> retType, String action, Object id, UrlParameter... args) throws UnsupportedEncodingException, WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
		String part = null;
		T ret;
		
		try {
			if (id == null) {
				part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
			} else {
				part = String.format("%s/%s/%s", action, Preferences.Current().Secured().UserToken(), id);
			}
		
			ret = super.BaseGet(true, null, retType, part, GetUrlParameters(true, args));
		} catch (ForbiddenException fex) {
			RequestToken();
			// After a token refresh the retry skips the cache, and it rebuilds the path with
			// the new token.
			if (id == null) {
				part = String.format("%s/%s", action, Preferences.Current().Secured().UserToken());
			} else {
				part = String.format("%s/%s/%s", action, Preferences.Current().Secured().UserToken(), id);
			}
			ret = super.BaseGet(false, null, retType, part, GetUrlParameters(true, args));
		}
		return ret;
	}
	
	/**
	 * Builds the query from the non-null parameters whose values are non-null, in order; e.g.
	 * size=200, quality=null, q=80 gives "?size=200&q=80". No args, or only nulls, give "".
	 */
	private String GetUrlParameters(boolean useCache, UrlParameter... args) throws UnsupportedEncodingException {

		String urlParam = "";
		if (args != null) {

			boolean qAdded = false;
			for (UrlParameter parameter : args) {
				if (parameter != null) {
					String name = parameter.Name;
					Object fieldValue = parameter.Value;

					if (fieldValue != null) {

						// The first pair added gets "?" and every later pair gets "&".
						if (qAdded == true) {
							urlParam += "&";
						} else {
							urlParam += "?";
							qAdded = true;
						}

						// Values go through toString() and Uri.encode, and names are appended as
						// given.
						urlParam += name + "=" + Uri.encode(fieldValue.toString(), "UTF-8");

					}
					
				}
			}
		}

		return urlParam;
	}
}
