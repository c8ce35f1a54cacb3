/*
 * Process-wide static state and helpers. Startup fills the context, device ID, version and cache
 * directory under a lock, and later calls read them back. Exit clears the queue, broadcasts a
 * close action and hands over to an exit screen. A timestamp file lets a later start tell whether
 * an exit just happened. Also holds license flags, main-activity launch helpers and a KMP
 * byte-pattern search.
 */
package com.calrazo.homedj;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.calrazo.ApplicationBase;
import com.calrazo.CacheManager;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.domain.DownloadService;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.domain.TTS;
import com.calrazo.homedj.ui.ActivityFactory;
import com.calrazo.homedj.ui.ExitActivity;

import java.io.File;
import java.io.FileInputStream;

public class MyApp
{
	public static final int	CONNECTION_MODE_WIFI_ONLY	= 1;
	public static final int	CONNECTION_MODE_BOTH		= 2;
	
	public static String Name = "Muzecast";
	public static String Version;
	public static String Model;
	public static String Vendor;
	public static String OS;
	public static float Density;
	public static float NativeWidth;
	public static float Width;
	public static String PrimaryEMail;
	public static boolean FavOnly;
	public static TTS TTS;	
	public static ActivityFactory ActivityFactory; 	
	public static boolean DisableNotifications;
	public static boolean AdBlockerDetected;
	public static boolean StartupAdRan;
	
	public enum LicenseType 
	{
		Free,
		NotLicensed,
		Licensed,
		Limited
	}

	/**
	 * Only changed by setLicenseType, or forced to Limited by getLicenseType.
	 */
	private static LicenseType  LC = LicenseType.Free;
	private static int _evalExpired = -1;
	private static Object _startLock = new Object();
	private static Context _appContext;
	private static File _cacheDir;
	private static String _deviceId;
	public	static String PackageName = "";
	private static String _version;
	private static boolean _isPro;	
	public static boolean RequestToExit;
	private static boolean _isAmazon;
	private static final String EXIT_FILE = "exit.txt";
	private static boolean _isCacheDisabledByStartup;
	public static final String START_REASON_AUTO = "com.calrazo.muzecast.start_reason.auto";
	public static final String START_REASON_BROWSE_ROOT = "com.calrazo.muzecast.start_reason.browse_root";
	public static final String START_REASON_BOOT = "com.calrazo.muzecast.start_reason.boot";

	public static boolean RenderScriptSupportEnabled = true;
	public static boolean IsFlacSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	
	private static Object ContextMenuItem;
	
	/**
	 * Reads a millisecond timestamp from the private file and reports true when it is under 5
	 * whole seconds old. Integer division truncates, so 4900 ms gives dif 4 (true) and 5200 ms
	 * gives 5 (false). A missing file, empty content or unparsable text all end in the catch and
	 * give false.
	 */
	public static boolean Exiting(Context ctx)
	{
		boolean r = false; 
		try
		{
			FileInputStream fis = ctx.openFileInput(EXIT_FILE);
			
			byte[] data = new byte[100];
			int size = fis.read(data);
			if(size > 0)
			{
				String str = new String(data, 0, size);
				long d = Long.parseLong(str);
				long c = System.currentTimeMillis();
				long dif = (c - d)/1000;
				
				if(Logger.D.IsEnabled) Logger.D.Write("Exiting", String.format("Current: %d, from file: %d, dif: %d", c, d, dif));
				
				r = dif < 5;
			}
			
		}
		catch(Throwable e)
		{
		}
		
		return r;
	}
	
	/**
	 * Null until Started has stored the external cache directory. Each call recreates the
	 * directory if it was deleted meanwhile.
	 */
	public static File CacheDir() 
	{
		if (_cacheDir == null) return null;
		if(!_cacheDir.exists()) _cacheDir.mkdirs();
		return _cacheDir;
	}
	
	/**
	 * Falls back to 1000 whenever the preferences lookup throws, for example before they are
	 * loaded.
	 */
	public static int MAX_LOAD_ALL_COUNT()
	{
		int sz = 1000;
		try
		{
			sz =  Preferences.Current().MaxPlaylistSize();
		}
		catch(Exception e)
		{
		}
		
		return sz;
	}
	
