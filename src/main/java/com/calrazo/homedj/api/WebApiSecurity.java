/*
 * Talks to an authentication endpoint for login, device unregistration and account-recovery
 * checks. BaseUrl takes the address from WebApiSettings and falls back to a fixed URL built from
 * the controller name. Each static entry point creates an instance, calls one private request
 * method, and disposes the instance in finally. Unlike the other API wrappers, exceptions
 * propagate to the caller. Credentials are serialized with Gson and encrypted through Enc before
 * sending, and Login decrypts the returned tokens in two layers.
 */
package com.calrazo.homedj.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.calrazo.JsonSerializer;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.LoginInfo;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.settings.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WebApiSecurity extends WebApiBase {
    /**
     * A configured URL is returned unchanged and the controller argument is then ignored; only a
     * null or empty setting uses the default, with controller substituted into it.
     */
    private static String BaseUrl(String controller) {
        String authUrl = WebApiSettings.GetSecurityAuthUrl();
        if (TextUtils.isEmpty(authUrl)) {
            authUrl = String.format("https://auth.service.example/api/%s", controller);
        }
        return authUrl;
    }

    protected WebApiSecurity() throws NoInternetConnectionException, WiFiOnlyModeException {
        // BaseUrl is static because it is evaluated as an argument to super, before the instance
        // exists.
        super(BaseUrl("security"));
        // Set in the constructor, so it is already in place for every request made through this
        // instance.
        IgnoreTokenFlag = true;
    }

    private AuthToken _login(String enc) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        List<PostParameter> p = new ArrayList<PostParameter>();
        // The already-encrypted string is serialized to JSON again and sent as the only post
        // parameter, with an empty name.
        p.add(new PostParameter("", JsonSerializer.Serialize(enc)));
        return Post(AuthToken.class, "mobile-login", p);
    }

    private String _unregsiter(UnregsiterRequest request) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        List<PostParameter> p = new ArrayList<PostParameter>();
        p.add(new PostParameter("", JsonSerializer.Serialize(request)));
        return Post(String.class, "close", p);
    }

    private boolean _checkUser(String userName) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        // Unlike check/e and check/a, the user name goes into the URL unencrypted.
        return Get(Boolean.class, "check/u", null, new WCFClient.UrlParameter("str", userName));
    }

    private String _checkUserEmail(String userName, String email) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        String[] parts = {userName, email};
        // The values are packed as a two-element JSON array, encrypted with the strong cipher as
        // Base64 text, and sent as the "str" URL parameter.
        String json = JsonSerializer.Serialize(parts);
        String enc = Enc.strong().encryptAsBase64(json);
        return Get(String.class, "check/e", null, new WCFClient.UrlParameter("str", enc));
    }

    private boolean _checkAnswer(String userName, String email, String question, String answer) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        // Same scheme as _checkUserEmail with four elements; position in the array is the only
        // thing that identifies each value.
        String[] parts = {userName, email, question, answer};
        String json = JsonSerializer.Serialize(parts);
        String enc = Enc.strong().encryptAsBase64(json);
        return Get(Boolean.class, "check/a", null, new WCFClient.UrlParameter("str", enc));
    }

    /**
     * The public check wrappers only manage the client's lifetime; connection, offline and service
     * errors all pass through to the caller.
     */
    public static boolean CheckAnswer(String userName, String email, String question, String answer) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        WebApiSecurity api = null;
        try {
            api = new WebApiSecurity();
            return api._checkAnswer(userName, email, question, answer);
        } finally {
            if (api != null) api.dispose();
        }
    }

    public static boolean CheckUser(String userName) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        WebApiSecurity api = null;
        try {
            api = new WebApiSecurity();
            return api._checkUser(userName);
        } finally {
            if (api != null) api.dispose();
        }
    }

    public static String CheckUserEmail(String userName, String email) throws WCFException, InvalidOperationInOfflineModeException, Exception, LoginException {
        WebApiSecurity api = null;
        try {
            api = new WebApiSecurity();
            return api._checkUserEmail(userName, email);
        } finally {
            if (api != null) api.dispose();
        }
    }

    /**
     * Unregsiter fills only LoginInfo, with the encrypted credential JSON, and leaves Reason null.
     */
    public static class UnregsiterRequest {
        public String LoginInfo;
        public String Reason;
    }


    public static AuthToken Login(String who, String user, String pwd) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {
        WebApiSecurity srv = null;
        AuthToken ret = null;
        try {
            // Set before any request, so it keeps its value even if the login later fails.
            Settings.IsDemo = "publicdemouser".equals(user);
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.UserName = user;
            loginInfo.Password = pwd;
            loginInfo.Device = SecurityToken.GetDeviceInfo();
            loginInfo.OrderID = null;

            // Stored before the network call, so failed logins also update it; a null user throws
            // NullPointerException here.
            AppSettings.EncUserName = Enc.light().encryptAsBase64(user.toUpperCase().getBytes("UTF-8"));

            Gson gson = new Gson();
            String jsonParam = gson.toJson(loginInfo);

            String enc;
            try {
                // getBytes("UTF-8") declares UnsupportedEncodingException, which is logged and
                // rethrown as LoginException.
                enc = Enc.light().encryptAsBase64(jsonParam.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.Error.Write("Login", String.format("Logging failed for %s. Message %s", user, e.getMessage()));
                throw new LoginException(e.getMessage());
            }

            String s = "?t=" + URLEncoder.encode(enc, "UTF-8");

            srv = new WebApiSecurity();
            ret = srv._login(enc);

            // ErrorCode decides the outcome. 401, 402 and 403 throw with fixed messages, 999
            // throws with FriendId as the message, 0 decrypts the tokens, and any other code
            // returns the token as received. A null result from _login fails here with
            // NullPointerException.
            switch (ret.ErrorCode) {
                case 402:
                    throw new LoginException("Blank User Name or Password");
                case 403:
                    throw new LoginException("Invalid User Name or Password");
                case 401:
                    throw new LoginException("Invalid User Name");
                case 999:
                    throw new LoginException(ret.FriendId);
                case 0:
                    // Using exception handling as a cheap way to determine if Pass Phrase was valid
                    try {
                        // Tokens arrive wrapped twice: decrypting with the light cipher yields
                        // Base64 text for the strong cipher, and that inner result replaces the
                        // field.
                        String passOne = Enc.light().decryptFromBase64(ret.UserToken);
                        String userToken = Enc.strong().decryptFromBase64(passOne);
                        ret.UserToken = userToken;

                        // ServerToken is optional; a null or empty value is left as it is, while a
                        // non-empty one goes through the same two layers.
                        if (!TextUtils.isEmpty(ret.ServerToken)) {
                            passOne = Enc.light().decryptFromBase64(ret.ServerToken);
                            userToken = Enc.strong().decryptFromBase64(passOne);
                            ret.ServerToken = userToken;
                        }

                    } catch (Throwable t) {
                        // Because Throwable is caught, errors as well as exceptions from either
                        // decryption step are reported as this login failure.
                        throw new LoginException("Invalid User Token");
                    }
                    break;
                default:
                    break;
            }

            // The IsEnabled check skips building the format string when info logging is off.
            if (Logger.I.IsEnabled){
                Logger.I.Write("Login", String.format("Logging OK for %s", user));
            }

        } finally {
            if (srv != null) srv.dispose();
        }
        return ret;
    }

    public static String Unregsiter() throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {
        WebApiSecurity srv = null;
        UnregsiterRequest request = new UnregsiterRequest();
        try {
            LoginInfo loginInfo = new LoginInfo();
            // Credentials come from the stored secured preferences, not from arguments; OrderID is
            // not assigned here, unlike in Login.
            loginInfo.UserName = Preferences.Current().Secured().UserName();
            loginInfo.Password = Preferences.Current().Secured().Password();
            loginInfo.Device = SecurityToken.GetDeviceInfo();

            Gson gson = new Gson();
            String jsonParam = gson.toJson(loginInfo);

            try {
                // Encrypted the same way as in Login, but placed in the request object, which
                // _unregsiter then serializes as JSON.
                request.LoginInfo = Enc.light().encryptAsBase64(jsonParam.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.Error.Write(e);
                throw new LoginException(e.getMessage());
            }

            srv = new WebApiSecurity();
            // The finally block still disposes the client after this return value is computed.
            return srv._unregsiter(request);

        } finally {
            if (srv != null) srv.dispose();
        }
    }
}
