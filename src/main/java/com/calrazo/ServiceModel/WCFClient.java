/*
 * Base class for Android JSON web-service clients. It sends HTTP GET and POST calls, turns
 * failures into typed exceptions and converts replies into strings, numbers, booleans, Gson
 * objects, byte arrays or raw streams. Subclasses call BaseGet, BasePost, BaseGetBytes or
 * BaseGetStream, and each of these builds a URL from a base URI and method name. Each then opens a
 * fresh connection (through getStream or directly), checks the status with ConnectAndThrow and the
 * server-error headers with CheckError, and closes the connection, except after a successful
 * BaseGetStream, before logging the elapsed time. Static state shared by every instance covers
 * offline mode, Wi-Fi-only mode, the DeviceID header, global headers, the API level and a count of
 * live clients. Each instance holds the current request in the single field _connection, so
 * concurrent calls on one instance would share it.
 */
package com.calrazo.ServiceModel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.exceptions.SerializationException;
import com.calrazo.ServiceModel.exceptions.ServerExceptionParser;
import com.calrazo.analytics.GA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply OnGetApiLevel and may override OnBeforeConnect and ResolveError.
 */
@SuppressLint("DefaultLocale")
public abstract class WCFClient implements IDisposable {
	
	public static class UrlParameter {
		public String Name;
		public Object Value;
		public UrlParameter(String name, Object value) { Name = name; Value = value; }
	}
	
	/**
	 * When not empty, getStream sends this as a DeviceID header on requests from every client.
	 */
	public static String DeviceID;
	/**
	 * When true, the constructor refuses to create a client unless Wi-Fi or Ethernet is connected,
	 * except while offline mode is on.
	 */
	public static boolean WiFiOnly = false;

	/**
	 * Guards _connCount, which is raised by the constructor, lowered by dispose and clamped at
	 * zero; the count is only logged.
	 */
	private static Object _connCountLock = new Object();
	private static int _connCount;

	/**
	 * Connection of the request in progress. Each request replaces it, and Close clears it.
	 */
	private URLConnection _connection;

	protected String _baseUri;

	/**
	 * Shared by all subclasses and starts at 4, so OnGetApiLevel is consulted only after something
	 * sets this to zero or below.
	 */
	public static int ApiLevel = 4;

	protected abstract int OnGetApiLevel();
	
	private Context _context;
	
	/**
	 * 15000 ms, used only by the static Get; instances use the timeout passed to the constructor
	 * instead.
	 */
	private static final int WS_TIMEOUT = 1000*15;
	private int _socketTimeout = WS_TIMEOUT;
	
	/**
	 * When set, every Base* call and BaseGetServiceUri throws
	 * InvalidOperationInOfflineModeException before touching the network.
	 */
	private static boolean _isOffline;
	
	public static void SetOfflineMode(boolean isOffline) {
		_isOffline = isOffline;
	}
	
	public static boolean IsOffline() {
		return _isOffline;
	}
	
	/**
	 * Resets Bare, then applies the Wi-Fi-only check before counting the client, so a rejected
	 * client is never counted and needs no dispose. A negative ApiLevel makes getApiLevel call the
	 * subclass hook from inside this constructor, before the subclass's own field initializers
	 * have run.
	 */
	public WCFClient(Context context, String baseUri, int timeout) throws NoInternetConnectionException, WiFiOnlyModeException {
		Bare = false;
		_context = context;

		if (!IsOffline() && WiFiOnly && !isWiFiAvailable(context)) {
			throw new WiFiOnlyModeException();
		}
		
		synchronized (_connCountLock) {
			_connCount++;
			if (Logger.V.IsEnabled) {
				Logger.V.Write(this, "", String.format("Connection count: %d", _connCount));
			}
		}

		_baseUri = baseUri;
		
		_socketTimeout = timeout;

		if (ApiLevel < 0) {
			getApiLevel();
		}
	}
	
	/**
	 * Resolves a host name; any exception, including a failed lookup, leaves the result false.
	 */
	public static boolean isInternetAvailable() {
		boolean isConnected = false;

		try {
			InetAddress ip = InetAddress.getByName("www.google.com");
			if (!ip.equals("")) 
			    isConnected = true;
		} catch (Exception e) {
		}
		
	    return isConnected;
	}
	
