/*
 * Plain request object carrying one playlist header plus token and device.
 */
package com.calrazo.homedj.wcf.Models;

import com.calrazo.homedj.Model.PlaylistHeader;

public class PlaylistHeaderRequest {
	public PlaylistHeader v;
	public String t; // user token
	public String d; // device id
}
