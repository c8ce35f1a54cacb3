/*
 * Drives Android's Equalizer, BassBoost, PresetReverb and Virtualizer effects for one audio
 * session. The constructor fills process-wide tables once: EqualizerHelper's preset names and band
 * frequencies, and EqualizerSurface's frequency and dB ranges. init() then creates the four
 * effects, leaving any that fail as null, and apply() stores an EqConfig and pushes it to the
 * non-null effects on a background thread. test() probes each effect on session 0 and sets the
 * static flags reported by the is...Supported methods.
 */
package com.calrazo.homedj.eq;

import android.annotation.TargetApi;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.ui.EqualizerSurface;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EqualizerGB implements IEqualizer
{
	/**
	 * Shared by all instances; false until test() has run and the matching probe succeeded.
	 */
	private static boolean isEqEnabled;
	private static boolean isBassEnabled;
	private static boolean isVirEnabled;
	private static boolean isRevEnabled;

	
	private int _audioSessionId;
	private Equalizer _eq;
	private BassBoost _bass;
	private Virtualizer _vir;
	private PresetReverb _rev;
	protected EqConfig _cfg;
	/**
	 * Which effect applyImp may change, matching EqualizerHelper's TYPE_ values: 0 all, 1
	 * equalizer, 2 bass, 3 virtualizer, 4 reverb.
	 */
	protected int _applyType;

	public EqualizerGB()
	{
		int failed = 0;
		Equalizer eq_tmp = null;

		// The if guards the whole try, so presets are queried only while STD_PRESETS is null; on
		// failure it becomes an empty array and later constructors do not retry.
		if(EqualizerHelper.STD_PRESETS == null)
		try
		{
			// Load presets during start up
			if(failed == 0)
				eq_tmp = new Equalizer(0, 0);

			EqualizerHelper.STD_PRESETS = new String[eq_tmp.getNumberOfPresets()];
			
			for(short i=0; i<EqualizerHelper.STD_PRESETS.length; i++)
			{
				EqualizerHelper.STD_PRESETS[i] = eq_tmp.getPresetName(i);				
			}		
		}
		catch(Throwable e)
		{
			EqualizerHelper.STD_PRESETS = new String[0];
			Logger.Error.Write(e, String.format("Failed to get presets: %s", e.getMessage()));
		}
		
		
		// Reuses the preset query's effect if one exists; on failure _bandFreq stays null and
		// _disabled makes EqConfig.load return a disabled config.
		if(EqualizerHelper._bandFreq == null)
		try
		{						
			// Load band frequencies and level range during start up
			if(eq_tmp == null)
				eq_tmp = new Equalizer(0, 0);
										
			EqualizerHelper._bandFreq = new int[eq_tmp.getNumberOfBands()];
			EqualizerSurface.Freq = new float[EqualizerHelper._bandFreq.length];
			
			int minFreqHz = 0;
			int maxFreqHz = 0;
			
			for(short i=0; i<EqualizerHelper._bandFreq.length; i++)
			{
				int f = eq_tmp.getCenterFreq(i); 
				// getCenterFreq reports milliHertz, so 60000 becomes 60 Hz.
				EqualizerSurface.Freq[i] = f/1000;
				if(i==0)
					minFreqHz = f/1000;
				else if(i == EqualizerHelper._bandFreq.length - 1)
					maxFreqHz = f/1000;
				EqualizerHelper._bandFreq[i] = f;
			}
			
			// With a single band only the i == 0 branch runs, so maxFreqHz stays 0 and MAX_FREQ is
			// left unchanged.
			if(minFreqHz != 0)
			{
				// Midway between a quarter of the lowest band and the band itself, in integer Hz:
				// 60 gives (15 + 60) / 2 = 37.
				EqualizerSurface.MIN_FREQ = (minFreqHz/4 + minFreqHz)/2;
				Logger.Warn.Write(this, "", String.format("MIN FREQ: %d", EqualizerSurface.MIN_FREQ));
			}
			if(maxFreqHz != 0)
			{
				// Midway between the top band and four times it: 14000 gives 21000, while 22000
				// gives 33000 and is capped at 30000.
				EqualizerSurface.MAX_FREQ = (maxFreqHz*4 - maxFreqHz)/2;
				if(EqualizerSurface.MAX_FREQ > 30000)
					EqualizerSurface.MAX_FREQ = 30000; 
				Logger.Warn.Write(this, "", String.format("MAX FREQ: %d", EqualizerSurface.MAX_FREQ));
			}
			
			// The range is in millibels, so -1500 becomes -15 dB.
			short[] brange = eq_tmp.getBandLevelRange();
			EqualizerSurface.MIN_DB = brange[0]/100;
			EqualizerSurface.MAX_DB = brange[1]/100;
		}
		catch(Throwable e)
		{
			EqualizerHelper._disabled = true;
			Logger.Error.Write(e, String.format("Failed to initialize eq: %s", e.getMessage()));
		}
	}
	
	
	@Override
	public int get_AudioSessionId() 
	{
		return _audioSessionId;
	}

	@Override
	public boolean init(int audioSessionId)
	{
		// Each effect is created on its own so one unsupported effect does not block the rest;
		// true is returned even if all four fail.
		_audioSessionId = audioSessionId;

		Logger.Error.Write(this, "", "Initialize equalizer for session: "+audioSessionId);
		
		try
		{
			_eq = new Equalizer(0, audioSessionId);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(this, "","Equalizer effect is not available. Error: "+ex.getMessage(), ex);
		}
		
		try
		{
			_bass = new BassBoost(0, audioSessionId);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(this,"", "Bass Boost effect is not available. Error: "+ex.getMessage(), ex);
		}
		
		try
		{
			_rev = new PresetReverb(0, audioSessionId);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(this,"", "Reverb effect is not available. Error: "+ex.getMessage(), ex);
		}
		
		try
		{
			_vir = new Virtualizer(0, audioSessionId);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(this, "", "3D effect is not available. Error: "+ex.getMessage(), ex);
		}
				
		return true;
	}

	@Override
	public final void test()
	{
		try
		{
			onTest(0);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(this, "", "Failed to test equalizer. Error: "+ex.getMessage());
		}
	}
	
	/**
	 * Each block builds a throwaway effect, sets a neutral value to see whether it accepts
	 * commands, records the outcome in the static flag, and releases the effect in finally.
	 */
	protected void onTest(int audioSessionId)
	{
		{
			Equalizer eq_tmp = null;
			try
			{
				eq_tmp = new Equalizer(0, audioSessionId);
				eq_tmp.setBandLevel((short)0, (short)0);
				isEqEnabled = true;
			}
			catch(Throwable ex)
			{
				isEqEnabled = false;
				Logger.Error.Write(this,"", "Equalizer effect is not available. Error: "+ex.getMessage(), ex);
			}
			finally
			{
				if(eq_tmp != null)
					eq_tmp.release();
			}
		}
		
		{
			BassBoost bass_tmp = null;
			try
			{
				bass_tmp = new BassBoost(0, audioSessionId);
				bass_tmp.setStrength((short)0);
				isBassEnabled = true;
			}
			catch(Throwable ex)
			{
				isBassEnabled = false;
				Logger.Error.Write(this, "", "Bass Boost effect is not available. Error: "+ex.getMessage(), ex);
			}
			finally
			{
				if(bass_tmp != null)
					bass_tmp.release();
			}
		}
		
		{
			PresetReverb rev_tmp = null;
			try
			{
				rev_tmp = new PresetReverb(0, audioSessionId);
				rev_tmp.setPreset((short)0);
				isRevEnabled = true;
			}
			catch(Throwable ex)
			{
				isRevEnabled = false;
				Logger.Error.Write(this,  "", "Reverb effect is not available. Error: "+ex.getMessage(), ex);
			}
			finally
			{
				if(rev_tmp != null)
					rev_tmp.release();
			}
		}
		
		{
			Virtualizer vir_tmp = null;
			try
			{
				vir_tmp = new Virtualizer(0, audioSessionId);
				vir_tmp.setStrength((short)0);
				isVirEnabled = true;
			}
			catch(Throwable ex)
			{
				isVirEnabled = false;
				Logger.Error.Write(this,"", "3D effect is not available. Error: "+ex.getMessage(), ex);
			}
			finally
			{
				if(vir_tmp != null)
					vir_tmp.release();
			}
		}
	}

	
	@Override
	public EqConfig getConfig()
	{
		return _cfg;
	}
	
	@Override
	public void apply(EqConfig cfg, final int type)
	{
		// applyImp reads these fields when the thread runs, not the arguments.
		_cfg = cfg;
		_applyType = type;
		
		new BackgroundThread("Apply Eq")
		{
			@Override
			protected void OnRun() 
			{
				applyImp();
			}
		}.start();
	}
	
	protected void applyImp()
	{
		if(_eq != null)
		{
			// Bands are set to 0 before the effect is switched off, bounded by both the config's
			// and the device's band count.
			if(!_cfg.IsEnabled)
			{
				try
				{
					for(short b=0; b<_cfg.Bands.length && b<_eq.getNumberOfBands(); b++)
						_eq.setBandLevel(b, (short)0);
					_eq.setEnabled(false);
				}
				catch(Throwable ex)
				{
					Logger.Warn.Write(ex);
				}
			}
			else
			{
				if(!_eq.getEnabled())
					_eq.setEnabled(true);
				
				// For a standard preset the device's own levels overwrite the stored bands, bass,
				// virtualizer and loudness are zeroed, and the config is saved; a config without a
				// file name makes save() throw, which is logged as a warning.
				if(_cfg.PresetType == EqConfig.PRESET_TYPE_STD)
				{
					try
					{
						for(short p=0; p<EqualizerHelper.STD_PRESETS.length; p++)
						{
							if(_cfg.PresetName.equals(EqualizerHelper.STD_PRESETS[p]))
							{
								_eq.usePreset(p);
								for(short b=0; b<_eq.getNumberOfBands(); b++)
								{
									short v = _eq.getBandLevel(b);
									_cfg.Bands[b] = v;
								}
								
								_cfg.BassBoost=0;
								_cfg.VirtualizerStrength=0;
								_cfg.Laudness=0;
								_cfg.save();
								
								break;
							}
						}
					}
					catch(Throwable ex)
					{
						Logger.Warn.Write(ex);
					}
				
				}
				else
				{
					try
					{
						int nb = _eq.getNumberOfBands();
						for(short b=0; b<_cfg.Bands.length && b<nb; b++)
						{
							short v = (short)_cfg.Bands[b];

							// A band is written only for type 0 or 1 and only when its level
							// differs, so applying type 2 leaves every band as it is.
							if((_applyType == 1 || _applyType == 0) && (_eq.getBandLevel(b) != v))
								_eq.setBandLevel(b, v);
						}
					}
					catch(Throwable ex)
					{
						Logger.Warn.Write(ex);
					}
				}
			}
		}
		
		if(_bass != null)
		{
			try
			{
				if(_cfg.BassBoost == 0 || !_cfg.IsEnabled)
				{
					_bass.setStrength((short)0);
					_bass.setEnabled(!_cfg.IsEnabled);
				}
				else 
				{
					if(!_bass.getEnabled())
						_bass.setEnabled(true);

					short v = (short)_cfg.BassBoost;
					
					// Enabling happens for any type, but strength is written only for type 0 or 2
					// and only when the rounded strength differs; the virtualizer below follows
					// the same rule with type 3.
					if((_applyType == 2 || _applyType == 0) && (_bass.getRoundedStrength() != v))
						_bass.setStrength(v);
				}
			}
			catch(Throwable ex)
			{
				Logger.Warn.Write(ex);
			}
		}

		if(_vir != null)
		{
			try
			{
				if(_cfg.VirtualizerStrength == 0 || !_cfg.IsEnabled)
				{
					_vir.setStrength((short)0);
					_vir.setEnabled(!_cfg.IsEnabled);
				}
				else
				{
					if(!_vir.getEnabled())
						_vir.setEnabled(true);
					
					short v = (short)_cfg.VirtualizerStrength;
				
					if((_applyType == 3 || _applyType == 0) && (_vir.getRoundedStrength() != v))
						_vir.setStrength(v);
				}
			}
			catch(Throwable ex)
			{
				Logger.Warn.Write(ex);
			}
		}
		
		if(_rev != null)
		{
			try
			{
				if(_cfg.ReverbPreset == 0 || !_cfg.IsEnabled)
				{
					if(_rev != null)
					{
						_rev.setPreset((short)0);
						_rev.setEnabled(false);
					}
				}
				else
				{
					// Unlike bass and virtualizer, enabling the reverb is also limited to type 0
					// or 4.
					if(_rev != null && (_applyType == 4 || _applyType == 0))
					{
						if(!_rev.getEnabled())
							_rev.setEnabled(true);

						short v = (short)_cfg.ReverbPreset;
						if(_rev.getPreset() != v)
							_rev.setPreset(v);
					}
				}
			}
			catch(Throwable ex)
			{
				Logger.Warn.Write(ex);
			}
		}
	}
	
	protected void onBandChanged(int maxValue)
	{
		
	}


	@Override
	public void release()
	{
		if(_bass != null)
			_bass.release();
		
		if(_eq != null)
			_eq.release();
		
		if(_rev != null)
			_rev.release();
		
		if(_vir != null)
			_vir.release();
		
		// Nulling the fields makes applyImp skip these effects and makes a repeated release() do
		// nothing.
		_bass = null;
		_eq = null;
		_rev = null;
		_vir = null;
	}

	@Override
	public void loadProfile(String profileName){}
	@Override
	public void saveProfile(String profileName){}

	@Override
	public boolean isBassBoostSupported()
	{
		return isBassEnabled;
	}

	@Override
	public boolean isEqualizerSupported()
	{
		return isEqEnabled;
	}

	@Override
	public boolean isVirtualizerSupported()
	{
		return isVirEnabled;
	}

	@Override
	public boolean isReverbSupported()
	{
		return isRevEnabled;
	}

	@Override
	public boolean isVolumeBoostSupported()
	{
		return false;
	}
	

}
