/*
 * Thread base that hands two typed values to an overridable OnRun. run registers the thread by
 * name, sets the Android thread priority and calls OnRun. It then always unregisters and drops its
 * references, even if OnRun throws.
 */
package com.calrazo;

public class ThreadWith2Parameters<T1, T2> extends Thread
{

	private String _name;
	private int _priority;
	public ThreadWith2Parameters(String name, int priority, T1 parameter1, T2 parameter2)
	{
		this.Parameter1 = parameter1;
		this.Parameter2 = parameter2;
		_name = name;
		_priority = priority;
	}

	public ThreadWith2Parameters(String name, T1 parameter1, T2 parameter2)
	{
		this.Parameter1 = parameter1;
		this.Parameter2 = parameter2;
		_name = name;
		// Defaults to Android priority 10, a background level.
		_priority = 10;
	}

	private T1 Parameter1;
	private T2 Parameter2;

	@Override
	public final void run()
	{		
		try
		{
			ThreadUtils.IncThreadCount(_name);
			android.os.Process.setThreadPriority(_priority);
			this.OnRun(this.Parameter1, this.Parameter2);
		}
		finally
		{
			// Uses _name before it is cleared below, so this call must stay before the nulling.
			ThreadUtils.DecThreadCount(_name);			
			Parameter1 = null;
			Parameter2 = null;
			_name = null;
		}
	}

	protected void OnRun(T1 parameter1, T2 parameter2)
	{

	}

}