	/**
	 * True only when the active network is connected and is Wi-Fi or Ethernet; no active network,
	 * or any exception, gives false.
	 */
	public static boolean isWiFiAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
				if (connectivityManager.getActiveNetworkInfo().isConnected() && (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET)) {
			    	return true;
				}
			} 
		} catch (Throwable e) {
		}
		
		return false;
	}
	
	/**
	 * True when the active network of any type reports connected; no active network, or any
	 * exception, gives false.
	 */
	public static boolean isConnected(Context context) {
		boolean isConnected = false;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
				isConnected = connectivityManager.getActiveNetworkInfo().isConnected();
			} 
		} catch (Throwable e) {
		}
		
	    return isConnected;
	}
	
    /**
     * Returns the DHCP gateway as dotted text only when Wi-Fi is enabled and connected; otherwise
     * it prints any exception and returns the fixed fallback string.
     */
    public String getGatewayIP(Context context) {
    	try {
    		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled() && connManager != null) {
				if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
					DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
					return intToIp(dhcpInfo.gateway);
				}
			}
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    	
    	return "0:0:0:0";
    }
    
    /**
     * Address of this device on Wi-Fi. Returns null when Wi-Fi is off or a lookup throws.
     */
    public static String getMyIP(Context context) {
    	try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				int ipInt = wifiManager.getConnectionInfo().getIpAddress();
				return intToIp(ipInt);
			}

    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Unpacks the address with its lowest byte first, as the Android Wi-Fi APIs store it. For
     * example, 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF after each shift keeps a negative
     * int from producing negative octets.
     */
    private static String intToIp(int i) {
    	String str = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    	return str;
    }
	
	/**
	 * Static one-shot GET with the fixed 15-second timeouts and no headers. It returns the whole
	 * body as text and, on success or failure, closes the stream and disconnects in finally.
	 */
	public static String Get(String query) throws IOException, NoInternetConnectionException {
		URL url;

		URLConnection conn = null;
		InputStream instr = null;
		try {
			url = new URL(query);
			conn = url.openConnection();
			conn.setUseCaches(false);
			conn.setConnectTimeout(WS_TIMEOUT);
			conn.setReadTimeout(WS_TIMEOUT);
			conn.connect();
			instr = conn.getInputStream();

			String json = convertStreamToString(instr);

			return json;
		} finally {
			if (instr != null) {
				instr.close();
			}

			if (conn != null) {
				try {
					((HttpURLConnection) conn).disconnect();
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Opens a GET with no timeouts set and returns the live body stream. The caller must close it,
	 * and the connection is not disconnected here.
	 */
	public static InputStream GetStream(String query) throws IOException, NoInternetConnectionException {
		URL url = new URL(query);
		URLConnection conn = url.openConnection();
		conn.setUseCaches(false);
		conn.connect();
		InputStream instr = conn.getInputStream();
		return instr;
	}
	
	/**
	 * When false, BaseGet and BasePost parse the reply as a JSON object and keep only the value at
	 * index 0 of its names; when true, the body is used as is.
	 */
	public boolean Bare;
	protected boolean NoRetry = false;
	
	/**
	 * A nonzero StreamRangeFrom adds "range: bytes=From-To"; for example, 100 and 199 ask for
	 * bytes 100 through 199. Zero sends no range header, so a range starting at byte 0 cannot be
	 * requested this way.
	 */
	public long StreamRangeFrom;
	public long StreamRangeTo;

	/**
	 * Per-instance headers, sent on every later request of this client until it is discarded.
	 */
	private List<HttpHeader> _headers = new ArrayList<HttpHeader>();
	
	/**
	 * Keeps the first value for a name, so a later call with the same name is ignored. An empty or
	 * null value is never stored, and names compare case-sensitively.
	 */
	protected void AddHeader(String key, String value) {
		boolean exists = false;
		for (HttpHeader h : _headers) {
			if (h.Name.equals(key)) {
				exists = true;
				break;
			}
		}

		if (!exists && !TextUtils.isEmpty(value)) {
			HttpHeader h = new HttpHeader();
			h.Name = key;
			h.Value = value;
			_headers.add(h);
		}
	}

	/**
	 * Returns the shared cached level and asks the subclass only when the level is zero or
	 * negative. The answer is then stored for all clients.
	 */
	public int getApiLevel() {
		if (ApiLevel <= 0) {
			ApiLevel = OnGetApiLevel();
		}
		
		return ApiLevel;
	}
	
	/**
	 * Only logs and runs the OnBeforeConnect hook; the network connection itself is opened later,
	 * in getStream or BaseGetStream.
	 */
	private void Connect() {
		if (Logger.D.IsEnabled) {
			Logger.D.Write(this, "Connect", "Allocating Http client");
		}

		OnBeforeConnect();
	}

	/**
	 * Hook run at the start of BaseGet, BasePost, BaseGetStream and BaseGetBytes, before the URL
	 * is built. A subclass can add headers here with AddHeader.
	 */
	protected void OnBeforeConnect() {

	}

	private boolean _disposing;
	
	public boolean IsDisposing() {
		return _disposing;
	}
	
	/**
	 * Disconnects and forgets the current connection. With no connection it only logs, so repeated
	 * calls do nothing more.
	 */
	public void Close() {
		if (Logger.I.IsEnabled) {
			Logger.I.Write(this, "", "Closing Service connection");
		}

		if (_connection != null) {
			try {
				((HttpURLConnection)_connection).disconnect();
			}
			catch (Exception ex) {
				
			}
		}

		_connection = null;
	}
	
	/**
	 * Marks the client as disposing, so later getStream calls return null without a request, then
	 * drops the connection and context and lowers the shared count.
	 */
	@Override
	public void dispose() {
		_disposing = true;
		Close();
		_context = null;

		synchronized (_connCountLock) {
			_connCount--;
			if (_connCount < 0) {_connCount = 0;}
		}
	}
	
	/**
	 * Writes the POST body if there is one, connects, then maps the status to exceptions;
	 * returning normally means a 2xx status other than 204.
	 */
	private void ConnectAndThrow(String url, byte[] postData) throws NotFoundException, ForbiddenException, EmptyResponseException, IOException, ServiceCallFailedException, GoneHttpException {
		// The timeouts are read only to quote them in the failure message.
		int cto = _connection.getConnectTimeout();
		int cti = _connection.getReadTimeout();
		
		if (postData != null && postData.length > 0) {
			OutputStream os = null;
			try {
				os = _connection.getOutputStream();
				os.write( postData );
			}
			finally {
				if (os != null) { os.flush(); os.close(); }
			}
		}
		
		String h;
		h = "nothing";

		_connection.connect();

		int responseCode = 0;
		String responseMsg = "Failed to get Response Code (" + cto + "/" + cti + ")";
		
		// If the code cannot be read it stays 0, which falls into the non-2xx branch below and
		// ends as IOException "0 - ...".
		try {
			responseCode = ((HttpURLConnection) _connection).getResponseCode();
		}
		catch (Exception ex) {
			Logger.Error.Write(ex);
		}
		
		try {
			responseMsg = ((HttpURLConnection) _connection).getResponseMessage();
		}
		catch (Exception ex) {
		}

		// An empty message is replaced with a failure text. A message of "OK", in any letter case,
		// forces the code to 200, so a failed code read is then treated as success.
		if (TextUtils.isEmpty(responseMsg)) {
			responseMsg = "FAILED to get Response Code (" + cto + "/" + cti + ") " + h;
		}
		else if (responseMsg.toUpperCase().equals("OK")) {
			responseCode = 200;
		}
		
		if (Logger.V.IsEnabled) {
			Logger.V.Write(this, "", String.format("Response Code: %s, Response Message: %s", responseCode, responseMsg));
		}
		
		// When present, the decoded server-error header replaces the status message for 401, 403,
		// 404 and 503. A missing or undecodable header leaves msg null.
		String msg = null;
		try {
			msg = java.net.URLDecoder.decode(_connection.getHeaderField("server-error"), "UTF-8");
		}
		catch (Exception ex) {
			
		}

		// 401 and 403 give ForbiddenException, 404 NotFoundException, 410 GoneHttpException with
		// no text and 503 ServiceCallFailedException. Any other non-2xx code gives IOException
		// such as "500 - Internal Server Error".
		if (responseCode < 200 || responseCode >= 300) {
			switch (responseCode) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				Logger.Error.Write(this, "", "Error: ForbiddenException" + url);

				if (!TextUtils.isEmpty(msg)) {
					responseMsg = msg;
				}
				throw new ForbiddenException(responseMsg);
				
			case HttpURLConnection.HTTP_FORBIDDEN:
				Logger.Error.Write(this, "", "Error: ForbiddenException" + url);

				if (!TextUtils.isEmpty(msg)) {
					responseMsg = msg;
				}
					
				throw new ForbiddenException(responseMsg);
			case HttpURLConnection.HTTP_NOT_FOUND:
				Logger.Error.Write(this, "", "Error: NotFoundException: " + url);

				if (!TextUtils.isEmpty(msg)) {
					responseMsg = msg;
				}
					
				throw new NotFoundException(responseMsg);
			case HttpURLConnection.HTTP_GONE:
				Logger.Error.Write(this, "", "Error: GoneHttpException" + url);

				throw new GoneHttpException();
			case 503:
				Logger.Error.Write(this, "", "Error: ServiceCallFailedException" + url);

				if (!TextUtils.isEmpty(msg)) {
					responseMsg = msg;
				}

				throw new ServiceCallFailedException(responseMsg);
			}

			throw new IOException(String.format("%d - %s", responseCode, responseMsg));
		}
		else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
			throw new EmptyResponseException();
		}
	}

	/**
	 * Global headers shared by every client; getStream adds them after the per-instance ones.
	 */
	private static List<HttpHeader> HEADERS = new ArrayList<HttpHeader>();
	
	/**
	 * Headers added here are static and sent on every request from every client. Unlike AddHeader,
	 * a later value for a name replaces the earlier one, and an empty value removes it.
	 */
	public static void ADD_HEADER(HttpHeader header) {
		// The loop breaks right after the removal, so the list is never walked again after it
		// changes.
		boolean exists = false;
		for (HttpHeader h : HEADERS) {
			if (h.Name.equals(header.Name)) {
				exists = true;
				if (TextUtils.isEmpty(header.Value)) HEADERS.remove(h);
				else h.Value = header.Value;
				break;
			}
		}

		if (!exists && !TextUtils.isEmpty(header.Value)) {
			HEADERS.add(header);
		}
	}

	public boolean DisableWiFiLock = false;
	
	/**
	 * Opens a new connection for url, sets timeouts and caching, and prepares a POST body when
	 * postParams is non-empty; otherwise the request is a GET. Headers go in this order: DeviceID,
	 * per-instance, global, range. Because addRequestProperty appends, a name present in both
	 * lists is sent twice. Returns null with no request when the client is disposing.
	 */
	@SuppressLint("DefaultLocale")
	private InputStream getStream(String url, boolean useCache, List<PostParameter> postParams) throws WCFException, Exception {
		boolean isPost = postParams != null && postParams.size() > 0;

		byte[] postData = null;
		if (_disposing) {
			return null;
		}
		
		URL mUrl = new URL(url);
		_connection = mUrl.openConnection();
		
		if (Logger.D.IsEnabled) {
			Logger.D.Write(this, "", String.format("Setting timeout to %d", _socketTimeout));
		}
		
		_connection.setConnectTimeout(_socketTimeout);
		_connection.setReadTimeout(_socketTimeout);
		
		_connection.setUseCaches(useCache);
		
		if (isPost) {
			// The body is encoded to UTF-8 bytes so that Content-Length counts bytes rather than
			// characters.
			postData = getQuery(postParams).getBytes("UTF-8");
			HttpURLConnection urlConn = (HttpURLConnection) _connection;
			urlConn.setRequestMethod("POST");

			// A single unnamed parameter carries a raw JSON body
			if (postParams.get(0).Name.equals("")) {
				_connection.setRequestProperty("Content-Type", "application/json");
			}
			else {
				_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			_connection.setRequestProperty("Content-Length", "" + Integer.toString(postData.length));
			
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
		}

		if (!TextUtils.isEmpty(DeviceID)) {
			_connection.addRequestProperty("DeviceID", DeviceID);
		}
		
		for (HttpHeader h : _headers) {
			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "", String.format("Adding new header %s=%s", h.Name, h.Value));
			}
			
			_connection.addRequestProperty(h.Name, h.Value);
		}
		
		for (HttpHeader h : HEADERS) {
			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "", String.format("Adding header %s=%s", h.Name, h.Value));
			}
			
			_connection.addRequestProperty(h.Name, h.Value);
		}
		
		if (StreamRangeFrom != 0) {
			String headerValue = String.format("bytes=%d-%d", StreamRangeFrom, StreamRangeTo);
			_connection.addRequestProperty("range", headerValue);
		}
		
		if (Logger.V.IsEnabled) {
			Logger.V.Write(this, "", String.format("Getting input stream from %s", url));
		}
		
		ConnectAndThrow(url, postData);
		
		// CheckError runs after the status check and can still throw for a 2xx reply whenever the
		// server sets an error header.
		InputStream is = _connection.getInputStream();
			
		CheckError(_connection);
		
		return is;
	}

	protected <T> T BaseGet(boolean useCache, String baseUri, Class<T> returnType, String methodName, String args) throws WCFException, InvalidOperationInOfflineModeException, Exception {
		if (IsOffline()) {
			throw new InvalidOperationInOfflineModeException();
		}
		
		long startTime = new Date().getTime();
		
		// Thread id 1 is the Android main thread, and network calls from it are refused.
		if (Thread.currentThread().getId() == 1) {
			throw new MainThreadException();
		}

		if (Logger.V.IsEnabled) {
			Logger.V.Write(this, "", "Started");
		}
		
		Object retValue = null;
		String json = null;
		InputStream instr = null;
		
		try {
			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "", "%s( %s )", methodName, args);
			}

			Connect();

			String url;
			if (baseUri == null) {
				url = _baseUri + "/" + methodName;
			}
			else {
				url = baseUri + "/" + methodName;
			}
			
			if (args != null && args.length() > 0) {
				url += args;
			}
			
			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "", String.format("Getting input stream from %s", url));
			}
			
			instr = getStream(url, useCache, null);
			
			
			if (returnType != void.class) {
				if (instr != null) {
					json = convertStreamToString(instr);

					if (Logger.V.IsEnabled) {
						Logger.V.Write(this, "BaseGet", "Returned JSON: " + json);
					}
					
					// Unwrap the value of the response's first property
					if (!Bare) {
						// For {"GetNameResult":"Ann"}, json becomes Ann.
						JSONObject jObject = new JSONObject(json);
					    JSONArray names = jObject.names();
					    JSONArray jarray = jObject.toJSONArray(names);

					    json = jarray.getString(0);	
					}
					
					// A quoted string loses its quotes. Because convertStreamToString ends every
					// line with "\n", a bare reply "\"abc\"\n" becomes abc: the cut drops the
					// first character and the last two.
					if (returnType == String.class) {
						if (json != null && json.startsWith("\"")) {
							if (json.endsWith("\n")) {
								json = json.substring(1, json.length() - 2);
							}
							else if (json.endsWith("\"")) {
								json = json.substring(1, json.length() - 1);
							}
						}
						retValue = json;
					}
					else if (returnType == Integer.class) {
						// Only Integer.class is matched here; the primitive int.class falls
						// through to Gson.
						retValue = Integer.parseInt(json.replace("\r", "").replace("\n", ""));
					}
					else if (returnType == boolean.class) {
						// Only the primitive boolean.class is matched here; Boolean.class goes to
						// Gson.
						retValue = Boolean.parseBoolean(json);
					}
					else {
						Gson gson = new Gson();
						retValue = gson.fromJson(json, returnType);
					}
				}
			}
		}
		catch (JSONException ex) {
			// JSON parse errors become SerializationException carrying the text that failed; Gson
			// errors are not caught here.
			throw new SerializationException(String.format("Failed to deserialize %s. Error: %s", json, ex.getMessage()), ex);
		}finally {
			
			if (instr != null) {
				try { instr.close(); } catch (Exception ex) {}
			}

			Close();

			long endTime = new Date().getTime();
			long runTime = endTime -startTime;
			if(Logger.I.IsEnabled) {
				Logger.I.Write(this, "", String.format("Service method %s:%s execution time: %d ms.", getClass().getName(), methodName, runTime));
			}
			GA.sendTiming(getClass().getName(), methodName, runTime);
		}

		return (T) retValue;
	}

	/**
	 * Joins parameters with '&'. A named parameter is URL-encoded as name=value, while an unnamed
	 * one is appended raw, which is how a JSON body is sent. For example, ("a","x y") and
	 * ("b","1") give "a=x+y&b=1". Null gives an empty string.
	 */
	private static String getQuery(List<PostParameter> params) throws UnsupportedEncodingException {
		if (params == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (PostParameter pair : params) {
			if (first) first = false;
			else result.append("&");

			if (!pair.Name.equals("")) {
				result.append(URLEncoder.encode(pair.Name, "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.Value, "UTF-8"));
			}
			else {
				result.append(pair.Value);
			}
		}

		return result.toString();
	}

	/**
	 * POST to baseUri, or to _baseUri when baseUri is null, with "/methodName" added only when
	 * methodName is non-null. The reply is converted as in BaseGet. The stream and connection are
	 * closed, and the timing sent, in finally.
	 */
	protected <T> T BasePost(String baseUri, Class<T> returnType, String methodName, List<PostParameter> params) throws WCFException, InvalidOperationInOfflineModeException, Exception {
		if (IsOffline()) {
			throw new InvalidOperationInOfflineModeException();
		}
		
		long startTime = new Date().getTime();
		
		if (Thread.currentThread().getId() == 1) {
			throw new MainThreadException();
		}

		Object retValue = null;
		InputStream instr = null;

		try {
			Connect();

			String url;
			if (baseUri == null) {
				url = _baseUri;
			}
			else {
				url = baseUri;
			}
			
			if (methodName != null) {
				url += "/" + methodName;
			}

			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "", "URL: " + url);
			}

			instr = getStream(url, false, params);

			if (returnType != void.class) {
				if (instr != null) {
					// A single unnamed parameter means a raw JSON body was posted, and the reply
					// is then read unwrapped for this call only.
					boolean bare = Bare;
					if (params.size() == 1 && params.get(0).Name.equals("")) {
						bare = true;
					}

					String json = convertStreamToString(instr);

					if (Logger.V.IsEnabled) {
						Logger.V.Write(this, "BaseGet", "Returned JSON: " + json);
					}
					
					// Unwrap the value of the response's first property
					if (!bare) {
						JSONObject jObject = new JSONObject(json);
					    JSONArray names = jObject.names();
					    JSONArray jarray = jObject.toJSONArray(names);

					    json = jarray.getString(0);	
					}
					
					if (returnType == String.class) {
						if (json != null && json.startsWith("\"")) {
							if (json.endsWith("\n")) {
								json = json.substring(1, json.length() - 2);
							}
							else if (json.endsWith("\"")) {
								json = json.substring(1, json.length() - 1);
							}
						}
							
						retValue = json;
					}
					else if (returnType == Integer.class) {
						// As in BaseGet, line endings added by convertStreamToString are removed
						// before parsing.
						retValue = Integer.parseInt(json.replace("\r", "").replace("\n", ""));
					}
					else if (returnType == boolean.class) {
						retValue = Boolean.parseBoolean(json);
					}
					else {
						Gson gson = new Gson();
						retValue = gson.fromJson(json, returnType);
					}
				}
				else {
					Logger.Error.Write(this, "", "No output stream returned.");
				}
			}
		}
		finally {
			if (instr != null) {
				try {instr.close();} catch (Exception ex) {}
			}

			Close();

			long endTime = new Date().getTime();
			long runTime = endTime - startTime;
			if (Logger.I.IsEnabled) {
				Logger.I.Write(this, "", String.format("Service method %s:%s execution time: %d ms.", getClass().getName(), methodName, runTime));
			}
			GA.sendTiming(getClass().getName(), methodName, runTime);
		}
		
		return (T) retValue;
	}
	
	/**
	 * Same call with caching turned off.
	 */
	protected ResponseStream BaseGetStream(String methodName, String args) throws MainThreadException, IOException, WCFException, InvalidOperationInOfflineModeException, NotFoundException, ForbiddenException, EmptyResponseException, ServiceCallFailedException, GoneHttpException {
		return BaseGetStream(methodName, args, false);
	}
	
	/**
	 * GET whose body stream is handed to the caller in a ResponseStream, along with metadata taken
	 * from response headers. Unlike getStream, it sends no DeviceID or custom headers and ignores
	 * the disposing flag. On success it neither closes the stream nor disconnects, so the caller
	 * owns the returned stream. On failure, the stream and connection are closed before the
	 * exception is rethrown.
	 */
	protected ResponseStream BaseGetStream(String methodName, String args, boolean useCache) throws MainThreadException, IOException, WCFException, InvalidOperationInOfflineModeException, NotFoundException, ForbiddenException, EmptyResponseException, ServiceCallFailedException, GoneHttpException {
		if (IsOffline()) {
			throw new InvalidOperationInOfflineModeException();
		}
		
		long startTime = new Date().getTime();
		
		if (Thread.currentThread().getId() == 1) {
			throw new MainThreadException();
		}

		ResponseStream retValue = new ResponseStream();
		InputStream inStream = null;
		
		try {
			Connect();

			String url = _baseUri;
			
			if (methodName != null) {
				url += "/" + methodName;
			}


			if (!TextUtils.isEmpty(args)) {
				url += args;
			}
			
			if (Logger.V.IsEnabled) {
				Logger.V.Write(this, "", String.format("Url: %s", url));
			}
			
			URL mUrl = new URL(url);
			_connection = mUrl.openConnection();
			
			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "", String.format("Setting timeout to %d", _socketTimeout));
			}
			
			_connection.setConnectTimeout(_socketTimeout);
			_connection.setReadTimeout(_socketTimeout);	
			_connection.setUseCaches(useCache);
			
			if (StreamRangeFrom != 0) {
				String headerValue = String.format("bytes=%d-%d", StreamRangeFrom, StreamRangeTo);
				_connection.addRequestProperty("range", headerValue);
			}
			
			ConnectAndThrow(url, null);

			inStream = _connection.getInputStream();

			CheckError(_connection);
			
			// Each metadata header is optional, and an absent one leaves the ResponseStream
			// default. Numeric headers go through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException out of this method.
			String s = _connection.getHeaderField("data-size");
			if (s != null) {
				retValue.Length = Integer.parseInt(s);
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("Data Length %d", retValue.Length));
				}
			}

			s = _connection.getHeaderField("file-extention");
			if (s != null) {
				retValue.Ext = s.trim();
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("File Ext %s", retValue.Ext));
				}
			}

			s = _connection.getHeaderField("file-bitrate");
			if (s != null) {
				retValue.Bitrate = Integer.parseInt(s);
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("File bitrate %d", retValue.Bitrate));
				}
			}

			s = _connection.getHeaderField("file-cbr");
			if (s != null) {
				// Only the value 1 means true; any other number means false.
				retValue.IsCbr = Integer.parseInt(s) == 1;
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("File cbr %b", retValue.IsCbr));
				}
			}

			s = _connection.getHeaderField("tag-size");
			if (s != null) {
				retValue.TagLen = Integer.parseInt(s);
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("Tag Size %b", retValue.TagLen));
				}
			}

			s = _connection.getHeaderField("tmp-file");
			if (s != null) {
				retValue.ServerTempFile = s.trim();
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("Server TMP file: %s", retValue.ServerTempFile));
				}
			}
			
			if (inStream != null) {
				retValue.Stream = inStream;
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("Got Stream length: %d", retValue.Length));
				}
			}
		}
		catch (NotFoundException ex) {
			Close();
			throw ex;
		}
		catch (ForbiddenException ex) {
			Close();
			throw ex;
		}
		catch (SocketTimeoutException ex) {
			long endTime = new Date().getTime();
			long runTime = endTime - startTime;
			
			String msg = String.format("Timeout after %d ms.", runTime);
			throw new SocketTimeoutException(msg);
		}
		catch (IOException ex) {
			if (inStream != null) {
				try { inStream.close(); } catch (Exception ex1) {}
			}

			Close();

			throw ex;
		}
		catch (WCFException ex) {
			if (inStream != null) {
				try { inStream.close(); } catch (Exception ex1) {}
			}

			Close();

			throw ex;
		}
		finally {
			long endTime = new Date().getTime();
			long runTime = endTime - startTime;
			if (Logger.I.IsEnabled) {
				Logger.I.Write(this, "", String.format("Service method %s:%s execution time: %d ms.", getClass().getName(), methodName, runTime));
			}
			GA.sendTiming(getClass().getName(), methodName, runTime);
		}
		
		return retValue;
	}
	
	/**
	 * Only builds the Uri from _baseUri, methodName and args. It opens no connection, has no
	 * thread check and sends no timing.
	 */
	protected Uri BaseGetServiceUri(String methodName, String args) throws InvalidOperationInOfflineModeException {
		if (IsOffline()) {
			throw new InvalidOperationInOfflineModeException();
		}
		
		String url = _baseUri + "/" + methodName;

		if (!TextUtils.isEmpty(args)) {
			url += args;
		}
		
		if (Logger.D.IsEnabled) {
			Logger.D.Write(this, "", String.format("*********** Url: %s", url));
		}
		
		return Uri.parse(url);
	}
	
	/**
	 * GET that reads the whole body into memory, or returns null when the client is disposing. The
	 * stream and connection are closed, and the timing sent, in finally.
	 */
	protected byte[] BaseGetBytes(boolean useCache, String methodName, String args) throws WCFException, InvalidOperationInOfflineModeException, Exception {
		if (IsOffline()) {
			throw new InvalidOperationInOfflineModeException();
		}
		
		long startTime = new Date().getTime();
		
		if (Thread.currentThread().getId() == 1) {
			throw new MainThreadException();
		}

		byte[] retValue;
		InputStream inStream = null;
		
		try {
			Connect();
			
			DisableWiFiLock = true;

			String url = _baseUri + "/" + methodName;

			if (!TextUtils.isEmpty(args)) {
				url += args;
			}
			
			if (Logger.V.IsEnabled) {
				Logger.V.Write(this, "", String.format("Url: %s", url));
			}
			
			inStream = getStream(url, useCache, null);

			if (inStream == null) {
				retValue = null;
			}
			else {
				retValue = toByteArray(inStream);
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("Got Stream length: %d", retValue.length));
				}
			}
		}
		finally {
			if (inStream != null) {
				inStream.close();
			}

			Close();

			long endTime = new Date().getTime();
			long runTime = endTime - startTime;
			if (Logger.I.IsEnabled) {
				Logger.I.Write(this, "", String.format("Service method %s:%s execution time: %d ms.", getClass().getName(), methodName, runTime));
			}
			GA.sendTiming(getClass().getName(), methodName, runTime);
		}
		
		return retValue;
	}

	/**
	 * No server-error-type and no server-error header means success. Otherwise the message is
	 * URL-decoded, a missing type becomes "Unknown", and ResolveError throws.
	 */
	private void CheckError(URLConnection conn) throws WCFException, UnsupportedEncodingException {
		String errorType = conn.getHeaderField("server-error-type");
		String errorMessage = conn.getHeaderField("server-error");
		if (errorType == null && errorMessage == null) {
			return;
		}

		if (errorType == null) {
			errorType = "Unknown";
		}
		
		if (errorMessage != null) {
			errorMessage = URLDecoder.decode(errorMessage, "UTF-8");
		}

		Logger.Error.Write("Server error %s: %s", errorType, errorMessage);
		ResolveError(errorType, errorMessage);
	}

	/**
	 * Every path throws. A message like "#42:Not allowed" passes code "42" and the full message to
	 * ServerExceptionParser, and "#:x" passes an empty code. A message with no leading '#', or
	 * with no ':' after it, ends as WCFException with the type and message.
	 */
	protected void ResolveError(String errorType, String errorMessage) throws WCFException {
		Logger.Error.Write(new RuntimeException(String.format("%s:%s", errorType, errorMessage)));
		
		// Messages of the form "#code:..." map to a specific exception type
		if (errorMessage != null && errorMessage.startsWith("#")) {
			
			int index = errorMessage.indexOf(":");
			if (index > 0) {
				String code = errorMessage.substring(1, index);

				RuntimeException ex = ServerExceptionParser.getException(code, errorMessage);
				
				throw ex; 
			}
		}

		throw new WCFException(errorType, errorMessage);
	}	
	
	/**
	 * Copies the stream in 1 KB chunks until read returns -1; closing the stream is left to the
	 * caller.
	 */
	protected byte[] toByteArray(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    int len = 0;
	    while ((len = inputStream.read(buffer)) != -1) {
	        byteBuffer.write(buffer, 0, len);
	    }

	    byte[] ret = byteBuffer.toByteArray();

	    return ret;
	}
	
	/**
	 * Reads line by line in the platform default charset and ends every line with "\n", so
	 * "a\r\nb" becomes "a\nb\n" and an empty body gives "". A read error is printed and the text
	 * read so far is returned. The stream is closed here in every case.
	 */
	protected static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
