/*
 * Groups album, artist, title, replay gain, a URL and a request string.
 */
package com.calrazo.homedj.Model;

public class StreamInfo {
    public String AlbumName;
    public String ArtistName;
    public String SongTitle;
    public ReplayGain ReplayGain;
    public String Url;
    public String Request;
}
