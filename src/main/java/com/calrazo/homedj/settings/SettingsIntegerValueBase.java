/*
 * Stores an Integer as decimal text; on reading, text that fails base-10 parsing, such as "12a",
 * is printed and replaced by 0, the default.
 */
package com.calrazo.homedj.settings;

import java.io.UnsupportedEncodingException;

public abstract class SettingsIntegerValueBase extends SettingsValueBase<Integer>
{

	@Override
	protected Integer cast(byte[] data) throws UnsupportedEncodingException
	{
		String s = new String(data);
		
		Integer v;
		
		try
		{
			v = Integer.parseInt(s, 10);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			v = defaultValue();
		}
		
		return v;
	}

	@Override
	protected byte[] cast(Integer value) throws UnsupportedEncodingException
	{
		// Never receives null, because writeValue writes an empty payload for null.
		return value.toString().getBytes();
	}

	@Override
	protected Integer defaultValue()
	{
		return 0;
	}

}
