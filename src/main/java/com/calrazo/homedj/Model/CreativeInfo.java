/*
 * Plain data holder for a string id, size, type and long row id.
 */
package com.calrazo.homedj.Model;

public class CreativeInfo {
	public String Id;
	public int Width;
	public int Height;
	public int Type;
	public long _id;
}
