/*
 * Plain request object with public fields and no logic; caller fills both.
 */
package com.calrazo.homedj.wcf.Models;

public class PlaylistRequest {
	public String t; // user token
	public long v; // playlist id
}
