/*
 * Client for the home music server's service API, built on WCFClient. It resolves one base service
 * URL and caches it in static state that all instances share. To resolve it, it asks a gateway for
 * candidate URLs, pings a local candidate over WiFi, then pings a direct remote one, and falls
 * back to a bridge host. Each instance is built against that cached URL, and its request helpers
 * add the token query string. On forbidden or token errors they log in again, reset the URL,
 * re-resolve it and retry once. Callers create an instance, make calls, then dispose it.
 */
package com.calrazo.homedj.wcf;

import android.net.Uri;
import android.text.TextUtils;

import com.calrazo.JsonSerializer;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.ForbiddenException;
import com.calrazo.ServiceModel.GoneHttpException;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.ResponseStream;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.ServerStateInfo;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.VersionResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.ServiceUris;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiArtwork;
import com.calrazo.homedj.api.WebApiStream;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.views.ArtworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;

public class Service extends WCFClient implements IService {

	/**
	 * Cached base service URL shared by every instance; null means it must be resolved again. All
	 * reads and writes go through _urlLock, in GetServiceUrl and ResetUrl.
	 */
	private static String _url = null;
	private static final Object _urlLock = new Object();
	
	/**
	 * The chosen value is reported through getServiceType and is sent to GA as a view named
	 * "Service_" plus the constant name, for example "Service_Bridged".
	 */
	public enum ServiceConnectionType { NotSet, NoService, Proxy, WiFi, Direct, Bridged, Offline};
	/**
	 * GetServiceUrl sets this to Proxy at the start of each resolution, then moves it to WiFi,
	 * Direct, Bridged or NoService as steps succeed or fail. ResetUrl sets it to NotSet.
	 */
	private static ServiceConnectionType ServiceType = ServiceConnectionType.Proxy;
	
	
	/**
	 * Clearing the cache forces the next GetServiceUrl call, including the one made by any new
	 * Service constructor, to run full discovery again. The request helpers call this after auth
	 * failures and socket errors.
	 */
	public static void ResetUrl() {
		synchronized (_urlLock) {
			Logger.Error.Write("ResetUrl", "(((((((((((((( URL Reset. ))))))))))))))");
			_url = null;
			ServiceType = ServiceConnectionType.NotSet;
		}
	}
	
