package com.calrazo.homedj.Model;

/**
 * Server envelope for a paged artist list, where c is the total and v is the page.
 */
public class ArtistResponse {
	/**
	 * c - mapped to properties Count
	 */
	public int c;
	/**
	 * em - mapped to properties ErrorMessage
	 */
	public String em;
	/**
	 * et - mapped to properties ErrorType
	 */
	public String et;
	/**
	 * es - mapped to properties StackTrace
	 */
	public String es;
	/**
	 * v - mapped to properties Value
	 */
	public Artist[] v;
	
	public String ErrorMessage(){
		return em;
	}
	
	public String ErrorType(){
		return et;
	}
	
	public String StackTrace(){
		return es;
	}
	
	public Artist[] Value(){
		return v;
	}
	
	public int Count(){
		return c;
	}
}
