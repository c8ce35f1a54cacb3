// Stand-in for Google Cast's MediaMetadata: the values and images shown for a cast item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

    public static final String KEY_TITLE = "title";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_ALBUM_ARTIST = "albumArtist";
    public static final String KEY_ALBUM_TITLE = "albumTitle";
    public static final String KEY_TRACK_NUMBER = "trackNumber";

    private final int _mediaType;
    private final Map<String, Object> _values = new HashMap<>();
    private final List<WebImage> _images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        _mediaType = mediaType;
    }

    /**
     * Any key takes any value here, while the library throws IllegalArgumentException when a
     * well-known key is not of string type.
     */
    public void putString(String key, String value) {
        _values.put(key, value);
    }

    public void putInt(String key, int value) {
        _values.put(key, value);
    }

    public void addImage(WebImage image) {
        _images.add(image);
    }
}
