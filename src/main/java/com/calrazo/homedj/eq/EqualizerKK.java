/*
 * Adds a loudness stage to the inherited equalizer. onTest probes whether a LoudnessEnhancer can
 * be built and stores the result in a static flag. init creates the enhancer only when that probe
 * succeeded. applyImp and onBandChanged then set its target gain, and release frees it before the
 * base effects.
 */
package com.calrazo.homedj.eq;

import android.annotation.TargetApi;
import android.media.audiofx.LoudnessEnhancer;

import com.calrazo.Logger;

@TargetApi(19)
public class EqualizerKK extends EqualizerGB {

	private LoudnessEnhancer _loud;
	/**
	 * Static, so one probe result is shared by all instances; it stays false until an onTest call
	 * succeeds.
	 */
	private static boolean isLoudEnabled = false;

	@Override
	public void onTest(int audioSessionId) {
		super.onTest(audioSessionId);
		LoudnessEnhancer loud = null;
		try {
			loud = new LoudnessEnhancer(audioSessionId);
            loud.setTargetGain(0);
            isLoudEnabled = true;
		}
		catch(Throwable t) {
            Logger.Error.Write(this,"","Loudness is not supported.");
            isLoudEnabled = false;
		}
		finally {
			// The probe enhancer is released here whether or not the setup threw.
			if(loud != null) 
				loud.release();
		}
	}
	
	@Override
	public boolean init(int audioSessionId) {
		boolean success = super.init(audioSessionId);
		if(success && isLoudEnabled) {
			try {
				_loud = new LoudnessEnhancer(audioSessionId);
			}
			catch(Throwable t) {
			}
		}
		return true;
	}
	
	@Override
	public void release() {
		if(_loud != null)
			_loud.release();
		_loud = null;
		super.release();
	}
	
	@Override
	protected void onBandChanged(int amount) {
		if(_loud != null) {
			 // Gain is a third of amount, capped at 600 only when amount is non-negative: 2400
			 // gives 600, while -900 gives -300 uncapped.
			 int scaledAmt = amount / 3;
			if(amount >= 0) {
				if(scaledAmt > 600)
					scaledAmt = 600;
			}
			_loud.setTargetGain(scaledAmt);
		}
	}
	
	@Override
	public void applyImp() {
		super.applyImp();
		
		if(_loud != null && isLoudEnabled) {
			try {
				if(_applyType == 5 || _applyType == 0) {
					if(_cfg.Laudness >= 0 && _cfg.IsEnabled) {
						if(!_loud.getEnabled())
							_loud.setEnabled(true);
						int amount = _cfg.Laudness;
						_loud.setTargetGain(amount);
					}
					else {
						_loud.setTargetGain(0);
						_loud.setEnabled(false);
					}
				}
			}
			catch(Throwable ignore) {
				Logger.Warn.Write(ignore);
			}
		}
	}
	
	@Override
	public boolean isVolumeBoostSupported() {
		return isLoudEnabled;
	}
}
