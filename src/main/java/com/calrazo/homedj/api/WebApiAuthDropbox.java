/*
 * Asks the authentication service to revoke a Dropbox link for the current user, building the
 * service URL from the configured settings.
 */
package com.calrazo.homedj.api;

import android.text.TextUtils;

import com.calrazo.JsonSerializer;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.dropbox.RevokeRequest;
import com.calrazo.homedj.Preferences;

import java.util.ArrayList;
import java.util.List;

public class WebApiAuthDropbox extends WebApiBase
{
    /**
     * Uses the configured auth URL when it is non-empty, e.g. a setting of X with controller
     * dropbox gives X/dropbox; a null or empty setting falls back to a built-in host.
     */
    private static String BaseUrl(String controller)
    {
        String authUrl = WebApiSettings.GetAuthUrl();

        if (TextUtils.isEmpty(authUrl))
        {
            return "https://auth.appservice.example/" + controller;
        }

        return authUrl + "/" + controller;
    }
    
    protected WebApiAuthDropbox() throws NoInternetConnectionException, WiFiOnlyModeException
    {
        super(BaseUrl("dropbox"));
    }

    /**
     * Posts the Dropbox id and the stored user token as one JSON body and skips the client's own
     * token handling. The Boolean response is ignored, so the result is true whenever the post
     * completes without an exception, and false after any error is logged.
     */
    public static boolean revoke(String dropboxId)
    {
        boolean ret = true;
        WebApiAuthDropbox api = null;
        try
        {
            RevokeRequest rr = new RevokeRequest();
            rr.DropboxId = dropboxId;
            rr.Token = Preferences.Current().Secured().UserToken();

            api = new WebApiAuthDropbox();
            api.IgnoreTokenFlag = true;
            List<PostParameter> params = new ArrayList<PostParameter>();
            params.add(new PostParameter("", JsonSerializer.Serialize(rr)));
            api.Post(Boolean.class, "api/revoke", params);
        }
        catch (Throwable t)
        {
            Logger.Error.Write(t);
            ret = false;
        }
        finally
        {
            if (api != null)
                api.dispose();
        }

        return ret;
    }
}
