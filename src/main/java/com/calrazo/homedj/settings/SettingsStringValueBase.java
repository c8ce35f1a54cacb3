/*
 * Stores a String as UTF-8 bytes in both directions, with the empty string as default when nothing
 * usable was read.
 */
package com.calrazo.homedj.settings;

import java.io.UnsupportedEncodingException;

public abstract class SettingsStringValueBase extends SettingsValueBase<String>
{
	@Override
	protected String cast(byte[] data) throws UnsupportedEncodingException
	{
		return new String(data, "UTF-8");
	}

	@Override
	protected byte[] cast(String value) throws UnsupportedEncodingException
	{
		return value.getBytes("UTF-8");
	}

	@Override
	protected String defaultValue()
	{
		return "";
	}
}
