package com.calrazo.homedj.wcf;

import java.util.Map;

// field names are the JSON keys sent to the server
public class StreamInfoRequest { 
	/**
	 * Single-letter names keep the serialized JSON keys short.
	 */
	public String a; 
	public int d; 
	public Map<String, String> e; 
	public Boolean f; 
	public long h; 
	public long id; 
	public int n; 
	public String p; 
	public boolean rg; 
	public String s; 
	public String t;
}
