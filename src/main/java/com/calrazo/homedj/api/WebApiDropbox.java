/*
 * Reads the user's registered Dropbox accounts from the "mobile/dropbox" controller and refuses
 * the call while offline.
 */
package com.calrazo.homedj.api;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.api.models.DropboxRegistration;

public class WebApiDropbox extends WebApiBase {

	protected WebApiDropbox() throws NoInternetConnectionException, WiFiOnlyModeException {
		super("mobile", "dropbox");
	}

	public static DropboxRegistration[] GetAccountList() throws InvalidOperationInOfflineModeException, Exception, LoginException, WCFException {
		WebApiDropbox api = null;
		try {
			// Checked before the client is built, so offline mode fails with
			// InvalidOperationInOfflineModeException and no client is created.
			if (WCFClient.IsOffline()) {
				throw new InvalidOperationInOfflineModeException();
			}
			api = new WebApiDropbox();
			// The cast passes an array holding one null element, which GetUrlParameters skips, so
			// the request is "accounts/<token>" with no query string.
			return api.Get(DropboxRegistration[].class, "accounts", null, (UrlParameter) null);
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}
}
