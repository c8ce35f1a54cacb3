// Stand-in for Google Cast's MediaQueueItem: an item appended to the receiver's queue.
package com.google.android.gms.cast;

public class MediaQueueItem {

    private final MediaInfo _media;

    private MediaQueueItem(MediaInfo media) {
        _media = media;
    }

    public static class Builder {

        private final MediaInfo _media;

        public Builder(MediaInfo media) {
            _media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(_media);
        }
    }

    public MediaInfo getMedia() {
        return _media;
    }
}
