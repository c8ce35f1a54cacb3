/*
 * Splits paths by string search alone, with no file system access. A dot counts as the extension
 * dot only when it lies after the last separator.
 */
package com.calrazo.homedj.ui.io;

/**
 * Name parts of a path; both '/' and '\' count as separators.
 */
public class FileNameUtils {

	private static int lastSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	private static int extensionDot(String path) {
		int dot = path.lastIndexOf('.');
		// E.g. "a.b/c" has its dot at 1 and separator at 3, so no extension; ".rc" gives extension
		// "rc" and base name "".
		return dot > lastSeparator(path) ? dot : -1;
	}

	/**
	 * Text after the last dot of the file name, without the dot; "" when there is none.
	 */
	public static String getExtension(String path) {
		if (path == null)
			return null;
		int dot = extensionDot(path);
		return dot < 0 ? "" : path.substring(dot + 1);
	}

	/**
	 * File name without folders and extension, e.g. "/42.ogg" gives "42".
	 */
	public static String getBaseName(String path) {
		if (path == null)
			return null;
		int dot = extensionDot(path);
		return path.substring(lastSeparator(path) + 1, dot < 0 ? path.length() : dot);
	}
}
