/*
 * Holds the process-wide login state: the current auth token wrapped in a SecurityToken, the
 * cached device description, and static flags set at login. SetDeviceInfo must run before anything
 * builds a LoginInfo, because GetDeviceInfo throws until then. SecuredLogin logs in under a lock,
 * installs the new current token, saves credentials and token to Preferences, and may fetch the
 * server version once. Current performs the same login lazily with the stored credentials when no
 * token exists yet. Every construction of a SecurityToken, including through setCurrent, registers
 * the token's friend id as a FRIEND_ID header with WCFClient.
 */
package com.calrazo.homedj.Security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.HttpHeader;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.DeactivatedException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.VersionResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiSecurity;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.wcf.IService;
import com.calrazo.homedj.wcf.Service;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SecurityToken {
    public static String SecPin;
    /**
     * Filled at most once per process by SecuredLogin; once it is non-null the version check is
     * skipped.
     */
    public static String ServerVersion;
    /**
     * Set from allowDownload() on each SecuredLogin for a user other than "invite".
     */
    public static boolean AllowDownload;
    private AuthToken _authToken;
    /**
     * The current token shared by all callers. It is replaced by SecuredLogin, setCurrent and the
     * first Current() call.
     */
    private static SecurityToken _token;
    /**
     * Built once by SetDeviceInfo and not rebuilt, so later calls with other metrics have no
     * effect.
     */
    private static DeviceInformation _device;
    /**
     * Serializes SecuredLogin only; Current and setCurrent do not take this lock.
     */
    private static Object _loginLock = new Object();

    SecurityToken(AuthToken token) {
        _authToken = token;
        // Runs on each construction, so the FRIEND_ID header always carries the current token's
        // friend id, and none when it has none.
        WCFClient.ADD_HEADER(new HttpHeader("FRIEND_ID", FriendId()));
    }

    /**
     * Returns the password encrypted with the strong cipher as Base64, or null if UTF-8 encoding
     * fails. Register sends this value instead of the plain password.
     */
    public static String EncPassword(String password) {
        String result;
        try {
            result = Enc.strong().encryptAsBase64(password.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static void SetDeviceInfo(Context context, DisplayMetrics metrics) {
        // Only the first call does anything, because nothing in this class resets _device.
        if (_device == null) {
            String vendor = null;
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                PackageManager pm = context.getPackageManager();
                // The installer package name ends up in MyApp.Vendor: "" when there is no
                // installer, and null when the package lookup throws.
                vendor = pm.getInstallerPackageName(context.getPackageName());
                vendor = vendor != null ? vendor : "";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            MyApp.Vendor = vendor;

            // The ANDROID_ID setting serves as the raw device id.
            String id1 = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String deviceId = id1;
            DeviceInformation info = new DeviceInformation();
            info.DeviceID = deviceId;

            info.DeviceID = deviceId;
            // Phone, SIM and subscriber fields get fixed "N/A" or 0 values instead of real
            // telephony data.
            info.PhoneNumber = "N/A";
            info.PhoneType = 0;
            info.NetworkOperatorName = "N/A";
            info.NetworkType = 0;
            info.SimSerialNumber = "N/A";
            info.SimOperatorName = "N/A";
            info.SubscriberId = "N/A";
            info.DeviceSoftwareVersion = Build.VERSION.RELEASE;
            info.NetworkOperator = vendor;
            // NetworkCountryIso gets the default locale's country and SimCountryIso its language,
            // both lowercased, for example "us" and "en".
            info.NetworkCountryIso = Locale.getDefault().getCountry().toLowerCase();
            info.SimCountryIso = Locale.getDefault().getLanguage().toLowerCase();
            info.Device = Build.DEVICE;
            info.Model = Build.MODEL;
            info.ScreenWidth = metrics.widthPixels;
            info.ScreenHeight = metrics.heightPixels;
            info.ScreenDensity = metrics.density;
            info.SoftwareVersion = packageInfo.versionName;
            // The three fields above are "N/A", so the null fallbacks are not taken and the key is
            // device id + package name + "N/AN/AN/A". For example, id "abc" with package "p" gives
            // "abcpN/AN/AN/A".
            String key = info.DeviceID + context.getPackageName() + (info.PhoneNumber == null ? "Tablet" : info.PhoneNumber) + (info.SimSerialNumber == null ? "Hidden" : info.SimSerialNumber) + (info.SubscriberId == null ? "Hidden" : info.SubscriberId);

            if (Logger.V.IsEnabled) Logger.V.Write("Device Info", key);
            // The DeviceID that gets sent is this key encrypted with the dev cipher and
            // Base64-encoded. getBytes() here uses the platform's default charset.
            info.DeviceID = Enc.dev().encryptAsBase64(key.getBytes());
            // Once the key is built, three fields are reused to carry build flags: "Amazon" or "",
            // "Pro" or "", and the license type's string form.
            info.PhoneNumber = (MyApp.IsAmazon() ? "Amazon" : "");
            info.SimSerialNumber = (MyApp.IsPro() ? "Pro" : "");
            info.SubscriberId = MyApp.getLicenseType().toString();
            if (Logger.D.IsEnabled) Logger.D.Write("SetDeviceInfo", String.format("DeviceID: %s, Phone: %s", info.DeviceID, info.PhoneNumber));

            _device = info;
        }
    }
    public static DeviceInformation GetDeviceInfo() {
        // LoginService.CheckUserName and Register reach this method, so they fail with this
        // exception until SetDeviceInfo has run.
        if (_device == null) {
            throw new NullPointerException("Device information not set.");
        }
        return _device;
    }
    public boolean IsValid() throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
        IService service = null;
        try {
            // A fresh Service is opened per call and disposed in finally, whether validation
            // returns or throws.
            service = new Service();
            return service.ValidateToken();
        } finally {
            if (service != null) {
                service.dispose();
                service = null;
            }
        }
    }

    public VersionResponse CheckVersion() throws Exception, WCFException, LoginException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException {
        IService service = null;
        try {
            // Same open, call and dispose pattern as IsValid, returning the service's version
            // response.
            service = new Service();
            return service.CheckVersion();
        } finally {
            if (service != null) {
                service.dispose();
                service = null;
            }
        }
    }

    public static int CheckUserName(String userName) throws Exception, WCFException, LoginException, InvalidOperationInOfflineModeException {
        LoginService service = null;
        try {
            // Each check uses its own LoginService, disposed even when the request throws.
            service = new LoginService();
            return service.CheckUserName(userName);
        } finally {
            if (service != null) {
                service.dispose();
                service = null;
            }
        }
    }
    public static AuthToken SecuredLogin(String who, String userName, String password) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {
        // Logins run one at a time, and the lock covers the network login and every state update
        // below.
        synchronized (_loginLock) {
            LoginService auth = null;
            try {
                final AuthToken token = WebApiSecurity.Login(who + "->SLogin", userName, password);
                // The "invite" user, in any letter case, gets its token back without it becoming
                // current, being saved, or changing AllowDownload.
                if (userName.equalsIgnoreCase("invite")) return token;
                // Installing the token here also updates the FRIEND_ID header before the
                // preferences are written.
                _token = new SecurityToken(token);

                Preferences.Current().Secured().UserName(userName);
                // The password passed in is handed to preferences unchanged, unlike Register,
                // which encrypts it first.
                Preferences.Current().Secured().Password(password);
                Preferences.Current().Secured().setAuthToken(token);

                AllowDownload = _token.allowDownload();
                // The server version is fetched only when the client is online, the version is not
                // yet known, the token has no friend id, and the user is not "publicdemouser".
                if (!WCFClient.IsOffline() && ServerVersion == null && TextUtils.isEmpty(token.FriendId) && !userName.equals("publicdemouser")) {
                    ServerVersion = WebApiUtility.CheckServerVersion();
                    if (!TextUtils.isEmpty(ServerVersion)) {
                        // A "|" separates versions. "1.0|1.1" splits into two parts and is logged
                        // as a newer server version, while "1.0" alone is logged as up to date.
                        final String[] reqVersion = ServerVersion.split("\\|");
                        if (reqVersion.length > 1) {
                            Logger.Warn.Write("Security", String.format("Detected Server new Version: %s", ServerVersion));
                        }  else if (reqVersion.length == 1) {
                            Logger.Warn.Write("Security", "Server is up to date: " + reqVersion[0]);
                        }
                    } else {
                        Logger.Error.Write("Security", "FAILED TO GET LATEST SERVER VERSION INFORMATION.");
                    }
                }
                return token;
            } catch (LoginException e) {
                Logger.Error.Write(e);
                // A message containing "deactivated" becomes DeactivatedException. Other login
                // failures are rethrown as SecurityException wrapping the original.
                if (e.getMessage().contains("deactivated")) {
                    throw new DeactivatedException(e.getMessage());
                } else {
                    throw new SecurityException(e.getMessage(), e);
                }
            } finally {
                if (auth != null) {
                    auth.dispose();
                    auth = null;
                }
            }
        }
    }

    public static String Register(String userName, String password, String email) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
        LoginService service = null;
        try {
            service = new LoginService();
            // The password is encrypted with EncPassword before LoginService places it, encrypted
            // again, into the request.
            return service.Register(userName, EncPassword(password), email);
        } catch (LoginException e) {
            Logger.Error.Write(e);
            return !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
        } catch (Exception e) {
            return !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
        } finally {
            if (service != null) {
                service.dispose();
                service = null;
            }
        }
    }
    public static SecurityToken Current() throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {
        // Logs in lazily with the stored credentials the first time. This path does not take
        // _loginLock, so it can overlap with SecuredLogin.
        if (_token == null) {
            LoginService auth = null;
            try {
                final AuthToken token = WebApiSecurity.Login("TokenCurrent", Preferences.Current().Secured().UserName(), Preferences.Current().Secured().Password());
                _token = new SecurityToken(token);
                Preferences.Current().Secured().setAuthToken(token);
            } finally {
                if (auth != null) {
                    auth.dispose();
                    auth = null;
                }
            }
        }
        return _token;
    }
    public static void setCurrent(AuthToken token) {
        // Replaces the current token without touching preferences, and constructing it refreshes
        // FRIEND_ID.
        _token = new SecurityToken(token);
    }
    public String UserToken() {
        // Falls back to "" when no AuthToken is held, and FriendId does the same.
        return _authToken != null ? _authToken.UserToken : "";
    }
    public AuthToken AuthToken() {
        return _authToken;
    }
    public String FriendId() {
        return _authToken != null ? _authToken.FriendId : "";
    }
    private boolean allowDownload() {
        // Downloads are allowed when the friend id is null or empty. For a friend login, the
        // token's AllowDownload flag decides.
        return TextUtils.isEmpty(FriendId()) ? true : _authToken != null ? _authToken.AllowDownload : false;
    }
}
