/*
 * Describes the starting point for a mix as a type code plus artist, album and name strings, and
 * converts it to and from a text form joined by "@@". Seeds are built from a Track, by looking up
 * a track, artist or album by id, or by parsing that text. toString recomputes Type from whichever
 * fields are set before formatting.
 */
package com.calrazo.homedj.Model;

public class MixSeed {
	public int Type;
	public String artist;
	public String album;
	public String Name;
	
	public MixSeed(Track track) {
		// Track is the first MixTypes constant, so this stores code 0, the same code toString
		// gives when all three strings are set.
		Type = MixTypes.Track.ordinal();
		artist = track.ArtistName();
		album = track.AlbumName();
		Name = track.n;
	}
	
    /**
     * Codes other than 0, 1 and 2 keep Type but leave all strings null; the lookups may throw,
     * hence Throwable.
     */
    public MixSeed(int Type, long id) throws Throwable
    {
        this.Type = Type;

        switch (Type)
        {
            case 0: // track
                Track track = Track.Get(id);
                artist = track.ArtistName();
                album = track.AlbumName();
                Name = track.n;
                break;

            case 1: // artist
                Artist artist = Artist.Get((int)id);
                this.artist = artist.Name();
                break;

            case 2: // album
                Album album = Album.Get((int)id);
                this.artist = album.Artist();
                this.album = album.Name();
                break;
        }
    }

    public MixSeed(String seed)
    {
        // Expects the type code first, then its fields, e.g. "2@@A@@B" gives artist A and album B;
        // too few parts or a non-numeric code throws.
        String[] parts = seed.split("@@");
        int type = Integer.parseInt(parts[0]);
        
        // The Type field takes the stored code; toString also recomputes it from the filled fields.
        Type = type;
        switch (type)
        {
            case 0: 
                artist = parts[1]; 
                album = parts[2];
                Name = parts[3];
                break;
            case 1: 
                artist = parts[1]; 
                break;
            case 2: 
            	artist = parts[1]; 
            	album = parts[2]; 
            	break;
            case 3: 
            	Name = parts[1]; 
            	break;
        }
    }

    @Override
    public String toString()
    {
        // Type 3 survives only while artist is null, e.g. a seed with just Name gives "3@@" plus
        // the name; a combination matching no branch leaves Type as it was.
        if (artist != null && album != null && Name != null)
            Type = 0;
        else if (artist != null && album != null && Name == null)
            Type = 2;
        else if (artist != null && album == null && Name == null)
            Type = 1;

        switch (Type)
        {
            case 0: 
            	return "0@@" + artist + "@@" + album + "@@" + Name;
            case 1: 
            	return "1@@" + artist;
            case 2: 
            	return "2@@" + artist + "@@" + album;
            case 3: 
            	return "3@@" + Name;
        }

        // Reached when Type is not 0 to 3.
        return null;
    }
	
	

}
