package com.calrazo.homedj.wcf;

import com.calrazo.IDisposable;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.ResponseStream;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.ServerStateInfo;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.VersionResponse;
import com.calrazo.homedj.QualityEnum;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Contract for calls to the home server. Each method throws InvalidOperationInOfflineModeException
 * when offline mode is on, so callers must handle it or check the mode first. Implementations own
 * a disposable resource and must be disposed after use.
 */
public interface IService extends IDisposable {
	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public ServerStateInfo GetServerState() throws InvalidOperationInOfflineModeException, LoginException, WCFException, Exception, UnableToLocateHomeComputerConnectionException;
	
	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public boolean RefreshLibrary() throws InvalidOperationInOfflineModeException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public String StartLibraryScan() throws InvalidOperationInOfflineModeException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public ResponseStream StreamFile(Track track, int start, int stop, QualityEnum quality, StreamInfo info, int id)
    		throws IOException, WCFException, SocketTimeoutException, UnableToLocateHomeComputerConnectionException,
    		LoginException, Exception, InvalidOperationInOfflineModeException, ServerDataRequestException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public boolean ValidateToken() throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public byte[] GetArtwork(String artist, String album, boolean fast, boolean square) throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException;
	
	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public byte[] GetArtwork2(long trackId, String filePath, String artist, String album, int maxSize, int q) throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	boolean ClearArtworkCache()  throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public String StopConversion(String token)  throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException;

	/// <exception cref="InvalidOperationInOfflineModeException"> Offline mode is enable. Disable it to access the service </exception>
	public VersionResponse CheckVersion()  throws LoginException, Exception, WCFException, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException;
}
