/*
 * Long setting kept as decimal text in the file "value901".
 */
package com.calrazo.homedj.settings;

public class Settings_LastPlayedPlaylistID extends SettingsLongValueBase
{
	@Override
	protected String fileName()
	{
		return "value901";
	}
}
