/*
 * Plain paged request object; offset and limit choose which slice comes back.
 */
package com.calrazo.homedj.wcf.Models;

public class PlaylistDatesRequest {
	public String t; // user token
	public String v; // encrypted user name
	public int o; // offset
	public int l; // limit
}
