/*
 * Adds GET helpers to LoginService. Each helper builds a query string that starts with the user's
 * token as t and appends the URL-encoded extra parameters. If the server answers Forbidden, or
 * reports an invalid token, the helper calls RequestToken and retries the same request once. The
 * query string is rebuilt for the retry, so it reads the token again from secured preferences. If
 * the retry fails as well, that failure propagates to the caller.
 */
package com.calrazo.homedj.wcf;

import android.text.TextUtils;

import com.calrazo.ServiceModel.ForbiddenException;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.LoginService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebServiceBase extends LoginService
{
	public WebServiceBase(String serviceBaseName) throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super(serviceBaseName);
	}
  
	@Override
	public void dispose()
	{
		super.dispose();
	}
	  
	/**
	 * Passes a single null UrlParameter, which GetUrlParameters skips, so only the token is sent.
	 */
	protected <T> T Get(boolean runOnCallingThreadFlag, Class<T> clazz, String address)
		throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		return Get(runOnCallingThreadFlag, clazz, address, (WCFClient.UrlParameter)null);
	}
	
	protected <T> T Get(boolean runOnCallingThreadFlag, Class<T> clazz, String address, WCFClient.UrlParameter... urlParameters )
			throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		try
		{
			return super.BaseGet(runOnCallingThreadFlag, null, clazz, address, GetUrlParameters(true, urlParameters));
		}
		catch (ForbiddenException e)
		{
			RequestToken();
			return super.BaseGet(runOnCallingThreadFlag, null, clazz, address, GetUrlParameters(true, urlParameters));
		}
		catch (WCFException e)
		{
			// an expired or invalid token: request a new one and retry once
			if (e.Type.equalsIgnoreCase("InvalidTokenException") || (e.getMessage() != null && e.getMessage().contains("Invalid Token")))
			{
				RequestToken();
				return super.BaseGet(runOnCallingThreadFlag, null, clazz, address, GetUrlParameters(true, urlParameters));
			}
		
			// Any other WCF error is rethrown unchanged, without a retry.
			throw e;
		}
	}
	
	private String GetUrlParameters(boolean surpressRequestTokenFlag, WCFClient.UrlParameter... urlParameters) throws UnsupportedEncodingException
	{
		// A null or empty token leads to MyApp.Exit with the message "Token is NULL".
		if (TextUtils.isEmpty(Preferences.Current().Secured().UserToken()))
			MyApp.Exit(null, "Token is NULL", false);
		
		// Example: token abc with parameters (id, 5), (name, null) and (q, "a b") yields
		// ?t=abc&id=5&q=a+b. Values are encoded as UTF-8, but names and the token are appended as
		// they are.
		String urlParms = "?t=" + Preferences.Current().Secured().UserToken();

		if( urlParameters != null  )
		{
			for( WCFClient.UrlParameter up : urlParameters )
			{
				// Null entries are skipped, which the single-null overload depends on; a parameter
				// whose value is null is also left out.
				if(up == null)
					continue;
				
                String name = up.Name;
                Object value = up.Value;

                
                if( value != null )
                	urlParms += "&" + name + "=" + URLEncoder.encode(value.toString(), "UTF-8");
			}
		}
		
		return urlParms;
	}
}
