/*
 * Client for a remote playlist web service. Each public method builds a request model and fills it
 * with a user token, call-specific fields and often the device id. It serializes the model to
 * JSON, sends it as the single post parameter "request" to a named operation through BasePost, and
 * returns the typed reply. The playlist id passed by the caller ties the header, detail, commit,
 * status, fetch and delete calls to one server playlist. Most methods return the reply as it is;
 * GetDates and GetHeader check it and throw, and PlaylistSyncStart logs in again on an unexpected
 * reply.
 */
package com.calrazo.homedj.wcf;

import android.text.TextUtils;

import com.calrazo.JsonSerializer;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.PostParameter;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlaylistDetail;
import com.calrazo.homedj.Model.PlaylistHeader;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.ServiceUris;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.Models.CommitPlaylistRequest;
import com.calrazo.homedj.wcf.Models.CommitPlaylistResponse;
import com.calrazo.homedj.wcf.Models.PlaylistDates;
import com.calrazo.homedj.wcf.Models.PlaylistDatesRequest;
import com.calrazo.homedj.wcf.Models.PlaylistDatesResponse;
import com.calrazo.homedj.wcf.Models.PlaylistDetailsRequest;
import com.calrazo.homedj.wcf.Models.PlaylistHeaderRequest;
import com.calrazo.homedj.wcf.Models.PlaylistHeaderResponse;
import com.calrazo.homedj.wcf.Models.PlaylistRequest;
import com.calrazo.homedj.wcf.Models.PlaylistUpdateStatusRequest;
import com.calrazo.homedj.wcf.Models.SyncStartRequest;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSyncServices extends WCFClient {

	/**
	 * The URL is rebuilt on every call from the shared WCF root plus this service's path, so it
	 * reflects whatever ServiceUris returns at construction time.
	 */
	private static String BaseUrl(){
		return ServiceUris.GetCalrazoWcfUrl(true)+"/PlaylistService.svc";  
	}
	
	
	public PlaylistSyncServices() throws NoInternetConnectionException, WiFiOnlyModeException {
		// The value 15000 is handed to the WCFClient constructor together with the application
		// context and the computed URL.
		super(MyApp.GetApplicationContext(), BaseUrl(), 15000);
	}	 

	/**
	 * Unlike the other methods, this one reads the token from secured preferences rather than
	 * SecurityToken.Current, and it puts the device id in field v.
	 */
	public String PlaylistSyncStart() throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {

		SyncStartRequest request = new SyncStartRequest();
		request.v = MyApp.GetDeviceId();
		request.t = Preferences.Current().Secured().UserToken();
		
		List<PostParameter> params = new ArrayList<PostParameter>();
		
        params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
        
		String result = BasePost(null, String.class,"PlaylistSyncStarted",params);
		
		// any non-null reply other than OK: log in again and retry once
		if(result != null && !result.equals("OK"))
		{
			// The stored user name and password are used for a fresh login; the retry that follows
			// reposts the same parameter list built above.
			SecurityToken.SecuredLogin("PlaylistSyncStarted",Preferences.Current().Secured().UserName(),Preferences.Current().Secured().Password());
			result = BasePost(null, String.class,"PlaylistSyncStarted",params);
		}
		
		// Whatever the second reply is, OK or not, it is returned; there is no third attempt, and
		// a null first reply is returned without any retry.
		return result;
	}
	
	/**
	 * Sends one header with the token and device id, and returns the server's string reply without
	 * checking it.
	 */
	public String SavePlaylistHeader(PlaylistHeader v) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {

		PlaylistHeaderRequest request = new PlaylistHeaderRequest();
		request.v = v;
		request.t = SecurityToken.Current().UserToken();
		request.d = MyApp.GetDeviceId();
		
		List<PostParameter> params = new ArrayList<PostParameter>();
        params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
		
		return BasePost(null, String.class,"SavePlaylistHeader",params);
	}
	
	
	/**
	 * The whole detail list goes out in one request, tagged with the playlist id in field pid.
	 */
	public String AddPlaylistDetails(long playlistId, List<PlaylistDetail> v) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {

		PlaylistDetailsRequest request = new PlaylistDetailsRequest();
		request.v = v;
		request.t = SecurityToken.Current().UserToken();
		request.pid = playlistId;
		request.d = MyApp.GetDeviceId();

		List<PostParameter> params = new ArrayList<PostParameter>();
        params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
		
		return BasePost(null, String.class,"AddPlaylistDetails",params);		
	}


	/**
	 * The reply is deserialized into CommitPlaylistResponse and returned without any null or error
	 * check.
	 */
	public CommitPlaylistResponse CommitPlaylist(long playlistId) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {

		CommitPlaylistRequest request = new CommitPlaylistRequest();
		request.v = playlistId;
		request.t = SecurityToken.Current().UserToken();
		request.d = MyApp.GetDeviceId();
		
		List<PostParameter> params = new ArrayList<PostParameter>();
        params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
		
		return BasePost(null, CommitPlaylistResponse.class,"CommitPlaylist",params);
	}
	/**
	 * Pages through the server's list: offset goes into field o and limit into l, and v carries
	 * AppSettings.EncUserName instead of a device id.
	 */
	public PlaylistDates[] GetDates(final int offset, final int limit) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException {

		PlaylistDatesRequest request = new PlaylistDatesRequest();
		request.t = SecurityToken.Current().UserToken();
		request.v = AppSettings.EncUserName;
		request.o = offset;
		request.l = limit;
		
		List<PostParameter> params = new ArrayList<PostParameter>();
		params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
		
		PlaylistDatesResponse result = BasePost(null, PlaylistDatesResponse.class,"GetDates",params);

		// The two messages distinguish a missing reply from a reply with no payload, so a caller
		// that gets past here always receives a non-null array.
		if(result==null) throw new NullPointerException("Failed to get response from server.");
		if(result.v==null) throw new NullPointerException("Failed to get response data from server.");
		return result.v;
	}


	/**
	 * A non-empty em in the reply becomes a ServerDataRequestException carrying that text;
	 * otherwise v is returned, and v itself may be null.
	 */
	public PlaylistHeader GetHeader(long playlistId) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, ServerDataRequestException, UnableToLocateHomeComputerConnectionException {

		PlaylistRequest request = new PlaylistRequest();
		request.t = SecurityToken.Current().UserToken();
		request.v = playlistId;
		
		List<PostParameter> params = new ArrayList<PostParameter>();
		params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
		
		PlaylistHeaderResponse result = BasePost(null, PlaylistHeaderResponse.class,"GetHeader",params);
		
		if (result==null) throw new NullPointerException("Failed to get response from server.");

		// TextUtils.isEmpty treats null and "" alike, so either value counts as success.
		if (!TextUtils.isEmpty(result.em)) throw new ServerDataRequestException(result.em);
		
		return result.v;
	}


	/**
	 * The track id goes into tid and the status code into s; no device id is sent, and the string
	 * reply is returned unchecked.
	 */
	public String UpdateStatus(long playlistId, long trackId, int status) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, ServerDataRequestException, UnableToLocateHomeComputerConnectionException {

		PlaylistUpdateStatusRequest request = new PlaylistUpdateStatusRequest();
		request.t = SecurityToken.Current().UserToken();
		request.v = playlistId;
		request.tid = trackId;
		request.s = status;
		
		List<PostParameter> params = new ArrayList<PostParameter>();
		params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
		
		return BasePost(null, String.class,"UpdateStatus",params);
	}

	/**
	 * Uses the same PlaylistRequest shape as GetHeader but posts it to the DeleteServerPlaylist
	 * operation.
	 */
	public String DeletePlaylist(long playlistId) throws LoginException, WCFException, Exception, InvalidOperationInOfflineModeException, ServerDataRequestException, UnableToLocateHomeComputerConnectionException {

		PlaylistRequest request = new PlaylistRequest();
		request.t = SecurityToken.Current().UserToken();
		request.v = playlistId;

		List<PostParameter> params = new ArrayList<PostParameter>();
		params.add(new PostParameter("request", JsonSerializer.Serialize(request)));
	
		return BasePost(null, String.class,"DeleteServerPlaylist",params);
	}
	
	@Override
	protected int OnGetApiLevel() {
		return 0;
	}

}
