package com.calrazo.homedj.Model;

/**
 * Server envelope for a paged album list, where c is the total count and v is the current page.
 */
public class AlbumResponse {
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
	public Album[] v;
	
	public String ErrorMessage(){
		return em;
	}
	
	public String ErrorType(){
		return et;
	}
	
	public String StackTrace(){
		return es;
	}
	
	public Album[] Value(){
		return v;
	}
	
	public int Count(){
		return c;
	}
}
