/*
 * Plain data holder with public fields for a playlist name, mix and playback settings, items as
 * strings, and header and content change timestamps; it has no logic.
 */
package com.calrazo.homedj.Model;

public class PlaylistSyncRecord {
	public String Name;
	public String Security;
	public int Type;
	public int SeedType;
	public long SeedId;
	public int MixVariety;
	public int MixStyle;
	public boolean MixGenre;
	public int MixRepeatArtist;
	public boolean IsGapless;
	public boolean IsShuffled;
	public long Bookmark;
	public long PlayDate;
	public long LastTrackId;
	public int PlayCount;
	public String[] Items;
	public long ContentChangedDate;
	public String PlaylistID;
	public long HeaderChangedDate;



}
