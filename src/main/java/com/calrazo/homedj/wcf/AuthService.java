/*
 * Wraps calls to a remote service for connection checks, usage stats, device preferences, random
 * songs, URL checks, invites and account recovery. Nearly every call goes through Get, which
 * builds a query string that starts with the stored user token, appends URL-encoded parameters and
 * calls the inherited BaseGet. When the token is rejected, Get calls RequestToken and retries
 * once. Static wrappers create a short-lived instance, make one call and dispose it in finally,
 * and several of them log failures and return a fallback value instead of throwing. Invite and
 * user-name payloads are turned into JSON with Gson, encrypted and sent as base64.
 */
package com.calrazo.homedj.wcf;

import com.google.gson.Gson;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.ForbiddenException;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient.UrlParameter;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.CreateInviteRequest;
import com.calrazo.homedj.Model.FriendRegisterModel;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.LoginInfo;
import com.calrazo.homedj.Security.LoginService;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.ServiceUris;
import com.calrazo.homedj.api.WebApiArtist;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class AuthService extends LoginService {

    /**
     * Default instance with a 60000 ms timeout, used by all the static wrappers; the base
     * constructor can refuse with no-internet or Wi-Fi-only exceptions.
     */
    protected AuthService() throws NoInternetConnectionException, WiFiOnlyModeException{
        super(60 * 1000/*one minute*/);
    }
    public AuthService(int timeoutMs) throws NoInternetConnectionException, WiFiOnlyModeException{
        super(timeoutMs);
    }

    /**
     * Returns the integer the service reports, or -1 when any failure occurs, including a missing
     * connection, a thrown error or a result whose Value is not an Integer.
     */
    public static int GetConnectionStatus(){
        int status = -1;
        try {
            ServiceCallResult result = CheckConnection();
            int res = (Integer) result.Value;
            status = res;
        } catch (Throwable e) {
            Logger.Error.Write("GetConnectionStatus", String.format("((((((((((((((((((( Error getting connection type: %s ))))))))))))))))))))", e.getMessage()));
        }
        return status;
    }

    /**
     * Does nothing while offline, and any failure is only logged, so callers never see an error
     * from this call.
     */
    public static void UpdateLastUsed(long id, String entity){
        AuthService srv = null;
        try{
            if (!IsOffline()){
                srv = new AuthService();
                srv.updateLastUsed(id, entity);
            }
        }
        catch(Throwable ex){
            Logger.Error.Write(ex);
        }finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }
    /**
     * Works like UpdateLastUsed but also sends the device id and sets NoRetry on the instance
     * before the call.
     */
    public static void UpdatePlayCount(long id, String entity, String deviceId){
        AuthService srv = null;
        try{
            if (!IsOffline()){
                srv = new AuthService();
                srv.NoRetry = true;
                srv.updatePlayCount(id, entity, deviceId);
            }
        }
        catch(Throwable ex){
            Logger.Error.Write(ex);
        }finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }
    private String updateLastUsed(long pId, String entity) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {

        return Get(false, String.class, "UpdateLastUsed", new UrlParameter("id", pId), new UrlParameter("e", entity));
    }
    public String updatePlayCount(long pId, String entity, String deviceId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {

        return Get(false, String.class, "UpdatePlayCount", new UrlParameter("id", pId), new UrlParameter("e", entity), new UrlParameter("d", deviceId));
    }
    /**
     * Builds the query string by hand, with the user token read from preferences each time. For
     * example, parameters id=5 and e="a b" give "?t=<token>&id=5&e=a+b". Null parameters and
     * parameters with null values are left out, and values are URL-encoded as UTF-8 using
     * toString().
     */
    private String GetUrlParameters(boolean addToken, UrlParameter... args) throws UnsupportedEncodingException {
        String urlParam = "?t=" + Preferences.Current().Secured().UserToken();
        if (args != null){
            for(UrlParameter field : args){
                if (field != null) {
                    {
                        String name = field.Name;
                        Object fvalue = field.Value;
                        if (fvalue != null) {
                            urlParam += "&" + name + "=" +
                                    URLEncoder.encode(fvalue.toString(), "UTF-8");
                        }
                    }
                }
            }
        }
        return urlParam;
    }
    /**
     * Passes one null UrlParameter so the varargs overload gets a one-element array, which
     * GetUrlParameters then skips.
     */
    private <T> T Get(boolean useCach, Class<T> returnType, String methodName) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return Get(useCach, returnType, methodName, (UrlParameter)null);
    }
    /**
     * The query string is rebuilt before each retry so that the retry reads the user token from
     * preferences again after RequestToken. Only one retry is made, so a second failure reaches
     * the caller.
     */
    private <T> T Get(boolean useCach, Class<T> returnType, String methodName, UrlParameter... args) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {

        Date dte = new Date();
        long started = dte.getTime();
        try {
            T result = null;
            try {
                result = super.BaseGet(useCach, null, returnType, methodName, GetUrlParameters(true, args));
            } catch(ForbiddenException ex){
                RequestToken();
                result = super.BaseGet(useCach, null, returnType, methodName, GetUrlParameters(true, args));
            } catch (WCFException e) {
                // A service error counts as a token problem when its type is
                // InvalidTokenException, in any case, or when its message contains "Invalid
                // Token". Any other service error is rethrown unchanged.
                if (e.Type.equalsIgnoreCase("InvalidTokenException") || (e.getMessage() != null && e.getMessage().contains("Invalid Token"))){
                    RequestToken();
                    result = super.BaseGet(useCach, null, returnType, methodName, GetUrlParameters(true, args));
                }
                else{
                    throw e;
                }
            }
            return result;
        }
        catch (Throwable ex) {
            throw ex;
        }
    }
    private ServiceCallResult _CheckConnection() throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return Get(false, ServiceCallResult.class, "CheckConnection");
    }
    /**
     * Unlike GetConnectionStatus, errors here go to the caller, but the instance is still
     * disposed.
     */
    public static ServiceCallResult CheckConnection() throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        AuthService srv = null;

        try{
            srv = new AuthService();
            return srv._CheckConnection();
        } finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }
    /**
     * Sends the gateway IP and the device IP, and the service answers with a ServiceCallResult.
     */
    public ServiceCallResult GetBaseUri(String gatewayIp, String deviceIp) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return Get(false, ServiceCallResult.class, "GetBaseUri", new UrlParameter("gip", gatewayIp), new UrlParameter("ip", deviceIp));
    }
    /**
     * Sends the device id, OS, model and preferences string, and ignores any result.
     */
    private void _SavePrefs(String deviceId, String os, String model, String prefs) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        Get(false, void.class, "DevPrefs", new UrlParameter("d", deviceId), new UrlParameter("o", os), new UrlParameter("m", model), new UrlParameter("s", prefs));
    }
    public static void SavePrefs(String deviceId, String os, String model, String prefs) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        AuthService srv = null;

        try{
            srv = new AuthService();
            srv._SavePrefs(deviceId, os, model, prefs);
        } finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }
    private RandomTrackInfo[] _GetRandomSongs(int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {

        RandomTrackInfo[] res = null;

        res = Get(false, RandomTrackInfo[].class, "GetRandomSongs", new UrlParameter("c", count));
        return res;
    }

    /**
     * In radio mix style, songs come from WebApiArtist with zero ids, and the remote service is
     * not called. Otherwise the remote service is asked for count random tracks.
     */
    public static RandomTrackInfo[] GetRandomSongs(int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        RandomTrackInfo[] res = null;
        if (Preferences.Current().IsRadioMixStyle()) {
            res = WebApiArtist.GetRandomSongsByArtist(0,0,0L, count);
        }
        else {
            AuthService srv = null;

            try{
                srv = new AuthService();
                res = srv._GetRandomSongs(count);
            } finally {
                if (srv != null){
                    srv.dispose();
                }
            }

        }
        return res;
    }


    /**
     * Any failure, including a connection error, is logged with the URL and reported as false.
     */
    private boolean _ValidateUrl(String purl){
        boolean res = false;
        try{
            res = Get(false, boolean.class, "ValidateUrl", new UrlParameter("url", purl));
        }
        catch(Throwable ex){
            Logger.Error.Write(ex, String.format("Failed to connect to '%s'", purl));
        }
        return res;
    }


    /**
     * Serializes the request with Gson, encrypts the UTF-8 bytes with Enc.strong and sends the
     * base64 text as parameter s, returning the service's string reply.
     */
    private String _createInvite(CreateInviteRequest request) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        String jsonString = new Gson().toJson(request);
        byte[] decrypted = jsonString.getBytes("UTF-8");
        String enc = Enc.strong().encryptAsBase64(decrypted);
        return Get(false, String.class, "createInvite", new UrlParameter("s", enc));
    }
    /**
     * Does not go through Get, so there is no token retry. The encrypted payload takes the place
     * of the user token in the t parameter, and the call goes to an explicit AuthService.svc URL.
     * Any reply other than exactly "OK" is thrown as a SecurityException that carries the reply
     * text.
     */
    private void _registerInvite(FriendRegisterModel request) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        String jsonString = new Gson().toJson(request);
        byte[] decrypted = jsonString.getBytes("UTF-8");
        String enc = Enc.strong().encryptAsBase64(decrypted);
        String urlParam = "?t=" + (URLEncoder.encode(enc, "UTF-8"));
        String ret = super.BaseGet(false, ServiceUris.GetCalrazoWcfUrl(true) + "AuthService.svc", String.class, "registerInvite", urlParam);
        if (!"OK".equals(ret)){
            throw new SecurityException(ret);
        }
    }
    public boolean HasQuestion(String user) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        // The boxed Boolean result is unboxed, so a null reply would throw here.
        return (boolean)Get(false, Boolean.class, "HasQuestion", new UrlParameter("u", user));
    }
    public String SetQuestion(String enc) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return Get(false, String.class, "SetQuestion", new UrlParameter("e", enc));
    }
    public String GetQuestion(String enc) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return (String)Get(false, String.class, "GetQuestion", new UrlParameter("u", enc));
    }
    public String RecoverPassword(String enc) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return (String)Get(false, String.class, "RecoverPassword", new UrlParameter("e", enc));
    }
    public String ChangePassword(String enc) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return (String)Get(false, String.class, "ChangePassword", new UrlParameter("e", enc));
    }
    /**
     * Unlike the invite calls, this one encrypts the serialized login info with Enc.light before
     * sending it as parameter s.
     */
    public int CheckUserName(LoginInfo info) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        String jsonString = new Gson().toJson(info);
        byte[] decrypted = jsonString.getBytes("UTF-8");
        String enc = Enc.light().encryptAsBase64(decrypted);
        return (Integer)Get(false, Integer.class, "CheckUserName", new UrlParameter("s", enc));
    }
    public String ValidateUserAndGenToken(String enc) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        return (String)Get(false, String.class, "ValidateUserAndGenToken", new UrlParameter("u", enc));
    }

    /**
     * Only errors from the constructor reach the caller, because _ValidateUrl already turns any
     * call failure into false.
     */
    public static boolean ValidateUrl(String url) throws NoInternetConnectionException, WiFiOnlyModeException {
        AuthService srv = null;
        try{
            srv = new AuthService();
            return srv._ValidateUrl(url);
        }
        finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }
    /**
     * Encrypts the stored user name and password with SecurityToken.EncPassword and records the
     * download permission in p_d. Any failure is logged as a warning and returns the literal
     * "ERROR" in place of the service reply.
     */
    public static String createInvite(boolean allowDownload){
        AuthService srv = null;
        String res = null;
        try{
            CreateInviteRequest request = new CreateInviteRequest();
            request.u = SecurityToken.EncPassword(Preferences.Current().Secured().UserName());
            request.p = SecurityToken.EncPassword(Preferences.Current().Secured().Password());
            request.p_d = allowDownload;
            srv = new AuthService();
            res = srv._createInvite(request);
            return res;
        } catch (Throwable e1) {
            Logger.Warn.Write("createInvite", e1.getMessage());
            res = "ERROR";
            return res;
        } finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }

    /**
     * Returns an empty string on success, or "ERROR: " followed by the exception message on any
     * failure. User name and password are encrypted with SecurityToken.EncPassword, while the
     * email and invite id are sent as given inside the encrypted payload.
     */
    public static String registerInvite(String inviteId, String userName, String password, String email){
        AuthService srv = null;
        String res = null;
        try{
            FriendRegisterModel request = new FriendRegisterModel();
            request.u = SecurityToken.EncPassword(userName);
            request.p = SecurityToken.EncPassword(password);
            request.e = email;
            request.id = inviteId;
            srv = new AuthService();
            srv._registerInvite(request);
            res = "";
            return res;
        } catch (Throwable e1) {
            Logger.Warn.Write("registerInvite", e1.getMessage());
            res = "ERROR: " + e1.getMessage();
            return res;
        } finally {
            if (srv != null){
                srv.dispose();
            }
        }
    }
}
