/*
 * Plain data holder for a track id, number, title, album name and hash, artist, genre and year.
 */
package com.calrazo.homedj.Model;

public class RandomTrackInfo {

	public int TrackNum;	//	TrackNumber
	public long TrackId;
	public String Genre;
	public String ArtistName;
	public int Year;
	public String Title;
	public String AlbumName;
	public int AlbumHash;
}
