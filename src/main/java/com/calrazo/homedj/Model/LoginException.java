/*
 * Login failure carrying a message; as a NonRetryableException subclass, it is typed as not to be
 * retried.
 */
package com.calrazo.homedj.Model;

import com.calrazo.homedj.NonRetryableException;

public class LoginException extends NonRetryableException {
	private static final long serialVersionUID = 2482326983994647279L;

	public LoginException(String message)
	{
		super(message);
	}
}
