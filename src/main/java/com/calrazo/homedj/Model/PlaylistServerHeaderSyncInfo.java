/*
 * Plain data holder with a local id, a string id and six short-named fields.
 */
package com.calrazo.homedj.Model;

public class PlaylistServerHeaderSyncInfo {
	
	public long localId;
	public String id;
	public int d;
	public long c;
	public String n;
	public int s;
	public int t;
	public long h;
}
