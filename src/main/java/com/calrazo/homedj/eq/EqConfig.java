/*
 * Holds one set of equalizer settings and stores it as JSON in a private app file chosen by the
 * current audio output (Bluetooth, wired headset or speaker). load() parses that file with Gson
 * and keeps the stored settings only if their band count matches EqualizerHelper._bandFreq; save()
 * writes back to the file load() chose. It relies on EqualizerHelper state that EqualizerGB's
 * constructor fills, so an equalizer should be built before load().
 */
package com.calrazo.homedj.eq;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calrazo.Logger;
import com.calrazo.StringUtil;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class EqConfig
{
	/**
	 * Preset kinds for PresetType; only PRESET_TYPE_STD is acted on, by matching PresetName
	 * against EqualizerHelper.STD_PRESETS.
	 */
	public final static int PRESET_TYPE_CUSTOM =0;
	public final static int PRESET_TYPE_STD =1;
	public final static int PRESET_TYPE_USER =2;
	public final static int PRESET_TYPE_GENRE =3;
	public final static int PRESET_TYPE_ARTIST =4;
	public final static int PRESET_TYPE_LIST =5;
	
	public boolean IsEnabled;
	/**
	 * One level per device band, in the order of EqualizerHelper._bandFreq; EqualizerGB casts each
	 * to short for Equalizer.setBandLevel.
	 */
	public int[] Bands;
	public int PresetType;	
	public String PresetName;	
	public int BassBoost;
	public int VirtualizerStrength;
	public int Laudness;
	public int ReverbPreset;
	public String	ProfileName;
	private String _fileName;
	
	public EqConfig(){}
	
	public static EqConfig load()
	{
		EqConfig cfg;
		
		if(Preferences.Current().UseInternalEqualizer() && !EqualizerHelper.NotSupported)
		{
			Context ctx = MyApp.GetApplicationContext();
			
			AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			if(am == null)
				throw new NullPointerException("Failed to get Audio Manager");
			
			String profileName = null;
			String fn = null;
			
			// Bluetooth is tested first, so with A2DP and a wired headset both on, the Bluetooth
			// profile wins; its name is the text stored in last_bt_device.txt, else
			// eq_generic_bt.txt.
			if(am.isBluetoothA2dpOn())
			{
				// Check if BT Headset on
				profileName = getBTFileName(ctx);
				fn = StringUtil.NormalizeToFileName(String.format("bt_%s.txt", profileName)).toString();
				
			}
			else if(am.isWiredHeadsetOn())
			{
				fn = "eq_headset.txt";
				profileName = "Headphones";
			}
			else
			{
				fn = "eq_speaker.txt";
				profileName = "Speaker";
			}
			
			cfg = new EqConfig();
			
			// This early return leaves _fileName unset, so save() on this config throws
			// InvalidParameterException.
			if(EqualizerHelper._disabled)
			{
				cfg.IsEnabled = false;
				return cfg;
			}
			else
				cfg.Bands = new int[EqualizerHelper._bandFreq.length];
						
			String json = readValue(ctx, fn);
			if(!TextUtils.isEmpty(json))
			{
				Gson g = new Gson();
				EqConfig tmp = null;
				try	{ tmp = g.fromJson(json, EqConfig.class); }
				catch(Throwable ignored){}
				
				// A stored file with 5 bands on a device reporting 10 is dropped, leaving the
				// fresh config with 10 zero bands and IsEnabled false.
				if(tmp != null && EqualizerHelper._bandFreq.length == tmp.Bands.length)
					cfg = tmp;
				
				if(Logger.Warn.IsEnabled)
					Logger.Warn.Write("load", "Read EQ Data: "+json);
			}		
			
			cfg._fileName = fn;
			cfg.ProfileName = profileName;

			if(fn.equals("eq_speaker.txt"))
			{

			}
			else if(fn.equals("eq_headset.txt"))
			{
				
			}
		}
		else
		{
			cfg = new EqConfig();
			cfg.IsEnabled = false;
		}

		return cfg; 
	}
	
	/**
	 * Returns the index of PresetName in STD_PRESETS, or -1 when the type is not standard or the
	 * name is absent.
	 */
	public short get_SelectedPreset()
	{
		if(PresetType != PRESET_TYPE_STD)
			return -1;
		
		for(short i=0; i<EqualizerHelper.STD_PRESETS.length; i++)
			if(EqualizerHelper.STD_PRESETS[i].equals(PresetName))
				return i;
		return -1;
	}
	
	
	public void save()
	{
		if(TextUtils.isEmpty(_fileName))
			throw new InvalidParameterException("File name is not set.");
		
		Gson g = new Gson();
		
		String json = g.toJson(this);
		
		writeValue(MyApp.GetApplicationContext(), json, _fileName);
	}
	
	
	
	private static String getBTFileName(Context ctx)
	{
		String fn = readValue(ctx, "last_bt_device.txt");
		if(!TextUtils.isEmpty(fn))
			return fn;
		return "eq_generic_bt.txt";
	}
	
	/**
	 * Uses a single read into a 32000-byte buffer, so at most 32000 bytes are decoded as UTF-8;
	 * returns null when the file is missing or empty, or when reading throws.
	 */
	private static String readValue(Context ctx, String fileName)
	{
		FileInputStream fis = null;		
		byte[] data = new byte[32000];
		
		try
		{
			File f = ctx.getFileStreamPath(fileName);
			if(f == null || !f.exists())
				return null;
			
			fis = ctx.openFileInput(fileName);
			int readed = fis.read(data);
			if(readed <= 0)
				return null;
			
			byte[] enc = new byte[readed];
			System.arraycopy(data, 0, enc, 0, readed);
			
			String s = new String(enc, "UTF-8");
			
			return s;
		}
		catch(Exception ex)
		{
			Logger.Error.Write(ex);
			return null;
		}
		finally
		{
			if(fis != null)
			{
				try { fis.close(); } catch (IOException e) {e.printStackTrace();}
			}
		}
	}
	
	public static void writeValue(Context ctx, String value, String fileName)
	{
		FileOutputStream fos = null;
		
		try
		{
			File f = ctx.getFileStreamPath(fileName);
			// Errors are logged and not rethrown, so a caller cannot tell that a save failed.
			if(f.exists())
				f.delete();
			
			
			Logger.Warn.Write("writeValue", "Write to "+fileName+" value: "+value);

			fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			
			byte[] data = value.getBytes("UTF-8"); 
			fos.write(data);
		}
		catch(Exception ex)
		{
			Logger.Error.Write(ex);
		}
		finally
		{
			if(fos != null)
			{ try { fos.close(); } catch (IOException e) {e.printStackTrace();}}
		}
	}
}
