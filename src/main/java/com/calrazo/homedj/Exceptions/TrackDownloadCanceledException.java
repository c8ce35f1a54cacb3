/*
 * Checked exception with only the implicit constructor, so it carries no message.
 */
package com.calrazo.homedj.Exceptions;

public class TrackDownloadCanceledException extends Exception {
	private static final long serialVersionUID = -5737535889925936433L;

}
