/*
 * Boolean setting kept as true/false text in the file "value999".
 */
package com.calrazo.homedj.settings;

public class Settings_UseMP4 extends SettingsBooleanValueBase
{
	@Override
	protected String fileName()
	{
		return "value999";
	}
}
