/*
 * Thread that sets its own OS priority, then registers with ThreadUtils' per-name thread count
 * around the subclass's OnRun body.
 */
package com.calrazo;

public class BackgroundThread extends Thread {
	private String _name;
	private int _priority;
	public BackgroundThread(String name){
		_name = name;
		_priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
	}
	
	public BackgroundThread(String name, int priority){
		_name = name;
		_priority = priority;
	}
	
	
	/**
	 * This method is final, so subclasses put their work in OnRun. The count is decremented in the
	 * finally block even when OnRun throws, and a failure to set the priority is ignored.
	 */
	public final void run() {
		try{
			try
			{
				android.os.Process.setThreadPriority(_priority);
			}
			catch(Throwable ex){}
			ThreadUtils.IncThreadCount(_name);
			OnRun();
		}
		finally{
			ThreadUtils.DecThreadCount(_name);
			_name = null;
		}
	}
	
	protected void OnRun(){}
}
