/*
 * Formats the current instant in GMT with a fixed English pattern; a new SimpleDateFormat is built
 * on every call, so no formatter state is shared between threads.
 */
package com.calrazo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Current time as an HTTP Date header value, e.g. "Thu, 23 Sep 2010 03:04:24 GMT".
	 */
	public static String getServerTime() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
