/*
 * Long setting kept as decimal text in the file "value313".
 */
package com.calrazo.homedj.settings;

public class Settings_LastDisplayedPlaylistFragment extends SettingsLongValueBase
{
	@Override
	protected String fileName()
	{
		return "value313";
	}
}
