/*
 * Plain data holder with two string fields and one flag.
 */
package com.calrazo.homedj.Model;

public class CreateInviteRequest {
	public String u;
	public String p;
	public boolean p_d;
}
