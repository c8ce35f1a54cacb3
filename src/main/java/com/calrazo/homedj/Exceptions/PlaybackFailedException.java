/*
 * Checked exception whose message is assembled from playback failure details: the title, two
 * codes, the local file's length and whether the source is plain http.
 */
package com.calrazo.homedj.Exceptions;

import java.io.File;

public class PlaybackFailedException extends Exception {
	private static final long serialVersionUID = -2854604072400789957L;
	
	public PlaybackFailedException(String title, int what, int extra, String s,
			File localFile) {
		// extra is printed before what. For example, what 1 and extra -1004 give "code -1004 for
		// what: 1". s must be non-null, since startsWith is called on it.
		super(String.format("Failed to play '%s' with code %d for what: %d. LEN: %d, IsHttp: %b", 
				title, extra, what, getLength(localFile), s.startsWith("http://")));
	}

	/**
	 * Returns -1 when length() throws, including when localFile is null.
	 */
	private static long getLength(File localFile) 
	{
		try
		{
			return localFile.length();
		}
		catch(Throwable ex)
		{
			return -1;
		}
	}
}
