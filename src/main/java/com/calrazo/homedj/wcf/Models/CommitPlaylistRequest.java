/*
 * Plain request object with public fields and no logic; the caller fills them.
 */
package com.calrazo.homedj.wcf.Models;

public class CommitPlaylistRequest {
	public long v; // playlist id
	public String t; // user token
	public String d; // device id
}
