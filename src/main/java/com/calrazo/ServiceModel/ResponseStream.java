/*
 * Plain holder whose public fields are filled and read directly by other code; only close() has
 * behavior.
 */
package com.calrazo.ServiceModel;

import java.io.InputStream;

/**
 * Body stream of a file reply together with the file details the server sends in its headers.
 */
public class ResponseStream
{
	public int Length;
	public String Ext;
	public int Bitrate;
	public boolean IsCbr;
	public int TagLen;
	public String ServerTempFile;
	public InputStream Stream;

	/**
	 * Closes the body stream; errors are ignored.
	 */
	public void close()
	{
		if (Stream != null)
		{
			try
			{
				Stream.close();
			}
			catch (Throwable e)
			{
			}
			// Cleared even when close fails, so a second close() does nothing.
			Stream = null;
		}
	}
}
