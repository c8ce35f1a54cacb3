// Stand-in for Google Cast's MediaInfo: what the stand-in receiver loads.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String _contentId;
    private String _contentType;
    private int _streamType;
    /**
     * Cast's MediaInfo offers getMetadata, getContentType and getStreamType, but this stub has no
     * getter for these fields.
     */
    private MediaMetadata _metadata;
    private long _streamDuration;
    private JSONObject _customData;

    private MediaInfo(String contentId) {
        _contentId = contentId;
    }

    public static class Builder {

        private final MediaInfo _mediaInfo;

        public Builder(String contentId) {
            _mediaInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            _mediaInfo._contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            _mediaInfo._streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            _mediaInfo._metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            _mediaInfo._streamDuration = duration;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            _mediaInfo._customData = customData;
            return this;
        }

        public MediaInfo build() {
            return _mediaInfo;
        }
    }

    public String getContentId() {
        return _contentId;
    }

    public long getStreamDuration() {
        return _streamDuration;
    }

    public JSONObject getCustomData() {
        return _customData;
    }
}
