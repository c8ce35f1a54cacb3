/*
 * Plain request object with public fields and no logic; caller fills all four.
 */
package com.calrazo.homedj.wcf.Models;

public class PlaylistUpdateStatusRequest {
	public String t; // user token
	public long v; // playlist id
	public long tid; // track id
	public int s; // status
}
