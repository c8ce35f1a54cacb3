/*
 * Base for disposable controllers. dispose only sets the flag that IsDisposed reports, and stop
 * does nothing here.
 */
package com.calrazo.homedj.Controllers;

import com.calrazo.IDisposable;

public abstract class ServiceBoundController implements IDisposable {
	protected boolean _isdisposed;
	
	public void dispose()
	{
		_isdisposed = true;
	}
	
	public boolean IsDisposed()
	{
		return _isdisposed;
	}	
	
	public void stop()
	{		
	}
	
	protected abstract void OnStop();

}
