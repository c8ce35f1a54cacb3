/*
 * Builds a SQL LIKE pattern: a prefix match, or a contains match once the trimmed filter exceeds
 * three characters.
 */
package com.calrazo.homedj.Model;

import android.text.TextUtils;

public class SqlSearchUtility {

	/**
	 * Example: filter "ab" gives "ab%", "love" gives "%love%", a non-empty startsWith wins over
	 * filter.
	 */
	public static String build(String filter, String startsWith) {
		String sSelection;
		if (!TextUtils.isEmpty(startsWith))
			sSelection = startsWith + "%";
		else if (!TextUtils.isEmpty(filter))
			sSelection = (filter.trim().length() > 3) ? "%" + filter + "%" : filter + "%";
		else
			sSelection = "";
		return sSelection;
	}

}
