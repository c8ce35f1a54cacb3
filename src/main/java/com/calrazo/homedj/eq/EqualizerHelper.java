/*
 * Keeps equalizer state shared across the process (preset names, band centre frequencies, a
 * disabled flag), which EqualizerGB fills and EqConfig reads, and creates the implementation
 * matching the running SDK.
 */
package com.calrazo.homedj.eq;

import android.os.Build;

public class EqualizerHelper
{
	public static final int TYPE_ALL = 0;
	public static final int TYPE_EQ = 1;
	public static final int TYPE_BASS = 2;
	public static final int TYPE_3D = 3;
	public static final int TYPE_REVERB = 4;
	public static final int TYPE_LOUD = 5;

	public static String[] STD_PRESETS = null;
	public static int[] _bandFreq = null;
	public static boolean _disabled = false;

	public static boolean NotSupported = false;
	
	/**
	 * Loads EqualizerKK on KitKat and later, or EqualizerGB on Gingerbread and later, by class
	 * name; returns null on older SDKs, when NotSupported is set, or when reflection fails.
	 */
	public static IEqualizer allocate()
	{
		if(NotSupported)
			return null;
			
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				return (IEqualizer)Class.forName("com.calrazo.homedj.eq.EqualizerKK").newInstance();
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				return (IEqualizer)Class.forName("com.calrazo.homedj.eq.EqualizerGB").newInstance();
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
