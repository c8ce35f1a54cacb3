/*
 * Builds the service base URLs from fixed hosts and finds the API level the client should use.
 * GetApiLevel prefers the level already held by WCFClient. Failing that, it asks the auth service
 * using the stored user token. With no token or on any failure, it falls back to the default
 * level.
 */
package com.calrazo.homedj;

import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;

public class ServiceUris
{
	public static final String CALRAZO_WCF_HOST	= "wcf.streamhub.example";
	
	public static final String CALRAZO_WWW_HOST    = "www.streamhub.example";
	public static final String CALRAZO_AUTH_HOST   = "http://auth.streamhub.example";
	private static int 	   DEFAULT_API_LEVEL      = 4;
	private static final String CALRAZO_WEBAPI_HOST = "api.streamhub.example";
	public static final String FORUM_HOST 		  = "forum.streamhub.example";
	
	/**
	 * The result is the WCF host followed by "HomeDJ/", which callers extend with a service file
	 * name.
	 */
	public static String GetCalrazoWcfUrl(boolean resolve)
	{
		final String host = GetWcfHost();
		
		final String url = host + "HomeDJ/";
		
		return url;
	}
	
	public static String GetWebApiHost()
	{
		final String webServiceUrl = "http://" + CALRAZO_WEBAPI_HOST + "/";
		
		return webServiceUrl;
	}
	
	public static String GetWcfHost()
	{ 
		final String wcfUrl = "http://" + CALRAZO_WCF_HOST + "/";
		
		return wcfUrl; 
	}
	
	public static String GetWWWHost()
	{
		final String wcfUrl = "http://" + CALRAZO_WWW_HOST + "/";
		
		return wcfUrl; 
	}
	
	/**
	 * Nothing here writes the fetched level back to WCFClient.ApiLevel. While that field stays at
	 * or below zero, each call with a token makes a new request. MyApp.Exit sets it to -1 to
	 * trigger this path.
	 */
	public static int GetApiLevel()
	{
		int apiLevel;
		
		if(WCFClient.ApiLevel > 0)
		{
		    apiLevel = WCFClient.ApiLevel;
		}
		else
		{
			String t = Preferences.Current().Secured().UserToken();
			
			if(TextUtils.isEmpty(t))
			{
				apiLevel = DEFAULT_API_LEVEL;
			}
			else
			{
				try
				{
					String url = ServiceUris.GetCalrazoWcfUrl(true) + "AuthService.svc";
					String nurl = String.format("%s/GetApiLevel?t=%s", url, t);
					
					String level = WCFClient.Get(nurl);
					// Line breaks are turned into spaces and then trimmed so Integer.parseInt gets
					// only the number, for example "5\r\n" becomes "5". Any parse or network error
					// returns DEFAULT_API_LEVEL.
					level = level.replace('\r', ' ').replace('\n', ' ').trim();
					
					if(Logger.I.IsEnabled) Logger.I.Write("GetApiLevel", String.format("-------------- API LEVEL: %s", level));
					apiLevel = Integer.parseInt(level);
				}
				catch(Throwable e)
				{
				    apiLevel = DEFAULT_API_LEVEL;
				}
			}
		}
		
		return apiLevel;
	}	
}
