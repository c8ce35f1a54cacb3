/*
 * Extends Throwable directly, so catch (Exception) does not catch it; the default message is
 * fixed.
 */
package com.calrazo.ServiceModel;

public class InvalidOperationInOfflineModeException extends Throwable
{
	private static final long serialVersionUID = -9086168057014009854L;

	public InvalidOperationInOfflineModeException()
	{
		super("Invalid operation in offline mode.");
	}

	public InvalidOperationInOfflineModeException(String msg)
	{
		super(msg);
	}
}
