/*
 * File entry ordered only by Date, oldest first; Path and Size play no part in comparison.
 */
package com.calrazo.homedj;

class FI implements Comparable<FI> {
	public String Path;
	public long Date;
	public long Size;
	
	@Override
	public int compareTo(FI another) {
		int ret = 0;
		if(Date < another.Date) {
			ret = -1;
		} else if(Date == another.Date) {
			ret = 0;
		} else if(Date > another.Date) {
			ret = 1;
		}
		return ret;
	}

}
