/*
 * Track subclass adding a parent track id; Get always returns null.
 */
package com.calrazo.homedj.Model;

public class Mix extends Track {
	private static final long serialVersionUID = -3058951631300069007L;

	public long ParentTrackId;

	public static Mix[] Get(String Album, String Artist, String Song, int PlaylistSize) {
		return null;
	}
}
