/*
 * Fetches folder listings, prefix searches, single folder items, random tracks, letter indexes and
 * the folders holding a track from the remote "FolderService". Each public static method creates a
 * fresh instance, calls a private underscore method that passes named URL parameters to the
 * inherited Get, and disposes the instance in a finally block, so a failed call still releases it.
 * Any thrown failure is logged and rethrown as ServerDataRequestException, and a response whose
 * ErrorMessage is non-empty raises the same exception with its ErrorType. GetLetters and
 * GetTrackFolders return null when offline mode rejects the operation.
 */
package com.calrazo.homedj.wcf;

import android.content.res.Resources;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.FolderResponse;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiArtist;

import java.io.UnsupportedEncodingException;

public class FolderService extends WebServiceBase
{
    /**
     * Private, so instances exist only inside the static wrappers; a NoInternetConnectionException
     * or WiFiOnlyModeException thrown here lands in their catch-all and is wrapped like any other
     * failure.
     */
    private FolderService() throws NoInternetConnectionException, WiFiOnlyModeException
    {
        super("FolderService");
    }

    @SuppressWarnings("RedundantThrows")
    public static FolderResponse GetList(long parentId, String searchText, boolean foldersOnly, final int offset, final int limit, final OrderBy.OrderByEnum orderBy) throws ServerDataRequestException
    {
        // Starts as null so the finally block disposes only an instance whose constructor actually
        // completed.
        FolderService service=null;
        FolderResponse response;
        try
        {
            service=new FolderService();
            response=service._GetList(parentId, searchText, foldersOnly, offset, limit, orderBy);
        }
        catch(Throwable ex)
        {
            Logger.Error.Write(ex);
            throw new ServerDataRequestException(ex.getMessage());
        }
        finally
        {
            if(service!=null) service.dispose();
        }
        // Reached only when the try block finished, so response is assigned. A server-side failure
        // that comes back inside the body is turned into an exception here, after the instance is
        // already disposed.
        if(!TextUtils.isEmpty(response.ErrorMessage()))
            throw new ServerDataRequestException(response.ErrorMessage(), response.ErrorType());
        return response;
    }

    @SuppressWarnings("RedundantThrows")
    public static FolderResponse SearchStartWith(long parentId, String searchText, final int offset, final int limit, final OrderBy.OrderByEnum orderBy) throws ServerDataRequestException
    {
        FolderService service=null;
        FolderResponse response;
        try
        {
            service=new FolderService();
            // The percent sign is appended before sending, so "Ab" goes out as "Ab%". A null
            // searchText becomes "null%" by Java string concatenation.
            response=service._SearchStartWith(parentId, searchText+"%", offset, limit, orderBy);
        }
        catch(Throwable ex)
        {
            Logger.Error.Write(ex);
            throw new ServerDataRequestException(ex.getMessage());
        }
        finally
        {
            if(service!=null) service.dispose();
        }
        if(!TextUtils.isEmpty(response.ErrorMessage()))
            throw new ServerDataRequestException(response.ErrorMessage(), response.ErrorType());
        return response;
    }
    public static FolderItem Get(long itemId) throws ServerDataRequestException
    {
        FolderService service=null;
        FolderResponse response;
        try
        {
            service=new FolderService();
            response=service._Get(itemId);
        }
        catch(Throwable ex)
        {
            Logger.Error.Write(ex);
            throw new ServerDataRequestException(ex.getMessage());
        }
        finally
        {
            if(service!=null) service.dispose();
        }
        if(!TextUtils.isEmpty(response.ErrorMessage()))
            throw new ServerDataRequestException(response.ErrorMessage(), response.ErrorType());
        // An empty Value array is reported with the unchecked Resources.NotFoundException rather
        // than ServerDataRequestException, so it is not logged here; for itemId 42 the message
        // reads "Folder item 42 not found.". Otherwise only the first element is returned.
        if(response.Value().length==0)
            throw new Resources.NotFoundException(String.format("Folder item %d not found.", itemId));
        return response.Value()[0];
    }