	/**
	 * True once the cached URL is the local candidate that answered a ping. GetServiceUrl uses it
	 * to drop that URL when WiFi goes away.
	 */
	private static boolean _lastConnectionLocal = false;
	/**
	 * Returns true only when the ping endpoint replies with a body containing ":true}". A timeout,
	 * a connection error, an error status or any other body gives false, so callers treat every
	 * failure the same way.
	 */
	private static boolean PingServiceUrl(String url) {
		
		InputStream instream = null;
		HttpURLConnection urlConnection = null;
		try {
			
			String localUrl = null;
			if (url.endsWith("/"))
				localUrl = url + "HomeDJPing";
			else
				localUrl = url + "/HomeDJPing";
			
			URL testLocaUrl = new URL(localUrl);
			urlConnection = (HttpURLConnection) testLocaUrl.openConnection();
			// Both the connect and the read are bounded by the same timeout.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();
			// Sends the request. For an error status such as 404, getInputStream below throws, and
			// the catch turns that into false.
			urlConnection.getResponseCode();
			String responseMsg = urlConnection.getResponseMessage();
			Logger.Error.Write("GetBaseUrl", "Local Response Code: " + responseMsg);
			// Local URL replied, looks good.
			instream = urlConnection.getInputStream();
			String res = convertStreamToString(instream);
			if (res != null) {
				// Only a body with a true value closing the object counts as a match, for example
				// a body ending in ":true}". A false value or an empty body falls through to
				// false.
				if (res.contains(":true}")) {
					return true;
				}
			}
		} catch (Throwable t) {
			// Catches Throwable, so even runtime errors from a bad URL string end as a logged
			// false instead of propagating into discovery.
			Logger.Error.Write("PingServiceUrl", String.format("Service Url %s ping failed. %s", url, t.getMessage()));
		} finally {
			// The stream is closed before disconnect so the connection is released whether the
			// ping succeeded or failed.
			if (instream != null)
				try {
					instream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			
			if (urlConnection != null) {
				urlConnection.disconnect();
			}	
		}
		
		return false;
	}

    /**
     * Reports Offline whenever IsOffline() is true, whatever the last resolution recorded.
     */
    public static ServiceConnectionType getServiceType() {
        return IsOffline() ? ServiceConnectionType.Offline : ServiceType;
    }

    /**
     * Returns the cached URL or runs discovery. Discovery can make two network pings plus the
     * gateway call, so this can block and can throw when no URL is found.
     */
    public static String GetServiceUrl() throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		try {
			if (Logger.V.IsEnabled)
				Logger.V.Write("GetBaseUrl", "Started");
	
			// Only the null check is done under the lock. Discovery runs outside it, so two
			// threads can resolve at the same time; the write near the end keeps whichever URL is
			// stored first.
			boolean requestUrl = false;
			synchronized (_urlLock) {
				if (_url == null) {
					requestUrl = true;
				}
			}
			
			// A URL picked because a local ping succeeded is discarded once WiFi is unavailable,
			// so the next lookup can choose a remote or bridged URL instead.
			if (!requestUrl) {
				if (_lastConnectionLocal && !WCFClient.isWiFiAvailable(MyApp.GetApplicationContext())) {
					_lastConnectionLocal = false;
					ResetUrl();
					requestUrl = true;
				}
			}
				
			if (requestUrl) {
				ServiceType = ServiceConnectionType.Proxy;
				
				AuthService gateway = null;
				try {
					if (Logger.Warn.IsEnabled)
						Logger.Warn.Write("GetServiceUrl", "Need to resolve service URL.");
					
					// Built with the class TIMEOUT and always disposed in the finally block, even
					// when discovery throws.
					gateway = new AuthService(TIMEOUT);
	
					String url = "";
                    String deviceIp = "0:0:0:0";
					String gatewayIp = gateway.getGatewayIP(MyApp.GetApplicationContext());
					if (Logger.Warn.IsEnabled)
						Logger.Warn.Write("GetServiceUrl", String
								.format("This device connected to %s gateway", gatewayIp));

					// A null result and a reported error message both abort discovery with an
					// exception, and _url stays null.
					ServiceCallResult<String> res = gateway.GetBaseUri(gatewayIp, deviceIp);
					
					if (res == null) {
						throw new NullPointerException(
							"Failed to get available service url due to an empty response");
					} else if (!TextUtils.isEmpty(res.ErrorMessage)) {
						throw new UnableToLocateHomeComputerConnectionException(String
								.format("Failed to get available service url due to an error: %s",
								res.ErrorMessage));
					} else {
						// The value is a '|' separated list: the first entry is the default URL
						// and the second, if present, is a local candidate. For example "R|L"
						// gives url=R and tries L. An empty value splits to one empty entry, which
						// ends in NoService below.
						String[] services = res.Value.split("\\|");
						if (Logger.Warn.IsEnabled) {
							for (String service : services) {
								Logger.Warn.Write("GetServiceUrl", String.format("Available Service URL: %s", service));
							}
						}
						
						if (services.length > 0) {
							// Take first service url as default
							url = services[0];
						}
						
						boolean isLocal = false;
                        boolean isWiFiEnabled = WCFClient.isWiFiAvailable(MyApp.GetApplicationContext());
						if (Logger.Warn.IsEnabled) {
							Logger.Warn.Write("GetServiceUrl", String.format("Is WIFI? %b", isWiFiEnabled));
						}
						// If local url found, try it first
						if (services.length > 1 && isWiFiEnabled) {
							if (Logger.Warn.IsEnabled) {
								Logger.Warn.Write("GetServiceUrl", "Trying Local Url: " + services[1]);
							}

							if (PingServiceUrl(services[1])) {
								isLocal = true;
								url = services[1];
								_lastConnectionLocal = true;
								ServiceType = ServiceConnectionType.WiFi;
								if (Logger.Warn.IsEnabled) {
									Logger.Warn.Write("GetServiceUrl", "Using DIrect URL: " + url);
								}
							}
						}
						
						// If remote service is returned, try to ping it first
						if (!isLocal && (url.toLowerCase().contains("/service"))) {
							
							ServiceType = ServiceConnectionType.Direct;
							if (Logger.Warn.IsEnabled) {
								Logger.Warn.Write("GetServiceUrl", "Trying Direct Url: " + url);
							}


							if (!PingServiceUrl(url)) {
								// Remote URL ping failed for timeout or other reasons.
								// Use bridge service
								url = ServiceUris.GetWcfHost() + "bridge/Service.svc";
								ServiceType = ServiceConnectionType.Bridged;
								if (Logger.Warn.IsEnabled) {
									Logger.Warn.Write("GetServiceUrl", "Direct Url Timeout. Using Bridged URL: " + url);
								}
							}
						}
					}
	
					// A non-empty URL is stored only if no other thread has stored one in the
					// meantime. The final read below then returns whichever URL won.
					if (url != null && url.length() > 0) {
						GA.sendView(String.format("Service_%s", ServiceType));
						synchronized (_urlLock) {
							if (_url == null) {
								_url = url;
								if (Logger.Warn.IsEnabled)
									Logger.Warn.Write("GetServiceUrl", 
											String.format("Service URL is set to: %s", _url));
							}
						}
					} else {
						// An empty URL is recorded as NoService and reported before the exception,
						// so the analytics view reflects the failure.
						ServiceType = ServiceConnectionType.NoService;
						GA.sendView(String.format("Service_%s", ServiceType));
						throw new UnableToLocateHomeComputerConnectionException("Check Service URL");
					}
				} finally {
					if (gateway != null)
						gateway.dispose();
				}
			}

			String url;
			// _url can be null here if ResetUrl ran on another thread after discovery stored it.
			// That case surfaces as a NullPointerException.
			synchronized (_urlLock) {
				if (_url == null) {
					throw new NullPointerException("Failed to resolve service URL.");
				} else {
					url = _url;
				}
			}
			return url;
		} finally {
		}
	}

