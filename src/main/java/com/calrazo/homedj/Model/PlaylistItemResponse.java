/*
 * Holds a playlist-item reply: an item array, a total count and three error strings, each read
 * through a getter over its short public field.
 */
package com.calrazo.homedj.Model;

public class PlaylistItemResponse {
	 public int c;
	 public PlaylistItem[] v;
	 public String em;
	 public String es;
	 public String et;
	    
	 public String ErrorMessage() { 
		return em;
	} 

	public String ErrorType()
	{
		return et;
	}

	public String StackTrace()
	{
		return es;
	}

	public PlaylistItem[] Value() {
		return v;
	}
	 
	public int Count() {
		return c;
	}
	 
}
