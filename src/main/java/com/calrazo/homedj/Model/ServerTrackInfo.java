/*
 * Holds a track's integer replay gain and its file path.
 */
package com.calrazo.homedj.Model;

public class ServerTrackInfo {
    public int ReplayGain;
    public String FilePath;
}
