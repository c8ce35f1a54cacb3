/*
 * Static helpers for the user's genre groups on the "mobile/genre-group" controller: listing,
 * creating, saving with details, deleting, and adding or removing genres. Each helper builds one
 * client, makes one Get that includes the token, and disposes the client in finally. Helpers that
 * name a group pass groupId as the id, so their path is action/token/groupId.
 */
package com.calrazo.homedj.api;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Security.Enc;

public class WebApiGenreGroup extends WebApiBase {

	protected WebApiGenreGroup() throws NoInternetConnectionException, WiFiOnlyModeException {
		super("mobile", "genre-group");
	}

	public static GenreGroup[] getList(OrderBy.OrderByEnum orderBy, boolean showAll) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {
		WebApiGenreGroup api = null;
		try {
			api = new WebApiGenreGroup();
			// Path "list/<token>" with orderBy's string form and showAll as "true" or "false"; a
			// null orderBy throws before the client is created.
			return api.Get(GenreGroup[].class, "list", null, new UrlParameter("orderBy", orderBy.toString()), new UrlParameter("showAll", showAll));
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

	public static GenreGroup[] getDetails(long groupId, OrderBy.OrderByEnum orderBy) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {
		WebApiGenreGroup api = null;
		try {
			api = new WebApiGenreGroup();
			// Same "list" action as getList but with groupId as the id and the order sent as
			// "sort", e.g. group 42 gives "list/<token>/42?sort=...".
			return api.Get(GenreGroup[].class, "list", groupId, new UrlParameter("sort", orderBy.toString()));
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

	public static long create(String groupName) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {
		WebApiGenreGroup api = null;
		try {
			api = new WebApiGenreGroup();
			return api.Get(Long.class, "create", null, new UrlParameter("name", groupName));
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

	public static long save(long groupId, String groupName, String details) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {

		WebApiGenreGroup api = null;
		try {
			// details are encrypted and Base64-encoded before any client is created, and only the
			// encoded text is sent as "det".
			String enc = Enc.strong().encryptAsBase64(details);
			api = new WebApiGenreGroup();
			return api.Get(Long.class, "save", groupId, new UrlParameter("name", groupName), new UrlParameter("det", enc));
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

	public static boolean delete(long groupId) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {
		WebApiGenreGroup api = null;
		try {
			api = new WebApiGenreGroup();
			// The single null parameter is skipped, so the request is "delete/<token>/<groupId>"
			// with no query.
			return api.Get(Boolean.class, "delete", groupId, (UrlParameter) null);
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

	public static boolean remove(long groupId, String genreName) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {
		WebApiGenreGroup api = null;
		try {
			api = new WebApiGenreGroup();
			return api.Get(Boolean.class, "remove", groupId, new UrlParameter("genre", genreName));
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

	public static String add(long groupId, String genreName) throws Exception, WCFException, InvalidOperationInOfflineModeException, LoginException {
		WebApiGenreGroup api = null;
		try {
			api = new WebApiGenreGroup();
			return api.Get(String.class, "add", groupId, new UrlParameter("genre", genreName));
		} finally {
			if (api != null) {
				api.dispose();
			}
		}
	}

}
