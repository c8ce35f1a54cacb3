/*
 * String setting kept UTF-8 encoded in the private file "value100".
 */
package com.calrazo.homedj.settings;

public class Settings_Token extends SettingsStringValueBase
{

	@Override
	protected String fileName()
	{
		return "value100";
	}

}
