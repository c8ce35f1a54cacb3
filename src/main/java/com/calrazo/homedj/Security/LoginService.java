/*
 * Talks to the authentication web service through the WCFClient base class for user-name checks,
 * registration, settings and version queries. CheckUserName and Register build a LoginInfo holding
 * SecurityToken's cached device details. They serialize it with Gson, encrypt it with Enc.light()
 * and send it URL-encoded in the query string, so SecurityToken.SetDeviceInfo must have run first.
 * RequestToken instead logs in through WebApiSecurity with the stored credentials and updates both
 * Preferences and SecurityToken's current token. GetAllSettings and CheckServerVersion swallow
 * failures and return a marker value instead of throwing.
 */
package com.calrazo.homedj.Security;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.MainThreadException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.ServiceUris;
import com.calrazo.homedj.api.WebApiSecurity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

public class LoginService extends WCFClient {
    /**
     * Rebuilt on each call, so it follows whatever ServiceUris returns at that moment.
     */
    private static String BaseUrl() { return ServiceUris.GetCalrazoWcfUrl(true) + "AuthService.svc"; }

    /**
     * Lets subclasses target another endpoint named <service>.svc under the same base URL, with a
     * 60000 timeout.
     */
    protected LoginService(String service) throws NoInternetConnectionException, WiFiOnlyModeException {
        super(MyApp.GetApplicationContext(), ServiceUris.GetCalrazoWcfUrl(true) + service + ".svc", 60000);
    }
    public LoginService() throws NoInternetConnectionException, WiFiOnlyModeException {
        super(MyApp.GetApplicationContext(), BaseUrl(), 60000);
    }
    public LoginService(int timeout) throws NoInternetConnectionException, WiFiOnlyModeException {
        super(MyApp.GetApplicationContext(), BaseUrl(), timeout);
    }
    public String GetAllSettings() throws ServerDataRequestException {
        try {
            // Requests operation "gas" from the AuthService endpoint as a string. A literal
            // "ERROR" reply raises an exception, and each failure caught below is printed before
            // the method falls through to return "ERROR", so callers compare against that string.
            String result = super.BaseGet(false, BaseUrl(), String.class, "gas", null);
            if (result != null && result.equals("ERROR")) {
                throw new ServerDataRequestException("Failed to get all settings");
            }
            return result;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (MainThreadException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WCFException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "ERROR";
    }
    public void RequestToken() throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        try {
            final String userName = Preferences.Current().Secured().UserName();
            // Logs in with the credentials saved in preferences.
            final AuthToken token = WebApiSecurity.Login("RequestToken", userName, Preferences.Current().Secured().Password());
            // Saves the token to preferences before making it the current SecurityToken, which
            // also refreshes the FRIEND_ID header.
            Preferences.Current().Secured().setAuthToken(token);
            SecurityToken.setCurrent(token);
        } catch (UnableToLocateHomeComputerConnectionException e) {
            Logger.Warn.Write(e);
        }
    }
    public int CheckUserName(String userName) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException {
        final LoginInfo info = new LoginInfo();
        info.UserName = userName;
        // Throws NullPointerException if SecurityToken.SetDeviceInfo has not run yet.
        info.Device = SecurityToken.GetDeviceInfo();
        info.OrderID = null;

        final Gson gson = new Gson();
        String json = gson.toJson(info);
        final String reqData;
        try {
            // The JSON is encrypted with the light cipher and Base64-encoded. The Base64 text is
            // then URL-encoded because it may contain +, / and =.
            json = Enc.light().encryptAsBase64(json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new LoginException(e.getMessage());
        }
        reqData = "?s=" + URLEncoder.encode(json, "UTF-8");

        // The service answers with an integer status code, which is returned unchanged.
        final int ret = (Integer) super.BaseGet(false, null, Integer.class, "CheckUserName", reqData);
        return ret;
    }

    public String Register(String userName, String password, String email) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException {
        final LoginInfo info = new LoginInfo();
        info.UserName = userName;
        info.Password = password;
        info.Device = SecurityToken.GetDeviceInfo();
        info.OrderID = null;

        final Gson gson = new Gson();
        String json = gson.toJson(info);
        final String reqData;
        try {
            json = Enc.light().encryptAsBase64(json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new LoginException(e.getMessage());
        }
        // The email travels in clear as e, and the encrypted LoginInfo, password included, travels
        // as s.
        reqData = "?e=" + URLEncoder.encode(email, "UTF-8") + "&s=" + URLEncoder.encode(json, "UTF-8");

        final String ret = super.BaseGet(false, null, String.class, "Register", reqData);
        if (Logger.V.IsEnabled) Logger.V.Write(this, "Register", String.format("Return value: [%s]", ret));
        // Any non-empty reply is error text from the server and is thrown as LoginException, so a
        // normal return is null or empty.
        if (ret != null && ret.length() > 0) throw new LoginException(ret);
        return ret;
    }

    @Override
    protected int OnGetApiLevel() {
        // The API level comes straight from ServiceUris.
        return ServiceUris.GetApiLevel();
    }

    public String CheckServerVersion(String version) {
        String curVersion = null;
        try {
            // Bare is cleared both before the request and in finally, so the flag is false during
            // and after the call whatever happens.
            Bare = false;
            // Sends the version as the t query parameter. On any caught failure curVersion stays
            // null, and null is returned.
            curVersion = super.BaseGet(false, null, String.class, "CheckServerVersion", String.format("?t=%s", version));
        } catch (WCFException e) {
            e.printStackTrace();
        } catch (InvalidOperationInOfflineModeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Bare = false;
        }
        return curVersion;
    }
}
