/*
 * Stores a Boolean as the text "true" or "false". Reading accepts only an exact "true", so
 * anything else, "TRUE" included, reads as false, which is also the default.
 */
package com.calrazo.homedj.settings;

import java.io.UnsupportedEncodingException;

public abstract class SettingsBooleanValueBase extends SettingsValueBase<Boolean>
{
	@Override
	protected Boolean cast(byte[] data) throws UnsupportedEncodingException
	{
		String v = new String(data);
		return v != null && v.equals("true");
	}

	@Override
	protected byte[] cast(Boolean value) throws UnsupportedEncodingException
	{
		return (value == true ? "true" : "false").getBytes();
	}

	@Override
	protected Boolean defaultValue()
	{
		return false;
	}
}
