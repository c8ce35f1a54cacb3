/*
 * Loads server-supplied settings once on a background thread and exposes them as typed values.
 * Until that load succeeds, Current() returns a fresh empty instance whose fields keep their
 * declared defaults. The thread fetches the reply through LoginService, Base64-decodes and
 * decrypts it, and parses the JSON with Gson into key/value items. It then publishes a new
 * instance as the shared one; each constructor copies the known keys into public fields.
 */
package com.calrazo.homedj.settings;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.calrazo.BackgroundThread;
import com.calrazo.Base64;
import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.LoginService;

public class ServerSettings
{
    public String ServiceIP;

    /**
     * Each constant's name is a server key read by process(); a constant with no case in its
     * switch is skipped.
     */
    @SuppressWarnings("unused")
	enum KeysEnum
	{
    	HeartbeatInterval,
    	
    	DeviceResolveIP,
    	LBInterval,
    	
		ServerIPForDevice
	}
	
    private static ServerSettings _self;
	private SettingItem[] _items;
	private static BackgroundThread _loadThread;
	private ServerSettings(SettingItem[] result)
	{
		_items = result;
		process();
	}

	public  boolean ResolveIp = false;
	public int LBInterval = 0;
	/**
	 * 58 * 1000 = 58000, kept when the key is absent or is not an integer.
	 */
	public int HeartbeatInterval = 58 * 1000;
	
	private void process()
	{
		// A null or empty list leaves every field at its declared default, with ServiceIP null.
		if(_items == null)
			return;
		if(_items.length == 0)
			return;
		
		// A failure on one key is printed and the loop moves on, so one bad value does not stop
		// the rest.
		for(KeysEnum item : KeysEnum.values())
		{
			try
			{
				switch(item)
				{
				case ServerIPForDevice:
				{
					String v = getString(item.toString(), "");
					Logger.V.Write(this, "", String.format("Got Service IP: %s", v));
					if(!TextUtils.isEmpty(v))
						ServiceIP = v;
					else
						ServiceIP = null;
					
					break;
				}
				case DeviceResolveIP:
				{
					ResolveIp = getBoolean(item.toString(), false);
					Logger.V.Write(this, "", String.format("Will resolve IP: %b", ResolveIp));
					break;
				}
				case LBInterval:
				{
					LBInterval = getInt(item.toString(), 0);
					break;
				}
				case HeartbeatInterval:
				{
					HeartbeatInterval = getInt(item.toString(), 58 * 1000);
					break;
				}
				}
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private static Object _lock = new Object();
	
	/**
	 * Linear scan in which the first item whose K equals the key wins. Returns null when the key
	 * is absent, logging a warning, or without logging when there are no items.
	 */
	private String get(String key)
	{
		if(_items != null)
		{
			try
			{
				for(SettingItem item : _items)
				{
					if(item.K != null)
					{
						if(item.K.equals(key))
						{
							if(Logger.V.IsEnabled  )
								Logger.V.Write(this, "", String.format("FOUND Key: %s, Value:%s", item.K, item.V));
							return item.V;
						}
					}
				}
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			Logger.Warn.Write(this, "", String.format("Key NOT FOUND: %s", key));
		}
		
		return null;
	}
	
	/**
	 * Boolean.parseBoolean gives false for anything but a case-insensitive "true", so an
	 * unparseable value becomes false, not the default.
	 */
	public Boolean getBoolean(String key, Boolean defaultValue)
	{
		try
		{
			String value = get(key);
			if(value != null)
				defaultValue = Boolean.parseBoolean(value);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return defaultValue;
	}
	
	public Long getLong(String key, Long defaultValue)
	{
		try
		{
			String value = get(key);
			if(value != null)
				defaultValue = Long.parseLong(value);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return defaultValue;
	}

	public Integer getInt(String key, Integer defaultValue)
	{
		try
		{
			String value = get(key);
			if(value != null)
				defaultValue = Integer.parseInt(value);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return defaultValue;
	}
	
	public String getString(String key, String defaultValue)
	{
		try
		{
			String value = get(key);
			if(value != null)
				defaultValue = value;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return defaultValue;
	}
	
	
	public static ServerSettings Current()
	{
		if(_self == null)
		{
			load();
			return new ServerSettings(new SettingItem[0]);
		}
		
		return _self;
	}

	private static void load()
	{
		synchronized(_lock)
		{
			// Only the first call creates the thread; later calls see it set inside the lock and
			// do nothing, so at most one load thread is ever made.
			if(_loadThread == null)
			{
				_loadThread = new BackgroundThread("Load Settings")
				{

					@Override
					protected void OnRun()
					{
						LoginService srv = null;
						
						try
						{
							srv = new LoginService();
							String value = srv.GetAllSettings();
		            		
		            		// A reply of exactly "ERROR" becomes an exception, so the catch below
		            		// logs it and _self stays null.
		            		if(value != null && value.equals("ERROR"))
		                	{
		                		throw new ServerDataRequestException("Failed to get all settings");
		                	}
		                	
		                	String json = new String(Enc.light().decrypt(Base64.decode(value.getBytes())), "UTF-8");
							Gson gson = new Gson();
			        		SettingItem[] result = gson.fromJson(json, new SettingItem[0].getClass());
			        		
			        		if(Logger.D.IsEnabled)
			        			Logger.D.Write("load",  String.format("Loaded %d settings", result.length));
			        		
			        		ServerSettings._self = new ServerSettings(result);
						} catch (Throwable e)
						{
							e.printStackTrace();
						} finally
						{
							if(srv != null)
							{
								srv.dispose();
							}
						}
					}
				};
				
				if(ServerSettings._self == null )
				{
					_loadThread.start();
				}
			}
		}
	}
}
