/*
 * Plain reply object with an error message field and a header.
 */
package com.calrazo.homedj.wcf.Models;

import com.calrazo.homedj.Model.PlaylistHeader;

public class PlaylistHeaderResponse {
	public String em; // error message
	public PlaylistHeader v;
}
