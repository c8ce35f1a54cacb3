/*
 * Holds login state: tokens, server address, port and cloud flag live only in memory and are
 * replaced together by setAuthToken. User name and password are cached in fields and persisted in
 * the wrapped preference store under encrypted key names. Token access shares one static lock
 * across all instances, and credential accessors take no lock.
 */
package com.calrazo.homedj.settings;

import android.content.Context;
import android.text.TextUtils;

import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.lic.google.PreferenceObfuscator;

public class SecuredPreferences
{
	public SecuredPreferences(Context context, PreferenceObfuscator preferenceObfuscator)
	{
		_secured = preferenceObfuscator;
	}
	
	private PreferenceObfuscator _secured;
	private String _userToken;
	private String _serverToken;
	private String _ip;
	private int _port = 0;
	private boolean _cloudAccess;
	
	private static Object _lock = new Object();
	
	private String _userName;
	private String _password;

	/**
	 * Encrypts the key name itself, so entries are stored under the encryptAsBase64 result of
	 * "user" or "password".
	 */
	private static String eKey(String key)
	{
		return Enc.share().encryptAsBase64(key);
	}
	
	public String UserToken()
	{
		synchronized(_lock)
		{
			return _userToken == null ? "" : _userToken;
		}
	}

	public void setAuthToken(AuthToken authToken)
	{
		synchronized(_lock)
		{
			// A null token resets every field to empty string, port zero and no cloud access, so
			// the getters return "".
			if(authToken == null)
			{
				_userToken = "";
				_serverToken = "";
				_ip = "";
				_port = 0;
				_cloudAccess = false;
			}
			else
			{
				_userToken = authToken.UserToken;
				_serverToken = authToken.ServerToken;
				_ip = authToken.ServerIpAddress;
				_port = authToken.ServerTcpPort;
				_cloudAccess = authToken.CloudAccess;
			}
		}
	}
    public boolean isCloudSupported()
    {
    	return _cloudAccess;
    }

	public String ServerToken()
	{
		synchronized(_lock)
		{
			return _serverToken == null ? "" :  _serverToken;
		}
	}


	public String UserName()
	{
		try
		{
			// Decrypts only on first use; an empty stored value returns "" without caching, so
			// later calls read the store again.
			if(_userName == null)
			{
				String v = _secured.getString(eKey("user"), "");
				if(TextUtils.isEmpty(v))
					return "";
				
				_userName = Enc.strong().decryptFromBase64(v);
			}
		}
		catch(Throwable ex)
		{
		}
		return _userName;
	}

	public void UserName(String value)
	{
		_userName = value;

		// Empty or null values are stored as given, unencrypted; other values are stored
		// encrypted. Either way the store is committed at once.
		if(TextUtils.isEmpty(value))
			_secured.putString(eKey("user"), value);
		else
			_secured.putString(eKey("user"), Enc.strong().encryptAsBase64(value));
		
		_secured.commit();
	}

	public String Password()
	{
		if(_password == null)
		{
			try
			{
				String v = _secured.getString(eKey("password"), "");
				if(TextUtils.isEmpty(v))
					return "";
				
				_password = Enc.strong().decryptFromBase64(v);
			}
			catch(Throwable ex)
			{
				return "";
			}
		}

		return _password;
	}

	public void Password(String value)
	{
		_password = value;

		if(TextUtils.isEmpty(value))
			_secured.putString(eKey("password"), value);
		else
			_secured.putString(eKey("password"), Enc.strong().encryptAsBase64(value));
		
		_secured.commit();
	}
	
	public String HomeServerIPAddress()
	{
		return _ip;
	}
	
	public int HomeServerTcpPort()
	{
		return _port;
	}
}
