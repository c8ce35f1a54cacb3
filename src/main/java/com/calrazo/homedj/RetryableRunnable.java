/*
 * Runs a task on a new thread, retrying it and reporting back through a Handler. Messages go to
 * the thread that constructed the object. run sends a start message, calls OnRun up to the retry
 * count with a pause after each failed attempt, and finally posts success or failure. Callbacks
 * run on the Handler's thread. Registered listeners take priority over the overridable On* hooks.
 */
package com.calrazo.homedj;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.calrazo.Logger;
import com.calrazo.ThreadUtils;

@SuppressLint("HandlerLeak")
public abstract class RetryableRunnable implements Runnable
{
	protected static final int RUN_SUCCESS 	= 0;
	protected static final int RUN_FAILED 		= 1;
	protected static final int RUN_RETRY 		= 2;
	protected static final int RUN_PROGRESS 	= 3;
	protected static final int RUN_MESSAGE 	= 4;
	
	/**
	 * Maximum number of OnRun attempts. The noRetry constructor sets it to 1, and StopRetry sets
	 * it to 0 so the loop ends at its next bound check.
	 */
	private int _retryCount 					= 3;
	private String _message;
	private OnSuccessEventListener _onSuccess;	
	private OnFailedEventListener _onFailed;	
	private Thread _thread;
	
	public RetryableRunnable(String message)
	{
		_message = message;
	}
	public RetryableRunnable(String message, boolean noRetry)
	{
		_message = message;
		if(noRetry) _retryCount = 1;
	}
	
	@SuppressWarnings("unused")
	protected void OnSuccess(boolean onRunReturnValue)
	{
		
	}

	@SuppressWarnings("unused")
	protected void OnRetry(String message, int retry, int totalRetries)
	{
		
	}

	@SuppressWarnings("unused")
	protected void OnProgress(String message, int progress, int max)
	{
		
	}

	@SuppressWarnings("unused")
	protected void OnMessage(String message)
	{
		
	}

	@SuppressWarnings("unused")
	protected void OnFailed(Throwable exception, String message)
	{
		
	}
	
	public void SetOnFailedEventListener(OnFailedEventListener listener)
	{
		_onFailed = listener;
	}
	
	public void Start(OnSuccessEventListener onSuccess)
	{
		_onSuccess = onSuccess;
		
		Start();
	}
	
	public void Start()
	{
		_thread = new Thread(this);
		_thread.start();		
	}
	
	protected void StopRetry()
	{
		_retryCount = 0;
	}
	
	protected int GetRetryCount()
	{
		return _retryCount;
	}
	
	public void Cancel()
	{
		try
		{
			if(_thread != null && _thread.isAlive())
				_thread.interrupt();
		}
		catch(Exception e)
		{
			Logger.Error.Write(e);
		}
		
	}
		
	/**
	 * When obj is supplied it replaces message as msg.obj, which the failure case relies on to
	 * carry its InternalFailDTO.
	 */
	protected void SendMessage(int cmd, String message, int arg1, int arg2, Object obj)
	{
		Message msg = new Message();
		
		msg.what = cmd;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		
		if(obj == null) msg.obj = message;
		else msg.obj = obj;
		
		_handler.sendMessage(msg);
	}
	
	/**
	 * The default Handler constructor binds to the constructing thread's Looper. The object must
	 * therefore be created on a thread that has one, and that thread receives all the callbacks
	 * below.
	 */
	private Handler _handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case RUN_SUCCESS:
					// arg1 carries OnRun's boolean result, but it only reaches OnSuccess when no
					// listener was given to Start.
					if(_onSuccess != null) _onSuccess.Success();
					else OnSuccess(msg.arg1 == 1);
					break;
					
				case RUN_FAILED:
					InternalFailDTO dto = (InternalFailDTO)msg.obj;
					if(_onFailed != null) _onFailed.Failed(dto.Exception, dto.Message);
					else OnFailed(dto.Exception, dto.Message);
					break;

				case RUN_RETRY:
					OnRetry((String)msg.obj, msg.arg1, msg.arg2);
					break;
	
				case RUN_PROGRESS:
					OnProgress((String)msg.obj, msg.arg1, msg.arg2);
					break;
	
				case RUN_MESSAGE:
					OnMessage((String)msg.obj);
					break;
			}
		}
	};

	protected abstract boolean OnRun()  throws Throwable;
	
	@Override
	public void run() 
	{
		final String tn = "RetryableRunnable:run";
		
		try
		{
			ThreadUtils.IncThreadCount(tn);
			
			boolean ok = false;
			Throwable ex = null;
			boolean ret = false;
			
			SendMessage(RUN_MESSAGE, _message, 0, 0, null);
			
			// With the default of 3 attempts and steady failures, retry messages 1 of 3, 2 of 3
			// and 3 of 3 are sent, each followed by a 3333 ms sleep, and then failure is posted.
			// The sleep also runs after the last attempt.
			for(int i = 1; i <= _retryCount; i++)
			{
				try
				{
					ret = OnRun();
					
					ok = true;
					
					break;
				}
				catch(InterruptedException i0)
				{
					Logger.Error.Write(this, "", i0.getMessage());
					break;
				}
				catch(NonRetryableException n0)
				{
					ex = n0;
					Logger.Error.Write(this, "", n0.getMessage());
					break;
				}
				catch(Throwable e)
				{
					ex = e;
					Logger.Error.Write(this, "", e.getMessage());
					
					SendMessage(RUN_RETRY, String.format("%s Failed. Retrying %d of %d.", _message, i, _retryCount), i, _retryCount, null);
				}
	
				try
				{
					Thread.sleep(3333);
				} 
				catch (InterruptedException e1)
				{
					Logger.Warn.Write(e1);
				}
			}
			
			if(!ok)
			{
				String msg = String.format("%s Failed.", _message);
				
				InternalFailDTO edto = new InternalFailDTO();
				edto.Exception = ex;
				edto.Message = msg;
				
				SendMessage(RUN_FAILED, null, 0, 0, edto);
				return;
			}
			
			SendMessage(RUN_SUCCESS, null, ret ? 1 : 0, 0, null);
		}
		finally
		{
			ThreadUtils.DecThreadCount(tn);
		}
	}
	
	private class InternalFailDTO
	{
		public Throwable Exception;
		public String Message;
	}
}