    @SuppressWarnings("RedundantThrows")
    public static RandomTrackInfo[] GetRandomSongs(long folderId, int count) throws ServerDataRequestException, UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        FolderService service=null;
        // With the radio-mix preference set, the request goes to WebApiArtist with zeros for its
        // first two arguments, and no FolderService is created.
        if(Preferences.Current().IsRadioMixStyle())
        {
            return WebApiArtist.GetRandomSongsByArtist(0, 0, folderId, count);
        }
        else
        {
            try
            {
                service=new FolderService();
                // The result is a bare array with no ErrorMessage, so nothing is checked after the
                // call; dispose still runs in the finally block after the return value is
                // computed.
                return service._GetRandomSongs(folderId, count);
            }
            catch(Throwable ex)
            {
                Logger.Error.Write(ex);
                throw new ServerDataRequestException(ex.getMessage());
            }
            finally
            {
                if(service!=null) service.dispose();
            }
        }
    }

    public static LetterResponse GetLetters(long parentId, String startsWith) throws ServerDataRequestException
    {
        FolderService service=null;
        LetterResponse response;
        try
        {
            service=new FolderService();
            response=service._GetLetters(parentId, startsWith);
        }
        catch(InvalidOperationInOfflineModeException x)
        {
            // offline mode: no data
            return null;
        }
        catch(Throwable ex)
        {
            Logger.Error.Write(ex);
            throw new ServerDataRequestException(ex.getMessage());
        }
        finally
        {
            if(service!=null) service.dispose();
        }
        if(!TextUtils.isEmpty(response.ErrorMessage()))
            throw new ServerDataRequestException(response.ErrorMessage(), response.ErrorType());
        return response;
    }

    public static Long[] GetTrackFolders(long trackId) throws ServerDataRequestException
    {
        FolderService service=null;
        try
        {
            // The inner try sits inside an outer try so that one finally covers both the normal
            // return and the null return in offline mode.
            try
            {
                service=new FolderService();
                return service._GetTrackFolders(trackId);
            }
            catch(InvalidOperationInOfflineModeException x)
            {
                // offline mode: no data
                return null;
            }
            catch(Throwable ex)
            {
                Logger.Error.Write(ex);
                throw new ServerDataRequestException(ex.getMessage());
            }
        }
        finally
        {
            if(service!=null) service.dispose();
        }
    }

    private FolderResponse _GetList(long parentId, String searchText, boolean foldersOnly, int offset, int limit, final OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // The query keys are short and only have meaning within each operation: here "f" carries
        // the folders-only flag. The "fav" value is read from the static MyApp.FavOnly at call
        // time, so results change with that global setting.
        return this.<FolderResponse>Get(false, FolderResponse.class, "GetList",
                new WCFClient.UrlParameter("id", parentId),
                new WCFClient.UrlParameter("s", searchText),
                new WCFClient.UrlParameter("f", foldersOnly),
                new WCFClient.UrlParameter("o", offset),
                new WCFClient.UrlParameter("l", limit),
                new WCFClient.UrlParameter("sort", orderBy.toString()),
                new WCFClient.UrlParameter("fav", MyApp.FavOnly));
    }

    /**
     * Sends the same keys as _GetList except "f", with "s" already holding the percent-suffixed
     * prefix.
     */
    private FolderResponse _SearchStartWith(long parentId, String searchText, final int offset, final int limit, final OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        return this.<FolderResponse>Get(false, FolderResponse.class, "SearchStartWith",
                new WCFClient.UrlParameter("id", parentId),
                new WCFClient.UrlParameter("s", searchText),
                new WCFClient.UrlParameter("o", offset),
                new WCFClient.UrlParameter("l", limit),
                new WCFClient.UrlParameter("sort", orderBy.toString()),
                new WCFClient.UrlParameter("fav", MyApp.FavOnly));
    }
    /**
     * Here "f" carries the folder id and "c" the number of tracks, unlike the flag meaning "f" has
     * in _GetList.
     */
    private RandomTrackInfo[] _GetRandomSongs(long folderId, int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        return this.<RandomTrackInfo[]>Get(false, RandomTrackInfo[].class, "GetRandomSongs",
                        new WCFClient.UrlParameter("f", folderId),
                        new WCFClient.UrlParameter("c", count));
    }
    private FolderResponse _Get(long itemId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // The only request in this class that passes true as the first argument to Get.
        return this.<FolderResponse>Get(true, FolderResponse.class, "Get", new WCFClient.UrlParameter("id", itemId));
    }
    private LetterResponse _GetLetters(long parentId, String startsWith) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        // Debug trace of the inputs, written before the request is sent.
        Logger.D.Write(this, "", String.format("StartsWith: %s ParentId: %d", startsWith, parentId));
        return this.<LetterResponse>Get(false, LetterResponse.class, "GetLetters", 
                new WCFClient.UrlParameter("s", startsWith),
                new WCFClient.UrlParameter("id", parentId),
                new WCFClient.UrlParameter("fav", MyApp.FavOnly));
    }
    /**
     * Public, but the constructor is private, so only code inside this class can obtain an
     * instance to call it.
     */
    public Long[] _GetTrackFolders(long trackId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
        return this.<Long[]>Get(false, Long[].class, "GetTrackFolders", 
                new WCFClient.UrlParameter("id", trackId));
    }
}
