/*
 * Stores a Long as decimal text; on reading, text that fails base-10 parsing, such as "7x", is
 * printed and replaced by 0L, the default.
 */
package com.calrazo.homedj.settings;

import java.io.UnsupportedEncodingException;

public abstract class SettingsLongValueBase extends SettingsValueBase<Long>
{
	@Override
	protected Long cast(byte[] data) throws UnsupportedEncodingException
	{
		String s = new String(data);
		
		Long v;
		
		try
		{
			v = Long.parseLong(s, 10);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			v = defaultValue();
		}
		
		return v;
	}

	@Override
	protected byte[] cast(Long value) throws UnsupportedEncodingException
	{
		// Never receives null, because writeValue writes an empty payload for null.
		return value.toString().getBytes();
	}

	@Override
	protected Long defaultValue()
	{
		return Long.valueOf(0);
	}
}
