/*
 * Opens a response stream from the web API, either on the fixed "images" service's "stream" route
 * or on a caller-supplied URL. Both getStream variants send a request through WebApiBase's
 * BaseGetStream with both arguments null. Both turn a GoneHttpException into
 * UnableToLocateHomeComputerConnectionException, so callers handle a lost home-computer connection
 * instead of that exception.
 */
package com.calrazo.homedj.api;

import com.calrazo.ServiceModel.EmptyResponseException;
import com.calrazo.ServiceModel.ForbiddenException;
import com.calrazo.ServiceModel.GoneHttpException;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.MainThreadException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.ResponseStream;
import com.calrazo.ServiceModel.ServiceCallFailedException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;

import java.io.IOException;

public class WebApiStream extends WebApiBase
{
	
	protected WebApiStream() throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super("images", "stream");
	}

    /**
     * The URL goes straight to the base constructor, so this instance targets that address instead
     * of a named service and route.
     */
    public WebApiStream(String url) throws WiFiOnlyModeException, NoInternetConnectionException {
        super(url);
    }

    public ResponseStream getStream()  throws EmptyResponseException, ForbiddenException, MainThreadException, IOException, WCFException,
        ServiceCallFailedException, NotFoundException, InvalidOperationInOfflineModeException, UnableToLocateHomeComputerConnectionException
    {
        try {
            return BaseGetStream(null, null);
        } catch (GoneHttpException e) {
            throw new UnableToLocateHomeComputerConnectionException("Failed to connect");
        }
    }

    /**
     * The instance is built inside this method, so its constructor's WiFiOnlyModeException and
     * NoInternetConnectionException can escape here before any request is sent. That is why this
     * overload declares them and the instance overload does not.
     */
    public static ResponseStream getStream(String url)
            throws EmptyResponseException, ForbiddenException, MainThreadException, IOException, WCFException,
            ServiceCallFailedException, NotFoundException, InvalidOperationInOfflineModeException,
            WiFiOnlyModeException, NoInternetConnectionException, UnableToLocateHomeComputerConnectionException {
        WebApiStream stream = new WebApiStream(url);
        try {
            return stream.BaseGetStream(null, null);
        } catch (GoneHttpException e) {
            throw new UnableToLocateHomeComputerConnectionException("Failed to connect");
        }
    }
}
