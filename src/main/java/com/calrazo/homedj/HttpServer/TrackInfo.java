/*
 * Holds a track's file path, byte length and downloaded flag.
 */
package com.calrazo.homedj.HttpServer;

class TrackInfo {
	public String path;
	public long length;
	public boolean isDownloaded;
}
