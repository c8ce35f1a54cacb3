/*
 * Six callbacks, one each for showing artists, albums, tracks, genres, playlists and mixes.
 */
package com.calrazo.homedj.views;

public interface OnHomeButtonClickEventListener {	
	void ShowArtists();
	void ShowAlbums();
	void ShowTracks();
	void ShowGenres();
	void ShowPlaylist();
	void ShowMixes();
}
