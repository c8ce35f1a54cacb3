/*
 * A POST client for the playlist sync endpoint, used by PlaylistSyncService.UploadPlaylist. It
 * serializes a PlaylistSyncRecord to JSON with Gson and sends it as a single post parameter with
 * an empty name to "UploadPlaylist". It then parses the string reply as a JSON boolean, falling
 * back to false.
 */
package com.calrazo.homedj.wcf;

import com.google.gson.Gson;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlaylistSyncRecord;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.ServiceUris;

import java.util.ArrayList;
import java.util.List;

class PlaylistSyncServicePost extends WCFClient {
    public PlaylistSyncServicePost() throws NoInternetConnectionException, WiFiOnlyModeException {
        // Uses a 15000 value for the socket timeout against PlaylistSyncService.svc under the base
        // URL that GetCalrazoWcfUrl(true) returns.
        super(MyApp.GetApplicationContext(), ServiceUris.GetCalrazoWcfUrl(true) + "/PlaylistSyncService.svc", 15000);
    }

    /**
     * Lets the caller choose the base URI and socket timeout, instead of the fixed endpoint and
     * 15000 timeout used by the no-argument constructor.
     */
    public PlaylistSyncServicePost(String baseURI, int soTimeout) throws NoInternetConnectionException, WiFiOnlyModeException {
        super(MyApp.GetApplicationContext(), baseURI, soTimeout);
    }

    public boolean _UploadPlaylist(PlaylistSyncRecord playlist) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // Every serialized field is sent, including the encrypted Security value the caller set
        // before this call.
        String json = new Gson().toJson(playlist);
        List<PostParameter> args = new ArrayList<>();
        args.add(new PostParameter("", json));
        String result = BasePost(null, String.class, "UploadPlaylist", args);
        boolean booleanValue = false;
        try {
            // A reply of "true" gives true. A null reply makes fromJson return null, and unboxing
            // that throws; malformed JSON throws too. Both are caught below, leaving false.
            booleanValue = new Gson().fromJson(result, Boolean.class);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return booleanValue;
    }

    @Override
    protected int OnGetApiLevel() {
        return 0;
    }
}
