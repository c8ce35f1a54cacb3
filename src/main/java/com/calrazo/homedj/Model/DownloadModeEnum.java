/*
 * Lists three download modes an item can be in.
 */
package com.calrazo.homedj.Model;

public enum DownloadModeEnum {
	Downloaded,
	Download,
	StreamOnly
}
