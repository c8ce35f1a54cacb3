/*
 * Asks the "mobile"/"playlist" service whether the list named "Shuffle All Songs" has changed for
 * this device. Any outcome other than a successful answer becomes false. The offline check runs
 * before a client is built, and the client is disposed in finally whether the call returns or
 * throws.
 */
package com.calrazo.homedj.api;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;

public class WebApiPlaylist extends WebApiBase
{
	protected WebApiPlaylist() throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super("mobile", "playlist");
	}


    public static boolean IsShuffleAllListChanged()
    {
        WebApiPlaylist srv = null;
        try {
            // When offline, false is returned before any client exists, so the finally block has
            // nothing to dispose.
            if (WCFClient.IsOffline()) return false;
            srv = new WebApiPlaylist();
            // The result is unboxed to boolean, so a null from Get throws NullPointerException;
            // the catch-all logs it and the method returns false.
            return srv.<Boolean>Get(Boolean.class, "IsShuffleAllListChanged", null,
                    new WCFClient.UrlParameter("name", "Shuffle All Songs"),
                    new WCFClient.UrlParameter("did", MyApp.GetDeviceId()));

        } catch (NoInternetConnectionException e) {
            e.printStackTrace();
        } catch (LoginException e) {
            e.printStackTrace();
        } catch (WiFiOnlyModeException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (WCFException e) {
            Logger.Error.Write(e);
        } catch (Exception e) {
            Logger.Error.Write(e);
        } finally {
            if (srv != null) srv.dispose();
        }
        // Reached only after a caught exception, so callers cannot tell a failure from
        // "unchanged".
        return false;
    }
}
