/*
 * Holds the two string keys that name full-size cover art and thumbnail art.
 */
package com.calrazo.homedj.Model;

public class Artwork
{
	public static final String ART_FULL = "cover";
	public static final String ART_THUMB = "thumb";
}
