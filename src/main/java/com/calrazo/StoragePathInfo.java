/*
 * One storage folder: path, label, and byte sizes, -1 when unreadable.
 */
package com.calrazo;

public class StoragePathInfo {
	
	public String Path;
	
	public long TotalSpace;
	
	public long AvailableSpace;
	
	public String Name;
}
