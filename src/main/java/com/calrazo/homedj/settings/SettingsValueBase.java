/*
 * Base for settings that are each kept in their own private app file. The subclass names the file
 * and converts values to and from bytes. A value is cached per object after the first successful
 * read, and writes update the cache and rewrite the file. The secured flag selects the key given
 * to Enc.var: an empty string, or the device's ANDROID_ID. Reading with a flag other than the one
 * used for the write therefore passes a different key.
 */
package com.calrazo.homedj.settings;

import android.content.Context;
import android.provider.Settings;

import com.calrazo.homedj.Security.Enc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class SettingsValueBase<T>
{
	private T _value;
	
	private boolean _hasValue;
	
	SettingsValueBase()
	{
		
	}
	
	protected abstract String fileName();
	
	protected abstract T cast(byte[] data) throws UnsupportedEncodingException;
	protected abstract byte[] cast(T value) throws UnsupportedEncodingException;

	protected abstract T defaultValue();
	
	public T getValue(Context ctx)
	{
		return getValue(ctx, false);
	}

	public T getSecuredValue(Context ctx)
	{
		return getValue(ctx, true);
	}

	private T getValue(Context ctx, boolean secured)
	{
		// Only a read that yields a non-null value sets the cache flag; otherwise each call tries
		// the file again and falls back to defaultValue().
		if(!hasValue())
		{
			synchronized(this)
			{
				_value = readValue(ctx, secured);
				_hasValue = _value != null;
			}
		}
		
		if(!hasValue())
		{
			_value = defaultValue();
		}
		
		return _value;
	}
	
	public void setValue(Context ctx, T value)
	{
		setValue(ctx, value, false);
	}

	public void setSecuredValue(Context ctx, T value)
	{
		setValue(ctx, value, true);
	}

	/**
	 * The cached value is updated but _hasValue is not, so a getValue before any successful read
	 * still re-reads the file just written.
	 */
	private void setValue(Context ctx, T value, boolean secured)
	{
		_value = value;
		
		synchronized(this)
		{
			writeValue(ctx, value, secured);
		}
	}
	
	public boolean hasValue()
	{
		return _hasValue;
	}
	
	
	private T readValue(Context ctx, boolean secured)
	{
		FileInputStream fis = null;
		
		// A single read into an 8000-byte buffer, so at most that many bytes of the file are used.
		byte[] data = new byte[8000];
		
		try
		{
			File f = ctx.getFileStreamPath(fileName());
			if(f != null && f.exists())
			{
				fis = ctx.openFileInput(fileName());
				int read = fis.read(data);
				if(read > 0)
				{
					byte[] enc = new byte[read];
					System.arraycopy(data, 0, enc, 0, read);
					byte[] value;
					
					String androidID = "";
					
					if(secured)
						androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
					
					value = Enc.var(androidID).decrypt(enc);
					
					// An empty decrypted payload, as written for null, falls through to null so
					// the caller uses the default.
					if(value.length > 0)
					{
						return cast(value);
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return null;
	}

	private void writeValue(Context ctx, T value, boolean secured)
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = ctx.openFileOutput(fileName(), Context.MODE_PRIVATE);
			
			byte[] enc;
			
			byte[] data;
			
			if(value == null)
				data = new byte[0];
			else
				data = cast(value);
			
			String androidID = "";
			
			if(secured)
				androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			enc = Enc.var(androidID).encrypt(data);
			
			fos.write(enc);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		
	}
	
}
