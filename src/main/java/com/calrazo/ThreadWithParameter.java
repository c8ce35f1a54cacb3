/*
 * Single-parameter variant of the same pattern: register by name, set priority, call OnRun, then
 * always unregister and clear references.
 */
package com.calrazo;

public class ThreadWithParameter<T> extends Thread
{
	private String _name;
	private int _priority;

	public ThreadWithParameter(String name, T parameter)
	{
		this.Parameter = parameter;
		_name = name;
		// Defaults to Android priority 10, a background level.
		_priority = 10;
	}

	public ThreadWithParameter(String name, int priority, T parameter)
	{
		this.Parameter = parameter;
		_name = name;
		_priority = priority;
	}

	private T Parameter;

	@Override
	public final void run()
	{		
		try
		{
			ThreadUtils.IncThreadCount(_name);
			android.os.Process.setThreadPriority(_priority);
			this.OnRun(this.Parameter);
		}
		finally
		{
			// Must run before _name is nulled, since it reads the name.
			ThreadUtils.DecThreadCount(_name);
			Parameter = null;
			_name = null;
		}
	}

	protected void OnRun(T parameter)
	{

	}

}
