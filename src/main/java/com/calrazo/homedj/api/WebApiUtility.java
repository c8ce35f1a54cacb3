/*
 * Static helpers that call the "mobile"/"utility" web service for scan status, home computer
 * presence, song removal, replay gain progress, server version, connectivity checks, streaming
 * header posts and error reporting. Each helper creates a short-lived WebApiUtility with its own
 * timeout, makes one Get or Post call, and disposes it in a finally block, so no instance outlives
 * a call. Most helpers check WCFClient.IsOffline first and return a sentinel value instead of
 * throwing. IsHomeComputerPresent and RemoveComputerSongs let their exceptions reach the caller.
 * Error reports are built on a background thread, sent when online, and stored in a local error
 * table trimmed by row id.
 */
package com.calrazo.homedj.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.calrazo.JsonSerializer;
import com.calrazo.Logger;
import com.calrazo.NonLoggedException;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.StringUtil;
import com.calrazo.ThreadWith2Parameters;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.RemoveComputerSongsRequest;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.api.models.ScanStatus;
import com.calrazo.homedj.wcf.Service;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class WebApiUtility extends WebApiBase {

	/**
	 * The timeout is passed unchanged to WebApiBase together with the fixed "mobile" and "utility"
	 * route parts.
	 */
	protected WebApiUtility(int timeout) throws NoInternetConnectionException, WiFiOnlyModeException {
		super("mobile", "utility", timeout);
	}
	
	public static ScanStatus GetScanStatus()
	{
		WebApiUtility api = null;
		try {
			// Returns null both when offline and on any failure, so a caller cannot tell the two
			// cases apart.
			if (WCFClient.IsOffline()) return null;
			api = new WebApiUtility(30000);
			return api.Get(ScanStatus.class, "GetScanStatus", null, (WCFClient.UrlParameter) null);
		}
		catch(Throwable e) {
			Logger.Error.Write(e);
		}
		finally {
			// Runs on every path, but on the early offline return api is still null, so nothing is
			// disposed.
			if (api != null) api.dispose();
		}
		return null;
	}

	public static boolean IsHomeComputerPresent() throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException
	{
		WebApiUtility api = null;
		try {
			api = new WebApiUtility(30000);
			int result = api.Get(Integer.class, "CheckHome", null, (WCFClient.UrlParameter) null);
			// Any value other than 1 counts as the home computer being absent.
			return result == 1;
		}
		finally {
			if (api != null) api.dispose();
		}
	}	
	
	public static int RemoveComputerSongs() throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException
	{
		WebApiUtility api = null;
		try {
			api = new WebApiUtility(30000);
			RemoveComputerSongsRequest request = new RemoveComputerSongsRequest();
			request.UserName = Preferences.Current().Secured().UserName();
			request.Token = Preferences.Current().Secured().UserToken();
			request.DeviceId = MyApp.GetDeviceId();
			// The request carries the stored user name, token and device id. It is serialized to
			// JSON, then encrypted to Base64 and sent as the "str" URL parameter.
			String json = JsonSerializer.Serialize(request);
	        json = Enc.strong().encryptAsBase64(json);
			int result = api.Get(Integer.class, "RemoveComputerSongs", null, new WCFClient.UrlParameter("str", json));
			return result;
		}
		finally {
			if (api != null) api.dispose();
		}
	}	
	
	public static int GetReplayGainPctComplete()
	{
		WebApiUtility api = null;
		try {
			// Sentinels: -2 means offline, -1 means any failure, and anything else is the parsed
			// percentage.
			if (WCFClient.IsOffline()) return -2;
			api = new WebApiUtility(30000);
			String result = api.Get(String.class, "GetReplayGainPctComplete", null, (WCFClient.UrlParameter) null);
			// The body arrives as a quoted JSON string. For example, "\"42\"" becomes " 42 " after
			// the quotes are replaced, then "42" after trim, which parses to 42.
			result = result.replace('"', ' ').trim();
			return Integer.parseInt(result, 10);
		}
		catch (Throwable e) {
			Logger.Error.Write(e);
			return -1;
		}
		finally {
			if (api != null) api.dispose();
		}		
	}
	
	public static String CheckServerVersion()
	{
		WebApiUtility api = null;
		try {
			// "OFFLINE" when offline, an empty string on any failure, otherwise the server's reply
			// as returned.
			if (WCFClient.IsOffline()) return "OFFLINE";
			api = new WebApiUtility(15000);
			return api.Get(String.class, "CheckServerVersion", null, (WCFClient.UrlParameter) null);
		}
		catch (Throwable e)
		{
			return "";
		}
		finally {
			if (api != null) api.dispose();
		}
	}

	/**
	 * Fallback used only by IsConnected when no home computer connection can be located. Every
	 * exception maps to "NOT CONNECTED".
	 */
	private static String IsConnectedAny() {
		WebApiUtility api = null;
		try {
			api = new WebApiUtility(15000);
			if (api.Get(Boolean.class, "IsConnected", null, (WCFClient.UrlParameter) null)) {
			    return "CONNECTED";
			}
			else {
			    return "NOT CONNECTED";
			}
		}
		catch (NoInternetConnectionException error) {
		    error.printStackTrace();
			return "NOT CONNECTED";			
		}
		catch (WCFException e2) {
		    e2.printStackTrace();
			return "NOT CONNECTED";
		}
		catch (LoginException e3) {
		    e3.printStackTrace();
            return "NOT CONNECTED";
		}
		catch (InvalidOperationInOfflineModeException e4) {
		    e4.printStackTrace();
            return "NOT CONNECTED";
		}
		catch (Exception e5) {
		    e5.printStackTrace();
            return "NOT CONNECTED";
		}
		finally {
			if (api != null) api.dispose();
		}		
	}

	/**
	 * Validates the stored token and maps each outcome to a status string: CONNECTED, NOT
	 * CONNECTED, OFFLINE, NO INTERNET, SECURITY ERROR or CHECK FAILED.
	 */
	public static String IsConnected()
	{
		Service service = null;
		try {
			if (WCFClient.IsOffline()) return "OFFLINE";
			service = new Service(20000);
			return service.ValidateToken() ? "CONNECTED" : "NOT CONNECTED";
		}
		catch (NoInternetConnectionException error) {
			return "NO INTERNET";			
		}
		catch (WiFiOnlyModeException e2) {
			// Wi-Fi-only mode is reported as CONNECTED rather than as an error.
			return "CONNECTED";
		}
		catch (UnsupportedEncodingException e3) {
		    Logger.Error.Write(e3);
			return "CHECK FAILED";
		}
		catch (LoginException e4) {
			return "SECURITY ERROR";
		}

		catch (WCFException e2) {
		    Logger.Error.Write(e2);
			return "CHECK FAILED";
		}
		catch (InvalidOperationInOfflineModeException e3) {
			Logger.Error.Write(e3);
			return "CHECK FAILED";
		}
		catch (UnableToLocateHomeComputerConnectionException e4) {
		    // Retries through the utility endpoint instead of the token check.
		    return IsConnectedAny();
		}
		catch (Exception e) {
			Logger.Error.Write(e);
			return "CHECK FAILED";
		}
		finally {
			if (service != null) service.dispose();
		}
	}
	
	public static void PostStreamingHeaders(String headers) {
		if (WCFClient.IsOffline()) return;
		// Runs on a background thread named "PostH", so the caller returns at once. Failures are
		// only printed.
		new ThreadWithParameter<String>("PostH", headers) {
			@Override
			protected void OnRun(String headersString) {
				WebApiUtility api = null;
		        try
		        {
		            api = new WebApiUtility(15000);
		            // DeviceID is static, so this assignment is shared by every WebApiUtility
		            // instance, not just this one.
		            WebApiUtility.DeviceID = MyApp.GetDeviceId();
		            api.Get(Boolean.class, "PostStreamingHeaders", null, new WCFClient.UrlParameter("headers", headersString));
		        }
		        catch (Throwable e) {
		            e.printStackTrace();
		        }
				finally {
					if (api != null) api.dispose();
				}
			}			
		}.start();		
	}
	
    public static void SendErrorInfo(final Throwable tr, final String message)
    {
    	// Errors of this type are neither logged, sent nor stored.
    	if (tr instanceof NonLoggedException) return;
    	
		Log.e("GLOBAL", "Trying to send error details...");
		if (tr != null) tr.printStackTrace();

		new ThreadWith2Parameters<Throwable, String>("ErrorInfo", tr, message) {
			@Override
			protected void OnRun(Throwable t, String m) {
		    	try
		        {
		    		// Built on the worker thread. Sending and local storage are independent, so a
		    		// failed send still lets the entry be saved.
		    		final ErrorInfo errorInfo = getErrorInfo(t, m);
		            if (!WCFClient.IsOffline()) {
			            WebApiUtility api = null;
			            try {
				            api = new WebApiUtility(30000);
				            Log.e("GLOBAL", "Sending error details...");
				            api.sendErrorInfo(errorInfo);				            
							Log.e("GLOBAL", "Error details sent.");
			            }
			            catch (Throwable e2) {
			                e2.printStackTrace();
			            }
			            finally {
			            	if (api != null) api.dispose();
			            }
		            }
		            
		            // Only reports with a real throwable are stored. A null throwable yields Type
		            // "none" and is skipped here.
		            if (errorInfo != null && errorInfo.Type != null && !errorInfo.Type.equals("none")) {
		                DB.Execute("ErrorSerivce", errorInfo, new OnParameterizedDbExecute<Integer, ErrorInfo>() {									
									@Override
									public Integer run(SQLiteDatabase db, ErrorInfo param) {
										try {
											ContentValues values = new ContentValues();
											values.put("level_v", 1);
											values.put("version_s", param.PlayerVersion);
											values.put("device_s", param.DeviceId);
											values.put("type_s", param.Type);
											values.put("message_s", param.Message);
											values.put("trace_s", param.CallStack);									
											long id = db.insert(DB.TABLE_ERRORS, null, values);
											if (id > 0) {
												// Example: if insert returns row id 250, rows with
												// ids below 150 are deleted, leaving ids 150 through
												// 250. Insert returns -1 on failure, so no rows are
												// deleted then.
												id -= 100; // keep only last 100 entries
												db.delete(DB.TABLE_ERRORS, "error_id < ?", new String[] {"" + id});
											}
										}
										catch (Exception e) { }
										// Insert or delete failures are swallowed, and the result
										// is always 0.
										return 0;
									}
								});
		            }
		        }
		        catch (Exception e1) {
		            e1.printStackTrace();
		        }
			}
		}.start();
    }
	
	/**
	 * Collects device id and app version for every report. A non-null message overrides the
	 * throwable's own message.
	 */
	private static ErrorInfo getErrorInfo(Throwable tr, String message)
	{
		final ErrorInfo errorInfo = new ErrorInfo();
		errorInfo.DeviceId = MyApp.GetDeviceId();
		errorInfo.PlayerVersion = MyApp.GetVersion();
		if (tr != null)
		{
	        errorInfo.Type = tr.getClass().getName();
	        errorInfo.Message = (message == null ? tr.getMessage() : message);
	        errorInfo.CallStack = "";
	        for (StackTraceElement st : tr.getStackTrace())
	        {
	            // Appends one line per stack frame, for example " - a.B:run (42)" followed by
	            // CRLF.
	            errorInfo.CallStack += String.format(" - %s:%s (%d)" + StringUtil.CRLF, st.getClassName(), st.getMethodName(), st.getLineNumber());
	        }
		}
		else
		{
	        errorInfo.Type = "none";
	        errorInfo.Message = message;
	        errorInfo.CallStack = "";
		}
		return errorInfo;
	}

    /**
     * Serializes the report with Gson and posts it as a single unnamed parameter to LogError. All
     * failures are ignored, so reporting never throws to its caller.
     */
    private void sendErrorInfo(ErrorInfo errorInfo)
    {
        try
        {
            Gson gson = new Gson();
            String jsonParam = gson.toJson(errorInfo);
            List<PostParameter> parameters = new ArrayList<PostParameter>();
            parameters.add(new PostParameter("", jsonParam));
            this.Post(Boolean.class, "LogError", parameters);
        }
        catch (Throwable e1)
        {
            // ignore
        }
    }    
	
	/**
	 * Gson uses these field names as the JSON keys sent to LogError.
	 */
	static class ErrorInfo {
        public String Type;
        public String Message;
        public String CallStack;
        public String DeviceId;
        public String PlayerVersion;		
	}
}
