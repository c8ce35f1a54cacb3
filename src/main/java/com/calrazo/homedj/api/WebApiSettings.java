package com.calrazo.homedj.api;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WiFiOnlyModeException;

public class WebApiSettings extends WebApiBase
{
	private static String _authUrl = null;
	private static String _securityAuthUrl = null;
    private static String _dropboxAuthorizationUrl = null;
    private static String _oneDriveAuthorizationUrl = null;

	protected WebApiSettings() throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super("mobile", "api/settings");
		this.IgnoreTokenFlag = true;
	}

	// Fetches a settings value by key; returns null if the call fails.
	private static String _get(String key)
	{
		// Created inside the try so a failing constructor is also caught and logged; the null
		// check in finally then skips dispose.
		WebApiSettings api = null;
		try
		{
			api = new WebApiSettings();
			return api.Get(String.class, "get", null, new WCFClient.UrlParameter("key", key));
		}
		catch (Throwable ex)
		{
			Logger.Error.Write(ex);
			// A failed lookup gives null, which the getters do not keep, so it is retried on the
			// next call; an empty string from the server is kept.
			return null;
		}
		finally
		{
			if (api != null)
			{
				api.dispose();
			}
		}
	}

	public static String GetAuthUrl()
	{
		// Lazy cache with no locking; concurrent first calls may each fetch the value, and the
		// last write wins.
		if(_authUrl == null)
		{
			_authUrl = _get("AuthUrl");
		}

		return _authUrl;
	}

	public static String GetSecurityAuthUrl()
	{
		if(_securityAuthUrl == null)
		{
			_securityAuthUrl = _get("WebApiSecurityUrl");
		}

		return _securityAuthUrl;
	}

    public static String GetDropboxAuthorizationUrl()
    {
        if(_dropboxAuthorizationUrl == null)
        {
            _dropboxAuthorizationUrl = _get("DropboxAuthorizationUrl");
        }

        return _dropboxAuthorizationUrl;
    }

    public static String GetOneDriveAuthorizationUrl()
    {
        if(_oneDriveAuthorizationUrl == null)
        {
            _oneDriveAuthorizationUrl = _get("OneDriveAuthorizationUrl");
        }

        return _oneDriveAuthorizationUrl;
    }
}
