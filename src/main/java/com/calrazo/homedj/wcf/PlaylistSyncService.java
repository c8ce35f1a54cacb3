/*
 * Static wrappers around the remote playlist sync calls. Each one builds a short-lived service
 * object, makes one request, and disposes the object in a finally block. Any failure is logged,
 * and the wrapper returns null or false instead of throwing. Playlist keys and the upload security
 * field are pipe-joined strings, encrypted with Enc.light() and sent as Base64. Upload goes
 * through PlaylistSyncServicePost as a POST; the other calls go through the inherited Get.
 * deleteServerPlaylist reads the local playlist's guid from the database first and calls the
 * server only when one is stored.
 */
package com.calrazo.homedj.wcf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlaylistServerHeaderSyncInfo;
import com.calrazo.homedj.Model.PlaylistSyncRecord;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.settings.AppSettings;

public class PlaylistSyncService extends WebServiceBase {
    /**
     * The constructor is declared to throw NoInternetConnectionException and
     * WiFiOnlyModeException, so each static wrapper creates the service inside its try block and
     * catches these.
     */
    public PlaylistSyncService() throws NoInternetConnectionException, WiFiOnlyModeException {

        super("PlaylistSyncService");
    }

    private PlaylistServerHeaderSyncInfo[] _GetServerSyncHeaders(String userName) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // userName goes into the "k" URL parameter as given, without the encryption that the
        // playlist keys below get.
        PlaylistServerHeaderSyncInfo[] result = Get(false, PlaylistServerHeaderSyncInfo[].class,"GetServerSyncHeaders",
                new WCFClient.UrlParameter("k", userName));
        return result;
    }

    private PlaylistSyncRecord _LoadPlaylist(String key, boolean headerOnly) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // The "h" parameter carries the headerOnly flag alongside the encrypted key.
        PlaylistSyncRecord result = Get(false, PlaylistSyncRecord.class,"LoadPlaylist",
                new WCFClient.UrlParameter("k", key), new WCFClient.UrlParameter("h", headerOnly));
        return result;
    }

    private boolean _DeletePlaylist(String key) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // The Boolean result is unboxed here, so a null from Get throws NullPointerException;
        // DeletePlaylist catches it as Exception and returns false.
        boolean result = Get(false, Boolean.class,"DeletePlaylist",
                new WCFClient.UrlParameter("k", key));
        return result;
    }

    public static PlaylistServerHeaderSyncInfo[] GetServerSyncHeaders(String userName)
    {
        PlaylistSyncService service = null;
        try {
            service = new PlaylistSyncService();

            // Returning inside try still runs the finally block, so the service is disposed after
            // a successful call as well.
            return service._GetServerSyncHeaders(userName);
        }
        catch (NoInternetConnectionException e) {Logger.Error.Write(e);}
        catch (WiFiOnlyModeException e) {Logger.Error.Write(e);}
        catch (LoginException e) {Logger.Error.Write(e);}
        catch (Exception e) {Logger.Error.Write(e);}
        catch (WCFException e) {Logger.Error.Write(e);}
        catch (InvalidOperationInOfflineModeException e) {Logger.Error.Write(e);}
        finally {
            // service stays null when the constructor throws, so dispose is only called on an
            // object that was actually created.
            if (service != null)
                service.dispose();
        }
        return null;
    }

    public static PlaylistSyncRecord LoadPlaylist(String playlistID, boolean headerOnly)
    {
        PlaylistSyncService service = null;
        try {
            // With an EncUserName of "u1" and a playlistID of "42", the key is "u1|42". A null
            // EncUserName would concatenate as the text "null".
            String key = AppSettings.EncUserName + "|" + playlistID;
            // getBytes("UTF-8") declares UnsupportedEncodingException; like every other failure
            // here, it is caught by the Exception clause and ends in a null return.
            String enc = Enc.light().encryptAsBase64(key.getBytes("UTF-8"));
            service = new PlaylistSyncService();

            return service._LoadPlaylist(enc, headerOnly);
        } catch (NoInternetConnectionException e) {
            Logger.Error.Write(e);
        } catch (WiFiOnlyModeException e) {
            Logger.Error.Write(e);
        } catch (LoginException e) {
            Logger.Error.Write(e);
        } catch (Exception e) {
            Logger.Error.Write(e);
        } catch (WCFException e) {
            Logger.Error.Write(e);
        } catch (InvalidOperationInOfflineModeException e) {
            Logger.Error.Write(e);
        } finally {
            if (service != null)
                service.dispose();
        }
        return null;
    }

    /**
     * Returns the server's answer, or false on any caught failure, so a false result does not tell
     * the caller which of the two happened.
     */
    public static boolean DeletePlaylist(String playlistID)
    {
        PlaylistSyncService service = null;
        try {
            // The key is built and encrypted exactly as in LoadPlaylist, so both calls address a
            // playlist the same way.
            String key = AppSettings.EncUserName + "|" + playlistID;
            String enc = Enc.light().encryptAsBase64(key.getBytes("UTF-8"));
            service = new PlaylistSyncService();

            return service._DeletePlaylist(enc);
        }
        catch (NoInternetConnectionException e) {Logger.Error.Write(e);}
        catch (WiFiOnlyModeException e) {Logger.Error.Write(e);}
        catch (LoginException e) {Logger.Error.Write(e);}
        catch (Exception e) {Logger.Error.Write(e);}
        catch (WCFException e) {Logger.Error.Write(e);}
        catch (InvalidOperationInOfflineModeException e) {Logger.Error.Write(e);}
        finally {
            if (service != null)
                service.dispose();
        }
        return false;
    }

    /**
     * Writes the encrypted security string into playlist.Security before sending, so the caller's
     * object keeps that value after the call, whether or not it succeeded.
     */
    public static boolean UploadPlaylist(PlaylistSyncRecord playlist)
    {
        PlaylistSyncServicePost service = null;
        try {
            // The plain value is user token, EncUserName and device id joined by "|", for example
            // "tok|u1|dev".
            String sec = SecurityToken.Current().UserToken() + "|" + AppSettings.EncUserName + "|" + MyApp.GetDeviceId();
            playlist.Security = Enc.light().encryptAsBase64(sec.getBytes("UTF-8"));

            service = new PlaylistSyncServicePost();
            return service._UploadPlaylist(playlist);
        }
        catch (NoInternetConnectionException e) {Logger.Error.Write(e);}
        catch (WiFiOnlyModeException e) {Logger.Error.Write(e);}
        catch (LoginException e) {Logger.Error.Write(e);}
        catch (Exception e) {Logger.Error.Write(e);}
        catch (WCFException e) {Logger.Error.Write(e);}
        catch (InvalidOperationInOfflineModeException e) {Logger.Error.Write(e);}
        catch (UnableToLocateHomeComputerConnectionException e) {Logger.Error.Write(e);}
        finally {
            if (service != null)
                service.dispose();
        }
        return false;
    }

    /**
     * Returns true when there is nothing to delete on the server or the server delete succeeds,
     * and false otherwise.
     */
    public static boolean deleteServerPlaylist(final long localPlaylistId)
    {
        boolean success = false;
        try {
            String playlistGuid = DB.Execute("deleteServerPlaylist", new OnDbExecute<String>() {
                @Override
                public String run(SQLiteDatabase db) {
                    Cursor cur = null;
                    try {
                        // The local id is passed as a string selection argument, and only the
                        // playlist_guid column is read.
                        cur = db.query(DB.TABLE_PLAYLIST, new String[]{ "playlist_guid" },
                                "_id=?", new String[] {localPlaylistId + ""}, null, null, null);

                        // Only the first matching row is read. No matching row gives null, which
                        // the caller treats the same as an empty guid.
                        if (cur.moveToFirst())
                            return cur.getString(0);
                        return null;
                    } finally {
                        // The cursor is closed in finally, so it is released on both return paths
                        // and when the query throws.
                        if (cur != null)
                            cur.close();
                    }
                }
            });

            // it hasn't been synced
            if (TextUtils.isEmpty(playlistGuid)) {
                // A playlist with no guid was never uploaded, so it counts as deleted; the message
                // is still written to the error log.
                Logger.Error.Write("deleteServerPlaylist", "Playlist " + localPlaylistId + " is not synced.");
                success = true;
            } else {
                success = PlaylistSyncService.DeletePlaylist(playlistGuid);
                // Throwing routes a false result into the shared catch block, which logs it and
                // leaves success as false.
                if (!success)
                    throw new Exception("Failed to delete server playlist.");
            }
        } catch (Exception fe) {
            Logger.Error.Write(fe);
            success = false;
        }
        return success;
    }
}
