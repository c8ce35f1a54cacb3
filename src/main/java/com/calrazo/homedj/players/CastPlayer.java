/*
 * Plays a track on a cast device through CastManager, fitting remote load, play, pause and seek
 * calls to the IPlayer contract. setDataSource builds the MediaInfo. It rewrites loopback hosts to
 * the device's Wi-Fi address and swaps certain FLAC URL parameters when the receiver lacks hi-def
 * support. prepareAsync probes the source URL and reports prepared. start posts to the main
 * thread, where the first call loads the media at the remembered position and later calls only
 * resume. _isLoaded, the cached custom data and the last known position are the state these calls
 * share, and remote failures reach the listener through OnFailed with code -1007.
 */
package com.calrazo.homedj.players;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.views.ArtworkRequest;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CastPlayer implements IPlayer {
    /**
     * True only after a remote load has succeeded; setDataSource, prepareAsync, a failed load and
     * release clear it, so the next start loads again instead of resuming.
     */
    private boolean _isLoaded;

    // Keys used in the custom data JSON object
    public static final String CUSTOM_DATA_UUID = "UUID";
    public static final String CUSTOM_DATA_TRACK_ID = "trackId";
    public static final String CUSTOM_DATA_TITLE = "title";
    private MediaInfo _mediaInfo;
    private String _sourceUrl;
    private Context _context;
    private Track _track;
    private int _duration;
    private IPlayerListener _listener;
    /**
     * Last known playback position, written by start on the main thread and by getCurrentPosition
     * from any caller, hence volatile; it is the offset for a load and the fallback when the
     * remote reports none.
     */
    private volatile long _currentPosition;
    /**
     * Built lazily by getCustomData and then reused for every remote call, so it carries the id
     * and title of the track that was current when it was first built.
     */
    JSONObject _customData;

    /**
     * The duration comes from the caller, not from the remote device, and getDuration returns it
     * unchanged.
     */
    public CastPlayer(int duration){
        _duration = duration;
        _context = MyApp.GetApplicationContext();
    }

    @Override
    public void set_AudioSessionId(int sessionId) {

    }

    @Override
    public void setDataSource(String path, Track track, String mimeType) throws IOException {
        _track = track;
        _isLoaded = false;
        try {
            _mediaInfo = toCastMediaMetadata(path, track, mimeType);
        } catch (IllegalArgumentException | JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The first call creates the object from _track, so _track must be set by then; a failed put
     * is printed and the partly filled object is still cached and returned.
     */
    private JSONObject getCustomData() {

        if(_customData==null){

            _customData = new JSONObject();
            try {
                _customData.put(CastPlayer.CUSTOM_DATA_TRACK_ID, _track.id);
                _customData.put(CastPlayer.CUSTOM_DATA_TITLE, _track.n);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return _customData;
    }

    @Override
    public void prepareAsync() throws IOException {

        _isLoaded = false;
        //check that the source url can be opened
        if(!TextUtils.isEmpty(_sourceUrl)){

            InputStream stream = null;
            try {
                stream = WCFClient.GetStream(_sourceUrl);
            } catch (NoInternetConnectionException e) {
                e.printStackTrace();
            }
            finally {
                if(stream!=null){
                    stream.close();
                }
            }
        }

        if(_listener != null)
            _listener.OnPrepared(this);
        else {
            Logger.Error.Write(this, "", "There is no event listener for Prepared event.");
        }
    }

    @Override
    public void start(final int fromPos) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                _start(fromPos);
            }
        });
    }

    /**
     * A fromPos of zero or below keeps the remembered position: start(0) after reaching 30000
     * loads at 30000, while start(5000) loads at 5000. The position matters only for a load; once
     * loaded, play resumes wherever the receiver stands.
     */
    private void _start(int fromPos){

        if(fromPos>0){
            _currentPosition = fromPos;
        }

        if(!_isLoaded){
            // _isLoaded becomes true only in the success callback, so a second start before that
            // callback arrives issues another load.
            CastManager.Current().load(_mediaInfo, _currentPosition, getCustomData(), new CastManager.OnRemoteCallResult() {
                @Override
                public void OnSuccess() {
                    _isLoaded = true;
                }

                @Override
                public void OnError(@NonNull Status status) {
                    Logger.Error.Write(this, "", "start load failed with status: " + status.getStatusMessage());
                    _isLoaded = false;
                    if(_listener!=null){
                        _listener.OnFailed(CastPlayer.this, new Exception("Prepare failed"), -1007, -1007);
                    }
                }
            });
        }
        else{
            // Already loaded, so resume with play; success needs no action, and a failure is
            // reported with the same -1007 code as a failed load.
            CastManager.Current().play(getCustomData(), new CastManager.OnRemoteCallResult() {
                @Override
                public void OnSuccess() {

                }

                @Override
                public void OnError(@NonNull Status status) {
                    if(_listener!=null){
                        _listener.OnFailed(CastPlayer.this, new Exception("Start Play failed"), -1007, -1007);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        // Remote pause failures are ignored and no listener is told.
        CastManager.Current().pause(getCustomData(), new CastManager.OnRemoteCallResult() {
            @Override
            public void OnSuccess() {

            }

            @Override
            public void OnError(@NonNull Status status) {

            }
        });
    }

    @Override
    public void release() {
        _listener = null;
        _mediaInfo = null;
        _context = null;
        _isLoaded = false;
    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public int get_AudioSessionId() {
        return 0;
    }

    @Override
    public void isPlaying(boolean value) {

    }

    @Override
    public boolean isPlaying() {
        // Asks CastManager directly, so the answer reflects the remote device rather than a flag
        // kept here.
        return CastManager.Current().isPlaying();
    }

    @Override
    public void setListener(IPlayerListener listener) {
        _listener = listener;
    }

    /**
     * Not part of IPlayer; something outside must call it when the remote media ends, since
     * nothing in this class detects the end.
     */
    public void OnComplete(){
        if(_listener!=null)
            _listener.OnCompleted(this);
    }

    @Override
    public int getDuration() {
        return _duration;
    }

    @Override
    public int getCurrentPosition() {
        long pos = CastManager.Current().getCurrentPosition();
        if(pos <= 0) {
            return (int)_currentPosition;
        }
        _currentPosition = pos;
        return (int)_currentPosition;
    }

    @Override
    public void seekTo(int pos) {
        CastManager.Current().seek(pos, getCustomData(), new CastManager.OnRemoteCallResult() {
            @Override
            public void OnSuccess() {

            }

            @Override
            public void OnError(@NonNull Status status) {
                Logger.Error.Write(this, "", "seek failed " + status.getStatusCode() + " - " + status.getStatusMessage());
            }
        });
    }

    @Override
    public boolean setNextPlayer(IPlayer player) {
        return false;
    }

    /**
     * Besides building the MediaInfo, this stores the rewritten URL in _sourceUrl for the probe in
     * prepareAsync.
     */
    private MediaInfo toCastMediaMetadata(String sourceUrl, Track track, String mimeType)
            throws IllegalArgumentException, JSONException {

        String castSource = sourceUrl;

        if (sourceUrl.contains("127.0.0.1")||sourceUrl.contains("localhost")) {
            //get local IP to support local source url
            String myWiFiIpAddress = WCFClient.getMyIP(_context);
            if(myWiFiIpAddress==null)
                throw new IllegalArgumentException("Unable to get local IP address");

            castSource = castSource.replace("127.0.0.1", myWiFiIpAddress);
            castSource = castSource.replace("localhost", myWiFiIpAddress);
        }


        // Without hi-def support, FLAC URLs containing &b=-6, &b=-5 or &b=-4 are rewritten to
        // &b=-3; other b values, a leading ?b= and non-FLAC types stay as they are.
        if(mimeType.equals("audio/flac") &&
                !CastManager.Current().IsHiDefSupported()){
            castSource = castSource.replace("&b=-6", "&b=-3");
            castSource = castSource.replace("&b=-5", "&b=-3");
            castSource = castSource.replace("&b=-4", "&b=-3");
        }

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, track.n);

        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, track.ArtistName());
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, track.ArtistName());
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, track.AlbumName());
        // Track number 0 is treated as absent and left out of the metadata.
        if(track.TrackNumber()!=0)
            mediaMetadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, track.TrackNumber());

        ArtworkRequest art = new ArtworkRequest("Cast", track, false);

        // The artwork URL goes in as the encoded path of an otherwise empty Uri, so it is kept as
        // given.
        WebImage img = new WebImage(new Uri.Builder().encodedPath(art.getUrl()).build());
        mediaMetadata.addImage(img);
        InteractionLogging.Action(CastPlayer.class, "setDataSource", "id:" + track.id, castSource);

        _sourceUrl = castSource;

        // A buffered stream using the constructor's duration, with the same custom data object
        // that later remote calls send.
        return new MediaInfo.Builder(castSource)
                .setContentType(mimeType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .setStreamDuration(getDuration())
                .setCustomData(getCustomData()).build();
    }

}
