/*
 * Plain data holder for one search result row.
 */
package com.calrazo.homedj;

public class SearchItem
{
	public int Type;
	public int ID;
	public String Name;
	public String Album;
	public String Artist;
}
