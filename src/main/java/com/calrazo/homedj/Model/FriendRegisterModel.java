/*
 * Plain holder of four public string fields, with no behaviour.
 */
package com.calrazo.homedj.Model;

public class FriendRegisterModel {
	public String e;
	public String u;
	public String p;
	public String id;
}
