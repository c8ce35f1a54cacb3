/*
 * Integer setting kept as decimal text in the file "value165".
 */
package com.calrazo.homedj.settings;

public class Settings_TcpPort extends SettingsIntegerValueBase
{
	@Override
	protected String fileName()
	{
		return "value165";
	}
}
