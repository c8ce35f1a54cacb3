/*
 * Plain request object carrying a list of detail rows together with token, device and playlist
 * fields.
 */
package com.calrazo.homedj.wcf.Models;

import com.calrazo.homedj.Model.PlaylistDetail;

import java.util.List;

public class PlaylistDetailsRequest {
	public List<PlaylistDetail> v;
	public String t; // user token
	public String d; // device id
	public long pid; // playlist id
}
