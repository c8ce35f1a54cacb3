/*
 * Maps each screen of the app to the activity class that implements it, so callers ask for a role
 * such as home, albums or player rather than naming the class. The getters hold no state, and each
 * returns the same class on every call.
 */
package com.calrazo.homedj.ui;

public class ActivityFactory
{
	/**
	 * Home resolves to the wall activity, not to one of the library lists.
	 */
	public Class<?> getHomeActivity()
	{
		return TheWallActivity.class;
	}

	public Class<?> getArtistsActivity()
	{
		return ArtistsActivity.class;
	}

	public Class<?> getAlbumsActivity()
	{
		return AlbumsActivity.class;
	}

	public Class<?> getTracksActivity()
	{
		return TracksActivity.class;
	}

	public Class<?> getGenresActivity()
	{
		return GenresActivity.class;
	}

	public Class<?> getGenreGroupListActivity()
	{
		return GenreGroupListActivity.class;
	}

	public Class<?> getFoldersActivity()
	{
		return FolderBrowserActivity.class;
	}

	/**
	 * The method name is spelled Detals, and callers must use it as it stands.
	 */
	public Class<?> getAlbumDetalsActivity()
	{
		return AlbumDetailsActivity.class;
	}

	public Class<?> getArtistAlbumsActivity()
	{
		return ArtistAlbumsActivity.class;
	}

	public Class<?> getPlaylistFragmentActivity()
	{
		return PlaylistFragmentsActivity.class;
	}

	public Class<?> getPlaylistDetailsActivity()
	{
		return PlaylistDetailsActivity.class;
	}

	public Class<?> getPlayerActivity()
	{
		return PlayerActivityNew.class;
	}

	public Class<?> getSettingsActivity()
	{
		return SettingsActivity.class;
	}

	public Class<?> getCreativeListActivity()
	{
		return CreativeListActivity.class;
	}
}
