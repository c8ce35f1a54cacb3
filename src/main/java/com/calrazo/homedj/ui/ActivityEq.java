/*
 * Shows and edits the equalizer settings for music playback. It offers a frequency-response
 * surface for per-band gains, three sliders for bass boost, virtualizer strength and the value
 * kept in Laudness, a power toggle and a list of standard presets. onResume loads an EqConfig into
 * _cfg, paints the controls from it and wires the slider, tab and list listeners. Each listener
 * writes its changed field back into _cfg, saves it and hands it to the now-playing queue's
 * applyEq so playback follows. A manual change made while a preset is chosen turns the config into
 * a custom one, and onPause drops the cached config and equalizer so both are loaded fresh on each
 * resume.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.MusicPlayer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.eq.EqualizerHelper;
import com.calrazo.homedj.eq.IEqualizer;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.EqualizerSurface;
import com.calrazo.ui.MyImageView;

@SuppressLint("InlinedApi")
public class ActivityEq extends ServiceBoundFragmentActivity{

	@Override
	protected boolean supportNavigation()
	{
		return false;
	}
	
	@Override
	protected int getContentId() {
		return R.layout.activity_eq;
	}

	private MyImageView _power;
	private EqualizerSurface mDialogEqualizer;
	
	private SeekBar _eq_bass;
	private SeekBar _eq_3d;
	private SeekBar _eq_amp;
	private Button _eq_btn_eq;
	private Button _eq_btn_preset;
	private ListView _eq_presets;
	/**
	 * Static, so the chosen tab (presets or curve) outlives this activity instance and is restored
	 * by onCreate the next time the screen opens in the same process.
	 */
	private static boolean _isPresetViewActive;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try
		{
		    // Closes at once when the application has not finished launching, before any view is
		    // looked up.
		    if (!ApplicationBase.isLaunched())
		    	this.finish();
			else
			{
				_power = (MyImageView) findViewById(R.id._eq_power_button);
				_eq_btn_eq = (Button) findViewById(R.id._eq_btn_eq);
				_eq_btn_preset = (Button) findViewById(R.id._eq_btn_preset);
				_eq_presets = (ListView)findViewById(R.id._eq_presets);
				
				// The tab views exist only in layouts that contain _eq_view; where they are
				// present, the last chosen tab is shown and its button is coloured as the active
				// one.
				if (findViewById(R.id._eq_view)!=null)
				{
					if (_isPresetViewActive)
					{
						findViewById(R.id._eq_view).setVisibility(View.GONE);	    			
						findViewById(R.id._eq_presets_view).setVisibility(View.VISIBLE);
						_eq_btn_eq.setTextColor(Color.parseColor("#99FAFAFA"));
						_eq_btn_preset.setTextColor(Color.parseColor("#63b4fb"));
					}
					else
					{
						findViewById(R.id._eq_view).setVisibility(View.VISIBLE);
				    	findViewById(R.id._eq_presets_view).setVisibility(View.GONE);
						_eq_btn_eq.setTextColor(Color.parseColor("#63b4fb"));
						_eq_btn_preset.setTextColor(Color.parseColor("#99FAFAFA"));
					}
				}

				mDialogEqualizer = (EqualizerSurface)findViewById(R.id.FrequencyResponse);
				_eq_bass = (SeekBar)findViewById(R.id._eq_bass_slider);
		    	_eq_3d = (SeekBar)findViewById(R.id._eq_3d_slider);
		    	_eq_amp = (SeekBar)findViewById(R.id._eq_vol_slider);
		    	
		    	// Shows the preamp row only when the current player's equalizer reports volume
		    	// boost; with no track playing eq is null and the row keeps its layout visibility.
		    	IEqualizer eq = this.get_currentEq();
				if (eq!=null)
				{
					if (eq.isVolumeBoostSupported())
						this.findViewById(R.id._eq_preamp_row).setVisibility(eq.isVolumeBoostSupported() ? View.VISIBLE : View.GONE);
				}

				this.mDialogEqualizer.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
	
						float x = event.getX();
						float y = event.getY();
						
						// The touch column picks the nearest band, so a drag edits one band per
						// event.
						int band = mDialogEqualizer.findClosest(x);
						int wy = v.getHeight();
						// Maps touch height to a gain: with view height h, y = 0 gives -MIN_DB and
						// y = h gives -MAX_DB, linear in between; the result is then clamped into
						// MIN_DB..MAX_DB.
						float level = ((y / (float) wy) * (EqualizerSurface.MIN_DB - EqualizerSurface.MAX_DB)) - EqualizerSurface.MIN_DB;
						
						if (level < EqualizerSurface.MIN_DB) 
							level = EqualizerSurface.MIN_DB;
						else if (level > EqualizerSurface.MAX_DB) 
							level = EqualizerSurface.MAX_DB;
						
						mDialogEqualizer.setBand(band, level);    
						
						if (_cfg!=null)
						{
							// Bands hold hundredths, so a level of 3.5 is stored as 350; the save
							// and the preset reset run only when this value differs, but applyEq
							// runs on every touch event.
							int l = (int) (level * 100); 
							if (_cfg.Bands[band] != l)
							{
								// Editing a band leaves any chosen preset: the config becomes
								// Custom and the list's checked row is cleared.
								if (_cfg.PresetType != 0)
								{
									_cfg.PresetType = (short)0;
									_cfg.PresetName = "Custom";
									if (_eq_presets!=null)
									{
										_eq_presets.setItemChecked(AdapterView.INVALID_POSITION, true);
									}
								}
								_cfg.Bands[band] = l;
								_cfg.save();
							}
							
							GetNowPlayingQueue().applyEq(_cfg, 1);
						}
						
						return true;
					}
				});
				
				// POWER
				_power.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						InteractionLogging.Action(ActivityEq.this,"Power","Click");
						try
						{
							if (_cfg!=null)
							{
								// Flips and saves the enabled flag, then mirrors it on the current
								// track's player; errors from the player are swallowed so the UI
								// state below still refreshes.
								_cfg.IsEnabled = !_cfg.IsEnabled;
								_cfg.save();
								
								TrackPlayer tp = NowPlayingQueue.Current().get_CurrentTrack();
								if (tp!=null)
								{
									MusicPlayer player = tp.innerPlayer();
									if (player!=null)
									{
										try
										{
											if (_cfg.IsEnabled)
												player.turnEqOn(_cfg);
											else
												player.turnEqOff("Power Button");
										}
										catch(Throwable ex)
										{
										}
									}
								}
							}
							
							// Refreshes control enablement and the power icon colour from the new
							// flag.
							setPowerState();
						}
						catch(Throwable e)
						{
							Logger.Error.Write(e);
						}
					}
				});
			}
		}
		catch(Throwable e)
		{
			// Any failure while building the screen is logged and the activity closes instead of
			// showing a half-wired view.
			Logger.Error.Write(e);
			this.finish();
		}
	}
	
	/**
	 * Cached equalizer of the current track's player, filled lazily by get_currentEq and cleared
	 * in onPause.
	 */
	private IEqualizer _currentEq = null;

	/**
	 * Returns the cache or looks the equalizer up through the queue's current track and its
	 * player; with no track or player it returns null and tries again on the next call.
	 */
	private IEqualizer get_currentEq() {
		if (_currentEq==null)
		{
			TrackPlayer tp = NowPlayingQueue.Current().get_CurrentTrack();
			if (tp!=null)
			{
				MusicPlayer player = tp.innerPlayer();
				if (player!=null)
				{
					_currentEq = player.get_Eq();
				}
			}
		}
		return _currentEq;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dropping both caches makes onResume reload the config and rebind to whichever player is
		// current when the screen returns.
		_currentEq = null;
		_cfg = null;
	}
	
	/**
	 * Config being edited; loaded in onResume, null after onPause, and read and written by every
	 * listener.
	 */
	private EqConfig _cfg;

	@Override
	protected void onResume()
	{
		super.onResume();
		
    	// Loads the stored config and paints the curve; integer division turns hundredths back
    	// into levels, so 350 is drawn as 3.
    	_cfg = EqConfig.load(); 
    	
    	for(int i = 0; i < _cfg.Bands.length; i++)
    		this.mDialogEqualizer.setBand(i, _cfg.Bands[i]/100);
    	
    	TextView txtEQProfile = (TextView)this.findViewById(R.id._eq_title);
    	if (txtEQProfile!=null)	
    		txtEQProfile.setText(String.format("Equalizer for %s", _cfg.ProfileName).toUpperCase());
    	
    	// Enables each control only if the current equalizer supports it; this runs before
    	// setSliders, which attaches listeners only to enabled sliders.
    	IEqualizer eq = this.get_currentEq();
		if (eq!=null)
		{
			this.mDialogEqualizer.setEnabled(eq.isEqualizerSupported());
	    	_eq_bass.setEnabled(eq.isBassBoostSupported());
	    	_eq_3d.setEnabled(eq.isVirtualizerSupported()==true);
	    	if (eq.isVolumeBoostSupported())
	    		_eq_amp.setEnabled(true);
	    	else
	    		this.findViewById(R.id._eq_preamp_row).setVisibility(View.GONE);
		}
				
    	// Order matters: sliders and listeners need _cfg and the enablement above, and
    	// setPowerState runs last so it can disable everything when the equalizer is off.
    	setSliders(_cfg);
		setupViewButtons();
		loadPresets();
		setupListEvents();
		this.setPowerState();   
	}
	
	/**
	 * Needs _cfg loaded. When enabled it re-applies per-feature support and tints the power icon
	 * green; when disabled it disables the curve, all three sliders and both tab buttons and greys
	 * the icon.
	 */
	private void setPowerState()
	{
		
		IEqualizer eq = this.get_currentEq();
		
		if (_cfg.IsEnabled)
		{
			
			if (eq!=null)
			{
				this.mDialogEqualizer.setEnabled(eq.isEqualizerSupported());
		    	this._eq_bass.setEnabled(eq.isBassBoostSupported());
		    	this._eq_3d.setEnabled(eq.isVirtualizerSupported()==true);
		    	if (eq.isVolumeBoostSupported())
		    		this._eq_amp.setEnabled(true);
		    	else
		    		this.findViewById(R.id._eq_preamp_row).setVisibility(View.GONE);
			}
			
			if (_eq_btn_eq != null)
				_eq_btn_eq.setEnabled(true);
			if (_eq_btn_preset!=null)
				_eq_btn_preset.setEnabled(true);
			
			_power.setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			this.mDialogEqualizer.setEnabled(false);
			this._eq_bass.setEnabled(false);
			this._eq_3d.setEnabled(false);
			this._eq_amp.setEnabled(false);
			
			if (_eq_btn_eq != null)
				_eq_btn_eq.setEnabled(false);

			if (_eq_btn_preset!=null)
			_eq_btn_preset.setEnabled(false);
			
			_power.setColorFilter(Color.parseColor("#99FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		}
    }
	
	/**
	 * Sets the sliders before attaching listeners, so on the first call these values neither save
	 * nor apply. After a preset click the listeners already exist; a changed progress fires them,
	 * but since the value equals _cfg the save is skipped and only applyEq runs.
	 */
	protected void setSliders(EqConfig cfg) {		
		
		this._eq_bass.setProgress(cfg.BassBoost);
    	this._eq_3d.setProgress(cfg.VirtualizerStrength);
    	this._eq_amp.setProgress(cfg.Laudness);
    	
    		if (_eq_bass.isEnabled())
    		{
		    	_eq_bass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {			
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {			
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
						// Only a real change saves and turns a preset into Custom; applyEq still
						// runs on every progress event.
						if (_cfg.BassBoost != _eq_bass.getProgress())
						{
							if (_cfg.PresetType != 0)
							{
								_cfg.PresetType = (short)0;
								_cfg.PresetName = "Custom";
								if (_eq_presets!=null)
								{
									_eq_presets.setItemChecked(AdapterView.INVALID_POSITION, true);
								}
							}
							_cfg.BassBoost = _eq_bass.getProgress();
							_cfg.save();
						}
						GetNowPlayingQueue().applyEq(_cfg, 2);
					}	
				});
    		}
    		
        	if (_eq_3d.isEnabled())
    		{
        		_eq_3d.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {			
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {			
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						// Same rule as the bass slider, for VirtualizerStrength.
						if (_cfg.VirtualizerStrength != _eq_3d.getProgress())
						{
							if (_cfg.PresetType != 0)
							{
								_cfg.PresetType = (short)0;
								_cfg.PresetName = "Custom";
								if (_eq_presets!=null)
								{
									_eq_presets.setItemChecked(AdapterView.INVALID_POSITION, true);
								}
							}
							_cfg.VirtualizerStrength =_eq_3d.getProgress();
							_cfg.save();
						}
						
						GetNowPlayingQueue().applyEq(_cfg, 3);
					}	
					});
    		}
    		
    		if (_eq_amp.isEnabled())
    		{
				_eq_amp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {			
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {			
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									
					// Same rule again, for Laudness.
					if (_cfg.Laudness != _eq_amp.getProgress())
					{
						if (_cfg.PresetType != 0)
						{
							_cfg.PresetType = (short)0;
							_cfg.PresetName = "Custom";
							if (_eq_presets!=null)
							{
								_eq_presets.setItemChecked(AdapterView.INVALID_POSITION, true);
							}
						}
						_cfg.Laudness = _eq_amp.getProgress();
						_cfg.save();
					}
					
					GetNowPlayingQueue().applyEq(_cfg, 5);
				}	
			});
	    	}
		
	}

	/**
	 * Wires the two tab buttons; the preset button is used whenever _eq_btn_eq exists, and opening
	 * the preset tab reloads the list so its checked row matches the current config.
	 */
	private void setupViewButtons() {
		
		if (_eq_btn_eq != null)
        {
			_eq_btn_eq.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InteractionLogging.Action(ActivityEq.this,"_eq_btn_eq","Click");
					findViewById(R.id._eq_view).setVisibility(View.VISIBLE);
			    	findViewById(R.id._eq_presets_view).setVisibility(View.GONE);
					_eq_btn_eq.setTextColor(Color.parseColor("#63b4fb"));
					_eq_btn_preset.setTextColor(Color.parseColor("#99FAFAFA"));
					_isPresetViewActive = false;
				}
			});
			
			_eq_btn_preset.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InteractionLogging.Action(ActivityEq.this,"_eq_btn_preset","Click");
					_isPresetViewActive = true;
					findViewById(R.id._eq_view).setVisibility(View.GONE);	    			
					findViewById(R.id._eq_presets_view).setVisibility(View.VISIBLE);
					_eq_btn_eq.setTextColor(Color.parseColor("#99FAFAFA"));
					_eq_btn_preset.setTextColor(Color.parseColor("#63b4fb"));
					loadStdPresets();
				}
			});
        }
	}
	
	private void loadPresets()
	{
		loadStdPresets();
	}

	/**
	 * Fills the list with the standard preset names and checks the row that get_SelectedPreset
	 * gives for the config; a negative index means the saved preset name is not in the list, which
	 * is logged, and no row is checked here.
	 */
	private void loadStdPresets() {
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, EqualizerHelper.STD_PRESETS);
		this._eq_presets.setAdapter(adapter);
				
		short selItem = this._cfg.get_SelectedPreset();
		if (selItem >= 0)
		{
			this._eq_presets.setItemChecked(selItem, true);		
			this._eq_presets.setSelection(selItem);
		}
		else
		{
			Logger.Error.Write(this, "","SELECTED ITEM NOT FOUND FOR: " + this._cfg.PresetName);
		}
	}
		
	private void setupListEvents()
	{
			if (_eq_presets != null)
	        {
				_eq_presets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        
					@Override
			        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			        
			        	// A preset click stores the chosen name as a standard preset (type 1),
			        	// saves and applies it, then redraws the curve and sliders from _cfg so
			        	// the screen matches.
			        	String presetName = (String)_eq_presets.getAdapter().getItem(position); 		        	
			        	_eq_presets.setItemChecked(position, true);
			        	
			        	_cfg.PresetType = (short)1;
			        	_cfg.PresetName = presetName;
			        	_cfg.save();     

			        	GetNowPlayingQueue().applyEq(_cfg, 0);

			        	for(int i = 0; i < _cfg.Bands.length; i++)
			        		mDialogEqualizer.setBand(i, _cfg.Bands[i]/100);
			        	
					    setSliders(_cfg);
					    
					    InteractionLogging.Action(ActivityEq.this,"_eq_presets","Click",_cfg.PresetName);
			        }
				});
			}			
	}              
	
}
