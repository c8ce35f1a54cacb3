/*
 * One registered task: its name and the registering thread's id.
 */
package com.calrazo;

public class ThreadItem {
	public String Name;
	
	public int TID;
}
