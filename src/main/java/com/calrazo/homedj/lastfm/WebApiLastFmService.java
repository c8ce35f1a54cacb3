/*
 * Sends now-playing updates and scrobbles to Last.fm and obtains a mobile session key. The static
 * entry points check the offline state and the scrobbling preference and read the player's current
 * track. They then start a background thread that builds a service instance, runs the private
 * request, and disposes the instance. Every request goes through the same steps in this order:
 * build the form, sign it with GenerateMethodSignature, wrap it with CreatePostBody, and send it
 * with Post.
 */
package com.calrazo.homedj.lastfm;

import com.calrazo.Logger;
import com.calrazo.MD5;
import com.calrazo.ServiceModel.ForbiddenException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiBase;
import com.calrazo.homedj.domain.TrackPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebApiLastFmService extends WebApiBase {
    public static String ApiRootSsl = "https://ws.audioscrobbler.com/2.0/";

    public static String API_KEY = "YOUR_LASTFM_API_KEY";
    public static String API_SECRET = "YOUR_LASTFM_API_SECRET";
    private static String ResponseFormat = "json";

    /**
     * The constructor can throw when there is no connection or when Wi-Fi-only mode applies, so
     * callers construct it inside try blocks.
     */
    public WebApiLastFmService() throws NoInternetConnectionException, WiFiOnlyModeException {
        super(ApiRootSsl);
    }

    /**
     * Fire-and-forget. It returns without starting a thread when offline, when scrobbling is
     * disabled, or when there is no player, item or track.
     */
    public static void NowPlaying(final TrackPlayer player) {
        if (!WCFClient.IsOffline() && Preferences.Current().isLastFmStrobblingEnabled()) {
            Track t = null;
            if (player != null && player.get_Item() != null) {
                t = player.get_Item().Track;
            }
            if (t != null) {
                new ThreadWithParameter<Track>("LastFm.NowPlaying", t) {
                    @Override
                    protected void OnRun(Track parameter) {
                        WebApiLastFmService controller = null;
                        try {
                            controller = new WebApiLastFmService();
                            controller.updateNowPlaying(parameter);
                        } catch (NoInternetConnectionException e) {
                            e.printStackTrace();
                        } catch (WiFiOnlyModeException e) {
                            e.printStackTrace();
                        } finally {
                            // controller stays null if the constructor threw, so disposal happens
                            // only for an instance that was actually built.
                            if (controller != null) {
                                controller.dispose();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    public static void Scrobble(final TrackPlayer player) {
        // The flag is set before any check, so the player counts as scrobbled even when offline,
        // when scrobbling is disabled, or when no track is present.
        if (player != null) player.isScrobbled = true;

        if (!WCFClient.IsOffline() && Preferences.Current().isLastFmStrobblingEnabled()) {
            Track t = null;
            if (player != null && player.get_Item() != null) {
                t = player.get_Item().Track;
            }
            if (t != null) {
                new ThreadWithParameter<Track>("LastFm.Scrobble", t) {
                    @Override
                    protected void OnRun(Track parameter) {
                        WebApiLastFmService controller = null;
                        try {
                            controller = new WebApiLastFmService();
                            controller.scrobble(parameter);
                        } catch (NoInternetConnectionException e) {
                            e.printStackTrace();
                        } catch (WiFiOnlyModeException e) {
                            e.printStackTrace();
                        } finally {
                            if (controller != null) {
                                controller.dispose();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Returns the session key on success and "DENIED" on ForbiddenException. It returns "ERROR"
     * for any other Throwable, including a null response or session, which throws on the
     * dereference below.
     */
    public String Authenticate(String userName, String clearTextPassword) {
        String key = "";
        try {
            List<PostParameter> form = new ArrayList<PostParameter>();
            form.add(new PostParameter("username", userName));
            form.add(new PostParameter("password", clearTextPassword));
            Class<AuthResponse> cls = AuthResponse.class;
            // The signature must be computed before the body. GenerateMethodSignature adds api_key
            // and method to form and sorts it, and CreatePostBody then copies those entries.
            String api_sig = GenerateMethodSignature("auth.getMobileSession", form);
            List<PostParameter> body = CreatePostBody(api_sig, form);
            AuthResponse response = Post(cls, null, body);
            return response.session.key;
        } catch (ForbiddenException ex) {
            Logger.Error.Write(ex);
            key = "DENIED";
        } catch (Throwable ex) {
            Logger.Error.Write(ex);
            key = "ERROR";
        }
        return key;
    }

    /**
     * Appends api_key and method to the list, sorts it in place by name, and concatenates name and
     * value pairs followed by the secret before hashing. For example, username=u and password=p
     * with key K and method M produce "api_keyKmethodMpasswordpusernameu" plus the secret. When
     * form is null, a new list is used, so the caller sees none of the added entries.
     */
    private static String GenerateMethodSignature(String method, List<PostParameter> form) {
        String md5_api_sig = "";
        if (form == null) {
            form = new ArrayList<PostParameter>();
        }
        form.add(new PostParameter("api_key", API_KEY));
        form.add(new PostParameter("method", method));
        StringBuilder sb = new StringBuilder();
        Collections.sort(form, new PostParameterComparator());
        for (PostParameter kv : form) {
            sb.append(kv.Name).append(kv.Value);
        }
        sb.append(API_SECRET);
        md5_api_sig = MD5.getHashString(sb.toString());
        return md5_api_sig;
    }

    /**
     * Returns a new list with api_sig and format first, followed by the signed parameters in their
     * sorted order. format is added here, after signing, so it is not part of the hashed string.
     */
    private static List<PostParameter> CreatePostBody(String apisig, List<PostParameter> params) {
        List<PostParameter> form2 = new ArrayList<PostParameter>();
        form2.add(new PostParameter("api_sig", apisig));
        form2.add(new PostParameter("format", ResponseFormat));
        form2.addAll(params);
        return form2;
    }

    /**
     * The response is discarded. The analytics view is sent only if Post returns without throwing,
     * and any failure is logged and swallowed.
     */
    private void updateNowPlaying(Track item) {
        try {
            List<PostParameter> form = new ArrayList<PostParameter>();
            form.add(new PostParameter("artist", item.ArtistName()));
            form.add(new PostParameter("album", item.AlbumName()));
            form.add(new PostParameter("track", item.n));
            form.add(new PostParameter("duration", item.Duration() + ""));
            // The session key comes from preferences. It is the value that Authenticate returns,
            // stored elsewhere.
            form.add(new PostParameter("sk", Preferences.Current().LastFmSessionKey()));

            Class<LastFmResponse> cls = LastFmResponse.class;
            String api_sig = GenerateMethodSignature("track.updateNowPlaying", form);
            List<PostParameter> body = CreatePostBody(api_sig, form);
            Post(cls, null, body);
            GA.sendView("Last.fm NowPlaying");
        } catch (Throwable ex) {
            Logger.Error.Write(ex);
        }
    }

    /**
     * Returns the parsed response, or null when building, signing or posting throws.
     */
    private LastFmResponse scrobble(Track item) {
        LastFmResponse response = null;
        try {
            List<PostParameter> form = new ArrayList<PostParameter>();
            form.add(new PostParameter("artist", item.ArtistName()));
            form.add(new PostParameter("album", item.AlbumName()));
            form.add(new PostParameter("track", item.n));
            form.add(new PostParameter("duration", item.Duration() + ""));
            // The timestamp is in whole seconds because integer division truncates; for example,
            // 12345678 ms becomes "12345".
            form.add(new PostParameter("timestamp", (System.currentTimeMillis() / 1000) + ""));
            form.add(new PostParameter("sk", Preferences.Current().LastFmSessionKey()));

            Class<LastFmResponse> cls = LastFmResponse.class;
            String api_sig = GenerateMethodSignature("track.scrobble", form);
            List<PostParameter> body = CreatePostBody(api_sig, form);
            response = Post(cls, null, body);

            GA.sendView("Last.fm Scrobble");
        } catch (Throwable ex) {
            Logger.Error.Write(ex);
        }
        return response;
    }
}