	public static String getVendor()
	{
	    if(Vendor == null) Vendor = "";
	    
	    return Vendor;
	}
	
	/**
	 * Uses the package's launcher intent, which can be null. Callers then fail on setFlags and end
	 * in their catch.
	 */
	public static Intent GetMainActivity(Context context, String who)
	{
		String packageName = context.getPackageName();
		
		PackageManager pm = context.getPackageManager();
		
		Intent i = pm.getLaunchIntentForPackage(packageName);		

		return i;		
	}
	
	public static void OpenMainActivity(String who, Context context)
	{
		try
		{
			Intent i = GetMainActivity(context, who);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.startActivity(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the two-argument overload, but passes the hidden flag and a search query as intent
	 * extras for the launched activity.
	 */
	public static void OpenMainActivity(String who, Context context, boolean hidden, String query)
	{
		try
		{
			Intent i = GetMainActivity(context, who);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			i.putExtra("hidden", hidden);
			i.putExtra("PlayFromSearchQuery", query);				
			context.startActivity(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void disableCache()
	{
		_isCacheDisabledByStartup = true;
	}
	
	public static boolean isCacheDisabledByStartup()
	{
		return _isCacheDisabledByStartup;
	}
	
	public static Object GetContextMenuItem()
	{
		return ContextMenuItem;
	}
	
	public static void SetContextMenuItem(Object value)
	{
		ContextMenuItem = value;
	}
	
	/**
	 * The downgrade sticks: once an ad blocker is seen, LC stays Limited even if the flag is
	 * cleared later, until setLicenseType is called again.
	 */
	public static LicenseType getLicenseType()
	{
		if(AdBlockerDetected)
			LC = LicenseType.Limited;
		
		return LC;
	}
	
	/**
	 * Also copies the enum name into the device info's SubscriberId. A missing device info or any
	 * failure there leaves only the local value changed.
	 */
	public static void setLicenseType(LicenseType l)
	{
		LC = l;
		try
		{
			if(SecurityToken.GetDeviceInfo() != null)
				SecurityToken.GetDeviceInfo().SubscriberId = LC.toString();
		}
		catch(Throwable e)
		{
			
		}
	}
	
    public static boolean IsPro()
   {
       return _isPro;
   }
    
   public static void setEvalExpired(int value)
   {
      _evalExpired = value;
   }

   public static int getEvalExpired()
   {
      return _evalExpired;
   }
   
    public static void IsPro(boolean value)
    {
        _isPro = value;
    }

    public static boolean IsAmazon()
    {
        return  _isAmazon;
    }

    public static void IsAmazon(boolean value)
    {
    	_isAmazon = value;
    }
	
	/**
	 * Registering a null receiver returns the last sticky battery intent without subscribing. Only
	 * AC or USB counts as plugged in, and the -1 default reads as not plugged.
	 */
	public static boolean IsPluggedIn(Context c)
	{
		Intent ps = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int plugged = ps.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		
		return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
	}
	
	public static void launched()
	{
		ApplicationBase.launched();
	}

	/**
	 * The cache manager is set up outside the lock. Everything after that, including the TTS
	 * engine, package name, version, device ID, context and cache directory, is assigned while
	 * holding _startLock. A TTS failure is only logged, so startup continues without it.
	 */
	public static void Started(Context context, String deviceID, PackageInfo packageInfo)
	{
		Context ctx = context.getApplicationContext();
		
		Logger.I.Write("Started", "---VVV--- UI tid: " + android.os.Process.myTid());
				
		CacheManager.initialize(ctx);
		
		synchronized (_startLock)
		{
			try
			{
				TTS = new TTS(ctx, new TTS.InitCallback()	
												{
													@Override public void initSuccess(TTS tts){}
													@Override public void initFail(int reason) { }
												}, 
												null);
			}
			catch(Throwable e)
			{
				Logger.Error.Write("Started", "Failed to initialize TTS");
			}

			PackageName = ctx.getPackageName();
			
			// Without package info the version stays unset and GetVersion reports "???".
			if(packageInfo != null)
				_version = packageInfo.versionName;
				
			_deviceId = deviceID;
			WCFClient.DeviceID = deviceID;
			
			_appContext = ctx.getApplicationContext();
			
			_cacheDir = ctx.getExternalCacheDir();
		}
	}
	
	public static String GetDeviceId()
	{
		return TextUtils.isEmpty(_deviceId) ? "???" : _deviceId;
	}
	
	public static String GetVersion()
	{
		return TextUtils.isEmpty(_version) ? "???" : _version;
	}
	
	public static Context GetApplicationContext()
	{
		return _appContext;
	}
	
	/**
	 * Keeps the first context stored, whether it came from here or from Started.
	 */
	public static void SetApplicationContext(Context context)
	{
		if(_appContext == null)
			_appContext = context.getApplicationContext();
	}
	
	public static boolean IsStarted()
	{
		return ApplicationBase.isLaunched();
	}
		
	/**
	 * Resetting ApiLevel to -1 makes ServiceUris.GetApiLevel query the level again the next time
	 * it is called. If building or starting the exit activity throws, for example because context
	 * is null, the catch ends the process with System.exit instead.
	 */
	public static void Exit(Context context, String who, boolean notify)
	{
		ApplicationBase.exiting();
		
		if(Logger.Warn.IsEnabled) Logger.Warn.Write("Exit", who + ":  >>>>>>>>>>>>>>> CALLING EXIT <<<<<<<<<<<<<<<");
				
		WCFClient.ApiLevel = -1;
		
		try
		{
			try
			{
				NowPlayingQueue.Current().clear();
			}
			catch (Throwable e) {}

			if(context != null)
			{
				context.sendBroadcast(new Intent("com.calrazo.homedj.action.CLOSE"));
			}

			Intent i = new Intent(context, ExitActivity.class);

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			context.startActivity(i);
			
			return;			
		}
		catch (Exception e)
		{
			try
			{
				System.exit(0);
			}
			catch(Throwable tt)
			{
				e.printStackTrace();
			}
			
			return;
		}
	}

	/**
	 * Shutdown order: broadcast close, close the database, close the queue controller, stop the
	 * player, sync and download services, and only then kill the process, so each part can finish
	 * before it dies.
	 */
	private static void OnExit(Context context)
	{
		{
			context.sendBroadcast(new Intent("com.calrazo.homedj.action.CLOSE"));

			try
			{
				DB.Close();
			}
			catch (Exception e)
			{
				Logger.Error.Write("Exit", "Error closing database.");
			}
			
			if (NowPlayingQueue.InitController() != null)
			{
				NowPlayingQueue.InitController().Close();
			}

			PlayerService.stop(context);

			PlaylistSyncService.stop(context);
			
			DownloadService.stop(context);

			try
			{
				System.exit(0);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * KMP search that returns the first offset of pattern in data, or -1. On a mismatch, j falls
	 * back through the failure table, so i never moves backward. Example: pattern "aab" in data
	 * "aaab". After "aa", j=2. The third 'a' mismatches 'b', so j becomes failure[1]=1 and then 2
	 * again. The 'b' makes j=3, and the method returns 3-3+1=1.
	 */
	public static int indexOf(byte[] data, byte[] pattern) 
	{
		  int[] failure = computeFailure(pattern);
		 
		  int j = 0;
		  
		  for (int i = 0; i < data.length; i++) 
		  {
		    while (j > 0 && pattern[j] != data[i]) 
		    {
		      j = failure[j - 1];
		    }
		    
		    if (pattern[j] == data[i])
		    {
		      j++;
		    }
		    if (j == pattern.length) 
		    {
		      return i - pattern.length + 1;
		    }
		  
		  }
		  return -1;
	}
	
	/**
	* Computes the failure function using a boot-strapping process,
	* where the pattern is matched against itself.
	*/
	public static int[] computeFailure(byte[] pattern) 
	{
		  // failure[i] holds the length of the longest proper prefix of pattern[0..i] that is also
		  // its suffix. For "abab" this gives [0,0,1,2].
		  int[] failure = new int[pattern.length];
		 
		  int j = 0;
		  for (int i = 1; i < pattern.length; i++) 
		  {
		    
			  while (j > 0 && pattern[j] != pattern[i]) 
			  {
		      j = failure[j - 1];
		    }
		    
			  if (pattern[j] == pattern[i]) 
		    {
		      j++;
		    }
		    
			  failure[i] = j;
		  }
		 
		  return failure;
	}
}