	public static String GetUrl(String methodName) throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		Service srv = null;

		try {
			srv = new Service();
			if (!srv.ValidateToken()) {
				throw new LoginException("Unable to validate user token");
			}
		} finally {
			if (srv != null)
				srv.dispose();
		}

        String baseUrl = GetServiceUrl();

		return baseUrl + "/" + methodName + "?t=" + Preferences.Current().Secured().ServerToken();
	}

	/**
	 * Package searched by ResolveError for a class whose simple name matches the error type sent
	 * by the server.
	 */
	private static String EXCEPTIONS_NAMESPACE = "com.calrazo.homedj.Exceptions";
    static Timer _urlResetTimer;

	/**
	 * Resolve exception by type in the error message.
	 * @param typeString Type of the service exception.
	 * @param msg Error message.
	 */
	@Override
	protected void ResolveError(String typeString, String msg) throws WCFException {
        // Creates the exception through reflection: type "TrackNotFoundException" becomes
        // com.calrazo.homedj.Exceptions.TrackNotFoundException(msg) and is thrown. If no such
        // class or String constructor exists, or it cannot be created, the base class handles the
        // error instead.
        Class<?> exType;
        try {
            exType = Class.forName(EXCEPTIONS_NAMESPACE + "." + typeString);
            Class<?>[] types = {String.class};
            Constructor<?> c = exType.getConstructor(types);
            Object[] args = {msg};
            WCFException ex = (WCFException) c.newInstance(args);
            throw ex;

        } catch (ClassNotFoundException | IllegalArgumentException
                | InstantiationException | IllegalAccessException
                | InvocationTargetException | SecurityException
                | NoSuchMethodException e) {
            super.ResolveError(typeString, msg);
        }
	}

	/**
	 * Get Stream object for service method
	 */
	private ResponseStream GetStream(String methodName, UrlParameter... args) throws WCFException,
			LoginException, Exception, UnableToLocateHomeComputerConnectionException,
			InvalidOperationInOfflineModeException {
		// Makes one attempt, and for a forbidden or token error logs in again with the stored
		// credentials, resets and re-resolves the URL into _baseUri, and retries once. A failure
		// in the retry propagates. A Gone status becomes
		// UnableToLocateHomeComputerConnectionException. A socket error resets the URL before
		// being rethrown so the next call rediscovers the server.
		ResponseStream res = null;
		try {
			try {
				DisableWiFiLock = true;
				res = super.BaseGetStream(methodName, GetUrlParameters(true, args));
			} catch (ForbiddenException e) {
				SecurityToken.SecuredLogin("GetStreamForbidden",
						Preferences.Current().Secured().UserName(), Preferences.Current()
								.Secured().Password());
				ResetUrl();
				_baseUri = GetServiceUrl();
				res = super.BaseGetStream(methodName, GetUrlParameters(true, args));
			} catch (WCFException e) {
				Logger.Error.Write(this, "GetStream",
						String.format("Error type: %s", e.Type));
				// A token failure is recognised by either error type name or by "Invalid Token" in
				// the message. Any other WCF error is rethrown without a retry.
				if (e.Type.equalsIgnoreCase("InvalidTokenException")
						|| e.Type.equalsIgnoreCase("ClientNotConnectedException")
						|| (e.getMessage() != null && e.getMessage().contains("Invalid Token"))) {
					SecurityToken.SecuredLogin("GetStreamException", Preferences.Current()
							.Secured().UserName(), Preferences.Current().Secured().Password());
					ResetUrl();
					_baseUri = GetServiceUrl();
					res = super.BaseGetStream(methodName, GetUrlParameters(true, args));
				} else {
					throw e;
				}
			} catch (GoneHttpException e) {
				throw new UnableToLocateHomeComputerConnectionException("Failed to connect");
			} catch (SocketException e) {
				ResetUrl();
				throw e;
			}
		} finally {
		}

		return res;
	}

	/**
	 * Only builds the request URI with the token and parameters. No request is sent, so there is
	 * no login retry and no URL reset here.
	 */
	private Uri GetServiceUri(String methodName, UrlParameter... args)
			throws UnsupportedEncodingException, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {
		DisableWiFiLock = true;
		return super.BaseGetServiceUri(methodName, GetUrlParameters(true, args));
	}

	/**
	 * Get raw bytes for service method
	 */
	private byte[] GetBytes(boolean useCache, String methodName, UrlParameter... args)
			throws WCFException, LoginException, Exception,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		// Same recovery sequence as GetStream, but through BaseGetBytes with the caller's cache
		// flag. A Gone status is reported as an UnableToLocateHomeComputerConnectionException with
		// the text "Get Artwork".
		byte[] res = null;
		try {
			try {
				res = super.BaseGetBytes(useCache, methodName, GetUrlParameters(true, args));
			} catch (GoneHttpException e) {
				throw new UnableToLocateHomeComputerConnectionException("Get Artwork");
			} catch (ForbiddenException e) {
				SecurityToken.SecuredLogin("GetBytesForbidden",
						Preferences.Current().Secured().UserName(), Preferences.Current()
								.Secured().Password());
				ResetUrl();
				_baseUri = GetServiceUrl();
				res = super.BaseGetBytes(useCache, methodName, GetUrlParameters(true, args));
			} catch (WCFException e) {
				Logger.Error.Write(this, "GetStream",
						String.format("Error type: %s", e.Type));
				if (e.Type.equalsIgnoreCase("InvalidTokenException")
						|| e.Type.equalsIgnoreCase("ClientNotConnectedException")
						|| (e.getMessage() != null && e.getMessage().contains("Invalid Token"))) {
					SecurityToken.SecuredLogin("GetBytesException", Preferences.Current()
							.Secured().UserName(), Preferences.Current().Secured().Password());
					ResetUrl();
					_baseUri = GetServiceUrl();
					res = super.BaseGetBytes(useCache, methodName, GetUrlParameters(true, args));
				} else {
					throw e;
				}
			} catch (SocketException e) {
				ResetUrl();
				throw e;
			}
		} finally {
		}

		return res;
	}

	/**
	 * Make generic GET
	 */
	private <T> T Get(boolean useCache, Class<T> returnType, String methodName)
			throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		// Passes a single null parameter, which GetUrlParameters skips, so the query is just
		// "?t=<token>".
		return Get(useCache, returnType, methodName, (UrlParameter) null);
	}

	/**
	 * Runs the same login, reset, re-resolve and single-retry recovery around BaseGet. The
	 * caller's class decides how BaseGet converts the response.
	 */
	private <T> T Get(boolean useCache, Class<T> returnType, String methodName, UrlParameter... args)
			throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		T ret = null;
		try {
			try {
					ret = super.BaseGet(useCache, null, returnType, methodName, GetUrlParameters(true, args));
			} catch (GoneHttpException e) {
				throw new UnableToLocateHomeComputerConnectionException("Failed to connect");
			} catch (ForbiddenException e) {
				SecurityToken.SecuredLogin("GetForbidden",
						Preferences.Current().Secured().UserName(), Preferences.Current()
								.Secured().Password());
				ResetUrl(); // Reset. Try to resolve URL again.
				_baseUri = GetServiceUrl();
				ret = super.BaseGet(useCache, null, returnType, methodName, GetUrlParameters(true, args));

			} catch (WCFException e) {
				if (e.Type.equalsIgnoreCase("InvalidTokenException")
						|| e.Type.equalsIgnoreCase("ClientNotConnectedException")
						|| (e.getMessage() != null && e.getMessage().contains("Invalid Token"))) {
					SecurityToken.SecuredLogin("GetException", Preferences.Current()
							.Secured().UserName(), Preferences.Current().Secured().Password());
					ResetUrl();
					_baseUri = GetServiceUrl();
					ret = super.BaseGet(useCache, null, returnType, methodName, GetUrlParameters(true, args));
				} else {
					throw e;
				}

			} catch (SocketException e) {

				ResetUrl();
				throw e;
			}
		} finally {
		}

		return ret;

	}

	/**
	 * Get GET query string parameters, including the token
	 */
	private String GetUrlParameters(boolean v, UrlParameter... args)
			throws UnsupportedEncodingException, UnableToLocateHomeComputerConnectionException {
		// An empty or missing server token fails here, before any request is made. Callers
		// therefore see UnableToLocateHomeComputerConnectionException rather than an
		// authentication error.
		if (TextUtils.isEmpty(Preferences.Current().Secured().ServerToken())) {
			throw new UnableToLocateHomeComputerConnectionException("Missing Security Token");
		}

		String urlParam = "?t=" + Preferences.Current().Secured().ServerToken();

		// Null parameters and null values are skipped. Values are UTF-8 URL-encoded and names are
		// not, so (artist,"A B") and (thumb,true) give "?t=TOKEN&artist=A+B&thumb=true".
		if (args != null) {
			for (UrlParameter field : args) {
                if (field == null) continue;

				String name = field.Name;
				Object fieldValue = field.Value;
                if (fieldValue == null) {continue;}

				urlParam += "&" + name + "="
						+ URLEncoder.encode(fieldValue.toString(), "UTF-8");
			}
		}

		return urlParam;
	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#StopConversion(java.lang.String)
	 */
	@Override
	public String StopConversion(String pfileName) throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		return Get(false, String.class, "StopConversion", new UrlParameter("fileName", pfileName));
	}

	class GetStreamParameter {
		public ServerFileName fileName;
	}

	class Playlist {
		public String Name;
		public PlaylistItem[] Songs;
		public String Token;
	}



	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#GetArtwork(java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public byte[] GetArtwork(String partist, String palbum, boolean pthumb, boolean pnocache)
			throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		// NoRetry is an inherited flag that is set here and never cleared in this class, so it
		// stays on for later calls on the same instance.
		NoRetry = true;
		if (Logger.I.IsEnabled)
			Logger.I.Write(this, "", String.format("%s - %s - %b", partist, palbum, pthumb));
		return GetBytes(true, "GetArtwork", new UrlParameter("artist", partist), new UrlParameter(
				"album", palbum), new UrlParameter("thumb", pthumb), new UrlParameter("nocache",
				pnocache));

	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#GetArtwork2(long, java.lang.String, java.lang.String, java.lang.String, int, int)
	 */
	@Override
	public byte[] GetArtwork2(long id, String partist, String palbum, String pname, int size,
			int quality) throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		// With cloud support the web API artwork is returned as is. Otherwise the sources are
		// tried in order: user artwork, the home server, then a web search. A result that is null
		// or too small moves on to the next source.
		NoRetry = true;
        byte[] data;
        if (Logger.I.IsEnabled)
			Logger.I.Write(this, "",
					String.format("%s - %s - %s - %d (%s)", partist, palbum, pname, size, quality));

        if (Preferences.Current().Secured().isCloudSupported()) {
            data = WebApiArtwork.getArtwork(id, partist, palbum, pname, size, quality);
        } else {
            // Anything 100 or smaller asks the server for a thumbnail, for example 80 gives
            // thumb=true and 300 gives thumb=false. Size and quality themselves are not sent to
            // the server.
            boolean thumb = size <= 100;
            data = WebApiArtwork.getUserArtwork(partist, Album.GetAlbumName(palbum), pname, size, quality);
            // Web results of 500 bytes or less count as missing, while the server result only
            // needs more than 100 bytes. A 300-byte server image is therefore kept, but a 300-byte
            // search result becomes null.
            if (data == null || data.length <= 500) {
                data = GetBytes(true, "GetArtwork2", new UrlParameter("artist", partist),
                        new UrlParameter("album", palbum), new UrlParameter("name", pname),
                        new UrlParameter("thumb", thumb));
                if (data == null || data.length <= 100) {
                    data = WebApiArtwork.search(partist, Album.GetAlbumName(palbum), pname, size, quality);
                    if (data == null || data.length <= 500) {
                        data = null;
                    }
                }
            }
        }
        return data;

	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#StreamFile(com.calrazo.homedj.Model.Track, int, int, com.calrazo.homedj.QualityEnum, com.calrazo.homedj.Model.StreamInfo, int)
	 */
	@Override
	public ResponseStream StreamFile(Track tr, int startPos, int length, 
			QualityEnum quality, StreamInfo streamInfo, int fileGain) throws WCFException, LoginException, Exception,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException, ServerDataRequestException {
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "StreamFile",
					String.format("Track: %s, startPos=%d, Quality=%s", tr.n, startPos, quality));
		InteractionLogging.Action(Service.class, "StreamFile", "id:" + tr.id,
				"start:" + startPos, "Q:" + quality, "gain:" + fileGain,
				JsonSerializer.Serialize(streamInfo));


		// The range is stored on the base client before any request so the stream call can use it;
		// length is stored as the range end.
		StreamRangeFrom = startPos;
		StreamRangeTo = length;

		ResponseStream res = null;

		// Turns the quality into the code sent as "b" or "quality". Original quality uses fixed
		// negatives: ogg -2, mp3 -1, flac -3 to -6 by resolution. Other qualities add an encoder
		// offset to getValue(); if it were 5, ogg sends 15, CBR 205, VBR 105 and ABR 5. An
		// original-quality track in another format, or flac with an unlisted enum value, keeps
		// getValue().
		int qual = quality.getValue();
		boolean seekable = Preferences.Current().SeekableOutput();

		String fmt = tr.GetStreamingFormat(quality);

		if (quality.isOriginal()) {
			if (fmt.equals("ogg"))
				qual = -2;
			else if (fmt.equals("mp3"))
				qual = -1;
			else if (fmt.equals("flac")) {
				if (quality == QualityEnum.Original) {
					qual = -3;
				}
				else if (quality == QualityEnum.HiRes48) {
					qual = -4;
				}
				else if (quality == QualityEnum.HiRes96) {
					qual = -5;
				}
				else if (quality == QualityEnum.HiRes192) {
					qual = -6;
				}
			}
		} else {
			// The first matching branch wins, so ogg ignores the bitrate preference. Seekable
			// output forces CBR for other formats even when the preference is "vbr".
			if (fmt.equals("ogg"))
				qual += 10; // Vorbis add+10
			else if (Preferences.Current().StreamOnly() && fmt.equals("mp3"))
				qual += 200; // CBR
			else if (Preferences.Current().BitrateAlgorithm().equals("cbr") || seekable) {
				qual += 200; // CBR
			} else if (Preferences.Current().BitrateAlgorithm().equals("vbr")) {
				qual += 100; // VBR
			} else if (Preferences.Current().BitrateAlgorithm().equals("abr")) {
				// ABR: no adjustment
			}
		}

        try {
            // On API level 4 or higher, or app version "1.50.0", the call uses the prepared
            // StreamInfo. An absolute http(s) Url is streamed directly, with gain, start and
            // quality appended using "&". Otherwise StreamFile2 receives the request token as
            // track, the literal "HASHED" as artist and the gain in the album parameter.
            if (WCFClient.ApiLevel >= 4 || MyApp.Version.equals("1.50.0")) {
                if ((streamInfo.Url != null && (streamInfo.Url.startsWith("http://") || streamInfo.Url.startsWith("https://")))) {
                    String streamUrl = streamInfo.Url + "&gain=" + fileGain + "&start=" + startPos + "&quality=" + qual;
                    // The web stream is kept in a field so dispose() can release it along with the
                    // returned stream's connection.
                    api = new WebApiStream(streamUrl);
                    res = api.getStream();
                } else {
                    res = GetStream("StreamFile2", new UrlParameter("track", streamInfo.Request),
                            new UrlParameter("artist", "HASHED"), new UrlParameter("album", "" + fileGain),
                            new UrlParameter("start", startPos), new UrlParameter("b", qual));
                }
            } else {
                // Older servers identify the track by name, album key and artist name instead of a
                // request token, and receive no gain.
                res = GetStream("StreamFile2", new UrlParameter("track", tr.n),
                        new UrlParameter("album", tr.GetAlbumKey()), new UrlParameter("artist",
                        tr.ArtistName()), new UrlParameter("start", startPos), new UrlParameter(
                        "b", qual));
            }
        } catch (NotFoundException e) {
            // Not-found from either streaming path is surfaced as TrackNotFoundException with the
            // same message.
            throw new TrackNotFoundException(e.getMessage());
        }


		return res;
	}

	/**
	 * Uses the same quality coding as StreamFile, except the caller's isStreaming flag replaces
	 * the StreamOnly preference and seekable output is not checked. It returns a URI instead of
	 * opening a stream.
	 */
	public Uri GetStreamUri(Track tr, int startPos, int length,
			QualityEnum quality, boolean isStreaming, int gain) throws WCFException, LoginException, Exception,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException, ServerDataRequestException {
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "StreamFile",
					String.format("Track: %s, startPos=%d, Quality=%s", tr.n, startPos, quality));

		StreamRangeFrom = startPos;
		StreamRangeTo = length;
		
		int qual = quality.getValue();

		String fmt = tr.GetStreamingFormat(quality);
		if (quality.isOriginal()) {
			if (fmt.equals("ogg"))
				qual = -2;
			else if (fmt.equals("mp3"))
				qual = -1;
			else if (fmt.equals("flac")) {
				if (quality == QualityEnum.Original) {
					qual = -3;
				}
				else if (quality == QualityEnum.HiRes48) {
					qual = -4;
				}
				else if (quality == QualityEnum.HiRes96) {
					qual = -5;
				}
				else if (quality == QualityEnum.HiRes192) {
					qual = -6;
				}
			}
		}
		else {
			if (fmt.equals("ogg"))
				qual += 10; // Vorbis add+10
			else if (isStreaming && fmt.equals("mp3"))
				qual += 200; // CBR
			else if (Preferences.Current().BitrateAlgorithm().equals("cbr")) {
				qual += 200; // CBR
			} else if (Preferences.Current().BitrateAlgorithm().equals("vbr")) {
				qual += 100; // VBR
			} else if (Preferences.Current().BitrateAlgorithm().equals("abr")) {
				// ABR: no adjustment
			}
		}

        Uri res;
        if (WCFClient.ApiLevel >= 4 || MyApp.Version.equals("1.50.0")) {
            // The stream info is fetched here from the track. For a direct Url the query starts
            // with "?" and uses "fromPosition": gain 2, start 30 and code 205 give
            // "<Url>?gain=2&fromPosition=30&quality=205".
            StreamInfo streamInfo = WebApiTrack.GetStreamInfo(tr);
            if ((streamInfo.Url != null && (streamInfo.Url.startsWith("http://") || streamInfo.Url.startsWith("https://")))) {
                String streamUrl = streamInfo.Url + "?gain=" + gain + "&fromPosition=" + startPos + "&quality=" + qual;
                res = Uri.parse(streamUrl);
            } else {
                res = GetServiceUri("StreamFile2", new UrlParameter("track", streamInfo.Request),
                        new UrlParameter("artist", "HASHED"), new UrlParameter("album", gain),
                        new UrlParameter("start", startPos), new UrlParameter("b", qual));
            }
        } else {
            res = GetServiceUri("StreamFile2", new UrlParameter("track", tr.n),
                    new UrlParameter("album", tr.GetAlbumKey()), new UrlParameter("artist",
                    tr.ArtistName()), new UrlParameter("start", startPos), new UrlParameter(
                    "b", qual));
        }


		return res;
	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#ClearArtworkCache()
	 */
	@Override
	public boolean ClearArtworkCache() throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		return Get(false, boolean.class, "ClearArtworkCache").booleanValue();
	}

	/**
	 * Always clears the web API artwork cache and the local artwork cache. The server cache is
	 * cleared only when localOnly is false, using a temporary instance that is disposed even if
	 * the call fails.
	 */
	public static void clearArtworkCache(boolean localOnly) throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
        WebApiArtwork.clear(localOnly);
        ArtworkUtil.Clear("clearArtworkCache");
        if (localOnly) return;

        Service srv = null;

		try {
			srv = new Service();
			
			srv.ClearArtworkCache();
		} finally {
			if (srv != null)
				srv.dispose();
		}
	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#ValidateToken()
	 */
	@Override
	public boolean ValidateToken() throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		// Asks the server whether the current token is accepted. A token error first triggers the
		// re-login and single retry in Get.
		boolean ok = Get(false, boolean.class, "ValidateToken").booleanValue();
		return ok;
	}
	
	/**
	 * Returns false when there is no internet connection. Otherwise it returns the token check
	 * result. Any failure, including URL discovery in the constructor, is swallowed, and the log
	 * line says whether the server or the internet connection is the cause.
	 */
	public static boolean IsHomeConnected() {
		boolean connected = false;
		
		try {
			// Check Internet connection
			if (!isInternetAvailable())
				return false;
			
			IService srv = new Service(TIMEOUT);

			try {
				return srv.ValidateToken();
			} catch (Throwable t) {
				
			}
		} catch (Throwable t) {
			
		}
		
		if (isInternetAvailable()) {
			Logger.Error.Write("IsConnected", "Unable to connected to Streaming Server");
		} else {
			Logger.Error.Write("IsConnected", "Internet connection is lost");
		}
		
		return connected;
	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#CheckVersion()
	 */
	@Override
	public VersionResponse CheckVersion() throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		return Get(false, VersionResponse.class, "CheckVersion");
	}

	/**
	 * The base URL is resolved before the base constructor runs, so construction can block on
	 * discovery and can throw without an instance being created.
	 */
	public Service(int timeout) throws LoginException, Exception, WCFException,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		super(MyApp.GetApplicationContext(), GetServiceUrl(), timeout);
	}

	public Service() throws LoginException, Exception, WCFException, 
            UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
		// Same as the timeout constructor but uses the class default.
		super(MyApp.GetApplicationContext(), GetServiceUrl(), TIMEOUT);
	}

	/**
	 * Default timeout passed to the base client and to the gateway used during discovery.
	 */
	private static final int TIMEOUT = 15000;

    /**
     * Web stream opened by the last direct-URL StreamFile call on this instance, or null; released
     * in dispose().
     */
    private WebApiStream api;

	public Uri GetPreviewUrl(long trackId) throws WCFException, LoginException, Exception,
			UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException, ServerDataRequestException {
		// Builds the preview URI with the track id and token without contacting the server.
		return                GetServiceUri("GetPreview", new UrlParameter("id", trackId));
	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#GetServerState()
	 */
	@Override
	public ServerStateInfo GetServerState() throws InvalidOperationInOfflineModeException, LoginException, WCFException, Exception, UnableToLocateHomeComputerConnectionException {
		return Get(false, ServerStateInfo.class, "GetServerState");
	}

	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#StartLibraryScan()
	 */
	@Override
	public String StartLibraryScan() throws InvalidOperationInOfflineModeException {
		// Never throws the request's errors. A failure is returned as the exception message, which
		// may be null, in place of the server's text.
		String resp = "";
		try {
			resp = Get(false, String.class, "StartLibraryScan");
		} catch (LoginException e) {
			e.printStackTrace();
			resp = e.getMessage();
		} catch (WCFException e) {
			e.printStackTrace();
			resp = e.getMessage();
		} catch (UnableToLocateHomeComputerConnectionException e) {
			e.printStackTrace();
			resp = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			resp = e.getMessage();
		}
		return resp;
	}
	
	/* (non-Javadoc)
	 * @see com.calrazo.homedj.wcf.IService#RefreshLibrary()
	 */
	@Override
	public boolean RefreshLibrary() throws InvalidOperationInOfflineModeException {
		// Every failure is printed and reported as false, so false does not tell whether the
		// refresh was refused or never reached the server.
		boolean resp = false;
		try {
			resp = Get(false, Boolean.class, "RefreshLibrary").booleanValue();
		} catch (LoginException e) {
			e.printStackTrace();
			resp = false;
		} catch (WCFException e) {
			e.printStackTrace();
			resp = false;
		} catch (UnableToLocateHomeComputerConnectionException e) {
			e.printStackTrace();
			resp = false;
		} catch (Exception e) {
			e.printStackTrace();
			resp = false;
		}
		return resp;
	}

	@Override
	protected int OnGetApiLevel() {
		// The API level comes from ServiceUris instead of being stored in this class.
		return ServiceUris.GetApiLevel();
	}

	@Override
	public void dispose() {
        try {
            if (api != null) {
                api.dispose();
            }
        } catch (Throwable ignored) {

        }
        api = null;

		super.dispose();
	}

}
