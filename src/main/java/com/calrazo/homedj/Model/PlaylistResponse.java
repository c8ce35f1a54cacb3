/*
 * Same shape as PlaylistItemResponse but carrying Playlist arrays; GetAllCounts in
 * SearchCountsItem reads only Count().
 */
package com.calrazo.homedj.Model;

public class PlaylistResponse {
	 public int c;
	 public Playlist[] v;
	 public String em;
	 public String es;
	 public String et;
	    
	 public String ErrorMessage() 
	{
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

	 public Playlist[] Value() {
		return v;
	}
	 
	public int Count()
	{
		return c;
	}
	 
}
