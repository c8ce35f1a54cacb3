/*
 * Extends WCFException, passing this class's fully qualified name and the message to its
 * constructor.
 */
package com.calrazo.homedj.Exceptions;

import com.calrazo.ServiceModel.WCFException;

public class TrackNotFoundException extends WCFException {
	private static final long serialVersionUID = -836293142442063019L;
	
	public TrackNotFoundException(String msg)
	{
		super(TrackNotFoundException.class.getName(), msg);
	}
}
