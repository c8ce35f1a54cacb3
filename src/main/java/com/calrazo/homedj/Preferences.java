/*
 * Reads and writes the app's settings, mostly from the default SharedPreferences and partly
 * through a SecuredPreferences wrapper built over that same store. A single instance is created by
 * load() and then reached through Current(). Most members read one key with a default value; some
 * settings are stored as strings and parsed to numbers. A few readers combine several settings
 * with the device's API level, screen size or online state. The setters write with commit(), and
 * several also update static flags on WCFClient, so the setting takes effect at once. SaveToServer
 * uploads every stored key to the server on a background task.
 */
package com.calrazo.homedj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calrazo.Base64;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.analytics.GA;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.settings.SecuredPreferences;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.lic.google.AESObfuscator;
import com.calrazo.lic.google.PreferenceObfuscator;
import com.calrazo.ui.ScreenUtility;

import java.util.Map;

import org.json.JSONObject;

public class Preferences {
    /**
     * Singleton instance; it stays null until load() runs, so Current() returns null before then.
     */
    public static Preferences _this;
    private SharedPreferences _self;
    private SecuredPreferences _secured;
    private String _versionName;

    /**
     * Sentinel stored under "WidgetBackground" that means a blurred background instead of a color
     * opacity.
     */
    private static final int WIDGET_BLUR_BACKGROUND = -1;
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };


    private Preferences(Context context, String deviceId) {
        _self = PreferenceManager.getDefaultSharedPreferences(context);

        _secured = new SecuredPreferences(context, new PreferenceObfuscator(_self, new AESObfuscator(SALT, context.getPackageName(), deviceId)));
    }




    /**
     * Only the first call builds the instance; later calls return at once and ignore their
     * deviceId. The application context is used so the long-lived singleton does not hold an
     * activity.
     */
    static void load(Context context, String deviceId) {
        if (_this == null) {
            _this = new Preferences(context.getApplicationContext(), deviceId);

            // Pushes the stored Wi-Fi-only and usage flags into the static WCFClient and GA
            // switches so that they apply from startup.
            WCFClient.WiFiOnly = _this.IsWiFiStreamingOnly();
            GA.Disabled = !_this.SendUsage();

            // When the package lookup fails, the version name becomes an empty string rather than
            // null, so ShowWhatIsNew can call equals on it safely.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                _this._versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

                _this._versionName = "";
            }
        }
    }


    /**
     * Returns null until load() has been called.
     */
    public static Preferences Current() {
        return _this;
    }

    /**
     * Does nothing while offline. Otherwise it starts a LongTask that serializes every stored key
     * and sends it to AuthService.SavePrefs. The method returns before the upload finishes.
     */
    public void SaveToServer() {
        if (WCFClient.IsOffline()) return;
        LongTask<String, String, String> task = new LongTask<String, String, String>("SaveToServer") {

            @Override
            protected String DoWork(String... params) {
                try {
                    // The snapshot comes from getAll(), so it holds every key in the default store
                    // at the moment the task runs.
                    Map<String, ?> all = Preferences.this.getAll();

                    JSONObject json = new JSONObject(all);

                    // The JSON text is encoded as UTF-8 bytes and then Base64 text before it is
                    // sent along with the device id, software version and model.
                    byte[] bData = json.toString().getBytes("UTF-8");

                    String data = Base64.encodeBytes(bData);

                    AuthService.SavePrefs(MyApp.GetDeviceId(), SecurityToken.GetDeviceInfo().DeviceSoftwareVersion, SecurityToken.GetDeviceInfo().Model, data);
                } catch (Throwable e) {
                    Logger.Error.Write(this, "", "Error saving. " + e.getMessage());
                }

                return "";
            }
        };

        task.Start();
    }

    public Map<String, ?> getAll() {
        return _self.getAll();
    }

    /**
     * True only when GetStreamingMode reports 1, meaning the "WiFiOnly" flag is set.
     */
    public boolean IsWiFiStreamingOnly() {
        return GetStreamingMode() == 1; //1=wifi only
    }

    /**
     * Maps the stored boolean to a mode number: true gives 1 and false or unset gives 2.
     */
    public int GetStreamingMode() {
        // 1=wifi only, 2=allways streaming
        boolean wifiOnly = _self.getBoolean("WiFiOnly", false);

        return wifiOnly ? 1 : 2;
    }

    public boolean IsDownloadWiFiOnly() {
        return _self.getBoolean("DownloadWiFiOnly", true);
    }

    /**
     * Accepts only 1 or 2; any other value leaves both the stored flag and WCFClient unchanged.
     */
    public void SetStreamingMode(int mode) {
        switch (mode) {
            case 1:
                if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Update Prefs for: WiFiOnly");
                _self.edit().putBoolean("WiFiOnly", true).commit();;

                // Keeps the live network flag in step with the stored one, as load() does at
                // startup.
                WCFClient.WiFiOnly = true;
                break;
            case 2:
                if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Update Prefs for: WiFiOnly");
                _self.edit().putBoolean("WiFiOnly", false).commit();;

                WCFClient.WiFiOnly = false;
                break;
        }
    }

    public boolean IsInternalStreaming() {
        return _self.getBoolean("InternalStream", false);
    }


    public boolean StayOffline() {
        return _self.getBoolean("StayOffline", false);
    }

    public Boolean SeekableOutput() {
        return true;
    }

    public boolean UseExoPlayer() {
        return _self.getBoolean("ExoPlayer", false);
    }
    public void UseExoPlayer(boolean value) {
        _self.edit().putBoolean("ExoPlayer", value).commit();
    }

    public boolean IsSoundFXDisabled() {
        return _self.getBoolean("NoSoundFX", false);
    }

    public boolean UseGlobalSessionID() {
        return _self.getBoolean("GlobalSessionID", false);
    }


    public boolean IsNotificationArtworkEnabled() {
        return _self.getBoolean("ShowArtworkInNotification", true);
    }

    public boolean HideNotificationOnPause() {
        return _self.getBoolean("HideNotificationOnPause", false);
    }


    public boolean IsNotificationArtworkBlurEnabled() {
        return _self.getBoolean("ShowArtworkInNotificationBlur", true);
    }

    /**
     * Below API level 14 this always returns false, whatever is stored; the two notification
     * readers below do the same below API level 11.
     */
    public boolean IsLockScreenArtworkEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? false : _self.getBoolean("ShowArtworkInLockScreen", true);
    }

    public boolean IsNotificationControlsEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? false : _self.getBoolean("UI_NotificationControls", true);
    }

    public boolean IsExpandedNotificationEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? false : _self.getBoolean("UI_NotificationBig", true);
    }

    /**
     * Setter despite its name; it returns the result of commit(), which is true when the write
     * succeeded.
     */
    public boolean IsNotificationControlsEnabled(boolean value) {
        return _self.edit().putBoolean("UI_NotificationControls", value).commit();
    }

    public void SetInternalStreaming(boolean value) {
        if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Update Prefs for: InternalStream");
        _self.edit().putBoolean("InternalStream", value).commit();
    }

    /**
     * Picks the Wi-Fi or mobile quality first, then may upgrade Original according to the FLAC
     * support level, then caps HiRes192 when ExoPlayer is enabled. Example: Wi-Fi quality Original
     * with FLAC_Support "4" becomes HiRes192; if ExoPlayer is also on, the result is HiRes96.
     */
    public QualityEnum GetQuality(boolean isWiFi, boolean forDownload) {
        QualityEnum qe;

        if (isWiFi) {
            qe = GetWiFiQuality(forDownload);
        } else {
            qe = GetMobileQuality(forDownload);
        }

        // Levels 3, 2 and 1 return at once. Level 4 only assigns, so it still reaches the
        // ExoPlayer cap below. Any other positive level keeps Original.
        if (qe == QualityEnum.Original && IsLossLessStreaming()) {
            switch (getFlacSupport()) {
                case 4:         //Q192K
                    qe = QualityEnum.HiRes192;
                    break;
                case 3:         //Q96K
                    return QualityEnum.HiRes96;
                case 2:         //Q48K
                    return QualityEnum.HiRes48;
                case 1:         //CD
                    return QualityEnum.Original;
            }
        }

        // HiRes192 is never returned while ExoPlayer is on; it is reduced to HiRes96.
        if (qe == QualityEnum.HiRes192 && UseExoPlayer()) {
            return QualityEnum.HiRes96;
        }

        return qe;
    }


    /**
     * The format is ogg unless ExoPlayer is enabled, in which case it is mp3. The two public
     * checks below compare against these exact strings.
     */
    private String GetStreamingFormat() {
        boolean isOgg = true;

        if (isOgg && UseExoPlayer()) {
            isOgg = false;
        }

        return isOgg ? "ogg" : "mp3";
    }

    public boolean IsOggStreaming() {
        return GetStreamingFormat().equals("ogg");
    }

    public boolean IsMp3Streaming() {
        return GetStreamingFormat().equals("mp3");
    }

    /**
     * For downloads, "DownloadQuality" is read first; its default of -1 means no separate download
     * setting, so the code falls back to the streaming "Quality" key, which defaults to 2.
     */
    private QualityEnum GetMobileQuality(boolean isDownload) {
        QualityEnum qe;

        try {
            int q = -1;

            if (isDownload) {
                q = Integer.parseInt(_self.getString("DownloadQuality", "-1"), 10);
            }

            // A stored download value of "-1" also falls through to the streaming setting.
            if (q == -1) {
                q = Integer.parseInt(_self.getString("Quality", "2"), 10);
            }

            qe = QualityEnum.valueOf(q);
        } catch (Exception ex) {
            Logger.Error.Write(ex);

            qe = QualityEnum.Optimal;
        }

        return qe;
    }

    public CastMode GetCastMode() {
        return CastMode.Local;
    }

    /**
     * Same two-step lookup as GetMobileQuality, but with the Wi-Fi keys "DownloadWiFiQuality" and
     * "WiFiQuality".
     */
    private QualityEnum GetWiFiQuality(boolean isDownload) {
        QualityEnum qe;

        try {

            int q = -1;

            if (isDownload) {
                q = Integer.parseInt(_self.getString("DownloadWiFiQuality", "-1"), 10);
            }

            if (q == -1) {
                q = Integer.parseInt(_self.getString("WiFiQuality", "2"), 10);
            }

            qe = QualityEnum.valueOf(q);
        } catch (Exception ex) {
            Logger.Error.Write(ex);

            qe = QualityEnum.Optimal;
        }

        return qe;
    }



    public String BitrateAlgorithm() {
        return "vbr";
    }

    /**
     * Parses "FLAC_Support", default 0. There is no catch here, so a non-numeric value throws into
     * IsLossLessStreaming, IsHiResFlac and GetQuality.
     */
    private int getFlacSupport() {
        return Integer.parseInt(_self.getString("FLAC_Support", "0"), 10);
    }

    public boolean IsLossLessStreaming() {
        return getFlacSupport() > 0;
    }

    /**
     * True only for level 2, which GetQuality maps to HiRes48.
     */
    public boolean IsHiResFlac() {
        return getFlacSupport() == 2;
    }


    public boolean PlayerScreen_KeepOn() {
        return _self.getBoolean("UI_PlayerScreen_KeepON", true);
    }

    public boolean PlayerScreen_BigButton() {
        return _self.getBoolean("UI_PlayerScreen_BigButton", false);
    }
    public void PlayerScreen_BigButton(boolean value) {
        _self.edit().putBoolean("UI_PlayerScreen_BigButton", value).commit();
    }
    public boolean PlayerScreen_NoFrost() {
        return _self.getBoolean("UI_PlayerScreen_NoFrost", true);
    }
    public void PlayerScreen_NoFrost(boolean value) {
        _self.edit().putBoolean("UI_PlayerScreen_NoFrost", value).commit();
    }

    /**
     * The portrait and landscape values are kept under separate keys. The same pattern is used for
     * the title bar and progress bar settings below.
     */
    public boolean PlayerScreen_ShowLED(boolean isPortrait) {
        return _self.getBoolean(isPortrait ? "UI_PlayerScreen_ShowLED_Port" : "UI_PlayerScreen_ShowLED_Land", false);
    }

    public void PlayerScreen_ShowLED(boolean isPortrait, boolean value) {
        _self.edit().putBoolean(isPortrait ? "UI_PlayerScreen_ShowLED_Port" : "UI_PlayerScreen_ShowLED_Land", value).commit();
    }


    public boolean PlayerScreen_HideTitlebar(boolean isPortrait) {
        return _self.getBoolean(isPortrait ? "UI_PlayerScreen_HideTitlebar_Port" : "UI_PlayerScreen_HideTitlebar_Land", false);
    }

    public boolean PlayerScreen_AutoHideProgressbar(boolean isPortrait) {
        return _self.getBoolean(isPortrait ? "UI_PlayerScreen_AutohideProgress_Port" : "UI_PlayerScreen_AutohideProgress_Land", false);
    }

    public void PlayerScreen_HideTitlebar(boolean isPortrait, boolean value) {
        _self.edit().putBoolean(isPortrait ? "UI_PlayerScreen_HideTitlebar_Port" : "UI_PlayerScreen_HideTitlebar_Land", value).commit();
    }

    public void PlayerScreen_AutoHideProgressbar(boolean isPortrait, boolean value) {
        _self.edit().putBoolean(isPortrait ? "UI_PlayerScreen_AutohideProgress_Port" : "UI_PlayerScreen_AutohideProgress_Land", value).commit();
    }


    public boolean HomeScreen_ShowRecentItems() {
        return _self.getBoolean("UI_HomeScreen_ShowRecent", true);
    }

    public boolean HomeScreen_ShowRandomItems() {
        return _self.getBoolean("UI_HomeScreen_ShowRandomMixTile", true);
    }


    /**
     * The stored flag counts only while online; offline this always returns false.
     */
    public boolean StreamOnly() {
        return _self.getBoolean("StreamOnly", false) && !WCFClient.IsOffline();
    }

    /**
     * Demo mode always gives 2. Without download permission the size is 3. Otherwise the size
     * depends on whether Wi-Fi is available: "BufferSizeWiFi" defaults to 10, and "BufferSize" on
     * other networks defaults to 3.
     */
    public int GetCacheBufferSize() {
        if (!Settings.IsDemo) {
            String value;

            if (SecurityToken.AllowDownload) {
                if (WCFClient.isWiFiAvailable(MyApp.GetApplicationContext())) {
                    value = _self.getString("BufferSizeWiFi", "10");

                    // An empty stored string is replaced with the default, because
                    // Integer.parseInt would throw on it.
                    if (TextUtils.isEmpty(value)) {
                        value = "10";
                    }
                } else {
                    value = _self.getString("BufferSize", "3");

                    if (TextUtils.isEmpty(value)) {
                        value = "3";
                    }
                }
            } else {
                value = "3";
            }

            // A non-empty non-numeric value still throws NumberFormatException here.
            return Integer.parseInt(value);
        } else {
            return 2;
        }
    }

    public boolean ContinuousWiFiCache() {
        return _self.getBoolean("ContinuousWiFiCache", false);
    }

    public boolean UseBlurBackground() {
        return _self.getBoolean("UI_BlurBackgrounds", false);
    }

    public void UseBlurBackground(boolean value) {
        _self.edit().putBoolean("UI_BlurBackgrounds", value).commit();
    }



    public float MaxVolume() {
        return 1.0f;
    }

    public int MixDupArtists() {
        int multipler = Integer.parseInt(_self.getString("DupArtist", "1"), 10);

        return multipler;
    }

    /**
     * When cloud is supported, the stored "Style" is ignored. The result is 400 when the server
     * token is empty and 300 when it is present. Otherwise "Style" is parsed, defaulting to 300.
     */
    public int MixStyle() {
        return Current().Secured().isCloudSupported() ?
                (TextUtils.isEmpty(Current().Secured().ServerToken()) ?  400 : 300) :
                Integer.parseInt(_self.getString("Style", "300"), 10);
    }

    /**
     * MixStyle is evaluated up to twice, and each call may consult the secured preferences.
     */
    public boolean IsRadioMixStyle() {
        return MixStyle() == 400 || MixStyle() == 300;
    }

    /**
     * A value that fails to parse leaves variety at 0 rather than the default of 4.
     */
    public int MixVariety() {
        int variety = 0;

        try {
            variety = Integer.parseInt(_self.getString("Variety", "4"), 10);
        } catch (Throwable t) {
        }

        return variety;
    }

    public int MixSize() {
        return Integer.parseInt(_self.getString("MixSize", "12"), 10);
    }


    public boolean IsAutoBlock() {
        return _self.getBoolean("AutoBlock", false);
    }


    public int CrossfadeMode() {
        return _self.getInt("CrossfadeMode", 0);
    }


    public void CrossfadeMode(int value) {
        if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Update Prefs for: CrossfadeMode");
        _self.edit().putInt("CrossfadeMode", value).commit();
    }

    /**
     * SharedPreferences.getBoolean throws ClassCastException if the key holds a non-boolean value;
     * the catch returns the same default that is used when the key is missing. The readers below
     * follow the same pattern.
     */
    public boolean Widget_ShowThumbsUp() {
        try {
            return _self.getBoolean("UI_Widget_ThumbUp", false);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean Widget_ShowThumbsDown() {
        try {
            return _self.getBoolean("UI_Widget_ThumbDown", false);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean Widget_ShowPrev() {
        try {
            return _self.getBoolean("UI_Widget_Prev", true);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean IsAudioPreviewEnabled() {
        try {
            return _self.getBoolean("AutoPreview", true);
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Returns bytes: the stored figure is multiplied by 1,000,000, so the default "512" gives
     * 512000000.
     */
    public long DownloadLimit() {
        try {
            long val = Long.parseLong(_self.getString("DownloadSpaceLimit", "512")) * 1000000;

            // A stored value of zero or below, for example "0", falls back to 512000000.
            if (val <= 0) {
                val = 512000000;
            }

            return val;
        } catch (Throwable th) {
            //exception is not important. So eat it.

            return 512000000;
        }
    }

    public int getTheme() {
        String s = _self.getString("Theme", "0");

        return Integer.parseInt(s);
    }

    public int MaxPlaylistSize() {
        try {
            return Integer.parseInt(_self.getString("PL_MAX_SIZE", "1000"), 10);
        } catch (Exception e) {
            Logger.Error.Write(e);

            return 1000;
        }
    }


    /**
     * Demo mode and offline state both force false before the stored flag is read.
     * PlaylistSyncEnabled below follows the same rule.
     */
    public boolean PlaylistSyncWiFiOnly() {
        try {
            if (Settings.IsDemo || WCFClient.IsOffline()) return false;

            return _self.getBoolean("PL_SYNC_WIFI", true);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean PlaylistSyncEnabled() {
        try {
            if (Settings.IsDemo || WCFClient.IsOffline()) return false;

            return _self.getBoolean("PL_SYNC", true);
        } catch (Exception ex) {
            return false;
        }
    }



    public boolean Auto_ShuffleAll() {
        try {
            return _self.getBoolean("AUTO_SHUFFLE_ALL", true);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean SendUsage() {
        return _self.getBoolean("SendUsage", true);
    }


    public boolean IsTrackChangeCrossfade() {
        return _self.getBoolean("TrackChangeCrossfade", true);
    }

    public boolean ShowDemoWallTile() {
        return _self.getBoolean("ShowDemoWallTile",true);
    }

    public void ShowDemoWallTile(boolean value) {
        _self.edit().putBoolean("ShowDemoWallTile", value).commit();
    }



    /**
     * The default column counts depend on the screen size class: small and normal give 2 in
     * portrait and 3 in landscape, large gives 2 and 4, extra large gives 3 and 5, and any other
     * size gives 1 and 1.
     */
    public int AlbumListGridSize(boolean port) {
        int defGridPort = 1;
        int defGridLand = 1;

        if (ScreenUtility.Current().isSmall()) {
            defGridPort = 2;
            defGridLand = 3;
        } else if (ScreenUtility.Current().isNormal()) {
            defGridPort = 2;
            defGridLand = 3;
        } else if (ScreenUtility.Current().isLarge()) {
            defGridPort = 2;
            defGridLand = 4;
        } else if (ScreenUtility.Current().isXLarge()) {
            defGridPort = 3;
            defGridLand = 5;
        }

        // Stored as strings, so the default is turned into text and the result is parsed back; a
        // non-numeric stored value throws.
        return port ? Integer.parseInt(_self.getString("AlbumPortGridColumns", "" + defGridPort)) : Integer.parseInt(_self.getString("AlbumLandGridColumns", "" + defGridLand));
    }

    /**
     * Same defaults and parsing as AlbumListGridSize, under the playlist keys.
     */
    public int PlaylistListGridSize(boolean port) {
        int defGridPort = 1;
        int defGridLand = 1;

        if (ScreenUtility.Current().isSmall()) {
            defGridPort = 2;
            defGridLand = 3;
        } else if (ScreenUtility.Current().isNormal()) {
            defGridPort = 2;
            defGridLand = 3;
        } else if (ScreenUtility.Current().isLarge()) {
            defGridPort = 2;
            defGridLand = 4;
        } else if (ScreenUtility.Current().isXLarge()) {
            defGridPort = 3;
            defGridLand = 5;
        }

        return port ? Integer.parseInt(_self.getString("PlaylistPortGridColumns", "" + defGridPort)) : Integer.parseInt(_self.getString("PlaylistLandGridColumns", "" + defGridLand));
    }

    /**
     * Same defaults and parsing as AlbumListGridSize, under the artist keys.
     */
    public int ArtistListGridSize(boolean port) {
        int defGridPort = 1;
        int defGridLand = 1;

        if (ScreenUtility.Current().isSmall()) {
            defGridPort = 2;
            defGridLand = 3;
        } else if (ScreenUtility.Current().isNormal()) {
            defGridPort = 2;
            defGridLand = 3;
        } else if (ScreenUtility.Current().isLarge()) {
            defGridPort = 2;
            defGridLand = 4;
        } else if (ScreenUtility.Current().isXLarge()) {
            defGridPort = 3;
            defGridLand = 5;
        }

        return port ? Integer.parseInt(_self.getString("ArtistPortGridColumns", "" + defGridPort)) : Integer.parseInt(_self.getString("ArtistLandGridColumns", "" + defGridLand));
    }


    public int TapSongDefaultActionInSongsScreen() {

        return Integer.parseInt(_self.getString("TapSongInSongsScreen", "2"));
    }


    public int TapSongDefaultActionInAlbumDetailsScreen() {
        return Integer.parseInt(_self.getString("TapSongInAlbumDetailsScreen", "0"));
    }


    public int TapSongDefaultActionFolderScreen() {
        return Integer.parseInt(_self.getString("TapSongInFolderScreen", "2"));
    }


    public int TapSongDefaultActionInPlaylistDetailsScreen() {
        return Integer.parseInt(_self.getString("TapSongInPlaylistDetailsScreen", "0"));
    }

    public boolean PlaylistEditSortLongPress() {
        return _self.getBoolean("PL_EDIT_SORT_LONG_PRESS", true);
    }

    public boolean PlaylistEditClickToDelete() {
        return _self.getBoolean("PL_EDIT_DELETE_ICON", true);
    }


    public boolean IsTermsAccepted() {
        return _self.getBoolean("Terms", false);
    }

    public void TermsAccepted() {
        _self.edit().putBoolean("Terms", true).commit();
    }

    public boolean IsReplayGainDisabled() {
        return _self.getBoolean("DisableReplayGain", false);
    }

    public boolean UseAlbumReplayGainOnly() {
        return _self.getBoolean("ReplayGainAlbumOnly", true);
    }

    public void UseAlbumReplayGainOnly(boolean value) {
        _self.edit().putBoolean("ReplayGainAlbumOnly", value).commit();
    }


    public boolean EnableInteractionLogging() {
        return _self.getBoolean("EnableInteractionLogging", false);
    }

    public boolean IgnoreNegativeReplayGain() {
        return false;
    }

    public int SleepInterval() {
        return _self.getInt("SleepInterval", -1);
    }

    public void SleepInterval(int value) {
        _self.edit().putInt("SleepInterval", value).commit();
    }


    /**
     * True whenever the stored version differs from the running one, including on first run when
     * nothing is stored. It stays true until UpdateShowWhatIsNew stores the current version.
     */
    public boolean ShowWhatIsNew() {
        String old = _self.getString("WhatIsNew", "");

        return !_versionName.equals(old);
    }


    /**
     * Records the running version, so ShowWhatIsNew returns false until the version name changes.
     */
    public void UpdateShowWhatIsNew() {
        _self.edit().putString("WhatIsNew", _versionName).commit();
    }

    public boolean UseInternalEqualizer() {
        return _self.getBoolean("InternalEq", true);
    }


    public boolean ShouldNotifyAboutSecurityQuestion() {
        return _self.getBoolean("AskSecurityQ", true);
    }

    public void ShouldNotifyAboutSecurityQuestion(boolean value) {
        _self.edit().putBoolean("AskSecurityQ", value).commit();
    }

    public boolean SameSoundFxId() {
        return _self.getBoolean("SameSoundFX", false);
    }


    public boolean AutoPlayBluetooth() {
        return _self.getBoolean("AutoPlayBluetooth", false);
    }
    public boolean AutoPlayHeadset() {
        return _self.getBoolean("AutoPlayHeadset", false);
    }
    public boolean AutoPlayAndroidAuto() {
        return false;
    }
    public boolean AutoPlayOnStart() {
        return _self.getBoolean("AutoPlayAppStart", false);
    }


    public boolean AutoPlayOnBoot() {
        return _self.getBoolean("AutoPlayBoot", false);
    }

    public boolean DoubleClickToSkip() {
        return _self.getBoolean("DoubleClickToSkip", true);
    }

    public boolean DoubleClickShort() {
        return _self.getBoolean("DoubleClickShort", false);
    }

    public boolean PauseOnScreenOff() {
        return _self.getBoolean("PauseOnScreenOff", true);
    }

    public boolean EnableLastFmScrobbling() {
        return _self.getBoolean("EnableLastFmScrobbling", false);
    }

    public boolean DisableDefaultBradcast() {
        return false;
    }

    public String LastFmUserName() {
        return _self.getString("LastFmUserName", "");
    }

    public void LastFmUserName(String value) {
        _self.edit().putString("LastFmUserName", value).commit();
    }

    /**
     * The key is stored encrypted as Base64 text. An empty value is returned as is, and any
     * decryption failure gives an empty string instead of an exception.
     */
    public String LastFmSessionKey() {
        String sessionKey = _self.getString("LastFmSessionKey", "");

        try {
            if (!TextUtils.isEmpty(sessionKey)) {
                sessionKey = Enc.light().decryptFromBase64(sessionKey);
            }
        } catch(Throwable th) {
            sessionKey = "";
        }

        return sessionKey;
    }

    /**
     * An empty or null value removes the key, so the getter returns "" again. Other values are
     * encrypted with the same Enc.light() used by the getter.
     */
    public void LastFmSessionKey(String value) {
        if (TextUtils.isEmpty(value)) {
            _self.edit().remove("LastFmSessionKey").commit();
        } else {
            String encValue = Enc.light().encryptAsBase64(value.getBytes());

            _self.edit().putString("LastFmSessionKey", encValue).commit();
        }
    }

    /**
     * Requires both the scrobbling switch and a session key that decrypts to a non-empty string.
     */
    public boolean isLastFmStrobblingEnabled() {
        return EnableLastFmScrobbling() && !TextUtils.isEmpty(LastFmSessionKey());
    }

    public static String LastFMApiKey() { return "YOUR_LASTFM_API_KEY"; }
    public static String LastFMSecret() { return "YOUR_LASTFM_SECRET"; }

    /**
     * The stored value counts only while StayOffline is set; otherwise this always returns false.
     */
    public boolean IsOfflineOnStart() {
        return StayOffline() ? _self.getBoolean("IsOfflineOnStart", false) : false;
    }

    public void IsOfflineOnStart(boolean value) {
        _self.edit().putBoolean("IsOfflineOnStart", value).commit();
    }

    public int RecentlyAddedCutoffDays() {
        return Integer.parseInt(_self.getString("RecentlyAddedCutoffDays", "7"), 10);
    }

    public int RecentlyPlayedCutoffDays() {
        return Integer.parseInt(_self.getString("RecentlyPlayedCutoffDays", "7"), 10);
    }


    /**
     * Maps the stored level to a volume factor: 0 gives 1.0, 1 gives 0.5, 2 (the default) gives
     * 0.3, and 3 gives 0.1. Any other number also gives 0.3, while non-numeric text throws.
     */
    public float DuckVolume() {
        int setting = Integer.parseInt(_self.getString("DuckVolume", "2"), 10);

        switch (setting) {
            case 0: return 1.0f;
            case 1: return 0.5f;
            case 2: return 0.3f;
            case 3: return 0.1f;
        }


        return 0.3f;
    }

    /**
     * Written as a string because the getters parse these keys with Integer.parseInt.
     */
    public void RecentlyAddedCutoffDays(int value) {
        _self.edit().putString("RecentlyAddedCutoffDays", "" + value).commit();
    }

    public void RecentlyPlayedCutoffDays(int value) {
        _self.edit().putString("RecentlyPlayedCutoffDays", "" + value).commit();
    }

    public boolean ViewAlbumArtistOnly() {
        return _self.getBoolean("ViewAlbumArtistOnly", false);
    }

    public void ViewAlbumArtistOnly(boolean value) {
        _self.edit().putBoolean("ViewAlbumArtistOnly", value).commit();
    }

    public int GetArtworkQuality(boolean isWiFi) {
        return 100;
    }


    /**
     * Any parse failure returns the blur sentinel, so bad data shows a blurred background.
     */
    public int GetWidgetBackground() {
        try {
            String value = _self.getString("WidgetBackground", "" + WIDGET_BLUR_BACKGROUND);

            return Integer.parseInt(value);
        } catch (Throwable th) {
            return WIDGET_BLUR_BACKGROUND;
        }
    }

    public boolean isWidgetBackgroundBlurred() {
        return GetWidgetBackground() == WIDGET_BLUR_BACKGROUND;
    }

    /**
     * Turns a stored opacity percentage into an ARGB black whose alpha byte scales with it, for
     * example 60 gives 0x99000000. Any value not listed, including the blur sentinel, gives
     * 0x66000000.
     */
    public int GetWidgetBackgroundColor() {
        switch (GetWidgetBackground()) {
            case 100:
                return 0xff000000;
            case 80:
                return 0xcc000000;
            case 60:
                return 0x99000000;
            case 40:
                return 0x66000000;
            case 20:
                return 0x33000000;
            case 0:
                return 0x00000000;
        }

        return 0x66000000; //#66000000
    }


    public int Permissions() {
        return _self.getInt("APP_PERMISSIONS", 0);
    }

    public void Permissions(int value) {
        _self.edit().putInt("APP_PERMISSIONS", value).commit();
    }


    public boolean PowerLock() {
        return _self.getBoolean("PowerLock", true);
    }

    public boolean IsGenreGroupEnabled() {
        return Settings.IsDemo ? false : _self.getBoolean("IsGenreGroupEnabled", true);
    }


    /**
     * A stored position is returned only when both the stored track id and the position are
     * non-zero and the id matches. Example: stored id 7 at position 30000 gives 30000 for track 7;
     * asking for track 9 returns 0 and resets the stored pair.
     */
    public int GetLastPlaybackPosition(long trackId) {
        if (trackId == 0) return 0;

        long value = _self.getLong("LastPlaybackTrackId", 0);

        if (value == 0) return 0;

        int position = _self.getInt("LastPlaybackPosition", 0);

        if (position == 0) return 0;

        // stored position belongs to another track: reset it
        if (trackId != value) {
            // Storing position 0 under the new id means the next call returns 0 at the position
            // check, before the ids are compared.
            SetLastPlaybackPosition(trackId, 0);

            return 0;
        }

        return position;
    }

    /**
     * The id and the position are written in a single commit, so they stay paired in the store.
     */
    public void SetLastPlaybackPosition(long trackId, int pos) {
        _self.edit().putInt("LastPlaybackPosition", pos).putLong("LastPlaybackTrackId", trackId).commit();
    }


    /**
     * Returns the wrapper built in the constructor; MixStyle uses it for cloud support and the
     * server token.
     */
    public SecuredPreferences Secured() {
        return _secured;
    }

    /**
     * GetCastMode always returns Local in this class.
     */
    public enum CastMode
    {
        Local,
        Server
    }







}
