/*
 * Reply wrapper holding the returned dates entries as one array.
 */
package com.calrazo.homedj.wcf.Models;

public class PlaylistDatesResponse {
	public PlaylistDates[] v;
}
